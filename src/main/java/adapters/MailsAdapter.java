/*
 * Binds mail rows from a cursor into a layout with the sender's avatar, name, date, a
 * subject-and-message line and a read/unread icon. newView builds a ViewHolder and stores it as
 * the view's tag; bindView reads it back and fills it from the current cursor row. Filtering runs
 * through filterQueryProvider, which asks the database adapter for a new cursor.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import database.DataBaseAdapter;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class MailsAdapter extends CursorAdapter
{
    private MyApplication            app               = null;
    private DataBaseAdapter          dbAdapter         = null;

    private LayoutInflater           inflater          = null;
    private RelativeLayout           layout            = null;
    /**
     * This field, jabberid and unread are scratch values that every bindView call overwrites; all
     * rows share them.
     */
    private Bitmap                   bitmap_temp       = null;
    private ViewHolder               holder_new        = null;
    private ViewHolder               holder_bind       = null;
    private String                   jabberid          = null;
    private boolean                  unread            = false;

    public MailsAdapter(Context context, Cursor cursor)
    {
        // false turns off automatic requery, so the cursor is not re-run when its data changes.
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        app = (MyApplication) context.getApplicationContext();
        dbAdapter = app.getDataBaseAdapter();

        // Registered so that filtering the adapter passes the constraint to filterMail and shows
        // the cursor it returns.
        setFilterQueryProvider(filterQueryProvider);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        holder_bind = (ViewHolder) view.getTag();

        jabberid = cursor.getString(cursor.getColumnIndex("fromaddress"));

        // Any nonzero unread value selects the unread envelope icon below.
        unread = (cursor.getShort(cursor.getColumnIndex("unread")) == 0) ? false : true;

        // The avatar comes from the app's memory cache, keyed by the fromaddress column. The scale
        // type is chosen from the bitmap's height.
        bitmap_temp = app.getBitmapFromMemCache(jabberid);
        holder_bind.imageview.setImageBitmap(bitmap_temp);
        holder_bind.imageview.setScaleType(app.getScaleType(bitmap_temp.getHeight()));
        holder_bind.textview_name.setText(cursor.getString(cursor.getColumnIndex("name")));

        holder_bind.text_view_date.setText(cursor.getString(cursor.getColumnIndex("date")));

        // Subject and body are joined with a dash: subject Hello and message See you show as
        // "Hello - See you".
        holder_bind.textview_content.setText(cursor.getString(cursor.getColumnIndex("subject")) + " - " + cursor.getString(cursor.getColumnIndex("message")));

        if (unread)
            holder_bind.imageview_mail.setImageResource(R.drawable.icon_email_unread);
        else
            holder_bind.imageview_mail.setImageResource(R.drawable.icon_email_read);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        layout = (RelativeLayout) inflater.inflate(R.layout.layout_mail, parent, false);

        holder_new = new ViewHolder();
        holder_new.imageview = (ImageView) layout.findViewById(R.id.layout_mail_imageview);
        holder_new.imageview_mail = (ImageView) layout.findViewById(R.id.layout_mail_read);
        holder_new.textview_name = (TextView) layout.findViewById(R.id.layout_mail_name);
        holder_new.text_view_date = (TextView) layout.findViewById(R.id.layout_mail_date);
        holder_new.textview_content = (TextView) layout.findViewById(R.id.layout_mail_content);

        layout.setTag(holder_new);

        return layout;
    }

    private class ViewHolder
    {
        protected TextView    textview_name    = null;
        protected TextView    textview_content = null;
        protected TextView    text_view_date   = null;
        protected ImageView   imageview        = null;
        protected ImageView   imageview_mail   = null;
    }

    private FilterQueryProvider             filterQueryProvider    = new FilterQueryProvider()
    {
        public Cursor runQuery(CharSequence sequence)
        {
            return dbAdapter.filterMail(sequence);
        }
    };
}
