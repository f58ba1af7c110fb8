/*
 * Builds a settings screen in code: a toolbar, then a scrolling panel with a heading and two
 * tappable rows for the notification choice and the message tone. onCreate caches resources, pixel
 * sizes and the shared DatabaseAdapter and OutputDesk instances. onCreateView then creates the
 * views in a fixed order, because each row's RelativeLayout rule points at the id of the view
 * created before it. onClick routes taps on the rows. The notification row opens a single-choice
 * dialog whose choice is written to the settings store. The tone row opens either the system
 * channel settings or a ringtone picker, depending on the Android version.
 */
package com.privalia.outputdesklib;

import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privalia.outputdesklib.gui.DeskLabelView;
import com.privalia.outputdesklib.util.DeskColorUtil;
import com.privalia.srimaxutility.ActivityUtil;

public class Fragment_Desk_Settings extends Fragment
        implements View.OnClickListener {

    /**
     * Ids given to generated views so later views can be placed BELOW them.
     */
    private final int ID_TOOLBAR = R.id.util_id_2;
    private final int ID_TXTVIEW_GENERAL = R.id.util_id_3;
    private final int ID_PANEL_NOTIFICATION = R.id.util_id_4;
    private final int ID_PANEL_MESSAGTONE = R.id.util_id_5;

    /**
     * Heading text size, applied in sp units.
     */
    private final short FONT_GROUP = 16;

    private android.app.Activity activity = null;
    private com.privalia.outputdesklib.OutputDesk outputDesk = null;
    private android.content.res.Resources resources = null;

    /**
     * Pixel sizes read once in onCreate. value_10 pads the scroll content, panelsize is each row's
     * height, and topmargin indents the heading.
     */
    private short value_10;
    private short panelsize;
    private short topmargin;

    private com.privalia.outputdesklib.database.DatabaseAdapter dbAdapter = null;

    private android.widget.RelativeLayout parentLayout = null;
    private android.widget.RelativeLayout.LayoutParams params = null;

    private android.view.LayoutInflater layoutInflater = null;

    private androidx.appcompat.widget.Toolbar toolbar = null;
    private android.widget.RelativeLayout childLayout = null;

    private android.widget.TextView txtview_general;
    private com.privalia.outputdesklib.gui.DeskLabelView labelView_notification;
    private com.privalia.outputdesklib.gui.DeskLabelView labelview_msgtone;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        dbAdapter = com.privalia.outputdesklib.database.DatabaseAdapter.getInstance();
        outputDesk = com.privalia.outputdesklib.OutputDesk.getInstance();

        value_10 = (short)resources.getDimension(R.dimen.value_util_10);
        panelsize = (short)resources.getDimension(R.dimen.desk_settings_panelsize);
        topmargin = (short)resources.getDimension(R.dimen.value_util_10);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        layoutInflater = inflater;
        parentLayout = new android.widget.RelativeLayout(activity);

        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Inflated with a null root, so layout params from the XML are not applied; params are set
        // explicitly on the next line.
        toolbar = (androidx.appcompat.widget.Toolbar)inflater.inflate(R.layout.layout_toolbar,null);
        toolbar.setLayoutParams(params);
        toolbar.setId(ID_TOOLBAR);
        toolbar.setTitle(resources.getString(R.string.desk_settings));
        parentLayout.addView(toolbar);

        // The order matters. childLayout must exist before the groups add to it, the notification
        // row sits BELOW the heading, and the tone row sits BELOW the notification row.
        initializeChildLayout();

        initGeneralGroup();

        initNotificationSettings();

        initMessageToneSettings();

        return parentLayout;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(android.view.View v) {
        // Clicks are matched against the root view each DeskLabelView exposes through getLayout,
        // which is also the view added to childLayout.
        if(v == labelView_notification.getLayout()) {
            showNotificationOption();
        }
        else if(v == labelview_msgtone.getLayout()) {
            // Android 8+ manages the tone through the notification channel settings
            if(com.privalia.srimaxutility.Util.isAndroid8AndAbove()) {
                // Opens the system settings screen for this app's notification channel, identified
                // by the channel id held by the OutputDeskNotification instance.
                android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,activity.getPackageName());
                intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID,com.privalia.outputdesklib.desknotification.OutputDeskNotification.getInstance().Notification_ChannelId);
                activity.startActivity(intent);
            }
            else {
                showTonePicker();
            }
        }
    }

    private void showNotificationOption() {
        // The current ticketNotification value preselects an item. Choosing item n stores n in the
        // "ticket_notification" column, so picking the second entry stores 1.
        String[] notificationlist = resources.getStringArray(R.array.desk_notificaitonlist);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUtil.getDialogThemeWrapper(activity));
        builder.setTitle(resources.getString(R.string.desk_choose));
        builder.setSingleChoiceItems(notificationlist, dbAdapter.settings.ticketNotification,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Captured in a final local so the anonymous Runnable can read it.
                    final int option = which;

                    // The database update is handed to Util.postRunnable with a 0 delay rather
                    // than run inline. The dialog is dismissed at once without waiting for it.
                    com.privalia.srimaxutility.Util.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            android.content.ContentValues values = new android.content.ContentValues();
                            values.put("ticket_notification",option);
                            dbAdapter.settings.update(values);
                        }
                    },0);
                    dialog.dismiss();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showTonePicker() {
        // The picker lists notification tones, offers a silent entry and hides the default entry.
        android.content.Intent intent = new android.content.Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER );
        intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TITLE, resources.getString(R.string.desk_select_ringtone_for_chat));

        com.privalia.outputdesklib.desknotification.OutputDeskNotification notification = com.privalia.outputdesklib.desknotification.OutputDeskNotification.getInstance();
        // Because the default entry is hidden, a stored value equal to the system default URI is
        // resolved to the actual default tone, so the picker can mark a real entry as current.
        android.net.Uri uri = notification.uri_ticketmsg.equals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI) ?
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) : notification.uri_ticketmsg;
        intent.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        // Started from the activity, so the picked tone arrives in the activity's onActivityResult
        // with request code 508, not in this fragment.
        activity.startActivityForResult(intent, 508);
    }

    private void initializeChildLayout() {
        // The scroll view fills the space below the toolbar, so the rows can scroll when they do
        // not fit.
        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.addRule(android.widget.RelativeLayout.BELOW,ID_TOOLBAR);

        android.widget.ScrollView scrollView = new android.widget.ScrollView(activity);
        scrollView.setLayoutParams(params);

        childLayout = new android.widget.RelativeLayout(activity);
        // The padding is applied inside the scrolling content, so it scrolls along with the rows.
        childLayout.setPadding(value_10,value_10,value_10,value_10);
        scrollView.addView(childLayout,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);

        parentLayout.addView(scrollView);
    }

    private void initGeneralGroup() {
        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Only a left margin is set; the heading is the first view, so it sits at the top of
        // childLayout.
        params.leftMargin = topmargin;

        txtview_general = new android.widget.TextView(activity);
        txtview_general.setLayoutParams(params);
        txtview_general.setId(ID_TXTVIEW_GENERAL);
        txtview_general.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        txtview_general.setTextColor(ContextCompat.getColor(activity,R.color.colorUtilAccent));
        txtview_general.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,FONT_GROUP);
        txtview_general.setText(resources.getString(R.string.desk_general));

        childLayout.addView(txtview_general);
    }

    private void initNotificationSettings() {
        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            panelsize
        );
        // Fixed-height row placed under the heading. Its id is the anchor for the tone row.
        params.addRule(android.widget.RelativeLayout.BELOW,ID_TXTVIEW_GENERAL);

        labelView_notification = new DeskLabelView(layoutInflater);
        labelView_notification.setLayoutParams(params);
        labelView_notification.setId(ID_PANEL_NOTIFICATION);
        labelView_notification.setText(resources.getString(R.string.desk_notifications));
        labelView_notification.setOnClickListener(this);
        childLayout.addView(labelView_notification.getLayout());
    }

    private void initMessageToneSettings() {
        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            panelsize
        );
        params.addRule(android.widget.RelativeLayout.BELOW,ID_PANEL_NOTIFICATION);

        labelview_msgtone = new DeskLabelView(layoutInflater);
        labelview_msgtone.setLayoutParams(params);
        labelview_msgtone.setId(ID_PANEL_MESSAGTONE);
        // Builds a two-line HTML label: the title, a line break, then smaller subtext wrapped in a
        // font tag whose color is DeskColorUtil's COLOR_SUBTEXT value.
        labelview_msgtone.setHtmlText(resources.getString(R.string.desk_ringtone_for_chat) +
                "<br/>" + "<font color='" + DeskColorUtil.getInstance(activity).COLOR_SUBTEXT
                + "'><small>" + resources.getString(R.string.desk_play_sound_when_messages_arrives) + "</small></font>");
        labelview_msgtone.setOnClickListener(this);
        childLayout.addView(labelview_msgtone.getLayout());
    }

}
