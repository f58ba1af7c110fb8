/*
 * Builds a chat screen in code and shows its message history from the local database. The screen
 * has a navigation bar with an attachment icon, a wallpaper image, a bottom toolbar with an edit
 * box and send button, and a pinned-header message list. `onCreate` binds the shared application,
 * database adapter and `SingleChat`. `onCreateView` builds the views and registers a broadcast
 * receiver, and `onActivityCreated` starts the first history load. History rows arrive as a
 * `Cursor` that the adapter swaps in on the UI thread, either from a background thread or
 * synchronously when a refresh broadcast arrives. Long-press options and the action-mode menu
 * route share, copy, note and task requests for the selected messages or files.
 */
package privalia.outputmessenger;

import adapters.ChoiceAdapter;
import adapters.MessageHistoryAdapter;
import adapters.SingleMessageAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import callbacks.ActivityListener;

import chats.DataInfo;
import chats.FileInfo;
import chats.MessageType;
import chats.SingleChat;

import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dialogbox.ListBox;

import dialogboxInterface.OnItemClickListener;

import general.EditMessageListener;
import general.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.util.StringUtils;

import panel.IconView;
import panel.Navigationbar;
import com.privalia.srimaxutility.popup.Popup.OnPopupListClickListener;
import panel.ParentLayout;
import com.privalia.srimaxutility.popup.Popup;
import com.privalia.srimaxutility.popup.PopupListView;

import userinterface.OMEditBox;
import userinterface.PinnedHeaderListView;

import com.privalia.srimaxutility.ActivityUtil;

import xmpp.OutputMessengerChatService;

