/*
 * Wraps one EditText used to type a single poll option, indented from the left. It reports to a
 * Listener given at construction: `optionViewTextChanged` fires after each edit that leaves text,
 * and `removeEmptyOptionView` fires when the field gains focus. Both pass this view itself, so the
 * owner can tell which option row fired.
 */
package userinterface;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.privalia.outputobo.R;

public class PollOptionInputView extends RelativeLayout implements TextWatcher,View.OnFocusChangeListener{
    private EditText editText;
    private Context myContext;
    private Listener listener;
    public PollOptionInputView(Context context,Listener listener){
        super(context);
        this.myContext = context;
        this.listener = listener;
        initialize();
    }

    private void initialize(){
        // The name is `done`, but this value is only used as the field's left indent.
        int done = (int)myContext.getResources().getDimension(R.dimen.value_util_30);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = done;
        editText = new EditText(myContext);
        editText.setLayoutParams(layoutParams);
        // The combined flags give plain text that capitalizes each sentence and allows line
        // breaks.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setHint("Add Option");
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        addView(editText);
    }

    public String getText(){
        // The text is trimmed, so a field holding only spaces returns "" here even though
        // `isEmpty` reports false for it.
        return editText.getText().toString().trim();
    }

    public boolean isEmpty(){
        return editText.getText().toString().isEmpty();
    }
    /*
    *  start
    *
    *   TextWatcher override methods
    *
    *
    *
    * */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only edits that leave at least one character notify the listener; clearing the field
        // fires nothing.
        if(s.toString().length() >= 1){
            listener.optionViewTextChanged(this);
        }
    }
    /*
     *  end
     *
     *   EditText  TextWatcher override methods
     *
     *
     *
     * */

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus calls the listener; losing focus is ignored.
        if(hasFocus){
            listener.removeEmptyOptionView(this);
        }
    }

    /**
     * Callbacks the owning view implements to react to edits and focus on each option row.
     */
    public interface Listener{
        public void optionViewTextChanged(PollOptionInputView optionInputView);
        public void removeEmptyOptionView(PollOptionInputView optionInputView);
    }
}
