package privalia.outputmessenger;

import adapters.UserListAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import database.DataBaseAdapter;

import panel.IconView;
import panel.MessageIndicator;
import panel.Navigationbar;
import panel.ParentLayout;

import userinterface.OMEditBox;

import xmpp.MyInfo;

/**
 * Shows the contact list as expandable groups under a navigation bar with the user's own photo and
 * name, a search icon and an unread-message indicator. The host activity must implement
 * ActivityListener.
 */
public class Fragment_Userlist extends Fragment implements OnClickListener, TextWatcher, OnChildClickListener {

	private MyApplication				app					=			null;
	private Activity					activity			=			null;
	private Resources					resources			=			null;
	private DataBaseAdapter				dbAdapter			=			null;
	private ParentLayout				parentlayout		=			null;
	private Receivers					receiver			=			null;
	private LayoutParams				params				=			null;
	private InputMethodManager			inputmanager		=			null;
	private ActivityListener			listener			=			null;
	private Intent						intent_chat			=			null;
	private Intent						intent_userinfo		=			null;
	private Bitmap						bitmap_temp			=			null;
	private Navigationbar				navbar				=			null;
	
	private final short					ID_NAVBAR				=		1;
	private final short					ID_INDICATOR_MESSAGE	=		2;
	private final short					ID_INDICATOR_SEARCH		=		3;
	private final short					ID_MYPHOTO				=		4;
	
	private IconView					view_search				=		null;
	private MessageIndicator			indicator_message		=		null;
	private View						frame					=		null;
	
	private ImageView					imageview_myphoto		=		null;
	
	private ExpandableListView			userlist				=		null;
	private UserListAdapter				adapter_userlist		=		null;
	private Cursor						cursor_userlist			=		null;
	