public class Fragment_MyFragment extends ChatFragment implements View.OnClickListener,OnPopupListClickListener,EditMessageListener{	
	/**
	 * View IDs used by the `RelativeLayout` rules: the wallpaper and list sit `BELOW` `ID_NAVBAR`,
	 * the list sits `ABOVE` `ID_TOOLBAR`, and the edit box sits `LEFT_OF` `ID_SENDBUTTON`.
	 */
	private final short ID_NAVBAR=2,ID_EDITBOX=3,ID_TOOLBAR=4,ID_SENDBUTTON=5;
	private DataBaseAdapter dbAdapter=null;
	private OMEditBox editbox_message;
	private IconView iconview_attachment;
	private ViewSwitcher viewSwitcher;
	private ParentLayout parentlayout=null;
	private IconView icon_send;
	/**
	 * Shared scratch field; each init method assigns a new `LayoutParams` object before
	 * configuring and attaching it to a view.
	 */
	private RelativeLayout.LayoutParams params=null;
	private PopupListView popupattachments;
	private LinkedHashMap<String,Integer> item_attachments=null;
	private Intent intent_media=null;
	private File file_media=null;
	private PinnedHeaderListView msghistory;
	private Uri uri_media=null;
	private Navigationbar navbar;
	/**
	 * `cursor_message` is the cursor bound to the adapter; `cursor_temp` hands a freshly queried
	 * cursor from the background thread in `refreshBackground` to `runnable_changecursor`.
	 */
	private Cursor cursor_message=null,cursor_temp=null;
	private ListBox listbox_editoption;
	private ArrayList<String> items_editoption;
	private ChoiceAdapter choiceadapter;
	private SingleChat mychat=null;
	private Thread thread_refresh=null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activity=getActivity();
		activitylistener=(ActivityListener)activity;
		// With the instance retained across configuration changes, the fields set here survive,
		// while the activity references are refreshed in `onCreateView`.
		setRetainInstance(true);
		app=(MyApplication)activity.getApplication();
		dbAdapter=app.getDataBaseAdapter();
		resources=app.getResources();
		// `chat` and `mychat` refer to the same `SingleChat`, so writes through either are seen by
		// both.
		chat=mychat=(SingleChat)app.getMychat();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceStat) 
	{
		// Reassigned because a retained fragment can be attached to a new activity after a
		// configuration change.
		activity=getActivity();
		activitylistener=(ActivityListener)activity;
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("Message Refresh");
		intentFilter.addAction("Message Refresh not Scroll");
		intentFilter.addAction("StopRefresh");
		// Registered on every view creation and unregistered in `onDestroyView`, so the receiver
		// only acts while the view exists.
		app.registerMyReceiver(activity,receiver,intentFilter);
		parentlayout=new ParentLayout(activity);
		// The call order sets the drawing order: wallpaper is added before the list, so the list
		// draws over it. The list must exist before `initAdapter` attaches the adapter to it.
		initNavigationbar();
		initializeBackground();
		initializeToolbar();
		initListView(inflater);
		initAdapter();
		initPopupAttachments();
		initMessageEditList();
		return parentlayout;		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		// Loads the history asynchronously; until the cursor arrives, the adapter shows nothing.
		refreshBackground();
		mychat.setActiveChat(true);
		// Marks this chat as the active member; `onDestroyView` resets it to an empty string.
		app.setActiveMember(mychat.getChatId());
		// Pending shared files take precedence over shared text. The files open in the preview
		// after a 500 ms delay and are then cleared so they open only once, while any pending text
		// stays in `app.selectedtext` untouched.
		if(app.selected_filePaths.size()!=0)
		{
			new Handler().postDelayed(new Runnable() 
			{				
				@Override
				public void run() 
				{
					openPreview(app.selected_filePaths,true);
					app.clearSelectedPath();
				}
			},500);
		}
		else if(!app.selectedtext.isEmpty())
		{
			editbox_message.setText(app.selectedtext);
			app.selectedtext="";
		}
		updateChatBackground();
		// `StringUtils.parseName` takes the user part of the XMPP address. If the application
		// already holds that id, the header switcher is put into its refresh state, the same state
		// `requestLog` enters.
		if(app.containsChatid(StringUtils.parseName(chat.getChatId())))
			startRefresh();
	}
	private void refreshBackground()
	{		
		// The thread sleeps 200 ms, then queries on its own thread. It queues the cursor swap and
		// then the scroll with `runOnUiThread`, so the UI thread runs them in that order and the
		// scroll sees the new row count.
		thread_refresh=new Thread()
		{
			public void run() 
			{
				try
				{					
					Thread.sleep(200);
				}catch(Exception e){}				
				cursor_temp=dbAdapter.getMessagesWithDistinctMessageid(mychat.getChatId());
				activity.runOnUiThread(runnable_changecursor);
				activity.runOnUiThread(runnable_scrolltobottom);				
			}
		};
		thread_refresh.start();
	}
	private Runnable runnable_scrolltobottom=new Runnable() 
	{		
		@Override
		public void run() 
		{
			try
			{
				// `setSelection` counts the header view as position 0. With 10 rows, positions run
				// 0 to 10, so `getCount()` (10) selects the last row. Any exception is printed and
				// ignored.
				msghistory.setSelection(adapter_msg.getCount());
			}catch(Exception e){e.printStackTrace();}
		}
	};
	private Runnable runnable_changecursor=new Runnable() 
	{		
		@Override
		public void run() 
		{
			// The previous cursor is closed before the field is replaced and handed to the
			// adapter.
			if(cursor_message!=null)
			{
				cursor_message.close();
			}
			// `setTopMessageId` must run after this assignment because it reads `cursor_message`.
			cursor_message=cursor_temp;
			setTopMessageId();
			adapter_msg.changeCursor(cursor_message);
		}
	};
	@Override
	public void onResume() 
	{
		super.onResume();
		// Marks the chat read locally, then reports the displayed status and resends pending local
		// messages. A failure in either is printed and does not interrupt the resume.
		app.updateUnreadToRead(chat.getChatId());
		try 
		{
			chat.sendDisplayedStatus();
			chat.retryPendingLocalMessages();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private void refresh()
	{
		// Queries synchronously on the calling thread; the receiver uses this path, while the
		// initial load uses the threaded `refreshBackground`.
		cursor_message=dbAdapter.getMessagesWithDistinctMessageid(mychat.getChatId());
		setTopMessageId();
		adapter_msg.changeCursor(cursor_message);
	}
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		try 
		{
			// An unregister failure is swallowed so the rest of the teardown still runs.
			activity.unregisterReceiver(receiver);
		}catch(Exception e) {}
		mychat.setActiveChat(false);
		app.setActiveMember("");
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();		
	}
	@Override
	public void onClick(View view) 
	{
		if(view==iconview_attachment)
		{
			popupattachments.show(view);
		}
		else if(view==icon_send)
		{
			sendMessage();
		}
	}
	private void sendMessage()
	{
		// The text is captured in a final local before the box is cleared, so the posted runnable
		// still sends the typed message. Empty text sends nothing.
		final String typedmessage=editbox_message.getText().toString();
		// When the chat service is bound, it sends the message; otherwise `chat.sendMessage` is
		// posted through `Util.postRunnable` with a zero delay instead of running inside the click
		// handler.
		if(chatservice!=null && !typedmessage.isEmpty())
		{
			chatservice.sendMessage(chat,typedmessage);			
			editbox_message.setText("");
		}else if(!typedmessage.isEmpty())
		{
			Util.postRunnable(new Runnable() 
			{				
				@Override
				public void run() 
				{
					chat.sendMessage(typedmessage);
				}
			},0);
			editbox_message.setText("");
		}
	}
	@Override
	public void onPopupItemClick(Popup popup, short position, String item_text) 
	{
		// The first four labels are matched ignoring case; `PHOTOS` is matched exactly.
		if(item_text.equalsIgnoreCase(SENDFILE))
		{
			activitylistener.open(app.openFilePicker(), app.fileChooserRequestCode());
		}else if(item_text.equalsIgnoreCase(TAKE_PHOTO))
		{
			intent_media=app.getCameraIntent();
			// The photo file is named in the application's picture path before the camera starts.
			// Its URI is passed as `EXTRA_OUTPUT` with a write grant so the camera app can write
			// there.
			file_media=new File(app.getPicturePath(),Media.getMediaName(Media.MediaType.IMAGE));
			uri_media=app.fileUri(file_media);
			intent_media.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent_media.putExtra(MediaStore.EXTRA_OUTPUT,uri_media);
			// The path is stored in the application so the result for request code 200 can find
			// the captured file.
			app.setTakePhotoPath(file_media.getPath());
			activitylistener.open(intent_media,(short)200);
		}else if(item_text.equalsIgnoreCase(TAKE_VIDEO))
		{
			intent_media=app.getVideoIntent();
			activitylistener.open(intent_media,app.mediaRequestCode());
		}else if(item_text.equalsIgnoreCase(DOODLE))
		{
			showScribblePad();
		}else if(item_text.equals(PHOTOS))
		{
			showMultiPhotoPicker();
		}
	}
	private void initNavigationbar()
	{
		navbar=new Navigationbar(activity);
		navbar.setTitle(resources.getString(R.string.my_view));
		navbar.setId(ID_NAVBAR);
		parentlayout.addView(navbar);
		// The dimension is in pixels and cast to `short`; it sets the attachment icon's width,
		// pinned to the bar's right edge.
		short size=(short)resources.getDimension(R.dimen.navigationbar_buttons_width);
		params=new RelativeLayout.LayoutParams(size, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconview_attachment=new IconView(activity, R.drawable.icon_attachment);
		iconview_attachment.setLayoutParams(params);
		iconview_attachment.setOnClickListener(this);
		navbar.addView(iconview_attachment);
	}
	private void initializeBackground()
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
		imgview_wallpaper=new ImageView(activity);
		imgview_wallpaper.setLayoutParams(params);
		// `MATRIX` draws the image through the view's image matrix instead of fitting it to the
		// bounds.
		imgview_wallpaper.setScaleType(ImageView.ScaleType.MATRIX);
		parentlayout.addView(imgview_wallpaper);
	}
	private void initializeToolbar()
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		short dimens=(short)resources.getDimension(R.dimen.value_5);
		short dimenss=(short)resources.getDimension(R.dimen.value_8);
		RelativeLayout toolbar_layout=new RelativeLayout(activity);
		toolbar_layout.setMinimumHeight((short)resources.getDimension(R.dimen.value_45));
		toolbar_layout.setLayoutParams(params);
		toolbar_layout.setId(ID_TOOLBAR);
		toolbar_layout.setBackgroundColor(ContextCompat.getColor(activity,R.color.chat_toolbar_bgcolor));		
		// The same 8-unit dimension pads all four sides; the minimum height keeps the bar from
		// collapsing below the 45-unit dimension.
		toolbar_layout.setPadding(dimenss, dimenss, dimenss, dimenss);
		parentlayout.addView(toolbar_layout);
		//send button start
		short sendsize=(short)resources.getDimension(R.dimen.value_40);
		params=new RelativeLayout.LayoutParams(sendsize,sendsize);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_END);
		icon_send=new IconView(activity, R.drawable.icon_send);
		icon_send.setId(ID_SENDBUTTON);
		icon_send.setLayoutParams(params);
		icon_send.setOnClickListener(this);
		icon_send.setBackgroundResource(R.drawable.ripple_button_effect);
		icon_send.setOnClickListener(this);
		toolbar_layout.addView(icon_send);
		// end of send button
		//Edittext start
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The edit box fills the width left of the send button, with a `value_5` gap on its right.
		params.addRule(RelativeLayout.LEFT_OF,ID_SENDBUTTON);
		params.rightMargin=dimens;
		editbox_message=new OMEditBox(activity);
		editbox_message.setBackgroundResource(0);
		editbox_message.setLayoutParams(params);
		editbox_message.setMaxHeight((short)resources.getDimension(R.dimen.edittext_height));		
		// A multi-line text field that capitalises the start of each sentence.
		editbox_message.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                							EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES |
                							EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
		editbox_message.setId(ID_EDITBOX);
		editbox_message.setHintTextColor(resources.getColor(R.color.hintTextColor));
		editbox_message.setHint(resources.getString(R.string.type_a_message));
		toolbar_layout.addView(editbox_message);
		//Edittext end
	}	
	private void initListView(LayoutInflater inflater)
	{
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
		params.addRule(RelativeLayout.ABOVE, ID_TOOLBAR);
		// Inflated without a parent, so the layout params are set by hand before the list is added
		// to `parentlayout`.
		msghistory=(PinnedHeaderListView)inflater.inflate(R.layout.listview_pull_to_refresh, null);
		msghistory.setCacheColorHint(0);
		msghistory.setLayoutParams(params);
		msghistory.setDividerHeight(0);
		msghistory.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);		
		msghistory.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// State 1 is `SCROLL_STATE_TOUCH_SCROLL`, so the keyboard hides as soon as the
				// user starts dragging the history.
				if(scrollState==1)
					ActivityUtil.hideKeyboard(activity);
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
			{
				try
				{
					// The pinned header is recomputed for the first visible position on every
					// scroll event; failures are ignored.
					msghistory.configureHeaderView(msghistory.getFirstVisiblePosition());
				}catch(Exception e) {}
			}
		});
		LinearLayout headerview=(LinearLayout)inflater.inflate(R.layout.headerview, null);
		viewSwitcher=(ViewSwitcher)headerview.findViewById(R.id.hdrview_switcher);
		// The switcher's first child acts as the button that asks the server for older history.
		viewSwitcher.getChildAt(0).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				requestLog();
			}
		});
		// The header is added here, before `initAdapter` calls `setAdapter`. Older Android
		// releases accept header views only before an adapter is set.
		msghistory.addHeaderView(headerview);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(short)resources.getDimension(R.dimen.header_size));
		View header=inflater.inflate(R.layout.header,null);
		header.setLayoutParams(params);
		msghistory.setPinnedHeaderView(header);
		parentlayout.addView(msghistory);
	}
	private void initAdapter()
	{
		// Created with a null cursor; rows appear once `runnable_changecursor` or `refresh`
		// supplies one.
		adapter_msg=new SingleMessageAdapter(activity,null,false);
		adapter_msg.setChat(mychat);
		adapter_msg.setGeneralListener(this);
		adapter_msg.msgCallback=this;
		msghistory.setAdapter(adapter_msg);
	}
	private void initPopupAttachments()
	{
		popupattachments=new PopupListView(activity,null);
		popupattachments.setOnPopupListClickListener(this);
		// `LinkedHashMap` keeps insertion order, so the popup lists the items in the order they
		// are put.
		item_attachments=new LinkedHashMap<String, Integer>();
		item_attachments.put(PHOTOS,R.drawable.icon_picture);
		item_attachments.put(SENDFILE, R.drawable.icon_document);
		item_attachments.put(TAKE_PHOTO, R.drawable.icon_camera);
		item_attachments.put(TAKE_VIDEO, R.drawable.icon_video);
		item_attachments.put(DOODLE, R.drawable.icon_picture);
		popupattachments.setItems(item_attachments);
	}
	private void initMessageEditList()
	{
		listbox_editoption=new ListBox(activity, false, false);
		listbox_editoption.setOnItemClickListener(listener_editmessage);		
		// This list is cleared and refilled by the show methods before each
		// `listbox_editoption.show()`.
		items_editoption=new ArrayList<String>();
		items_editoption.add(MESSAGE_SHARE);
		choiceadapter=new ChoiceAdapter(activity,items_editoption);
		listbox_editoption.setListAdapter(choiceadapter);		
	}
	private OnItemClickListener listener_editmessage=new OnItemClickListener() 
	{
		private TextView txtview=null;
		@Override
		public void onListItemClick(AdapterView<?> adapterview, View view,int position, long id) 
		{
			listbox_editoption.dismiss();
			// The action is chosen by comparing the clicked row's label with the option constants.
			txtview=(TextView)view;
			String text=txtview.getText().toString();
			if(text.equals(MESSAGE_SHARE))
			{
				// Share sends the selected file when a file is selected, otherwise the selected
				// message text. Text passes through `clearSymbol` before it is shared, copied or
				// noted.
				if(adapter_msg.isFileSelected())
					shareFile(adapter_msg.getSelectedFileInfo().file);
				else
					shareTextMessage(app.clearSymbol(adapter_msg.getSelectedMessageInfo().getMessage()));
			}
			else if(text.equals(COPY_DESCRIPTION))
			{
				adapter_msg.copyMessage(adapter_msg.getSelectedFileInfo().fdescription);				
			}
			else if(text.equals(MESSAGE_COPY))
			{
				String msg=adapter_msg.getSelectedMessageInfo().getMessage();
				app.copyTextToClipboard(app.clearSymbol(msg));
				ActivityUtil.showToast(activity, resources.getString(R.string.message_copied));
			}
			else if(text.equals(MESSAGE_NOTE))
			{
				String msg=adapter_msg.getSelectedMessageInfo().getMessage();
				makeNote(app.clearSymbol(msg));
			}
		}
	};
	public void setChatService(OutputMessengerChatService chatservice)
	{
		this.chatservice=chatservice;
	}
	private void showCopyAndShare()
	{
		// Every plain-message variant (`showAll`, `showCopyOnly`, `showCopyAndRemove`) offers the
		// same three options: share, copy and note.
		items_editoption.clear();
		items_editoption.add(MESSAGE_SHARE);
		items_editoption.add(MESSAGE_COPY);
		items_editoption.add(MESSAGE_NOTE);
		listbox_editoption.show();
	}
	@Override
	public void showAll()
	{		
		showCopyAndShare();
	}
	@Override
	public void showCopyOnly() 
	{		
		showCopyAndShare();
	}
	@Override
	public void showCopyAndRemove()
	{
		showCopyAndShare();
	}
	@Override
	public void showFileOptions(boolean isProgressVisible)
	{
		items_editoption.clear();
		items_editoption.add(MESSAGE_SHARE);
		// Copy description is offered only when the selected file has a valid description.
		if(adapter_msg.getSelectedFileInfo().isFdescriptionValid())
			items_editoption.add(COPY_DESCRIPTION);
		listbox_editoption.show();
	}
	private void showCopyAndShareActionMenu()
	{
		// For message selections, menu items 1, 5, 6 and 9 are shown and the other eight are
		// hidden.
		action_menu.getItem(0).setVisible(false);
		action_menu.getItem(1).setVisible(true);
		action_menu.getItem(2).setVisible(false);
		action_menu.getItem(3).setVisible(false);
		action_menu.getItem(4).setVisible(false);
		action_menu.getItem(5).setVisible(true);
		action_menu.getItem(6).setVisible(true);
		action_menu.getItem(7).setVisible(false);
		action_menu.getItem(8).setVisible(false);
		action_menu.getItem(9).setVisible(true);
		action_menu.getItem(10).setVisible(false);
		action_menu.getItem(11).setVisible(false);
	}
	@Override
	public void showAllActionMenu() 
	{		
		showCopyAndShareActionMenu();
	}
	@Override
	public void showCopyActionMenu() 
	{
		showCopyAndShareActionMenu();
	}
	@Override
	public void showCopyAndRemoveActionMenu() 
	{
		showCopyAndShareActionMenu();
	}
	@Override
	public void showFileActionMenu()
	{
		// The cast requires the single selected item to be a `FileInfo`. Only items 5 and 8 can
		// show, and item 8 only with a valid description.
		boolean isFdescriptionValid=((FileInfo)adapter_msg.getDataInfoIfOnlyOne()).isFdescriptionValid();
		action_menu.getItem(0).setVisible(false);
		action_menu.getItem(1).setVisible(false);
		action_menu.getItem(2).setVisible(false);
		action_menu.getItem(3).setVisible(false);
		action_menu.getItem(4).setVisible(false);
		action_menu.getItem(5).setVisible(true);
		action_menu.getItem(6).setVisible(false);
		action_menu.getItem(7).setVisible(false);
		action_menu.getItem(8).setVisible(isFdescriptionValid);
		action_menu.getItem(9).setVisible(false);
		action_menu.getItem(10).setVisible(false);
		action_menu.getItem(11).setVisible(false);
	}
	@Override
	public PinnedHeaderListView getMessageHistoryListView()
	{
		return msghistory;
	}
	@Override
	public boolean onActionItemClicked(ActionMode actionmode,MenuItem menuitem) 
	{
		int itemid=menuitem.getItemId();		
		if(itemid==R.id.menu_messagetoolbar_copy)		
		{			
			adapter_msg.copySelectedMessage();
		}
		else if(itemid==R.id.menu_messagetoolbar_saveasnotes)
		{
			makeNote(adapter_msg.getSelectedMessages());
		}
		else if(itemid==R.id.menu_messagetoolbar_share)
		{			
			// A message-only selection is shared as text; any other selection is shared as files.
			if(adapter_msg.identifyMessageSelection()==MessageHistoryAdapter.MessageSelection.Message_Only)
			{
				shareTextMessage(adapter_msg.getSelectedMessages());				
			}
			else
			{
				shareFile(adapter_msg.getSelectedFiles());
			}
		}
		else if(itemid==R.id.menu_messagetoolbar_copycaption)
		{
			adapter_msg.copyMessage(((FileInfo)adapter_msg.getDataInfoIfOnlyOne()).fdescription);
		}
		else if(itemid==R.id.menu_messagetoolbar_createastask)
		{
			makeTask(adapter_msg.getDataInfoIfOnlyOne().castToMessageInfo());
		}
		// Every handled or unhandled item closes the action menu, and `true` marks the click as
		// consumed.
		hideMessageActionMenu();
		return true;
	}
	private void scrollToBottom()
	{
		msghistory.post(runnable_scrolltobottom);		
	}
	private void requestLog()
	{
		// The header switches to its refresh state only when the chat accepts the request;
		// otherwise a not-connected message is shown.
		if(chat.requestLog())
		{
			startRefresh();
		}
		else
		{
			showInfoMessage(resources.getString(R.string.not_connected_to_server));
		}
	}	
	private void startRefresh()
	{		
		viewSwitcher.showNext();
	}
	private void stopRefresh() 
	{		
		viewSwitcher.showPrevious();
		// Restores the switcher's first child and clears the adapter's header data before the
		// reload.
		adapter_msg.clearHeaders();
	}
	private void changeCursorAndScrollToIndex()
	{
		// The counts are taken before and after `refresh`. If 30 rows grow to 50, list position 20
		// is selected, so the view lands near the earlier first message instead of jumping to the
		// top.
		final short oldMessageCount;
		if(cursor_message!=null)
			oldMessageCount=(short)cursor_message.getCount();
		else
			oldMessageCount=0;
		refresh();
		final short newMessageCount=(short)cursor_message.getCount();
		if(newMessageCount>oldMessageCount)
		{
			final short index=(short)(newMessageCount-oldMessageCount);
			msghistory.post(new Runnable() 
			{				
				@Override
				public void run() 
				{
					msghistory.setSelection(index);					
				}
			});		
		}
	}
	private void setTopMessageId()
	{
		// An empty cursor resets `topmsgid` to an empty string. Otherwise `moveToNext` runs before
		// the first check, so rows are examined from the second onward, and the first non-HEADER
		// row's `messageid` is stored. If no such row exists, `topmsgid` keeps its old value.
		if(cursor_message.moveToFirst())
		{	
			while(cursor_message.moveToNext())
			{
				if(MessageType.fromValue(cursor_message.getShort(cursor_message.getColumnIndex("messagetype")))!=MessageType.HEADER)
				{
					chat.topmsgid=cursor_message.getString(cursor_message.getColumnIndex("messageid"));
					break;
				}
			}
		}
		else
			mychat.topmsgid="";
	}
	@Override
	public void openChat(String chatid) 
	{
		//Nothing to do
	}
	private BroadcastReceiver receiver=new BroadcastReceiver() 
	{
		private String action=null;
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			action=intent.getAction();
			// "Message Refresh" reloads and scrolls to the newest message, "Message Refresh not
			// Scroll" only reloads, and "StopRefresh" ends the history request and keeps the
			// reading position.
			if(action.equals("Message Refresh"))
			{
				refresh();
				scrollToBottom();
			}
			else if(action.equals("Message Refresh not Scroll"))
			{
				refresh();
			}
			else
			{
				switch(action)
				{
					case "StopRefresh":
						stopRefresh();
						changeCursorAndScrollToIndex();
					break;
				}
			}
		}
	};
	@Override
	protected RelativeLayout getBottomInsetView()
	{
		// The whole parent layout serves as the view that receives the bottom inset.
		return parentlayout;
	}
	@Override
	protected void setEnableForceSCrollToEnd(boolean enable) 
	{
		//do nothing		
	}

	//Swipe to reply is not supported here, hence blank
	@Override
	public void swipeToReply(DataInfo dataInfo)
	{

	}

}
