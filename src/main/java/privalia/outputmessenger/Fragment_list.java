/*
 * Builds the app's main list screen in code. A RelativeLayout root holds an ongoing-call banner, a
 * navigation bar (profile photo, name and personal message, search, calendar and overflow icons),
 * a network-status strip, a tab strip and a ViewPager of FragmentPage pages. The search icon
 * toggles an edit box in the bar; its text drives a SearchAdapter behind an ExpandableListView
 * overlay, and tapping a result builds a chat Intent that goes to the host activity. The host must
 * implement ActivityListener and MenuCallback, because it is cast to both on attach. onCreateView
 * registers a broadcast receiver that maps action strings to UI refreshes, and onDestroyView
 * unregisters it.
 */
package privalia.outputmessenger;

import adapters.SearchAdapter;
import adapters.viewpager.PageListAdapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import callbacks.ActivityListener;
import callbacks.MenuCallback;

import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;
import database.messengermodel.Message;

import java.io.File;
import java.util.LinkedHashMap;

import network.ConnectionDetector;
import network.NetworkState;

import tallario.VoiceCallUIInterface;
import tallario.VoiceChat;
import tallario.voicecall.VoiceCallState;

import panel.IconView;
import panel.Navigationbar;
import panel.NetWorkStatusView;
import com.privalia.srimaxutility.popup.Popup.OnPopupListClickListener;
import panel.ParentLayout;
import com.privalia.srimaxutility.popup.Popup;
import com.privalia.srimaxutility.popup.PopupListView;

import userinterface.OMEditBox;

import com.privalia.srimaxutility.ActivityUtil;

import viewholder.RoomViewHolder;
import viewholder.SearchMessageHolder;
import viewholder.UserViewHolder;

import viewpager.PagerSlidingTabStrip;

import xmpp.MyInfo;

public class Fragment_list extends Fragment implements View.OnClickListener,OnPopupListClickListener,TextWatcher,ViewPager.OnPageChangeListener,ExpandableListView.OnChildClickListener
{
	/**
	 * View ids set with setId and used as RelativeLayout anchors by addRule (BELOW, LEFT_OF,
	 * RIGHT_OF). Views that share a parent must have distinct ids, or the rules would bind to the
	 * wrong sibling.
	 */
	private final int ID_NAVBAR=1,ID_INDICATOR_SEARCH=3,ID_MYPHOTO=4,ID_INDICATOR_OVERFLOW=7,ID_NTSVIEW=8,ID_TXTVIEW_ONGOINGCALL=9,ID_INDICATOR_REMINDER=10;
	private final int ID_SEARCHPANEL=2,ID_PAGER_TAB=5,ID_PAGER=6;
	private MyApplication app=null;
	private DataBaseAdapter dbAdapter=null;
	private Resources resources=null;
	private Activity activity=null;
	private ActivityListener activitylistener=null;
	private MenuCallback menucallback=null;
	private ParentLayout parentlayout=null;
	/**
	 * Scratch layout params that each init method reassigns before building the next view. They
	 * hold whatever was built last, so they must not be read later expecting a particular view's
	 * params.
	 */
	private RelativeLayout.LayoutParams params=null;
	private Receivers receiver=null;
	/**
	 * Keeps the last photo taken from the memory cache so fillPhoto can read its height to choose
	 * a scale type.
	 */
	private Bitmap bitmap_temp=null;
	private InputMethodManager inputmanager=null;
	/**
	 * The page the search toggles act on. It starts as page 0 and is reassigned in onPageSelected
	 * and refreshPagerTabs.
	 */
	private FragmentPage fragmentpage=null;
	private FragmentPage fragmentpage_user=null;
	private Intent intent_userinfo=null;
	private Handler handler=null;
	private ActivityListener listener=null;
	private TextView txtview_callview=null;
	private Navigationbar navbar=null;
	private RelativeLayout lyt_title=null;
	/**
	 * params_middle centres the title vertically when there is no personal message. params_normal
	 * leaves it at the top so the message line fits below.
	 */
	private RelativeLayout.LayoutParams params_middle,params_normal=null;
	private TextView txt_psnlmsg=null;
	private IconView view_search=null,view_overflow=null,viewCalendar=null;
	private View frame=null;
	private ImageView imageview_myphoto=null;
	private PopupListView popupview=null;
	private LinkedHashMap<String,Integer> popupitems=null;
	/**
	 * Search box geometry. params_show stretches the box across the bar up to the search icon.
	 * params_hide shrinks it to wrap its content. Both are anchored LEFT_OF ID_INDICATOR_SEARCH.
	 */
	private RelativeLayout.LayoutParams params_show,params_hide=null;
	private OMEditBox editbox_search=null;
	private NetWorkStatusView ntsview=null;
	private PagerSlidingTabStrip pagertab=null;
	private ViewPager viewpager=null;
	private PageListAdapter pageadapter=null;
	private SwipeRefreshLayout swipeView=null;
	private RelativeLayout swipeContainer=null;
	private ExpandableListView expandable_searchlist=null;
	private SearchAdapter searchAdapter=null;
	
