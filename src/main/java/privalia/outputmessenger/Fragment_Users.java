/*
 * Shows the contact list as an expandable list of groups with their users, inside a
 * pull-to-refresh layout, and routes taps into chats. The view is built in onCreateView, and
 * onActivityCreated then loads the first data. After that, "RefreshUserList" broadcasts reload the
 * list, filtered by the current search text when search is on. A long press on a group fills the
 * shared option map, and the picked option then acts on the group kept in ginfo. A tap on a user
 * opens Activity_Chat with that user's id.
 */
package privalia.outputmessenger;

import adapters.ChoiceDetailAdapter;
import adapters.UserListAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callbacks.ActivityListener;

import chats.GroupChat;

import database.DataBaseAdapter;

import dialogbox.ListBox;

import dialogboxInterface.OnItemClickListener;

import general.GInfo;

import java.util.LinkedHashMap;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;

import xmpp.XmppClient;

public class Fragment_Users extends FragmentPage implements OnItemClickListener, OnChildClickListener, OnScrollListener, OnItemLongClickListener {

	/**
	 * View id given to the pull-to-refresh layout built in code.
	 */
	private final int					ID_SWIPEREFRESHID		=		2;
	
	private Activity					activity				=		null;
	private Resources					resources				=		null;
	
	private DataBaseAdapter				dbAdapter				=		null;
	
	private Receiver					receiver				=		null;
	
	private Intent						intent_chat				=		null;
	
	private ActivityListener			listener				=		null;
	
	private GInfo						ginfo					=	 	null;
	
	private ContentValues				values					=		null;
	
	private ExpandableListView			userlist				=		null;
	private UserListAdapter				adapter_userlist		=		null;
	private Cursor						cursor_userlist			=		null; 
	
	private ListBox						lstbox					=		null;
	/**
	 * Labels mapped to icons for the group action box; the box's adapter holds this same map, so
	 * onItemLongClick refills it in place.
	 */
	private LinkedHashMap<String, Integer> 			gOptions 			= 		null;
	private ChoiceDetailAdapter			adapter					=		null;  // select Group Action option 
	
