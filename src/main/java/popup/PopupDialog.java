/*
 * Shows incoming chat messages in a floating dialog, one message per ViewPager page with the
 * newest at index 0, and lets the user reply, close, or jump to the main list screen. Messages
 * arrive through a broadcast receiver that is registered when the dialog shows and unregistered
 * when it is dismissed. Each page is a TextView whose tag holds its PopupMessage, and page lookup,
 * header filling and read tracking all read that tag. setCurrentView keeps the header, the
 * position counter and the reply box in step with the selected page. The proChange flag records
 * whether the user has dragged the pager or sent a reply; it stops automatic scrolling back to the
 * first page and decides which messages are marked read and reported as displayed on close.
 */
package popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import chats.Chat;
import chats.ChatType;
import chats.MessageType;

import com.privalia.outputobo.R;

import dialogbox.ParentDialog;

import java.util.ArrayList;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import privalia.outputmessenger.Activity_list;
import privalia.outputmessenger.MyApplication;

import xmpp.SCMessageHandler;

public class PopupDialog extends ParentDialog implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * View ids used by the RelativeLayout rules below. Siblings placed relative to one another
	 * need distinct ids, so a new positioned child needs a new value here.
	 */
	private final short ID_NAVBAR = 2, ID_BOTTOMBAR = 3, ID_EDITBOX = 4,
			ID_SENDBUTTON = 5, ID_FRAME = 6, ID_MSGCOUNT = 7;
	/**
	 * Page cap. When the count equals this value as a page is added, the last page is removed
	 * first. New pages go in at index 0, so the last page is the oldest.
	 */
	private final short MAX_MESSAGE = 50;
	private MyApplication app = null;

	private RelativeLayout contentview = null;
	private ParentLayout parentlayout = null;
	private RelativeLayout.LayoutParams params = null;

	/**
	 * Starts at 0. It becomes 1 once the user drags the pager or sends a reply, and 2 after
	 * scrollToFirst moves the pager itself. Only the value 1 blocks scrollToFirst, makes
	 * onPageSelected mark messages read, and enables the multi-page branch of
	 * clearNotifcationAndStatus.
	 */
	private int proChange = 0;
	/**
	 * Set by the VIEW button and by the dismiss broadcast. When it is true, destroyPopup leaves
	 * notifications and read status untouched.
	 */
	private boolean viewClicked = false;
	/**
	 * Message, view and index of the page last passed to setCurrentView. sendMessage replies to
	 * this message and removes this view.
	 */
	private PopupMessage current_pMsg = null;
	private View currentView = null;
	private short currentIndex = 0;
	/**
	 * Padding in pixels for every message page, read from resources once in the constructor.
	 */
	private short value_5;
	private Bitmap bmb_tmp = null;
	private Handler handler = null;
	private String typedMsg = null;
	/**
	 * Assigned in the constructor before initcontentview runs, because initEditbox colours the
	 * edit box with it.
	 */
	private int txtColor = 0;

	/** UI Variables **/
	private Navigationbar navbar = null;
	private ImageView imgview_profilePhoto = null;
	private TextView txtview_msgcount = null;
	private TextView txtview_close = null;
	private TextView txtview_view = null;
	private EditText editbox = null;
	private IconView icon_send = null;
	private ViewPager vPager = null;
	private PopupPagerAdapter popupAdapter = null;
	// -----------------------------------------------------------------

	/**
	 *
	 * @param context
	 * @param resource
	 */
	public PopupDialog(Context context, int resource) {
		super(context, resource);
		// Read before initcontentview on purpose, since building the edit box uses txtColor.
		txtColor = ContextCompat.getColor(context,R.color.util_textReadableColor);

		initcontentview();

		app = (MyApplication) context.getApplicationContext();

		value_5 = (short) resources.getDimension(privalia.outputmessenger.R.dimen.value_5);
		handler = new Handler();
		setContentView(contentview);
		setCanceledOnTouchOutside(true);

		setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The receiver is registered here and unregistered in destroyPopup, so broadcasts
				// are handled only while the dialog is showing.
				app.setPopupWindowOpen(true);

				IntentFilter filter = new IntentFilter();
				filter.addAction("Popup Message");
				filter.addAction("Popup Dismiss");
				filter.addAction("Popup Message Collection");
				app.registerMyReceiver(app, receiver, filter);
				// Fills the header from page 0. Any exception is swallowed so showing the dialog
				// still completes.
				try {
					setCurrentView(0);
				} catch (Exception e) {
				}
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// CLOSE, tapping outside, VIEW, the dismiss broadcast and a reply on the last page
				// all end in dismissal and reach destroyPopup through this listener.
				destroyPopup();
			}
		});
	}

	// ---------------------------UI Utilities----------------------------
	private void fillDetail(PopupMessage pMsg) {
		// Sets the header for one message: the title, then a picture chosen by chat kind.
		navbar.setTitle(pMsg.getPopupTitle()); // Title
		// Single chats and announcements show the bitmap cached under the jabber id, scaled
		// according to its height. Rooms get a fixed room icon. Anything else gets the desk icon
		// or the group-chat icon, depending on app.isDeskChat.
		if (pMsg.isSingleChat() || pMsg.isAnnouncement()) { // Profile Photo
			bmb_tmp = app.getBitmapFromMemCache(pMsg.getJabberid());
			imgview_profilePhoto.setImageBitmap(bmb_tmp);
			imgview_profilePhoto.setScaleType(app.getScaleType(bmb_tmp.getHeight()));
		} else if (pMsg.isRoom()) {
			imgview_profilePhoto.setImageResource(privalia.outputmessenger.R.drawable.icon_chatroom_profile_white);
			imgview_profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			if (app.isDeskChat(pMsg.getChatid())) {
				imgview_profilePhoto.setImageResource(privalia.outputmessenger.R.drawable.icon_outputdesk);
			} else {
				imgview_profilePhoto.setImageResource(privalia.outputmessenger.R.drawable.icon_gc_white);
			}
			imgview_profilePhoto.setScaleType(ImageView.ScaleType.CENTER);
		}
	}

	/**
	 * Add Messages to popup
	 * 
	 * @param jabberid
	 * @param msg
	 * @param name
	 */
	// -------------------------------------------------------------
	public void addMessage(String jabberid, String msg, String name,
						   int chatType, String messageid, int messagetype,
						   String popupTitle) {
		// A null body becomes empty so that the length arithmetic for the spans below still works.
		if (msg == null)
			msg = "";
		// With 50 pages, index 49 (the oldest) is dropped before the new page goes in at index 0,
		// which keeps the count at 50. Errors are printed and the add continues.
		try {
			short count = (short) popupAdapter.getCount();
			if (count == MAX_MESSAGE) {
				popupAdapter.removeView(vPager, count - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A page that already has this message id is removed, so a repeated message replaces its
		// page instead of duplicating it.
		TextView oldTV = (TextView) getView(messageid);
		if (oldTV != null)
			popupAdapter.removeView(vPager, oldTV);

		// The chat type and message type arrive as ints from the broadcast and are turned into
		// enums here.
		PopupMessage pMsg = new PopupMessage(jabberid, msg, name,
				ChatType.fromValue(chatType), messageid,
				MessageType.fromValue((short) messagetype), popupTitle);
		TextView textview = new TextView(context);
		textview.setGravity(Gravity.CENTER);
		textview.setPadding(value_5, value_5, value_5, value_5);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(privalia.outputmessenger.R.dimen.chatmessagesize));
		textview.setTextColor(txtColor);
		// The tag links the page to its message. getView, setCurrentView and
		// clearNotifcationAndStatus all cast it back to PopupMessage.
		textview.setTag(pMsg);
		textview.setMovementMethod(new ScrollingMovementMethod());
		if (pMsg.isAnnouncement()) {
			// Announcements get a fixed coloured heading built from HTML and skip the span and
			// emotion handling.
			textview.setText(Html.fromHtml("<font color='#007fff'>Announcement</font><br/>" + msg));
		} else {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			if (pMsg.isFile()) {
				// File messages show the sender name and the text joined by a space, all in the
				// accent colour.
				msg = pMsg.getName() + " " + msg;
				ssb.append(msg);
				ssb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.colorAccent)), 0, msg.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// Group and room messages get a "name : " prefix of length len. For the name "Ann"
				// the prefix is "Ann : ", so len is 3 + 3 = 6 and the body span runs from 6 to 6 +
				// msg.length(). Other chats use len 0.
				short len = 0;
				if (pMsg.isGroupChat() || pMsg.isRoom()) {
					ssb.append(pMsg.getName() + " : ");
					len = (short) (pMsg.getName().length() + 3);
					ssb.setSpan(new ForegroundColorSpan(txtColor), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				ssb.append(msg);
				ssb.setSpan(new ForegroundColorSpan(txtColor), len, len + msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The finished span text is passed to app.emotion before it is set on the page.
				app.emotion(ssb);
			}
			textview.setText(ssb);
		}

		// Inserting at index 0 makes the newest message the first page.
		popupAdapter.addView(textview, 0);
		popupAdapter.notifyDataSetChanged();
		// ---------------------------------------------------------
		if (popupAdapter.getCount() == 1) {
			// With a single page there is nothing to scroll to, so the header, counter and input
			// are set directly. Otherwise scrollToFirst brings the new page into view, unless the
			// user has taken over the pager.
			setCurrentView(0);
		} else {
			scrollToFirst();
		}
	}

	/**
	 * Builds a page the same way as the public overload, but from a ready PopupMessage, and
	 * colours the group prefix with the accent colour instead of txtColor. It does not change the
	 * current page or scroll; addMessages scrolls once for the whole batch.
	 */
	private void addMessage(PopupMessage pMsg) {
		try {
			// Same 50-page cap as the public overload: at the limit the last, oldest page is
			// removed first.
			int count = (short) popupAdapter.getCount();
			if (count == MAX_MESSAGE) {
				popupAdapter.removeView(vPager, count - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Replaces any page that has the same message id.
		TextView oldTV = (TextView) getView(pMsg.getMessageid());
		if (oldTV != null)
			popupAdapter.removeView(vPager, oldTV);

		TextView textview = new TextView(context);
		textview.setGravity(Gravity.CENTER);
		textview.setPadding(value_5, value_5, value_5, value_5);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(privalia.outputmessenger.R.dimen.chatmessagesize));
		textview.setTextColor(txtColor);
		textview.setTag(pMsg);
		textview.setMovementMethod(new ScrollingMovementMethod());
		if (pMsg.isAnnouncement()) {
			textview.setText(Html.fromHtml(
					"<font color='#007fff'>Announcement</font><br/>"
							+ pMsg.getMessage()));
		} else {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The file, group and room cases mirror the public overload, using the body stored in
			// the message.
			String body = pMsg.getMessage();
			if (pMsg.isFile()) {
				body = pMsg.getName() + " " + body;
				ssb.append(body);
				ssb.setSpan(new ForegroundColorSpan(
								resources.getColor(R.color.colorAccent)), 0,
						body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				short len = 0;
				if (pMsg.isGroupChat() || pMsg.isRoom()) {
					ssb.append(pMsg.getName() + " : ");
					len = (short) (pMsg.getName().length() + 3);
					ssb.setSpan(new ForegroundColorSpan(
									resources.getColor(R.color.colorAccent)), 0, len,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				ssb.append(body);
				ssb.setSpan(new ForegroundColorSpan(txtColor), len, len + body.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				app.emotion(ssb);
			}
			textview.setText(ssb);
		}
		// Newest page at index 0, as in the public overload.
		popupAdapter.addView(textview, 0);
		popupAdapter.notifyDataSetChanged();
	}

	/** Add Multiple View to viewpager **/
	// ================================================================================
	/**
	 * Add Messages to Popup
	 * 
	 * @param messageList
	 * @param scrollToFirst
	 */
	// --------------------------------------------------------------------------------
	protected void addMessages(ArrayList<PopupMessage> messageList,
							   boolean scrollToFirst) {
		// Each message is inserted at index 0, so the last element of the list ends up as the
		// first page. For example, [A, B, C] gives pages C, B, A.
		for (PopupMessage msg : messageList) {
			addMessage(msg);
		}

		// A single scroll after the whole batch, still subject to the proChange guard in
		// scrollToFirst.
		if (scrollToFirst)
			scrollToFirst();
	}

	// ================================================================================

	/**
	 * Remove view from popup
	 * 
	 * @param view
	 */
	// --------------------------------------------------------------------------------
	public void removeView(View view) {
		// pos is the index the adapter reports for the removed page. If that was the last page,
		// pos now equals the new count and steps back one: removing index 2 of 3 pages leaves a
		// count of 2 and selects index 1. Otherwise the page that slid into pos is selected, and
		// the header, counter and input follow it.
		int pos = popupAdapter.removeView(vPager, view);
		if (pos == popupAdapter.getCount())
			pos--;
		vPager.setCurrentItem(pos);
		setCurrentView(pos);
	}

	// --------------------------------------------------------------------------------
	private View getView(String messageid) {
		// Linear search over the pages, matching the message id in each tag; returns null when
		// nothing matches. Every page must carry a PopupMessage tag with a non-null id for the
		// cast and the equals call.
		ArrayList<View> viewList = popupAdapter.getAllViews();
		for (View v : viewList) {
			PopupMessage pMsg = (PopupMessage) v.getTag();
			if (pMsg.getMessageid().equals(messageid))
				return v;
		}
		return null;
	}

	// ================================================================================

	/**
	 * Set the view for current position
	 * 
	 * @param index
	 */
	// --------------------------------------------------------------------------------
	private void setCurrentView(int index) {
		// Records the selected page and refreshes everything that depends on it: the header
		// through fillDetail, the "position/count" counter (index 0 of 4 pages shows "1/4"), and
		// whether the reply box is visible.
		currentIndex = (short) index;
		currentView = popupAdapter.getView(index);
		current_pMsg = (PopupMessage) currentView.getTag();
		fillDetail(current_pMsg);
		updateUnreadMessage((index + 1) + "/" + popupAdapter.getCount());
		setVisiblityOfInputView();
	}

	// --------------------------------------------------------------------------------
	private void scrollToFirst() {

		// After the user has dragged or replied (proChange is 1), new messages no longer pull the
		// pager back to page 0.
		if (proChange == 1)
			return;

		// Runs 50 ms later on the pager's queue, after the caller has finished changing the
		// adapter. Setting proChange to 2 marks the move as automatic, so the onPageSelected call
		// it causes marks nothing read. Exceptions are swallowed.
		vPager.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					proChange = 2;
					vPager.setCurrentItem(0, true);
				} catch (Exception e) {
				}
			}
		}, 50L);
	}

	// --------------------------------------------------------------------------------

	/** Update unread messages now **/
	// ================================================================================
	private void updateUnreadMessage(String text) {
		// Sets the "position/count" text shown at the right of the navigation bar.
		txtview_msgcount.setText(text);
	}

	// --------------------------------------------------------------------------------
	private void hideInputView() {
		editbox.setVisibility(View.GONE);
		icon_send.setVisibility(View.GONE);
	}

	// --------------------------------------------------------------------------------
	private void showInputView() {
		editbox.setVisibility(View.VISIBLE);
		icon_send.setVisibility(View.VISIBLE);
	}

	// --------------------------------------------------------------------------------
	private void setVisiblityOfInputView() {
		// Announcements cannot be answered, so their pages hide the edit box and the send button.
		if (current_pMsg.isAnnouncement()) {
			hideInputView();
		} else {
			showInputView();
		}
	}

	/** Terminate the above utility functionalities **/
	// ================================================================================

	/**
	 * Mark the messages of the chat associated with the given popup message
	 * as read, if that chat exists
	 * 
	 * @param pMsg
	 */
	// --------------------------------------------------------------------------------
	private void changeMessageToRead(PopupMessage pMsg) {
		// The chat is found by chat id, and an unknown id is ignored. For a known chat, the unread
		// count is reset to 0 and the app updates it to read.
		Chat chat = app.chatusers.get(pMsg.getChatid());
		if (chat != null) {
			chat.setUnreadMessageCount((short) 0);
			app.updateUnreadToRead(chat.getChatId());
		}
	}

	// --------------------------------------------------------------------------------
	private void clearNotifcationAndStatus() {

		// Runs on dismiss unless viewClicked is set. With exactly one page, that page counts as
		// seen: notifications are cleared, a displayed status goes out for a single chat, and the
		// chat is marked read. current_pMsg is taken from page 0 if it was never set.
		if (popupAdapter.getCount() == 1) {
			app.clearAllNotification();

			if (current_pMsg == null) {
				View tmpView = popupAdapter.getAllViews().get(0);
				current_pMsg = (PopupMessage) tmpView.getTag();
			}
			if (current_pMsg.isSingleChat()) {
				app.getMessageHandler().sendDispalyedStatusToJabberid(current_pMsg.getJabberid());
			}
			changeMessageToRead(current_pMsg);

		} else if (proChange == 1) {
			// With several pages, this branch runs only after user interaction, and only pages
			// flagged by enableRead are handled. Without interaction nothing is cleared and the
			// notifications stay.
			app.clearAllNotification();

			// Holds the chat ids already handled, so each chat gets at most one displayed status
			// and one read update even when several pages belong to it.
			ArrayList<String> displayedList = new ArrayList<String>();
			SCMessageHandler msgHandler = app.getMessageHandler();
			ArrayList<View> viewList = popupAdapter.getAllViews();
			for (View v : viewList) {
				PopupMessage pMsg = (PopupMessage) v.getTag();
				if (!displayedList.contains(pMsg.getChatid()) && pMsg.isRead()) {
					if (pMsg.isSingleChat()) {
						msgHandler.sendDispalyedStatusToJabberid(pMsg.getJabberid());
					}
					changeMessageToRead(pMsg);
					displayedList.add(pMsg.getChatid());
				}
			}
		}
	}

	// --------------------------------------------------------------------------------
	private void showMainActivity() {
		// NEW_TASK allows the start from a non-Activity context. CLEAR_TOP clears any activities
		// stacked above an existing list screen in that task.
		Intent intent = new Intent(context, Activity_list.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	// --------------------------------------------------------------------------------
	private void close() {
		// Dismissing fires the dismiss listener, which runs destroyPopup.
		dismiss();
	}

	// --------------------------------------------------------------------------------
	private void closeAndOpenMain() {
		// After 100 ms the dialog is dismissed and then the list screen is started. The caller has
		// already set viewClicked, so destroyPopup skips clearing notifications.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				close();
				showMainActivity();
			}
		}, 100L);
	}

	// --------------------------------------------------------------------------------
	private void destroyPopup() {
		// Undoes what onShow set up: clears the open flag and unregisters the receiver.
		app.setPopupWindowOpen(false);
		app.unregisterReceiver(receiver);
		// Skipped when the user chose VIEW or a dismiss broadcast closed the popup.
		if (!viewClicked)
			clearNotifcationAndStatus();
	}

	// --------------------------------------------------------------------------------
	private void sendMessage() {
		// Empty text sends nothing, removes no page and only clears the box.
		typedMsg = editbox.getText().toString();
		if (!typedMsg.isEmpty()) {
			// The reply target is looked up by the current message's jabber id. If no chat
			// matches, nothing is sent, but the page is still closed or removed below.
			Chat chat = app.chatusers.get(current_pMsg.getJabberid());
			if (chat != null) {
				// Marking the message read and setting proChange to 1 stops automatic scrolling
				// and lets the multi-page branch of clearNotifcationAndStatus report this chat on
				// close.
				current_pMsg.enableRead();
				proChange = 1;
				chat.sendMessage(typedMsg);
			}

			// The answered page goes away: the dialog closes when it was the only page, otherwise
			// removeView selects a neighbouring page.
			if (popupAdapter.getCount() == 1) {
				close();
			} else {
				removeView(currentView);
			}
		}
		// The typed text and the box are cleared in every case.
		typedMsg = null;
		editbox.setText("");
	}

	// ================================================================================
	@Override
	public void onClick(View clickedView) {
		// The buttons are matched by identity against the views created in initBottombar and
		// initSendButton.
		if (clickedView == txtview_close) {
			close();
		} else if (clickedView == txtview_view) {
			// Set before closing so that destroyPopup leaves notifications and read status alone.
			viewClicked = true;
			closeAndOpenMain();
		} else if (clickedView == icon_send) {
			// The send is deferred by 50 ms through the handler rather than run inside the click.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendMessage();
				}
			}, 50L);
		}
	}

	// ------------------------Listener for ViewPage------------------------
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	// ================================================================================
	@Override
	public void onPageScrollStateChanged(int state) {
		// A drag marks user interaction. From then on scrollToFirst stops and selections count as
		// reads.
		if (ViewPager.SCROLL_STATE_DRAGGING == state) {
			proChange = 1;
		}
	}

	// --------------------------------------------------------------------------------
	@Override
	public void onPageSelected(int position) {
		setCurrentView(position);
		// Only user-driven selections mark messages read. Arriving at page 1 means the user swiped
		// off page 0, so that message is marked read too, along with the newly selected one.
		if (proChange == 1) {
			if ((position - 1) == 0) {
				PopupMessage pMsg = (PopupMessage) popupAdapter.getView(0).getTag();
				pMsg.enableRead();
			}
			current_pMsg.enableRead();
		}
	}

	// -----------------------------------------------------------------------------

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		// Holds the action only for the duration of one onReceive call and is reset at its end.
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {

			action = intent.getAction();
			if (action.equals("Popup Message")) {
				// "Popup Message" carries either a list of messages or the fields of a single one.
				// A missing chat type reads as -1, and a missing message type reads as MESSAGE's
				// ordinal.
				ArrayList<PopupMessage> pList = intent
						.getParcelableArrayListExtra("privalia.outputmessenger.popupmessagelist");
				if (pList != null) {
					addMessages(pList, true);
				} else {
					String jabberid = intent.getStringExtra("privalia.outputmessenger.jabberid");
					String msg = intent.getStringExtra("privalia.outputmessenger.msg");
					String name = intent.getStringExtra("privalia.outputmessenger.name");
					int chattype = intent.getIntExtra("privalia.outputmessenger.chattype", -1);
					String messageid = intent
							.getStringExtra("privalia.outputmessenger.messageid");
					int messageType = intent.getIntExtra(
							"privalia.outputmessenger.messagetype", MessageType.MESSAGE.ordinal());
					String popupTitle = intent
							.getStringExtra("privalia.outputmessenger.popuptitle");
					addMessage(jabberid, msg, name, chattype,
							messageid, messageType, popupTitle);
				}
			} else if (action.equals("Popup Dismiss")) {
				// Setting viewClicked makes destroyPopup skip clearing notifications and read
				// status for this close.
				viewClicked = true;
				close();
			} else if (action.equals("Popup Message Collection")) {
				// The collection action is always handled as a list and scrolls to the first page
				// afterwards.
				ArrayList<PopupMessage> messageList = intent
						.getParcelableArrayListExtra("privalia.outputmessenger.popupmessagelist");
				addMessages(messageList, true);
			}
			action = null;
		}
	};

	// ==============================================================================
	@Override
	protected void initcontentview() {

		// The outer layout wraps its content, has a translucent background and a minimum width
		// from resources. It holds a centred ParentLayout sized from fixed dp values.
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentview = new RelativeLayout(context);
		contentview.setLayoutParams(contentParams);
		contentview.setBackgroundColor(Color.parseColor("#80000000"));
		contentview.setMinimumWidth((short) resources
				.getDimension(privalia.outputmessenger.R.dimen.dialog_minimum_width));

		// dp converted to pixels by screen density; at density 2.0, 300 dp gives 600 px and 250 dp
		// gives 500 px.
		short min_width = (short) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources()
						.getDisplayMetrics());
		short min_height = (short) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources()
						.getDisplayMetrics());

		// The params field is reused by every init method, but each one creates a new object
		// before use, so no two views share this instance.
		params = new RelativeLayout.LayoutParams(min_width, min_height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		parentlayout = new ParentLayout(context);
		parentlayout.setLayoutParams(params);
		parentlayout.setBackgroundColor(ContextCompat.getColor(context, privalia.outputmessenger.R.color.chathistorybgcolor));

		// The pager's ABOVE rule names ID_EDITBOX before the edit box is added. RelativeLayout
		// resolves rules by id when it lays out its children, so this add order still works.
		initNavigationbar();
		initBottombar();
		initViewPager();
		initSendButton();
		initEditbox();

		contentview.addView(parentlayout);
	}

	// --------------------------------------------------------------------------------
	private void initNavigationbar() {
		// ID_NAVBAR lets the pager be placed below the bar.
		navbar = new Navigationbar(context);
		navbar.setId(ID_NAVBAR);
		parentlayout.addView(navbar);

		// ------------------Adding Frame----------------------
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = (int) resources
				.getDimension(privalia.outputmessenger.R.dimen.frame_leftmargin);
		// The inflated frame supplies the profile ImageView that fillDetail fills. ID_FRAME
		// anchors the title to its right.
		View frameview = View.inflate(context, privalia.outputmessenger.R.layout.frame, null);
		frameview.setId(ID_FRAME);
		frameview.setLayoutParams(params);
		navbar.addView(frameview);

		imgview_profilePhoto = (ImageView) frameview
				.findViewById(privalia.outputmessenger.R.id.profile_image);

		// ------------------Message Count----------------------
		short width = (short) resources
				.getDimension(privalia.outputmessenger.R.dimen.navigationbar_buttons_width);
		// Fixed-width counter pinned to the right edge. ID_MSGCOUNT bounds the title on its right.
		params = new RelativeLayout.LayoutParams(width,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		txtview_msgcount = new TextView(context);
		txtview_msgcount.setLayoutParams(params);
		txtview_msgcount.setId(ID_MSGCOUNT);
		txtview_msgcount.setGravity(Gravity.CENTER);
		txtview_msgcount.setTextColor(Color.WHITE);
		txtview_msgcount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(privalia.outputmessenger.R.dimen.chatmessagesize));
		navbar.addView(txtview_msgcount);

		// ----------------- Title ---------------------
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The title sits between the profile frame and the counter, vertically centred.
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, ID_FRAME);
		params.addRule(RelativeLayout.LEFT_OF, ID_MSGCOUNT);
		params.leftMargin = (short) resources.getDimension(privalia.outputmessenger.R.dimen.value_5);
		navbar.setTitleLayoutParams(params);
	}

	// --------------------------------------------------------------------------------
	private void initBottombar() {
		// The bar is pinned to the bottom. The edit box and the send button are placed above it
		// through ID_BOTTOMBAR.
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout bottombar = new LinearLayout(context);
		bottombar.setLayoutParams(params);
		bottombar.setId(ID_BOTTOMBAR);
		parentlayout.addView(bottombar);
		short w = (short) resources.getDimension(privalia.outputmessenger.R.dimen.dialog_button_height);
		// Width 0 with weight 1 splits the bar evenly between CLOSE and VIEW, and both buttons
		// share this params object.
		LinearLayout.LayoutParams txtviewParams = new LinearLayout.LayoutParams(
				0, w, 1.0f);
		// ------- Close Button -----------------
		txtview_close = new TextView(context);
		txtview_close
				.setBackgroundResource(privalia.outputmessenger.R.drawable.dialog_button_selector);
		txtview_close.setLayoutParams(txtviewParams);
		txtview_close.setText("CLOSE");
		txtview_close.setGravity(Gravity.CENTER);
		txtview_close.setOnClickListener(this);
		txtview_close.setTextColor(resources.getColor(R.color.colorAccent));
		bottombar.addView(txtview_close);

		// ------------View Button---------------
		txtview_view = new TextView(context);
		txtview_view.setBackgroundResource(privalia.outputmessenger.R.drawable.dialog_button_selector);
		txtview_view.setLayoutParams(txtviewParams);
		txtview_view.setOnClickListener(this);
		txtview_view.setGravity(Gravity.CENTER);
		txtview_view.setText("VIEW");
		txtview_view.setTextColor(resources.getColor(R.color.colorAccent));
		bottombar.addView(txtview_view);
	}

	// --------------------------------------------------------------------------------
	private void initViewPager() {
		// The pager fills the space between the navigation bar and the edit box.
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
		params.addRule(RelativeLayout.ABOVE, ID_EDITBOX);
		popupAdapter = new PopupPagerAdapter();
		vPager = new ViewPager(context);
		vPager.setLayoutParams(params);
		vPager.setAdapter(popupAdapter);
		// The dialog itself receives page events, which drive onPageSelected and
		// onPageScrollStateChanged.
		vPager.setOnPageChangeListener(this);
		parentlayout.addView(vPager);
	}

	// --------------------------------------------------------------------------------
	private void initSendButton() {

		// A square send button of value_40 on each side, at the right edge above the bottom bar.
		// ID_SENDBUTTON bounds the edit box's LEFT_OF rule.
		short minWH = (short) resources.getDimension(privalia.outputmessenger.R.dimen.value_40);
		params = new RelativeLayout.LayoutParams(minWH, minWH);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ABOVE, ID_BOTTOMBAR);
		params.rightMargin = (short) resources.getDimension(privalia.outputmessenger.R.dimen.value_5);
		icon_send = new IconView(context, Integer.valueOf(privalia.outputmessenger.R.drawable.icon_send));
		icon_send.setId(ID_SENDBUTTON);
		icon_send.setLayoutParams(params);
		icon_send.setOnClickListener(this);
		icon_send.setBackgroundResource(privalia.outputmessenger.R.drawable.selector_toolbar_views);
		parentlayout.addView(icon_send);
	}

	// --------------------------------------------------------------------------------
	private void initEditbox() {

		// The edit box spans from a small left margin to the send button and sits directly above
		// the bottom bar.
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, ID_BOTTOMBAR);
		params.addRule(RelativeLayout.LEFT_OF, ID_SENDBUTTON);
		params.leftMargin = (short) resources.getDimension(privalia.outputmessenger.R.dimen.value_5);
		editbox = new EditText(context);
		editbox.setBackgroundResource(privalia.outputmessenger.R.drawable.edit_text_holo_light);
		editbox.setLayoutParams(params);
		editbox.setId(ID_EDITBOX);
		editbox.setHint(resources.getString(privalia.outputmessenger.R.string.type_a_message));
		editbox.setTextColor(txtColor);
		editbox.setHintTextColor(resources.getColor(privalia.outputmessenger.R.color.hintTextColor));
		// The keyboard shows a Done action. Sending happens only through the send button's click.
		editbox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		parentlayout.addView(editbox);
	}
	// ----------------------------------------------------------------------
	// =========================UI Elements terminated=======================
}