	/**
	 * Returns true only when the search box is VISIBLE. In the hidden state it is INVISIBLE, so
	 * this returns false.
	 */
	protected boolean isSearchVisible()
	{
		return(editbox_search.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Posted by hideSearchPanel to run 2 ms later. It makes the box INVISIBLE (not GONE), so
	 * onClick's INVISIBLE check reopens search on the next tap, and it brings back the title and
	 * photo.
	 */
	private Runnable runnable=new Runnable()
	{
		public void run()
		{
			editbox_search.setVisibility(View.INVISIBLE);	
			hideKeyboard();
			lyt_title.setVisibility(View.VISIBLE);
			imageview_myphoto.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * The group index picks the result kind by its view-holder tag: 0 users, 1 rooms, 2 messages.
	 * For a user or room only the jabber id is sent, with rowid 0 and close true. For a message
	 * with autoid 42, rowid 42 and close false are sent. An unknown group sends an empty jabber id
	 * with close false.
	 */
	@Override
	public boolean onChildClick(ExpandableListView arg0, View view, int group, int index, long arg4)
	{
		ActivityUtil.hideKeyboard(activity);
		
		String jabberid="";
		boolean close=true;
		long rowid=0L;
		Intent intent=new Intent(activity,Activity_Chat.class);
		
		switch(group)
		{
			case 0:
				UserViewHolder holder=(UserViewHolder)view.getTag();
				jabberid=holder.user.jabberid;
				break;
				
			case 1:
				RoomViewHolder roomviewholder=(RoomViewHolder)view.getTag();
				jabberid=roomviewholder.room.rkey;
				break;
				
			case 2:
				SearchMessageHolder messageholder=(SearchMessageHolder)view.getTag();
				Message message=messageholder.message;
				jabberid=message.jabberid;
				rowid=message.autoid;
				close=false;
				break;
				
			default:
				close=false;
				break;
		}
		
		// The chat activity receives the target id, the current search string, the row id and the
		// close flag as extras.
		intent.putExtra("privalia.outputmessenger.jabberid",jabberid);
		intent.putExtra("privalia.outputmessenger.searchtext",searchAdapter.getSearchString());
		intent.putExtra("privalia.outputmessenger.rowid",rowid);
		intent.putExtra("privalia.outputmessenger.close",close);
		listener.open(intent);
		// Returning true marks the child click as handled.
		return(true);
	}
	
	public Fragment_list() 
	{
	}

	/**
	 * Casting the host to ActivityListener and MenuCallback throws ClassCastException if it
	 * implements neither, so attaching fails early.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity=getActivity();
		activitylistener=(ActivityListener)activity;
		menucallback=(MenuCallback)activity;
		listener=(ActivityListener)activity;
		inputmanager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment instance survives configuration changes, so fields set here persist while
		// onCreateView rebuilds every view.
		setRetainInstance(true);
		activity=getActivity();
		activitylistener=(ActivityListener)activity;
		menucallback=(MenuCallback)activity;
		app=(MyApplication)activity.getApplication();
		resources=getResources();
		dbAdapter=app.getDataBaseAdapter();
		handler=new Handler();
		listener=(ActivityListener)activity;
		intent_userinfo=new Intent(activity,Activity_UserInfo.class);
		inputmanager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// One receiver object for the fragment's lifetime, registered in onCreateView and
		// unregistered in onDestroyView.
		receiver=new Receivers();
		
		params_middle=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_middle.addRule(RelativeLayout.CENTER_VERTICAL);
		params_normal=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_show=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_show.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_SEARCH);
		// The dimension is cast through short, so any fractional pixel part is dropped.
		params_show.leftMargin=(short)resources.getDimension(R.dimen.value_5);
		params_show.topMargin=(short)resources.getDimension(R.dimen.value_5);
		params_hide=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_hide.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_SEARCH);
		params_hide.leftMargin=(short)resources.getDimension(R.dimen.value_5);
		params_hide.topMargin=(short)resources.getDimension(R.dimen.value_5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Views are added in this order because each init step anchors to ids set by the steps
		// before it. The navbar sits BELOW the call banner, the status strip BELOW the navbar, the
		// tabs BELOW the strip and the pager BELOW the tabs.
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		parentlayout=new ParentLayout(activity);
		parentlayout.setLayoutParams(params);

		initCallOnGoingView();
		initnavigationbar();
		initNTSView();
		initViewPager(inflater);
		initializeSearchList();
		// Registered on every view creation and paired with the unregister in onDestroyView, so a
		// rebuilt view never has two registrations.
		registerreceiver();
		return (parentlayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// At start the status strip is refreshed only for no network or connecting. Later changes
		// come through the "NetworkStatus" action.
		if(ConnectionDetector.networkstate==NetworkState.NO_NETWORK || ConnectionDetector.networkstate==NetworkState.CONNECTING) updateNetworkState();
		
		// With no MyInfo yet and a stored jabber id, it creates the instance and fills nothing. An
		// empty id skips creation. With an existing instance, name and photo are filled at once.
		if(MyInfo.isNull())
		{
			if(!dbAdapter.myjabberid.equalsIgnoreCase(""))
			{
				try
				{
					MyInfo.CreateInstance(dbAdapter.myjabberid,app,false);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			fillName();
			fillPhoto();
		}
		setCalendarIconVisibility();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes the unread indicator and badge each time the screen returns to the foreground.
		updateWindowCount();
		
		if(app.voiceChat!=null)
		{
			app.updateOnGoingCallView(txtview_callview,true);
			
			// While a call is running, the callback rewrites the banner text with the timer, for
			// example MSG_ONGOINGCALL followed by " [00:42]". The state and connection callbacks
			// do nothing here.
			app.voiceChat.setUpdateUI(new VoiceCallUIInterface()
			{
				@Override
				public void voiceCallStateChanged(VoiceCallState state)
				{

				}
				
				@Override
				public void updateTimer(String time)
				{
					txtview_callview.setText(VoiceChat.MSG_ONGOINGCALL+" ["+time+"]");
				}

				@Override
				public void updateConnectionInfo(String info)
				{
					
				}
			});
		}
		else app.updateOnGoingCallView(txtview_callview,false);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears the callback so timer updates stop writing to this fragment's banner while it is
		// paused.
		if(app.voiceChat!=null) app.voiceChat.setUpdateUI(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		unregisterreceiver();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	private void setCalendarIconVisibility()
	{
		if(app.isDeskEnabled()) viewCalendar.setVisibility(View.VISIBLE);
		else viewCalendar.setVisibility(View.GONE);
	}
	
	/**
	 * Holding the lock on chatusers keeps its size steady during the checks. With no chats it
	 * switches to the users tab; with exactly one unread window it opens that user's chat. In
	 * every other case nothing happens.
	 */
	private void openChat()
	{
		synchronized(app.chatusers)
		{
			if(app.chatusers.size()==0) showUsers();
			else if(app.unreadwindowCount()==1) openChat(app.getUnreadMsgUser());
		}
	}
	
	/**
	 * Dispatches on the broadcast action. The first six actions are compared ignoring case; the
	 * call-banner and calendar actions must match exactly.
	 */
	private class Receivers extends BroadcastReceiver
	{
		private String action=null;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			action=intent.getAction();

			if(action.equalsIgnoreCase("MYNAME")) fillName();
			else if(action.equalsIgnoreCase("MyPHOTO")) fillPhoto();
			else if(action.equalsIgnoreCase("UnReadChatWindowCount")) updateWindowCount();
			else if(action.equalsIgnoreCase("Show Chats")) showChats();
			else if(action.equalsIgnoreCase("NetworkStatus")) updateNetworkState();
			else if(action.equalsIgnoreCase("fragment_List_RefreshTabs")) refreshPagerTabs();
			else if(action.equals("OuputVoiceCallOnGoing"))
			{
				// A missing extra defaults to false, which hides the banner.
				boolean show=intent.getBooleanExtra("privalia.outputmessenger.showongoingcall",false);
				app.updateOnGoingCallView(txtview_callview,show);
			}
			else if(action.equals("ShowCalendarIcon"))
			{
				setCalendarIconVisibility();
			}
		}
	}

	protected void updateNetworkState()
	{
		try
		{
			app.updateNetworkState(ntsview);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the pager adapter and points fragmentpage back at page 0. It then copies the
	 * adapter's title for index 1 onto the second tab, so that label follows the new adapter.
	 */
	protected void refreshPagerTabs()
	{
		pageadapter=new PageListAdapter(app,resources,getChildFragmentManager());
		viewpager.setAdapter(pageadapter);
		fragmentpage=(FragmentPage)pageadapter.getItem(0);
		
		TextView txt_reminder=(TextView)pagertab.getTabFromIndex((short)1);
		CharSequence title=pageadapter.getPageTitle(1);
		txt_reminder.setText(title);
		app.sendUnReadWindowBroadcast();
	}

	private void registerreceiver()
	{
		IntentFilter intentfilter=new IntentFilter();
		intentfilter.addAction("UnReadChatWindowCount");
		intentfilter.addAction("MyPHOTO");
		intentfilter.addAction("MYNAME");
		intentfilter.addAction("Show Chats");
		intentfilter.addAction("NetworkStatus");
		intentfilter.addAction("fragment_List_RefreshTabs");
		intentfilter.addAction("OuputVoiceCallOnGoing");
		intentfilter.addAction("ShowCalendarIcon");
		// Registered through the application helper with the activity, which is why the activity
		// is used to unregister.
		app.registerMyReceiver(activity,receiver,intentfilter);
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException. Any
	 * exception is swallowed, so a second call does nothing.
	 */
	private void unregisterreceiver()
	{
		try
		{
			activity.unregisterReceiver(receiver);
		}
		catch(Exception e)
		{

		}
	}

	private void openChat(String jabberid)
	{
		Intent intent=new Intent(activity,Activity_Chat.class);
		intent.putExtra("privalia.outputmessenger.jabberid",jabberid);
		activitylistener.open(intent);
	}

	/**
	 * Switches to the chats tab only when at least one chat exists, checked under the chatusers
	 * lock.
	 */
	protected void showChatsIfpossible()
	{
		synchronized(app.chatusers)
		{
			if(app.chatusers.size()!=0) showChats();
		}
	}
	
	/**
	 * Index 0 is the chats page. Passing false jumps there without scrolling, and the call is
	 * skipped when that page is already shown.
	 */
	private void showChats()
	{
		if(!(viewpager.getCurrentItem()==0)) viewpager.setCurrentItem(0,false);
	}

	/**
	 * Index 1 is the users page; the jump works the same way as in showChats.
	 */
	private void showUsers()
	{
		if(!(viewpager.getCurrentItem()==1)) viewpager.setCurrentItem(1,false);
	}
	
	/**
	 * One unread count feeds both the tab indicator, redrawn by invalidate, and the launcher badge
	 * via app.setBadge.
	 */
	private void updateWindowCount()
	{
		short count=0;
		
		count=app.getUnreadMessageCount();
		
		pagertab.getIndicator().setCount(count);
		pagertab.getIndicator().invalidate();
		app.setBadge(count);
	}
	
	/**
	 * The photo is looked up in the memory cache by the user's own jabber id. If the cache returns
	 * null, the image is cleared and getHeight throws; the exception is caught, so no scale type
	 * is set.
	 */
	private void fillPhoto()
	{
		try
		{
			imageview_myphoto.setImageBitmap(bitmap_temp=app.getBitmapFromMemCache(dbAdapter.myjabberid));
			imageview_myphoto.setScaleType(app.getScaleType(bitmap_temp.getHeight()));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The title is set first. An empty personal message centres the title; otherwise the normal
	 * params leave room for the message line. Any exception is caught after whatever steps already
	 * ran.
	 */
	private void fillName()
	{
		try
		{
			navbar.setTitle(MyInfo.getName());
			txt_psnlmsg.setText(dbAdapter.personalmsg);
			if(dbAdapter.personalmsg.equalsIgnoreCase("")) navbar.setTitleLayoutParams(params_middle);
			else navbar.setTitleLayoutParams(params_normal);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Focus is requested first so the input method attaches to the search box and not another
	 * view.
	 */
	private void showKeyboard()
	{
		editbox_search.requestFocus();
		inputmanager.showSoftInput(editbox_search,InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideKeyboard()
	{
		inputmanager.hideSoftInputFromWindow(editbox_search.getWindowToken(),0);
	}
	
	/**
	 * Opens search. It widens and clears the box, hides the title and photo, switches to the users
	 * tab, enables search on the current page and overlays the result list. The list stays hidden
	 * until text is typed.
	 */
	private void showSearchPanel()
	{
		editbox_search.setVisibility(View.VISIBLE);
		editbox_search.setLayoutParams(params_show);
		editbox_search.setHint(resources.getString(R.string.search_hint));
		editbox_search.setText("");
		showKeyboard();
		lyt_title.setVisibility(View.INVISIBLE);
		imageview_myphoto.setVisibility(View.INVISIBLE);
		showUsers();
		fragmentpage.setSearchEnabled(true);
		// The list is added here and removed in hideSearchPanel. A second add without a removal
		// would throw because the view already has a parent, so show and hide must alternate.
		parentlayout.addView(expandable_searchlist);
		showSearchList(false);
	}
	
	/**
	 * Clearing the text fires afterTextChanged, which hides the list and resets the adapter's
	 * search string. Hiding the box itself is deferred to the posted runnable.
	 */
	protected void hideSearchPanel()
	{
		editbox_search.setLayoutParams(params_hide);
		editbox_search.setHint("");
		editbox_search.setText("");
		handler.postDelayed(runnable,2L);
		fragmentpage.setSearchEnabled(false);
		fragmentpage.setSearchName("");
		parentlayout.removeView(expandable_searchlist);
	}

	private void showSearchList(boolean show)
	{
		expandable_searchlist.setVisibility(show?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Each tap is routed by comparing the clicked view with the stored views by identity.
	 */
	@Override
	public void onClick(View view)
	{
		if(view_search==view)
		{
			// The search icon toggles between showing and hiding, based on the box's visibility.
			if(editbox_search.getVisibility()==View.INVISIBLE) showSearchPanel();
			else hideSearchPanel();
		}
		else if(view_overflow==view) popupview.show(view);
		else if(view==frame || view==lyt_title) showMyActivity();
		else if(view==txtview_callview) Activity_VoiceCall.startVoiceCall(activity);
		else if(view==viewCalendar)
		{
			// Opens the calendar when the app reports support; otherwise the app shows its alert.
			if(app.isCalendarSupport()) ActivityCalendar.start(activity);
			else app.showCalendarAlert(activity);
		}
	}

	/**
	 * Reuses the same user-info Intent and overwrites its jabber id extra with the user's own id
	 * before opening it.
	 */
	private void showMyProfile()
	{
		intent_userinfo.putExtra("privalia.outputmessenger.jabberid",dbAdapter.myjabberid);
		activitylistener.open(intent_userinfo);
	}

	/**
	 * An empty text hides the result list and any other text shows it. The refresh is posted to
	 * the list so it runs after the current input event. It then expands all three groups: users,
	 * rooms and messages.
	 */
	@Override
	public void afterTextChanged(Editable editable)
	{
		if(editable.length()==0) showSearchList(false);
		else showSearchList(true);
		
		searchAdapter.setSearchString(editable.toString());
		expandable_searchlist.post(new Runnable()
		{
			@Override
			public void run()
			{
				searchAdapter.refresh();
				expandable_searchlist.expandGroup(0);
				expandable_searchlist.expandGroup(1);
				expandable_searchlist.expandGroup(2);
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	/**
	 * Keeps fragmentpage pointed at the selected page and bolds only that page's tab label. Tab 0
	 * is reached through getFirstLable; tabs 1 and 2 through getTabFromIndex cast to TextView.
	 */
	@Override
	public void onPageSelected(int index)
	{
		fragmentpage=(FragmentPage)((PageListAdapter)viewpager.getAdapter()).getItem(index);
		
		switch(index)
		{
			case 0: // Chats
				pagertab.getFirstLable().setTypeface(Typeface.DEFAULT,Typeface.BOLD);
				((TextView)pagertab.getTabFromIndex((short)1)).setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
				((TextView)pagertab.getTabFromIndex((short)2)).setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
				break;
			
			case 1: // Users
				((TextView)pagertab.getTabFromIndex((short)index)).setTypeface(Typeface.DEFAULT,Typeface.BOLD);
				((TextView)pagertab.getTabFromIndex((short)2)).setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
				pagertab.getFirstLable().setTypeface(Typeface.DEFAULT,Typeface.NORMAL);	
				break;
			
			case 2:
				((TextView)pagertab.getTabFromIndex((short)index)).setTypeface(Typeface.DEFAULT,Typeface.BOLD);
				((TextView)pagertab.getTabFromIndex((short)1)).setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
				pagertab.getFirstLable().setTypeface(Typeface.DEFAULT,Typeface.NORMAL);				
				break;
		}
	}
	
	/**
	 * Each index follows the insertion order in initpopuplist: 0 announcement, 1 settings, 2
	 * received files, 3 profile, 4 new section, 5 new room, 6 about, 7 sign out, 8 exit.
	 */
	@Override
	public void onPopupItemClick(Popup popup, short index, String itemname)
	{
		switch(index)
		{
			case 0:
				showAnnouncement();
				break;

			case 1:
				showSettings();
				break;
				
			case 2:
				ActivityFileViewer.start(activity);
				break;
				
			case 3:
				menucallback.showMyProfile();
				break;
				
			case 4:
				Activity_NewGroup.start(activity);
				break;
				
			case 5:
				// Whether a new room can be created depends on the app's createNewRoom flag; when
				// it is false, an info dialog is shown.
				if(app.createNewRoom) Activity_NewChatRoom.start(activity);
				else
				{
					com.privalia.srimaxutility.ActivityUtil.showDialog(activity,"'New Room' disabled in Output Messenger Server.",resources.getString(R.string.info),resources.getString(R.string.ok));
				}
				break;
				
			case 6:
				menucallback.showAbout();
				break;
				
			case 7:
				// When disableSignout is set, sign-out is replaced by an info dialog.
				if(app.disableSignout) ActivityUtil.showDialog(activity,"'Sign Out' option disabled in Output Messenger Server.","Info");
				else menucallback.signout();
				break;
				
			case 8:
				menucallback.exit();
				break;
		}
	}

	private void showAnnouncement()
	{
		menucallback.showAnnouncement();
	}

	private void showSettings()
	{
		menucallback.showSettings();
	}

	private void showMyActivity()
	{
		menucallback.showMyActivity();
	}

	/**
	 * Asks any app that handles the directory MIME type to show the received-files folder.
	 * ActivityNotFoundException is raised when none is installed, and a toast is shown instead.
	 */
	@SuppressWarnings("unused")
	private void openReceivedFolder()
	{
		try
		{
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Util.uriFromFile(new File(app.getReceivedFilePath())),"vnd.android.document/directory");
			activity.startActivity(intent);
		}
		catch(ActivityNotFoundException  e)
		{
			com.privalia.srimaxutility.ActivityUtil.showToastMessage(activity,"Please install a File Manager.");
		}
	}
	
	/**
	 * The call banner is the first child at the top. It starts GONE, and the app's
	 * updateOnGoingCallView sets its visibility; tapping it opens the voice call screen.
	 */
	private void initCallOnGoingView()
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		int padding=(short)resources.getDimension(R.dimen.value_10);
		
		txtview_callview=new TextView(activity);
		txtview_callview.setLayoutParams(params);
		txtview_callview.setId(ID_TXTVIEW_ONGOINGCALL);
		txtview_callview.setTextColor(Color.BLACK);
		txtview_callview.setBackgroundColor(Color.WHITE);
		txtview_callview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
		txtview_callview.setText(VoiceChat.MSG_ONGOINGCALL);
		txtview_callview.setPadding(padding,padding,padding,padding);
		txtview_callview.setVisibility(View.GONE);
		txtview_callview.setOnClickListener(this);
		parentlayout.addView(txtview_callview);
	}
	
	/**
	 * Lays out the bar from right to left: overflow at the far right (only without a hardware menu
	 * key), calendar, then search, then the photo frame on the left and the title area between the
	 * photo and search.
	 */
	private void initnavigationbar()
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(short)resources.getDimension(R.dimen.navigationbar_height));
		params.addRule(RelativeLayout.BELOW,ID_TXTVIEW_ONGOINGCALL);
		navbar=new Navigationbar(activity);
		navbar.setLayoutParams(params);
		navbar.setId(ID_NAVBAR);
		parentlayout.addView(navbar);
		
		// The title view is detached from the bar so it can be re-parented into lyt_title, since a
		// view can have only one parent.
		navbar.removeView(navbar.getTitleView());
		short width=(short)resources.getDimension(R.dimen.navigationbar_buttons_width);
		
		// The overflow icon and its popup exist only on devices without a menu key, so popupview
		// stays null otherwise. The calendar params are then prepared to sit LEFT_OF the overflow
		// icon instead of at the right edge.
		if(!app.isMenuKeyPresent())
		{
			params=new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			view_overflow=new IconView(activity,R.drawable.icon_util_overflow);
			view_overflow.setId(ID_INDICATOR_OVERFLOW);
			view_overflow.setLayoutParams(params);
			view_overflow.setOnClickListener(this);
			navbar.addView(view_overflow);
			
			params=new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_OVERFLOW);
			
			initpopuplist();
		}
		else
		{
			params=new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		viewCalendar=new IconView(activity,R.drawable.icon_calendar_white);
		viewCalendar.setId(ID_INDICATOR_REMINDER);
		viewCalendar.setLayoutParams(params);
		viewCalendar.setOnClickListener(this);
		navbar.addView(viewCalendar);
		
		params=new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_REMINDER);
		
		view_search=new IconView(activity,R.drawable.icon_util_search);
		view_search.setId(ID_INDICATOR_SEARCH);
		view_search.setLayoutParams(params);
		view_search.setOnClickListener(this);
		navbar.addView(view_search);
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin=(int)resources.getDimension(R.dimen.frame_leftmargin);
		frame=LayoutInflater.from(activity).inflate(R.layout.frame,null);
		frame.setId(ID_MYPHOTO);
		frame.setLayoutParams(params);
		frame.setOnClickListener(this);
		navbar.addView(frame);
		imageview_myphoto=(ImageView)frame.findViewById(R.id.profile_image);
		imageview_myphoto.setImageResource(R.drawable.icon_man);
		// The image's own listener takes the tap, so tapping the photo opens the profile. Tapping
		// elsewhere in the frame reaches onClick and opens the user's activity.
		imageview_myphoto.setOnClickListener(v->menucallback.showMyProfile());
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.RIGHT_OF,ID_MYPHOTO);
		params.addRule(RelativeLayout.LEFT_OF,ID_INDICATOR_SEARCH);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin=(int)resources.getDimension(R.dimen.frame_leftmargin);
		lyt_title=new RelativeLayout(activity);
		lyt_title.setLayoutParams(params);
		lyt_title.setBackgroundResource(R.drawable.selector_navbar_views);	
		lyt_title.setOnClickListener(this);
		navbar.addView(lyt_title);	
		// A background resource of 0 removes the title's own background, leaving lyt_title's
		// selector to show the pressed state.
		navbar.getTitleView().setBackgroundResource(0);
		navbar.setTitleLayoutParams(params_normal);
		lyt_title.addView(navbar.getTitleView());
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The personal message line is placed below the title view inside lyt_title.
		params.addRule(RelativeLayout.BELOW,navbar.getTitleId());
		txt_psnlmsg=new TextView(activity);
		txt_psnlmsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		txt_psnlmsg.setSingleLine(true);
		txt_psnlmsg.setTextColor(Color.WHITE);
		txt_psnlmsg.setEllipsize(TextUtils.TruncateAt.END);
		lyt_title.addView(txt_psnlmsg,params);
		
		editbox_search=new OMEditBox(activity);
		editbox_search.setBackgroundResource(R.drawable.icon_search_editbox);
		editbox_search.setId(ID_SEARCHPANEL);
		editbox_search.setSingleLine(true);
		editbox_search.setTextColor(Color.WHITE);
		editbox_search.setHintTextColor(Color.parseColor("#ccffffff"));
		// Plain single-line text with suggestions turned off and sentence capitalisation. The
		// action key shows Done.
		editbox_search.setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS|EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editbox_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editbox_search.addTextChangedListener(this);
		editbox_search.setVisibility(View.INVISIBLE);
		// Added with the hide geometry and INVISIBLE, matching the closed state that onClick
		// checks for.
		navbar.addView(editbox_search,params_hide);
	}

	private void initNTSView()
	{
		// A 30 dp status strip below the navbar, GONE until the app's updateNetworkState changes
		// it.
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30,resources.getDisplayMetrics()));
		params.addRule(RelativeLayout.BELOW,ID_NAVBAR);
		ntsview=new NetWorkStatusView(activity);
		ntsview.setId(ID_NTSVIEW);
		ntsview.setLayoutParams(params);
		ntsview.setVisibility(View.GONE);
		parentlayout.addView(ntsview);
	}
	
	private void initViewPager(LayoutInflater inflater)
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48,resources.getDisplayMetrics()));
		params.addRule(RelativeLayout.BELOW,ID_NTSVIEW);
		pagertab=(PagerSlidingTabStrip)inflater.inflate(R.layout.pagertab,null);
		pagertab.setLayoutParams(params);
		pagertab.setId(ID_PAGER_TAB);
		
		// Night mode uses transparent dividers and the readable text colour; day mode uses white
		// dividers and accent-coloured text.
		if(app.isNightMode(resources))
		{
			pagertab.setDividerColor(Color.TRANSPARENT);
			pagertab.setUnderlineColor(Color.TRANSPARENT);
			pagertab.setTextColorResource(R.color.util_textReadableColor);	
		}
		else
		{
			pagertab.setDividerColor(Color.WHITE);
			pagertab.setUnderlineColor(Color.WHITE);
			pagertab.setTextColorResource(R.color.colorAccent);
		}
		
		pagertab.setIndicatorColorResource(R.color.colorAccent);
		pagertab.setAllCaps(false);
		pagertab.setShouldExpand(true);
		// A 15 sp size converted to pixels for the current display and cast through short.
		pagertab.setTextSize((short)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,15,resources.getDisplayMetrics()));
		parentlayout.addView(pagertab);
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW,ID_PAGER_TAB);
		viewpager=new ViewPager(activity);
		viewpager.setLayoutParams(params);
		viewpager.setId(ID_PAGER);
		viewpager.addOnPageChangeListener(this);
		int margin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,getResources().getDisplayMetrics());
		viewpager.setPageMargin(margin);
		parentlayout.addView(viewpager);
		// Pages are built with the child fragment manager, so they are nested in this fragment.
		pageadapter=new PageListAdapter(app,resources,getChildFragmentManager());
		viewpager.setAdapter(pageadapter);
		fragmentpage=(FragmentPage)pageadapter.getItem(0);
		pagertab.setViewPager(viewpager);
		pagertab.setOnPageChangeListener(this);
		// The first tab is bolded by hand because selecting the initial page does not trigger
		// onPageSelected.
		pagertab.getFirstLable().setTypeface(Typeface.DEFAULT,Typeface.BOLD);
	}
	
	/**
	 * Insertion order sets the menu indices that onPopupItemClick switches on. If two resolved
	 * strings were equal, the later put would keep the first position and the menu would lose an
	 * entry, shifting every later index. Each value is a drawable id or 0.
	 */
	private void initpopuplist()
	{
		popupview=new PopupListView(activity,null);
		popupview.setOnPopupListClickListener(this);
		popupitems=new LinkedHashMap<>();
		popupitems.put(resources.getString(R.string.menu_announcement),0);
		popupitems.put(resources.getString(R.string.menu_settings),R.drawable.icon_settings);
		popupitems.put("Received Files",0);
		popupitems.put(resources.getString(R.string.menu_myprofile),0);
		popupitems.put("New Section",0);
		popupitems.put(resources.getString(R.string.new_room),0);
		popupitems.put(resources.getString(R.string.menu_about),R.drawable.icon_userinfo);
		popupitems.put(resources.getString(R.string.menu_signout),R.drawable.icon_back);
		popupitems.put(resources.getString(R.string.menu_exit),R.drawable.icon_remove);
		popupview.setItems(popupitems);
		popupview.hideIconView();
	}
	
	/**
	 * The result list is built here but only added to the layout by showSearchPanel. It sits below
	 * the navbar at full size, so it covers the tabs and pager. A touch-scroll hides the keyboard.
	 */
	private void initializeSearchList()
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW,ID_NAVBAR);
		expandable_searchlist=new ExpandableListView(activity);
		expandable_searchlist.setLayoutParams(params);
		expandable_searchlist.setBackgroundColor(Util.getThemeBackgroundColor(activity));
		expandable_searchlist.setGroupIndicator(null);
		expandable_searchlist.setOnChildClickListener(this);
		searchAdapter=new SearchAdapter(activity);
		expandable_searchlist.setAdapter(searchAdapter);
		expandable_searchlist.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState)
			{
				if(scrollState==SCROLL_STATE_TOUCH_SCROLL) ActivityUtil.hideKeyboard(activity);
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
			{
			}
		});
	}

