/*
 * Lists the users a note is shared with, from a cursor with userid, _id and name columns. The
 * current user is shown as "Me" with their own avatar, userid "0" uses the common avatar and the
 * cursor's name, and every other user gets their avatar and a name from the names cache. On a
 * cache miss, bindView starts an AsyncFetchName and shows a placeholder. When the task finishes it
 * caches the name and writes it to the row only if the holder still shows the same _id, since list
 * rows are recycled.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.MyInfo;

public class NotesSharedUserAdapter extends CursorAdapter
{
    private MyApplication myApplication                         = null;
    private LayoutInflater inflater                             = null;
    private String myuserid                                     = null;
    private HashMap<String, String> names                       = null;

    public NotesSharedUserAdapter(Context context, Cursor cursor)
    {
        // The false flag turns off auto-requery, so new data arrives only through a new cursor.
        super(context, cursor, false);
        inflater                        = LayoutInflater.from(context);
        myApplication                   = (MyApplication) context.getApplicationContext();
        // The current user's id is read once here and compared against each row's userid.
        myuserid                        = myApplication.getDataBaseAdapter().myuserid;
        names                           = new HashMap<>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view                       = inflater.inflate(R.layout.layout_notessharedusers, parent, false);
        ViewHolder holder               = new ViewHolder();
        holder.txtview                  = view.findViewById(R.id.layout_notessharedusers_name);
        holder.imageview                = view.findViewById(R.id.layout_notessharedusers_profileimage);
        // The holder is kept as the view's tag so bindView can reuse it without looking the views
        // up again.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder           = (ViewHolder) view.getTag();
        String userid               = cursor.getString(cursor.getColumnIndex("userid"));
        // The row's _id is stored so a late name lookup can tell whether this view has been
        // rebound to another row.
        holder.auto_id              = cursor.getLong(cursor.getColumnIndex("_id"));
        Bitmap bitmap               = null;
        if(userid.equals(myuserid))
        {
            bitmap                  = MyInfo.myavatar();
            holder.txtview.setText("Me");
            // The scale type is chosen from the bitmap's height, the same way in all three
            // branches.
            ImageView.ScaleType scaleType = myApplication.getScaleType(bitmap.getHeight());
            holder.imageview.setScaleType(scaleType);
        }
        else if(userid.equals("0"))
        {
            // Userid "0" has no user record to look up, so the name comes directly from the
            // cursor's name column.
            bitmap                  = myApplication.getCommonAvatar();
            ImageView.ScaleType scaleType = myApplication.getScaleType(bitmap.getHeight());
            holder.imageview.setScaleType(scaleType);
            String name             = cursor.getString(cursor.getColumnIndex("name"));
            holder.txtview.setText(name);
        }
        else
        {
            bitmap                  = myApplication.getAvatar(userid);
            ImageView.ScaleType scaleType = myApplication.getScaleType(bitmap.getHeight());
            holder.imageview.setScaleType(scaleType);
            // Each bind that misses the cache starts its own task, so the same userid can be
            // fetched more than once before the first result is cached.
            String name             = names.get(userid);
            if(name == null)
            {
                new AsyncFetchName(myApplication, holder, userid, holder.auto_id).execute();
                name                = " . . . ";
            }
            holder.txtview.setText(name);
        }
        holder.imageview.setImageBitmap(bitmap);
    }

    private class ViewHolder
    {
        /**
         * The _id of the row this holder was last bound to.
         */
        private long auto_id;
        private TextView txtview                    = null;
        private ImageView imageview                 = null;

        ViewHolder()
        {

        }
    }

    private class AsyncFetchName extends AsyncTask<Void, Void, String>
    {
        private String userid                       = null;
        private MyApplication application           = null;
        private NotesSharedUserAdapter.ViewHolder viewHolder = null;
        /**
         * Holds the row's _id, not the list position, and is compared with viewHolder.auto_id when
         * the result arrives.
         */
        private long position                       = 0;

        AsyncFetchName(MyApplication application, NotesSharedUserAdapter.ViewHolder viewHolder, String userid, long position)
        {
            this.application            = application;
            this.viewHolder             = viewHolder;
            this.userid                 = userid;
            this.position               = position;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Runs on a worker thread so the database lookup does not block the UI.
            return application.getDataBaseAdapter().getNameFromUserid(userid);
        }

        @Override
        protected void onPostExecute(String name)
        {
            // Runs on the UI thread, where bindView also reads names, so the map is only touched
            // from one thread.
            names.put(userid, name);
            // If the holder was bound to _id 7 and then recycled to _id 12 before the result
            // arrived, 7 != 12 and the text is left alone; the cached name is used the next time
            // _id 7 is bound.
            if(position == viewHolder.auto_id)
            {
                viewHolder.txtview.setText(name);
            }
        }
    }
}
