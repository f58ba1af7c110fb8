/*
 * Hosts the announcement composer: Fragment_Announcement does the editing and sending, and this
 * activity supplies it with the chat service and with results from pickers it launches. Callers
 * enter through one of the two start methods, passing either a group name or a JSON collection of
 * users as an extra. The chat service is bound at creation only if the application reports it
 * running; otherwise it waits for a "bind_service" broadcast. Every bind and unbind sends the
 * current service, or null, to the fragment. Contact and attachment picks come back through
 * onActivityResult and are handed to the fragment.
 */
package privalia.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.OUMFile;

import general.LocaleHelper;
import general.IntentCode;

import java.util.HashMap;

import org.json.JSONObject;

import xmpp.OutputMessengerChatService;

public class Activity_Announcement extends BaseActivity implements ActivityListener, BaseActivity.OnApplyKeyboardInsetsListener
{
    /**
     * Intent extra keys that carry the recipients; start fills one of them, either TO_GROUP or
     * TO_USERS.
     */
    public static String TO_GROUP = "com.privalia.outputmessenger.togroup";
    public static String TO_USERS = "com.privalia.outputmessenger.toUsers";

    private MyApplication myApplication = null;
    private Resources resources = null;
    /**
     * Current binding to the chat service, or null while unbound; it is copied into the fragment
     * on every connect and disconnect.
     */
    private OutputMessengerChatService chatservice = null;
    private Fragment_Announcement fragment_announcement = null;
    private Intent intent_service = null;
    private Receiver receiver = null;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context is replaced by the one LocaleHelper.onAttach returns, so every resource
        // lookup in this activity goes through that context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Unwraps the binder into the service instance and hands it straight to the fragment,
        // which cannot send until this arrives.
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            chatservice = ((OutputMessengerChatService.ServiceBinder) iservice).getService();
            fragment_announcement.setChatService(chatservice);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Null is passed on as well, so the fragment drops its reference instead of keeping a
            // service that is gone.
            chatservice = null;
            fragment_announcement.setChatService(chatservice);
        }
    };

    public static void start(Context context, String group)
    {
        Intent intent = new Intent(context, Activity_Announcement.class);
        intent.putExtra(TO_GROUP, group);
        context.startActivity(intent);
    }

    /**
     * The collection travels as its JSON text, because an Intent extra cannot hold a JSONObject
     * directly.
     */
    public static void start(Context context, JSONObject collection)
    {
        Intent intent = new Intent(context, Activity_Announcement.class);
        intent.putExtra(TO_USERS, collection.toString());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myApplication = (MyApplication) getApplication();
        resources = getResources();
        setOnApplyKeyboardInsetsListener(this);
        setContentView(R.layout.announcement);
        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the tagged
        // fragment; reusing it prevents a second copy being added to the same container.
        fragment_announcement = (Fragment_Announcement)manager.findFragmentByTag("ANNOUNCEMENT");
        if(fragment_announcement == null)
        {
            fragment_announcement = new Fragment_Announcement();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.announcement, fragment_announcement, "ANNOUNCEMENT");
            transaction.commit();
        }
        intent_service = new Intent(this, OutputMessengerChatService.class);
        // Binding is skipped when the service is not running; a later "bind_service" broadcast
        // triggers it through the Receiver instead.
        if(myApplication.isServiceRunning())
            _bindService();
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bind_service");
        filter.addAction("unbind_service");
        filter.addAction("CloseActivity");
        // Registration goes through the application helper. The same receiver answers close, bind
        // and unbind requests from other parts of the app.
        myApplication.registerMyReceiver(this, receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinding is attempted even when no bind happened; _unbindService absorbs the resulting
        // exception.
        _unbindService();
        this.unregisterReceiver(receiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The base handling runs first for every key. Only back is inspected after that: it is
        // refused with a toast while the fragment shows its sending view, and refused with the
        // fragment's confirmation box while content is present.
        super.onKeyDown(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(fragment_announcement.showloadingView)
            {
                ActivityUtil.showToastMessageAsCenter(this, resources.getString(R.string.please_wait_while_sending_announcement));
                return false;
            }
            if(!fragment_announcement.isContentEmpty())
            {
                fragment_announcement.showConfirmationBox();
                return false;
            }
        }
        return true;
    }

    private void _bindService()
    {
        this.bindService(intent_service, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void _unbindService()
    {
        // Android's unbindService throws when the connection is not bound, which happens when the
        // service was never running or was already unbound by a broadcast; the exception is only
        // printed.
        try {
            this.unbindService(mConnection);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 35: contacts picked, 3003: attachments picked
        if(requestCode == 35 && resultCode == RESULT_OK)
        {
            // The picker returns its selection as a serialized map under this key; the fragment
            // takes it as the new recipient set.
            HashMap map = (HashMap)data.getSerializableExtra("privalia.outputmessenger.collections");
            fragment_announcement.setToCollections(map);
        }
        else if(requestCode == IntentCode.REQUEST_CODE_ANNOUNCEMENT_ATTACHMENT && resultCode == RESULT_OK)
        {
            // A single pick arrives as getData; a multiple pick arrives as ClipData, and each of
            // its items is resolved separately.
            if(data.getClipData() == null)
            {
                try {
                    // The content URI is turned into a file path; paths that FileUtil rejects are
                    // not attached and produce a warning toast.
                    String path = myApplication.getFileDetail(data.getData());
                    if(FileUtil.isValidPath(path))
                        fragment_announcement.addAttachment(new OUMFile(path));
                    else
                        ActivityUtil.showToastMessageAsCenter(this, resources.getString(R.string.file_warning_msg));
                }
                catch (IllegalArgumentException iae)
                {
                    ActivityUtil.showToastMessageAsCenter(this, resources.getString(R.string.something_happened_please_try_again));
                }
            }
            else
            {
                ClipData clipData = data.getClipData();
                // Resolution failures are collected rather than reported per item. For example, if
                // 2 of 3 picked items throw, the valid one is still attached and a single "try
                // again" toast appears after the loop.
                boolean somethingWentWrong = false;
                for(int i = 0;i < clipData.getItemCount();++i)
                {
                    try {
                        String string = myApplication.getFileDetail(clipData.getItemAt(i).getUri());
                        if(FileUtil.isValidPath(string))
                            fragment_announcement.addAttachment(new OUMFile(string));
                        else
                            ActivityUtil.showToastMessageAsCenter(this, resources.getString(R.string.file_warning_msg));
                    }
                    catch(IllegalArgumentException iae)
                    {
                        somethingWentWrong = true;
                    }
                }
                if(somethingWentWrong)
                    ActivityUtil.showToastMessageAsCenter(this, resources.getString(R.string.something_happened_please_try_again));
            }
        }
    }

    private class Receiver extends BroadcastReceiver
    {
        /**
         * Broadcast actions from the filter registered in onCreate: close the screen, bind the
         * service, or unbind it.
         */
        private String action = null;
        @Override
        public void onReceive(Context context, Intent inIntent) {
            action = inIntent.getAction();
            if (action.equals("CloseActivity"))
                finish();
            else if (action.equals("bind_service"))
                _bindService();
            else if (action.equals("unbind_service"))
                _unbindService();
        }
    }

    @Override
    public void close()
    {
        this.finish();
    }

    @Override
    public void open(Intent intent, short requestCode)
    {
        // The short request code is widened to int for the platform call; results return through
        // onActivityResult.
        this.startActivityForResult(intent, (int)requestCode);
    }

    @Override
    public void open(Intent intent)
    {

    }

    @Override
    public void closeActiveFragment()
    {

    }

    @Override
    public void showFragment(Fragment fragment, boolean b, int i)
    {

    }

    @Override
    public void showUserInfo(Bundle savedInstanceState, int requestCode)
    {

    }

    @Override
    public boolean onApplyKeyboardInsets(View view, int keyboardInset, int systemBottomInset)
    {
        return false;
    }

    @Override
    public OutputMessengerChatService getChatService()
    {
        return null;
    }
}
