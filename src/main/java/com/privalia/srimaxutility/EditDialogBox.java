package com.privalia.srimaxutility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title and one single-line text field, built with the themed context. The
 * keyboard opens with the dialog.
 */
public class EditDialogBox {

    private final AlertDialog.Builder builder;
    private final EditText editText;

    public EditDialogBox(Context themeContext, Activity activity, String title) {
        editText = new EditText(themeContext);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        FrameLayout container = new FrameLayout(themeContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, 0);
        container.addView(editText, params);

        builder = new AlertDialog.Builder(themeContext);
        builder.setTitle(title);
        builder.setView(container);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    public void show() {
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        editText.requestFocus();
    }
}
