package panel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * The title bar at the top of the code-built screens: a full-width bar of navigationbar_height
 * holding a title text. Screens add their icons to it with RelativeLayout rules, and may move
 * the title view elsewhere (getTitleView, getTitleId) or re-place it (setTitleLayoutParams).
 */
public class Navigationbar extends RelativeLayout {

    private final TextView txtview_title;

    public Navigationbar(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) context.getResources().getDimension(R.dimen.navigationbar_height)));
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = (int) context.getResources().getDimension(R.dimen.value_10);

        txtview_title = new TextView(context);
        // a resource id: a generated one can equal the small fixed ids the screens give their views (e.g. 6)
        txtview_title.setId(R.id.navigationbar_title);
        txtview_title.setLayoutParams(params);
        txtview_title.setTextColor(Color.WHITE);
        txtview_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtview_title.setSingleLine(true);
        txtview_title.setEllipsize(TextUtils.TruncateAt.END);
        addView(txtview_title);
    }

    public void setTitle(String title) {
        txtview_title.setText(title);
    }

    public TextView getTitleView() {
        return txtview_title;
    }

    /** The title's view id, for rules that place views below it. */
    public int getTitleId() {
        return txtview_title.getId();
    }

    public void setTitleLayoutParams(RelativeLayout.LayoutParams params) {
        txtview_title.setLayoutParams(params);
    }
}
