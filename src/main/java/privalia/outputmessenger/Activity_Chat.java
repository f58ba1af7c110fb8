/*
 * Shows a chat conversation through Fragment_Chat, building on ParentActivity, which provides the
 * fragment manager, the service intent and the user-info and fragment display helpers. The chat
 * service is bound when the application reports it running or when a "bind_service" broadcast
 * arrives. Each connect or disconnect pushes the service, or null, into both the chat fragment and
 * the user-info fragment. onResume and onPause flag the application as open or closed. Back
 * presses are resolved in stages: close the emoji panel first, then pop a stacked fragment, and
 * only then leave the chat.
 */
package privalia.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

import xmpp.OutputMessengerChatService;

@SuppressWarnings("ALL")
public class Activity_Chat extends ParentActivity implements ActivityListener, BaseActivity.OnApplyKeyboardInsetsListener
{
    private Receiver receiver = null;
    /**
     * Decides whether onBackPressed clears the fragment's active chat. onKeyDown sets it to false
     * for a single back press, and onBackPressed resets it to true afterwards.
     */
    private boolean clearActiveChat = true;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context is replaced by LocaleHelper.onAttach's result before ParentActivity
        // sees it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            Log.v("Activity_Chat", "Service binded");
            // Both fragments receive the same instance, so the chat view and the user-info view
            // act through one service connection.
            chatservice = ((OutputMessengerChatService.ServiceBinder) iservice).getService();
            ((Fragment_Chat)fragment_chat).setChatService(chatservice);
            fragment_userinfo.setChatService(chatservice);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Null is pushed to both fragments so neither keeps a reference to a disconnected
            // service.
            chatservice = null;
            ((Fragment_Chat)fragment_chat).setChatService(chatservice);
            fragment_userinfo.setChatService(chatservice);
        }
    };

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MyApplication)getApplication();
        intent_service = new Intent(this, OutputMessengerChatService.class);
        // A fresh user-info fragment is made on every creation, unlike the chat fragment, which is
        // reused by its "CHAT" tag.
        fragment_userinfo = new Fragment_UserInfo();
        setOnApplyKeyboardInsetsListener(this);
        setContentView(R.layout.chat);
        manager = getSupportFragmentManager();
        fragment_chat = (Fragment_Chat)manager.findFragmentByTag("CHAT");
        if(fragment_chat == null)
        {
            fragment_chat = new Fragment_Chat();
            transaction = manager.beginTransaction();
            transaction.add(R.id.chat_container, fragment_chat, "CHAT");
            transaction.commit();
        }
        // Binding waits for a "bind_service" broadcast when the service is not yet running.
        if(app.isServiceRunning())
            _bindservice();
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CloseActivity");
        filter.addAction("bind_service");
        filter.addAction("unbind_service");
        app.registerMyReceiver(this, receiver, filter);
    }

    public void onResume()
    {
        super.onResume();
        // The application is marked open only while this screen is in the foreground; onPause
        // clears the flag.
        app.setApplicationOpen(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        app.setApplicationOpen(false);
    }

    public void onDestroy()
    {
        super.onDestroy();
        _unbindservice();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        super.onKeyDown(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Fragment_Chat frag = (Fragment_Chat) fragment_chat;
            // A visible emoji panel consumes the first back press and is hidden instead.
            if(frag.isEmojiVisible())
            {
                frag.hideEmoji();
                return false;
            }
            // With exactly one stacked fragment, back pops that fragment, so the flag is lowered
            // and onBackPressed keeps the active chat.
            if(manager.getBackStackEntryCount() == 1)
            {
                clearActiveChat = false;
                return true;
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig)
    {
        super.onConfigurationChanged(newconfig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        // After the base class handles back, the active chat is cleared unless onKeyDown just
        // lowered the flag. The flag is restored so the next press clears again by default.
        super.onBackPressed();
        if(clearActiveChat)
            ((Fragment_Chat)fragment_chat).clearActiveChat();
        clearActiveChat = true;
    }

    private void _bindservice()
    {
        bindService(intent_service, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void _unbindservice()
    {
        try
        {
            // unbindService throws if the connection is not bound, for example after an
            // "unbind_service" broadcast; the exception is printed and ignored.
            unbindService(mConnection);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private class Receiver extends BroadcastReceiver
    {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent inIntent) {
            action = inIntent.getAction();
            if (action.equals("CloseActivity"))
                finish();
            else if (action.equals("bind_service"))
                _bindservice();
            else if (action.equals("unbind_service"))
                _unbindservice();
        }
    }

    @Override
    public void open(Intent intent)
    {
        startActivity(intent);
    }

    @Override
    public void open(Intent intent, short requestCode)
    {
        startActivityForResult(intent, (int)requestCode);
    }

    @Override
    public void close()
    {
        finish();
    }

    @Override
    public void closeActiveFragment()
    {
        // Pops the top entry of the activity's fragment back stack, for example a fragment shown
        // through showFragment.
        manager.popBackStack();
    }

    @Override
    public void showUserInfo(Bundle bundle, int key)
    {
        super.showUserInfo(bundle, key);
    }

    @Override
    public void showFragment(Fragment fragmetnt, boolean showInRightSide, int requestCode)
    {
        super.showFragment(fragmetnt, showInRightSide, requestCode);
    }

    @Override
    public OutputMessengerChatService getChatService()
    {
        // Returns the current binding, which is null before the first connect and after a
        // disconnect.
        return chatservice;
    }

    @Override
    public boolean onApplyKeyboardInsets(View view, int keyboardInset, int systemBottomInset)
    {
        // The base padding is the value_8 dimension truncated to a whole number. The bottom edge
        // also takes the keyboard inset when the keyboard is open, or the system bottom inset
        // otherwise. For example, if the dimension resolves to 16px and the keyboard is 600px, the
        // sides and top get 16px and the bottom gets 616px; with the keyboard closed and a 48px
        // system inset, the bottom gets 64px.
        int padding = (short)getResources().getDimension(R.dimen.value_8);
        int keyInset = systemBottomInset;
        if (keyboardInset > 0) {
            keyInset = keyboardInset;
        }
        padding = padding + keyInset;
        fragment_chat.getBottomInsetView().setPadding(padding - keyInset, padding - keyInset, padding - keyInset, padding);
        return true;
    }
}
