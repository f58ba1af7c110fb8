/*
 * Popup listing the status rows stored for one message. The constructor builds a ListView backed
 * by a PoupupUserAdapter. setMessageid stores the message id and, through refresh, reloads the
 * adapter's cursor from the database.
 */
package popup;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import database.DataBaseAdapter;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class AcknowledgedUsersList extends com.privalia.srimaxutility.popup.Popup {

    private MyApplication application   = null;
    private ListView mRoot              = null;
    private DataBaseAdapter dataBaseAdapter = null;
    private PoupupUserAdapter adapter        = null;
    private short value_5;
    private String messageid = null;

    public AcknowledgedUsersList(Context _context, PopupWindow.OnDismissListener dismissListener) {
        super(_context);

        // The application context must be a MyApplication or the cast throws; it supplies the
        // database adapter used by refresh.
        application = (MyApplication) _context.getApplicationContext();
        dataBaseAdapter = application.getDataBaseAdapter();


        mRoot = (ListView) LayoutInflater.from(_context).inflate(R.layout.listview, null);

        adapter = new PoupupUserAdapter(_context);
        mRoot.setAdapter(adapter);

        // The caller's dismiss listener is attached straight to the underlying window.
        mWindow.setOnDismissListener(dismissListener);
        mWindow.setContentView(mRoot);
        mWindow.setWidth((short) resources.getDimension(R.dimen.popupview_ackuserwidth));
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

    }

    public void setMessageid(String value){
        messageid = value;
        refresh();
    }

    public void refresh(){
        // Queries by the id last given to setMessageid, binding it as a selection argument rather
        // than building it into the SQL. Calling refresh again re-reads the rows.
        Cursor cursor = dataBaseAdapter.getMessageStatus(null, "messageid = ?", new String[]{messageid},"statustime");
        adapter.changeCursor(cursor);
    }
}
