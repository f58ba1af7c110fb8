package privalia.outputmessenger;

import adapters.ChoiceAdapter;
import adapters.GroupUsersAdapter;
import adapters.MentionAdapter;
import adapters.UsersAdapter;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;
import androidx.core.content.ContextCompat;
import audio.AudioRecordBox;
import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Result;
import com.privalia.srimaxutility.RichEditText;

import dialogbox.ListBox;
import dialogbox.ListDialogBox;

import dialogboxInterface.OnClickListener;
import dialogboxInterface.OnItemClickListener;

import general.EditMessageListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import panel.EmotionPanel;
import panel.IconView;
import panel.OnPopupListClickListener;
import panel.ParentLayout;
import panel.PopupListView;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;
import userinterface.PinnedMessageView;

/**
 * Chat screen fragment that builds its whole view tree in code. Views are positioned by
 * RelativeLayout rules that refer to numeric ids set here, so an id and every rule naming it must
 * change together.
 */
public class Fragment_Chat extends ChatFragment implements View.OnClickListener, View.OnKeyListener, OnPopupListClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MessageListListener, EditMessageListener, AudioRecordBox.AudioRecordBoxListener, FragmentChatCallback {

	private RelativeLayout.LayoutParams params;
	
	private ViewAnimator viewanimator;
	
	private RelativeLayout chatview,relativeLayoutToolbar;
	
	private ParentLayout parentlayout;
	
	private EmotionPanel emotionpanel;
	
	private ListBox listbox;
	
	private UsersAdapter adapter_users;
	
	private ListBox listbox_groupusers;

	private GroupUsersAdapter adapter_groupusers;
	
	private ListDialogBox listDialogBox,listDialogBox_members;
	
	private ListBox listbox_editoption;
	
	private ArrayList<String> items_editoption;
	
	private ChoiceAdapter choiceadapter;
	
	private PopupListView popupview,popupattachments;
	
	private LinkedHashMap<String, Integer> popupitems,item_attachments;
	
	private PinnedHeaderListView listview_messagehistory;
	
	private RelativeLayout layout_toolbar;
	
	private LinearLayout layoutChatBar;
	
	private IconView icon_send,icon_emotion,icon_schat;
	
	private TextView textview_sms,txtview_info,txtview_odsubject,txtview_ackindicator;
	
	private PinnedMessageView pinnedMessageView;
	
	private ViewSwitcher switcher;
	
	private ImageView imgview_bottomarrow;
	
	private View emojiview, replyView;
	
	private boolean isEmojiVisible; 
	
	private ImageView imgview_close,imageView_thumb;
	
	private TextView textview_name,textview_message, txtViewAdminOnlyChat;
	
	private EditTextMentions editbox_message;
	
	private ListView listview_mentions;
	
	private MentionAdapter mentionAdapter;
	
	private String USERS;
	
	private boolean scrollEnd;

	private void initPinnedMessageView() {
		
	 params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	 // Places the pinned bar below the view with id 10 in parentlayout. Without a view with that
	 // id among its siblings, the rule is dropped and the bar sits at the top.
	 params.addRule(RelativeLayout.BELOW,10);
	 
	 pinnedMessageView = new  PinnedMessageView(activity, v -> {
			try{
				// Any exception here, including the group-chat cast, is dropped, so a failed close
				// only shows the toast from the returned result, or nothing.
				Result result = chat.castToGroupChat().messageToPin(null);
				ActivityUtil.showErrorToast(activity, result);
			}catch(Exception e){
				
			}
	});
	pinnedMessageView.setId(R.id.util_id_20);
	pinnedMessageView.setLayoutParams(params);
	parentlayout.addView(pinnedMessageView);
	
	// The copy action reads the pinned message again when pressed, so it copies the current text
	// rather than the text the dialog showed.
	pinnedMessageView.setOnClickListener(v ->
			ActivityUtil.showConfirmationDialog(activity, chat.castToGroupChat().getPinnedMessage(), "Pinned Message", resources.getString(R.string.ok), resources.getString(R.string.oum_copy), null,
					(di, id) -> app.copyTextToClipboard(chat.castToGroupChat().getPinnedMessage())));
	}
	
