/*
 * Wraps an AppCompat alert builder around a single padded text field so callers can prompt for one
 * line of text. The constructor builds the whole view. The setters pass titles, buttons and
 * listeners to either the builder or the field, and one of the show methods turns the builder into
 * a visible dialog. Button listeners usually read the answer back through getInputText, which
 * reads the field's current text.
 */
package dialogbox;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class InputBox
{
    private AlertDialog.Builder alert=null;
    private EditText edittext=null;

    public InputBox(Context mcontext, String title)
    {
        alert= new AlertDialog.Builder (MyApplication.appInstance.getMyDialogTheme(mcontext));
        alert.setTitle(title);
        // The dimension comes back in pixels as a float and the short cast truncates it, so 15.75
        // becomes 15.
        short padding=(short)mcontext.getResources().getDimension(R.dimen.value_15);
        FrameLayout container = new FrameLayout(mcontext);
        container.setPadding(padding,padding,padding,padding);
        edittext = new EditText(mcontext);
        edittext.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        container.addView(edittext);
        alert.setView(container);
    }

    public void setTitle(String title)
    {
        alert.setTitle(title);
    }

    public void setOkButton(String txt, DialogInterface.OnClickListener listener)
    {
        alert.setPositiveButton(txt,listener);
    }

    public void setCancelButton(String txt, DialogInterface.OnClickListener listener)
    {
        alert.setNegativeButton(txt,listener);
    }

    public void setNeutralButton(String txt, DialogInterface.OnClickListener listener)
    {
        alert.setNeutralButton(txt,listener);
    }
    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        alert.setOnCancelListener(listener);
    }

    public void setInputText(final String inputmessage)
    {
        edittext.setText(inputmessage);
        // Moving the cursor is posted so that it runs after the new text is in place, which leaves
        // the cursor at the end. The message must not be null, because its length is read.
        edittext.post(() -> edittext.setSelection(inputmessage.length()));
    }

    public void setHintText(String hint)
    {
        edittext.setHint(hint);
    }

    public String getInputText()
    {
        return edittext.getText().toString();
    }

    public EditText getEditText()
    {
        return edittext;
    }

    public void show()
    {
        // Each call builds a new dialog from the same builder.
        alert.show();
    }

    public void show(boolean openkeyboard)
    {
        // The soft input mode is set on the window before show and the field requests focus, so
        // the keyboard opens with the field active. When the flag is false, neither step runs.
        AlertDialog d=alert.create();
        if(openkeyboard)
        {
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            edittext.requestFocus();
        }
        d.show();
    }
}
