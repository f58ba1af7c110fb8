/*
 * Shows the voice call screen. The activity wakes and unlocks the display, hosts one
 * Fragment_VoiceCall in a container built in code, and reacts to voice chat broadcasts. A receiver
 * registered in onCreate maps each action to one of four responses: closing the screen, binding or
 * unbinding the TeamTalk service, switching the fragment to its accepted state, or reporting a
 * lost connection. The static voiceCallScreenOpen flag is true only between onResume and onPause,
 * and it stops startVoiceCall from launching a second screen while one is showing. onDestroy
 * undoes the receiver registration and the service binding.
 */
package privalia.outputmessenger;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import callbacks.ActivityCallback;

import com.privalia.tallario.backend.TeamTalkConnection;
import com.privalia.tallario.backend.TeamTalkConnectionListener;
import com.privalia.tallario.backend.TeamTalkService;
import com.privalia.srimaxutility.BaseActivity;

import tallario.VoiceChatUtil;
import tallario.voicecall.VoiceCallType;

import permission.AppPermission;

import com.privalia.srimaxutility.ActivityUtil;

public class Activity_VoiceCall extends BaseActivity implements TeamTalkConnectionListener, ActivityCallback, BaseActivity.OnApplyKeyboardInsetsListener {
    public static String KEY_ANSWER = "com.privalia.outputmessenger.voicecallAnswer";
    /**
     * Shared by every instance and set true in onResume and false in onPause, so it reports
     * whether a call screen is in the foreground, not whether one exists; a paused screen lets
     * startVoiceCall launch again.
     */
    public static boolean voiceCallScreenOpen = false;
    private MyApplication application;
    private VoiceCallType callType;
    private VoiceChatUtil voipUtil = null;
    private Fragment_VoiceCall fragment_voiceCall = null;
    private FragmentManager manager = null;
    private TeamTalkConnection mConnection;

    public static void startVoiceCall(Context cnt) {
        if(!voiceCallScreenOpen) {
            Intent voiceCallIntent = new Intent(cnt, Activity_VoiceCall.class);
            // NEW_TASK is required when cnt is not an Activity, such as an application or service
            // context.
            voiceCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cnt.startActivity(voiceCallIntent);
        }
    }

    @Override
    public void onCreate(Bundle intsnace) {
        super.onCreate(intsnace);

        //Get Window and Set Attributes
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.application = (MyApplication) getApplication();
        this.manager = getFragmentManager();

        this.voipUtil = VoiceChatUtil.getInstance();

        // The container is created in code rather than inflated, so it needs a generated id for
        // the fragment transaction below.
        final int VIEW_ID = View.generateViewId();
        FrameLayout layout = new FrameLayout(this);
        layout.setId(VIEW_ID);
        setContentView(layout);

        // After a recreation with saved state the fragment is restored under the "VOICECALL" tag;
        // looking it up first keeps a second copy from being added.
        this.fragment_voiceCall = (Fragment_VoiceCall) this.manager.findFragmentByTag("VOICECALL");

        if (this.fragment_voiceCall == null) {
            this.fragment_voiceCall = new Fragment_VoiceCall();
            FragmentTransaction transaction = this.manager.beginTransaction();
            transaction.add(VIEW_ID, this.fragment_voiceCall, "VOICECALL");
            transaction.commit();
        }

        this.callType = this.application.voiceChat.getCallType();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Voice Chat Close");
        filter.addAction("BindTeamTalkService");
        filter.addAction("UnBindTeamTalkService");
        filter.addAction("Voice Chat Accepted");
        filter.addAction("Voice Chat ConnectionLost");
        // The receiver is registered before any binding, so a later "BindTeamTalkService"
        // broadcast is caught even when the service is not started yet.
        this.application.registerMyReceiver(this, this.receiver, filter);

        // If the service is already running, bind now; otherwise binding waits for the
        // "BindTeamTalkService" broadcast.
        if (this.application.voiceChat.isTeamTalkServiceStarted() == true) {
            this.bindTeamTalkService();
        }

        if(application.isHubCake()) {
            AppPermission.isPhoneStatePermissionEnableAlert(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        voiceCallScreenOpen = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        voiceCallScreenOpen = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the ringtone plays, either volume key silences it and is consumed, so the volume
        // is not changed; every other key, and volume keys when not ringing, go to the default
        // handling.
        if (VoiceChatUtil.getInstance().isRinging()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    VoiceChatUtil.getInstance().stopRingTone();
                    return (true);
            }
        }

        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception, such as IllegalArgumentException for a receiver that is not registered,
        // is ignored so teardown still reaches the unbind.
        try {
            this.unregisterReceiver(this.receiver);
        } catch(Exception ex) {

        }

        this.unbindTeamTalksService();
    }

    @Override
    public void close() {
        this.finish();
    }

    @Override
    public void open(Intent intent) {

    }

    @Override
    public void open(Intent intent, int REQ_CODE) {

    }

    /**
     * Each call makes a fresh TeamTalkConnection and stores it in mConnection; BIND_AUTO_CREATE
     * creates the service if it is not running. setBound(true) is called only when bindService
     * reports success, otherwise the failure is just logged.
     */
    private void bindTeamTalkService() {
        boolean result;
        Intent intent;

        intent = new Intent(this.getApplicationContext(), TeamTalkService.class);
        this.mConnection = new TeamTalkConnection(this);

        result = this.bindService(intent, this.mConnection, BIND_AUTO_CREATE);

        if (result == false) {
            Log.e("Activity_VoiceCall", "Failed to bind to TeamTalk service");
        } else {
            this.mConnection.setBound(true);
        }
    }

    /**
     * If no bind happened, mConnection is null or unregistered and unbindService throws; that
     * exception is ignored.
     */
    private void unbindTeamTalksService() {
        try {
            this.unbindService(this.mConnection);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onServiceConnected(TeamTalkService teamTalkService) {

    }

    @Override
    public void onServiceDisconnected(TeamTalkService teamTalkService) {

    }

    /**
     * fragment_voiceCall is assigned in onCreate before the receiver is registered, so it is set
     * whenever a broadcast reaches this.
     */
    private void switchToAcceptedScreen() {
        this.fragment_voiceCall.acceptedScreen();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.action = intent.getAction();

            // Dispatches on the intent action; anything outside the five registered actions falls
            // to default and does nothing.
            switch (this.action) {
                case "Voice Chat Close":
                    Activity_VoiceCall.this.close();
                    break;
                case "BindTeamTalkService":
                    Activity_VoiceCall.this.bindTeamTalkService();
                    break;
                case "UnBindTeamTalkService":
                    Activity_VoiceCall.this.unbindTeamTalksService();
                    break;
                case "Voice Chat Accepted":
                    Activity_VoiceCall.this.switchToAcceptedScreen();
                    break;
                case "Voice Chat ConnectionLost":
                    // The tone is played with argument 4, then a dialog is shown whose button and
                    // cancel both finish the activity; an exception from either step is ignored
                    // and the screen stays open.
                    try {
                        application.voiceChat.playDisconnectedTone(4);
                        ActivityUtil.showDialog(Activity_VoiceCall.this, "Voice Chat Disconnected,Please try again!", null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Activity_VoiceCall.this.close();
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Activity_VoiceCall.this.close();
                            }
                        });
                    }catch (Exception ex){

                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onApplyKeyboardInsets(View v, int top, int bottom) {
        return true;
    }
}
