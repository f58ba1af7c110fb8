/*
 * Base class wrapping a PopupWindow for subclasses. The constructor creates the window with a
 * background and dismissal on outside touches. Subclasses set the content view and size, and
 * callers show it anchored, at a location, or after a delay. Item taps are reported through the
 * listener stored by setOnPopupListClickListener, which subclasses invoke.
 */
package popup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.privalia.outputwall.R;

public abstract class Popup {

    protected PopupWindow mWindow               = null;
    protected Resources resources               = null;
    protected Context context                   = null;
    protected Handler handler                   = null;
    protected onPopupItemClickListener popuplist_clicklistener = null;

    public Popup(Context _context){
       resources = _context.getResources();
       context   = _context;
       // Handler() binds to the constructing thread's Looper, so the popup must be built on a
       // thread that has one, normally the UI thread; showWithDelay posts there.
       handler   = new Handler();
        mWindow   = new PopupWindow(_context);
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Outside touches reach this interceptor only because setOutsideTouchable(true) is
                // set below. Returning true marks the touch as handled once the window is
                // dismissed.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        mWindow.setBackgroundDrawable(ContextCompat.getDrawable(_context, R.drawable.icon_wall_popup));
        mWindow.setOutsideTouchable(true);
    }

    public void setOnPopupListClickListener(onPopupItemClickListener _listener){
        popuplist_clicklistener = _listener;
    }

    /**
     * getContentView() is null until setContentView has been called, so this works only after a
     * subclass constructor has set the content.
     */
    public void setOnKeyListener(View.OnKeyListener listener){
        mWindow.getContentView().setOnKeyListener(listener);
    }


    public boolean isShowing(){
        return mWindow.isShowing();
    }

    public void show(View _anchor)
    {
        // Focusable is set before showing because PopupWindow applies that flag when the window is
        // shown.
        mWindow.setFocusable(true);
        mWindow.showAsDropDown(_anchor);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mWindow.setFocusable(true);
        mWindow.showAtLocation(parent, gravity, x, y);
    }

    public void showWithDelay(final View _anchor, long time){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(_anchor);
            }
        }, time);
    }

    public void setanimationStyle(int value){
        mWindow.setAnimationStyle(value);
    }

    public void dismiss()
    {
        mWindow.dismiss();
    }

    /**
     * Unlike show, this does not set focusable, so the window keeps whatever focus setting it had
     * before.
     */
    public void showAsDropDown(View anchor)
    {
        mWindow.showAsDropDown(anchor);
    }
    /**
     * Places the window at an absolute position in parent, like showAtLocation, but without making
     * it focusable.
     */
    public void showAsDropDown(View parent, int gravity, int x, int y) {

        mWindow.showAtLocation(parent,gravity,x,y);
    }
}