	/**
	 * Each call adds another global layout listener to the content root. The listener broadcasts
	 * to hide or show the bottom navigation bar only when the keyboard's estimated state changes.
	 */
	public final void setKeyboardListener()
	{
	    final View activityRootView=((ViewGroup)getActivity().findViewById(android.R.id.content)).getChildAt(0);
	    
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
	    {	    	
	    	private final int DefaultKeyboardDP=100;
	    	// The threshold is 148 dp. At density 2.0 that is 296 px, so with a 1920 px root and a
	    	// 1100 px visible frame, 820 px are hidden and the keyboard counts as open.
	    	private final int EstimatedKeyboardDP=DefaultKeyboardDP+48;
	    	private final Rect r=new Rect();
	    	// Starts false, so a first layout pass with the keyboard closed is ignored and sends
	    	// no broadcast.
	    	private boolean wasOpened;

	        @Override
	        public void onGlobalLayout()
	        {
	            final int estimatedKeyboardHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)EstimatedKeyboardDP,activityRootView.getResources().getDisplayMetrics());
	            activityRootView.getWindowVisibleDisplayFrame(r);
	            // the keyboard counts as open when the hidden part of the root view is at least the estimated keyboard height
	            final boolean isVisible=(activityRootView.getRootView().getHeight()-(r.bottom-r.top))>=estimatedKeyboardHeight;

	            if(isVisible==wasOpened)
	            {
	                Log.d("Keyboard state","Ignoring global layout change...");
	                return;
	            }
	            
	            wasOpened=isVisible;
	            if(isVisible) app.sendBroadcast(new Intent("HideBottomNavigationbar"));
	            else app.sendBroadcast(new Intent("ShowBottomNavigationbar"));
	        }
	    });
	}
	
	private void initalizeKeyboadListener()
	{
	}

	/**
	 * Shows the orange-marked calendar icon while there are unread events, and the plain white one
	 * otherwise.
	 */
	public void updateCalendarIcon(boolean unreadevents)
	{
		if(unreadevents) viewCalendar.setImage(R.drawable.icon_calendar_white_orange);
		else viewCalendar.setImage(R.drawable.icon_calendar_white);
	}

	public interface OnKeyboardVisibilityListener
	{
		void onVisibilityChanged(boolean visible);
	}
}
