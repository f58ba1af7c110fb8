/*
 * Builds a voice call screen entirely in code, as views placed in a ParentLayout by RelativeLayout
 * rules, and keeps it in step with the shared VoiceChat session held by the application. onCreate
 * caches resources and the session, onCreateView builds the views (the accept, reject and arrow
 * views only for incoming calls), and onActivityCreated registers the session handler and fills in
 * avatar, names, call state and member list. While resumed, the fragment is the session's
 * VoiceCallUIInterface, so status text, timer text and state changes are pushed into it. An
 * incoming call is answered by dragging the accept button up onto the pulsing arrow group. A
 * "RefreshVoiceChatMembers" broadcast reloads the member list.
 */
package privalia.outputmessenger;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chats.Chat;
import chats.GroupChat;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.AnimationRecyclerAdapter;

import database.messengermodel.User;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.androidanimations.library.YoYo.YoYoString;

import general.MyImageViewClickListener;
import general.StopWatch;

import java.util.ArrayList;
import java.util.List;

import tallario.VoiceCallUIInterface;
import tallario.VoiceChat;
import tallario.VoiceChatUtil;
import tallario.voicecall.VoiceCallState;
import tallario.voicecall.VoiceCallType;

import panel.ParentLayout;

import viewholder.CallMembersHolder;

import xmpp.RoomAvatar;

/**
 * Fragment that draws the call screen and receives session updates through VoiceCallUIInterface;
 * its own onClick handles only the end call button.
 */
public class Fragment_VoiceCall extends Fragment implements OnClickListener, VoiceCallUIInterface {
    private static final int MSG_START_TIMER = 0;
    private static final int MSG_STOP_TIMER = 1;
    private static final int MSG_UPDATE_TIMER = 2;

    private StopWatch timer = null;
    private final int REFRESH_RATE = 100;

    /**
     * View ids taken from shared R.id.util_id_* values so RelativeLayout rules such as BELOW,
     * ABOVE, LEFT_OF and RIGHT_OF can refer to sibling views by id.
     */
    private int id_tobbar = R.id.util_id_2;
    private int id_acceptcall = R.id.util_id_3;
    private int id_endcall = R.id.util_id_4;
    private int id_rejectcall = R.id.util_id_5;
    private int id_textlogo = R.id.util_id_6;
    private int id_name = R.id.util_id_7;
    private int id_status = R.id.util_id_8;
    private int idSecondaryName = R.id.util_id_9;
    private int idSpeaker = R.id.util_id_10;
    private int idMic = R.id.util_id_11;
    private int idMemberCount = R.id.util_id_12;

    /**
     * Length in milliseconds of each fade step in the arrow chain; five steps plus a half-length
     * pause make one cycle of 5 × 500 + 250 = 2750 ms.
     */
    private final int DURATION_ARROW_ANIMATION = 500;

    private MyApplication myApplication = null;
    private Resources resources = null;
    private Activity activity = null;
    private ParentLayout parentLayout = null;
    private Intent extra = null;
    /**
     * Scratch layout params reused by every init method; each method assigns a fresh instance
     * before setting rules, so no rules leak from one view to the next.
     */
    private RelativeLayout.LayoutParams params = null;
    private Chat chat = null;
    private Handler handler = null;
    /**
     * Checked only when startArrowAnimation begins a new cycle, so setting it lets the running
     * cycle finish and then stops the loop.
     */
    private boolean stopArrowAnimation = false;
    /**
     * Small margin in pixels read from R.dimen.value_5, truncated to a short.
     */
    private short value_5;
    /**
     * Pixel size from R.dimen.value_util_45 that member avatars are compared against to choose
     * their scale type.
     */
    private int value45;
    /**
     * Set during a drag while the accept button overlaps the arrow group; read on release to
     * decide whether the call is accepted.
     */
    private boolean viewOverlapped = false;
    private VoiceChatUtil voiceChatUtil = null;
    private VoiceChat voiceChat = null;
    private LayoutInflater inflater = null;
    /**
     * Handle to the endless shake on the accept button; stays null when no ringing call was shown.
     */
    private YoYoString shaneAnimation = null;
    /**
     * Handle to the endless flash on the status text, kept so onPause and the Joined state can
     * stop it.
     */
    private YoYoString flashAnimation = null;

    private RelativeLayout topBar = null;
    private TextView textView_name = null;
    private TextView textView_detail = null;
    private RelativeLayout bottombar = null;
    private ImageView imgview_acceptCall = null;
    private ImageView imgview_rejectcall = null;
    private ImageView imgview_endCall = null;
    /**
     * Makes the end call tap act once: later taps are ignored after the first disconnect request.
     */
    private boolean endCallClicked = false;
    private ImageView imageView_avatar = null;
    private View view_dim = null;
    private LinearLayout layout_arrowgroup = null;
    private ImageView img_arrow_1, img_arrow_2, img_arrow_3, img_arrow_4, img_arrow_5;
    private ImageView imgview_speaker = null;
    private ImageView imgview_mic = null;
    private TextView txtViewCount;
    private RecyclerView recyclerView;
    private MemberAdapter memberAdapter;
    /**
     * Empty list handed to the member adapter at first; refreshMemberList later swaps in the
     * session's user list.
     */
    private ArrayList<User> listMembers = null;

