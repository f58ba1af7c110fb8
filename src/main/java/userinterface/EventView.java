package userinterface;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import privalia.outputmessenger.R;

/**
 * One entry of the day and week calendars, built in code: the time on the left, the event's
 * icon, its description filling the rest, and a divider line under the row (the divider's
 * LinearLayout params set its indent).
 */
public class EventView extends LinearLayout {

    public final TextView txtViewTime;
    public final ImageView imgViewEvent;
    public final TextView txtViewDescription;
    public final View viewDivider;

    public EventView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.ripple_listitem_effect);

        int padding = (int) getResources().getDimension(R.dimen.value_10);
        int icon = (int) getResources().getDimension(R.dimen.value_25);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        txtViewTime = new TextView(context);
        txtViewTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.addView(txtViewTime, new LayoutParams((int) getResources().getDimension(R.dimen.value_80), ViewGroup.LayoutParams.WRAP_CONTENT));

        imgViewEvent = new ImageView(context);
        imgViewEvent.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams params = new LayoutParams(icon, icon);
        params.rightMargin = padding;
        row.addView(imgViewEvent, params);

        txtViewDescription = new TextView(context);
        txtViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.addView(txtViewDescription, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        viewDivider = new View(context);
        viewDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.util_divider_color));
        addView(viewDivider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
}
