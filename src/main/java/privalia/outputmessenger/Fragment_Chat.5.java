package privalia.outputmessenger;

import adapters.ChoiceAdapter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import audio.AudioRecordBox;

import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import chats.DataInfo;
import chats.FileInfo;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageType;

import com.privalia.outputdrive.general.OutputDrive;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.PrivaliaStringUtils;

import database.DataBaseAdapter;

import dialogbox.ListBox;

import general.EditMessageListener;
import general.FileType;
import general.Media;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import panel.EmotionPanel;
import panel.IconView;
import panel.OnPopupListClickListener;
import panel.Popup;
import panel.PopupListView;

import permission.AppPermission;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;

public class Fragment_Chat extends ChatFragment implements MessageListListener, OnPopupListClickListener, TextView.OnEditorActionListener, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, AudioRecordBox.AudioRecordBoxListener, EditMessageListener, FragmentChatCallback {

    //region Fields

    //region Options

    private String CLEAR, CLOSE, ADDUSERS, QUIT, OTRCHAT, ANNOUNCEMENT, ACKNOWLEDGEMENT, NEW_POLL, PRESET_MESSAGES, BUZZ,
            CANCEL_MUTE, USERS, MESSAGE_REPLY, ADD_TO, MUTE, SEND_VIA_SMS, SEND_VIA_CHAT, CHAT_APPEARANCE, MESSAGE_EDIT, MESSAGE_REMOVE, MESSAGE_DELETE, MESSAGE_FORWARD;

    //endregion

    private DataBaseAdapter dbAdapter;

    private boolean scrollEnd;
    private boolean forcescroll;

    private Intent intent_media;
    private File file_media;
    private Uri uri_media;

    //region Send View
    private EmotionPanel emotionpanel;
    private ListBox listbox_editoption;
    private ChoiceAdapter choiceadapter;
    private ArrayList<String> items_editoption;
    private PopupListView popupattachments, popupview;

    private RelativeLayout layout_toolbar;
    private EditTextMentions editbox_message;
    private IconView icon_send;
    private View replyView;
    private ImageView imageView_thumb;
    private DataInfo dataInfo;
    private ReplyMode replyMode;
    private TextView textview_name, textview_message;
    //endregion

    private ViewAnimator viewanimator;
    private RelativeLayout chatview;
    private PinnedHeaderListView listview_messagehistory;

    private boolean record_enabled;

    //Common
    private TextView txtview_ackindicator;

    private Runnable runnable_scrolltobottom;

    //endregion

    private void removeMessage() {
        try {
            if (adapter_msg.isFileSelected()) {
                FileInfo finfo = adapter_msg.getSelectedFileInfo();
                chatservice.removeFile(chat, finfo.hash);
            } else {
                MessageInfo msginfo = adapter_msg.getSelectedMessageInfo();
                // A text message is removed by sending an edit with an empty body. Files are
                // removed by their hash instead.
                chatservice.sendEditMessage(chat, "", msginfo.getMessageid(), null, msginfo.getForWardFileMessageId(), msginfo);
            }
        } catch (Exception ex) {

        }
    }

    private void deleteMessage() {
        // Runs off the UI thread. The selected message is read when the thread runs, not when it
        // is started.
        new Thread() {
            @Override
            public void run() {
                chat.deleteMessage(adapter_msg.getSelectedMessageInfo().getMessageid());
            }
        }.start();
    }

