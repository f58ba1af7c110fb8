package panel;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * A settings row with a text on the left and an on/off switch on the right. A tap on the row or on
 * the switch toggles the switch (getSwitchUI is the view a click listener receives); layout calls go
 * to the row.
 */
public class SwitchPanel {

    private final RelativeLayout container;
    private final TextView textview;
    private final SwitchCompat switchUI;

    public SwitchPanel(LayoutInflater inflater) {
        Context context = inflater.getContext();
        int padding = (int) context.getResources().getDimension(R.dimen.value_10);

        container = new RelativeLayout(context);
        container.setPadding(padding, 0, padding, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        switchUI = new SwitchCompat(context);
        // a resource id: a generated one (1, 2, ...) falls on the small panel ids of the code-built screens
        switchUI.setId(R.id.switchpanel_switch);
        // every panel's switch has this id; the screen sets the state itself
        switchUI.setSaveFromParentEnabled(false);
        switchUI.setLayoutParams(params);
        container.addView(switchUI);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.LEFT_OF, switchUI.getId());
        textview = new TextView(context);
        textview.setLayoutParams(params);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textview.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
        textview.setMaxLines(1);
        textview.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(textview);
        container.setOnClickListener(v -> switchUI.performClick());
    }

    public RelativeLayout getLayout() {
        return container;
    }

    public SwitchCompat getSwitchUI() {
        return switchUI;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        container.setLayoutParams(params);
    }

    public void setId(int id) {
        container.setId(id);
    }

    public void setMinimumWidth(short width) {
        container.setMinimumWidth(width);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        switchUI.setOnClickListener(listener);
    }

    public boolean isChecked() {
        return switchUI.isChecked();
    }

    public void setChecked(boolean checked) {
        switchUI.setChecked(checked);
    }

    public void setText(String text) {
        textview.setText(text);
    }

    public void setHtmlText(String html) {
        textview.setMaxLines(Integer.MAX_VALUE);
        textview.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    /** Lets a long text wrap onto this many lines. */
    public void setNumberOfLines(int lines) {
        textview.setMaxLines(lines);
    }

    public void setVisiblity(int visibility) {
        container.setVisibility(visibility);
    }
}
