package privalia.outputmessenger;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import audio.AudioRecordBox;
import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import chats.ChatMode;
import chats.DataInfo;
import chats.FileInfo;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageType;
import chats.SingleChat;
import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import general.EditMessageListener;
import general.UserFormatUtils;
import java.util.LinkedHashMap;

import org.jivesoftware.smack.util.StringUtils;
import panel.IconView;
import panel.MessageIndicator;
import panel.Navigationbar;
import panel.OnPopupListClickListener;
import panel.PopupListView;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;
import xmpp.OutputMessengerChatService;
import xmpp.RoomAvatar;

/**
 * Chat screen for one conversation: a single chat, group, room or announcement. It shows the
 * title, photo and status line, the message history from the database, and the overflow menu, and
 * it starts the forward and edit screens.
 */
public class Fragment_Chat
        extends ChatFragment
        implements View.OnClickListener, View.OnKeyListener, OnPopupListClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, MessageListListener, EditMessageListener,
        AudioRecordBox.AudioRecordBoxListener, FragmentChatCallback {
    private String OFFLINE;

    private Navigationbar navbar;
    private IconView icon_schat;
    private InputMethodManager inputmanager;
    private String SEND_VIA_CHAT;
    private String CLOSE;
    private String OTRCHAT;
    private String CHAT_APPEARANCE;
    private String CLEAR;
    private String ANNOUNCEMENT;
    private String ONLINE;
    private String mode;
    private UserFormatUtils userformat;
    private String BUZZ;
    private String ADD_TO;
    private String NEW_POLL;
    private String PRESET_MESSAGES;
    private Bitmap bitmap_temp;
    private String ACKNOWLEDGEMENT;
    private Thread thread_refresh;
    private DataBaseAdapter dbAdapter;
    private MessageIndicator indicator_message;
    private View frame;
    private ImageView imageview_photo;
    private PopupListView popupview;
    private LinkedHashMap<String, Integer> popupitems;
    private EditTextMentions editbox_message;
    private PinnedHeaderListView listview_messagehistory;
    private Cursor cursor_message;
    private SpannableStringBuilder spnstring;
    private TextView textview_status;
    private ImageView imgViewUserLeave;
    private ImageView imgViewTClient;
    private TextView textview_sms;
    private ViewSwitcher switcher;

    /**
     * One selected item forwards its full details. Several selected items are sent as joined text
     * with the identity fields of the first item.
     */
    private void makeForward() {
        Intent intent = new Intent(activity, Activity_Forward.class);

        DataInfo dataInfoIfOnlyOne = adapter_msg.getDataInfoIfOnlyOne();
        if (dataInfoIfOnlyOne != null) {
            if (dataInfoIfOnlyOne.getDataType() == DataInfo.DataType.TYPE_FILE) {
                FileInfo fileInfo = dataInfoIfOnlyOne.castToFileInfo();
                // A file that is no longer on disk aborts the forward before any activity starts.
                if (!fileInfo.file.exists()) {
                    showInfoMessage("File not found");
                    return;
                }
                intent.putExtra("privalia.outputmessenger.file", true);
                intent.putExtra("privalia.outputmessenger.messageid", fileInfo.hash);
                intent.putExtra("privalia.outputmessenger.name", fileInfo.getFullName());
                intent.putExtra("privalia.outputmessenger.msg", fileInfo.file.getName());
                intent.putExtra("privalia.outputmessenger.time", fileInfo.date);
                // New random 5-character id for the forwarded copy.
                intent.putExtra("privalia.outputmessenger.fileid", StringUtils.randomString(5));
                intent.putExtra("privalia.outputmessenger.filepath", fileInfo.filepath);
                // Rooms and groups use the chat id. In a single chat, a file sent by you is keyed
                // by the peer's name part of the JID, and a received file by your own user id.
                intent.putExtra("privalia.outputmessenger.parentkey",
                        chat.isRoom() || chat.isGroupChat() ? chat.getChatId()
                                : fileInfo.isYou()
                                ? StringUtils.parseName(chat.getChatId())
                                : dbAdapter.myuserid);

                if (fileInfo.fdescription != null) {
                    intent.putExtra("privalia.outputmessenger.fdescription", fileInfo.fdescription);
                }

                // An existing forward hash takes priority, so forwarding a forwarded file keeps
                // the original file hash.
                if (fileInfo.forwardhash != null && !fileInfo.forwardhash.isEmpty()) {
                    intent.putExtra("privalia.outputmessenger.filehash", fileInfo.forwardhash);
                } else {
                    intent.putExtra("privalia.outputmessenger.filehash", fileInfo.hash);
                }
            } else {
                MessageInfo msginfo = dataInfoIfOnlyOne.castToMessageInfo();
                if (msginfo.getType() == MessageType.MESSAGE_DRIVE) {
                    intent.putExtra("privalia.outputmessenger.drivefile", true);
                    intent.putExtra("privalia.outputmessenger.filehash", msginfo.getMessageid());
                    intent.putExtra("privalia.outputmessenger.fileid", msginfo.fileid);
                    intent.putExtra("privalia.outputmessenger.msg", msginfo.getpMessage());
                } else {
                    intent.putExtra("privalia.outputmessenger.msg", app.clearSymbol(msginfo.getMessage()));
                }
                intent.putExtra("privalia.outputmessenger.file", false);
                intent.putExtra("privalia.outputmessenger.messageid", msginfo.getMessageid());
                intent.putExtra("privalia.outputmessenger.name", msginfo.getFullName());
                intent.putExtra("privalia.outputmessenger.time", msginfo.getTime());
            }
            intent.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
        } else {
            DataInfo firstDataInfo = adapter_msg.getFirstDataInfo();
            String selectedMessages = adapter_msg.getSelectedMessages();
            // The first selected item must be a message, because it is cast to MessageInfo for the
            // id, name and time.
            MessageInfo msginfo = firstDataInfo.castToMessageInfo();
            intent.putExtra("privalia.outputmessenger.file", false);
            intent.putExtra("privalia.outputmessenger.messageid", msginfo.getMessageid());
            intent.putExtra("privalia.outputmessenger.name", msginfo.getFullName());
            intent.putExtra("privalia.outputmessenger.msg", selectedMessages);
            intent.putExtra("privalia.outputmessenger.time", msginfo.getTime());
        }
        activity.startActivity(intent);
    }

    /**
     * Does nothing but show a toast unless the client is authenticated. A text message is removed
     * by sending an edit with an empty body, and a file by its hash. Exceptions are ignored.
     */
    private void removeMessage(DataInfo dinfo) {
        try {
            if (app.client != null && app.client.isAuthenticated()) {
                if (dinfo.getDataType() == DataInfo.DataType.TYPE_FILE) {
                    FileInfo fileinfo = dinfo.castToFileInfo();
                    chatservice.removeFile(chat, fileinfo.hash);
                } else {
                    MessageInfo msginfo = dinfo.castToMessageInfo();
                    chatservice.sendEditMessage(chat, "",
                            msginfo.getMessageid(),
                            msginfo.getpMessageid(),
                            msginfo.getForWardFileMessageId(),
                            msginfo);
                }
            } else {
                ActivityUtil.showToastMessageAsCenter(activity,
                        resources.getString(R.string.not_connected_to_server));
            }
        } catch (Exception e) {
        }
    }

    private void showEdit(DataInfo dinfo) {
        MessageInfo messageInfo = dinfo.castToMessageInfo();

        Bundle bundle = new Bundle();
        bundle.putString("privalia.outputmessenger.jabberid", chat.getChatId());
        bundle.putString("privalia.outputmessenger.editmessage", app.clearSymbol(messageInfo.getMessage()));
        bundle.putString("privalia.outputmessenger.editmessageid", messageInfo.getMessageid());
        bundle.putString("privalia.outputmessenger.pmessage", messageInfo.getpMessage());
        bundle.putString("privalia.outputmessenger.pmessageid", messageInfo.getpMessageid());
        bundle.putString("privalia.outputmessenger.pname", messageInfo.getpName());
        bundle.putLong("privalia.outputmessenger.ptime", messageInfo.getpTime());
        // The type is passed as its enum ordinal, so the receiving screen depends on MessageType
        // keeping the same constant order.
        bundle.putShort("privalia.outputmessenger.messagetype", (short) messageInfo.getType().ordinal());
        bundle.putBoolean("privalia.outputmessenger.drivefile", messageInfo.parentDrive);

        Intent intent = new Intent(activity, ActivityEdit.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private void deleteMessage(final DataInfo dinfo) {
        // Runs off the UI thread.
        new Thread() {
            @Override
            public void run() {
                MessageInfo minfo = dinfo.castToMessageInfo();
                chat.deleteMessage(minfo.getMessageid());
            }
        }.start();
    }

    private void hideKeyboard() {
        inputmanager.hideSoftInputFromWindow(editbox_message.getWindowToken(), 0);
    }

    private void startRefresh() {
        switcher.showNext();
    }

    /**
     * Must pair with startRefresh: the switcher only steps between its views with showNext and
     * showPrevious.
     */
    private void stopRefresh() {
        adapter_msg.clearHeaders();
        switcher.showPrevious();
    }

    protected void fillData(String searchString, long rowid) {
        Log.v("FragmentChat", "Fill Data ");
        // Marks the chat active and registers it as the active member before messages are loaded.
        chat.setActiveChat(true);
        app.setActiveMember(chat.getChatId());
        fillTitle();

        refresh(searchString, rowid);
    }

    private void fillTitle() {
        if (chat.getName() != null) {
            navbar.setTitle(chat.getName());
        } else {
            if (chat.isSingleChat()) {
                navbar.setTitle("Chat");
            } else if (chat.isAnnouncement()) {
                navbar.setTitle("Announcement");
            } else if (chat.isRoom()) {
                navbar.setTitle("Chat Room");
            } else if (chat.castToGroupChat().isRemoteServerSingleChat()) {
                navbar.setTitle(chat.castToGroupChat().getAnyMemberName());
            } else {
                navbar.setTitle("GroupChat");
            }
        }
    }

    private void fillOutputDeskPhoto() {
        imageview_photo
                .setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_outputdesk));
        imageview_photo.setScaleType(ImageView.ScaleType.CENTER);
    }

    private void fillRoomPhoto() {
        GroupChat groupChat = chat.castToGroupChat();
        RoomAvatar imageLoader = RoomAvatar.getSharedInstance();
        // On a cache miss, falls back to the bundled room icon.
        Bitmap bitmap = imageLoader.getBitmapFromCache(groupChat.getPhotoKey());
        if (bitmap == null) {
            imageview_photo
                    .setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_chatroom_profile_white));
            imageview_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageview_photo.setImageBitmap(bitmap);
            imageview_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    private void fillPhoto() {
        // Expects the memory cache to hold a bitmap for this chat id, because its height picks the
        // scale type.
        bitmap_temp = app.getBitmapFromMemCache(chat.getChatId());
        imageview_photo.setImageBitmap(bitmap_temp);
        imageview_photo.setScaleType(app.getScaleType(bitmap_temp.getHeight()));
    }

    private void fillStatus() {
        spnstring.clear();
        spnstring.clearSpans();
        imgViewTClient.setVisibility(View.GONE);
        // Only valid for single chats, because chat is cast to SingleChat throughout.
        SingleChat singlechat = (SingleChat) chat;
        boolean presenceType = ((SingleChat) chat).getPresenceType();
        mode = ((SingleChat) chat).getPresenceMode();
        if (mode == null) {
            mode = "";
        }
        // offset of the status icon: two leading characters when the network icon is shown
        int start = 2;
        if (presenceType) {
            int nid = ((SingleChat) chat).getNetworkid();
            if (app.showIpRangeIcons && nid != 0 && !userformat.isMobileMode(mode)) {
                // The network icon takes character 0 and a trailing space takes character 1, so
                // the status icon begins at 2.
                spnstring.append(" ");
                spnstring.setSpan(new ImageSpan(activity, userformat.getNidBitmapWhite(nid), ImageSpan.ALIGN_BASELINE),
                        0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spnstring.append(" ");
            } else {
                start = 0;
            }
            if (singlechat.istClient()) {
                imgViewTClient.setVisibility(View.VISIBLE);
            }
            if (mode.isEmpty()) {
                // Three leading spaces: the status icon covers start..start+2 and the text color
                // runs from start+2 to the end. For example, if ONLINE has 6 characters the string
                // is 9 long; with the network icon the icon spans 2..4 and the color spans 4..11.
                String string = "   " + ONLINE;
                spnstring.append(string);
                spnstring.setSpan(userformat.online_imagespan, start, (start + 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spnstring.setSpan(userformat.white_foregroundcolorspan, (start + 2), (string.length() + start),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (userformat.isMobileMode(mode)) {
                String string = "   " + ONLINE;
                spnstring.append(string);
                spnstring.setSpan(userformat.white_foregroundcolorspan, (start + 2), (string.length() + start),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spnstring.setSpan(userformat.status_mobileonlinespan, start, (start + 2),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String string = "   " + userformat.getString(mode);
                spnstring.append(string);
                spnstring.setSpan(userformat.status_imagespan, start, (start + 2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spnstring.setSpan(userformat.status_foregroundcolorspan, (start + 2), (string.length() + start),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            String string = "   " + OFFLINE;
            spnstring.append(string);
            if (userformat.isMobileMode(mode)) {
                spnstring.setSpan(userformat.status_mobilespan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spnstring.setSpan(userformat.offline_imagespan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spnstring.setSpan(new ForegroundColorSpan(UserFormatUtils.COLOR_STATUS_OFFLINE), 2, string.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textview_status.setText(spnstring);
        // The status refresh also reapplies chat or SMS mode, which rebuilds the menu items.
        if (((SingleChat) chat).getChatMode() == ChatMode.CHAT) {
            modeChat();
        } else {
            modeSms();
        }
    }

    private void fillUserLeave() {
        try {
            SingleChat singlechat = (SingleChat) chat;
            // Any failure, including a chat that is not a SingleChat, hides the leave icon.
            switch (singlechat.getLeaveWhen()) {
                case Today:
                    imgViewUserLeave.setVisibility(View.VISIBLE);
                    imgViewUserLeave.setImageResource(R.drawable.icon_chat_leave_today);
                    break;
                case Tomorrow:
                    imgViewUserLeave.setVisibility(View.VISIBLE);
                    imgViewUserLeave.setImageResource(R.drawable.icon_chat_leave_tomorrow);
                    break;
                default:
                    imgViewUserLeave.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            imgViewUserLeave.setVisibility(View.GONE);
        }
    }

    private void showTyping() {
        SpannableStringBuilder spanstring = new SpannableStringBuilder(chat.getTypingMessage());
        spanstring.setSpan(new ForegroundColorSpan(Color.WHITE), 0, chat.getTypingMessage().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textview_status.setText(spanstring);
    }

    /**
     * Stores the secure-chat flag. The overload without arguments only syncs the icon with
     * chat.isSecuredChat().
     */
    private void secureMode(boolean secure) {
        ((SingleChat) chat).setSecureChatEnabled(secure);
    }

    private void secureMode() {
        if (chat.isSecuredChat()) {
            icon_schat.setVisibility(View.VISIBLE);
        } else {
            icon_schat.setVisibility(View.GONE);
        }
    }

    private void modeSms() {
        ((SingleChat) chat).setChatMode(ChatMode.SMS);
        editbox_message.setHint("Type an SMS here");
        textview_sms.setVisibility(View.VISIBLE);
        textview_sms.setText("SMS to : " + ((SingleChat) chat).getMobileNumber());
        // popupitems is a LinkedHashMap, so the menu shows items in insertion order. It is cleared
        // first so items from the other mode do not remain.
        popupitems.clear();
        popupitems.put(SEND_VIA_CHAT, R.drawable.icon_message_chat);
        popupitems.put(CLEAR, R.drawable.icon_discard);
        popupitems.put(CLOSE, R.drawable.icon_remove);
        popupview.refreshlist();
    }

    private void modeChat() {
        ((SingleChat) chat).setChatMode(ChatMode.CHAT);
        editbox_message.setHint(resources.getString(R.string.type_a_message));
        textview_sms.setVisibility(View.GONE);
        textview_sms.setText("");
        popupitems.clear();
        popupitems.put(ANNOUNCEMENT, R.drawable.icon_announcement_dark);
        // Secure chat is offered only to roles "A" and "M", in either case.
        if (app.MyRole.equalsIgnoreCase("A") || app.MyRole.equalsIgnoreCase("M")) {
            popupitems.put(OTRCHAT, R.drawable.icon_securechat);
        }
        popupitems.put(BUZZ, R.drawable.icon_buzz);
        popupitems.put(CLEAR, R.drawable.icon_discard);
        popupitems.put(CHAT_APPEARANCE, R.drawable.icon_wallpaper);
        popupitems.put(ADD_TO, R.drawable.icon_messenger_addtogroups);
        if (app.enabledAckMessage) {
            popupitems.put(ACKNOWLEDGEMENT, R.drawable.icon_message_chat);
        }
        popupitems.put(MEDIA, R.drawable.icon_media);
        popupitems.put(NEW_POLL, R.drawable.icon_new_poll);
        popupitems.put(PRESET_MESSAGES, R.drawable.icon_buzz);
        popupitems.put(CLOSE, R.drawable.icon_remove);
        popupview.refreshlist();
    }

    private void fillUsers() {
        updateGroupChatInfo();
    }

    private void fillAnnouncement() {
        spnstring.clear();
        spnstring.clearSpans();
        String string = "   " + ANNOUNCEMENT;
        spnstring.append(string);
        spnstring.setSpan(
                new ImageSpan(activity,
                        BitmapFactory.decodeResource(resources, R.drawable.icon_announcement_white),
                        ImageSpan.ALIGN_BASELINE),
                0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // White color covers the whole string, including the two icon characters.
        spnstring.setSpan(userformat.white_foregroundcolorspan, 0, string.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textview_status.setText(spnstring);
    }

    private void showFrame() {
        frame.setVisibility(View.VISIBLE);
    }

    private void hideFrame() {
        frame.setVisibility(View.GONE);
    }

    private void updateGroupChatInfo() {
        try {
            textview_status.setTextColor(Color.WHITE);
            if (chat.castToGroupChat().isRemoteServerSingleChat()) {
                textview_status.setText("Remote Server");
                return;
            }

            // 0 users shows nothing and 1 shows the last user's name. More users show the name
            // plus the rest, so 4 users give "name + 3 Others".
            short activeUsers = ((GroupChat) chat).getGroupUserCount();
            if (activeUsers == 0) {
                textview_status.setText("");
            } else if (activeUsers == 1) {
                textview_status.setText(" " + ((GroupChat) chat).getLastUserName());
            } else {
                textview_status
                        .setText(" " + ((GroupChat) chat).getLastUserName() + " + " + (activeUsers - 1) + " Others");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setChatService(OutputMessengerChatService chatservice) {
        this.chatservice = chatservice;
    }

    protected void updateWindowCount() {
        // The window count indicator is updated only on non-tablet layouts.
        if (!app.isTablet) {
            app.updateWindowCount(indicator_message, chat.getChatId());
        }
    }

    private void refreshChats() {
        // Broadcast that asks chat lists to reload.
        Intent intent = new Intent("ChatListRefresh");
        app.sendBroadcast(intent);
    }

    private void fillAckchat() {
        if (chat.isAckchat()) {
            enableAckMessages();
        }
    }

    private void refresh(final String searchString, final long rowid) {
        adapter_msg.setSearchString(searchString);
        thread_refresh = new Thread() {
            @Override
            public void run() {
                try {
                    // Short delay before querying, then the database is read on this thread
                    // instead of the UI thread.
                    Thread.sleep(200);
                    int scrollToPostion = 0;

                    cursor_temp = dbAdapter.getMessagesWithDistinctMessageid(chat.getChatId());
                    // searchString must not be null. An empty search skips the lookup and scrolls
                    // to the bottom.
                    if (!searchString.isEmpty() && cursor_temp.moveToFirst()) {
                        int i_messageid = cursor_temp.getColumnIndex("_id");
                        do {
                            if (cursor_temp.getLong(i_messageid) == rowid) {
                                scrollToPostion = cursor_temp.getPosition();
                                break;
                            }
                        } while (cursor_temp.moveToNext());
                    }

                    // Posted before the scroll runnables, and runOnUiThread from a background
                    // thread runs them in posting order. The selection therefore applies to the
                    // new cursor that was stored in cursor_temp above.
                    activity.runOnUiThread(runnable_changecursor);

                    // A match at position 0 cannot be told apart from no match, so both scroll to
                    // the bottom.
                    if (scrollToPostion == 0) {
                        activity.runOnUiThread(runnable_scrolltobottom);
                    } else {
                        final int _scrollToPostion = scrollToPostion;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posting to the list defers setSelection until after the list has
                                // handled the new adapter data.
                                listview_messagehistory.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listview_messagehistory.setSelection(_scrollToPostion);
                                    }
                                }, 0);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread_refresh.start();
    }

    private Cursor cursor_temp;
    private Runnable runnable_changecursor;
    private Runnable runnable_scrolltobottom;

    /**
     * If rows were added at the start of the list, selecting the growth in row count puts the
     * previously first row back at the top. For example, 40 rows before and 60 after select index
     * 20. When the count does not grow, the position is left alone. Counts pass through short, so
     * this holds only up to 32767 rows.
     */
    private void changeCursorAndScrollToIndex() {
        short old_size = 0;
        if (cursor_message != null) {
            old_size = (short) cursor_message.getCount();
        }
        changeCursor();
        short new_size = (short) cursor_message.getCount();
        if (new_size > old_size) {
            final short index = (short) (new_size - old_size);
            listview_messagehistory.post(new Runnable() {
                @Override
                public void run() {
                    listview_messagehistory.setSelection(index);
                }
            });
        }
    }

    private void changeCursor() {
        try {
            cursor_message = dbAdapter.getMessagesWithDistinctMessageid(chat.getChatId());
            setTopMessageId();
            adapter_msg.changeCursor(cursor_message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the previous cursor before handing the new one to the adapter. The selection is
     * posted so it runs after the list picks up the change.
     */
    private void changeCursor(Cursor cursor, final short selectionindex) {
        if (cursor_message != null) {
            cursor_message.close();
        }
        cursor_message = cursor;
        adapter_msg.changeCursor(cursor_message);
        listview_messagehistory.post(new Runnable() {
            @Override
            public void run() {
                listview_messagehistory.setSelection(selectionindex);
            }
        });
    }

    /**
     * When the cursor has rows but none after the first is a non-header, topmsgid keeps its
     * previous value. An empty cursor resets it to "".
     */
    private void setTopMessageId() {    // first non-header message after the first row
        if (cursor_message.moveToFirst()) {
            while (cursor_message.moveToNext()) {
                int i_messagetype = cursor_message.getColumnIndex("messagetype");
                MessageType mtype = MessageType.fromValue(cursor_message.getShort(i_messagetype));
                if (mtype != MessageType.HEADER) {
                    int i = cursor_message.getColumnIndex("messageid");
                    chat.topmsgid = cursor_message.getString(i);
                    break;
                }
            }
        } else {
            chat.topmsgid = "";
        }
    }
}
