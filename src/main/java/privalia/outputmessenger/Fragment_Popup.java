/*
 * A deprecated fragment that shows incoming chat messages as swipeable pages in a ViewPager, each
 * page a TextView tagged with its PopupMessage. The first message is read from the host activity's
 * intent once the activity exists, and later ones arrive through a broadcast receiver registered
 * in onCreate. Each new message is inserted at page 0. Selecting a page updates the navigation
 * bar, the "n/total" counter and whether the reply row shows. The proChange field records whether
 * the user dragged the pager, and onDestroy uses it and viewClicked to decide which chats are
 * marked read and which notifications are cleared. The whole layout is built in code inside a
 * ParentLayout.
 */
package privalia.outputmessenger;

import static android.widget.RelativeLayout.ABOVE;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.CENTER_VERTICAL;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import callbacks.ActivityListener;

import chats.Chat;
import chats.ChatType;
import chats.MessageType;

import java.util.ArrayList;

import notification.OutputNotification;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import popup.PopupMessage;
import popup.PopupPagerAdapter;

import userinterface.OMEditBox;

import xmpp.SCMessageHandler;

@Deprecated
public class Fragment_Popup extends Fragment implements OnClickListener,ViewPager.OnPageChangeListener{

	/**
	 * View ids for the RelativeLayout rules below; the rules resolve at layout time, so a view may
	 * name an id whose view is added later, as the pager does with ID_EDITBOX.
	 */
	private final short ID_NAVBAR=2,ID_BOTTOMBAR=3,ID_EDITBOX=4,
			ID_SENDBUTTON=5,ID_FRAME=6,ID_MSGCOUNT=7;
	private MyApplication app=null;
	private Resources resources=null;
	private Activity activity=null;
	/**
	 * Padding in pixels from R.dimen.value_5, truncated to a short.
	 */
	private short value_5=0;

	/**
	 * Launch intent of the host activity, whose extras carry the first message shown.
	 */
	private Intent extra=null;
	private Handler handler=null;
	private ActivityListener listener=null;
	private ParentLayout parentlayout=null;
	private LayoutParams params=null;
	
	private Bitmap bmb_tmp=null;
	/**
	 * pMsg only holds a message while addMessage builds its page; current_pMsg is the message on
	 * the selected page and drives the title, the reply row and the send target.
	 */
	private PopupMessage pMsg=null,current_pMsg=null;
	private TextView txtview_msg=null;
	
	/**
	 * 0 until a scroll happens, 1 once the user starts dragging, 2 just before a programmatic
	 * scroll back to page 0; only the value 1 marks pages read and enables the multi-page cleanup
	 * in onDestroy.
	 */
	private int proChange=0;
	/**
	 * Set by VIEW so that onDestroy leaves notifications and read status alone.
	 */
	private boolean viewClicked=false;
	
	private Navigationbar navbar=null;
	private ImageView imgview_profilePhoto=null;
	private TextView txtview_msgcount=null,
	    txtview_close=null,txtview_view=null;
	