    /**
     * Keeps the host activity, which every later step uses as context, window source and intent
     * source.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Caches the application, resources, launch intent and session before any view exists;
     * onCreateView and filldata rely on these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplication = (MyApplication) activity.getApplication();
        resources = getResources();
        extra = activity.getIntent();
        handler = new Handler();
        // getDimension returns pixels as a float; the casts drop the fraction, e.g. 7.5 px becomes
        // 7.
        value_5 = (short) resources.getDimension(R.dimen.value_5);
        value45 = (int) resources.getDimension(R.dimen.value_util_45);

        // Speaker and mute state live in the VoiceChatUtil singleton, so the toggles reflect the
        // real audio settings even after the fragment is recreated.
        voiceChatUtil = VoiceChatUtil.getInstance();
        timer = new StopWatch();
        voiceChat = myApplication.voiceChat;
        inflater = LayoutInflater.from(activity);
        listMembers = new ArrayList<>();
    }

    /**
     * Ignores the passed inflater and container and returns a ParentLayout built view by view;
     * views are stacked in add order, so later ones draw on top.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentLayout = new ParentLayout(activity);
        initTobbar();
        initProfileAvatarView();
        initbottombar();
        initTextLogo();
        initNameView();
        initCallStatusView();
        initMicrophone();
        initSpeaker();
        initMembers();

        // Incoming calls get the accept button, reject button and arrow group in addition to end
        // call; outgoing calls get only end call.
        if (voiceChat.getCallType() == VoiceCallType.INCOMING) {
            initAcceptCall();
            initEndCall();
            initRejectCall();
            initArrows();
        } else {
            initEndCall();
        }

        // Registered here and unregistered in onDestroyView, so member refreshes arrive only while
        // the view exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("RefreshVoiceChatMembers");
        myApplication.registerMyReceiver(activity, receiver, filter);

        return parentLayout;
    }

    /**
     * Runs after onCreateView, so every view filldata touches is already built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The session handler is registered before filldata, which may accept the call straight
        // away.
        voiceChat.registerHandler();
        filldata();

    }

    /**
     * Drops the member refresh receiver together with the views it updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception from unregistering, for example when the receiver is not registered, is
        // swallowed so teardown continues.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception exception) {
        }

    }

    /**
     * Attaches this fragment as the session's UI only while visible, and restarts the status flash
     * that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The null check guards against a session that was never set on the application.
        if (voiceChat != null)
            voiceChat.setUpdateUI(this);
        startflashAnimation();
    }

    /**
     * Detaches the UI so the session stops pushing text into a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (voiceChat != null)
            voiceChat.setUpdateUI(null);
        stopFlashAnimation();
    }

    /**
     * Ends the arrow loop at its next cycle and stops the shake so no animation keeps running on a
     * destroyed view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopArrowAnimation = true;
        stopAcceptShakeAnimation();
    }

    private void incomingCall() {
        if (voiceChat.getVoiceCallState() == VoiceCallState.Ringing) {
            textView_detail.setText(voiceChat.getVoiceCallStateMessage());
            imgview_acceptCall.setVisibility(View.VISIBLE);
            layout_arrowgroup.setVisibility(View.VISIBLE);
            img_arrow_1.setAlpha(0f);
            img_arrow_2.setAlpha(0f);
            img_arrow_3.setAlpha(0f);
            img_arrow_4.setAlpha(0f);
            img_arrow_5.setAlpha(0f);
            startArrowAnimation();
            startAcceptShakeAnimation();
            return;
        }
        if (voiceChat.getVoiceCallState() == VoiceCallState.Reconnecting) {
            textView_detail.setText(voiceChat.getVoiceCallStateMessage());
        }
        imgview_acceptCall.setVisibility(View.INVISIBLE);
        imgview_rejectcall.setVisibility(View.INVISIBLE);
        layout_arrowgroup.setVisibility(View.INVISIBLE);
        stopArrowAnimation = true;
        imgview_endCall.setVisibility(View.VISIBLE);
        view_dim.setVisibility(View.INVISIBLE);
        bottombar.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the screen from the session's chat: avatar, chat name, optional secondary name, call
     * direction UI, speaker and mic icons, and the member list once joined.
     */
    private void filldata() {
        chat = myApplication.voiceChat.getChat();
        String key = chat.getChatId();
        Bitmap avatar = null;

        // Single chats use the cached user avatar; group chats use getGroupChatAvatar.
        if (chat.isSingleChat()) {
            avatar = myApplication.getBitmapFromMemCache(key);
            // A reference comparison: when the cache returned the shared common avatar object, the
            // large default man icon is shown in its place.
            if (myApplication.getCommonAvatar() == avatar) {
                avatar = BitmapFactory.decodeResource(resources, R.drawable.icon_man_large);
            }
        } else {
            avatar = getGroupChatAvatar(chat.castToGroupChat());
        }
        imageView_avatar.setImageBitmap(avatar);
        txtview_name_beta.setText(chat.getName());

        String secondaryName = myApplication.voiceChat.getSecondaryName();
        // The secondary name line starts GONE and appears only when the session supplies a
        // non-null name.
        if (secondaryName != null) {
            txtViewSecondaryName.setVisibility(View.VISIBLE);
            txtViewSecondaryName.setText(secondaryName);
        }

        // incomingCall_Beta draws ringing, reconnecting or joined layouts; outgoingCall_Beta shows
        // end call and the audio toggles.
        if (voiceChat.isIncoming()) {
            // When the launching intent carries KEY_ANSWER set to true the call is accepted before
            // the incoming UI is drawn, so incomingCall_Beta reads whatever state
            // acceptIncomingCall leaves.
            if (activity.getIntent().getBooleanExtra(Activity_VoiceCall.KEY_ANSWER, false)) {
                myApplication.voiceChat.acceptIncomingCall();
            }
            incomingCall_Beta();
        } else
            outgoingCall_Beta();

        // Default icons from initSpeaker and initMicrophone show speaker off and mic live; these
        // override them to match current audio state.
        if (voiceChatUtil.isSpeakerOn())
            imgview_speaker_beta.setImageResource(R.drawable.icon_call_speaker);

        if (voiceChatUtil.isMuteMic())
            imgview_mic_beta.setImageResource(R.drawable.icon_call_mic_mute);

        // The adapter must exist before refreshMemberList, which calls setModels on it.
        memberAdapter = new MemberAdapter(listMembers);
        recyclerView.setAdapter(memberAdapter);

        // The member list is shown and loaded only for a session that has already joined;
        // otherwise voiceCallStateChanged does it on Joined.
        if (myApplication.voiceChat.isJoined()) {
            setUpMembersList();
            refreshMemberList();
        }
    }

