package panel;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * A tappable settings row: one text, left aligned and vertically centred. Layout, id, click,
 * height and visibility calls go to the row container (getLayout), text calls to its text.
 */
public class LabelView {

    private final RelativeLayout container;
    private final TextView textview;

    public LabelView(LayoutInflater inflater) {
        Context context = inflater.getContext();
        int padding = (int) context.getResources().getDimension(R.dimen.value_10);

        container = new RelativeLayout(context);
        container.setBackgroundResource(R.drawable.ripple_listitem_effect);
        container.setPadding(padding, 0, padding, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        textview = new TextView(context);
        textview.setLayoutParams(params);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textview.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
        container.addView(textview);
    }

    public RelativeLayout getLayout() {
        return container;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        container.setLayoutParams(params);
    }

    public void setId(int id) {
        container.setId(id);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    public void setMinimumHeight(short height) {
        container.setMinimumHeight(height);
    }

    public void setText(String text) {
        textview.setText(text);
    }

    /** The text is parsed as HTML (a second line in small grey, for example). */
    public void setHtmlText(String html) {
        textview.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    /** Only VISIBLE counts as visible. */
    public boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }
}
