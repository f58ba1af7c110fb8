package userinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * A row with a label and an on/off switch at its right. Tapping anywhere on the row toggles the
 * switch; the owner hears changes through setSwitchOnOffListener.
 */
public class OUMSwitch extends RelativeLayout {

    private TextView textview;
    private SwitchCompat switchUI;

    public OUMSwitch(Context context) {
        super(context);
        init(context);
    }

    public OUMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        switchUI = new SwitchCompat(context);
        switchUI.setId(View.generateViewId());
        addView(switchUI, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        params.addRule(LEFT_OF, switchUI.getId());
        textview = new TextView(context);
        textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textview.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
        addView(textview, params);

        setOnClickListener(v -> switchUI.toggle());
    }

    public void setText(String text) {
        textview.setText(text);
    }

    public void setTextGravity(int gravity) {
        textview.setGravity(gravity);
    }

    /** Sets the state; a listener already set hears the change. */
    public void setSwitchOn(boolean on) {
        switchUI.setChecked(on);
    }

    public void setSwitchOnOffListener(CompoundButton.OnCheckedChangeListener listener) {
        switchUI.setOnCheckedChangeListener(listener);
    }
}
