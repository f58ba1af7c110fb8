package privalia.outputmessenger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import audio.AudioRecordBox;
import callbacks.FragmentChatCallback;
import callbacks.MessageListListener;
import chats.GroupChat;
import chats.SingleChat;
import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import general.EditMessageListener;
import java.util.ArrayList;

import model.PresetMessage;
import org.json.JSONArray;
import org.json.JSONException;
import panel.NetWorkStatusView;
import panel.OnPopupListClickListener;
import userinterface.EditTextMentions;
import userinterface.PinnedHeaderListView;
import userinterface.PinnedMessageView;

public class Fragment_Chat extends ChatFragment implements View.OnClickListener, View.OnKeyListener, OnPopupListClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MessageListListener, EditMessageListener, AudioRecordBox.AudioRecordBoxListener, FragmentChatCallback {

    private DataBaseAdapter dbAdapter;
    private NetWorkStatusView ntsview;
    private EditTextMentions editbox_message;
    private PinnedHeaderListView listview_messagehistory;
    private Cursor cursor_message;
    private TextView txtview_callview;
    private PinnedMessageView pinnedMessageView;

    private short messagelimit;


    private class MessageReceiver extends BroadcastReceiver {

        private String action = null, message = null, packetid = null;
        private SingleChat schat = null;

        @Override
        public void onReceive(Context c, Intent intent) {
            action = intent.getAction();
            // Some actions match case-insensitively and others exactly, so an action string must
            // match the casing used by the branch that handles it.
            if (action.equalsIgnoreCase("MessageChat")) {
                // no action for this broadcast
            } else if (action.equalsIgnoreCase("UnReadChatWindowCount")) {
                try {
                    updateWindowCount();
                } catch (Exception e) {
                }
            } else if (action.equalsIgnoreCase("GroupChatCount")) {
                updateGroupChatInfo();
            } else if (action.equalsIgnoreCase("YouRemoved")) {
                // no action for this broadcast
            } else if (action.equalsIgnoreCase("Message Refresh")) {
                changeCursor();
                scrollTobottom();
            } else if (action.equalsIgnoreCase("Message Refresh not Scroll")) {
                changeCursor();
            } else if (action.equalsIgnoreCase("ActiveUserStatusChange")) {
                // if there is a change update the fragment
                if (chat.isSingleChat()) {
                    schat = (SingleChat) chat;
                    schat.setPresenceType(intent.getBooleanExtra("xmpp.presencetype", false));
                    schat.setPresenceMode(intent.getStringExtra("xmpp.presencemode"));
                    fillStatus();
                }
            } else if (action.equalsIgnoreCase("UpdatePhoto")) {
                fillPhoto();
            } else if (action.equalsIgnoreCase("ForceClose")) {
                Fragment_Chat.this.activitylistener.close();
            } else if (action.equalsIgnoreCase("UpateName")) {
                // fill the title when refresh
                fillTitle();
            } else if (action.equalsIgnoreCase("Doodle")) {
                sendDoodle(intent.getStringExtra("privalia.outputmessenger.filepath"));
            } else if (action.equalsIgnoreCase("NetworkStatus")) {
                app.updateNetworkState(ntsview);
            } else if (action.equalsIgnoreCase("Reset Gc")) {
                resetChatObject();
            } else if (action.equalsIgnoreCase("Message not Delivered")) {
                toast.setText("The message doesn't deliver when offline");
                toast.show();
            } else if (action.equalsIgnoreCase("gcjoined") || action.equalsIgnoreCase("gcnotjoined")) {
                // no action for these broadcasts
            } else if (action.equalsIgnoreCase("Show message")) {
                toast.setText(intent.getStringExtra("privalia.outputmessenger.msg"));
                toast.show();
            } else if (action.equalsIgnoreCase("Securemode")) {
                secureMode();
            } else if (action.equals("Securemodevalue")) {
                // Stores the off-the-record flag from the intent, defaulting to false, then
                // applies it with the no-argument call.
                secureMode(intent.getBooleanExtra("privalia.outputmessenger.off-the-record", false));
                secureMode();
            } else if (action.equals("StopRefresh")) {
                stopRefresh();
                // Ends the refresh indicator before the cursor swap and scroll.
                changeCursorAndScrollToIndex();
            } else if (action.equals("Request Message Status")) {
                if (chat != null) {
                    chat.requestStatusAvailable();
                }
            } else if (action.equals("Show Info To User")) {
                showInfoMessage(intent.getStringExtra("privalia.outputmessenger.msg"));
            } else if (action.equals("Update Title")) {
                fillTitle();
                fillOutputDeskPhoto();
            } else if (action.equals("Disable Attachments")) {
                hideAttachments();
            } else if (action.equalsIgnoreCase("OutputDesk Update Subject")) {
                updateODChatSubject();
            } else if (action.equals("oum_update_user_Leave_icon")) {
                fillUserLeave();
            } else if (action.equalsIgnoreCase("Show Typing")) {
                showTyping();
            } else if (action.equalsIgnoreCase("Show Status")) {
                // Single chats show presence status, while group chats and rooms show their member
                // list instead.
                if (chat.isSingleChat()) {
                    fillStatus();
                } else if (chat.isGroupChat() || chat.isRoom()) {
                    fillUsers();
                }
            } else if (action.equals("Refresh Popup Items")) {
                if (chat.isRoom()) {
                    setRoomPopupItems();
                }
            } else if (action.equals("update Chat WallPaper")) {
                updateChatBackground();
            } else if (action.equals("Update Status in Chat")) {
                try {
                    fillStatus();
                } catch (Exception ex) {
                }
            } else if (action.equals("ChatShowLoading")) {
                showLoading();
            } else if (action.equals("ChatDimissLoading")) {
                dismissLoading();
            } else if (action.equals("Acknowledge Indicator")) {
                updateAckIndicator();
            } else if (action.equals("chat_voice_call_join")) {
                updateCallIcon();
            } else if (action.equals("OuputVoiceCallOnGoing")) {
                boolean showongoincall = intent.getBooleanExtra("privalia.outputmessenger.showongoingcall", false);
                app.updateOnGoingCallView(txtview_callview, showongoincall);
            } else if (action.equals("chatResetChatTheme")) {
                resetChatTheme();
            } else if (action.equals("Display Room Photo")) {
                fillRoomPhoto();
            } else if (action.equals("oum_pinned_message")) {
                updatePinnedMessageView();
            } else if (action.equals("oum_group_chat_to_single_chat")) {
                convertDisplayToSingleChat();
            }
        }
    }