    private void showSelection() {
        Intent intent = new Intent(activity, Activity_Forward.class);
        if (adapter_msg.isFileSelected()) {
            FileInfo info = adapter_msg.getSelectedFileInfo();
            // A forward of a file whose local copy is gone stops here with a message, and
            // Activity_Forward is never started.
            if (!info.file.exists()) {
                showMessage("File not found");
                return;
            }
            intent.putExtra("privalia.outputmessenger.file", true);
            intent.putExtra("privalia.outputmessenger.messageid", info.hash);
            intent.putExtra("privalia.outputmessenger.name", info.getFullName());
            intent.putExtra("privalia.outputmessenger.msg", info.file.getName());
            intent.putExtra("privalia.outputmessenger.time", info.date);
            // Each forward gets a fresh random 5-character file id from Smack, so two forwards of
            // the same file carry different ids.
            intent.putExtra("privalia.outputmessenger.fileid", StringUtils.randomString(5));
            intent.putExtra("privalia.outputmessenger.filepath", info.filepath);
            // Parent key rule: rooms and group chats use the chat id. A file the user sent uses
            // the local part of the peer's JID, the text before '@' as parsed by Smack. A received
            // file uses the user's own id.
            intent.putExtra("privalia.outputmessenger.parentkey", (chat.isRoom() || chat.isGroupChat()) ? chat.getChatId() : info.isYou() ? StringUtils.parseName(chat.getChatId()) : dbAdapter.myuserid);
            // A null and an empty forwardhash both count as "not forwarded". A forwarded file
            // passes its original hash on, so a re-forward still points at the first copy.
            if (info.forwardhash == null || info.forwardhash.isEmpty()) {
                intent.putExtra("privalia.outputmessenger.filehash", info.hash);
            } else {
                intent.putExtra("privalia.outputmessenger.filehash", info.forwardhash);
            }
        } else {
            MessageInfo info = (MessageInfo) adapter_msg.datainfo_highlighted;
            intent.putExtra("privalia.outputmessenger.file", false);
            intent.putExtra("privalia.outputmessenger.messageid", info.getMessageid());
            intent.putExtra("privalia.outputmessenger.name", info.getFullName());
            intent.putExtra("privalia.outputmessenger.msg", info.getMessage());
            intent.putExtra("privalia.outputmessenger.time", info.getTime());
        }
        activity.startActivity(intent);
    }

    private void showEmotionPanel(final View button) {
        changeEmojiLayout();
    }

    private void enableRecording() {
        // While recording is enabled, the send icon shows a mic.
        record_enabled = true;
        icon_send.setImage(R.drawable.icon_mic);
    }

    private void disableRecording() {
        // The icon is changed only when recording was enabled, so repeated calls do nothing.
        if (record_enabled) {
            record_enabled = false;
            icon_send.setImage(R.drawable.icon_send);
        }
    }

    private void showRecordBox() {
        // Only when isHubCake() is true is the mic permission checked first. If it is not granted,
        // no record box is shown.
        if (app.isHubCake()) {
            if (AppPermission.isMicPermissionEnabled(activity)) {
                AudioRecordBox recordbox = new AudioRecordBox(activity);
                recordbox.setAudioRecordListener(this);
                recordbox.show();
            }
        } else {
            AudioRecordBox recordbox = new AudioRecordBox(activity);
            recordbox.setAudioRecordListener(this);
            recordbox.show();
        }
    }

    @Override
    public void recordSend(final String filePath) {
        // The file info is saved before sendfiles() runs, both on a worker thread so the UI thread
        // is not blocked.
        new Thread() {
            @Override
            public void run() {
                saveFileInfo(filePath);
                app.sendfiles();
            }
        }.start();
    }

