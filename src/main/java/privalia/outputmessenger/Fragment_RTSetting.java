/*
 * Builds the notification settings page shown inside Activity_Settings and keeps the user's
 * choices in fields of that activity until the fragment is destroyed. onCreate caches resources,
 * pixel sizes and one reusable ringtone-picker intent. onCreateView then lays out a navigation
 * bar, a scrolling container and four rows, each row after the first placed below the one before
 * it. Tapping a ringtone row opens either the system channel settings on Android 8 and above or
 * the ringtone picker through the ActivityListener, while toggling a switch only records its state
 * in the activity. onDestroy writes back to the DataBaseAdapter only the values that differ from
 * the stored ones.
 */
package privalia.outputmessenger;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import database.DataBaseAdapter;

import general.NotificationHelper;
import general.UserFormatUtils;
import general.Util;

import panel.LabelView;
import panel.Navigationbar;
import panel.ParentLayout;
import panel.SwitchPanel;

public class Fragment_RTSetting extends Fragment implements View.OnClickListener {

    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    private Activity_Settings activity = null;
    private ActivityListener activitylistener = null;

    private Resources resources = null;
    private RelativeLayout.LayoutParams params = null;
    private LayoutInflater inflater = null;
    private Intent intent = null;

    private Navigationbar navbar = null;

    /**
     * onClick identifies these two rows by comparing the clicked view with each row's getLayout()
     * by reference.
     */
    private LabelView lblview_chat = null, lblview_gchat = null;
    private SwitchPanel pnl_vibrate = null, pnl_conversation = null;

    private RelativeLayout container = null;

    /**
     * Pixel sizes read from dimension resources and truncated to short, so a dimension of 48.75 px
     * becomes 48.
     */
    private short panelsize = 0, topmargin = 0;

    private ParentLayout parentlayout = null;

    /**
     * These IDs tag the views and also serve as anchors for the RelativeLayout.BELOW rules that
     * stack the rows, so each must stay distinct.
     */
    private final short ID_NAVBAR = 1;
    private final short ID_CHAT = 2;
    private final short ID_GCHAT = 3;
    private final short ID_VIBRATE = 4;
    private final short ID_POPUP = 5;
    private final short ID_CONVERSATION = 6;

    /**
     * The picker is launched with one of these codes so that its result for the chat row can be
     * told apart from the result for the group chat row.
     */
    public static final short REQUESTCODE_CHAT = 41;
    public static final short REQUESTCODE_GCHAT = 42;
    public static final short ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 43;

    public Fragment_RTSetting() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast requires the host to be Activity_Settings, which also acts as the
        // ActivityListener; its new_* fields hold the pending values that the switches and
        // onDestroy share.
        activity = (Activity_Settings) getActivity();
        activitylistener = activity;
        app = (MyApplication) activity.getApplication();
        dbAdapter = app.getDataBaseAdapter();
        resources = getResources();

        panelsize = (short) resources.getDimension(R.dimen.settings_panel_size);
        topmargin = (short) resources.getDimension(R.dimen.value_10);

        // Built once and reused by both ringtone rows; onClick overwrites the title and
        // existing-URI extras before every launch, so values from the other row are replaced.
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        //  Set Silent
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

        //  Set Do not show default
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

        //  Set Ringtone type to notification
        intent .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentlayout = new ParentLayout(activity);

        this.inflater = inflater;

        // initContainer must run before the row builders, because each of them adds its view to
        // the container field it creates.
        initnavigationbar();

        initContainer();

        initChat();

        initGroupChat();

        initViberatepanel();

        initConversationTonePanel();

        return parentlayout;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Each setting is written only when the pending value in the activity differs from the
        // value the DataBaseAdapter holds, so leaving the page without changes causes no database
        // update.
        if(activity.new_vibrate != dbAdapter.vibrate)
        {
            dbAdapter.update_vibrate(activity.new_vibrate);
        }

        // No row on this page changes new_popupalert, but it is compared and saved the same way as
        // the others.
        if(activity.new_popupalert != dbAdapter.popupalert)
        {
            dbAdapter.update_popupalert(activity.new_popupalert);
        }