    /**
     * Shows the member count and list only for group chats; single chats keep both GONE.
     */
    private void setUpMembersList() {
        if (!chat.isSingleChat()) {
            txtViewCount.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the large avatar for a group chat: task chats get a meeting calendar icon for the
     * Meeting category and a task icon otherwise; other chats use the room photo.
     */
    private Bitmap getGroupChatAvatar(GroupChat groupChat) {
        Bitmap b = null;
        // Task chats never consult the room avatar cache.
        if (groupChat.isTaskChat()) {
            switch (groupChat.getChatCategory()) {
                case Meeting:
                    b = BitmapFactory.decodeResource(resources, R.drawable.icon_calendar_meeting_large_white);
                    break;
                default:
                    b = BitmapFactory.decodeResource(resources, R.drawable.icon_task_large_white);
                    break;
            }
        } else {
            // The room avatar cache is looked up by the chat's photo key.
            b = RoomAvatar.getSharedInstance().getBitmapFromCache(groupChat.getPhotoKey());
            // On a cache miss a built-in icon is decoded: the group chat icon when isGroupChat is
            // true, the chat room icon otherwise.
            if (b == null) {
                int resId = groupChat.isGroupChat() ? R.drawable.icon_gc_white_large : R.drawable.icon_chatroom_profile_white_;
                b = BitmapFactory.decodeResource(resources, resId);
            }
        }
        return b;
    }

    /**
     * Listens for "RefreshVoiceChatMembers" and reloads the member list from the session.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            // Any other action is ignored.
            switch (action) {
                case "RefreshVoiceChatMembers":
                    refreshMemberList();
                    break;
            }
        }
    };

    private TextView txtview_name_beta = null;
    private TextView txtview_voicecallstatus = null;
    private TextView txtViewSecondaryName;
    private ImageView imgview_speaker_beta = null;
    private ImageView imgview_mic_beta = null;

    /**
     * Outgoing calls show the session's state message, the end call button and the speaker and mic
     * toggles from the start.
     */
    private void outgoingCall_Beta() {
        txtview_voicecallstatus.setText(voiceChat.getVoiceCallStateMessage());
        imgview_endCall.setVisibility(View.VISIBLE);
        showOtherAccessories();
    }

    /**
     * Draws the incoming call screen for the current session state; the bottom bar stays hidden in
     * every branch.
     */
    private void incomingCall_Beta() {
        bottombar.setVisibility(View.INVISIBLE);
        // While ringing, the accept button and arrow group appear and both animations start; end
        // call stays hidden.
        if (voiceChat.getVoiceCallState() == VoiceCallState.Ringing) {
            txtview_voicecallstatus.setText(voiceChat.getVoiceCallStateMessage());
            imgview_acceptCall.setVisibility(View.VISIBLE);
            layout_arrowgroup.setVisibility(View.VISIBLE);
            // All five arrows start transparent so the fade chain builds them up from nothing.
            img_arrow_1.setAlpha(0f);
            img_arrow_2.setAlpha(0f);
            img_arrow_3.setAlpha(0f);
            img_arrow_4.setAlpha(0f);
            img_arrow_5.setAlpha(0f);
            startArrowAnimation();
            startAcceptShakeAnimation();
        } else {
            // Only Reconnecting changes the status text here; other non-ringing states keep what
            // the view already shows.
            if (voiceChat.getVoiceCallState() == VoiceCallState.Reconnecting) {
                txtview_voicecallstatus.setText(voiceChat.getVoiceCallStateMessage());
            }
            imgview_acceptCall.setVisibility(View.INVISIBLE);
            imgview_rejectcall.setVisibility(View.INVISIBLE);
            layout_arrowgroup.setVisibility(View.INVISIBLE);
            stopArrowAnimation = true;
            imgview_endCall.setVisibility(View.VISIBLE);
        }

        // Speaker and mic toggles are offered only once joined; otherwise they are hidden.
        if (voiceChat.getVoiceCallState() == VoiceCallState.Joined)
            showOtherAccessories();
        else
            hideOtherAccessories();
    }

    /**
     * Reveals the mic and speaker toggles with a 200 ms ZoomIn each.
     */
    private void showOtherAccessories() {
        // Starting at alpha 0 keeps the icon from showing fully before ZoomIn raises it.
        imgview_mic_beta.setAlpha(0f);
        imgview_mic_beta.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator()).playOn(imgview_mic_beta);

        imgview_speaker_beta.setAlpha(0f);
        imgview_speaker_beta.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator()).playOn(imgview_speaker_beta);
    }

