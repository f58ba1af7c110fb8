package popup;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import database.DataBaseAdapter;
import xmpp.MyInfo;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * Rows of the message status table for one message: who acknowledged it (user name) and when.
 */
public class PoupupUserAdapter extends CursorAdapter {

    private final MyApplication app;
    private final DataBaseAdapter dbAdapter;

    public PoupupUserAdapter(Context context) {
        super(context, null, false);
        app = (MyApplication) context.getApplicationContext();
        dbAdapter = app.getDataBaseAdapter();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int pad = (int) context.getResources().getDimension(R.dimen.value_10);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        TextView name = new TextView(context);
        name.setTextSize(16);
        name.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
        row.addView(name);
        TextView time = new TextView(context);
        time.setTextSize(12);
        time.setTextColor(ContextCompat.getColor(context, R.color.util_detailTextColor));
        row.addView(time);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String userid = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
        // my own acknowledgement is stored under my user id, which the users table (the others) does not hold
        String name = userid.equals(dbAdapter.myuserid) ? MyInfo.getName() : dbAdapter.getNameFromUserid(userid);
        ((TextView) ((ViewGroup) view).getChildAt(0)).setText(name.isEmpty() ? userid : name);
        long time = cursor.getLong(cursor.getColumnIndexOrThrow("statustime"));
        ((TextView) ((ViewGroup) view).getChildAt(1)).setText(app.getFormattedDate(time));
    }
}