	//Runnable
	private Runnable runnable_refreshuserlist = new Runnable() {

		@Override
		public void run() {
			adapter_userlist.setConstraint("");
			if(dbAdapter.showofflinegroup){
				cursor_userlist	=	dbAdapter.getGroups(dbAdapter.showofflineuser);
			}
			else{
				cursor_userlist	=	dbAdapter.getAllGroupsFavouriteOrder();
			}
			adapter_userlist.changeCursor(cursor_userlist);
			expandAllGroups();
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so the fields set here survive while
		// the view is rebuilt.
		setRetainInstance(true);
		activity			=		getActivity();
		listener			=		(ActivityListener)	activity;
		app					=		(MyApplication) activity.getApplication();
		resources			=		app.getResources();
		dbAdapter			=		app.getDataBaseAdapter();
		intent_chat			=		new Intent(activity,Activity_Chat.class);
		values				=		new ContentValues();
		receiver			=		new Receiver();
		gOptions			=		new LinkedHashMap<String, Integer>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Fetched again because a retained fragment can be attached to a new activity after
		// recreation.
		activity			=		getActivity();
		listener			=		(ActivityListener)	activity;
		lst_swipeView		= 		new SwipeRefreshLayout(activity);
		lst_swipeView.setId(ID_SWIPEREFRESHID);
		lst_swipeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		lst_swipeView.setOnRefreshListener(this);
		
		// Must run first because userlist is added to the layout and given its adapter below.
		initExpandableList(inflater);
		initlstbox();
		
		registerreceiver();
		
		lst_swipeView.addView(userlist);
		
		// Starts with no cursor; refresh in onActivityCreated loads the data.
		adapter_userlist	=	new UserListAdapter(null,activity);  
		adapter_userlist.setExpandableListView(userlist);
		userlist.setAdapter(adapter_userlist);
		
		return lst_swipeView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here, after onCreateView has created adapter_userlist.
		refresh();  // call the refresh function 
		swipeColorTheme();
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any failure to unregister, such as a receiver not registered, is ignored so teardown
        // goes on to close the cursor.
        try{
            unregisterreceiver();
        }catch(Exception ex){}
        
        if(cursor_userlist!=null) cursor_userlist.close();
    }

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Groups are kept open because group clicks are consumed in initExpandableList.
	 */
	private void expandAllGroups(){
		short 	count 	=	(short)adapter_userlist.getGroupCount();
		for(int i=0;i<count;i++){
			userlist.expandGroup(i);
		}
	}
	
	@Override
	public void onListItemClick(AdapterView<?> parent, View view,				// Handles the group option chosen in the list box
			int position, long id) {
		
		// Positions follow the insertion order of gOptions in onItemLongClick: 0 group chat, 1
		// favourite, 2 announcement. ginfo is the group from the last long press.
		switch(position){
			case 0:
				// Makes a group chat under a new room key, adds the group's users, and keeps it as
				// the temporary chat before opening the chat screen by its id.
				GroupChat groupchat		=	app.newGroupChat(app.getRoomKey());
				groupchat.addUsersFrom(ginfo.getGroupName());
				app.setTempGChat(groupchat);
				intent_chat.putExtra("privalia.outputmessenger.jabberid", groupchat.getChatId());
				listener.open(intent_chat);
				break;
			case 1:
				// Fovourite
				values.clear();
				values.put("favourite", !ginfo.isFavourite());  // toggle favourite
				// sqlEscapeString quotes the name, so a group named Sales gives the clause
				// groupname = 'Sales'.
				dbAdapter.updateGroup(values, "groupname = "+DatabaseUtils.sqlEscapeString(ginfo.getGroupName()));
				refresh();
				break;
			case 2:
				Activity_Announcement.start(activity, ginfo.getGroupName());
				break;
		}
		// Runs for any position, so the box closes even when no case matches.
		lstbox.dismiss();
	}

	@Override
	protected void refresh() {													//it will get call from FragmentPage
		// Clears any search filter before reloading everything.
		adapter_userlist.setConstraint("");
		adapter_userlist.refresh();
		
	}
	
	@Override
	protected void refresh(String name) {
		adapter_userlist.setConstraint(name);
		// The old filtered cursor is closed before it is replaced.
		if(cursor_userlist!=null) cursor_userlist.close();
		// The query runs on the calling thread, and the group count is updated before the new
		// cursor is handed over.
		cursor_userlist		=		adapter_userlist.runQueryOnBackgroundThread(name);
		adapter_userlist.updateGroupCount();
		adapter_userlist.refresh(cursor_userlist);
	}
	
	protected void registerreceiver(){
		IntentFilter	filter		=		new IntentFilter();
		filter.addAction("RefreshUserList");
		app.registerMyReceiver(activity,receiver,filter);
	}
	
	@Override
	protected void unregisterreceiver(){
		activity.unregisterReceiver(receiver);
	}	
	
	
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A filtered reload happens only when search is on and has text; otherwise the full
			// list reloads.
			if(isSearchEnable() && !getSearchName().isEmpty()){
				refresh(getSearchName());
			}
			else{
				refresh();
			}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Sets the shared FileTransfer.isTouching flag while a finger drags the list and clears it
		// when scrolling stops. The fling state leaves it unchanged.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			FileTransfer.isTouching	=	false;
		}
		else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			FileTransfer.isTouching	=	true;
			
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
        // The id is a packed position, so only group rows open the action box; child rows are
        // ignored here.
        int 	itemType 				= ExpandableListView.getPackedPositionType(id);
        UserListAdapter.ViewHolder holder;
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        	holder 					= 	(UserListAdapter.ViewHolder) view.getTag();
        	ginfo 					= 	holder.info;
			// The offline-users group, matched ignoring case, gets no action box.
			if(!ginfo.getGroupName().equalsIgnoreCase("zzzzofflineusers")){
				gOptions.clear();
				gOptions.put(resources.getString(R.string.groupchat),R.drawable.icon_gc_min);
				// The favourite entry's icon shows the group's current state, and choosing it
				// toggles that state.
				if(ginfo.isFavourite()){
					gOptions.put(resources.getString(R.string.favourite),R.drawable.icon_favourite); 
				}else{
					gOptions.put(resources.getString(R.string.favourite),R.drawable.icon_unfavourite);
				}
				gOptions.put(resources.getString(R.string.announcement),R.drawable.icon_announcement_min);
				// Updates the box from the map that was just refilled.
				adapter.refresh();
				lstbox.show();
			}
        }
			
		// Reports the long press as not consumed.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		String name		= 		v.getTag(R.id.layout_child_name).toString();
		// For a name with a resource part and a blank or single-space server, the id is rebuilt
		// from the user name, the default server and the resource "om".
		if (!StringUtils.parseResource(name).isEmpty()){
			String server	=		StringUtils.parseServer(name);
			if(server.isEmpty() || server.equals(" ")){
				name 		= 		StringUtils.parseName(name)+ "@"+XmppClient.DEFAULT_SERVER+"/om";
		    }
		}
		intent_chat.putExtra("privalia.outputmessenger.jabberid",name);
		listener.open(intent_chat);
		// Marks the child click as handled.
		return true;
	}

	private void initExpandableList(LayoutInflater inflater){
		userlist					= 			(ExpandableListView)inflater.inflate(R.layout.omexpandablelistview, null);
		userlist.setGroupIndicator(null);
		
		int[] 	colors					= 	{Color.parseColor(activity.getResources().getString(R.string.util_divider_color)),Color.parseColor(activity.getResources().getString(R.string.util_divider_color))};
		GradientDrawable 				divider				=	new GradientDrawable(Orientation.RIGHT_LEFT, colors);
		userlist.setDivider((Drawable)divider);
		userlist.setDividerHeight(1);
		userlist.setChildDivider((Drawable)divider);
		userlist.setOnGroupClickListener(new OnGroupClickListener(){

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consuming every group click stops groups from collapsing.
				return true;
			}
			
		});
		
		userlist.setOnItemLongClickListener(this);
		userlist.setOnChildClickListener(this);
		userlist.setOnScrollListener(this);
	}
	
	private void initlstbox(){
		lstbox					=		new ListBox(activity, false, false);
		lstbox.setOnItemClickListener(this);
		// The adapter is built over gOptions itself, so entries added later appear after
		// adapter.refresh().
		adapter					=		new ChoiceDetailAdapter(activity,gOptions);
		lstbox.setListAdapter(adapter);
	}
	
}
