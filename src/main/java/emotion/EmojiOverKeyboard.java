/*
 * Shows a grid of the emoji in People.DATA in a PopupWindow at the bottom of rootView, sized to
 * match the soft keyboard. setSizeForSoftKeyboard adds a global layout listener that works out
 * whether the keyboard is open by comparing the visible window frame with the display height. On
 * each layout pass it stores the keyboard height, resizes the popup and calls the open/close
 * listener. showAtBottomPending defers showing until that listener sees the keyboard open, so a
 * deferred show only happens after setSizeForSoftKeyboard has been called.
 */
package emotion;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import privalia.outputmessenger.R;

public class EmojiOverKeyboard extends PopupWindow {

    View rootView;
    /**
     * Last measured keyboard height in pixels; 0 until the layout listener first detects a
     * keyboard.
     */
    private int keyBoardHeight = 0;
    /**
     * Set when a show is requested while the keyboard is closed, and cleared by the layout
     * listener once it shows the popup.
     */
    private Boolean pendingOpen = false;
    private Boolean isOpened = false;
    Context mContext;
    private ImageView imgview_backkey = null;
    OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private AdapterView.OnItemClickListener gridItemCicklistener;

    public interface OnSoftKeyboardOpenCloseListener {

        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();

    }

    public EmojiOverKeyboard(View rootView, Context mContext, AdapterView.OnItemClickListener gridItemCicklistener) {
        super(mContext);
        this.mContext = mContext;
        this.rootView = rootView;
        this.gridItemCicklistener = gridItemCicklistener;
        setContentView(createCustomView());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The height starts at a dimension resource and is replaced by the measured keyboard
        // height on the first detection.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.keyboard_height));
    }

    /**
     * imgview_backkey is assigned in createCustomView during construction, so this works on any
     * instance after the constructor returns.
     */
    public void setEmojiBackkeyListener(View.OnClickListener onClickListener) {
        imgview_backkey.setOnClickListener(onClickListener);
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending() {
        if (isKeyBoardOpen())
            showAtBottom();
        else
            pendingOpen = true;
    }

    public Boolean isKeyBoardOpen() {
        return isOpened;
    }

    public void dismiss() {
        super.dismiss();
    }

    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        // Example: display 1920 px, visible frame top 0 and bottom 1100, so
                        // heightDiff is 820; minus a 60 px status bar it is 760, above the 100 px
                        // threshold, so the keyboard height is taken as 760.
                        int heightDiff = getUsableScreenHeight() - (r.bottom - r.top);
                        // Looks up the platform status bar height at runtime; an id of 0 means it
                        // was not found, and nothing is subtracted.
                        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            heightDiff -= mContext.getResources().getDimensionPixelSize(resourceId);
                        }
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            keyBoardHeight = heightDiff;
                            // The size is set on every layout pass while the keyboard is open, so
                            // the popup follows changes in keyboard height; PopupWindow applies a
                            // new size on its next show or update.
                            setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
                            // onKeyboardOpen fires only on the change from closed to open.
                            if (!isOpened) {
                                if (onSoftKeyboardOpenCloseListener != null)
                                    onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                            }
                            isOpened = true;
                            // The deferred show runs once, then the flag is cleared so later
                            // layout passes do not show the popup again.
                            if (pendingOpen) {
                                showAtBottom();
                                pendingOpen = false;
                            }
                        } else {
                            // This branch runs on every layout pass below the threshold, so
                            // onKeyboardClose can be called many times while the keyboard stays
                            // closed.
                            isOpened = false;
                            if (onSoftKeyboardOpenCloseListener != null)
                                onSoftKeyboardOpenCloseListener.onKeyboardClose();
                        }
                    }
                });
    }

    private int getUsableScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        // The full height of the default display in pixels, used as the reference against the
        // visible frame.
        return metrics.heightPixels;
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    private View createCustomView() {
        LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.emoji_over_keyboard, null);
        GridView emoijGridView = (GridView) v.findViewById(R.id.emoji_over_keyboard_emojiview);
        emoijGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        emoijGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        emoijGridView.setColumnWidth((short) mContext.getResources().getDimension(R.dimen.emoition_column_width_keyboard));
        // -1 is GridView.AUTO_FIT: the number of columns comes from the grid width divided by the
        // column width set above.
        emoijGridView.setNumColumns(-1);      // auto fit the number of columns
        emoijGridView.setAdapter(new EmojiAdapter(mContext, People.DATA));
        // Grid clicks go to the caller's listener; the clicked cell's tag holds the emoji string
        // set by EmojiAdapter.
        emoijGridView.setOnItemClickListener(gridItemCicklistener);
        imgview_backkey = (ImageView) v.findViewById(R.id.emoji_over_keyboard_backkey);
        return v;
    }


}
