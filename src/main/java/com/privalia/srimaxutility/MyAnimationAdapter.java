package com.privalia.srimaxutility;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for ActivityUtil.showViewAnimation; subclasses override only the callbacks
 * they need, usually onAnimationEnd.
 */
public abstract class MyAnimationAdapter extends AnimatorListenerAdapter {
}
