package privalia.outputmessenger;

import FlowLayout.FlowView;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import androidx.appcompat.app.AppCompatActivity;

import audio.AudioPlayer;
import audio.AudioRecordBox;

import callbacks.ActivityListener;
import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import chats.DataInfo;
import chats.FileInfo;
import chats.GroupChat;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dialogboxInterface.OnClickListener;
import dialogboxInterface.OnItemClickListener;

import general.EditMessageListener;
import general.UserFormatUtils;

import org.jivesoftware.smack.util.StringUtils;

import tallario.VoiceCallUIInterface;
import tallario.VoiceChat;
import tallario.voicecall.VoiceCallState;
import panel.IconView;
import panel.MessageIndicator;
import panel.NetWorkStatusView;
import panel.OnPopupListClickListener;
import panel.ParentLayout;
import panel.PopupListView;

import permission.AppPermission;

import popup.AcknowledgedUsersList;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;
import userinterface.UserStatusHistoryView;

public class Fragment_Chat extends ChatFragment implements View.OnClickListener,View.OnKeyListener,
        OnPopupListClickListener,TextView.OnEditorActionListener,AdapterView.OnItemClickListener,MessageListListener,
        EditMessageListener,AudioRecordBox.AudioRecordBoxListener,FragmentChatCallback
{
    private InputMethodManager inputmanager;
    private ParentLayout parentlayout;
    private PinnedHeaderListView listview_messagehistory;
    private DataBaseAdapter dbAdapter;
    private FlowView flowView_ack;

    private EditTextMentions editbox_message;
    private ViewSwitcher switcher;
    private IntentFilter filter_chat;
    private MessageReceiver receiver_message;
    private Cursor cursor_message,cursor_users;

    private TextView txtview_callview;
    private ImageView imgview_close;
    private IconView icon_send, icon_emotion,iconview_others,
            iconview_attachment,iconView_call,iconview_userstatus,icon_schat;
    private String CLEAR,OTRCHAT,CLOSE, QUIT,SEND_VIA_SMS,SEND_VIA_CHAT,ADDUSERS,MUTE,CANCEL_MUTE,USERS,MESSAGE_EDIT,
            MESSAGE_REMOVE,MESSAGE_DELETE,MESSAGE_FORWARD,	MESSAGE_REPLY, BUZZ,CHAT_APPEARANCE,ADD_TO,ACKNOWLEDGEMENT,
            ONLINE,OFFLINE,ANNOUNCEMENT,NEW_POLL, PRESET_MESSAGES;

    private PopupListView
            popupview,popupattachments;
    private Intent extra;
    private UserFormatUtils userformat;
    private MessageIndicator indicator_message;
    private NetWorkStatusView ntsview;
    private RelativeLayout layout_titleparent;
    private View frame;
    private SpannableStringBuilder spnstring;
    private boolean record_enabled;
    private ImageView imgview_bottomarrow;
    private Animation animation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity=getActivity();
        app=(MyApplication)activity.getApplication();
        activitylistener=(ActivityListener)activity;
        // While this screen is shown, the hardware volume keys change the notification stream
        // rather than the default stream.
        activity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        resources=activity.getResources();
        extra=activity.getIntent();
        dbAdapter=app.getDataBaseAdapter();
        // The toast is created once with no text and reused, always centred on screen.
        toast=Toast.makeText(activity, null, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        inputmanager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        userformat= UserFormatUtils.getInstance(activity);
        // This is a very short fade from 80% to full opacity, lasting 20 ms.
        animation=new AlphaAnimation(0.8f, 1.0f);
        animation.setDuration(20);
        ONLINE=resources.getString(R.string.online);
        OFFLINE=resources.getString(R.string.offline);
        ANNOUNCEMENT=resources.getString(R.string.announcement);

        // broadcasts handled by MessageReceiver while the chat is shown
        receiver_message=new MessageReceiver();
        // Each action name must match its sender exactly, including spaces and case. Changing one
        // here without changing the sender silently stops that broadcast from reaching
        // MessageReceiver.
        filter_chat=new IntentFilter();
        filter_chat.addAction("MessageChat");
        filter_chat.addAction("UnReadChatWindowCount");
        filter_chat.addAction("Message Refresh");
        filter_chat.addAction("Message Refresh not Scroll");
        filter_chat.addAction("GroupChatCount");
        filter_chat.addAction("YouRemoved");
        filter_chat.addAction("ActiveUserStatusChange");
        filter_chat.addAction("UpdatePhoto");
        filter_chat.addAction("ForceClose");
        filter_chat.addAction("UpateName");
        filter_chat.addAction("Doodle");
        filter_chat.addAction("NetworkStatus");
        filter_chat.addAction("Reset Gc");
        filter_chat.addAction("Message not Delivered");
        filter_chat.addAction("gcjoined");
        filter_chat.addAction("gcnotjoined");
        filter_chat.addAction("Show message");
        filter_chat.addAction("Securemode");
        filter_chat.addAction("Securemodevalue");
        filter_chat.addAction("StopRefresh");
        filter_chat.addAction("Request Message Status");
        filter_chat.addAction("Show Info To User");
        filter_chat.addAction("Update Title");
        filter_chat.addAction("Disable Attachments");
        filter_chat.addAction("OutputDesk Update Subject");
        filter_chat.addAction("Show Typing");
        filter_chat.addAction("Show Status");
        filter_chat.addAction("Refresh Popup Items");
        filter_chat.addAction("Update Status in Chat");
        filter_chat.addAction("Acknowledge Indicator");
        filter_chat.addAction("OuputVoiceCallOnGoing");
        filter_chat.addAction("update Chat WallPaper");
        filter_chat.addAction("Display Room Photo");
        filter_chat.addAction("ChatShowLoading");
        filter_chat.addAction("ChatDimissLoading");
        filter_chat.addAction("chatResetChatTheme");
        filter_chat.addAction("chat_voice_call_join");
        filter_chat.addAction("oum_update_user_Leave_icon");
        filter_chat.addAction("oum_group_chat_to_single_chat");
        filter_chat.addAction("oum_pinned_message");

        spnstring=new SpannableStringBuilder();
        CLEAR=resources.getString(R.string.clear);
        OTRCHAT=resources.getString(R.string.otrchat);
        CLOSE=resources.getString(R.string.close);
        QUIT=resources.getString(R.string.quit);
        SEND_VIA_SMS=resources.getString(R.string.send_via_sms);
        SEND_VIA_CHAT=resources.getString(R.string.send_via_chat);
        ADDUSERS=resources.getString(R.string.add_to_chat);
        MUTE=resources.getString(R.string.mute);
        CANCEL_MUTE=resources.getString(R.string.cancel_mute);
        USERS=resources.getString(R.string.members);
        MESSAGE_EDIT=resources.getString(R.string.edit);
        MESSAGE_REMOVE=resources.getString(R.string.remove);
        MESSAGE_DELETE=resources.getString(R.string.delete);
        MESSAGE_FORWARD=resources.getString(R.string.forward);
        MESSAGE_REPLY=resources.getString(R.string.reply);
        BUZZ=resources.getString(R.string.send_buzz);
        CHAT_APPEARANCE=resources.getString(R.string.chat_appearance);
        ADD_TO=resources.getString(R.string.add_to);
        ACKNOWLEDGEMENT=resources.getString(R.string.acknowledgement);
        NEW_POLL=resources.getString(R.string.new_poll);
        // This label is a literal rather than a resource, so it is not localized like the others.
        PRESET_MESSAGES="Preset Messages";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The whole view tree is built in code under parentlayout; no layout file is inflated.
        parentlayout = new ParentLayout(activity);

        initCallOnGoingView();
        initnavigationbar();
        initNetworkStatusView();
        initPinnedMessageView();
        initMessageEditList();
        initpopupattachments();
        initpopuplist();
        initEmotionPanel();
        initViewAnimator();
        initUsersPicker();
        initGroupusers();
        initBottomarrow();
        initMentionListView();
        initAckView();
        return parentlayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so ntsview and the other views built there already exist.
        app.updateNetworkState(ntsview);
        String nts=null;
        String	buddyid=null;
        long rowid_message=0;
        // A jabberid extra opens that chat directly. Without it, the chat users list is shown
        // instead.
        if(extra.hasExtra("privalia.outputmessenger.jabberid"))
        {
            try
            {
                nts=extra.getStringExtra("privalia.outputmessenger.searchtext");
                // The row id defaults to 0 when absent. A missing search text becomes "", so
                // showChat never receives null for it.
                rowid_message=extra.getLongExtra("privalia.outputmessenger.rowid", 0);
                nts=nts==null?"":nts;
                buddyid=extra.getStringExtra("privalia.outputmessenger.jabberid");
                showChat(buddyid,nts,rowid_message);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                activitylistener.close();
                Intent inten=new Intent(activity,Activity_list.class);
                inten.setAction(Intent.ACTION_MAIN);
                inten.addCategory(Intent.CATEGORY_LAUNCHER);
                inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activitylistener.open(inten);
            }
        }
        else
        {
            showChatUsers();
        }
        // The background is applied in both branches, including after the fallback above.
        updateChatBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        // chat can be null here. Any failure is only logged, so the call view is still bound and
        // the input still gets focus.
        try {
            chat.clearNotification();
            // The unread count is reset on both resume and pause, so messages arriving while the
            // chat is visible do not count as unread.
            chat.setUnreadMessageCount((short) 0);
            sendDisplayStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (app.voiceChat != null) {
            app.updateOnGoingCallView(txtview_callview, true);
            // The UI callback is registered on every resume and cleared in onPause, so a paused
            // fragment's views are not updated. Both callbacks replace the whole text with the
            // prefix and a bracketed value, for example " [00:42]".
            app.voiceChat.setUpdateUI(new VoiceCallUIInterface() {
                @Override
                public void updateConnectionInfo(String info) {
                    txtview_callview.setText(VoiceChat.MSG_ONGOINGCALL+" [" + info + "]");
                }

                @Override
                public void updateTimer(String duration) {
                    txtview_callview.setText(VoiceChat.MSG_ONGOINGCALL+" [" + duration + "]");
                }

                @Override
                public void voiceCallStateChanged(VoiceCallState state) {

                }
            });
        } else {
            app.updateOnGoingCallView(txtview_callview, false);
        }
        editbox_message.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        try
        {
            chat.clearNotification();
            chat.setUnreadMessageCount((short) 0);
        }
        catch(Exception e){}
        // Only the player keyed by activeSongId is stopped. get returns null when none is
        // registered, and then nothing is stopped.
        AudioPlayer player=app.file_audios.get(app.activeSongId);
        if(player!=null){player.stop();}
        if(app.voiceChat!=null){
            app.voiceChat.setUpdateUI(null);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The draft is also saved in clearAllObjects, so it can be saved twice during one
        // teardown.
        saveTypedMessage();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearAllObjects();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        clearEmptyGroupChat();
    }

    /**
     * This runs from onDestroyView. It closes both cursors, unregisters the receiver, saves the
     * typed draft, and releases audio while ignoring any error from that last step.
     */
    public void clearAllObjects()
    {
        if(cursor_message!=null)cursor_message.close();
        if(cursor_users!=null)cursor_users.close();
        unregisterChatReceiver();
        saveTypedMessage();
        try{releaseAudioResource();}catch(Exception e){}
    }

    @Override
    public void onClick(View v)
    {
        if(v==iconview_others)
        {
            popupview.show(v);
        }
        else if(v==  indicator_message )
        {
            // With exactly one unread window, the user jumps straight to it. Otherwise the chat
            // list is requested by broadcast, and this screen closes 250 ms later on the current
            // thread's looper.
            if(app.unreadwindowCount()==1)
            {
                changeChat(app.getUnreadMsgUser());
            }
            else
            {
                clearActiveChat();
                app.sendBroadcast(new Intent("Show Chats"));
                hideKeyboard();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activitylistener.close();
                    }
                }, 250);
            }
        }
        else if(v==  icon_send)
        {
            // When record_enabled is set, the send icon opens the audio recorder instead of
            // sending.
            setEnableForceSCrollToEnd(true);
            if (record_enabled) {
                if (chat.isChatFunctioning()) {
                    showRecordBox();
                } else {
                    // This assumes any chat that reports it is not functioning is a group chat,
                    // because its warning is read through castToGroupChat.
                    showInfoMessage(chat.castToGroupChat().getGroupChatWarningMessage());
                }
            } else {
                sendMessage();
            }
        }
        else if(v == frame || v ==layout_titleparent)
        {
            // For group chats, a task chat shows the task view unless the showtaskprofile extra is
            // false (it defaults to true); other group chats show their members. For other chats,
            // a full JID (one with a resource part) opens the profile, any other id lists
            // announcement users, and a null id does nothing.
            if(chat!=null)
            {
                if(chat instanceof GroupChat)
                {
                    if(chat.castToGroupChat().isTaskChat())
                    {
                        if(extra.getBooleanExtra("privalia.outputmessenger.showtaskprofile",true))
                        {
                            showTaskOption();
                        }
                        else
                        {
                            showGroupMembers();
                        }
                    }
                    else showGroupMembers();
                }
                else
                {
                    if(chat.getChatId()!=null)
                    {
                        if(StringUtils.isFullJID(chat.getChatId()))showProfile();
                        else showAnnouncementUsers();
                    }
                }
            }
        }
        else if(v==  icon_emotion )
        {
            showEmotionPanel(v);
        }
        else if(v==  iconview_attachment)
        {
            // Android 13 and above needs media access permission, while older versions need
            // storage permission. If the permission is missing, nothing is shown from this branch.
            if(verifyEligibility()){
                if(Util.isAndroid13AndAbove()){
                    if(AppPermission.isMediaAccessPermissionEnabled(activity)){
                        if(app.isSupportAttachment){
                            if(chat.isChatFunctioning()){
                                popupattachments.show(v);
                            }else{
                                showInfoMessage(chat.castToGroupChat().getGroupChatWarningMessage());
                            }
                        }else{
                            showInfoMessage("Sending Files feature is blocked in Output Server.");
                        }
                    }
                }else{
                    if(AppPermission.isStoragePermissionEnabled(activity)){
                        if(app.isSupportAttachment){
                            if(chat.isChatFunctioning()){
                                popupattachments.show(v);
                            }else{
                                showInfoMessage(chat.castToGroupChat().getGroupChatWarningMessage());
                            }
                        }else{
                            showInfoMessage("Sending Files feature is blocked in Output Server.");
                        }
                    }
                }
            }
        }
        else if(v==  icon_schat)
        {
            securechat();
        }
        else if(v==switcher.getChildAt(0))
        {
            requestLog();
        }
        else if(v==  imgview_close)
        {
            hideReplyView();
        }
        else if(v==flowView_ack){
            // This toggles acknowledgement mode for the chat and redraws its indicator.
            chat.setAckchat(!chat.isAckchat());
            fillAckchat();
        }else if(v==imgview_bottomarrow){
            forceWithOutDelayedScrollToBottom();
        }else if(v==iconView_call){
            // Rejoining is offered only when the app has no active call and the chat allows a
            // rejoin.
            if(app.voiceChat==null&&chat.isRejoinVoiceCall()){
                rejoinVoiceCall();
            }else {
                if (verifyEligibility()) {
                    // Video is usable only when both enableVideoChat and isEnableVideoConference
                    // are true. With voice as well, the user chooses from a list; otherwise the
                    // single available kind starts directly.
                    if (app.enableVoiceChat && app.isEnableVideoConference()&&app.enableVideoChat){
                        showCallList();
                    } else if (app.enableVoiceChat){
                        startTeamTalkVoiceCall();
                    } else if (app.enableVideoChat && app.isEnableVideoConference()) {
                        startVideoConference();
                    } else {
                        ActivityUtil.showDialog(activity,"The functionalities you are trying to use are currently disabled on this server. To have them enabled, please reach out to your administrator.",resources.getString(R.string.info));
                    }
                }
            }
        }else if(v==txtview_callview){
            Activity_VoiceCall.startVoiceCall(activity);
        }else if(v==iconview_userstatus){
            // The hosting activity must be an AppCompatActivity, or this cast throws.
            UserStatusHistoryView.show(app, (AppCompatActivity) activity, chat.getChatId());
        }
    }
    @Override
    public void showAcknowledgedUsers(String messageId, View view){
        // A new popup is created for each request.
        AcknowledgedUsersList acknowledgedUsersList=new AcknowledgedUsersList(activity, null);
        acknowledgedUsersList.setMessageid(messageId);
        acknowledgedUsersList.show(view);
    }
    @Override
    public void showMessage(String message){
        showInfoMessageWithCopyButton(message);
    }
    @Override
    public void showAllActionMenu()
    {
        // Menu items are addressed by position, so the menu must hold at least 13 items in a fixed
        // order. Reordering the menu changes what each index controls. Here items 2 and 3 follow
        // editSupport.
        action_menu.getItem(0).setVisible(true);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(app.editSupport);
        action_menu.getItem(3).setVisible(app.editSupport);
        action_menu.getItem(4).setVisible(true);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(true);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());
        action_menu.getItem(11).setVisible(isSupportPinMessage());
        action_menu.getItem(12).setVisible(isSupportInfo());
    }
    @Override
    public void showCopyActionMenu()
    {
        action_menu.getItem(0).setVisible(true);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        // Item 3 is shown only when isSupportRemove allows it.
        if(isSupportRemove()){
            action_menu.getItem(3).setVisible(true);
        }else{
            action_menu.getItem(3).setVisible(false);
        }
        action_menu.getItem(4).setVisible(true);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(true);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());
        action_menu.getItem(11).setVisible(isSupportPinMessage());
        action_menu.getItem(12).setVisible(isSupportInfo());
    }
    @Override
    public void showCopyAndRemoveActionMenu()
    {
        action_menu.getItem(0).setVisible(false);
        action_menu.getItem(1).setVisible(true);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(false);
        action_menu.getItem(4).setVisible(false);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(true);
        action_menu.getItem(7).setVisible(true);
        action_menu.getItem(8).setVisible(false);
        action_menu.getItem(9).setVisible(true);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());
        action_menu.getItem(11).setVisible(isSupportPinMessage());
        action_menu.getItem(12).setVisible(isSupportInfo());
    }
    @Override
    public void showFileActionMenu()
    {
        // Announcements expose only item 5 for files.
        if(chat.isAnnouncement())
        {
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
            return;

        }

        boolean	item1=false,item5=false,item6=false;
        // The single selected item must be a FileInfo for this cast to succeed.
        FileInfo t=(FileInfo)adapter_msg.getDataInfoIfOnlyOne();
        // Items 0 and 4 can appear only when rid is null. Item 4, and pinning through item 11,
        // also need fileSavedInServer and a result of 0 or -1 when compared against "1.6.5".
        if(t.rid==null)
        {
            int comparebufferversion=app.compareToCurrentVersion("1.6.5");
            if(app.fileSavedInServer && (comparebufferversion==0||comparebufferversion==-1)) item1=true;
            item5=true;
        }
        item6=t.isFdescriptionValid();
        // Item 3 appears only for files where isYou is false, with editSupport on and the message
        // time still inside the edit and delete window.
        boolean valid = !t.isYou() &&app.editSupport&&editDeleteAvailable(t.getDataTime());
        action_menu.getItem(0).setVisible(item5);
        action_menu.getItem(1).setVisible(false);
        action_menu.getItem(2).setVisible(false);
        action_menu.getItem(3).setVisible(valid);
        action_menu.getItem(4).setVisible(item1);
        action_menu.getItem(5).setVisible(true);
        action_menu.getItem(6).setVisible(false);
        action_menu.getItem(7).setVisible(false);
        action_menu.getItem(8).setVisible(item6);
        action_menu.getItem(9).setVisible(false);
        action_menu.getItem(10).setVisible(isSupportSeenMenu());
        // Pinning a file depends on item1 as well as server support.
        action_menu.getItem(11).setVisible(isSupportPinMessage()&&item1);
        action_menu.getItem(12).setVisible(isSupportInfo());
    }

    @Override
    public PinnedHeaderListView getMessageHistoryListView() {
        return listview_messagehistory;
    }

    @Override
    public void swipeToReply(DataInfo data) {
        showReply(data);
    }

    @Override
    public void openChat(String roomjabberid) {
        changeChat(roomjabberid);
    }

    /**
     * This replies to the item returned by getDataInfoIfOnlyOne, the single current selection.
     */
    private void makeReply() {
        showReply(adapter_msg.getDataInfoIfOnlyOne());
    }
}
