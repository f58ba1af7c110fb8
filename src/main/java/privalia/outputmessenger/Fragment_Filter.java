/*
 * Shows the visible groups as a checkable list and, when the view is torn down, saves each toggled
 * group's filter flag to the database. onCreate builds a runnable that queries the groups and
 * binds them to the list, and onActivityCreated posts it to the handler. Row clicks flip the
 * checkbox and record the new state in the adapter. onDestroyView removes any still-queued
 * runnable, reads the recorded states, closes the cursor and hands the updates to a background
 * thread, which broadcasts RefreshUserList after writing them.
 */
package privalia.outputmessenger;

import adapters.GroupsAdapter;
import adapters.UsersAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import database.DataBaseAdapter;

import java.util.HashMap;
import java.util.Map;

import panel.Navigationbar;
import panel.ParentLayout;

public class Fragment_Filter extends Fragment implements AdapterView.OnItemClickListener {

    private MyApplication app = null;
    private Activity activity=null;
    private ParentLayout parentlayout=null;
    private RelativeLayout.LayoutParams params=null;
    private Handler handler = null;
    private DataBaseAdapter dbAdapter=null;
    private Runnable runnable;
    private Cursor cursor_groups;
    private HashMap<String, Boolean> groups=null;
    private ListView listview=null;
    private GroupsAdapter adapter=null;
    private UsersAdapter.ViewHolder holder=null;
    private Navigationbar navbar=null;
    private final short ID_NAVBAR=0x02;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The instance is retained, so onCreate runs once while onCreateView can run again;
        // onCreateView therefore fetches the activity again.
        this.setRetainInstance(true);
        this.activity = this.getActivity();
        this.app = (MyApplication) this.activity.getApplication();
        this.dbAdapter = this.app.getDataBaseAdapter();
        this.handler = new Handler();

        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Runs only after onActivityCreated, when listview exists; the cursor stays open
                // for the adapter until onDestroyView closes it.
                cursor_groups = dbAdapter.getAllVisibleGroups();
                adapter=new GroupsAdapter(activity , cursor_groups);
                listview.setAdapter(adapter);
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedValues) {
        this.activity = this.getActivity();
        this.parentlayout = new ParentLayout(this.activity);
        this.initnavigationbar();
        this.initListView(inflater);
        return this.parentlayout;
    }
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        this.handler.post(this.runnable);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the query if it is still queued, so it can't bind an adapter after the view is
        // gone.
        this.handler.removeCallbacks(this.runnable);
        // If the runnable never ran, there are no choices to save.
        if(this.adapter==null || this.cursor_groups==null){
            return;
        }
        this.cursor_groups.close();
        // Choices are read before the adapter reference is cleared; the map goes from group name
        // to the new filter flag.
        this.groups=this.adapter.getSelectedGroups();
        this.cursor_groups=null;
        this.adapter=null;
        if(!this.groups.isEmpty()){
            new Thread(){
                private Intent intent=new Intent("RefreshUserList");
                private ContentValues values=new ContentValues();
                @Override
                public void run() {
                    this.values.clear();
                    for(Map.Entry<String,Boolean> entry:Fragment_Filter.this.groups.entrySet()){
                        // One update per entry: the entry Sales mapped to true sets filter to true
                        // on rows whose groupname is Sales.
                        values.put("filter",entry.getValue());
                        // Quotes in the group name are doubled so they stay inside the SQL literal.
                        Fragment_Filter.this.dbAdapter.updateGroup(this.values,"groupname = '"+String.valueOf(entry.getKey()).replace("'","''")+"'");
                    }
                    // The broadcast follows all updates, so receivers see every new filter flag.
                    Fragment_Filter.this.app.sendBroadcast(this.intent);
                }
            }.start();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity=null;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        this.holder=(UsersAdapter.ViewHolder)view.getTag();
        // The checkbox is flipped and the new state is stored under the row's name, so clicking a
        // group twice leaves false as its last value.
        if(this.holder.checkbox.isChecked()){
            this.holder.checkbox.setChecked(false);
            this.adapter.append(this.holder.name,false);
        }
        else{
            this.holder.checkbox.setChecked(true);
            this.adapter.append(this.holder.name,true);
        }
    }
    private void initnavigationbar(){
        this.navbar=new Navigationbar(this.activity);
        // The list's BELOW rule in initListView uses this id as its anchor.
        this.navbar.setId(this.ID_NAVBAR);
        this.navbar.setTitle(this.getResources().getString(R.string.groups));
        parentlayout.addView(this.navbar);
    }
    private void initListView(LayoutInflater inflater){
        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.params.addRule(RelativeLayout.BELOW,this.ID_NAVBAR);
        // Inflated without a parent, so the RelativeLayout params set next decide its placement
        // below the navigation bar.
        this.listview=(ListView)inflater.inflate(R.layout.listview,null);
        this.listview.setLayoutParams(this.params);
        this.listview.setOnItemClickListener(this);
        this.parentlayout.addView(listview);
    }
}
