/*
 * Shows a user's profile in Fragment_UserInfo, passing the jabber id from the launching intent as
 * the fragment's argument. It binds to OutputMessengerChatService when the app reports the service
 * running, and hands the bound service to the fragment (null after a disconnect). A broadcast
 * receiver lets other parts of the app ask it to bind, unbind or finish. onDestroy releases both
 * the binding and the receiver.
 */
package privalia.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import general.LocaleHelper;

import xmpp.OutputMessengerChatService;

public class Activity_UserInfo extends ParentActivity implements ActivityListener {

    private FragmentTransaction transaction = null;
    private Bundle bundle = null;
    private Receiver receiver = null;
    /**
     * View id of the root LinearLayout. It is the fragment container both for the first add and
     * for every showFragment call.
     */
    private short id = 2;

    /**
     * The extra key must match the one onCreate reads back.
     */
    public static void open(Context context, String jabberid) {
        Intent intent = new Intent(context, Activity_UserInfo.class);
        intent.putExtra("privalia.outputmessenger.jabberid", jabberid);
        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        intent_service = new Intent(this, OutputMessengerChatService.class);
        bundle = new Bundle();
        // Only the jabber id is copied into a fresh bundle; it is null when the launching intent
        // lacks that extra.
        bundle.putString("privalia.outputmessenger.jabberid", getIntent().getStringExtra("privalia.outputmessenger.jabberid"));

        LinearLayout layout = new LinearLayout(this);
        layout.setId(id);
        setContentView(layout);

        manager = getSupportFragmentManager();
        // The "PROFILE" tag lookup stops a duplicate fragment from being added when the activity
        // is recreated.
        fragment_userinfo = (Fragment_UserInfo) manager.findFragmentByTag("PROFILE");
        if (fragment_userinfo == null) {
            transaction = manager.beginTransaction();

            fragment_userinfo = new Fragment_UserInfo();
            fragment_userinfo.setArguments(bundle);
            transaction.add(id, fragment_userinfo, "PROFILE");

            transaction.commit();
        }
        // Cleared after the commit so the field never holds a used transaction.
        transaction = null;

        // Binds at once only if the service is already running; otherwise a later "bind_service"
        // broadcast triggers the bind.
        if (app.isServiceRunning()) {
            _bindservice();
        }

        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bind_service");
        filter.addAction("unbind_service");
        filter.addAction("CloseActivity");
        // Registered through app.registerMyReceiver and removed in onDestroy with
        // unregisterReceiver.
        app.registerMyReceiver(this, receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // _unbindservice catches the exception that unbindService throws when no binding exists,
        // such as when the service never ran.
        _unbindservice();
        unregisterReceiver(receiver);
    }

    private class Receiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            // "CloseActivity" finishes the activity, and the other two actions bind or unbind the
            // chat service.
            if (action.equals("CloseActivity")) {
                finish();

            } else if (action.equals("bind_service")) {
                _bindservice();

            } else if (action.equals("unbind_service")) {
                _unbindservice();
            }
        }
    }

    /**
     * Casts the binder to ServiceBinder to reach the service instance and pushes it into the
     * fragment, so the fragment is refreshed on every connect and disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            chatservice = ((OutputMessengerChatService.ServiceBinder) binder).getService();
            fragment_userinfo.setChatService(chatservice);
        }

        public void onServiceDisconnected(ComponentName name) {
            chatservice = null;
            fragment_userinfo.setChatService(chatservice);
        }
    };

    private void _bindservice() {
        bindService(intent_service, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void _unbindservice() {
        try {
            unbindService(mConnection);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void open(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void open(Intent intent, short requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void close() {

    }

    @Override
    public void closeActiveFragment() {
        // Pops the top entry off the fragment back stack.
        manager.popBackStack();
    }

    @Override
    public void showUserInfo(Bundle bundle, int chatwindow) {

    }

    @Override
    public void showFragment(Fragment _fragment, boolean add_replace_to_stack, int what) {
        // Passes this activity's container id in place of the caller's what value, so every
        // fragment shown goes into the root layout.
        super.showFragment(_fragment, add_replace_to_stack, id);
    }

    @Override
    public OutputMessengerChatService getChatService() {
        return chatservice;
    }
}
