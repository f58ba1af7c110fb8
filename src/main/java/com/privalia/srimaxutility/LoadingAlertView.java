package com.privalia.srimaxutility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner dialog that the user cannot cancel; it stays until dismiss.
 */
public class LoadingAlertView {

    private final Context context;
    private Dialog dialog = null;

    public LoadingAlertView(Context context) {
        this.context = context;
    }

    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Safe to call when not shown or after the activity has gone.
     */
    public void dismiss() {
        if (dialog == null || !dialog.isShowing())
            return;
        if (context instanceof Activity && ((Activity) context).isDestroyed())
            return;
        dialog.dismiss();
    }
}