	private OMEditBox editbox=null;
	private IconView icon_send=null;
	private ViewPager vPager=null;
	private PopupPagerAdapter popupAdapter=null;
	

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		this.activity=activity;
		this.listener=(ActivityListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Needs the activity stored in onAttach, which runs before onCreate.
		app=(MyApplication)activity.getApplication();
		resources=getResources();
		extra=activity.getIntent();
		handler=new Handler();
		value_5=(short)resources.getDimension(R.dimen.value_5);
		
		// Flag stays set until onDestroy resets it.
		app.setPopupWindowOpen(true);
		
		// Broadcasts with this action add a page while the fragment lives; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter=new IntentFilter();
		filter.addAction("Popup Message");
		app.registerMyReceiver(activity,receiver,filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		
		//create parent layout
		parentlayout=new ParentLayout(activity);
		
		// init all components
		initNavigationbar();
		initBottombar();
		initViewPager();
		initSendButton();
		initEditbox();
		
		return parentlayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		fillData();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		activity.unregisterReceiver(receiver);
		
		app.setPopupWindowOpen(false);
		
		// Skipped after VIEW, since that path opens the main list instead.
		if(viewClicked==false){
			clearNotifcationAndStatus();
		}
		
	}
	
	private void fillData(){
		// A missing chat type extra becomes -1 before it is passed to ChatType.fromValue.
		addMessage(extra.getStringExtra("privalia.outputmessenger.jabberid"),
				extra.getStringExtra("privalia.outputmessenger.msg"),
				extra.getStringExtra("privalia.outputmessenger.name"),
				extra.getIntExtra("privalia.outputmessenger.chattype",-1),
				extra.getStringExtra("privalia.outputmessenger.messageid")
				);
	}
	
	private void fillDetail(PopupMessage pMsg){
		navbar.setTitle(pMsg.getName());
		
		// One-to-one chats and announcements show the sender's cached photo, with the scale type
		// chosen from its height; any other chat type gets the fixed group icon, centred.
		if(pMsg.isSingleChat()||pMsg.isAnnouncement()){
			// get the photo of chat user through jabber id
			bmb_tmp=app.getBitmapFromMemCache(pMsg.getJabberid());
			
			imgview_profilePhoto.setImageBitmap(bmb_tmp);
			imgview_profilePhoto.setScaleType(app.getScaleType(bmb_tmp.getHeight()));
		}else{
			imgview_profilePhoto.setImageResource(R.drawable.icon_gc_white);
			imgview_profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
		}
	}
	
	private void addMessage(String jabberid,String msg,String name,int chatType,String msgid){
		// The name is passed both as the display name and as the last constructor argument.
		pMsg=new PopupMessage(jabberid,msg,name,
				ChatType.fromValue(chatType),msgid,MessageType.MESSAGE,name);
		
		fillDetail(pMsg); // to show detail in navigation bar
		current_pMsg=pMsg;
		
		//create new textview to show chat message
		txtview_msg=new TextView(activity);
		txtview_msg.setGravity(Gravity.CENTER);
		txtview_msg.setPadding(value_5,value_5,value_5,value_5);
		txtview_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,resources.getDimension(R.dimen.chatmessagesize));
		txtview_msg.setTag(pMsg);
		
		if(pMsg.isAnnouncement()){
			txtview_msg.setText(Html.fromHtml("<font color='#007fff'>Announcement</font><br/>"+msg));
		}else{
			txtview_msg.setText(msg);
		}
		
		// add text view to adapter and check the adapter for update
		popupAdapter.addView(txtview_msg,0);
		popupAdapter.notifyDataSetChanged();
		txtview_msg=null;
		pMsg=null;
		
		// Always "1/" because the new page is at index 0; for a third message this shows "1/3"
		// even before the pager scrolls there.
		updateUnreadMessage("1/"+popupAdapter.getCount());
		
		setVisiblityOfInputView();
	}

	private void scrollToFirst(){
		// Runs 50 ms later, after the adapter change is posted; any exception from setCurrentItem
		// is swallowed.
		vPager.postDelayed(new Runnable(){
			@Override
			public void run(){
				try{
					// Set before the scroll so that onPageSelected, fired by setCurrentItem, does
					// not treat the move as a user swipe and mark pages read.
					proChange=2;
					vPager.setCurrentItem(0,true);
				}catch(Exception e){}
			}
		},50);
	}
	
	private void updateUnreadMessage(String msg){
		txtview_msgcount.setText(msg);
	}
	
	private void hideInputView(){
		editbox.setVisibility(View.GONE);
		icon_send.setVisibility(View.GONE);
	}
	
	private void showInputView(){
		editbox.setVisibility(View.VISIBLE);
		icon_send.setVisibility(View.VISIBLE);
	}
	
	private void setVisiblityOfInputView(){
		// Announcements cannot be answered, so the edit box and send icon are removed from layout.
		if(current_pMsg.isAnnouncement()){
			hideInputView();
		}else{
			showInputView();
		}
	}
	
	private void changeMessageToRead(PopupMessage pMsg){
		// Looked up by chat id; when no chat is found nothing is changed.
		Chat chat=app.chatusers.get(pMsg.getChatid());
		
		if(chat!=null){
			chat.setUnreadMessageCount((short)0);
			app.updateUnreadToRead(chat.getChatId());
		}
	}
	
