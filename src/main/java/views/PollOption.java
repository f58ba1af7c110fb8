/*
 * Builds one editable poll answer row: a remove icon pinned to the right edge and a text field
 * that fills the width to its left. Callers attach a click handler to the icon and a TextWatcher
 * to the field, and read the typed answer back as a string.
 */
package views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privalia.outputwall.R;

public class PollOption extends RelativeLayout {

    private EditText editText = null;
    private ImageView imgview_close = null;
    /**
     * Reused for each child in turn; each child keeps the params object it was given, so creating
     * a new object here does not disturb the previous child.
     */
    private RelativeLayout.LayoutParams params = null;
    private Resources resources = null;

    public PollOption(Context context) {
        super(context);
        resources = context.getResources();

        // close
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgview_close = new ImageView(context);
        imgview_close.setLayoutParams(params);
        // The text field's placement rules refer to this id, so it must be set on the icon for the
        // field to sit beside it.
        imgview_close.setId(R.id.wall_id_2);
        imgview_close.setBackgroundResource(R.drawable.wall_ripplebutton);
        imgview_close.setImageResource(R.drawable.icon_polloptions_remove);
        addView(imgview_close);

        // edittext
        short space = (short) resources.getDimension(R.dimen.wall_value_5);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // START_OF and marginEnd follow the layout direction, while LEFT_OF and rightMargin are
        // absolute; both pairs are given.
        params.addRule(RelativeLayout.START_OF, R.id.wall_id_2);
        params.addRule(RelativeLayout.LEFT_OF, R.id.wall_id_2);
        params.rightMargin = space;
        params.setMarginEnd(space);
        editText = new EditText(context);
        editText.setLayoutParams(params);
        addView(editText);
    }

    public void setCloseListener(View.OnClickListener onClickListener) {
        imgview_close.setOnClickListener(onClickListener);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void textChangeListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * No trimming is done, so a field holding only spaces counts as not empty.
     */
    public boolean isEmpty() {
        return getText().isEmpty();
    }

    public EditText getEditText() {
        return editText;
    }

}
