/*
 * Base fragment that holds a root ViewGroup supplied through setRootView and lays a full-size
 * loading view over it; showLoadingTransparentView needs the root set first, and
 * dismissLoadingTransparentView removes the overlay it added most recently. fragmentKeyDown
 * returns false, so key events are not consumed.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.privalia.outputdrive.callbacks.FragmentCallback;

import com.privalia.srimaxutility.LoadingTransparentAlertView;

public class ParentFragment extends Fragment implements FragmentCallback {

    protected ViewGroup rootView = null;

    private LoadingTransparentAlertView lTransparentAlertView = null;

    public void setRootView(ViewGroup view) {
        this.rootView = view;
    }

    public void showLoadingTransparentView(Context context) {
        lTransparentAlertView = new LoadingTransparentAlertView(context);

        // The listener returns false, so it consumes no touches itself.
        lTransparentAlertView.setOnTouchListener((view, motionEvent) -> false);

        rootView.addView(lTransparentAlertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void dismissLoadingTransparentView() {
        rootView.removeView(lTransparentAlertView);
    }

    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
