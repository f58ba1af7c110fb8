/*
 * Shows the user's group chat rooms from the local database in a swipe-to-refresh list, with a
 * centred message in its place when there are none. A ViewSwitcher holds the empty-state TextView
 * first and the list second; the Rooms AsyncTask queries the rooms off the main thread and then
 * swaps the adapter cursor and flips the switcher to match the row count. Loading starts from
 * onResume, from refresh() and from a receiver for the "Refresh Room list" action, which is
 * registered in onCreateView and unregistered in onDestroyView. Tapping a room ensures a GroupChat
 * exists for it in the application's room map and opens Activity_Chat with its key.
 */
package privalia.outputmessenger;

import adapters.RoomsAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callbacks.ActivityListener;

import chats.GroupChat;

import database.DataBaseAdapter;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class Fragment_Rooms extends FragmentPage implements AdapterView.OnItemClickListener
{
    private Activity activity = null;
    private Resources resources = null;
    private ActivityListener listener = null;
    private DataBaseAdapter dbAdapter  = null;

    private Cursor cur_rooms = null;
    private RoomsAdapter.RoomViewHolder holder = null;

    private Intent intent_chat = null;

    private GroupChat gchat = null;
    private RelativeLayout.LayoutParams params = null;
    private ViewSwitcher  switcher = null;
    private ListView lstview = null;
    private RoomsAdapter r_adapter = null;
    private TextView txtview = null;
    private Receiver receiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // The retained instance survives configuration changes, so onCreate runs once while views
        // are rebuilt; onCreateView therefore fetches the activity and listener again.
        setRetainInstance(true);

        activity = getActivity();
        listener = (ActivityListener)activity;
        app = (MyApplication)activity.getApplication();
        resources = app.getResources();
        dbAdapter = app.getDataBaseAdapter();

        // One chat intent is reused for every tap; onItemClick overwrites its jabber id extra each
        // time.
        intent_chat = new Intent(activity, Activity_Chat.class);

        // A single receiver serves the fragment's whole life and is registered again each time a
        // view is created.
        receiver =  new Receiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        listener = (ActivityListener)activity;

        IntentFilter filter = new IntentFilter();
        filter.addAction("Refresh Room list");

        app.registerMyReceiver( activity, receiver,filter);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        switcher = new ViewSwitcher(activity);
        switcher.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        txtview = new TextView(activity);
        txtview.setLayoutParams(params);
        txtview.setGravity(Gravity.CENTER);
        txtview.setTextColor(Color.GRAY);
        txtview.setText(resources.getString(R.string.no_rooms));

        // Added first, the empty-state text is the switcher's first child and stays visible until
        // a load finds rooms.
        switcher.addView(txtview);

        initListView(inflater);

        return switcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor; the Rooms task supplies one once the query completes.
        r_adapter =  new RoomsAdapter(activity,null);

        lstview.setAdapter(r_adapter);

        swipeColorTheme();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloading whenever the page becomes visible picks up rooms that changed while it was
        // hidden.
        refresh();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Unregistering here pairs with registration in onCreateView, so a retained fragment that
        // rebuilds its view does not stack receivers.
        unregisterreceiver();

        // The cursor is closed together with the view that displayed it.
        if(cur_rooms != null)
            cur_rooms.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The row's tag is read as a RoomViewHolder carrying the room key, name, photo key and
        // remote server id used below.
        holder = (RoomsAdapter.RoomViewHolder)v.getTag();

        // A GroupChat already in app.rooms is reused unchanged; only a room not yet in the map
        // gets a new one.
        if(!app.rooms.containsKey(holder.rkey))
        {
            // With the service running, the GroupChat is bound to a MultiUserChat on the client's
            // current connection; otherwise it is created without one.
            if(app.isServiceRunning())
            {
                gchat = new GroupChat(app, holder.rkey, true, new MultiUserChat(app.client.getConnection(), holder.rkey), holder.remoteServerId);
                gchat.setName(holder.rname);
                app.rooms.put(holder.rkey,gchat);
            }
            else
            {
                gchat = new GroupChat(app, holder.rkey, true, holder.remoteServerId);
                gchat.setName(holder.rname);
                app.rooms.put(holder.rkey,gchat);
            }

            // The photo key is set only on newly created entries.
            gchat.setPhotoKey(holder.pkey);
        }

        intent_chat.putExtra("privalia.outputmessenger.jabberid",holder.rkey);

        listener.open(intent_chat);
    }

    @Override
    protected void refresh(){

        // A fresh task is created on each call because an AsyncTask instance can run only once;
        // overlapping loads each close the cursor before theirs.
        new Rooms().execute();
    }

    @Override
    protected void refresh(String msg){

    }

    @Override
    protected void unregisterreceiver()
    {
        // Any exception, such as when the receiver is not registered, is ignored so that repeated
        // calls do not crash.
        try
        {
            activity.unregisterReceiver(receiver);
        }
        catch(Exception e) { }
    }

    private void initListView(LayoutInflater inflater)
    {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        lstview = (ListView)View.inflate(activity, R.layout.listview, null);
        lstview.setLayoutParams(params);
        lstview.setOnItemClickListener(this);

        // Both gradient stops use the same colour, so the 1-pixel divider is a solid line.
        int colors[] = { Color.parseColor(activity.getResources().getString(R.string.util_divider_color)), Color.parseColor(activity.getResources().getString(R.string.util_divider_color)) };

        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);

        lstview.setDivider(grad);
        lstview.setDividerHeight(1);

        // The list is wrapped in a SwipeRefreshLayout that reports to this fragment, and the
        // wrapper becomes the switcher's second child.
        lst_swipeView = new SwipeRefreshLayout(activity);
        lst_swipeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lst_swipeView.setOnRefreshListener(this);
        lst_swipeView.addView(lstview);

        switcher.addView(lst_swipeView);
    }

    private class Rooms extends AsyncTask<Void, Void, Cursor>
    {
        private String[] columns = { "_id", "name", "key", "count", "pkey", "rsid" };

        @Override
        protected Cursor doInBackground(Void... params) {

            // The query runs on a background thread; only onPostExecute touches the views.
            return dbAdapter.getAllRooms(columns, "name");
        }

        @Override
        protected void onPostExecute(Cursor cur) {

            // The previous cursor is closed before it is replaced so it is not leaked.
            if(cur_rooms != null)
                cur_rooms.close();

            cur_rooms = cur;

            r_adapter.changeCursor(cur_rooms);

            // With two children, showNext toggles between them: if the list is showing and a load
            // returns 0 rows, it flips to the text; if the text is showing and 3 rows return, it
            // flips to the list; otherwise nothing changes.
            if(cur.getCount() == 0)
            {
                if(switcher.getCurrentView() == lst_swipeView)
                    switcher.showNext();
            }
            else
            {
                if(switcher.getCurrentView() != lst_swipeView)
                    switcher.showNext();
            }
        }
    }

    private class Receiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any broadcast matching the filter reloads the room list.
            refresh();
        }
    }
}