	private void clearNotifcationAndStatus(){
		
		// With a single page the shown message counts as read whether or not the user swiped.
		if(popupAdapter.getCount()==1){
			app.clearAllNotification();
			
			if(current_pMsg.isSingleChat()){
				app.getMessageHandler().sendDispalyedStatusToJabberid(current_pMsg.getJabberid());
			}
			
			changeMessageToRead(current_pMsg);
			
			OutputNotification.getInstance().regenerateNotifcation(null);
		}else if(proChange==1){

			// Multiple pages are only handled if the last scroll was a user drag; after a
			// programmatic scroll (proChange 2) nothing is cleared.
			app.clearAllNotification();

			// Chat ids already handled, so each chat gets one displayed status and one read
			// update.
			ArrayList<String> chatid=new ArrayList<String>();
			SCMessageHandler msgHandler=app.getMessageHandler();

			for(View v:popupAdapter.getAllViews()){
				PopupMessage pMsg=(PopupMessage)v.getTag();

				// Pages not marked read are skipped; for example with pages A and B of chat 1 both
				// read and C of chat 2 unread, only chat 1 is processed, once.
				if(chatid.contains(pMsg.getChatid())==false && pMsg.isRead()){
					if(pMsg.isSingleChat()){
						msgHandler.sendDispalyedStatusToJabberid(pMsg.getJabberid());
					}

					changeMessageToRead(pMsg);

					chatid.add(pMsg.getChatid());
				}
			}

			OutputNotification.getInstance().regenerateNotifcation(null);
		}

	}
	
	/**
	 * Each broadcast builds a page from the same extras as the launch intent, then scrolls the
	 * pager to the new page 0.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			addMessage(intent.getStringExtra("privalia.outputmessenger.jabberid"),
					intent.getStringExtra("privalia.outputmessenger.msg"),
					intent.getStringExtra("privalia.outputmessenger.name"),
					intent.getIntExtra("privalia.outputmessenger.chattype",-1),
					intent.getStringExtra("privalia.outputmessenger.messageid"));
			
			scrollToFirst();
		}
	};
	
	private void showMainActivity(){
		Intent intent=new Intent(activity,Activity_list.class);
		// Brings an existing list activity to the top by clearing activities above it; NEW_TASK
		// also allows starting it outside an existing task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		listener.open(intent);
	}
	
	private void close(){
		// The listener closes the host 100 ms later on the handler created in onCreate.
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				listener.close();
			}
		},100l);
	}
	
	private void closeAndOpenMain(){
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				listener.close();
				showMainActivity();
			}
		},100l);
	}
	
	@Override
	public void onClick(View v){
		if(v==txtview_close){
			close();
		}else if(v==txtview_view){
			viewClicked=true;
			closeAndOpenMain();
		}else if(v==icon_send){
			final String msg=editbox.getText().toString();
			
			// Empty text does nothing; otherwise the popup closes after the send even when no chat
			// matches.
			if(msg.isEmpty()==false){
				// Looked up by jabber id here.
				Chat chat=app.chatusers.get(current_pMsg.getJabberid());
				
				if(chat!=null){
					chat.sendMessage(msg);
				}
				
				close();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state){
		// Only a drag sets 1; settling or idle states leave the value as it is.
		if(ViewPager.SCROLL_STATE_DRAGGING==state){
			proChange=1;
		}
	}

	@Override
	public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
		
	}

	@Override
	public void onPageSelected(int position){
		
		// Each page's tag is the PopupMessage it was built from, so the selected page supplies the
		// new current message.
		current_pMsg=(PopupMessage)popupAdapter.getView(position).getTag();
		
		Log.v("Popup"," pro change "+proChange);
		Log.v("Popup Msg",position+" ");
		Log.v("Popup Msg"," "+current_pMsg.getName());
		
		fillDetail(current_pMsg);
		
		// Position is zero-based, so page index 2 of 4 shows "3/4".
		updateUnreadMessage((position+1)+"/"+popupAdapter.getCount());
		
		setVisiblityOfInputView();
		
		// Pages are only marked read on a user swipe.
		if(proChange==1){
			
			// Position 1 means the user swiped away from page 0, which was already on screen, so
			// page 0 is marked read too.
			if((position-1)==0){
				PopupMessage msg=(PopupMessage)popupAdapter.getView(0).getTag();
				msg.enableRead();
			}
			
			current_pMsg.enableRead();
		}
	}
	
	/***
	 * methods to init all components
	 */

