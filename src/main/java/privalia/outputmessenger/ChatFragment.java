/*
 * Abstract base for chat screens that runs the message-selection action bar, file and text
 * sharing, attachment pickers, the chat wallpaper and drive-file download prompts.
 * actionMenuVisiblity reads the current selection from adapter_msg and applies one of several
 * fixed visibility patterns to the thirteen menu positions, chosen by chat type, message type, the
 * isYou() flag and the edit window. Broadcasts registered in onCreate send drive download events
 * to three handlers, and each handler ignores events whose file key differs from
 * activeDriveFileKey, set through setActiveDownloadingDriveFileKey. A progress event opens the
 * loading dialog, and a later success, failure or error event for the same key closes it. Fields
 * such as chat, activity, app and adapter_msg are dereferenced without null checks, so they must
 * be assigned before these methods run.
 */
package privalia.outputmessenger;

import adapters.MessageHistoryAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import chats.Chat;
import chats.ChatLog;
import chats.ChatType;
import chats.DataInfo;
import chats.FileStatus;
import chats.MessageInfo;

import com.esafirm.imagepicker.features.ImagePicker;
import com.privalia.outputdrive.ActivityOutputDrive;
import com.privalia.outputdrive.general.DriveType;
import com.privalia.outputdrive.general.OutputDrive;
import com.privalia.outputdrive.general.Role;
import com.privalia.outputdrive.model.DriveFile;
import com.privalia.outputtaskkotlinlib.Activity_TaskEdit;
import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.LoadingAlertView;
import com.privalia.srimaxutility.Result;
import com.privalia.srimaxutility.Util;

import dialogbox.MessageBox;

import general.OUMWallPaper;
import general.IntentCode;

import java.io.File;
import java.util.ArrayList;

import location.LocationTracker;

import notes.Notes;

import org.jivesoftware.smack.util.StringUtils;

import permission.AppPermission;

import preview.PreviewInfo;

import userinterface.ReactionHistoryDialog;

import xmpp.OutputMessengerChatService;

public abstract class ChatFragment extends Fragment implements ActionMode.Callback, MessageHistoryAdapter.MessageHistoryCallback {

    /**
     * English defaults for the attachment and message menu labels; onCreate replaces each of these
     * with its localized resource string.
     */
    protected String SENDFILE = "Send File";
    protected String TAKE_PHOTO = "Take Photo";
    protected String TAKE_VIDEO = "Take Video";
    protected String DOODLE = "Scribble Pad";
    protected String MESSAGE_SHARE = "Share";
    protected String MESSAGE_COPY = "Copy";
    protected String PHOTOS = "Photos";
    protected String COPY_DESCRIPTION = "Copy Caption";
    protected String MESSAGE_NOTE = "Save as Note";
    protected String TXT_ADMIN_ONLY_MSG = "Only admins can send messages.";
    /**
     * Shown by shareFile(File) when the file is null or does not exist.
     */
    protected final String fileNotFound = "File not found";
    /**
     * Null until onCreate assigns them: MEDIA comes from resources, and the other three are fixed
     * English text.
     */
    protected String MEDIA;
    protected String DRIVE;
    protected String RECEIVED_FILES;
    protected String MY_LOCATION;


    /**
     * Shared references that the menu, sharing, picker and drive handlers use without null checks.
     * Only chatservice is checked, in saveFileInfo, which falls back to recording the file locally
     * when it is null.
     */
    protected MyApplication app = null;
    protected Activity activity = null;
    protected Resources resources = null;
    protected ActivityListener activitylistener = null;
    protected OutputMessengerChatService chatservice = null;
    protected MessageHistoryAdapter adapter_msg = null;
    protected Toast toast = null;
    protected Chat chat = null;
    /**
     * Non-null only while the contextual bar is shown: showMessageActionMenu sets it and
     * onDestroyActionMode clears it.
     */
    protected ActionMode actionMode = null;
    /**
     * Menu inflated in onCreateActionMode. The visibility helpers address its items by position 0
     * to 12, so the item order in the menu resource must match those indices.
     */
    protected Menu action_menu = null;
    /**
     * Progress dialog for a drive download in progress; dismissLoadingAlertDialog closes it and
     * resets this field to null.
     */
    private LoadingAlertView loadingAlertDialog = null;
    /**
     * Key of the drive file this fragment is waiting for, and broadcasts carrying any other key
     * are ignored. While this is null, every drive broadcast is dropped.
     */
    private String activeDriveFileKey = null;
    /**
     * Target view for updateChatBackground, which sets either a colour or a bitmap on it.
     */
    protected ImageView imgview_wallpaper = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Loads the localized labels and registers the receiver for the three drive-download actions;
     * onDestroy undoes the registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        SENDFILE = resources.getString(R.string.send_file);
        TAKE_PHOTO = resources.getString(R.string.take_photo);
        TAKE_VIDEO = resources.getString(R.string.take_video);
        DOODLE = resources.getString(R.string.scribble_pad);
        MESSAGE_SHARE = resources.getString(R.string.share);
        MESSAGE_COPY = resources.getString(R.string.oum_copy);
        PHOTOS = resources.getString(R.string.photos);
        COPY_DESCRIPTION = resources.getString(R.string.copy_caption);
        MESSAGE_NOTE = resources.getString(R.string.save_as_note);
        MEDIA = resources.getString(R.string.items_media);
        DRIVE = "Drive";
        RECEIVED_FILES = "Received files";
        MY_LOCATION = "My Location";

