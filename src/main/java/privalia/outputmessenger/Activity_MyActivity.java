package privalia.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import general.LocaleHelper;

import xmpp.OutputMessengerChatService;

/**
 * "My activity" (the Messenger bar's title or frame): the chat with the user's own jabber id,
 * shown by Fragment_MyFragment. Like the chat screen it routes picked files and captures through
 * ParentActivity to the fragment, binds OutputMessengerChatService while the application reports
 * it running, and finishes on a "CloseActivity" broadcast.
 */
public class Activity_MyActivity extends ParentActivity implements ActivityListener
{
    private Fragment_MyFragment fragment_my = null;
    private Receiver receiver = null;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            chatservice = ((OutputMessengerChatService.ServiceBinder) iservice).getService();
            fragment_my.setChatService(chatservice);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            chatservice = null;
            fragment_my.setChatService(chatservice);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        intent_service = new Intent(this, OutputMessengerChatService.class);
        setContentView(R.layout.chat);
        manager = getSupportFragmentManager();
        fragment_my = (Fragment_MyFragment) manager.findFragmentByTag("MYCHAT");
        if(fragment_my == null)
        {
            fragment_my = new Fragment_MyFragment();
            transaction = manager.beginTransaction();
            transaction.add(R.id.chat_container, fragment_my, "MYCHAT");
            transaction.commit();
        }
        // ParentActivity hands picked files and previews to fragment_chat.
        fragment_chat = fragment_my;
        if(app.isServiceRunning())
            _bindservice();
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CloseActivity");
        filter.addAction("bind_service");
        filter.addAction("unbind_service");
        app.registerMyReceiver(this, receiver, filter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        app.setApplicationOpen(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        app.setApplicationOpen(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        _unbindservice();
        unregisterReceiver(receiver);
    }

    private void _bindservice()
    {
        bindService(intent_service, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void _unbindservice()
    {
        // Throws when the connection was never bound; that is expected and ignored.
        try
        {
            unbindService(mConnection);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent inIntent)
        {
            String action = inIntent.getAction();
            if("CloseActivity".equals(action))
                finish();
            else if("bind_service".equals(action))
                _bindservice();
            else if("unbind_service".equals(action))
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
        startActivityForResult(intent, (int) requestCode);
    }

    @Override
    public void close()
    {
        finish();
    }

    @Override
    public void closeActiveFragment()
    {
        if(manager.getBackStackEntryCount() > 0)
            manager.popBackStack();
        else
            finish();
    }

    @Override
    public void showUserInfo(Bundle bundle, int fragment)
    {
        Activity_UserInfo.open(this, bundle.getString("privalia.outputmessenger.jabberid"));
    }

    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack, int what)
    {
        super.showFragment(fragment, addToBackStack, R.id.chat_container);
    }

    @Override
    public OutputMessengerChatService getChatService()
    {
        return chatservice;
    }
}
