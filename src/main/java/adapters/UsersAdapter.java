package adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * Users (rows of the users table) with a checkbox each, for picking people to add to a chat.
 * The picks live in selectedusers (display name to jabber id), which the owner fills from row
 * clicks; a row is shown checked while its name is picked.
 */
public class UsersAdapter extends CursorAdapter {

    public HashMap<String, String> selectedusers = new HashMap<>();

    private final LayoutInflater inflater;
    private final MyApplication app;

    public UsersAdapter(Activity activity, Cursor cursor, boolean autoRequery) {
        super(activity, cursor, autoRequery);
        inflater = LayoutInflater.from(activity);
        app = (MyApplication) activity.getApplicationContext();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_addusers, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.textview_name = view.findViewById(R.id.layout_addusers_name);
        holder.imageview_image = view.findViewById(R.id.layout_addusers_icon);
        holder.checkbox = view.findViewById(R.id.layout_addusers_checkbox);
        // The row click toggles the box, so the box itself takes no touches.
        holder.checkbox.setClickable(false);
        holder.checkbox.setFocusable(false);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        holder.userid = cursor.getString(cursor.getColumnIndexOrThrow("jabberid"));
        holder.textview_name.setText(holder.name);
        holder.checkbox.setChecked(selectedusers.containsKey(holder.name));

        Bitmap photo = app.getBitmapFromMemCache(holder.userid);
        if (photo != null) holder.imageview_image.setImageBitmap(photo);
        else holder.imageview_image.setImageResource(R.drawable.icon_man);
    }

    /** One row: the user's display name and jabber id, and its views. */
    public static class ViewHolder {
        public String name = null;
        public String userid = null;
        public TextView textview_name = null;
        public ImageView imageview_image = null;
        public CheckBox checkbox = null;
    }
}