    private class AsyncDelete extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... args) {
            // Deleting the rows and resetting the chat's last-message info and ack count happen
            // under one lock on the chat. Other code locking on the same chat never sees rows gone
            // but counters left over.
            synchronized (chat) {
                dbAdapter.deleteMessage(chat.getChatId());
                chat.clearLastMessageInfo();
                chat.setAckmessagecount((short) 0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the delete. The date headers and header text are cleared
            // before the list reloads, so no header from the deleted messages stays in view.
            adapter_msg.clearHeaders();
            chat.resetHeaderDateUpdate();
            listview_messagehistory.setHeaderText("");
            releaseAudioResource();
            refreshlist();
            scrollTobottom();

        }
    }

    public class ResizeAnimation extends Animation {
        final int targetHeight;
        private View view;
        private int startHeight;
        private boolean decent = false;
        private RelativeLayout.LayoutParams resizeParams = null;

        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
            // Only a strictly larger start height counts as shrinking; equal heights take the
            // other branch.
            if (startHeight > targetHeight) {
                decent = true;
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight;

            if (decent) {
                // Moves linearly from start to target, e.g. 300 to 100 gives 200 at the halfway
                // point.
                newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            } else {
                newHeight = (int) (startHeight + ((targetHeight) * interpolatedTime));

            }

            // The height is written into the view's existing layout params and relayout is
            // requested on every animation frame.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private class GetDataTask extends AsyncTask<String, Object, Cursor> {

        private short index, temp, sleepinterval = 1000;

        @Override
        protected Cursor doInBackground(String... params) {
            // Fewer rows than the current limit means every stored message is already shown, so
            // there is nothing older to page in.
            if (cursor_message.getCount() < messagelimit) {
                return null;
            }
            // publishProgress runs onProgressUpdate on the UI thread, which does nothing here.
            publishProgress();
            try {
                // The one-second pause runs before the query; an interrupt only cuts the wait
                // short and loading still goes on.
                Thread.sleep(sleepinterval);
            } catch (InterruptedException e1) {
            }
            Cursor newcursor;
            // Each pull asks for 50 more rows than the last limit, e.g. a limit of 100 queries 150
            // rows. Both values are shorts, so a sum above 32767 wraps to a negative number.
            temp = (short) (messagelimit + 50);
            newcursor = dbAdapter.getMessages(params[0], temp);
            // Locks the cursor being replaced while its count is compared with the new result.
            synchronized (cursor_message) {
                short newcount = (short) newcursor.getCount();
                short oldcount = (short) cursor_message.getCount();
                // The limit grows only when the query actually returned more rows; otherwise the
                // next pull asks for the same size again.
                if (newcount > oldcount) {
                    messagelimit = temp;
                    // Number of newly loaded older rows, e.g. 130 new against 100 old gives 30.
                    // onPostExecute passes it to changeCursor with the new cursor.
                    index = (short) (newcount - oldcount);
                    return newcursor;
                }
            }

            // A cursor that is not handed on is closed here, because nothing else holds it.
            newcursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }

        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                changeCursor(result, index);
            }
            super.onPostExecute(result);
        }


    }

    @Override
    public void disableReactModeThenActivateChat() {
        // Does nothing when react mode is off. Otherwise the chat bar is restored and the emoji
        // panel hidden before react mode is turned off.
        if (isReactMode()) {
            showChatBar();
            hideEmoji();
            disableReactMode();
        }
    }

    private void updatePinnedMessageView() {
        // Assumes the current chat can be cast to a group chat, because the pinned message lives
        // there.
        GroupChat groupChat = chat.castToGroupChat();
        if (groupChat.isPinnedMessageAvailable()) {
            pinnedMessageView.setVisibility(View.VISIBLE);
            pinnedMessageView.setName(groupChat.getPinnedMessageDisplayName());
            pinnedMessageView.setText(groupChat.getPinnedMessage());
        } else {
            pinnedMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows nothing unless verifyEligibility passes. A server without client-settings support gets
     * an update prompt instead of the list.
     */
    private void showPresetMessage() {
        if (verifyEligibility()) {
            if (app.isClientSettingsSupport()) {
                // The preference holds a JSON array of preset objects. An empty string or an empty
                // array both lead to the "No preset messages" dialog.
                String presetmessage = app.valueForKeyFromPreference("pref_oum_preset_messages", "");
                if (!presetmessage.isEmpty()) {
                    try {
                        JSONArray jsonArray = new JSONArray(presetmessage);
                        if (jsonArray.length() != 0) {
                            ArrayList<String> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                PresetMessage preset = new PresetMessage();
                                preset.bind(jsonArray.getJSONObject(i));
                                list.add(preset.message);
                            }
                            final CharSequence[] charSequenceItems = list.toArray(new CharSequence[list.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Preset Messages");
                            builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Picking a preset replaces the whole text in the message box;
                                    // it does not send the message.
                                    editbox_message.setText(charSequenceItems[item]);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            ActivityUtil.showDialog(activity, "No preset messages.", resources.getString(R.string.info), resources.getString(R.string.ok));
                        }
                    } catch (JSONException ex) {
                    }
                } else {
                    ActivityUtil.showDialog(activity, "No preset messages.", resources.getString(R.string.info), resources.getString(R.string.ok));
                }
            } else {
                app.showUpdateServerAlert(activity);
            }
        }
    }

    @Override
    public void recordCancel() {
    }

    private enum ReplyMode {
        None,
        Reply,
        Drive
    }
}