    /**
     * INVISIBLE rather than GONE keeps their space, so the member list anchored ABOVE the mic
     * keeps its bounds.
     */
    private void hideOtherAccessories() {
        imgview_speaker_beta.setVisibility(View.INVISIBLE);
        imgview_mic_beta.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps the ringing controls for the end call button once the user accepts.
     */
    private void acceptedScreen_beta() {
        layout_arrowgroup.setVisibility(View.INVISIBLE);
        imgview_acceptCall.setVisibility(View.INVISIBLE);
        imgview_rejectcall.setVisibility(View.INVISIBLE);
        // Lets the arrow loop end after its current cycle.
        stopArrowAnimation = true;

        // End call starts transparent and grows in with ZoomIn, matching the toggle reveal.
        imgview_endCall.setAlpha(0f);
        imgview_endCall.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator()).playOn(imgview_endCall);
    }

    /**
     * Toggles the speaker: turning it off registers the proximity sensor, turning it on
     * unregisters it, and the icon follows the new state.
     */
    private void speakerOnOff_beta() {
        // The icon chosen is for the state after the toggle, e.g. speaker on now gives the muted
        // speaker icon.
        if (voiceChatUtil.isSpeakerOn()) {
            voiceChatUtil.setSpeakerOn(false);
            imgview_speaker_beta.setImageResource(R.drawable.icon_call_speaker_mute);
            voiceChat.registerProximitySensor();
        } else {
            imgview_speaker_beta.setImageResource(R.drawable.icon_call_speaker);
            voiceChatUtil.setSpeakerOn(true);
            voiceChat.unregisterProximitySensor();
        }
    }

    /**
     * Toggles mute through VoiceChatUtil and shows the icon for the new state.
     */
    private void micOnOff_beta() {
        if (voiceChatUtil.isMuteMic()) {
            imgview_mic_beta.setImageResource(R.drawable.icon_call_mic_beta);
            voiceChatUtil.setMuteMic(false);
        } else {
            imgview_mic_beta.setImageResource(R.drawable.icon_call_mic_mute);
            voiceChatUtil.setMuteMic(true);
        }
    }

    /**
     * Same speaker toggle as speakerOnOff_beta, but for the bottom bar icon with its own image
     * set.
     */
    private void speakerOnOff() {
        if (voiceChatUtil.isSpeakerOn()) {
            voiceChatUtil.setSpeakerOn(false);
            imgview_speaker.setImageResource(R.drawable.icon_call_volume);
            voiceChat.registerProximitySensor();
        } else {
            imgview_speaker.setImageResource(R.drawable.icon_call_volume_speaker);
            voiceChatUtil.setSpeakerOn(true);
            voiceChat.unregisterProximitySensor();
        }
    }

    /**
     * Same mute toggle as micOnOff_beta, for the bottom bar mic icon.
     */
    private void micOnOff() {
        if (voiceChatUtil.isMuteMic()) {
            imgview_mic.setImageResource(R.drawable.icon_call_mic);
            voiceChatUtil.setMuteMic(false);
        } else {
            imgview_mic.setImageResource(R.drawable.icon_call_mic_mute_on);
            voiceChatUtil.setMuteMic(true);
        }
    }

    private void outgoingCall() {
        textView_detail.setText(voiceChat.getVoiceCallStateMessage());
        imgview_endCall.setVisibility(View.VISIBLE);
        bottombar.setVisibility(View.GONE);
        if (voiceChat.getVoiceCallState() == VoiceCallState.Calling) {
            view_dim.setVisibility(View.VISIBLE);
        } else {
            view_dim.setVisibility(View.INVISIBLE);
        }

        if (voiceChat.getVoiceCallState() != VoiceCallState.Joined) {
            flashAnimation = YoYo.with(Techniques.Flash).duration(3000).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .repeat(-1).interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(textView_detail);
        }
    }

    /**
     * Entry point used when the drag gesture accepts; it delegates to acceptedScreen_beta.
     */
    protected void acceptedScreen() {
        acceptedScreen_beta();
    }

    /**
     * Reached from the end call button through MyImageViewClickListener, which receives this
     * fragment as its click listener.
     */
    @Override
    public void onClick(View view) {
        if (view == imgview_endCall) {
            // The first tap stops voice activation and then disconnects; endCallClicked blocks a
            // second disconnect from repeated taps.
            if (!endCallClicked) {
                endCallClicked = true;
                voiceChat.stopVoiceActivation();
                voiceChat.disconnectVoiceCall();
            }
        }
    }