        // Each action added here maps to one case in the receiver's switch, so a new action needs
        // an entry in both places.
        IntentFilter filter = new IntentFilter();
        filter.addAction("chatDownloadDriveFile");
        filter.addAction("drive_file_received");
        filter.addAction("drive_file_error");
        MyApplication.appInstance.registerMyReceiver(getActivity(), receiver, filter);
    }

    /**
     * Failures while unregistering, such as a receiver that is no longer registered or a detached
     * activity, are swallowed so that teardown still completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Routes drive broadcasts by action name; any action without a case falls through the switch
     * and does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Holds only the action of the most recent delivery and is overwritten on each broadcast.
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            switch (action) {
                case "chatDownloadDriveFile":
                    driveFileAction(intent);
                    break;

                case "drive_file_received":
                    driveFileDownloaded(intent);
                    break;

                case "drive_file_error":
                    driveFileFailed(intent);
                    break;

            }
        }
    };

    /**
     * Inflates the message toolbar and keeps it in action_menu so the position-based helpers can
     * reach it. Returning true lets the action mode start.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_messagetoolbar, menu);
        this.action_menu = menu;
        return true;
    }

    /**
     * Fixes where each item is placed. Copy, edit, forward, reply, remove and delete always sit in
     * the bar, share and save-as-note appear when there is room, and the rest live only in
     * overflow. Returning true tells the framework the menu changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.menu_messagetoolbar_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_messagetoolbar_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_messagetoolbar_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_messagetoolbar_reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_messagetoolbar_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_messagetoolbar_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.menu_messagetoolbar_saveasnotes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.menu_messagetoolbar_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_messagetoolbar_copycaption).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.menu_messagetoolbar_createastask).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.menu_messagetoolbar_seenby).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.menu_messagetoolbar_pin_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.menu_messagetoolbar_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    /**
     * Runs however the bar ends, including finish() called from hideMessageActionMenu or
     * finishActionMenu. Clearing the selection here keeps the list consistent with the closed bar.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.actionMode = null;
        adapter_msg.clearSelection();

        // When a Fragment_Chat is in react mode, closing the bar reactivates its chat input.
        if (this instanceof Fragment_Chat) {
            Fragment_Chat fragment_chat = (Fragment_Chat) this;
            if (fragment_chat.isReactMode()) {
                fragment_chat.activateChat();
            }
        }
    }

    /**
     * Starts the contextual bar with this fragment as the callback, which triggers
     * onCreateActionMode and then onPrepareActionMode.
     */
    @Override
    public void showMessageActionMenu() {
        actionMode = activity.startActionMode(this);
    }

    @Override
    public void hideMessageActionMenu() {
        // The catch covers a null actionMode when no bar is active, as well as any failure from
        // finish().
        try {
            actionMode.finish();
        } catch (Exception e) {

        }
    }

    /**
     * Used for a mixed selection of files and messages: every position is hidden, so the bar shows
     * only its count title.
     */
    protected void hideAllActionMenu() {
        action_menu.getItem(0).setVisible(false);
        action_menu.getItem(1).setVisible(false);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(false);
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(false);
        action_menu.getItem(6).setVisible(false);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(false);
        action_menu.getItem(11).setVisible(false);
        action_menu.getItem(12).setVisible(false);
    }

    /**
     * Picks one visibility pattern for the selection and then writes the selected item count as
     * the bar title. One message is routed by chat type and message type, and one non-message item
     * is treated as a file. Several items are routed by the adapter's selection kind.
     */
    @Override
    public void actionMenuVisiblity() {
        //If returns not null then, exactly one item is selected
        DataInfo dataInfo = adapter_msg.getDataInfoIfOnlyOne();
        if (dataInfo != null) {
            if (dataInfo instanceof MessageInfo) {
                MessageInfo msginfo = dataInfo.castToMessageInfo();

                // Announcement chats use the multi-message pattern even when only one message is
                // selected.
                if (chat.getChatType() == ChatType.ANNOUNCEMENT) {
                    showMultipleMessageActionMenu();
                } else {

                    // For every message type, the first pattern of each pair needs isYou() to be
                    // false and editDeleteAvailable to pass, and otherwise the second pattern is
                    // used. Example: with a 15-minute limit, a message with isYou() false sent 20
                    // minutes ago gets the second pattern.
                    switch (msginfo.getType()) {

                        case MESSAGE_VIDEO_CONFERENCE:
                            if (msginfo.isYou() == false && editDeleteAvailable(msginfo.getTime())) {
                                showVideoConferenceWithDeleteActionMenu();
                            } else {
                                showVideoConferenceActionMenu();
                            }
                            break;
                        case MESSAGE_DRIVE:
                            if (msginfo.isYou() == false && editDeleteAvailable(msginfo.getTime())) {
                                showDriveAllActionMenu();
                            } else {
                                showDriveCopyActionMenu();
                            }
                            break;
                        case MESSAGE_POLL:
                            if (msginfo.isYou() == false && editDeleteAvailable(msginfo.getTime())) {
                                showPollMessageAllActionMenu();
                            } else {
                                showPollMessageCopyActionMenu();
                            }
                            break;
                        default:
                            if (msginfo.isYou() == false && editDeleteAvailable(msginfo.getTime())) {
                                showAllActionMenu();
                            } else {
                                showCopyActionMenu();
                            }
                    }
                }

            } else {
                // Any DataInfo that is not a MessageInfo goes to showFileActionMenu.
                showFileActionMenu();
            }
        } else {
            //if returns null then, it must be contains multiple selected items
            MessageHistoryAdapter.MessageSelection messageSelection = adapter_msg.identifyMessageSelection();
            // A selection kind outside these three cases leaves the menu items as they were.
            switch (messageSelection) {
                case Mixed:
                    hideAllActionMenu();
                    break;
                case File_Only:
                    showMultipleFileActionMenu();
                    break;
                case Message_Only:
                    showMultipleMessageActionMenu();
                    break;

            }

        }

        //Update the title contains number of selected items
        actionMode.setTitle("" + adapter_msg.selectedItemCount());
    }

    /**
     * Multi-message pattern: positions 1, 5 and 6 are visible and all others are hidden. It is
     * also used for a single message in an announcement chat.
     */
    private void showMultipleMessageActionMenu() {
        action_menu.getItem(0).setVisible(false);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(false);
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(false);
        action_menu.getItem(11).setVisible(false);
        action_menu.getItem(12).setVisible(false);
    }

    /**
     * Multi-file pattern: only position 5 is visible.
     */
    private void showMultipleFileActionMenu() {
        action_menu.getItem(0).setVisible(false);
        action_menu.getItem(1).setVisible(false);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(false);
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(false);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(false);
        action_menu.getItem(11).setVisible(false);
        action_menu.getItem(12).setVisible(false);

    }

    /**
     * Video-conference pattern when the edit-window condition fails. Positions 1 and 5 are
     * visible, position 3 follows isSupportRemove, and positions 10 to 12 follow their own support
     * checks.
     */
    private void showVideoConferenceActionMenu() {
        action_menu.getItem(0).setVisible(false);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(isSupportRemove());
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(false);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());//seen by
        action_menu.getItem(11).setVisible(isSupportPinMessage());//pin message
        action_menu.getItem(12).setVisible(isSupportInfo()); //info
    }

    /**
     * Identical to showVideoConferenceActionMenu except that position 3 is always visible.
     */
    private void showVideoConferenceWithDeleteActionMenu() {
        action_menu.getItem(0).setVisible(false);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(true);
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(false);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());//seen by
        action_menu.getItem(11).setVisible(isSupportPinMessage());//pin message
        action_menu.getItem(12).setVisible(isSupportInfo()); //info
    }

    /**
     * Drive pattern within the edit window. Positions 0 to 3, 5, 6 and 9 are visible, position 4
     * appears only in single chats, and positions 7 and 8 are hidden.
     */
    private void showDriveAllActionMenu() {
        action_menu.getItem(0).setVisible(true);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(true);
        action_menu.getItem(3).setVisible(true);
        action_menu.getItem(4).setVisible(chat.isSingleChat());
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(true);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());//seen by
        action_menu.getItem(11).setVisible(isSupportPinMessage());//pin message
        action_menu.getItem(12).setVisible(isSupportInfo()); //info
    }

    /**
     * Same as showDriveAllActionMenu except that position 2 is hidden and position 3 follows
     * isSupportRemove.
     */
    private void showDriveCopyActionMenu() {
        action_menu.getItem(0).setVisible(true);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(isSupportRemove());
        action_menu.getItem(4).setVisible(chat.isSingleChat());
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(true);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());//seen by
        action_menu.getItem(11).setVisible(isSupportPinMessage());//pin message
        action_menu.getItem(12).setVisible(isSupportInfo()); //info
    }

    /**
     * Poll pattern within the edit window: positions 0, 1, 3, 5 and 6 are visible, and pinning is
     * always hidden for polls.
     */
    private void showPollMessageAllActionMenu() {
        action_menu.getItem(0).setVisible(true);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(true);
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());//seen by
        action_menu.getItem(11).setVisible(false);//pin message
        action_menu.getItem(12).setVisible(isSupportInfo()); //info
    }

    /**
     * Same as showPollMessageAllActionMenu except that position 3 follows isSupportRemove instead
     * of being always visible.
     */
    private void showPollMessageCopyActionMenu() {
        action_menu.getItem(0).setVisible(true);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(isSupportRemove());
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());//seen by
        action_menu.getItem(11).setVisible(false);//pin message
        action_menu.getItem(12).setVisible(isSupportInfo()); //info
    }

    /**
     * Records which drive file the user asked for, so the broadcast handlers react only to that
     * file's events. A new key replaces the old one, and events for the previous file are then
     * ignored.
     */
    @Override
    public void setActiveDownloadingDriveFileKey(String activeDriveFileKey) {
        this.activeDriveFileKey = activeDriveFileKey;
    }

    /**
     * Accepts a path only when the file exists and is non-empty. A null path and a missing or
     * zero-length file each get their own warning toast and return false. Example: a path to a
     * 0-byte file returns false.
     */
    protected boolean isValidPath(String path) {
        if (path == null) {
            ActivityUtil.showToastMessageAsCenter(activity, getResources().getString(R.string.file_warning_msg));
            return false;
        }


        File file = new File(path);
        if (file.exists() && file.length() != 0) {
            return true;
        } else {
            ActivityUtil.showToastMessageAsCenter(activity, getResources().getString(R.string.file_warning_msg2));
            return false;
        }
    }

    /**
     * Returns the bottom inset view.
     *
     * @return The {@link RelativeLayout} view.
     */
    protected abstract RelativeLayout getBottomInsetView();

    /**
     * Opens the preview screen with the given paths and a chat-specific title; the result returns
     * through activitylistener under REQUSTCODE_CONFIRMATION.
     */
    protected void openPreview(ArrayList<String> descriptions) {
        Intent intent = new Intent(activity, Activity_Preview.class);
        intent.putStringArrayListExtra("privalia.outputmessenger.filepath", descriptions);
        intent.putExtra("privalia.outputmessenger.previewtitle", getPreviewTitle());
        activitylistener.open(intent, ParentActivity.REQUSTCODE_CONFIRMATION);
    }

    /**
     * Same as the overload above, but also passes singlefile under the close extra.
     */
    protected void openPreview(ArrayList<String> descriptions, boolean singlefile) {
        Intent intent = new Intent(activity, Activity_Preview.class);
        intent.putStringArrayListExtra("privalia.outputmessenger.filepath", descriptions);
        intent.putExtra("privalia.outputmessenger.previewtitle", getPreviewTitle());
        intent.putExtra("privalia.outputmessenger.close", singlefile);
        activitylistener.open(intent, ParentActivity.REQUSTCODE_CONFIRMATION);
    }

    /**
     * Builds the title from a localized prefix plus a space plus the chat name. Single chats use
     * send_to and every other chat type uses share_with, so a room named Design gives the
     * share_with text followed by " Design".
     */
    private String getPreviewTitle() {
        String name = "";
        if (chat.isSingleChat()) {
            name = getResources().getString(R.string.send_to) + " " + chat.getName();
        } else {
            name = getResources().getString(R.string.share_with) + " " + chat.getName();
        }
        return name;
    }

    /**
     * If enabled, then the messagehistory will be scrolled to bottom.
     *
     * @param enable true to enable.
     */
    protected abstract void setEnableForceSCrollToEnd(boolean enable);

    /**
     * Turns on forced scrolling to the end first so the new file row comes into view, then records
     * the outgoing file.
     */
    protected void saveFileInfo(String filepath) {
        setEnableForceSCrollToEnd(true);

        // With a live chat service, the service creates the outgoing file object. Without one, the
        // file goes straight into the chat log as a local entry from Me, with its formatted size,
        // the current time, Local status, no log type and an empty caption.
        if (chatservice != null) {

            File file = new File(filepath);
            chatservice.createOutgoingFileObject(chat, file);

        } else {
            File file = new File(filepath);
            MyApplication app_ = (MyApplication) activity.getApplication();

            chat.saveFileInfo("Me", file.getName(), file.getAbsolutePath(),
                    app_.fileSize(file.length()), "", System.currentTimeMillis(), false, false,
                    (short) FileStatus.Local.ordinal(), ChatLog.LOG_NONE, "", null);
        }
    }

    /**
     * Same flow as saveFileInfo(String), but the caption from the preview is carried into the
     * service call or the local record.
     */
    protected void saveFileInfo(PreviewInfo info) {
        setEnableForceSCrollToEnd(true);

        if (chatservice != null) {

            File file = new File(info.filepath);
            chatservice.createOutgoingFileObject(chat, file, info.fileDescription);

        } else {
            File file = new File(info.filepath);
            MyApplication app_ = (MyApplication) activity.getApplication();

            chat.saveFileInfo("Me", file.getName(), file.getAbsolutePath(),
                    app_.fileSize(file.length()), "", System.currentTimeMillis(), false, false,
                    (short) FileStatus.Local.ordinal(), ChatLog.LOG_NONE, info.fileDescription, null);
        }
    }

    protected void reigiterChatFragmentReceiver() {
    }

    protected void unregiterChatFragmentReceiver() {
    }

    /**
     * Offers the file to other apps through a chooser, using the URI from app.fileUri. A null or
     * missing file shows the not-found message box instead.
     */
    protected void shareFile(File file) {
        if (file != null && file.exists()) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // A wildcard MIME type lets any app that accepts a stream appear in the chooser.
            intent.setType("*/*");

            Uri fileUri = app.fileUri(file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_file)));
        } else {
            showInfoMessage(fileNotFound);
        }
    }

    /**
     * Two or more files go out in one ACTION_SEND_MULTIPLE intent without individual existence
     * checks. Exactly one file is passed to shareFile(File), which performs the check. An empty or
     * null list does nothing.
     */
    protected void shareFile(ArrayList<File> files) {
        if (files != null) {

            if (files.size() > 1) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (File file : files) {
                    uris.add(app.fileUri(file));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_file)));
            } else if (files.size() == 1) {
                File file = files.get(0);
                shareFile(file);
            }
        }
    }

    protected void shareDriveFile(String name, String path, String role) {
    }

    /**
     * Shares plain text through a chooser titled with the share_text_to string.
     */
    protected void shareTextMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_text_to)));
    }

    /**
     * Shows a message box without a title and with one OK button that only closes it.
     */
    protected void showInfoMessage(String message) {
        MessageBox messageBox = new MessageBox(activity);
        messageBox.hideTitleView();
        messageBox.setMessage(MessageBox.messageboxString(message));
        messageBox.setOkbutton(getResources().getString(R.string.ok), null);
        messageBox.show();
    }

    /**
     * The drawing result returns through activitylistener under the request code supplied by
     * app.scribblepadRequestCode().
     */
    protected void showScribblePad() {

        Intent intent = new Intent(activity, Activity_Doodle.class);
        activitylistener.open(intent, app.scribblepadRequestCode());

    }


    /**
     * On Android 13 and above, the system photo picker is used with a limit of 20 images, and the
     * result goes to the activity under request code 3010. Older versions use the third-party
     * picker in folder mode, with video and the camera disabled.
     */
    protected void showMultiPhotoPicker() {
        if (Util.isAndroid13AndAbove()) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 20);
            activity.startActivityForResult(intent, 3010);
        } else {
            ImagePicker.create(activity)
                    .includeVideo(false)
                    .folderMode(true)
                    .toolbarFolderTitle("Select photo album")
                    .showCamera(false)
                    .theme(R.style.ImagePickerTheme)
                    .start();
        }
    }

    /**
     * Single and group chats title the picker with the My drive name, and any other chat type uses
     * the chat name. The chat name is also passed as a separate argument, and the chosen file
     * returns under REQUEST_CODE_PICKER_DRIVE.
     */
    protected void openDrivePicker() {
        String title = null;
        if (chat.isSingleChat()) {
            title = DriveType.My.readableName();
        } else if (chat.isGroupChat()) {
            title = DriveType.My.readableName();
        } else {
            title = chat.getName();
        }
        ActivityOutputDrive.Companion.openPicker(activity, chat.getName(), IntentCode.REQUEST_CODE_PICKER_DRIVE, title);
    }

    /**
     * Opens the file viewer in picker mode; the selection returns to the activity under
     * REQUEST_CODE_PICKER_RECEIVED_FILE.
     */
    protected void openReceivedFilePicker() {
        ActivityFileViewer.start(activity, true, IntentCode.REQUEST_CODE_PICKER_RECEIVED_FILE);
    }

    /**
     * Without location permission, shows an info dialog whose button starts the permission flow,
     * and no location is sent. Sharing must then be triggered again once permission is on.
     */
    protected void shareMyLocation() {
        if (AppPermission.isLocationPermissionEnabled(activity) == false) {
            ActivityUtil.showDialog(activity, "Location access is turned off. Please enable it and try again.", "Info", "Ok"
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPermission.enableLocationPermission(activity);
                        }
                    });


        } else {
            LocationTracker.sendMyLocation(chat);
        }
    }

    /**
     * Returns silently on null. The box displays the message with HTML stripped, but its Copy
     * button copies the original text and confirms with a toast. Tapping outside the box dismisses
     * it.
     */
    protected void showInfoMessageWithCopyButton(String message) {
        if (message == null) {
            return;
        }

        Resources resources = getResources();
        final String txt_msgcopied = resources.getString(R.string.message_copied);
        MessageBox messageBox = new MessageBox(activity);
        messageBox.setMessage(MessageBox.messageboxString(general.Util.stripHtml(message)));
        messageBox.setOkbutton(resources.getString(R.string.ok), null);
        messageBox.setCanceledOnTouchOutside(true);
        messageBox.setNeutralButton(resources.getString(R.string.oum_copy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.copyTextToClipboard(message);
                ActivityUtil.showToastMessageAsCenter(activity, txt_msgcopied);
            }
        });
        messageBox.show();
    }

    /**
     * Saves the description, after app.clearSymbol, as a new note and confirms with a toast.
     */
    protected void makeNote(String description) {
        Notes notes = new Notes(app);
        notes.setDescription(app.clearSymbol(description));
        notes.saveNotes();
        ActivityUtil.showToast(activity, getResources().getString(R.string.notes_saved));
    }

    /**
     * Applies the current wallpaper setting. None uses the default history colour, a solid colour
     * sets only the background colour, and an image makes the background transparent and sets the
     * bitmap for the given orientation. Clearing the bitmap in the colour cases stops an earlier
     * image from covering the colour.
     */
    protected void updateChatBackground(int orientation) {
        OUMWallPaper background = OUMWallPaper.getInstance();
        if (background.isNone()) {
            imgview_wallpaper.setBackgroundColor(resources.getColor(R.color.chathistorybgcolor));
            imgview_wallpaper.setImageBitmap(null);
        } else if (background.isSolidColor()) {
            imgview_wallpaper.setBackgroundColor(background.getColorCode());
            imgview_wallpaper.setImageBitmap(null);
        } else {
            imgview_wallpaper.setBackgroundColor(Color.TRANSPARENT);
            // On tablets in landscape with a measured view, the bitmap is scaled 10 pixels larger
            // than the view in each direction, so a 1280 by 800 view gets a 1290 by 810 bitmap.
            // Before layout the size is 0, and the unscaled bitmap is used.
            if (app.isTablet) {
                int width = imgview_wallpaper.getWidth();
                int height = imgview_wallpaper.getHeight();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && width != 0 && height != 0) {
                    imgview_wallpaper.setImageBitmap(BitmapUtil.
                            scaleBitmap(OUMWallPaper.getInstance().getBitmap(orientation),
                                    width + 10, height + 10));
                } else {
                    imgview_wallpaper.setImageBitmap(background.getBitmap(orientation));
                }
            } else {
                imgview_wallpaper.setImageBitmap(background.getBitmap(orientation));
            }
        }
    }

    /**
     * Uses the orientation from the current resource configuration.
     */
    protected void updateChatBackground() {
        updateChatBackground(resources.getConfiguration().orientation);
    }

    /**
     * Prefills a new task with the message text after clearSymbol. In a single chat, the label
     * joins a name and an id with || and the assignee is the other party. Rooms use the chat name
     * plus ||C as the label, look up a project id by room name, and pass the chat id with an empty
     * assignee. Other chat types pass a null label and project name with project id 0.
     */
    protected void makeTask(MessageInfo msginfo) {
        String Label_ = null, description = null, assigneeid = "", chatid = "", projectname = null;
        long projectid = 0;

        if (chat.isSingleChat()) {
            // When isYou() is true, the label names the chat partner and the assignee is the own
            // user id. Otherwise the label holds the own display name and id, and the assignee is
            // the partner.
            if (msginfo.isYou()) {
                // StringUtils.parseName keeps the part of the address before the @, so
                // user1@server gives user1.
                Label_ = chat.getName() + "||" + StringUtils.parseName(chat.getChatId());
                assigneeid = app.getDataBaseAdapter().myuserid;
            } else {
                Label_ = app.valueForKeyFromPreference("displayname") + "||" + app.getDataBaseAdapter().myuserid;
                assigneeid = StringUtils.parseName(chat.getChatId());
            }
        } else if (chat.isRoom()) {
            projectname = chat.getName();
            projectid = OutputTask.Companion.getInstance().getProjectid(projectname, "");
            chatid = chat.getChatId();
            Label_ = chat.getName() + "||C";
            assigneeid = "";
        }
        description = msginfo.getMessage();
        description = app.clearSymbol(description);
        Activity_TaskEdit.Common.INSTANCE.newTask(activity, description, "", assigneeid, Label_, projectname, projectid, chatid);
    }

    /**
     * Opens the media gallery for this chat, identified by its chat id.
     */
    protected void openMedia(String speakername) {
        Activity_Media.open(activity, chat.getChatId());
    }

    /**
     * Stops first when the chat does not allow this user to send. It then opens the poll screen
     * only if the app reports poll support, and otherwise shows the app's poll alert.
     */
    protected void openNewPoll() {
        if (verifyEligibility() == false) {
            return;
        }
        if (app.isPollMessageSupport()) {
            ActivityNewPoll.open(activity, chat);
        } else {
            app.showPollMessageAlert(activity);
        }
    }

    /**
     * True only in rooms, and only for a single selected item whose isYou() is false. When the
     * selection is not exactly one item, getDataInfoIfOnlyOne returns null, the call throws, and
     * the catch turns that into false.
     */
    protected boolean isSupportSeenMenu() {
        try {
            return (chat.isRoom() && adapter_msg.getDataInfoIfOnlyOne().isYou() == false);
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * Pinning is offered in every room, whatever the user's role.
     */
    protected boolean isSupportPinMessage() {
        return (chat.isRoom());
    }

    /**
     * Remove requires both a room and an admin or manager role.
     */
    protected boolean isSupportRemove() {
        return (chat.isRoom() && (app.isAdminRole() || app.isManagerRole()));
    }

    /**
     * Info is offered only in single chats, for a selected item whose isYou() is false. Other chat
     * types return false without reading the selection.
     */
    protected boolean isSupportInfo() {
        return (chat.isSingleChat() ? (adapter_msg.getDataInfoIfOnlyOne().isYou() == false) : false);
    }

    /**
     * Opens the seen-by list for the item's id and time in this chat; activity must be an
     * AppCompatActivity for the cast to succeed.
     */
    protected void showSeenByDialog(DataInfo dataInfo) {
        MessageSeenFragment.show((AppCompatActivity) activity, chat.getChatId(), dataInfo.getDataId(), dataInfo.getDataTime());
    }

    /**
     * When pinning is supported, the chat is cast to a group chat, so callers need a room here,
     * which isSupportPinMessage also requires. The outcome is reported through showErrorToast.
     */
    protected void setMessageToPin(DataInfo info) {
        if (app.isPinMessageSupport()) {
            Result result = chat.castToGroupChat().messageToPin(info);
            ActivityUtil.showErrorToast(activity, result);
        } else {
            app.showPinMessageAlert(activity);
        }
    }

    /**
     * Formats the item's read time and shows it in the read-receipt dialog; a null item does
     * nothing.
     */
    protected void showReadTimeDialog(DataInfo dataInfo) {
        if (dataInfo != null) {
            showReadReceipt(Util.getTimeFormat(dataInfo.getReadTime()));
        }
    }

    /**
     * Creates and shows a new loading dialog, keeping it so that a later success, failure or error
     * broadcast can close it.
     */
    private void showLoadingAlertDialog() {
        loadingAlertDialog = new LoadingAlertView(activity);
        loadingAlertDialog.show();
    }

    /**
     * Does nothing when no dialog is open. Resetting the field to null stops a second dismiss on
     * the same dialog.
     */
    private void dismissLoadingAlertDialog() {
        if (loadingAlertDialog != null) {
            loadingAlertDialog.dismiss();
            loadingAlertDialog = null;
        }
    }

    /**
     * Handles progress for the awaited drive file. Code 3 shows the loading dialog. Code 1 closes
     * it, confirms the save and opens the downloaded path through the adapter. Code 2 closes it
     * and reports the failure. Any other code is ignored.
     */
    private void driveFileAction(Intent intent) {
        String drivefileKey = intent.getStringExtra("privalia.outputmessenger.driveFileKey");
        // Events for any other key, or events that arrive while no key is set, are dropped, so
        // only the file recorded by setActiveDownloadingDriveFileKey affects this screen.
        if (activeDriveFileKey == null || !activeDriveFileKey.equals(drivefileKey)) {
            return;
        }

        String code = intent.getStringExtra("privalia.outputmessenger.driveCode");

        switch (code) {
            case "1":

                dismissLoadingAlertDialog();

                ActivityUtil.showToastMessage(activity, "Saved to received folder.");
                String filepath = intent.getStringExtra("privalia.outputmessenger.driveFilePath");
                adapter_msg.openFile(filepath);
                break;

            case "2":

                dismissLoadingAlertDialog();
                ActivityUtil.showToastMessage(activity, "Failed to download. Please try again");
                break;

            case "3":
                showLoadingAlertDialog();
                break;

        }
    }

    /**
     * False when no key is awaited; otherwise compares the incoming key with the awaited one.
     */
    private boolean isActiveFileKey(String withFileKey) {
        return (activeDriveFileKey != null && withFileKey.equals(activeDriveFileKey));
    }

    /**
     * After the awaited file has downloaded, closes the loading dialog and offers Open or
     * Download. Either choice rebuilds a DriveFile from the broadcast path, copying the remote
     * server id and role only when they are present.
     */
    private void driveFileDownloaded(Intent intent) {
        // This handler and driveFileFailed read extras with the com.privalia.outputdrive prefix.
        // driveFileAction reads the privalia.outputmessenger prefix.
        if (isActiveFileKey(intent.getStringExtra("com.privalia.outputdrive.driveFileKey")) == false) {
            return;
        }

        dismissLoadingAlertDialog();

        // The position in this array is the which value tested below: 0 opens the file and 1 saves
        // it to Downloads.
        final CharSequence[] items = {"Open", "Download"};
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogAppTheme(activity));
        builder.setItems(items, (dialog, which) -> {
            String path = intent.getStringExtra("com.privalia.outputdrive.drivePath");

            OutputDrive instance = OutputDrive.Companion.getInstance();

            DriveFile driveFile = instance.createDriveFile(path);
            String serverid = intent.getStringExtra("com.privalia.outputdrive.driveFileRemoteServerId");
            if (serverid != null) {
                driveFile.setRemoteServerId(serverid);
            }
            String role = intent.getStringExtra("com.privalia.outputdrive.driveFileRole");
            if (role != null) {
                driveFile.setRole(Role.Companion.roleFromString(role));
            }


            // Open also copies the creator id (0 when the extra is absent), the version key and
            // the creator name before handing the file to the drive instance. Download shows the
            // result text on success and the exception's message on failure.
            switch (which) {
                case 0:
                    int createdBy = intent.getIntExtra("com.privalia.outputdrive.driveCreatedBy", 0);
                    driveFile.setCreatedBy(createdBy);
                    String versionKey = intent.getStringExtra("com.privalia.outputdrive.driveVersionKey");
                    driveFile.setVersionKey(versionKey);
                    String createdName = intent.getStringExtra("com.privalia.outputdrive.driveFileCreatedName");
                    if (createdName != null) {
                        driveFile.setCreatedName(createdName);
                    }

                    instance.openDriveFile(activity, driveFile, null);
                    break;
                case 1:
                    Result result = driveFile.saveToDownloads();
                    if (result.isSuccess()) {
                        ActivityUtil.showToastMessage(activity, result.getData().toString());
                    } else {
                        // On failure the result data is cast to Exception, and its localized
                        // message is shown.
                        ActivityUtil.showToastMessage(activity, ((Exception)result.getData()).getLocalizedMessage());
                    }
                    break;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For the awaited file only, closes the loading dialog and shows the broadcast's error message
     * in an info dialog.
     */
    private void driveFileFailed(Intent intent) {
        if (!isActiveFileKey(intent.getStringExtra("com.privalia.outputdrive.driveFileKey"))) {
            return;
        }

        dismissLoadingAlertDialog();

        String message = intent.getStringExtra("com.privalia.outputdrive.message");
        ActivityUtil.showDialog(activity, message, resources.getString(R.string.info));
    }

    /**
     * Compares whole minutes since timemillis with the app's limit, truncating any seconds.
     * Example: with a limit of 15, a message 15 min 59 s old gives 959000 ms, then 959 s, then 15
     * min, and 15 <= 15 is true; at 16 min the result is false. A future timestamp gives a
     * negative difference and therefore true.
     */
    protected boolean editDeleteAvailable(long timemillis) {
        int minute_ = app.editDeleteMinutes();
        long time_diff = System.currentTimeMillis() - timemillis;
        long time_diff_in_min = (time_diff / 1000) / 60;     //convert to min
        return (time_diff_in_min <= minute_ ? true : false);
    }

    /**
     * Ends the bar if one is active; the catch absorbs the case where actionMode is null.
     */
    private void finishActionMenu() {
        try {
            actionMode.finish();
        } catch (Exception e) {
        }
    }

    /**
     * Closes the bar through finishActionMenu, which in turn runs onDestroyActionMode.
     */
    @Override
    public void clearActionMenus() {
        finishActionMenu();
    }

    /**
     * Opens the reaction history sheet for one message, passing the reactions JSON, the message id
     * and the message time as arguments. activity must be an AppCompatActivity.
     */
    @Override
    public void showBottomSheet(String json, String messageId, long createdAt) {
        ReactionHistoryDialog dialog = new ReactionHistoryDialog();
        dialog.setChat(chat);
        Bundle bundle = new Bundle();
        bundle.putString("privalia.outputmessenger.reactions", json);
        bundle.putString("privalia.outputmessenger.messagedId", messageId);
        bundle.putLong("privalia.outputmessenger.messageTime", createdAt);
        dialog.setArguments(bundle);
        dialog.show(((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction(), "OUM_TAG_REACTION_HISTORY");
    }

    /**
     * Returns false and shows the admin-only message when the chat refuses sending for this user;
     * openNewPoll stops when this returns false.
     */
    protected boolean verifyEligibility() {
        if (chat.isEligibleToSendMessage() == false) {
            ActivityUtil.showDialog(activity, TXT_ADMIN_ONLY_MSG, resources.getString(R.string.info), resources.getString(R.string.ok));
            return false;
        }
        return true;
    }

    @Override
    public void reactToMessage(MessageInfo messageInfo) {

    }

    @Override
    public void disableReactModeThenActivateChat() {

    }

    /**
     * Shows the read time inside the message-seen layout, in a dialog with an OK button.
     */
    private void showReadReceipt(String readTime) {
        View inflaterView = LayoutInflater.from(activity).inflate(R.layout.layout_message_seen, null);
        TextView tvUserName = inflaterView.findViewById(R.id.layout_message_seen_tvSeen);
        TextView tvTime = inflaterView.findViewById(R.id.layout_message_seen_tvTimeWithTick);

        // Two spaces: the icon span replaces the first character and the second leaves a gap
        // before the time, so 10:42 appears as icon, space, 10:42.
        String imageTag = "  ";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(imageTag + readTime);

        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.icon_recent_msg_displayed);
        if (drawable != null) {
            // ImageSpan needs explicit bounds, and the intrinsic size draws the icon at its
            // natural dimensions. If the drawable is missing, the text shows with two leading
            // spaces and no icon.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            spannableStringBuilder.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tvTime.setText(spannableStringBuilder);

        new AlertDialog.Builder(activity).setView(inflaterView)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .create()
                .show();
    }

}