        if(activity.new_conversationtone != dbAdapter.conversationtone)
        {
            dbAdapter.update_conversationtone(activity.new_conversationtone);
        }
    }

    @Override
    public void onClick(View v) {

        if (lblview_chat.getLayout() == v) {

            // On Android 8 and above the notification sound belongs to the channel, so the row
            // opens the system page for the chat channel and returns before the picker intent is
            // touched.
            if(Util.isAndroid8AndAbove())
            {
                openChatNotificationChannel();
                return;
            }

            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, resources.getString(R.string.select_ringtone_for_chat));

            // The picker hides its Default entry, so a stored default-notification URI is swapped
            // for the concrete sound it currently resolves to, letting the picker preselect it;
            // any other stored value, null included, is passed unchanged.
            if(dbAdapter.uri_chat != null && dbAdapter.uri_chat.equals(Settings.System.DEFAULT_NOTIFICATION_URI))
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
            else
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, dbAdapter.uri_chat);

            activitylistener.open(intent, REQUESTCODE_CHAT);
        }
        else if (lblview_gchat.getLayout() == v) {

            // Same channel shortcut as the chat row, pointed at the group channel ID.
            if(Util.isAndroid8AndAbove())
            {
                openGroupChatNotificationChannel();
                return;
            }

            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, resources.getString(R.string.select_ringtone_for_group_chat));

            // Same default-URI substitution as the chat row, applied to the group chat ringtone.
            if(dbAdapter.uri_gchat != null && dbAdapter.uri_gchat.equals(Settings.System.DEFAULT_NOTIFICATION_URI))
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
            else
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, dbAdapter.uri_gchat);

            activitylistener.open(intent, REQUESTCODE_GCHAT);
        }
        else if (pnl_vibrate.getSwitchUI() == v) {

            // Only the pending value in the activity changes here; the database is updated in
            // onDestroy.
            activity.new_vibrate = pnl_vibrate.isChecked();
        }
        else if(pnl_conversation.getSwitchUI() == v)
        {
            activity.new_conversationtone = pnl_conversation.isChecked();
        }
    }

    protected void verifyAndUpdatePopupSetting(){

    }

    private boolean checkDrawOnOtherApp(){

        if(!Settings.canDrawOverlays(activity))
        {
            return false;
        }

        return true;
    }

    private void openDrawerSetting(){

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + activity.getPackageName()));

        activitylistener.open(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void openChatNotificationChannel(){

        // Opens the system settings for one notification channel of this app, with no request code
        // because no result is expected back.
        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,activity.getPackageName());
        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotificationHelper.Notification_ChannelId);

        activitylistener.open(intent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void openGroupChatNotificationChannel(){

        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,activity.getPackageName());
        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotificationHelper.Notification_ChannelId_GROUP);

        activitylistener.open(intent);
    }

    private void initnavigationbar() {

        navbar = new Navigationbar(activity);
        // The ID lets initContainer place the scroll view below the navigation bar.
        navbar.setId(ID_NAVBAR);

        parentlayout.addView(navbar);

        navbar.setTitle(resources.getString(R.string.notifications));
    }

    private void initContainer(){

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The scroll view fills all remaining height below the navigation bar.
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);

        // Inflated without a parent, so its layout params are set explicitly before it is added to
        // parentlayout.
        ScrollView scrollview = (ScrollView) inflater.inflate(R.layout.child_scrollview, null);
        scrollview.setLayoutParams(params);

        parentlayout.addView(scrollview);

        short padding = (short)resources.getDimension(R.dimen.value_10);

        // The rows go into this RelativeLayout inside the scroll view, so the page scrolls when
        // the rows are taller than the screen.
        container = (RelativeLayout)scrollview.findViewById(R.id.container);
        container.setPadding(padding, padding, padding, padding);
    }

    private void initChat() {

        // The first row has no BELOW rule, so it sits at the top of the padded container.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, panelsize);
        lblview_chat = new LabelView(inflater);
        lblview_chat.setId(ID_CHAT);
        lblview_chat.setLayoutParams(params);
        // The text is HTML: a title, a line break, then a smaller detail line coloured with
        // COLOR_DETAILTEXT.
        lblview_chat.setHtmlText(resources.getString(R.string.ringtone_for_chat) +
                "<br/><font color='" + UserFormatUtils.COLOR_DETAILTEXT + "'>" + "<small>" +
                resources.getString(R.string.play_sound_when_message_arrives) + "</small></font>");
        lblview_chat.setOnClickListener(this);
        // The row's root layout is added rather than the LabelView object, and that same root view
        // is what onClick compares against.
        container.addView(lblview_chat.getLayout());
    }

    private void initGroupChat() {

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, panelsize);
        // Stacked under the chat row with a topmargin gap, the same spacing used for every later
        // row.
        params.addRule(RelativeLayout.BELOW, ID_CHAT);
        params.topMargin = topmargin;

        lblview_gchat = new LabelView(inflater);
        lblview_gchat.setLayoutParams(params);
        lblview_gchat.setId(ID_GCHAT);
        lblview_gchat.setHtmlText(resources.getString(R.string.ringtone_for_group_chat) +
                "<br/><font color='" + UserFormatUtils.COLOR_DETAILTEXT + "'>" + "<small>" +
                resources.getString(R.string.play_sound_when_message_arrives) + "</small></font>");
        lblview_gchat.setOnClickListener(this);
        container.addView(lblview_gchat.getLayout());
    }

    private void initViberatepanel() {

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_GCHAT);
        params.topMargin = topmargin;

        pnl_vibrate = new SwitchPanel(inflater);
        pnl_vibrate.setLayoutParams(params);
        pnl_vibrate.setId(ID_VIBRATE);
        // The switch starts from the activity's pending value rather than the database, so toggles
        // not yet saved are shown.
        pnl_vibrate.setChecked(activity.new_vibrate);
        pnl_vibrate.setHtmlText(resources.getString(R.string.viberate) + "<br/><font color='" +
                UserFormatUtils.COLOR_DETAILTEXT + "'>" + "<small>" +
                resources.getString(R.string.incoming_message) + "</small></font>");
        pnl_vibrate.setOnClickListener(this);
        container.addView(pnl_vibrate.getLayout());
    }

    private void initConversationTonePanel(){

        // WRAP_CONTENT combined with the minimum height set below lets this row grow taller than
        // panelsize when its text wraps, but never be shorter.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_VIBRATE);
        params.topMargin = topmargin;

        pnl_conversation = new SwitchPanel(inflater);
        pnl_conversation.setLayoutParams(params);
        pnl_conversation.setId(ID_CONVERSATION);
        pnl_conversation.getLayout().setMinimumHeight(panelsize);
        pnl_conversation.setChecked(activity.new_conversationtone);
        pnl_conversation.setHtmlText(resources.getString(R.string.conversation_tones) + "<br/><font color='" +
                UserFormatUtils.COLOR_DETAILTEXT + "'>" + "<small>" + resources.getString(R.string.play_sounds_when_incoming_and_outgoing_messages) + "</small></font>");
        // onClick recognises this panel by its getSwitchUI() view, not by the panel's root layout.
        pnl_conversation.setOnClickListener(this);
        container.addView(pnl_conversation.getLayout());
    }
}