    /**
     * Drag handler for the accept button: tracks vertical drag from the first touch, moves and
     * shrinks the button, and accepts on release if it ended over the arrows.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {
        private float mStartY;

        public boolean onTouch(View view, MotionEvent ev) {
            final int action = ev.getActionMasked();
            float y;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen Y is used so the distance is not affected by the button's own
                    // translation while it moves.
                    mStartY = ev.getRawY();
                    // Touching the button stops the shake so it does not fight the drag.
                    stopAcceptShakeAnimation();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    y = ev.getRawY();
                    // Negative distance means upward; e.g. starting at 1500 px and moving to 1300
                    // px gives -200.
                    animateTo(y - mStartY, true /* andBack */);
                    // Overlap is re-evaluated on each move event, so sliding back off the arrows
                    // clears the flag again.
                    if (ActivityUtil.isViewOverlapping(view, layout_arrowgroup))
                        viewOverlapped = true;
                    else
                        viewOverlapped = false;
                    return true;

                case MotionEvent.ACTION_CANCEL:
                // Cancel is treated like release, so an interrupted gesture still snaps back and
                // may still accept.
                case MotionEvent.ACTION_UP:
                    // Zero passes both guards in animateTo, so the button returns to its place at
                    // full size.
                    animateTo(0.0f, false);
                    // Acceptance depends only on the overlap seen at the last move event.
                    if (viewOverlapped)
                        callAccepted();
                    return true;
            }

            return false;
        }
    };

    /**
     * Moves and scales the accept button for a drag distance; distances outside 0 to -300 px leave
     * it where it was.
     */
    private void animateTo(float distance, final boolean andBack) {

        // Downward drags are ignored, so the button never moves below its resting place.
        if (distance > 0)
            return;

        // Past 300 px upward the button stays at its last position instead of following further.
        if (distance < -300)
            return;


        // While dragging the view follows at once; on release it eases back.
        final int duration = andBack ? 0 : 300;

        // Scale shrinks with distance relative to screen height; e.g. -200 px on a 2000 px display
        // gives 1 - 0.1 = 0.9.
        final float scale = 1.0f - Math.abs(distance / activity.getWindowManager().getDefaultDisplay().getHeight());
        imgview_acceptCall.animate()
                .translationY(distance)
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(duration)
                .start();
    }

    /**
     * The screen switches to the accepted layout before the session is told to accept.
     */
    private void callAccepted() {
        acceptedScreen();
        voiceChat.acceptIncomingCall();
    }

    /**
     * Called by the reject button's click listener.
     */
    private void callRejected() {
        voiceChat.rejectIncomingCall();
    }


    /**
     * Starts an endless 1200 ms shake on the accept button to draw attention while ringing.
     */
    private void startAcceptShakeAnimation() {
        // repeat(-1) means it only ends through stopAcceptShakeAnimation.
        shaneAnimation = YoYo.with(Techniques.Shake)
                .duration(1200)
                .repeat(-1)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Log.v("FragmentVoiceCall", "AnimationRepeat");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.v("FragmentVoiceCall", "AnimationEnd");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .playOn(imgview_acceptCall);
    }

    /**
     * Stops the shake if one was started.
     */
    private void stopAcceptShakeAnimation() {
        // shaneAnimation is null when no ringing screen was shown; the catch absorbs the resulting
        // exception.
        try {
            shaneAnimation.stop(true);
        } catch (Exception e) {
        }
    }

    /**
     * Flashes the status text on a 3000 ms endless loop while the call has not joined.
     */
    private void startflashAnimation() {
        // Once joined no flash starts, so the timer text stays steady.
        if (voiceChat.getVoiceCallState() != VoiceCallState.Joined) {
            flashAnimation = YoYo.with(Techniques.Flash)
                    .duration(3000)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .repeat(-1)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(txtview_voicecallstatus);
        }
    }

    /**
     * Safe to call when no flash was ever started.
     */
    private void stopFlashAnimation() {
        if (flashAnimation != null)
            flashAnimation.stop();
    }

    /**
     * First step of a five-step chain that runs up the arrow column: each step fades one arrow in
     * while the one above it fades out, ending with a short pause and a restart.
     */
    private void startArrowAnimation() {
        // The only stop point in the chain; the flag is checked once per cycle.
        if (stopArrowAnimation)
            return;
        // arrow_5 is the bottom arrow and arrow_1 the top, since the arrows were added top to
        // bottom.
        img_arrow_5.animate().alpha(1f)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The update value is the animation fraction from 0 to 1, so the partner
                        // arrow fades out exactly as this one fades in.
                        float value = (float) valueAnimator.getAnimatedValue();
                        img_arrow_1.setAlpha(1f - value);
                    }
                }).setListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each step starts the next only when it finishes, so steps never overlap.
                startArrowAnimation2();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        }).setDuration(DURATION_ARROW_ANIMATION).start();
    }

    /**
     * Second step: arrow_4 fades in as arrow_5 fades out.
     */
    private void startArrowAnimation2() {
        img_arrow_4.animate().alpha(1f)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        img_arrow_5.setAlpha(1f - value);
                    }
                })
                .setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startArrowAnimation3();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .setDuration(DURATION_ARROW_ANIMATION).start();
    }

    /**
     * Third step: arrow_3 fades in as arrow_4 fades out.
     */
    private void startArrowAnimation3() {
        img_arrow_3.animate().alpha(1f)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        img_arrow_4.setAlpha(1f - value);
                    }
                })
                .setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startArrowAnimation4();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .setDuration(DURATION_ARROW_ANIMATION).start();
    }

    /**
     * Fourth step: arrow_2 fades in as arrow_3 fades out.
     */
    private void startArrowAnimation4() {
        img_arrow_2.animate().alpha(1f)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        img_arrow_3.setAlpha(1f - value);
                    }
                }).setListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startArrowAnimation5();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }).setDuration(DURATION_ARROW_ANIMATION).start();
    }

    /**
     * Last step: the top arrow fades in as arrow_2 fades out, then the cycle restarts.
     */
    private void startArrowAnimation5() {
        img_arrow_1.animate().alpha(1f)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        img_arrow_2.setAlpha(1f - value);
                    }
                })
                .setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Waits half a step, 250 ms, before restarting, so the top arrow lingers
                        // before the wave begins again from the bottom.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startArrowAnimation();
                            }
                        }, (DURATION_ARROW_ANIMATION / 2));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .setDuration(DURATION_ARROW_ANIMATION).start();
    }


    /**
     * Shows the session's connection status in the status text.
     */
    @Override
    public void updateConnectionInfo(String statusMessage) {
        txtview_voicecallstatus.setText(statusMessage);
        voiceChat.isOutgoing();
    }

    /**
     * The timer text replaces the state message in the same status view.
     */
    @Override
    public void updateTimer(String text) {
        txtview_voicecallstatus.setText(text);
    }

    /**
     * Only Joined is handled: the flash stops, the toggles appear and group chats show their
     * member list.
     */
    @Override
    public void voiceCallStateChanged(VoiceCallState state) {
        if (state == VoiceCallState.Joined) {
            stopFlashAnimation();
            showOtherAccessories();
            setUpMembersList();
        }
    }

    /**
     * *************************************************************************************************************************************************************************
     * Init Views
     * /********************************************************************************************************************************************************************
     */
    private void initTobbar() {
        // Builds a top bar with a logo, a name line and a detail line; it is created GONE, so it
        // takes no space.
        short height = (short) resources.getDimension(R.dimen.value_80);
        short margin = (short) resources.getDimension(R.dimen.value_5);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);

        topBar = new RelativeLayout(activity);
        topBar.setLayoutParams(params);
        topBar.setId(id_tobbar);
        topBar.setPadding(margin, margin, margin, margin);
        topBar.setBackgroundColor(resources.getColor(R.color.theme));
        topBar.setVisibility(View.GONE);

        parentLayout.addView(topBar);

        // Logo size comes from two dimension resources, centred with a small top margin.
        params = new RelativeLayout.LayoutParams((short) resources.getDimension(R.dimen.value_157),
                (short) resources.getDimension(R.dimen.value_14));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = value_5;

        ImageView view = new ImageView(activity);
        view.setLayoutParams(params);
        view.setImageResource(R.drawable.icon_call_logo_icontxt);
        topBar.addView(view);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(margin, margin, 0, 0);
        LinearLayout linearLayout1 = new LinearLayout(activity);
        linearLayout1.setLayoutParams(params);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        topBar.addView(linearLayout1);

        // The name and detail lines stack vertically in a layout pinned to the bar's bottom.
        LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView_name = new TextView(activity);
        textView_name.setLayoutParams(linearLayoutParams2);
        textView_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        textView_name.setTextColor(Color.WHITE);
        linearLayout1.addView(textView_name);

        LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView_detail = new TextView(activity);
        textView_detail.setLayoutParams(linearLayoutParams3);
        textView_detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        textView_detail.setTextColor(Color.WHITE);
        linearLayout1.addView(textView_detail);
        // Clears the scratch params so no later step reuses this bar's last instance.
        params = null;
    }

    private void initAcceptCall() {
        // Places the accept button at the bottom centre with its drag listener; it is the anchor
        // for the reject button and the arrow group.
        short margin = (short) resources.getDimension(R.dimen.value_30);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(margin, 0, 0, margin);
        imgview_acceptCall = new ImageView(activity);
        imgview_acceptCall.setLayoutParams(params);
        imgview_acceptCall.setId(id_acceptcall);
        imgview_acceptCall.setScaleType(ScaleType.CENTER);
        imgview_acceptCall.setBackgroundResource(R.drawable.ripple_button_effect);
        imgview_acceptCall.setImageResource(R.drawable.icon_call_answer);
        // Dragging, not tapping, is what accepts the call.
        imgview_acceptCall.setOnTouchListener(mTouchListener);
        parentLayout.addView(imgview_acceptCall);
        params = null;
    }

    /**
     * Builds the end call button 80 dp-resource above the bottom; mic and speaker are placed above
     * it and to either side.
     */
    private void initEndCall() {
        short margin = (short) resources.getDimension(R.dimen.value_80);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, margin);
        imgview_endCall = new ImageView(activity);
        imgview_endCall.setLayoutParams(params);
        imgview_endCall.setId(id_endcall);
        imgview_endCall.setImageResource(R.drawable.icon_call_end);
        // Starts hidden; the outgoing, accepted or joined paths show it.
        imgview_endCall.setVisibility(View.INVISIBLE);
        // Routes taps to this fragment's onClick.
        imgview_endCall.setOnTouchListener(new MyImageViewClickListener(this));
        parentLayout.addView(imgview_endCall);
    }

    /**
     * Places the reject button to the left of the accept button at the bottom.
     */
    private void initRejectCall() {
        short margin = (short) resources.getDimension(R.dimen.value_30);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Needs the accept button's id, which initAcceptCall sets in the same incoming branch.
        params.addRule(RelativeLayout.LEFT_OF, id_acceptcall);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, margin, margin);
        imgview_rejectcall = new ImageView(activity);
        imgview_rejectcall.setLayoutParams(params);
        imgview_rejectcall.setId(id_rejectcall);
        imgview_rejectcall.setImageResource(R.drawable.icon_call_reject);
        imgview_rejectcall.setBackgroundResource(R.drawable.ripple_button_effect);
        // A tap calls callRejected, which asks the session to reject.
        imgview_rejectcall.setOnTouchListener(new MyImageViewClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callRejected();
            }
        }));
        parentLayout.addView(imgview_rejectcall);
    }

    /**
     * Fills the screen with the avatar, cropped to fill, and lays a dim overlay over it.
     */
    private void initProfileAvatarView() {
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView_avatar = new ImageView(activity);
        imageView_avatar.setLayoutParams(params);
        imageView_avatar.setImageResource(R.drawable.icon_man_large);
        imageView_avatar.setScaleType(ScaleType.CENTER_CROP);
        parentLayout.addView(imageView_avatar);

        // Added after the avatar so it draws on top and darkens it.
        view_dim = new View(activity);
        // Shares the avatar's MATCH_PARENT params, so both cover the same area.
        view_dim.setLayoutParams(params);
        view_dim.setBackgroundColor(ContextCompat.getColor(activity, R.color.dim_background));
        parentLayout.addView(view_dim);
        params = null;
    }

    /**
     * Places the text logo at the top centre; the name line is anchored below it.
     */
    private void initTextLogo() {
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (short) resources.getDimension(R.dimen.value_20);

        ImageView view = new ImageView(activity);
        view.setLayoutParams(params);
        view.setId(id_textlogo);
        view.setImageResource(R.drawable.icon_call_textlogo);
        parentLayout.addView(view);
    }

    /**
     * Builds the chat name line below the logo and a secondary name line below that.
     */
    private void initNameView() {
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, id_textlogo);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (short) resources.getDimension(R.dimen.value_20);
        txtview_name_beta = new TextView(activity);
        txtview_name_beta.setId(id_name);
        txtview_name_beta.setLayoutParams(params);
        txtview_name_beta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
        txtview_name_beta.setTextColor(Color.WHITE);
        parentLayout.addView(txtview_name_beta);

        // The secondary line starts GONE; filldata shows it only when a name exists.
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, id_name);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txtViewSecondaryName = new TextView(activity);
        txtViewSecondaryName.setId(idSecondaryName);
        txtViewSecondaryName.setLayoutParams(params);
        txtViewSecondaryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
        txtViewSecondaryName.setTextColor(Color.WHITE);
        // While GONE, views placed BELOW it sit directly under the name line.
        txtViewSecondaryName.setVisibility(View.GONE);
        parentLayout.addView(txtViewSecondaryName);
    }

    /**
     * Places the mic toggle above end call and to its right, with a tap that toggles mute.
     */
    private void initMicrophone() {
        short margin = (short) resources.getDimension(R.dimen.value_30);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, id_endcall);
        params.addRule(RelativeLayout.RIGHT_OF, id_endcall);
        params.leftMargin = margin;
        params.bottomMargin = margin;
        imgview_mic_beta = new ImageView(activity);
        imgview_mic_beta.setLayoutParams(params);
        imgview_mic_beta.setImageResource(R.drawable.icon_call_mic_beta);
        imgview_mic_beta.setId(idMic);
        // Starts showing the live mic icon; filldata switches it when mute is already on.
        imgview_mic_beta.setOnTouchListener(new MyImageViewClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                micOnOff_beta();
            }
        }));

        parentLayout.addView(imgview_mic_beta);
    }

    /**
     * Places the speaker toggle above end call and to its left, with a tap that toggles the
     * speaker.
     */
    private void initSpeaker() {
        short margin = (short) resources.getDimension(R.dimen.value_30);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, id_endcall);
        params.addRule(RelativeLayout.LEFT_OF, id_endcall);
        params.rightMargin = margin;
        params.bottomMargin = margin;
        imgview_speaker_beta = new ImageView(activity);
        imgview_speaker_beta.setLayoutParams(params);
        // Starts showing the speaker-off icon; filldata switches it when the speaker is already
        // on.
        imgview_speaker_beta.setImageResource(R.drawable.icon_call_speaker_mute);
        imgview_speaker_beta.setId(idSpeaker);
        imgview_speaker_beta.setOnTouchListener(new MyImageViewClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerOnOff_beta();
            }
        }));
        parentLayout.addView(imgview_speaker_beta);
    }

    /**
     * Builds the status line below the secondary name; state, connection and timer text all land
     * here.
     */
    private void initCallStatusView() {
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, idSecondaryName);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (short) resources.getDimension(R.dimen.value_15);
        txtview_voicecallstatus = new TextView(activity);
        txtview_voicecallstatus.setId(id_status);
        txtview_voicecallstatus.setLayoutParams(params);
        txtview_voicecallstatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        txtview_voicecallstatus.setTextColor(Color.WHITE);
        parentLayout.addView(txtview_voicecallstatus);
    }

    /**
     * Builds the member count line under the status line, and the member list between it and the
     * mic toggle; both start GONE.
     */
    private void initMembers() {
        int w = (int) resources.getDimension(R.dimen.value_util_320);
        params = new RelativeLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, id_status);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txtViewCount = new TextView(activity);
        txtViewCount.setLayoutParams(params);
        txtViewCount.setId(idMemberCount);
        txtViewCount.setTextColor(Color.WHITE);
        txtViewCount.setVisibility(View.GONE);
        parentLayout.addView(txtViewCount);

        // MATCH_PARENT height is bounded by the BELOW and ABOVE rules, so the list fills the space
        // between count and mic.
        params = new RelativeLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, idMemberCount);
        params.addRule(RelativeLayout.ABOVE, idMic);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = value_5;
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutParams(params);
        // Fixed size tells the RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setVisibility(View.GONE);
        parentLayout.addView(recyclerView);
    }

    /**
     * Builds five identical arrows in a vertical column above the accept button; the drag accepts
     * once the button overlaps this group.
     */
    private void initArrows() {
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ABOVE, id_acceptcall);
        params.bottomMargin = (short) resources.getDimension(R.dimen.value_40);
        layout_arrowgroup = new LinearLayout(activity);
        layout_arrowgroup.setOrientation(LinearLayout.VERTICAL);
        layout_arrowgroup.setLayoutParams(params);
        parentLayout.addView(layout_arrowgroup);

        // Each arrow gets its own params instance, added top to bottom as arrow_1 to arrow_5.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        img_arrow_1 = new ImageView(activity);
        img_arrow_1.setLayoutParams(lparams);
        img_arrow_1.setImageResource(R.drawable.icon_call_arrow_beta_b);
        layout_arrowgroup.addView(img_arrow_1);

        lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        img_arrow_2 = new ImageView(activity);
        img_arrow_2.setLayoutParams(lparams);
        img_arrow_2.setImageResource(R.drawable.icon_call_arrow_beta_b);
        layout_arrowgroup.addView(img_arrow_2);

        lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        img_arrow_3 = new ImageView(activity);
        img_arrow_3.setLayoutParams(lparams);
        img_arrow_3.setImageResource(R.drawable.icon_call_arrow_beta_b);
        layout_arrowgroup.addView(img_arrow_3);

        lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        img_arrow_4 = new ImageView(activity);
        img_arrow_4.setLayoutParams(lparams);
        img_arrow_4.setImageResource(R.drawable.icon_call_arrow_beta_b);
        layout_arrowgroup.addView(img_arrow_4);

        lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        img_arrow_5 = new ImageView(activity);
        img_arrow_5.setLayoutParams(lparams);
        img_arrow_5.setImageResource(R.drawable.icon_call_arrow_beta_b);
        layout_arrowgroup.addView(img_arrow_5);
    }

    /**
     * Builds a hidden bottom bar holding a second speaker and mic pair separated by a fixed-width
     * space.
     */
    private void initbottombar() {
        short height = (short) resources.getDimension(R.dimen.value_80);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottombar = new RelativeLayout(activity);
        bottombar.setLayoutParams(params);
        bottombar.setBackgroundColor(resources.getColor(R.color.theme));
        // incomingCall_Beta also keeps it hidden.
        bottombar.setVisibility(View.INVISIBLE);
        parentLayout.addView(bottombar);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout ll = new LinearLayout(activity);
        ll.setLayoutParams(params);
        bottombar.addView(ll);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgview_speaker = new ImageView(activity);
        imgview_speaker.setLayoutParams(params);
        imgview_speaker.setImageResource(R.drawable.icon_call_volume);
        // This speaker and the mic below act only when the call is Joined; taps in other states do
        // nothing.
        imgview_speaker.setOnTouchListener(new MyImageViewClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (voiceChat.getVoiceCallState() == VoiceCallState.Joined) {
                    speakerOnOff();
                }
            }
        }));
        ll.addView(imgview_speaker);

        // Spacer width comes from one dimension resource and its height from another.
        short wid = (short) resources.getDimension(R.dimen.value_util_80);
        short wid1 = (short) resources.getDimension(R.dimen.value_1);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(wid, wid1);
        View view = new Space(activity);
        view.setLayoutParams(lparams);
        ll.addView(view);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        imgview_mic = new ImageView(activity);
        imgview_mic.setLayoutParams(params);
        imgview_mic.setImageResource(R.drawable.icon_call_mic);
        imgview_mic.setOnTouchListener(new MyImageViewClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceChat.getVoiceCallState() == VoiceCallState.Joined) {
                    micOnOff();
                }
            }
        }));
        ll.addView(imgview_mic);
    }

    /**
     * Adapter for the call member list, backed by the list passed to AnimationRecyclerAdapter and
     * replaced through setModels.
     */
    private class MemberAdapter extends AnimationRecyclerAdapter<User, MemberAdapter.ViewHolder> {

        protected MemberAdapter(List<User> models) {
            super(models);
        }

        @Override
        public MemberAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from layout_call_members using the fragment's inflater.
            return new MemberAdapter.ViewHolder(inflater.inflate(R.layout.layout_call_members, parent, false));
        }

        @Override
        public void onBindViewHolder(MemberAdapter.ViewHolder holder, int position) {
            holder.bind(listMembers.get(position));
        }

        @Override
        public int getItemCount() {
            // The row count follows the adapter's current models list.
            return models.size();
        }

        /**
         * Wraps a row and hands view lookup to CallMembersHolder.
         */
        protected class ViewHolder extends RecyclerView.ViewHolder {
            private CallMembersHolder callMembersHolder;
            private Bitmap bmpAvater = null;

            public ViewHolder(View v) {
                super(v);
                callMembersHolder = new CallMembersHolder(v);
            }

            /**
             * Shows the member's avatar and name, and picks the avatar's scale type from its
             * height.
             */
            protected void bind(User user) {
                bmpAvater = myApplication.getAvatar(user.userid);
                callMembersHolder.imgViewAvatar.setImageBitmap(bmpAvater);
                // getScaleType receives the bitmap height and the value45 pixel size, so avatars
                // of different sizes fit the row the same way.
                callMembersHolder.imgViewAvatar.setScaleType(myApplication.getScaleType(bmpAvater.getHeight(), value45));
                callMembersHolder.txtViewName.setText(user.name);
            }
        }
    }

    /**
     * Reloads members from the session, updates the adapter and writes the count.
     */
    public void refreshMemberList() {
        ArrayList<User> modelList = voiceChat.getUsers();
        // The adapter now uses the session's list in place of the one it was built with.
        memberAdapter.setModels(modelList);
        int sz = modelList.size();
        String s = "Member";

        // Plural only above one: 0 gives "Member (0)", 1 gives "Member (1)", 3 gives "Members
        // (3)".
        if (sz > 1) s += "s";
        txtViewCount.setText(s + " (" + sz + ")");
    }
}