    private void sendDoodle(final String path) {
        // Same order as recordSend: save the file info first, then send.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveFileInfo(path);
                app.sendfiles();
            }
        }).start();
    }

    private void showReply(DataInfo info) {
        // A null info does nothing. Any data type other than TYPE_MESSAGE is treated as a file.
        if (info != null) {
            if (info.getDataType() == DataInfo.DataType.TYPE_MESSAGE) {
                fillReplyMessage(info.castToMessageInfo());
            } else {
                fillReplyFileMessage(info.castToFileInfo());
            }
            showReplyView(ReplyMode.Reply);
        }
    }

    @Override
    protected void shareDriveFile(String name, String hash, String parentkey) {
        imageView_thumb.setVisibility(View.VISIBLE);
        imageView_thumb.setImageResource(R.drawable.icon_chat_drive);

        textview_name.setText(resources.getString(R.string.drive));

        textview_message.setText(PrivaliaStringUtils.createValidName(name, 35));
        showReplyView(ReplyMode.Drive);

        // A drive share is carried in a MessageInfo: name is the file name, message is the drive
        // hash and dt holds the parent key. dataInfo is replaced even if another reply mode is
        // already showing.
        MessageInfo info = new MessageInfo();
        info.setName(name);
        info.setMessage(hash);
        info.setDt(parentkey);
        dataInfo = info;
    }

    private enum ReplyMode {None, Reply, Drive}

    private void showReplyView(ReplyMode replyMode) {
        // Only one reply mode at a time. A second call while the bar is shown keeps the first
        // mode, and the bar stays as it is.
        if (this.replyMode != ReplyMode.None) {
            return;
        }
        this.replyMode = replyMode;
        // The layout transition is attached only while showing. hideReplyView removes it before
        // hiding, so the bar disappears without animation.
        LayoutTransition transition = new LayoutTransition();
        layout_toolbar.setLayoutTransition(transition);
        replyView.setVisibility(View.VISIBLE);
    }

    private void hideReplyView() {
        if (replyMode == ReplyMode.None) {
            return;
        }
        // Does nothing when no mode is active. Otherwise the mode is reset to None before the view
        // is hidden.
        this.replyMode = ReplyMode.None;
        layout_toolbar.setLayoutTransition(null);
        replyView.setVisibility(View.GONE);
    }

    private void fillReplyMessage() {
        imageView_thumb.setVisibility(View.GONE);
        // The selected message is copied into a separate MessageInfo, so dataInfo does not hold
        // the adapter's item.
        MessageInfo info = new MessageInfo();
        adapter_msg.getSelectedMessageInfo().copyTo(info);

        textview_name.setText(info.getFullName());

        textview_message.setText(app.clearSymbol(info.getMessage()));
        dataInfo = info;
    }

    private void fillReplyFileMessage() {
        FileInfo fileinfo = adapter_msg.getSelectedFileInfo();
        textview_name.setText(fileinfo.getFullName());

        textview_message.setText(FileType.typeString(app, fileinfo.filepath));

        imageView_thumb.setVisibility(View.VISIBLE);
        Bitmap bm = app.getThumbnailCache(fileinfo.filepath);
        if (bm != null) {
            imageView_thumb.setImageBitmap(bm);
        } else imageView_thumb.setImageResource(R.drawable.icon_file_other);

        dataInfo = fileinfo;
    }

    private void fillReplyMessage(MessageInfo info) {
        MessageInfo replyInfo = new MessageInfo();
        info.copyTo(replyInfo);
        // Drive messages show the drive icon and the file name taken from the drive path in
        // pMessage, not the message text.
        if (replyInfo.getType() == MessageType.MESSAGE_DRIVE) {
            imageView_thumb.setVisibility(View.VISIBLE);
            imageView_thumb.setImageResource(R.drawable.icon_chat_drive);

            textview_name.setText(resources.getString(R.string.drive));

            textview_message.setText(OutputDrive.Companion.getInstance().fileNameFromDrivePath(replyInfo.getpMessage()));
        } else {
            imageView_thumb.setVisibility(View.GONE);

            textview_name.setText(replyInfo.getFullName());
            // Poll replies show the poll's short form. Other messages show their text with symbols
            // cleared.
            if (replyInfo.getType() == MessageType.MESSAGE_POLL) {
                textview_message.setText(replyInfo.getPollShortMessage());
            } else {
                textview_message.setText(app.clearSymbol(replyInfo.getMessage()));
            }
        }
        this.dataInfo = replyInfo;
    }

    private void fillReplyFileMessage(FileInfo info) {
        // Unlike message replies, a file reply keeps the same FileInfo object, not a copy.
        FileInfo replyInfo = info;
        textview_name.setText(replyInfo.getFullName());

        textview_message.setText(FileType.typeString(app, replyInfo.filepath));
        imageView_thumb.setVisibility(View.VISIBLE);
        if (replyInfo.file.exists()) {
            Bitmap bm = app.getThumbnailCache(replyInfo.filepath);
            if (bm != null) {
                imageView_thumb.setImageBitmap(bm);
            }
        } else {
            imageView_thumb.setImageResource(R.drawable.icon_file_other);
        }

        dataInfo = info;
    }

    private void saveTypedMessage() {
        // The draft is stored under the chat id. With no chat, nothing is saved.
        if (chat != null) {
            app.saveToPreference(chat.getChatId(), editbox_message.getText().toString());
        }
    }

    private void updateAckIndicator() {
        refreshPopupAckMessage();
        // A count of 0 hides the indicator. Any other count shows it, e.g. 3 gives " 3 Acknowledge
        // message ".
        if (chat.getAckmessagecount() != 0) {
            txtview_ackindicator.setText(" " + chat.getAckmessagecount() + " Acknowledge message ");
            // The grow animation runs only on the change from GONE to visible. Later count changes
            // only update the text.
            if (txtview_ackindicator.getVisibility() == View.GONE) {
                // Scale is set to 0 before the view becomes visible, so it grows from nothing
                // instead of flashing at full size.
                txtview_ackindicator.setScaleX(0.0f);
                txtview_ackindicator.setVisibility(View.VISIBLE);
                AnimatorSet abc = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.grow_from_middle);
                abc.setTarget(txtview_ackindicator);
                abc.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {

                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
                abc.start();
            }
        } else {
            if (txtview_ackindicator.getVisibility() == View.VISIBLE) {
                AnimatorSet shrinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(activity,
                        R.animator.shrink_to_middle);
                shrinkAnimator.setTarget(txtview_ackindicator);
                shrinkAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // The view is hidden and its text cleared only after the shrink ends, so
                        // the animation plays on the old text.
                        txtview_ackindicator.setVisibility(View.GONE);
                        txtview_ackindicator.setText("");
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                });
                shrinkAnimator.start();
            }
        }
    }

    private void forceScrollToBottom() {
        // Posts the scroll 500 ms later, giving the list time to lay out new rows first.
        listview_messagehistory.postDelayed(runnable_scrolltobottom, 500);
    }

    private void forceWithOutDelayedScrollToBottom() {
        listview_messagehistory.post(runnable_scrolltobottom);
    }

    //region Overridden Methods

    @Override
    public synchronized void scrollTobottom() {
        try {
            // scrollEnd scrolls on every call, while forcescroll triggers once and is then reset.
            // When both are set, two delayed scrolls are posted.
            if (scrollEnd) {
                forceScrollToBottom();
            }
            if (forcescroll) {
                forceScrollToBottom();
                forcescroll = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshlist() {
        changeCursor();
    }

    @Override
    public void refreshlist(Runnable runnable) {
        activity.runOnUiThread(runnable);
        // On tablets the chat list is also told to refresh.
        if (app.isTablet)
            app.sendRefreshChatsBroadcast();
    }

    @Override
    public void scrollTobottom(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row must carry its chat id as a tag under R.id.layout_chatusers_txtview.
        showChat(view.getTag(R.id.layout_chatusers_txtview).toString(), "", 0);
    }

    @Override
    public void onPopupItemClick(Popup popup, short position, String name) {
        if (popup == popupview) {
            // Chat menu items act only while chatview is the current view. Otherwise only position
            // 0 does anything, and it clears all.
            if (viewanimator.getCurrentView() == chatview) {
                if (name.equalsIgnoreCase(ADDUSERS)) {
                    addusers();
                } else if (name.equalsIgnoreCase(USERS)) {
                    showGroupMembers();
                } else if (name.equalsIgnoreCase(CLEAR)) {
                    clearMessageHistory();
                } else if (name.equalsIgnoreCase(CLOSE)) {
                    closechat();
                } else if (name.equalsIgnoreCase(QUIT)) {
                    // This cast assumes QUIT is offered only when chat is a GroupChat. Any other
                    // chat type throws ClassCastException here.
                    if (((GroupChat) chat).isLeaveFromRoom()) {
                        showInfo("Quit From '" + chat.getName() + "' ?");

                    } else
                        util.ActivityUtil.showDialog(activity, "Quit From Room Disabled in Output Messenger Server.", "Info");
                } else if (name.equalsIgnoreCase(OTRCHAT)) {
                    securechat();
                } else if (name.equalsIgnoreCase(SEND_VIA_SMS)) {
                    modeSms();
                } else if (name.equalsIgnoreCase(SEND_VIA_CHAT)) {
                    modeChat();
                } else if (name.equals(MUTE)) {
                    chat.sendMuteMessage(true);
                } else if (name.equals(CANCEL_MUTE)) {
                    chat.sendMuteMessage(false);
                } else if (name.equals(ANNOUNCEMENT)) {
                    showAnnouncement();
                } else if (name.equals(BUZZ)) {
                    sendBuzz();
                } else if (name.equals(CHAT_APPEARANCE)) {
                    ActivityChatAppearance.start(activity);
                } else if (name.equals(ADD_TO)) {
                    showGroupList();
                } else if (name.equals(ACKNOWLEDGEMENT)) {
                    enableAckMessages();
                } else if (name.equals(MEDIA)) {
                    openMedia(chat.getChatId());
                } else if (name.equals(NEW_POLL)) {
                    openNewPoll();
                } else if (name.equals((PRESET_MESSAGES))) {
                    showPresetMessage();
                }
            } else {
                if (position == 0) {
                    clearAll();
                }
            }
        } else if (popup == emotionpanel) {
            editbox_message.append(name);
        } else if (popup == popupattachments) {
            if (name.equals(PHOTOS))
                showMultiPhotoPicker();
            else if (name.equalsIgnoreCase(SENDFILE))
                activitylistener.open(app.openFilePicker(), app.fileChooserRequestCode());
            else if (name.equalsIgnoreCase(TAKE_PHOTO)) {
                if (AppPermission.isCameraPermissionEnabled(activity)) {
                    intent_media = app.getCameraIntent();
                    // The photo file is named and its path stored before the camera starts, so the
                    // result handled with request code 200 can find the file.
                    file_media = new File(app.getPicturePath(), Media.getMediaName(Media.MediaType.IMAGE));
                    uri_media = app.fileUri(file_media);
                    // Lets the camera app write into the file behind uri_media.
                    intent_media.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent_media.putExtra(MediaStore.EXTRA_OUTPUT, uri_media);
                    app.setTakePhotoPath(file_media.getPath());
                    activitylistener.open(intent_media, (short) 200);
                }
            } else if (name.equalsIgnoreCase(TAKE_VIDEO)) {
                if (AppPermission.isCameraPermissionEnabled(activity)) {
                    try {
                        intent_media = app.getVideoIntent();
                        activitylistener.open(intent_media, app.mediaRequestCode());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (name.equalsIgnoreCase(DOODLE)) {
                showDoodle();
            } else if (name.equalsIgnoreCase(DRIVE)) {
                openDrivePicker();
            } else if (name.equalsIgnoreCase(RECEIVED_FILES)) {
                openReceivedFilePicker();
            } else if (name.equalsIgnoreCase(MY_LOCATION)) {
                String target = chat.getName();
                String msg = "Send your current location to " + target;
                SpannableString message = new SpannableString(msg);
                // Bolds the first occurrence of the chat name. For "Sales" the text is "Send your
                // current location to Sales", and characters 30 to 35 are bolded.
                int position1 = msg.indexOf(target);
                if (position1 != -1) {
                    message.setSpan(new StyleSpan(Typeface.BOLD), position1, position1 + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ActivityUtil.showConfirmationDialog1(activity, message, "Location", "Send", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareMyLocation();
                    }
                });
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        // Menu key events are not consumed here. The method always returns false, so every key
        // event goes on to other handlers.
        if ((keyCode == KeyEvent.KEYCODE_MENU)
                && (event.getRepeatCount() == 0)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

            }
        }
        return false;
    }

    @Override
    public void showAll() {
        items_editoption.clear();
        items_editoption.add(MESSAGE_COPY);
        items_editoption.add(MESSAGE_FORWARD);
        items_editoption.add(MESSAGE_REPLY);
        // Edit and remove are listed only when the server supports editing.
        if (app.editSupport) {
            items_editoption.add(MESSAGE_EDIT);
            items_editoption.add(MESSAGE_REMOVE);
        }
        items_editoption.add(MESSAGE_SHARE);
        items_editoption.add(MESSAGE_NOTE);
        choiceadapter.refresh();
        listbox_editoption.show();
    }

    @Override
    public void showCopyOnly() {
        items_editoption.clear();
        items_editoption.add(MESSAGE_COPY);
        items_editoption.add(MESSAGE_FORWARD);
        items_editoption.add(MESSAGE_REPLY);
        items_editoption.add(MESSAGE_SHARE);
        items_editoption.add(MESSAGE_NOTE);
        choiceadapter.refresh();
        listbox_editoption.show();
    }

    @Override
    public void showCopyAndRemove() {
        items_editoption.clear();
        items_editoption.add(MESSAGE_COPY);
        items_editoption.add(MESSAGE_DELETE);
        items_editoption.add(MESSAGE_SHARE);
        items_editoption.add(MESSAGE_NOTE);
        choiceadapter.refresh();
        listbox_editoption.show();
    }

    @Override
    public void showFileOptions(boolean delete) {
        items_editoption.clear();
        FileInfo fileInfo = adapter_msg.getSelectedFileInfo();
        // Forward and reply are offered only for files whose rid is null.
        if (fileInfo.rid == null) {
            // Forward also needs files saved on the server and a compare result of 0 or -1 against
            // "1.6.5".
            int compareCode = app.compareToCurrentVersion("1.6.5");
            if (app.fileSavedInServer && (compareCode == 0 || compareCode == -1)) {
                items_editoption.add(MESSAGE_FORWARD);
            }
            items_editoption.add(MESSAGE_REPLY);
        }

        items_editoption.add(MESSAGE_SHARE);

        // Copy description is offered only when the file has a valid description.
        if (fileInfo.isFdescriptionValid())
            items_editoption.add(COPY_DESCRIPTION);

        // Remove needs both the caller's delete flag and edit support.
        if (delete && app.editSupport)
            items_editoption.add(MESSAGE_REMOVE);
        choiceadapter.refresh();
        listbox_editoption.show();
    }

//endregion

    public void requestLog() {
        // A false result from requestLog() is reported as not connected, and no refresh starts.
        if (chat.requestLog()) {
            startRefresh();
        } else {
            showInfoMessage("Not Connected to Server !");
        }
    }
}
