/*
 * Builds an edit screen in code, with a navigation bar holding an accept icon above a multiline
 * edit box that is pre-filled from the arguments bundle. Accepting, by the icon or by the keyboard
 * action, saves the text in one of two modes. When the arguments contain a jabber id, the edited
 * text is sent as a chat or room message edit, wrapped as JSON if it is a reply. Otherwise it is
 * stored as the personal message and broadcast. Both modes then hide the keyboard and close the
 * fragment through ActivityListener.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import chats.Chat;
import chats.MessageType;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import general.FileType;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import userinterface.OMButton;
import userinterface.OMEditBox;

public class Fragment_Edit extends Fragment implements View.OnClickListener
{
    private MyApplication app = null;
    private Activity activity = null;
    private Resources resources = null;
    private ActivityListener activitylistener = null;
    private ParentLayout parentlayout = null;
    private RelativeLayout.LayoutParams params = null;
    private Bundle extra = null;
    //util
    private InputMethodManager inputmanager = null;
    private Navigationbar navbar = null;
    /**
     * These view ids anchor the RelativeLayout rules; the edit box is placed below ID_NAVBAR.
     */
    private final short ID_NAVBAR = 1;
    private IconView icon_accept = null;
    private OMEditBox editbox = null;
    private final short ID_EDITBOX = 3;
    private OMButton button = null;
    private final short ID_BUTTON = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onAttach and onDetach refresh
        // and clear the activity references it holds.
        setRetainInstance(true);

        activity = getActivity();
        activitylistener = (ActivityListener) activity;
        app = (MyApplication) activity.getApplication();
        resources = app.getResources();

        extra = getArguments();
        inputmanager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        parentlayout = new ParentLayout(activity);
        initnavigationbar();
        initEditbox();
        return parentlayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillData();
    }

    private void fillData()
    {
        // The "editmessage" argument is required here, because the fragment is built around
        // editing that text; the box then takes focus and requests the soft keyboard.
        editbox.setText(app.clearSymbol(extra.getString("privalia.outputmessenger.editmessage")));
        editbox.requestFocus();
        inputmanager.showSoftInput(editbox, InputMethodManager.SHOW_IMPLICIT);

    }

    private void hideKeyboard() {
        inputmanager.hideSoftInputFromWindow(editbox.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        performChanges();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained fragment can outlive its activity, so the references are taken again on every
        // attach.
        activity = getActivity();
        activitylistener = (ActivityListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        activitylistener = null;
    }

    private void performChanges()
    {
        // The presence of a jabber id selects message-edit mode; without one, the text is treated
        // as the personal message.
        if(extra.containsKey("privalia.outputmessenger.jabberid"))
        {
            // The message is built and the send is scheduled while holding the lock on
            // app.chatusers, but the send itself runs later inside the posted Runnable.
            synchronized (app.chatusers)
            {
                String msg = editbox.getText().toString();
                final String rid;
                String pMessageId = extra.getString("privalia.outputmessenger.pmessageid");
                // A null or empty parent id means a plain edit with a null rid; otherwise the edit
                // is a reply to the parent message.
                if (pMessageId != null&&!pMessageId.isEmpty())
                {
                    String pName = extra.getString("privalia.outputmessenger.pname");
                    String pMessage = extra.getString("privalia.outputmessenger.pmessage");
                    long pTime = extra.getLong("privalia.outputmessenger.ptime");
                    boolean hasDrivefile = extra.getBoolean("privalia.outputmessenger.drivefile");
                    short pType = extra.getShort("privalia.outputmessenger.messagetype");
                    // For file replies the parent message holds a path, so only the file name is
                    // embedded in the reply.
                    if(pType == MessageType.FILE_REPLY.ordinal())
                    {
                        pMessage = FileType.fileNameFromPath(pMessage);
                    }

                    rid = pMessageId;
                    // The outgoing text is replaced by a JSON string that combines the parent's
                    // id, text, sender, time and drive-file flag with the new text.
                    msg = Chat.itemsToJsonString(pMessageId,pMessage,pName,pTime,false,editbox.getText().toString(),hasDrivefile);
                }
                else
                {
                    rid = null;
                }
                final String finalRid = rid;

                // The same id is looked up first as a one-to-one chat, then as a room; if neither
                // matches, an error dialog is shown.
                Chat chat = app.getChat(extra.getString("privalia.outputmessenger.jabberid"));
                if(chat==null)
                {
                    chat = app.getRoom(extra.getString("privalia.outputmessenger.jabberid"));
                }
                final Chat finalChat = chat;
                if (finalChat!=null)
                {
                    final String finalMsg = msg;
                    final String msgid = extra.getString("privalia.outputmessenger.editmessageid");
                    // The send is deferred through Util.postRunnable with a delay of 0.
                    Util.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            finalChat.sendEditMessage(msgid, finalMsg, finalRid,null,null);
                        }
                    },0);
                }
                else
                {
                    ActivityUtil.showDialog(activity,"Sorry, it seems like there was an issue editing your message. Please try again.",resources.getString(R.string.info));
                }
            }
        }
        else
        {
            // The same Intent is broadcast twice with different actions after the new personal
            // message is stored.
            Intent intent = new Intent();
            app.getDataBaseAdapter().update_personalmessage(editbox.getText().toString());
            intent.setAction("Personal Message");
            app.sendBroadcast(intent);
            intent.setAction("MYNAME");
            app.sendBroadcast(intent);
        }
        // The keyboard is hidden and the fragment closed on every path, including after the error
        // dialog.
        hideKeyboard();
        activitylistener.closeActiveFragment();
    }



    private void initnavigationbar()
    {
        navbar = new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);
        navbar.setTitle(resources.getString(R.string.edit_message));
        parentlayout.addView(navbar);
        int width = (int) resources.getDimension(R.dimen.navigationbar_buttons_width);
        // The navigation bar's button width comes from a dimension resource, and the icon is
        // pinned to the right edge.
        params = new RelativeLayout.LayoutParams((short) width,ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        icon_accept = new IconView(activity,R.drawable.icon_accept);
        icon_accept.setLayoutParams(params);
        icon_accept.setOnClickListener(this);
        navbar.addView(icon_accept);
    }

    private void initbutton()
    {
        int height = (int) resources.getDimension(R.dimen.signinbutton_height);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(short) height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button = new OMButton(activity) ;
        button.setLayoutParams(params);
        button.setId(ID_BUTTON);
        button.setText("Ok");
        button.setOnClickListener(this);
        parentlayout.addView(button);
    }

    private void initEditbox()
    {
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,ID_NAVBAR);
        editbox = new OMEditBox(activity);
        editbox.setLayoutParams(params);
        editbox.setId(ID_EDITBOX);
        editbox.setGravity(Gravity.TOP);
        editbox.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editbox.setHorizontallyScrolling(false);
        editbox.setMaxLines(10);
        editbox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Any editor action, not only Done, saves and closes. Returning false leaves the default
        // handling to run as well.
        editbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                performChanges();
                return false;
            }
        });
        parentlayout.addView(editbox);
    }
}
