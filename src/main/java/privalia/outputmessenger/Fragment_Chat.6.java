package privalia.outputmessenger;
import adapters.GroupMessageAdapter;
import adapters.GroupUsersAdapter;
import adapters.MentionAdapter;
import adapters.SingleMessageAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import audio.AudioRecordBox;
import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;

import chats.Acknowledge;
import chats.Announcement;
import chats.GroupChat;
import chats.SingleChat;
import com.privalia.srimaxutility.emoji.EmojiView;

import database.DataBaseAdapter;

import general.EditMessageListener;
import java.util.LinkedHashMap;
import tallario.VoiceChat;

import panel.AcknowledgeMessagePanel;
import panel.IconView;
import panel.MessageIndicator;
import panel.Navigationbar;
import panel.NetWorkStatusView;
import panel.OnPopupListClickListener;
import panel.ParentLayout;
import panel.PopupListView;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;
import userinterface.PinnedMessageView;

/**
 * The Class Fragment_Chat defines the UI components responsible for chatting with a single user, a group, a room or an announcement.
 * The chat type is resolved from the jabber id passed in the intent.
 * MessageListListener is used for listening the messages from the Chat objects.
 */
public class Fragment_Chat extends ChatFragment implements View.OnClickListener, View.OnKeyListener,
		OnPopupListClickListener,
		TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener,
		MessageListListener, EditMessageListener,
		AudioRecordBox.AudioRecordBoxListener, FragmentChatCallback
{
	private String CLEAR;
	private String CLOSE;
	private String QUIT;
	private String ADDUSERS;
	private String MUTE;
	private String CANCEL_MUTE;
	private String BUZZ;
	private String CHAT_APPEARANCE;
	private String ACKNOWLEDGEMENT;
	private String ADD_TO;
	private String NEW_POLL;
	private String PRESET_MESSAGES;
	private ParentLayout parentlayout;
	private Intent extra;
	private Navigationbar navbar;
	private MessageIndicator indicator_message;
	private IconView iconview_others;
	private IconView iconview_attachment;
	private IconView iconView_call;
	private IconView iconview_userstatus;
	private View frame;
	private ImageView imageview_photo;
	private ImageView imgViewUserLeave;
	private ImageView imgViewTClient;
	private TextView textview_status;
	private RelativeLayout layout_titleparent;
	private NetWorkStatusView ntsview;

	private GroupUsersAdapter adapter_groupusers;
	private short messagelimit;
	private PopupListView popupview;
	private LinkedHashMap<String, Integer> popupitems;
	private RelativeLayout.LayoutParams params;
	private View emojiview;
	private EmojiView emojiConsView;

	private RelativeLayout layout_toolbar;
	private EditTextMentions editbox_message;
	private TextView txtViewAdminOnlyChat;
	private PinnedHeaderListView listview_messagehistory;
	private MentionAdapter mentionAdapter;

	private DataBaseAdapter dbAdapter;
	private boolean isKeyBoardVisible;
	private boolean isEmojiVisible;
	private TextView txtview_callview;
	private String typed_message;
	private boolean ischatview;
	private boolean forcescroll;
	private Bitmap bitmap_temp;
	private TextView txtview_odsubject;
	private PinnedMessageView pinnedMessageView;
	private AcknowledgeMessagePanel acknowledgeMessagePanel;

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only non-empty text is sent. Returning false lets the editor's default handling of the
		// action still run after the send.
		typed_message=view.getText().toString();
		if(!typed_message.equalsIgnoreCase("")){
			sendMessage();
		}
		return false;
	}

	private void setSingleMessageAdapter()
	{
		adapter_msg=new SingleMessageAdapter(activity, null, false);
		adapter_msg.setGeneralListener(this);
		adapter_msg.setChatCallback(this);
		adapter_msg.msgCallback=this;
		listview_messagehistory.setAdapter(adapter_msg);
	}

	private void setGroupMessageAdapter()
	{
		adapter_msg=new GroupMessageAdapter(activity, null, false);
		adapter_msg.setGeneralListener(this);
		adapter_msg.setChatCallback(this);
		adapter_msg.msgCallback=this;
		listview_messagehistory.setAdapter(adapter_msg);
	}

	private void showAckmessagePopup(View view)
	{
		acknowledgeMessagePanel=new AcknowledgeMessagePanel(activity, chat);
		acknowledgeMessagePanel.setanimationStyle(android.R.style.Animation_Dialog);
		acknowledgeMessagePanel.showAtLocation(parentlayout, Gravity.CENTER, 0, 0);
		refreshPopupAckMessage();
	}

	private void refreshPopupAckMessage()
	{
		// This does nothing unless the panel was opened and is still showing, so it is harmless to
		// call on every message change.
		if(acknowledgeMessagePanel!=null && acknowledgeMessagePanel.isShowing())
		{
			// The ack column is matched against the enum ordinal as a string, so reordering the
			// Acknowledge constants changes which rows match. Rows come newest first and only for
			// this chat's id.
			Cursor messages=dbAdapter.getMessages(null, "ack= ? and jabberid = ?",
					new String[]{""+Acknowledge.ACKNOWLEDGE.ordinal(), chat.getChatId()}, "time desc");
			acknowledgeMessagePanel.refresh(messages);
			// Once no acknowledgement messages remain for this chat, the panel closes itself
			// instead of staying open and empty.
			if(messages.getCount()==0)
			{
				acknowledgeMessagePanel.dismiss();
			}
		}
	}

	// Switches between the emoji panel and the soft keyboard
	private void changeEmojiLayout()
	{
		final InputMethodManager keyboard=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		Handler handler=new Handler();
		// The 100 ms delays let one input surface finish hiding before the other appears, so the
		// keyboard and emoji panel never show together. If both flags are already true, no branch
		// runs.
		if(isEmojiVisible && !isKeyBoardVisible)
		{
			hideEmoji();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					editbox_message.requestFocus();
					keyboard.showSoftInput(editbox_message, 0);
				}
			}, 100L);
		}
		else if(!isEmojiVisible && isKeyBoardVisible)
		{
			hideKeyboard();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showEmoji();
				}
			}, 100L);
		}
		else if(!isEmojiVisible && !isKeyBoardVisible)
		{
			showEmoji();
		}
	}

	protected boolean isEmojiVisible()
	{
		return isEmojiVisible;
	}

	protected void hideEmoji()
	{
		isEmojiVisible=false;
		emojiview.setVisibility(View.GONE);
	}

	protected void showEmoji()
	{
		emojiview.setVisibility(View.VISIBLE);
		isEmojiVisible=true;
		emojiConsView.autoSelectTab();
	}

	private void resetChatObject()
	{
		// The chat id is read back from the intent extra that initializeChat writes, so this picks
		// up the chat last opened here. A null result leaves the current adapters untouched.
		chat=app.getChat(extra.getStringExtra("privalia.outputmessenger.jabberid"));
		if(chat!=null)
		{
			chat.resetLastMessageId();
			chat.setMessageListListener(this);
			chat.setUnreadMessageCount((short)0);
			chat.setActiveChat(true);
			adapter_msg.setChat(chat);
			adapter_groupusers.setItems(((GroupChat)chat).getUsersCollection());
			mentionAdapter.setItems(((GroupChat)chat).getUsersCollection());
		}
	}
	private void initUserToChat(String jabberid, String type,long messageid)
	{
		listview_messagehistory.setHeaderText("");
		// Lookup order matters: known chat users first, then rooms, then a pending temporary group
		// chat, and only then a new chat. Which kind of new chat depends on whether the service is
		// running.
		if(app.chatusers.containsKey(jabberid))
		{
			chat=app.chatusers.get(jabberid);
			if(chat.isSingleChat()||chat.isAnnouncement())
			{
				if(((SingleChat)chat).isInfoFilled()==false)
				{
					app.fillInfo(((SingleChat)chat));
				}
			}
		}
		else if(app.rooms.containsKey(jabberid))
		{
			chat=app.newRoom(jabberid);
		}
		else
		{
			chat=app.getTempGChat();
			// A pending temporary group chat is used only once. It is cleared when its id matches,
			// so a later open of the same id does not reuse it.
			if(chat!=null && chat.getChatId().equals(jabberid)){

				app.setTempGChat(null);
			}
			else if(app.isServiceRunning()==false)
			{
				boolean isnotification=extra.getBooleanExtra("privalia.outputmessenger.notification", false);
				// Without the service, a chat opened from a notification is added to recents.
				// Otherwise it is kept only as the temporary chat.
				chat=app.connectionLessChat(jabberid, !isnotification);

				if(!isnotification)
				{
					app.setTempChat(chat);
				}
				else
				{
					app.addChatToRecent(jabberid, chat);
				}
			}
			else 
			{
				chat=app.newChat(jabberid);
				app.setTempChat(chat);
			}
		}
		initializeChat(type,messageid);
	}
	private void initializeChat(String type,long messageid)
	{
		ischatview=true;
		// The resolved chat id is written back to the intent so later calls to resetChatObject
		// resolve this same chat.
		extra.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
		chat.resetLastMessageId();
		chat.setMessageListListener(this);
		chat.setUnreadMessageCount((short)0);
		iconview_others.setVisibility(View.VISIBLE);
		imgViewTClient.setVisibility(View.GONE);
		// The message page size is reset to 50 for every chat that is opened.
		messagelimit=50;
		showFrame();
		secureMode();
		// These views are reset to their defaults before the per-type branches run, so state from
		// a previously shown chat does not leak into this one.
		txtview_odsubject.setVisibility(View.GONE);
		if(chat.isOutputDesk())
		{
			disableRecording();
		}
		else
		{
			enableRecording();
		}
		txtViewAdminOnlyChat.setVisibility(View.INVISIBLE);

		imgViewUserLeave.setVisibility(View.GONE);
		pinnedMessageView.setVisibility(View.GONE);

		if(chat.isSingleChat())
		{
			fillStatus();
			fillPhoto();
			fillUserLeave();
			showHeaderView();
			showAttachments();
			setSingleMessageAdapter();
			layout_toolbar.setVisibility(View.VISIBLE);
			if(app.enableVoiceChat || app.isEnableVideoConference())
			{
				iconView_call.setVisibility(View.VISIBLE);
			}

			editbox_message.setEnableMention(false);
			showUserStatus();
		}
		else if(chat.isGroupChat() || chat.isRoom())
		{
			editbox_message.setHint(resources.getString(R.string.type_a_message));
			editbox_message.setEnableMention(true);
			if(app.enableVoiceChat || app.isEnableVideoConference())
			{
				iconView_call.setVisibility(View.VISIBLE);
			}
			setGroupMessageAdapter();
			if(chat.isGroupChat()&&!chat.castToGroupChat().isTaskChat())
			{
				hideHeaderView();
			}
			else
			{
				showHeaderView();
			}
			// popupitems is a LinkedHashMap, so insertion order is the order the menu shows. It is
			// cleared first so items from the previous chat do not remain.
			popupitems.clear();
			if(chat.isRoom()){

				setRoomPopupItems();
				updatePinnedMessageView();
			}
			else
			{
				popupitems.put(ADDUSERS, R.drawable.icon_add_person);
				popupitems.put(BUZZ, R.drawable.icon_buzz);
				popupitems.put(CLEAR, R.drawable.icon_discard);
				popupitems.put(CHAT_APPEARANCE, R.drawable.icon_wallpaper);
				if(app.enabledAckMessage)
					popupitems.put(ACKNOWLEDGEMENT,R.drawable.icon_message_chat);
				popupitems.put(MEDIA, R.drawable.icon_media);
				popupitems.put(NEW_POLL, R.drawable.icon_new_poll);
				popupitems.put(PRESET_MESSAGES, R.drawable.icon_buzz);
				popupitems.put(CLOSE, R.drawable.icon_remove);
				popupview.refreshlist();
			}
			fillUsers();
			if(chat.isOutputDesk())
			{
				hideAttachments();
				fillOutputDeskPhoto();
				updateODChatSubject();
				txtview_odsubject.setVisibility(View.VISIBLE);
			}
			else
			{
				showAttachments();
				GroupChat gchat=(GroupChat)chat;
				if(chat.isRoom())
				{
					// A room with no known users has not had its details loaded yet, so they are
					// requested here.
					if(gchat.getGroupUserCount()==0)
					{
						gchat.requestRoomDetail();
					}

					fillRoomPhoto();
				}
				// Task chat icon based on task category
				else if(chat.isTaskChat()){
					switch (chat.castToGroupChat().getChatCategory()) {
						case Meeting:
							imageview_photo.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_calendar_chat_meeting));
							break;
						default:
							imageview_photo.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_task_white));
							break;
					}
					imageview_photo.setScaleType(ImageView.ScaleType.CENTER);
					gchat.addTaskMembersToChat();
				}else if(((GroupChat)chat).isRemoteServerSingleChat())
				{
					setUpRemoteServerPhoto();
				}
				else
				{
					imageview_photo.setImageBitmap(BitmapFactory.decodeResource(resources,R.drawable.icon_gc_white));
					imageview_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
			adapter_groupusers.setItems(((GroupChat)(chat)).getUsersCollection());
			mentionAdapter.setItems(((GroupChat)(chat)).getUsersCollection());
			if(chat.castToGroupChat().isEligibleToSendMessage()){
				layout_toolbar.setVisibility(View.VISIBLE);
			}

			else{
				// INVISIBLE rather than GONE keeps the toolbar's space in the layout while the
				// admin-only notice is shown.
				layout_toolbar.setVisibility(View.INVISIBLE);
				txtViewAdminOnlyChat.setVisibility(View.VISIBLE);
			}

			hideUserStatus();
		}
		else if(chat.isAnnouncement())
		{
			setSingleMessageAdapter();
			hideAttachments();
			hideHeaderView();
			popupitems.clear();
			popupitems.put(CHAT_APPEARANCE, R.drawable.icon_wallpaper);
			popupitems.put(MEDIA, R.drawable.icon_media);
			popupitems.put(CLOSE, R.drawable.icon_remove);
			popupview.refreshlist();
			bitmap_temp=app.getBitmapFromMemCache(((Announcement)chat).getJabberId());
			imageview_photo.setImageBitmap(bitmap_temp);
			imageview_photo.setScaleType(app.getScaleType(bitmap_temp.getHeight()));
			fillAnnouncement();
			layout_toolbar.setVisibility(View.GONE);
			hideUserStatus();
		}
		fillData(type,messageid);
		fillAckchat();
		adapter_msg.setChat(chat);
		chat.clearNotification();
		updateCallIcon();
		// A draft saved under this chat's id is restored into the input box. When nothing was
		// saved, the box is left as it is.
		String message=app.valueForKeyFromPreference(chat.getChatId());
		if(message!=null){
			editbox_message.setText(message);
		}
	}

	private void setRoomPopupItems(){

		popupitems.clear();

		// Both mute entries share one icon. Only the label shows whether the room is currently
		// muted.
		if(chat.isMuted())
			popupitems.put(CANCEL_MUTE, R.drawable.icon_mute_on);
		else
			popupitems.put(MUTE, R.drawable.icon_mute_on);
		popupitems.put(BUZZ, R.drawable.icon_buzz);
		popupitems.put(CLEAR, R.drawable.icon_discard);
		popupitems.put(CHAT_APPEARANCE, R.drawable.icon_wallpaper);
		popupitems.put(ADD_TO, R.drawable.icon_messenger_addtogroups);
		if(app.enabledAckMessage)
			popupitems.put(ACKNOWLEDGEMENT,R.drawable.icon_message_chat);
		popupitems.put(MEDIA, R.drawable.icon_media);
		popupitems.put(NEW_POLL, R.drawable.icon_new_poll);
		popupitems.put(PRESET_MESSAGES, R.drawable.icon_buzz);
		// Rooms end with QUIT where other group chats end with CLOSE.
		popupitems.put(QUIT, R.drawable.icon_remove);
		popupview.refreshlist();

	}
	private void changeEmojiKeyboardIcon(ImageView view,int resourceId)
	{
		view.setImageResource(resourceId);
	}
	@Override
	protected void setEnableForceSCrollToEnd(boolean forcescroll)
	{
		this.forcescroll=forcescroll;
	}
	private void initCallOnGoingView()
	{
		// Dimensions are truncated to short, dropping any fractional pixel.
		short margin=(short)resources.getDimension(R.dimen.value_10);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtview_callview=new TextView(activity);
		txtview_callview.setLayoutParams(params);
		// The navigation bar positions itself below this view through this id. While the view is
		// GONE, the bar sits at the top.
		txtview_callview.setId(R.id.util_id_16);
		txtview_callview.setTextColor(Color.BLACK);
		txtview_callview.setBackgroundColor(Color.WHITE);
		txtview_callview.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f);
		txtview_callview.setText(VoiceChat.MSG_ONGOINGCALL);
		txtview_callview.setPadding(margin,margin,margin,margin);
		txtview_callview.setVisibility(View.GONE);
		txtview_callview.setOnClickListener(this);
		parentlayout.addView(txtview_callview);
	}
	private void initnavigationbar()
	{
		short icon_width=(short)resources.getDimension(R.dimen.navigationbar_buttons_width);
		short othericon_width=(short)resources.getDimension(R.dimen.navigationbar_button_overflow_width);
		short topoffset=(short)resources.getDimension(R.dimen.statuslabel_topmargin);

		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(short)resources.getDimension(R.dimen.navigationbar_height));
		params.addRule(RelativeLayout.BELOW,R.id.util_id_16);
		navbar=new Navigationbar(activity);
		// Id 1 is the anchor the network status view places itself below.
		navbar.setId(1);
		navbar.setLayoutParams(params);

		parentlayout.addView(navbar);

		// A view can have only one parent, so the title view must be detached here before it is
		// re-added inside layout_titleparent further down.
		navbar.removeView(navbar.getTitleView());

		params=new RelativeLayout.LayoutParams(othericon_width,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Right-side icons form a chain by id: overflow (2) is at the far right. On phones the
		// message indicator (3) is left of it, followed by attachment (8), call (9), and on
		// tablets the status-history icon.
		iconview_others=new IconView(activity, Integer.valueOf(R.drawable.icon_util_overflow));
		iconview_others.setLayoutParams(params);
		iconview_others.setId(2);
		iconview_others.setOnClickListener(this);
		navbar.addView(iconview_others);

		// On tablets the message indicator is not created, so the attachment icon anchors directly
		// to the overflow icon.
		int leftviewid=2;
		if(app.isTablet==false)
		{
			params=new RelativeLayout.LayoutParams(icon_width,RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.LEFT_OF,2);
			indicator_message=new MessageIndicator(activity);
			indicator_message.setId(3);
			indicator_message.setLayoutParams(params);
			indicator_message.setOnClickListener(this);
			indicator_message.showChatIcon=true;
			navbar.addView(indicator_message);
			leftviewid=3;
		}

		params=new RelativeLayout.LayoutParams(icon_width,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF,leftviewid);
		iconview_attachment=new IconView(activity, Integer.valueOf(R.drawable.icon_attachment));
		iconview_attachment.setLayoutParams(params);
		iconview_attachment.setId(8);
		iconview_attachment.setOnClickListener(this);
		navbar.addView(iconview_attachment);

		params=new RelativeLayout.LayoutParams(icon_width,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF,8);
		iconView_call=new IconView(activity, Integer.valueOf(R.drawable.icon_call));
		iconView_call.setLayoutParams(params);
		iconView_call.setId(9);
		iconView_call.setOnClickListener(this);
		// The call icon starts hidden. initializeChat shows it only when voice chat or video
		// conferencing is enabled.
		iconView_call.setVisibility(View.GONE);
		navbar.addView(iconView_call);

		// the title area ends at the leftmost icon on the right side
		int rightviewid=9;
		if(app.isTablet)
		{

			params=new RelativeLayout.LayoutParams(icon_width,RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.LEFT_OF,9);
			iconview_userstatus=new IconView(activity, Integer.valueOf(R.drawable.icon_statushistory_white));
			iconview_userstatus.setLayoutParams(params);
			iconview_userstatus.setId(R.id.util_id_17);
			iconview_userstatus.setOnClickListener(this);
			navbar.addView(iconview_userstatus);
			rightviewid=R.id.util_id_17;
		}


		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin=(int)resources.getDimension(R.dimen.frame_leftmargin);
		frame = LayoutInflater.from(activity).inflate(R.layout.frame, null);

		// Id 4 is the left anchor of the title area, which spans from this photo frame to the
		// leftmost right-side icon.
		frame.setId(4);
		frame.setLayoutParams(params);
		frame.setOnClickListener(this);
		imageview_photo=(ImageView)frame.findViewById(R.id.profile_image);
		navbar.addView(frame);

		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.RIGHT_OF,4);
		params.addRule(RelativeLayout.LEFT_OF,rightviewid);
		params.leftMargin=(short)resources.getDimension(R.dimen.frame_leftmargin);
		layout_titleparent=new RelativeLayout(activity);
		layout_titleparent.setLayoutParams(params);
		layout_titleparent.setBackgroundResource(R.drawable.selector_navbar_views);
		layout_titleparent.setOnClickListener(this);
		navbar.addView(layout_titleparent);

		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

		navbar.setTitleLayoutParams(params);
		layout_titleparent.addView(navbar.getTitleView());

		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,navbar.getTitleId());
		params.rightMargin=(short)resources.getDimension(R.dimen.value_util_5);
		// The status row runs left to right: user-leave icon, then the client icon, then the
		// status text. The icons are bottom-aligned to the status text.
		params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.util_id_19);
		imgViewUserLeave=new ImageView(activity);
		imgViewUserLeave.setLayoutParams(params);
		imgViewUserLeave.setId(R.id.util_id_18);
		layout_titleparent.addView(imgViewUserLeave);

		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,navbar.getTitleId());
		params.addRule(RelativeLayout.RIGHT_OF,R.id.util_id_18);
		params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.util_id_19);
		imgViewTClient=new ImageView(activity);
		imgViewTClient.setId(R.id.util_id_21);
		imgViewTClient.setLayoutParams(params);
		imgViewTClient.setImageResource(R.drawable.icon_ttclient_white);
		imgViewTClient.setVisibility(View.GONE);
		layout_titleparent.addView(imgViewTClient);

		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,navbar.getTitleId());
		params.addRule(RelativeLayout.RIGHT_OF,R.id.util_id_21);
		params.topMargin=topoffset;

		textview_status=new TextView(activity);
		textview_status.setId(R.id.util_id_19);
		textview_status.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
		textview_status.setSingleLine(true);
		textview_status.setEllipsize(TextUtils.TruncateAt.END);
		textview_status.setLayoutParams(params);
		layout_titleparent.addView(textview_status);
	}
	private void initNetworkStatusView()
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(short) resources.getDimension(R.dimen.value_30));
		// Placed directly below the navigation bar (id 1) and hidden until a network state needs
		// to be shown.
		params.addRule(RelativeLayout.BELOW,1);
		ntsview=new NetWorkStatusView(activity);
		ntsview.setId(10);
		ntsview.setLayoutParams(params);
		ntsview.setNetworkInfo("No Network");
		ntsview.setVisibility(View.GONE);
		parentlayout.addView(ntsview);
	}
}
