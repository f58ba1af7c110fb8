package com.privalia.slideanim;

import android.view.Gravity;
import android.view.View;

/**
 * Sets up a SlideUp for a view: listener, start state, the edge it slides from, drag gestures and
 * another view it can be dragged out of.
 */
public class SlideUpBuilder {

    private final View view;
    private SlideUp.Listener.Events listener = null;
    private SlideUp.State startState = SlideUp.State.HIDDEN;
    private int gravity = Gravity.BOTTOM;
    private boolean gesturesEnabled = false;
    private View otherView = null;

    public SlideUpBuilder(View view) {
        this.view = view;
    }

    public SlideUpBuilder withListeners(SlideUp.Listener.Events listener) {
        this.listener = listener;
        return this;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        startState = state;
        return this;
    }

    /** Gravity.BOTTOM or Gravity.TOP: the edge the view slides in from. */
    public SlideUpBuilder withStartGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public SlideUpBuilder withGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
        return this;
    }

    public SlideUpBuilder withSlideFromOtherView(View otherView) {
        this.otherView = otherView;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(view, listener, startState, gravity, gesturesEnabled, otherView);
    }
}