	private void initMessageEditList() {
		listbox_editoption = new ListBox(activity,false, false);
		listbox_editoption.setOnItemClickListener(listener_editmessage);
		items_editoption = new ArrayList<String>();
		choiceadapter = new ChoiceAdapter(activity, items_editoption);
		listbox_editoption.setListAdapter(choiceadapter);
	}
	
	private void initpopupattachments(){
		popupattachments = new PopupListView(activity,null);
		popupattachments.setOnPopupListClickListener(this);
		
		item_attachments = new LinkedHashMap<String, Integer>();
		// LinkedHashMap keeps insertion order, so the popup lists entries in the order of these
		// puts. Putting an existing key again replaces its icon but keeps its first position.
		item_attachments.put(PHOTOS, R.drawable.icon_picture);
		item_attachments.put(SENDFILE,R.drawable.icon_document);
		item_attachments.put(TAKE_PHOTO, R.drawable.icon_camera);
		item_attachments.put(TAKE_VIDEO, R.drawable.icon_video);
		
		// Drive and received-files entries are offered only when isHubCake is true, and each also
		// needs its own feature check.
		if(app.isHubCake()) {
			if (app.isDriveEnabled()) {
				item_attachments.put(DRIVE, R.drawable.icon_picker_drive);
			}
			if (app.isReactionSupport()) {
				item_attachments.put(RECEIVED_FILES, R.drawable.icon_attachment_download);
			}
		}

		item_attachments.put(DOODLE, R.drawable.icon_picture);
		item_attachments.put(MY_LOCATION, R.drawable.icon_attachment_location);
		popupattachments.setItems(item_attachments);
	}
	
		
	private void initpopuplist(){
		popupview = new PopupListView(activity, null);
		popupview.setOnPopupListClickListener(this);
		popupview.setOnKeyListener(this);
		popupitems = new LinkedHashMap<String, Integer>();

		// The map is empty here, so the popup starts with no entries.
		popupview.setItems(popupitems);
	}	
		
	private void initEmotionPanel(){
		emotionpanel = new EmotionPanel(activity);
		emotionpanel.setOnPopupListClickListener(this);
	}
	
	private void initViewAnimator(){
		params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// Puts the animator below the pinned bar through the id set on it in
		// initPinnedMessageView. Both views must share parentlayout for the rule to apply.
		params.addRule(RelativeLayout.BELOW,R.id.util_id_20);
		
		viewanimator = new ViewAnimator(activity);
		viewanimator.setLayoutParams(params);
		// ViewAnimator shows its first child by default, so chatview must be added before the info
		// text.
		initchatview();
		viewanimator.addView(chatview);
		
		initChatUsersView();
		viewanimator.addView(txtview_info);
		
		parentlayout.addView(viewanimator);
	}
	
	private void initchatview() {

		// Dimensions are floats, and the short cast drops the fraction, so 5.75 becomes 5.
		int padding_5 = (short) resources.getDimension(R.dimen.value_5);
		int padding_8 = (short) resources.getDimension(R.dimen.value_8);

		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		chatview = new RelativeLayout(activity);
		chatview.setLayoutParams(params);

		//putting a image to chat view
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		imgview_wallpaper = new ImageView(activity);
		imgview_wallpaper.setLayoutParams(params);
		imgview_wallpaper.setScaleType(ImageView.ScaleType.MATRIX);
		chatview.addView(imgview_wallpaper);
		
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		txtview_odsubject = new TextView(activity);
		txtview_odsubject.setLayoutParams(params);
		txtview_odsubject.setPadding(padding_5,padding_5,padding_5,padding_5);
		// Id 12 is the anchor for the message list's BELOW rule further down.
		txtview_odsubject.setId(12);
		txtview_odsubject.setBackgroundColor(Color.parseColor("#D4F1ff"));
		chatview.addView(txtview_odsubject);
		
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayoutToolbar = new RelativeLayout(activity);
		relativeLayoutToolbar.setLayoutParams(params);
		// Id 2 is the anchor for the message list's ABOVE rule, which keeps the list clear of the
		// bottom toolbar.
		relativeLayoutToolbar.setId(2);
		relativeLayoutToolbar.setPadding(padding_8,padding_8,padding_8,padding_8);
		chatview.addView(relativeLayoutToolbar);

		//Main Layout
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		layout_toolbar = new RelativeLayout(activity);
		layout_toolbar.setLayoutParams(params);
		layout_toolbar.setBackgroundColor(ContextCompat.getColor(activity,R.color.chat_toolbar_bgcolor));
		relativeLayoutToolbar.addView(layout_toolbar);

		//Admin only message layout
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) resources.getDimension(R.dimen.value_util_20);
		txtViewAdminOnlyChat = new TextView(activity);
		txtViewAdminOnlyChat.setLayoutParams(params);
		txtViewAdminOnlyChat.setPadding(padding_8, padding_8, padding_8, padding_8);
		txtViewAdminOnlyChat.setText(TXT_ADMIN_ONLY_MSG);
		txtViewAdminOnlyChat.setGravity(Gravity.CENTER);
		txtViewAdminOnlyChat.setTextColor(ContextCompat.getColor(activity,R.color.adminOnlyTxtColor));
		txtViewAdminOnlyChat.setBackgroundColor(ContextCompat.getColor(activity,R.color.chat_toolbar_bgcolor));
		// INVISIBLE rather than GONE, so the admin-only notice keeps its space in the toolbar
		// while hidden.
		txtViewAdminOnlyChat.setVisibility(View.INVISIBLE);
		relativeLayoutToolbar.addView(txtViewAdminOnlyChat);
		
