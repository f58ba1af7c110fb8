/*
 * Declares one hook that passes key presses to a fragment and returns a Boolean.
 */
package com.privalia.outputdrive.callbacks

import android.view.KeyEvent

interface FragmentCallback {
    fun fragmentKeyDown(keyCode: Int, event: KeyEvent?): Boolean
}
