package com.privalia.srimaxutility;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.snackbar.Snackbar;

/**
 * Dialogs, toasts, keyboard and small view animations shared by every module. Dialogs use the
 * theme set through setDialogThemeId; a null title or button label leaves that part out.
 */
public class ActivityUtil {

    private static int dialogThemeId = 0;

    public static void setDialogThemeId(int themeId) {
        dialogThemeId = themeId;
    }

    /**
     * The context wrapped in the dialog theme, or the context itself while no theme is set.
     */
    public static Context getDialogThemeWrapper(Context context) {
        return dialogThemeId == 0 ? context : new ContextThemeWrapper(context, dialogThemeId);
    }

    // ---------------------------------------------------------------- dialogs

    public static void showDialog(Context context, CharSequence message, String title) {
        showDialog(context, message, title, context.getString(android.R.string.ok), null, null);
    }

    public static void showDialog(Context context, CharSequence message, String title, String positive) {
        showDialog(context, message, title, positive, null, null);
    }

    public static void showDialog(Context context, CharSequence message, String title, String positive,
                                  DialogInterface.OnClickListener listener) {
        showDialog(context, message, title, positive, listener, null);
    }

    /**
     * The OK button gets the default label.
     */
    public static void showDialog(Context context, CharSequence message, String title,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        showDialog(context, message, title, context.getString(android.R.string.ok), listener, cancelListener);
    }

    /**
     * cancelListener runs when the dialog is closed with back or a tap outside.
     */
    public static void showDialog(Context context, CharSequence message, String title, String positive,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = builder(context, message, title);
        builder.setPositiveButton(positive, listener);
        builder.setOnCancelListener(cancelListener);
        show(context, builder, message);
    }

    public static void showDialog(Context context, CharSequence message, String title, String positive, String negative,
                                  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = builder(context, message, title);
        builder.setPositiveButton(positive, positiveListener);
        if (negative != null)
            builder.setNegativeButton(negative, negativeListener);
        show(context, builder, message);
    }

    /**
     * Three choices. The labels come as positive, neutral, negative; the listeners as positive,
     * negative, neutral.
     */
    public static void showDialog(Context context, CharSequence message, String title, String positive, String neutral, String negative,
                                  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                  DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder builder = builder(context, message, title);
        builder.setPositiveButton(positive, positiveListener);
        builder.setNeutralButton(neutral, neutralListener);
        builder.setNegativeButton(negative, negativeListener);
        show(context, builder, message);
    }

    /**
     * Asks before an action: positiveListener runs on the positive button; the negative button
     * only closes the dialog. A null negative label leaves that button out.
     */
    public static void showConfirmationDialog(Context context, CharSequence message, String title, String positive, String negative,
                                              DialogInterface.OnClickListener positiveListener) {
        showDialog(context, message, title, positive, negative, positiveListener, null);
    }

    public static void showConfirmationDialog(Context context, CharSequence message, String title, String positive, String negative,
                                              DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        showDialog(context, message, title, positive, negative, positiveListener, negativeListener);
    }

    /**
     * For a styled message (bold or linked parts).
     */
    public static void showConfirmationDialog1(Context context, CharSequence message, String title, String positive, String negative,
                                               DialogInterface.OnClickListener positiveListener) {
        showConfirmationDialog(context, message, title, positive, negative, positiveListener);
    }

    /**
     * Like showConfirmationDialog, but the user must pick a button: back and taps outside do not
     * close it.
     */
    public static void showConfirmationDialog2(Context context, CharSequence message, String title, String positive, String negative,
                                               DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = builder(context, message, title);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, positiveListener);
        if (negative != null)
            builder.setNegativeButton(negative, negativeListener);
        show(context, builder, message);
    }

    /**
     * Shows the error of an Error result; nothing for a success.
     */
    public static void showErrorDialog(Context context, Result result, String title, String positive,
                                       DialogInterface.OnClickListener listener) {
        if (result != null && result.isError())
            showDialog(context, errorMessage(result), title, positive, listener);
    }

    private static AlertDialog.Builder builder(Context context, CharSequence message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogThemeWrapper(context));
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    /**
     * Nothing is shown for an activity that is finishing, since its window is going away. Links
     * in a styled message are made clickable.
     */
    private static void show(Context context, AlertDialog.Builder builder, CharSequence message) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        AlertDialog dialog = builder.show();
        if (message instanceof Spanned) {
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // ---------------------------------------------------------------- toasts

    public static void showToast(Context context, String message) {
        showToastMessage(context, message);
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMessageAsCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A short message at the bottom of the given layout (a snackbar), which unlike a toast stays
     * inside the screen it belongs to.
     */
    public static void showCustomToast(Context context, View parentLayout, String message) {
        Snackbar.make(parentLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the error of an Error result as a toast; nothing for a success.
     */
    public static void showErrorToast(Context context, Result result) {
        if (result != null && result.isError())
            showToastMessage(context, errorMessage(result));
    }

    private static String errorMessage(Result result) {
        Exception error = result.castToError().getError();
        return error == null ? "" : error.getLocalizedMessage();
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and opens the keyboard for it once the view is laid out.
     */
    public static void showKeyboard(Activity activity, final View view) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        view.post(() -> {
            if (imm != null)
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    // ---------------------------------------------------------------- views

    public static boolean isNetworkAvailable(Context context) {
        return Util.isConnectingToInternet(context);
    }

    /**
     * True when the two views' rectangles on screen intersect.
     */
    public static boolean isViewOverlapping(View first, View second) {
        int[] location = new int[2];
        first.getLocationOnScreen(location);
        Rect firstRect = new Rect(location[0], location[1], location[0] + first.getWidth(), location[1] + first.getHeight());
        second.getLocationOnScreen(location);
        Rect secondRect = new Rect(location[0], location[1], location[0] + second.getWidth(), location[1] + second.getHeight());
        return Rect.intersects(firstRect, secondRect);
    }

    /**
     * Fades the view in (made visible first, alpha 0 to 1) or out (alpha to 0) over duration ms.
     * After a fade-out the view keeps its visibility; the listener's onAnimationEnd is the place
     * to hide or remove it.
     */
    public static void showViewAnimation(View view, boolean show, Animator.AnimatorListener listener, long duration) {
        ObjectAnimator animator;
        if (show) {
            view.setVisibility(View.VISIBLE);
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        } else {
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        }
        animator.setDuration(duration);
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }
}
