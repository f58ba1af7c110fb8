package privalia.outputmessenger;
import adapters.UsersAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import audio.AudioPlayer;
import audio.AudioRecordBox;

import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import chats.DataInfo;
import chats.GroupChat;
import chats.MessageInfo;
import chats.SingleChat;
import com.privalia.outputtaskkotlinlib.Activity_TaskEdit;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import galvelia.animationlib.Techniques;
import galvelia.animationlib.YoYo;
import dialogbox.ListDialogBox;
import dialogbox.MessageBox;

import general.EditMessageListener;
import general.Media;
import general.OUMWallPaper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

import panel.AcknowledgeMessagePanel;
import panel.IconView;
import panel.Navigationbar;
import panel.OnPopupListClickListener;

import userinterface.AnnouncementUsersList;
import userinterface.EditTextMentions;
import userinterface.MyGroupList;
import userinterface.PinnedMessageView;

/**
 * Chat screen for single and group chats.
 */
public class Fragment_Chat extends ChatFragment implements View.OnClickListener, View.OnKeyListener, OnPopupListClickListener,
        TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MessageListListener, EditMessageListener,
        AudioRecordBox.AudioRecordBoxListener, FragmentChatCallback {


    private enum ReplyMode {None, Reply, Drive}

    private RelativeLayout relativeLayoutToolbar;

    private DataBaseAdapter dbAdapter;

    private Intent extra;
    private boolean chatreceiver_registered;
    private boolean ischatview;

    private String[] subjects;
    private String subject;
    private DataInfo dataInfo;

    private Intent intent_media;
    private File file_media;
    private Uri uri_media;

    private ReplyMode replyMode;
    private String typed_message;

    private MessageReceiver receiver_message;
    private IntentFilter filter_chat;

    private Navigationbar navbar;
    private IconView iconview_others;
    private IconView iconview_attachment;
    private IconView iconView_call;
    private IconView iconview_userstatus;

    private Cursor cursor_users;
    private UsersAdapter adapter_users;
    private ListDialogBox listDialogBox;
    private EditTextMentions editbox_message;
    private ViewAnimator viewanimator;

    private TextView txtview_odsubject;
    private RelativeLayout chatview;
    private TextView textview_status;
    private TextView txtview_info;

    private ViewSwitcher switcher;

    private AcknowledgeMessagePanel acknowledgeMessagePanel;
    private ImageView imgview_ack;
    private PinnedMessageView pinnedMessageView;

    private void updateODChatSubject() {
        subjects = chat.getSubject().split("\n");
        subject = "";
        short i = 0;
        for (; i < subjects.length; i++) {
            if (i == 0) {
                subject = subject + "<big>" + subjects[i] + "</big><br/>";
            } else if (i == 1) {
                subject = subject + "<font color='#ff7f00'>" + Html.fromHtml(subjects[i]) + "</font><br/>";
            } else if (i > 1) {
                if (i == subjects.length - 1) {
                    subject = subject + "<font color='grey'>" + Html.fromHtml(subjects[i]) + "</font>";
                } else {
                    subject = subject + "<font color='grey'>" + Html.fromHtml(subjects[i]) + "</font><br/>";
                }
            } else {
                subject = subject + Html.fromHtml(subjects[i]) + "<br/>";
            }
        }
        txtview_odsubject.setText(Html.fromHtml(subject.trim()));
    }

    private void registerChatReceiver() {
        if (!chatreceiver_registered) {
            app.registerMyReceiver(activity, receiver_message, filter_chat);
            chatreceiver_registered = true;
            reigiterChatFragmentReceiver();
        }
    }

    /**
     * unregisterReceiver fails for a receiver that is not registered. The flag prevents that call,
     * and any exception is only logged.
     */
    private void unregisterChatReceiver() {
        try {
            if (chatreceiver_registered) {
                activity.unregisterReceiver(receiver_message);
                chatreceiver_registered = false;
                unregiterChatFragmentReceiver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unread messages are marked as read locally first. That local change stays even if sending
     * the displayed status or retrying pending messages fails.
     */
    protected synchronized void sendDisplayStatus() {
        app.updateUnreadToRead(chat.getChatId());
        try {
            chat.sendDisplayedStatus();
            chat.retryPendingLocalMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showChatUsers() {
        // The jabber id extra is removed so later reads of extra find none. This happens even when
        // the method returns early below.
        extra.removeExtra("privalia.outputmessenger.jabberid");
        ischatview = false;

        // When the info view is already showing, nothing else is torn down.
        if (viewanimator.getCurrentView() == txtview_info) {
            return;
        }
        hideFrame();
        try {
            // The chat is detached from this screen before the receiver is unregistered. Failures
            // here are ignored so the switch back to the list still happens.
            chat.setMessageListListener(null);
            chat.setActiveChat(false);
        } catch (Exception e) {
        }
        app.setActiveMember("");
        unregisterChatReceiver();

        navbar.setTitle("");
        iconview_others.setVisibility(View.GONE);
        iconView_call.setVisibility(View.GONE);
        hideUserStatus();
        hideAttachments();
        hideStatus();
        pinnedMessageView.setVisibility(View.GONE);
        app.hideKeyboard(editbox_message.getWindowToken());
        viewanimator.showNext();
    }

    protected void changeChat(String jabberid) {
        showChat(jabberid, "", 0L);
        // Runs after showChat so that chat already refers to the newly opened conversation.
        sendDisplayStatus();
    }

    @Override
    protected RelativeLayout getBottomInsetView() {
        return relativeLayoutToolbar;
    }

    protected void showChat(String jabberid, String findtxt, long messageTime) {
        acknowledgeMessagePanel = null;

        if (chat != null) {
            chat.setMessageListListener(null);
            chat.setActiveChat(false);
            // The old chat's draft is saved before the edit box is cleared; doing these in the
            // other order would lose the draft.
            saveTypedMessage();
        }

        editbox_message.setText("");

        showStatus();

        // The receiver is registered before the new chat is loaded. The flag inside keeps a second
        // call from registering twice.
        registerChatReceiver();
        initUserToChat(jabberid, findtxt, messageTime);
        updateWindowCount();

        // The ack indicator refresh waits 500 ms after the chat is loaded.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAckIndicator();
            }
        }, 500L);

        // Switches to the chat view only if the user list is showing. The background is applied
        // 100 ms later, after the switch.
        if (viewanimator.getCurrentView() != chatview) {
            viewanimator.showNext();
            handler.postDelayed(() -> updateChatBackground(), 100L);
        } else if (app.isTablet) {
            app.sendUnReadWindowBroadcast();
        }

        // Pending shared files take precedence over pending shared text. Each is used at most
        // once: the paths are cleared after the 500 ms preview or at once when the server blocks
        // files, and the text is set to empty after use.
        if (app.selected_filePaths.size() != 0) {
            if (verifyEligibility()) {

                if (app.isSupportAttachment) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPreview(app.selected_filePaths, true);
                            app.clearSelectedPath();
                        }
                    }, 500L);
                } else {
                    showInfoMessage("Sending Files feature is blocked in Server.");
                    app.clearSelectedPath();
                }
            }
        } else if (!app.selectedtext.isEmpty()) {
            if (verifyEligibility()) {
                editbox_message.setText(app.selectedtext);
                app.selectedtext = "";
            }
        }
        chat.requestStatusAvailable();

        // A refresh starts only when app lists this chat's id, compared on the user part of the
        // id.
        if (app.containsChatid(StringUtils.parseName(chat.getChatId()))) {
            startRefresh();
        }

    }

    private void hideAttachments() {
        iconview_attachment.setVisibility(View.GONE);
    }

    private void showAttachments() {
        iconview_attachment.setVisibility(View.VISIBLE);
    }

    private void hideUserStatus() {
        if (iconview_userstatus != null) {
            iconview_userstatus.setVisibility(View.GONE);
        }
    }

    private void showUserStatus() {
        if (iconview_userstatus != null) {
            iconview_userstatus.setVisibility(View.VISIBLE);
        }
    }

    private void showHeaderView() {
        switcher.setVisibility(View.VISIBLE);
    }

    private void hideHeaderView() {
        switcher.setVisibility(View.GONE);
    }

    private void hideStatus() {
        textview_status.setText("");
        textview_status.setVisibility(View.GONE);
    }

    private void showStatus() {
        textview_status.setVisibility(View.VISIBLE);
    }

    protected void clearEmptyGroupChat() {
        if (chat != null) {
            // Only a group chat that is still new is left; all other chats are kept.
            if (chat.isGroupChat() && chat.isNewChat()) {
                chat.leaveChat();
            }
        }
    }

    private void releaseAudioResource() {
        for (AudioPlayer audioPlayer : app.file_audios.values()) {
            audioPlayer.release();
        }
        app.file_audios.clear();
        app.activeSongId = "";
    }

    protected void clearActiveChat() {
        if (chat != null) {
            chat.setMessageListListener(null);
            chat.setActiveChat(false);
        }

        app.setActiveMember("");
        app.setTempChat(null);
    }

    private void clearAll() {
        activitylistener.close();

        if (app.chatusers.size() != 0) {
            // Iterating over a copied array of keys lets leaveChat change chatusers without
            // breaking the loop. Afterwards the chat field is left pointing at the last chat
            // visited.
            for (Object jid : app.chatusers.keySet().toArray()) {
                chat = app.chatusers.get(jid);
                chat.leaveChat();
            }

        }
    }

    private void clearMessageHistory() {
        MessageBox messagebox = new MessageBox(activity);
        messagebox.hideTitleView();
        messagebox.setMessage(MessageBox.messageboxString("Clear Messages ?"));
        messagebox.setCancelButton("Cancel", null);
        messagebox.setOkbutton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncDelete().execute();
            }
        });
        messagebox.show();
    }

    private class AsyncDelete extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread and locks the chat while the database rows, the last message
            // info and the ack count (reset to 0) are cleared together.
            synchronized (chat) {
                dbAdapter.deleteMessage(chat.getChatId());
                chat.clearLastMessageInfo();
                chat.setAckmessagecount((short) 0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            adapter_msg.clearHeaders();
            chat.resetHeaderDateUpdate();
            listview_messagehistory.setHeaderText("");
            releaseAudioResource();
            refreshlist();
            scrollTobottom();
        }

    }

    private void closechat() {
        activitylistener.close();
        chat.leaveChat();
        refreshChats();
    }

    private void showInfo(String message) {
        MessageBox messagebox = new MessageBox(activity);
        messagebox.hideTitleView();
        messagebox.setMessage(message);
        messagebox.setCancelButton("No", null);
        messagebox.setOkbutton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closechat();
            }
        });
        messagebox.show();
    }

    private void addusers() {
        // Checked in this order: server permission, then whether the chat is functioning, then
        // task chats, which only their members may use.
        if (!app.allowToCreateGroupChat) {
            showInfoMessage("The functionalities you are trying to use are currently disabled on this server. To have them enabled, please reach out to your administrator.");
            return;
        }
        if (!chat.isChatFunctioning()) {
            showInfoMessage(chat.castToGroupChat().getGroupChatWarningMessage());
            return;
        }

        if (chat.isTaskChat()) {
            ActivityUtil.showDialog(activity, resources.getString(R.string.task_members_only_allowed_to_chat), resources.getString(R.string.info));
            return;
        }

        // Previous selections are dropped and the old cursor is closed before a new one replaces
        // it in the adapter.
        adapter_users.selectedusers.clear();
        if (cursor_users != null) {
            cursor_users.close();
        }
        if (chat.isSingleChat()) {
            // Quotes in the name are doubled so the SQL literal stays intact
            cursor_users = dbAdapter.getUsers("name not in ('" + String.valueOf(chat.getName()).replace("'", "''") + "')", null);
            adapter_users.changeCursor(cursor_users);

        } else if (chat.isGroupChat()) {
            String group_userids = ((GroupChat) chat).getAllUsers();
            if (group_userids == null) {
                cursor_users = dbAdapter.getAllUsers(null);
            } else {
                // group_userids is pasted into the SQL as-is, so it must already be a
                // comma-separated list of quoted literals. A null list shows every user.
                cursor_users = dbAdapter.getUsers("name not in (" + group_userids + ")", null);
            }
            adapter_users.changeCursor(cursor_users);
        }

        listDialogBox.show();
    }

    private void showTaskOption() {

        String ochat, ausers;
        List<String> listarray = new ArrayList<String>();
        switch (chat.castToGroupChat().getChatCategory()) {
            case Meeting: {
                ochat = resources.getString(R.string.open_meeting);
                ausers = resources.getString(R.string.show_attendees);
                break;
            }
            default:
                ochat = resources.getString(R.string.open_task);
                ausers = resources.getString(R.string.show_task_member);
        }
        listarray.add(ochat);
        listarray.add(ausers);

        CharSequence[] colors = listarray.toArray(new String[listarray.size()]);
        AlertDialog.Builder b = new AlertDialog.Builder(app.getMyDialogTheme(activity));
        b.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices follow listarray: 0 opens the task or meeting, 1 shows its members.
                switch (which) {
                    case 0:
                        Task task = chat.castToGroupChat().getTask();

                        if (task != null) {
                            Activity_TaskEdit.Common.INSTANCE.editTask(activity, task.getTask_id(), task.getSource(), false, task.getLocal_task_id(), false, task.getRemoteServerId());
                        } else {
                            ActivityUtil.showToastMessageAsCenter(activity, "Task Not found");
                        }
                        break;
                    case 1:
                        showGroupMembers();
                        break;
                }
            }
        });
        AlertDialog a = b.create();
        a.show();
    }

    private void showGroupMembers() {
        // A chat that is still new is handed over through setTempGChat before the profile screen
        // opens.
        if (chat.isNewChat()) {
            app.setTempGChat(chat);
        }

        Intent intent = new Intent(activity, Activity_Room_Profile.class);
        intent.putExtra("privalia.outputmessenger.chatid", chat.getChatId());
        intent.putExtra("privalia.outputmessenger.roomtitle", chat.getName());
        activity.startActivity(intent);
    }

    private void securechat() {
        if (chatservice != null) {
            chatservice.enableSecureChat(chat);
        }
    }

    private void sendMessage() {
        typed_message = editbox_message.getText().toString().trim();
        // Empty or whitespace-only input sends nothing, but the box is cleared in every case.
        if (!typed_message.equalsIgnoreCase("")) {

            if (chat.isGroupChat()) {
                if (!chat.isChatFunctioning()) {
                    showInfoMessage(chat.castToGroupChat().getGroupChatWarningMessage());
                    return;
                }
            }

            // Sending is posted through Util.postRunnable, and the runnable reads the
            // typed_message field when it runs. Drive messages also need an authenticated client;
            // plain and reply messages do not check this.
            if (replyMode == ReplyMode.Reply) {

                Util.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chat.sendReplyMessage(typed_message, dataInfo);
                    }
                }, 0L);
                hideReplyView();
            } else if (replyMode == ReplyMode.Drive) {

                if (!app.client.isAuthenticated()) {
                    showInfoMessage(app.msg_not_connected_toserver);
                    return;
                }

                Util.postRunnable(() -> chat.sendDriveMessage(typed_message, dataInfo), 0L);
                hideReplyView();
            } else {
                Util.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chat.sendMessage(typed_message);
                    }
                }, 0L);
            }
        }
        editbox_message.setText("");
    }

    private void showProfile() {
        // Profiles open only for single chats while the chat view is showing.
        if (chat instanceof SingleChat && ischatview) {
            hideKeyboard();
            Intent intent = new Intent(activity, Activity_UserInfo.class);
            intent.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
            activity.startActivity(intent);
        }
    }

    private void showAnnouncement() {
        hideKeyboard();
        Intent intent = new Intent(activity, Activity_Announcement.class);
        intent.putExtra("privalia.outputmessenger.name", chat.getName());
        intent.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
        activity.startActivity(intent);
    }

    private void sendBuzz() {
        if (verifyEligibility()) {
            if (chatservice != null) {
                chatservice.sendBuzz(chat);
            }
        }
    }

    private void showWallPaperOption() {
        String defaultcolor, photo, solidcolor, removewallpaper;
        List<String> listarray = new ArrayList<String>();

        defaultcolor = resources.getString(R.string.default_chatbackground_color);
        photo = resources.getString(R.string.photos);
        solidcolor = resources.getString(R.string.solidcolor);
        removewallpaper = resources.getString(R.string.removewallpaper);
        listarray.add(defaultcolor);
        listarray.add(photo);
        listarray.add(solidcolor);
        listarray.add(removewallpaper);

        CharSequence[] colors = listarray.toArray(new String[listarray.size()]);
        AlertDialog.Builder b = new AlertDialog.Builder(app.getMyDialogTheme(activity));
        b.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The cases follow the order the items were added: 0 default, 1 photos, 2 solid
                // color, 3 remove. Default and remove both reset to the default wallpaper.
                switch (which) {
                    case 0:
                    case 3:
                        OUMWallPaper.getInstance().saveToDefault();
                        updateChatBackground();
                        break;
                    case 1:
                        activitylistener.open(app.getPhotoPickerIntent(), (short) 3001);
                        break;
                    case 2:
                        Activity_SolidColor.start(activity);
                        break;
                }
            }
        });
        AlertDialog a = b.create();
        a.show();
    }

    private void showGroupList() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        MyGroupList mygrouplist = new MyGroupList();

        Bundle bundle = new Bundle();
        // For a single chat, only the user part of the jabber id is passed; a group passes the
        // full chat id.
        if (chat.isSingleChat()) {
            bundle.putString("privalia.outputmessenger.userid", StringUtils.parseName(chat.getChatId()));
        } else {
            bundle.putString("privalia.outputmessenger.userid", chat.getChatId());
        }
        mygrouplist.setArguments(bundle);
        mygrouplist.show(ft, "OUM_MYGROUPLIST");
    }

    private void enableAckMessages() {
        if (!verifyEligibility()) {
            return;
        }

        chat.setAckchat(true);
        // The icon starts fully transparent so that the zoom-in animation is what brings it into
        // view.
        imgview_ack.setAlpha((float) 0.0);
        imgview_ack.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn)
                .duration(200L)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(imgview_ack);
    }

    private void showAnnouncementUsers() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("privalia.outputmessenger.jabberid", chat.getChatId());
        AnnouncementUsersList announcementusers = new AnnouncementUsersList();
        announcementusers.setArguments(bundle);
        announcementusers.show(ft, "OUM_ANNOUNCEMENTUSERS");
    }

    /**
     * Shows the reason as a side effect. Returns true only when the server allows files and the
     * chat is functioning.
     */
    private boolean isSupportAttachment() {
        if (app.isSupportAttachment) {
            if (chat.isChatFunctioning()) {
                return true;
            } else {
                showInfoMessage(chat.castToGroupChat().getGroupChatWarningMessage());
            }
        } else {
            showInfoMessage("Sending Files feature is blocked in Output Server.");
        }
        return false;
    }

    private void showDoodle() {
        if (isSupportAttachment()) {
            hideKeyboard();
            showScribblePad();
        }
    }

    private void capturePhoto() {
        if (isSupportAttachment()) {
            intent_media = app.getCameraIntent();
            file_media = new File(app.getPicturePath(), Media.getMediaName(Media.MediaType.IMAGE));
            uri_media = app.fileUri(file_media);
            intent_media.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent_media.putExtra(MediaStore.EXTRA_OUTPUT, uri_media);
            // The target path is stored in app so the result for request code 200 can locate the
            // photo. The write-URI grant lets the camera app write to uri_media.
            app.setTakePhotoPath(file_media.getPath());
            activitylistener.open(intent_media, (short) 200);
        }
    }

    private void captureVideo() {

        if (isSupportAttachment()) {
            try {
                intent_media = app.getVideoIntent();
                activitylistener.open(intent_media, app.mediaRequestCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void chooseFiles() {
        if (isSupportAttachment()) {
            activitylistener.open(app.getFileChooserIntent(), app.fileChooserRequestCode());
        }
    }


    private void showEdit() {

        // Assumes a message is selected in the adapter.
        MessageInfo messageinfo = adapter_msg.getSelectedMessageInfo();
        Fragment_Edit fragment_edit = new Fragment_Edit();
        Bundle bundle = new Bundle();

        bundle.putString("privalia.outputmessenger.jabberid", chat.getChatId());
        bundle.putString("privalia.outputmessenger.editmessage", app.clearSymbol(messageinfo.getMessage()));
        bundle.putString("privalia.outputmessenger.editmessageid", messageinfo.getMessageid());
        bundle.putString("privalia.outputmessenger.pmessage", messageinfo.getpMessage());
        bundle.putString("privalia.outputmessenger.pmessageid", messageinfo.getpMessageid());
        bundle.putString("privalia.outputmessenger.pname", messageinfo.getpName());
        bundle.putLong("privalia.outputmessenger.ptime", messageinfo.getpTime());
        // The message type is passed as its enum ordinal, so the reader must use the same enum
        // order.
        bundle.putShort("privalia.outputmessenger.messagetype", (short) messageinfo.getType().ordinal());
        fragment_edit.setArguments(bundle);

        activitylistener.showFragment(fragment_edit, true, R.id.chat_container);
    }
}
