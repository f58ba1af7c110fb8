package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.models.TicketOperator;
import com.privalia.outputdesklib.loader.ProfileImageLoader;

/**
 * The operators a ticket can be assigned to: avatar, name and role. One row can be selected.
 */
public class OperatorListAdapter extends CursorAdapter {
    private final short avatarSize;
    private final int colorText;
    private final int colorSelected;
    private String selectedOperatorId = null;

    public OperatorListAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        avatarSize = (short) context.getResources().getDimension(R.dimen.value_util_40);
        colorText = ContextCompat.getColor(context, R.color.util_textReadableColor);
        colorSelected = Color.parseColor("#331E88E5");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int padding = (int) context.getResources().getDimension(R.dimen.value_util_8);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        ViewHolder holder = new ViewHolder();
        holder.avatar = new ImageView(context);
        row.addView(holder.avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        holder.name = new TextView(context);
        holder.name.setTextColor(colorText);
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        holder.role = new TextView(context);
        holder.role.setTextColor(Color.GRAY);
        holder.role.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        texts.addView(holder.name);
        texts.addView(holder.role);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        TicketOperator operator = new TicketOperator(cursor);
        holder.operatorid = operator.operatorid;
        holder.name.setText(operator.username);
        holder.role.setText(TicketOperator.Role.stringDescription(context.getResources(), TicketOperator.Role.valueFromString(operator.role)));
        OutputDesk outputDesk = OutputDesk.getInstance();
        ProfileImageLoader.getProfileImageLoaderInstance().DisplayImage(outputDesk.getUrl(outputDesk.filepath + operator.photo),
                holder.avatar, avatarSize, operator.photo, operator.username);
        view.setBackgroundColor(operator.operatorid.equals(selectedOperatorId) ? colorSelected : Color.TRANSPARENT);
    }

    /**
     * Selects the operator of the tapped row.
     */
    public void setItemSelected(View view) {
        Object tag = view.getTag();
        if (tag instanceof ViewHolder) {
            selectedOperatorId = ((ViewHolder) tag).operatorid;
            notifyDataSetChanged();
        }
    }

    /**
     * Null until a row was tapped.
     */
    public String getSelectedOperatorId() {
        return selectedOperatorId;
    }

    private static class ViewHolder {
        private ImageView avatar;
        private TextView name;
        private TextView role;
        private String operatorid;
    }
}