		//Reply Layout
		int reply_height = (short)resources.getDimension(R.dimen.value_70);
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, reply_height);
		replyView = LayoutInflater.from(activity).inflate(R.layout.replylayout, null);
		replyView.setLayoutParams(params);
		// Id 13 is the anchor for the chat bar's BELOW rule. While the reply view is GONE, the
		// chat bar moves up to the top of layout_toolbar.
		replyView.setId(13);
		replyView.setVisibility(View.GONE);
		
		imgview_close = (ImageView)replyView.findViewById(R.id.replylayout_imgclose);
		imgview_close.setOnClickListener(this);
		
		imageView_thumb = (ImageView) replyView.findViewById(R.id.replylayout_imgthumb);
		textview_name = (TextView)replyView.findViewById(R.id.replylayout_name);
		textview_message = (TextView)replyView.findViewById(R.id.replylayout_message);
		layout_toolbar.addView(replyView);
		
		//Chat bar
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW,13);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(params);
		layout.setId(15);
		layout.setPadding(0, padding_5, 0, padding_5);
		layoutChatBar = layout;
		layout_toolbar.addView(layout);

		//Emotion Icon
		int wid_hgt = (short)resources.getDimension(R.dimen.value_40);
		android.widget.LinearLayout.LayoutParams params2;

		params2 = new android.widget.LinearLayout.LayoutParams(wid_hgt, wid_hgt);
		params2.gravity = Gravity.BOTTOM;
		
		icon_emotion = new IconView(activity, R.drawable.icon_emotion_happy);
		icon_emotion.setId(7);
		icon_emotion.setLayoutParams(params2);
		icon_emotion.setOnClickListener(this);
		icon_emotion.setBackgroundResource(R.drawable.ripple_button_effect);
		layout.addView(icon_emotion);

		//Schat Icon
		int wid_hgt_11 = (short)resources.getDimension(R.dimen.value_40);
		android.widget.LinearLayout.LayoutParams params11;
		
		params11 = new android.widget.LinearLayout.LayoutParams(wid_hgt_11, wid_hgt_11);
		params11.gravity = Gravity.BOTTOM;
		
		icon_schat = new IconView(activity, R.drawable.icon_securechat_on);
		icon_schat.setLayoutParams(params11);
		icon_schat.setId(11);
		icon_schat.setOnClickListener(this);
		icon_schat.setBackgroundResource(R.drawable.ripple_button_effect);
		icon_schat.setVisibility(View.GONE);
		layout.addView(icon_schat);
		
		// Zero width plus a weight lets the edit box take all width left after the fixed-size
		// icons. It is the only weighted child, so the weight's value does not change the result.
		android.widget.LinearLayout.LayoutParams params1 = new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.weight = (float) 0.8;
		
		//Edit Text box
		editbox_message = new EditTextMentions(activity);
		// Resource 0 removes the default EditText background.
		editbox_message.setBackgroundResource(0);
		editbox_message.setLayoutParams(params1);
		editbox_message.setMaxHeight((short)resources.getDimension(R.dimen.edittext_height));
		editbox_message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editbox_message.setId(5);
		editbox_message.setHintTextColor(resources.getColor(R.color.hintTextColor));

		editbox_message.setMentionListener(new EditTextMentions.OnMentionListener() {
			@Override
			public void OnMentionStarted(String data) {
				// The list is shown only when the adapter reports matches for the typed mention
				// text.
				if(mentionAdapter.searchMentions(data)){
					listview_mentions.setVisibility(View.VISIBLE);
				}else{
					listview_mentions.setVisibility(View.GONE);
				}
			}
			@Override
			public void OnMentionFinished() {
				listview_mentions.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Output desk chats skip both the mic toggle and typing notifications.
				if(chat != null && chat.isOutputDesk()){
					
				} else {
					// An empty box switches the send icon to recording, and any text switches it
					// back.
					if (editable != null && editable.toString().isEmpty()) {
						enableRecording();
					} else {
						disableRecording();
						// A typing notice is sent only when the length is a multiple of 5, so at
						// most one notice per five characters. For example, lengths 5 and 10 send,
						// 6 to 9 do not. Deleting back to such a length also sends.
						if (editable.length() % 5 == 0) {
							chat.sendTypingMessage();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}
		});

		editbox_message.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				// Touching the edit box closes the emoji panel.
				if(isEmojiVisible){
					emojiview.setVisibility(View.GONE);
					isEmojiVisible = false;
				}
				// Returning false leaves the touch to the EditText so it still gets focus, cursor
				// placement and the keyboard.
				return false;
			}
		});

		editbox_message.setKeyBoardInputCallbackListener(new RichEditText.KeyBoardInputCallbackListener() {
			@Override
			public void selectedSticker(String path) {
				// A null sticker path is ignored; otherwise the sticker goes to preview as a
				// one-file list.
				if(path!=null) {
					ArrayList<String> files = new ArrayList<String>();
					files.add(path);
					openPreview(files, true);
				}
			}
		});
		layout.addView(editbox_message);


		//Send Button
		android.widget.LinearLayout.LayoutParams params3 = new android.widget.LinearLayout.LayoutParams(wid_hgt, wid_hgt);
		params3.gravity = Gravity.BOTTOM;
		// Starts as the mic icon, matching the empty edit box, where recording is enabled.
		icon_send = new IconView(activity, R.drawable.icon_mic);
		icon_send.setId(6);
		icon_send.setLayoutParams(params3);
		icon_send.setOnClickListener(this);
		icon_send.setBackgroundResource(R.drawable.ripple_button_effect);
		layout.addView(icon_send);

		//Emoji View
		initializeEmojiView();
		
		//ListView
		LayoutInflater inflater = LayoutInflater.from(activity);
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// Keeps the list between the subject bar (id 12) and the bottom toolbar (id 2).
		params.addRule(RelativeLayout.ABOVE,2);
		params.addRule(RelativeLayout.BELOW,12);
		listview_messagehistory = (PinnedHeaderListView)inflater.inflate(R.layout.listview_pull_to_refresh, null);
		listview_messagehistory.setCacheColorHint(Color.TRANSPARENT);
		listview_messagehistory.setLayoutParams(params);
		listview_messagehistory.setDividerHeight(0);
		// Normal transcript mode scrolls to new rows only when the list is already at the bottom.
		listview_messagehistory.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,(short)resources.getDimension(R.dimen.header_size));
		View view = inflater.inflate(R.layout.header, null);
		view.setLayoutParams(params);
		listview_messagehistory.setPinnedHeaderView(view);
		
		LinearLayout layoutheader = (LinearLayout) inflater.inflate(R.layout.headerview, null);
		listview_messagehistory.addHeaderView(layoutheader);
		
		//View Switcher (Load button, Progress bar)
		switcher = (ViewSwitcher)layoutheader.findViewById(R.id.hdrview_switcher);
		// Child 0 of the switcher is the load button, and its clicks go to this fragment's
		// onClick.
		switcher.getChildAt(0).setOnClickListener(this);
		chatview.addView(listview_messagehistory);
		
		listview_messagehistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll hides the keyboard and mentions. Flings and
				// programmatic scrolls leave them alone.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
					hideKeyboard();
					hideMention();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				try {
					int LastPos = view.getLastVisiblePosition();
					// The count includes header rows, because addHeaderView wraps the adapter, so
					// MaxCount is the index of the last row overall.
					int MaxCount = view.getAdapter().getCount() - 1;
					if (LastPos == MaxCount) {
						scrollEnd = true;
						imgview_bottomarrow.setVisibility(View.GONE);
					} else {
						scrollEnd = false;
						int diff = MaxCount - LastPos;
						// The arrow appears only when more than 10 rows lie below the last visible
						// one. For 1 to 10 rows it keeps whatever visibility it had.
						if (diff > 10) {
							imgview_bottomarrow.setVisibility(View.VISIBLE);
						}
					}
				}catch(Exception e){}
				try {
					// Refreshes the pinned header for the row now at the top on every scroll.
					listview_messagehistory.configureHeaderView(listview_messagehistory.getFirstVisiblePosition());
				}catch(Exception e){}
			}
		});

		//Sms View
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 5);
		int height_top = (short) resources.getDimension(R.dimen.smsview_topmargin);
		params.topMargin = height_top;
		
		textview_sms = new TextView(activity);
		textview_sms.setLayoutParams(params);
		textview_sms.setTextColor(resources.getColor(R.color.theme_center_color));
		textview_sms.setTextSize(15);
		textview_sms.setVisibility(View.GONE);
		layout_toolbar.addView(textview_sms);
		
		//Ack View
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centred near the top of chatview and hidden until needed. Clicking it opens the
		// acknowledgement popup.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = padding_8;
		
		txtview_ackindicator = new TextView(activity);
		txtview_ackindicator.setLayoutParams(params);
		txtview_ackindicator.setBackgroundResource(R.drawable.selector_ackindicator);
		txtview_ackindicator.setTextColor(Color.WHITE);
		txtview_ackindicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAckmessagePopup(v);
			}
		});
		txtview_ackindicator.setVisibility(View.GONE);
		chatview.addView(txtview_ackindicator);
	}
	
	private void initChatUsersView(){
		params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		txtview_info = new TextView(activity);
		txtview_info.setLayoutParams(params);
		txtview_info.setTextSize(17);
		txtview_info.setGravity(Gravity.CENTER);
		txtview_info.setText("Click User To Start a Chat");
	}
	
	private void initUsersPicker(){
		// This local hides the field USERS. The title here comes from the string resource, while
		// initGroupusers reads the field.
		String USERS = resources.getString(R.string.add_users);
		
		adapter_users = new UsersAdapter(activity,null,false);
		// The same adapter backs both the list box and the dialog, so a selection made in one is
		// visible in the other.
		listbox = new ListBox(activity,true, false,false);
		listbox.setDialogTitle(USERS);
		listbox.setOnItemClickListener(listener_listbox);
		listbox.setOnClickListener(listener_listbox_ok);
		listbox.setListAdapter(adapter_users);
		
		listDialogBox = new ListDialogBox(activity);
		listDialogBox.setTitle(USERS);
		listDialogBox.setAdapter(adapter_users);
		listDialogBox.setOnClickListener(listener_listbox_ok);
		listDialogBox.setOnItemClickListener(listener_listbox);
	}
	
	private void initGroupusers(){
		adapter_groupusers = new GroupUsersAdapter(activity);
			
		// Both member views share one adapter and the same remove listener.
		listbox_groupusers = new ListBox(activity,true,false, false);
		listbox_groupusers.setListAdapter(adapter_groupusers);
		listbox_groupusers.setOnClickListener(listener_groupuser_remove);

		listDialogBox_members = new ListDialogBox(activity);
		listDialogBox_members.setTitle(USERS);
		listDialogBox_members.setAdapter(adapter_groupusers);
		listDialogBox_members.setOnClickListener(listener_groupuser_remove);
	}

	private OnClickListener listener_listbox_ok;
	
	private OnItemClickListener listener_listbox;

	private OnItemClickListener listener_editmessage;

	private OnClickListener listener_groupuser_remove;
}
