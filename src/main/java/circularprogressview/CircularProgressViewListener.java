/*
 * Callback interface that reports progress values, the end of a progress update, an animation
 * reset and a change of mode.
 */
package circularprogressview;

public interface CircularProgressViewListener {
    void onProgressUpdateEnd(float currentProgress);
    void onProgressUpdate(float currentProgress);
    void onAnimationReset();
    void onModeChanged(boolean isIndeterminate);
}