	private void initNavigationbar(){
		//init navigationbar
		navbar=new Navigationbar(activity);
		navbar.setId(ID_NAVBAR);
		parentlayout.addView(navbar);
		
		// init frame
		params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The inflated frame holds the profile image and sits centred at the left of the bar.
		params.addRule(CENTER_VERTICAL);
		params.leftMargin=(int)resources.getDimension(R.dimen.frame_leftmargin);
		
		View view=View.inflate(activity,R.layout.frame,null);
		view.setId(ID_FRAME);
		view.setLayoutParams(params);
		navbar.addView(view);
		
		imgview_profilePhoto=(ImageView)view.findViewById(R.id.profile_image);

		//init textview to show new message count
		short width=(short)resources.getDimension(R.dimen.navigationbar_buttons_width);
		// Fixed-width counter pinned to the right edge, full bar height.
		params=new LayoutParams(width,LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		txtview_msgcount=new TextView(activity);
		txtview_msgcount.setLayoutParams(params);
		txtview_msgcount.setId(ID_MSGCOUNT);
		txtview_msgcount.setGravity(Gravity.CENTER);
		txtview_msgcount.setTextColor(Color.WHITE);
		txtview_msgcount.setTextSize(TypedValue.COMPLEX_UNIT_PX,resources.getDimension(R.dimen.chatmessagesize));
		navbar.addView(txtview_msgcount);

		// set title layout params
		params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The title fills the space between the photo frame and the counter.
		params.addRule(CENTER_VERTICAL);
		params.addRule(RIGHT_OF,ID_FRAME);
		params.addRule(LEFT_OF,ID_MSGCOUNT);
		params.leftMargin=(short)resources.getDimension(R.dimen.value_5);
		
		navbar.setTitleLayoutParams(params);
	}
	
	private void initBottombar(){
		// init buttombar
		params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		LinearLayout linlayout_bottom=new LinearLayout(activity);
		linlayout_bottom.setLayoutParams(params);
		linlayout_bottom.setId(ID_BOTTOMBAR);
		parentlayout.addView(linlayout_bottom);
		
		// init buttons
		LinearLayout.LayoutParams btn_params=new LinearLayout.LayoutParams(0,(short)resources.getDimension(R.dimen.dialog_button_height),1);
		
		// Both buttons share btn_params with zero width and weight 1, so they split the bar
		// equally.
		txtview_close=new TextView(activity);
		txtview_close.setBackgroundResource(R.drawable.dialog_button_selector);
		txtview_close.setLayoutParams(btn_params);
		txtview_close.setText("CLOSE");
		txtview_close.setGravity(Gravity.CENTER);
		txtview_close.setOnClickListener(this);
		txtview_close.setTextColor(resources.getColor(R.color.theme));
		linlayout_bottom.addView(txtview_close);
		
		txtview_view=new TextView(activity);
		txtview_view.setBackgroundResource(R.drawable.dialog_button_selector);
		txtview_view.setLayoutParams(btn_params);
		txtview_view.setOnClickListener(this);
		txtview_view.setGravity(Gravity.CENTER);
		txtview_view.setText("VIEW");
		txtview_view.setTextColor(resources.getColor(R.color.theme));
		linlayout_bottom.addView(txtview_view);
	}
	
	private void initViewPager(){
		// init viewPager
		params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// The pager fills the space between the navigation bar and the edit box.
		params.addRule(BELOW,ID_NAVBAR);
		params.addRule(ABOVE,ID_EDITBOX);
		
		popupAdapter=new PopupPagerAdapter();
		
		vPager=new ViewPager(activity);
		vPager.setLayoutParams(params);
		vPager.setAdapter(popupAdapter);
		vPager.setOnPageChangeListener(this);
		parentlayout.addView(vPager);
	}
	
	private void initSendButton(){
		//init send button
		short dp=(short)resources.getDimension(R.dimen.value_40);
		// Square icon sized from value_40, at the right edge just above the bottom bar.
		params=new LayoutParams(dp,dp);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(ABOVE,ID_BOTTOMBAR);
		params.rightMargin=(short)resources.getDimension(R.dimen.value_5);

		icon_send=new IconView(activity,R.drawable.icon_send);
		icon_send.setId(ID_SENDBUTTON);
		icon_send.setLayoutParams(params);
		icon_send.setOnClickListener(this);
		icon_send.setBackgroundResource(R.drawable.selector_toolbar_views);
		parentlayout.addView(icon_send);
	}
	
	private void initEditbox(){
		//init edit text
		params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// The edit box spans from the left margin to the send icon, on the same row above the
		// bottom bar.
		params.addRule(ABOVE,ID_BOTTOMBAR);
		params.addRule(LEFT_OF,ID_SENDBUTTON);
		params.leftMargin=(short)resources.getDimension(R.dimen.value_5);

		editbox=new OMEditBox(activity);
		editbox.setLayoutParams(params);
		editbox.setId(ID_EDITBOX);
		editbox.setHint("Type a message here");
		editbox.setHintTextColor(resources.getColor(R.color.hintTextColor));
		parentlayout.addView(editbox);		
	}
}