	private FrameLayout					framelayout;												/* Search bar Layout*/
	private final short					ID_SEARCHPANEL			=		2;
	private OMEditBox					editbox_search			=		null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity			=	activity;
		this.app				=	(MyApplication)	activity.getApplication();
		// Throws ClassCastException if the host activity does not implement ActivityListener.
		this.listener			=	(ActivityListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on app and activity set in onAttach, which runs before onCreate.
		dbAdapter				=	app.getDataBaseAdapter();					//Class  Object for Dataabase Adapter
		resources				=	activity.getResources();
		inputmanager			=	(InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);	//Keyboard
		receiver				=	new Receivers();
		IntentFilter filter		=	new IntentFilter();
		filter.addAction("RefreshUserList");
		filter.addAction("UnReadChatWindowCount");
		filter.addAction("LoginScreen_Authenticate");
		filter.addAction("MyPHOTO");
		filter.addAction("MYNAME");
		// Registered here and unregistered in onDestroy, so one registration spans the fragment's
		// life.
		app.registerMyReceiver(activity,receiver, filter);
		
		intent_chat				=	new Intent(activity,Activity_Chat.class);
		intent_userinfo			=	new Intent(activity,Activity_UserInfo.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		parentlayout			=	new ParentLayout(activity);			//Custom root layout
		initNavigationbar();	//Navigationbar Header
		initsearchpanel();		//Search option
		initExpandablelist(inflater); 	//Listview
		return parentlayout;		  	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaded here because userlist only exists after onCreateView.
		cursor_userlist			=	dbAdapter.getGroups(dbAdapter.showofflineuser);
		adapter_userlist		=	new UserListAdapter(cursor_userlist,activity);
		userlist.setAdapter(adapter_userlist);

		expandAllGroups();
		
		Log.v("My User "," "+dbAdapter.myjabberid);
		// Name and photo are filled only when MyInfo already exists. Otherwise the instance is
		// created (only if a jabber id is known), and the title and icon stay at their defaults
		// until a MYNAME or MyPHOTO broadcast.
		if(MyInfo.isNull()){						
			if(!dbAdapter.myjabberid.equalsIgnoreCase("")){						
					try {
						MyInfo.CreateInstance(dbAdapter.myjabberid, app,false);					
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		else{
			fillName();
			fillPhoto();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateWindowCount();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
		cursor_userlist.close();
	}
	
	protected void clearAll() {
		refreshuserlist();
		imageview_myphoto.setImageBitmap(null);
		navbar.setTitle("");
	}
	
	/**
	 * Every group is opened again after each cursor change, so children always show.
	 */
	private void expandAllGroups(){
		short 	count 	=	(short)adapter_userlist.getGroupCount();
		for(int i=0;i<count;i++){
			userlist.expandGroup(i);
		}
	}
	
	//Search
	private void showKeyboard(){										
		editbox_search.requestFocus();
		inputmanager.showSoftInput(editbox_search, InputMethodManager.SHOW_IMPLICIT);   //SHOW_IMPLICIT
	}
	
	private void hideKeyboard(){									
		inputmanager.hideSoftInputFromWindow(editbox_search.getWindowToken(), 0);
	}

	private void showSearchPanel(){				 					//Search Function - > get called from Navigation bar
		framelayout.setVisibility(View.VISIBLE);
		showKeyboard();
	}
	
	private void hideSearchPanel(){									//Search Function
		    // GONE releases the panel's space so the list moves up.
		    framelayout.setVisibility(View.GONE); 										//Fully hide (not visible and not keep the space)
			hideKeyboard();
			// Clearing the text fires afterTextChanged, which reloads the unfiltered list.
			editbox_search.setText("");
	}
	
	private void refreshuserlist(){									//Display User List
		// Posted to the list's queue, so broadcasts refresh on the UI thread. This path also
		// clears the search constraint.
		userlist.post(runnable_refreshuserlist);					
	}
	
	private void refreshuserlist(Cursor cursor){
		// The constraint is set before the cursor swap, so the new rows are filtered by the
		// current search text.
		adapter_userlist.setConstraint(editbox_search.getText());
		// The old cursor is closed before its reference is replaced. onDestroy closes whichever
		// cursor is current at the end.
		cursor_userlist.close();
		cursor_userlist	=	cursor;
		adapter_userlist.changeCursor(cursor);
		expandAllGroups();
	}

	private void updateWindowCount(){									//Message Indicator
		// Tablets do not update the indicator.
		if(!app.isTablet) app.updateWindowCount(indicator_message);
	}
	
	private void fillPhoto(){
		try {
			// The bitmap is null when it is not in the memory cache. The image is then cleared,
			// getHeight throws, and the catch below leaves the scale type unchanged.
			bitmap_temp				=	app.getBitmapFromMemCache(dbAdapter.myjabberid);   //getBitmapFromMemCache
			imageview_myphoto.setImageBitmap(bitmap_temp);
			imageview_myphoto.setScaleType(app.getScaleType(bitmap_temp.getHeight()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fillName(){								//Navigation bar Title
		try {
			// On failure the title keeps its previous text.
			navbar.setTitle(MyInfo.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	@Override
	public void onClick(View v) {											
		if(view_search == v){												//Search icon
			if(framelayout.getVisibility() == View.GONE){
				showSearchPanel();
			}
			else{
				hideSearchPanel();
			}
		}
		else if(v == indicator_message){									//Message indicator
			// With exactly one unread window, that user's chat opens directly. The intent is
			// reused, so the extra must be removed otherwise, or a stale jabber id would open.
			if(app.unreadwindowCount() == 1){
				intent_chat.putExtra("privalia.outputmessenger.jabberid",app.getUnreadMsgUser());
			}else{
				intent_chat.removeExtra("privalia.outputmessenger.jabberid");					//remove the jabber id extra
			}
			listener.open(intent_chat);										//Opened through the host activity
		}else if(v == frame){
			intent_userinfo.putExtra("privalia.outputmessenger.jabberid",dbAdapter.myjabberid);		
			listener.open(intent_userinfo);											
		}
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		String 	text	= s.toString().trim();
		// Blank or whitespace-only text restores the full list through the posted refresh. Other
		// text is queried right here on the UI thread, untrimmed.
		if(text.equalsIgnoreCase("")){
			refreshuserlist();
		}
		else{
			refreshuserlist(adapter_userlist.runQueryOnBackgroundThread(s.toString()));
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		// The adapter must tag each child view with its jabber id under R.id.layout_child_name, or
		// toString throws.
		intent_chat.putExtra("privalia.outputmessenger.jabberid",v.getTag(R.id.layout_child_name).toString());
		listener.open(intent_chat);
		// True marks the click as handled.
		return true;
	}

	private class Receivers extends BroadcastReceiver{
		private String 	action	=	null;
		@Override
		public void onReceive(Context context, Intent intent) {
			action	=	intent.getAction();
			if(action.equalsIgnoreCase("RefreshUserList")){
				refreshuserlist();
			}else if(action.equalsIgnoreCase("UnReadChatWindowCount")){
				// LoginScreen_Authenticate is registered but takes no action.
				if(!app.isTablet) updateWindowCount();
			}else if(action.equalsIgnoreCase("MyPHOTO")){
				fillPhoto();
			}
			else if(action.equalsIgnoreCase("MYNAME")){
				fillName();
			}
			else if(action.equalsIgnoreCase("LoginScreen_Authenticate")){
				
			}
		}
		
	}
	
	
	//UI Elements
	private void initExpandablelist(LayoutInflater inflater){
		params						=			new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Search panel sits below the nav bar, and the list below the panel.
		params.addRule(RelativeLayout.BELOW,ID_SEARCHPANEL);
		userlist					= 			(ExpandableListView)inflater.inflate(R.layout.omexpandablelistview, null);
		userlist.setCacheColorHint(Color.TRANSPARENT);					
		userlist.setBackgroundColor(Color.WHITE);
		parentlayout.addView(userlist,params);
		
		//Indicator
		int[][]					states				=	new int[][]{
			new int[]{android.R.attr.state_expanded},	//when expanded	
			new int[]{}									//when not expanded
		};
		StateListDrawable 		stateListDrawable	= 	new StateListDrawable();
		stateListDrawable.addState(states[0], resources.getDrawable(R.drawable.icon_groupindicator_expand));
		stateListDrawable.addState(states[1], resources.getDrawable(R.drawable.icon_groupindicator));
		userlist.setGroupIndicator(stateListDrawable);
		
		// Divider
		int[] 	colors					= 	{0xffe0e0e0, 0xffe0e0e0};
		GradientDrawable 				divider				=	new GradientDrawable(Orientation.RIGHT_LEFT, colors);
		userlist.setDivider((Drawable)divider);
		userlist.setDividerHeight(1);
		userlist.setChildDivider((Drawable)divider);
		
		//Listener
		userlist.setOnChildClickListener(this);
	}
	

	//NavigationBar
	private void initNavigationbar(){
		navbar				=	new Navigationbar(activity);
		navbar.setId(ID_NAVBAR);
		parentlayout.addView(navbar);
	
		//Message Windows Indicator button
		short width		=	(short)resources.getDimension(R.dimen.navigationbar_buttons_width);
		params			=	new LayoutParams(width,LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		indicator_message	=	new MessageIndicator(activity);
		indicator_message.setLayoutParams(params);   	
		indicator_message.setId(ID_INDICATOR_MESSAGE);
		indicator_message.setOnClickListener(this);
		navbar.addView(indicator_message);
		
		params			=	new LayoutParams(width,LayoutParams.MATCH_PARENT);
		// Search icon sits left of the message indicator. The title is stretched between the photo
		// and the search icon.
		params.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_MESSAGE);
		view_search 	= 	new IconView(activity,R.drawable.icon_util_search);  //search bar icon 
		view_search.setId(ID_INDICATOR_SEARCH);
		view_search.setLayoutParams(params);
		view_search.setOnClickListener(this);
		navbar.addView(view_search);
		
		//Photo
		short 			i					= (short) resources.getDimension(R.dimen.photo_size);

		//User image layout param
		params						=	new LayoutParams(i,i); //image size  wisth and height
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin			=	5;

		frame						=	LayoutInflater.from(activity).inflate(R.layout.frame, null); // fram layout object create
		frame.setId(ID_MYPHOTO);
		frame.setLayoutParams(params);
		frame.setOnClickListener(this);
		
		//for Frame and Image
		navbar.addView(frame);
		
		imageview_myphoto			=	(ImageView)frame.findViewById(R.id.profile_image);
		// Default icon until fillPhoto replaces it.
		imageview_myphoto.setImageResource(R.drawable.icon_man);

		// User Name layiut param
		params						=	new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF,ID_MYPHOTO);
		params.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_SEARCH);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin			=	5;
		navbar.setTitleLayoutParams(params);
	}
	
	//Search
	private void initsearchpanel(){
		
		//FrameLayout-searchbar
		params							=	new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,ID_NAVBAR  );							//RelativeLayout.BELOW, ID_NAVBAR
		framelayout						=	new FrameLayout(activity);				//Search frame
		framelayout.setId(ID_SEARCHPANEL);
		framelayout.setLayoutParams(params);
		framelayout.setPadding(5,5,5,5);
		parentlayout.addView(framelayout);
		
		//Searchbar
		editbox_search						=	new OMEditBox(activity);
		editbox_search.setSingleLine(true);
		editbox_search.setHint("Search User");
		editbox_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editbox_search.setImeOptions(EditorInfo.IME_ACTION_DONE);  //defines on-screen keyboard should look, and how the action button should behave.
		editbox_search.addTextChangedListener(this);
		framelayout.addView(editbox_search,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Starts hidden, and the search icon toggles it.
		framelayout.setVisibility(View.GONE);
	}
	
	//Runnable
	private Runnable runnable_refreshuserlist = new Runnable() {

		@Override
		public void run() {
			adapter_userlist.setConstraint("");
			cursor_userlist.close();
			cursor_userlist	=	dbAdapter.getGroups(dbAdapter.showofflineuser);
			adapter_userlist.changeCursor(cursor_userlist);
			expandAllGroups();
		}
		
	};
	
	
}
