package com.privalia.outputtaskkotlinlib.callbacks

/**
 * Called when a piece of UI work (for example a chip's removal animation) has finished.
 */
interface WorkerCallback {
    fun onComplete()
}
