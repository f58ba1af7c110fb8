/*
 * Builds, in code, a full-width vertical header on a group background. Its first row holds a large
 * accent-coloured text with a smaller text of the same colour beside it, and a thin divider line
 * follows below. The two texts are public fields that the owner fills after construction.
 */
package userinterface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

public class EventHeader extends LinearLayout {

    /**
     * Public so the owner can set the text directly; both texts stay empty until it does.
     */
    public TextView txtViewDate = null;
    public TextView txtViewDateFull = null;

    public EventHeader(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(ContextCompat.getColor(context, R.color.usergroup_bgcolor));

        RelativeLayout relativeLayout1 = new RelativeLayout(context);
        relativeLayout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(relativeLayout1);

        Resources resources = context.getResources();
        // Each dimension is cast to int, which drops fractional pixels.
        int lmp_2 = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_10);
        int bmp_2 = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_2);
        int lmp_1 = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_5);
        int color = ContextCompat.getColor(context, com.privalia.outputobo.R.color.colorUtilAccent);
        Typeface medium = Typeface.create(resources.getString(R.string.font_family_medium), Typeface.NORMAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = lmp_2;
        txtViewDate = new TextView(context);
        txtViewDate.setLayoutParams(layoutParams);
        // This id anchors the second text's ALIGN_BOTTOM and RIGHT_OF rules, so both views must
        // stay in the same RelativeLayout.
        txtViewDate.setId(com.privalia.outputobo.R.id.util_id_2);
        txtViewDate.setTypeface(medium);
        // 25 is given in dip, so it scales with screen density but not with the user's font-size
        // setting.
        txtViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        txtViewDate.setTextColor(color);
        relativeLayout1.addView(txtViewDate);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, com.privalia.outputobo.R.id.util_id_2);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, com.privalia.outputobo.R.id.util_id_2);
        // Bottom-aligned with the large text, the smaller text shares its baseline area, and this
        // margin lifts it slightly off the shared bottom edge.
        layoutParams.bottomMargin = bmp_2;
        layoutParams.leftMargin = lmp_1;
        txtViewDateFull = new TextView(context);
        txtViewDateFull.setLayoutParams(layoutParams);
        txtViewDateFull.setTextColor(color);
        txtViewDateFull.setTypeface(medium);
        relativeLayout1.addView(txtViewDateFull);

        // The divider's height comes from a dimension resource, and it spans the full width below
        // the text row.
        int height = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_0_5);
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setBackgroundColor(ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_divider_color));
        addView(view);

    }

}
