/*
 * Builds simple alert dialogs styled with the app's alert theme. Callers set the title, message
 * and buttons on the builder, and each show creates and displays a fresh dialog from it. Button
 * labels are upper-cased before they reach the builder.
 */
package dialogbox;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import privalia.outputmessenger.R;

public class MessageBox
{
    private AlertDialog.Builder builder;
    private boolean cancelTouchOutside=false;
    public MessageBox(Context context)
    {
        builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme));
    }

    public static String messageboxString(String message){
        // Pads a message with one line break on each side, so "Saved" becomes "\nSaved\n".
        return "\n"+message+"\n";
    }
    public void setMessageTitle(String title)
    {
        this.builder.setTitle(title);
    }
    public void setMessage(String message)
    {
        this.builder.setMessage(message);
    }
    public void setMessage(Spannable str)
    {
        this.builder.setMessage(str);
    }
    public void setCanceledOnTouchOutside(boolean truefalse)
    {
        // Only stored here. It is applied to the dialog created in show, and it defaults to false.
        cancelTouchOutside=truefalse;
    }
    @Deprecated
    public void hideTitleView()
    {}
    @Deprecated
    public void showTitleView()
    {}
    public void setOkbutton(String txt, DialogInterface.OnClickListener listener)
    {
        builder.setPositiveButton(txt.toUpperCase(),listener);
    }
    public void setCancelButton(String txt, DialogInterface.OnClickListener listener)
    {
        builder.setNegativeButton(txt.toUpperCase(),listener);
    }
    public void setNeutralButton(String txt, DialogInterface.OnClickListener listener)
    {
        builder.setNeutralButton(txt.toUpperCase(),listener);
    }
    public void show()
    {
        AlertDialog dialog=builder.create();
        // Because every call makes a new dialog, it uses whatever outside-touch setting is in
        // force at that moment.
        dialog.setCanceledOnTouchOutside(cancelTouchOutside);
        dialog.show();
    }
    public void dismiss(){};
    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        builder.setOnCancelListener(listener);
    }
}
