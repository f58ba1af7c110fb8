/*
 * Builds and runs the settings screen as a fragment hosted by Activity_Settings. onCreateView lays
 * out a scrolling column of label and switch panels in General, Chat and Media sections, and
 * places each panel BELOW the one before it by view id. The four switches handled in onClick only
 * stage their new values in fields of the hosting activity. onDestroy later compares those staged
 * values with the ones held by the database adapter, writes the ones that changed on a background
 * thread and broadcasts refreshes. Other panels open sub-fragments through the activity's
 * listener, system settings screens or dialogs, and a few write straight to preferences, files or
 * the locale. onResume refreshes the rows whose state can change outside the app.
 */
package privalia.outputmessenger;

import adapters.SingleChoiceAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;
import callbacks.ActivityListener2;

import chats.Chat;

import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.LoadingAlertView;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dialogbox.ListBox;
import dialogbox.MessageBox;

import dialogboxInterface.OnItemClickListener;

import general.DeletePeriod;
import general.Download;
import general.LocaleHelper;
import general.UserFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import panel.LabelView;
import panel.Navigationbar;
import panel.ParentLayout;
import panel.SwitchPanel;

import userinterface.OMEditBox;

import com.privalia.srimaxutility.ActivityUtil;

/**
 * One fragment serves as the click handler for every panel, as the item listener for the download
 * ListBox and as the back-key listener for the edit box.
 */
@SuppressLint("CommitPrefEdits")
public class Fragment_Settings extends Fragment implements OnItemClickListener, View.OnClickListener,
        OMEditBox.BackKeyListener {

    /**
     * The hosting activity, cast in onCreate, so this fragment can only be attached to an
     * Activity_Settings. It also holds the staged new_* values that onDestroy compares and
     * persists.
     */
    private Activity_Settings activity = null;
    /**
     * Both listener fields refer to the same activity object, seen through two different callback
     * interfaces.
     */
    private ActivityListener2 activitylistener = null;
    private ParentLayout parentlayout = null;
    private LayoutParams params = null;
    private final short timeInterval = 50;
    private Handler handler = null;
    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    private Resources resources = null;
    private LayoutInflater inflater = null;
    /**
     * A single Bundle that showProfile fills and hands to the profile fragment each time it is
     * shown.
     */
    private Bundle bundle = null;
    private InputMethodManager inputmethodmanager = null;
    private MessageBox msgbox = null;
    private ActivityListener activityListener1 = null;
    /**
     * Pixel sizes read once in onCreate and truncated to short. topmargin is also used as the left
     * margin of the section headers.
     */
    private short panelsize;
    private short topmargin;
    private LoadingAlertView loadingAlertView = null;
    /**
     * HTML pieces that wrap the personal message text in a caption line plus an enlarged body.
     * empty_title is the same wrapping with a dash placeholder in place of the text.
     */
    private String start = "<font color='#80b9e6'>Personal Message</font><br/><big><font color='#000000'>";
    private String end = "</font></big>";
    private String empty_title = start + "- - - -" + end;
    private int readableColor;
    /**
     * These English defaults are replaced with localized strings in onCreate. Their order in
     * option_items (manual, always, Wi-Fi only) gives the index that serves as the stored download
     * setting.
     */
    private String MANUAL = "Manual";
    private String AUTOMATIC = "Always";
    private String WIFION = "Only On Wifi";
    /**
     * Created once in onCreate and reused each time showProfile runs.
     */
    private Fragment_UserInfo userInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not kept across configuration changes, so the activity reference and the dialogs built
        // from it here are created again for each new activity.
        setRetainInstance(false);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (Activity_Settings) getActivity();
        activitylistener = activity;
        app = (MyApplication) activity.getApplication();
        resources = getResources();
        dbAdapter = app.getDataBaseAdapter();
        handler = new Handler();
        bundle = new Bundle();
        activityListener1 = activity;
        // Text colour for the download panel's caption, which is a plain TextView and not a
        // LabelView.
        readableColor = ContextCompat.getColor(activity, R.color.util_textReadableColor);
        inputmethodmanager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getDimension returns a pixel float for the current density. Casting to short drops the
        // fraction.
        panelsize = (short) resources.getDimension(R.dimen.settings_panel_size);
        topmargin = (short) resources.getDimension(R.dimen.value_10);
        // The clear-messages confirmation is built once and only shown from onClick. Its positive
        // button starts AsyncClear, which wipes stored messages and resets the in-memory chat
        // summaries.
        msgbox = new MessageBox(activity);
        msgbox.hideTitleView();
        msgbox.setMessage(MessageBox
                .messageboxString(resources.getString(R.string.clear_messages_in_all_chats)));
        msgbox.setOkbutton(resources.getString(R.string.clear), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                new AsyncClear().execute();
            }
        });
        msgbox.setCancelButton(resources.getString(R.string.cancel), null);

        // The filter and chat notification fragments are created once here and reused on every
        // click. The notification fragment is kept on the activity, not on this fragment.
        userInfo = new Fragment_UserInfo();
        fragment_filter = new Fragment_Filter();
        activity.fragment_rtSetting = new Fragment_RTSetting();
        // This must run before onCreateView, because initDownloadSettings copies these three
        // strings into option_items.
        MANUAL = resources.getString(R.string.manual);
        AUTOMATIC = resources.getString(R.string.always);
        WIFION = resources.getString(R.string.only_on_wifi);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Root view with a transparent background. The navigation bar and the scroll view are its
        // children.
        parentlayout = new ParentLayout(activity);
        parentlayout.setBackgroundColor(0);
        this.inflater = inflater;
        // initnavigationbar and initContainer must run first, because the panels need ID_NAVBAR
        // and the container. The remaining calls may come in any order, since RelativeLayout
        // places each view by its BELOW rule and not by add order. For example,
        // initShowPictureToPhotos runs before initDownloadSettings yet is laid out below the
        // download panel.
        initnavigationbar();
        initContainer();
        initGeneralGroup();
        initFilterPanel();
        initChangePassword();
        initLanguages();
        initOfflineUsersPanel();
        initOfflineGroupPanel();
        initShowMyTab();
        initBatteryOptimization();
        initAutoBackupNotes();
        initHostIpInformation();
        initChatGroup();
        initChatAppearance();
        initClearMessagePanel();
        initNotificationSettings();
        initDownloadHistory();
        initSystemVibration();
        initMediaGroup();
        initShowPictureToPhotos();
        initDownloadSettings();
        initCompressSettingsPanel();
        initAutoDeleteDownloadFiles();
        initVoiceCall();
        return parentlayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views exist, so the switches and the auto-delete label can be filled in.
        // On tablets the profile fragment is also shown at once in the settings container.
        fillData();
        if (app.isTablet) {
            showProfile();
        }
    }

    private void fillData() {
        // The switches are re-checked from the values staged on the activity, which may differ
        // from the database until onDestroy saves them.
        switchpanel_offlineusers.setChecked(activity.new_showofflineusers);
        switchpanel_offlinegroup.setChecked(activity.new_showofflinegroup);
        // The preference holds a DeletePeriod ordinal written by showDeleteOptions. When it is
        // missing the default 0 selects DeletePeriod.values()[0]. A stored value outside the
        // enum's range would throw here.
        int deleteOption = app.intValueForKeyFromPreference("pref_auto_delete_download_files",0);
        updateAutoDeleteDownloadFileText(DeletePeriod.values()[deleteOption]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The battery row is visible only on Android 7 and above. Refreshing it on resume shows
        // any change the user made in the system screen that showBatteryOptimization opened.
        if (lblview_batteryOptimization.isVisible()) {
            updateBatteryOptimizationPanel();
        }
        // Also refreshes the vibration label after the user returns from the system sound settings
        // that onClick opened.
        updateSystemVibration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saving runs on a new thread after the fragment is destroyed, so the database writes do
        // not hold up the main thread. Only settings whose staged value differs from the adapter's
        // copy are written.
        new Thread() {

            public void run() {
                // One Intent is reused, and its action is reset before each send. If both offline
                // toggles changed, RefreshUserList is broadcast twice.
                Intent intent = new Intent();
                if (activity.new_showofflineusers != dbAdapter.showofflineuser) {
                    dbAdapter.update_showofflineusers(activity.new_showofflineusers);
                    intent.setAction("RefreshUserList");
                    app.sendBroadcast(intent);
                }
                if (activity.new_showofflinegroup != dbAdapter.showofflinegroup) {
                    dbAdapter.update_showofflinegroup(activity.new_showofflinegroup);
                    intent.setAction("RefreshUserList");
                    app.sendBroadcast(intent);
                }
                // The staged Download enum is stored by ordinal, which matches the index of
                // option_items used in initDownloadSettings.
                if (activity.new_download.ordinal() != dbAdapter.downloadsettings) {
                    dbAdapter.update_download((short) activity.new_download.ordinal());
                }
                if (activity.new_compress != dbAdapter.compress) {
                    dbAdapter.update_compress(activity.new_compress);
                }
                // Changing the 'My' tab flag broadcasts a tab refresh, not a user list refresh.
                if (activity.new_showmy != dbAdapter.showMy) {
                    dbAdapter.update_showmy(activity.new_showmy);
                    intent.setAction("fragment_List_RefreshTabs");
                    app.sendBroadcast(intent);
                }
            }
        }.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setOfflineGroupPanelVisiblity() {
        if (activity.new_showofflineusers) {
            switchpanel_offlinegroup.setVisiblity(View.VISIBLE);
        } else {
            switchpanel_offlinegroup.setVisiblity(View.GONE);
        }
    }

    private void personalMessage() {
        activity.msg = edittext_personalmsg.getText().toString().trim();
        if (activity.msg.equalsIgnoreCase("")) {
            labelview_personalmsg.setHtmlText(empty_title);
        } else {
            labelview_personalmsg.setHtmlText(start + activity.msg + end);
        }
        switcher.showNext();
        edittext_personalmsg.setText("");
    }


    private void setDownloadText(String text) {
        txt_dndoption.setText(text);
    }

    private Runnable runnable_showedittext = new Runnable() {

        @Override
        public void run() {
            switcher.showNext();
            showKeyboard();
        }
    };

    private void showKeyboard() {
        edittext_personalmsg.setText(activity.msg);
        edittext_personalmsg.requestFocus();
        inputmethodmanager.showSoftInput(edittext_personalmsg, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateBatteryOptimizationPanel() {
        String temp = resources.getString(R.string.allow_app_to_run_in_background);
        if (isIgnoringBatteryOptimization()) {
            lblview_batteryOptimization.setHtmlText(temp + " <br/> <small><font color='" + UserFormatUtils.COLOR_DETAILTEXT + "'>"
                    + resources.getString(R.string.background_execution_enabled) + "</font></small>");
        } else {
            lblview_batteryOptimization.setHtmlText(temp + " <br/> <small><font color='" + UserFormatUtils.COLOR_DETAILTEXT + "'>"
                    + resources.getString(R.string.background_execution_disabled) + "</font></small>");
        }
    }

    private void updateAutoDeleteDownloadFileText(DeletePeriod deletePeriod) {
        String temp = resources.getString(R.string.auto_delete_om_received_files);
        lblViewAutoDeleteFiles
                .setHtmlText(temp + "<br/><small><font color='" + UserFormatUtils.COLOR_DETAILTEXT + "'>" + deletePeriod.getReadableTxt() + "</font></small>");
    }

    private void showDeleteOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(activity));
        CharSequence arr[] = DeletePeriod.getAllPeriods();
        builder.setItems(arr, (dialog, which) -> {
            DeletePeriod deletePeriod = DeletePeriod.values()[which];
            updateAutoDeleteDownloadFileText(deletePeriod);
            app.saveToPreference("pref_auto_delete_download_files", deletePeriod.ordinal());
        });
        builder.show();
    }

    /**
     * Dispatches by comparing object identity with each panel's view. Switches match on
     * getSwitchUI and labels on getLayout. pnl_download is compared directly because it is itself
     * the clickable RelativeLayout.
     */
    @Override
    public void onClick(View view) {
        if (labelview_filter.getLayout() == view) {
            showFilter();
        } else if (lbl_clearmsgpanel.getLayout() == view) {
            msgbox.show();
        } else if (switchpanel_offlineusers.getSwitchUI() == view) {
            // The switch handlers only stage the value on the activity. Nothing reaches the
            // database until onDestroy.
            activity.new_showofflineusers = switchpanel_offlineusers.isChecked();
        } else if (pnl_download == view) {
            showDownloadOptions();
        } else if (lbl_chatnotify.getLayout() == view) {
            showChatNotifications();
        } else if (switchpanel_offlinegroup.getSwitchUI() == view) {
            activity.new_showofflinegroup = switchpanel_offlinegroup.isChecked();
        } else if (switchpanel_compress.getSwitchUI() == view) {
            activity.new_compress = switchpanel_compress.isChecked();
        } else if (lblview_cpassword.getLayout() == view) {
            showChangePassword();
        } else if (lblview_downloadhistory.getLayout() == view) {
            requestDownloadLog();
        } else if (lblview_batteryOptimization.getLayout() == view) {
            showBatteryOptimization();
        } else if (switchpanel_my.getSwitchUI() == view) {
            activity.new_showmy = switchpanel_my.isChecked();
            // The info dialog appears only when the tab is switched on, not when it is switched
            // off.
            if (activity.new_showmy) {
                //notify to user
                ActivityUtil.showDialog(activity,
                        "Enabling 'My' Tab hides the 'Users' Tab",
                        resources.getString(R.string.info));
            }
        } else if (lblview_audio.getLayout() == view) {
            showAudioSettings();
        } else if (lblview_language.getLayout() == view) {
            showLanguageList();
        } else if (lblview_autobackupnotes.getLayout() == view) {
            showBackupNotes();
        } else if (lblViewHostIpInfo.getLayout() == view) {
            showHostIpInfo();
        } else if (lblViewChatAppearance.getLayout() == view) {
            showChatTheme();
        } else if (lblview_systemvibration.getLayout() == view) {
            // Opens the system sound settings. onResume then calls updateSystemVibration so the
            // label shows the new state when the user comes back.
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            activity.startActivity(intent);
        }
    }

    @Override
    public void keyOnBackPressed() {
        personalMessage();
    }

    /**
     * Callback from the download ListBox. It moves the adapter's selection, closes the list and
     * stages the chosen Download value, using the row position as the setting index.
     */
    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedIndex((short) position);
        adapter.notifyDataSetChanged();
        lstbox.dismiss();
        activity.new_download = Download.from((short) position);
        setDownloadText(option_items.get(position));
    }

    /**
     * Puts the user's own jabber id under the key the profile fragment reads. Any exception, such
     * as setArguments refusing to run on a fragment whose state is already saved, is caught, so
     * settings still open.
     */
    private void showProfile() {
        try {
            bundle.putString("privalia.outputmessenger.jabberid", dbAdapter.myjabberid);
            userInfo.setArguments(bundle);
            activitylistener.showFragment(userInfo, R.id.settings_container, !app.isTablet, !app.isTablet, "SETTINGSPROFILE");
        } catch (Exception e) {
        }
    }

    private void showFilter() {
        // The two boolean arguments are both !app.isTablet, so they are false on tablets and true
        // on phones. The filter fragment is the same instance on every call.
        activitylistener.showFragment(fragment_filter, R.id.settings_container, !app.isTablet, !app.isTablet, "Filter");
    }

    private void showChatNotifications() {
        activitylistener.showFragment(activity.fragment_rtSetting, R.id.settings_container, !app.isTablet, !app.isTablet, "ChatNotify");
    }

    private void showChangePassword() {
        activitylistener.showFragment(new Fragment_Changepassword(), R.id.settings_container, !app.isTablet, !app.isTablet, "ChangePassword");
    }

    private void requestDownloadLog() {
        // Download history opens as a separate activity through the activity's other listener, not
        // as a fragment in the settings container.
        activityListener1.open(new Intent(activity, Activity_DownloadLog.class));
    }

    private void showAudioSettings() {
        activitylistener.showFragment(new Fragment_AudioSettings(), R.id.settings_container, !app.isTablet, !app.isTablet, "AudioSettings");
    }

    /**
     * Clears every stored message and log on a background thread, then resets the cached summaries
     * so the lists no longer show old previews.
     */
    private class AsyncClear extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... arg0) {
            // The database is cleared first, so the in-memory reset below matches what is stored.
            dbAdapter.clearMessagesAndLogFiles();

            // Both loops run under the chatusers lock, including the rooms loop, so other code
            // that synchronizes on that map cannot see a half-reset state.
            synchronized (app.chatusers) {
                Chat chat = null;
                for (String jid : app.chatusers.keySet()) {
                    chat = app.chatusers.get(jid);
                    chat.clearLastMessageInfo();
                    chat.resetHeaderDateUpdate();
                    // Unread and acknowledgement counts are zeroed only for one-to-one chats.
                    // Rooms lose their last-message info and header date but keep their counts.
                    chat.setUnreadMessageCount((short) 0);
                    chat.setAckmessagecount((short) 0);
                }

                for (String jid : app.rooms.keySet()) {
                    chat = app.rooms.get(jid);
                    chat.clearLastMessageInfo();
                    chat.resetHeaderDateUpdate();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the toast can be shown from here.
            Toast.makeText(activity, "Message Cleared.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A single-choice dialog over the same adapter the ListBox uses. A tap updates the highlight,
     * stages the Download value, shows the chosen text next to the caption and closes the dialog.
     */
    private void showDownloadOptions() {
        new AlertDialog.Builder(app.getMyDialogTheme(activity))
                .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramAnonymousDialogInterface,
                                        int paramAnonymousInt) {
                        adapter.setSelectedIndex((short) paramAnonymousInt);
                        adapter.notifyDataSetChanged();
                        // The tapped position is both the Download index and the option_items
                        // index, so both lists must keep the same order.
                        activity.new_download = Download.from((short) paramAnonymousInt);
                        setDownloadText(option_items.get(paramAnonymousInt));
                        paramAnonymousDialogInterface.dismiss();
                    }
                }).show();
    }

    @SuppressLint("BatteryLife")
    private void showBatteryOptimization() {
        try {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // When already exempt, the dialog explains how to turn optimization back on, and its
            // button opens the general system settings.
            if (powerManager.isIgnoringBatteryOptimizations(activity.getApplicationContext().getPackageName())) {
                ActivityUtil.showDialog(activity, "App stay connected in background. You can disable it through\n\n"
                        + "Settings->Battery->Battery optimization\n\n" +
                        "Select '" + resources.getString(R.string.app_name) + "'\n" +
                        "Choose 'Optimize'", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        activity.startActivity(intent);
                    }
                }, null);
            } else {
                // When not exempt, the button opens this app's details page. The package: URI
                // selects the app, and FLAG_ACTIVITY_NEW_TASK starts it as a new task.
                ActivityUtil.showConfirmationDialog(activity, "To ensure proper performance, enable background usage or turn off battery optimization for Output Messenger.", "Permission Required", "Open Settings", null, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBackupNotes() {
        activitylistener.showFragment(new Fragment_BackupNotes(), R.id.settings_container, !app.isTablet, !app.isTablet, "OUM_TAG_BACKUP_NOTES");
    }

    private void showHostIpInfo() {
        // Shows both the configured host from the database and the host the client is connected
        // to. The copy button copies only the configured host.
        String toDisplay = "Host/Ip :" + dbAdapter.host + "\n" + "Connected Host :" + app.client.getHost();
        com.privalia.srimaxutility.ActivityUtil.showDialog(activity, toDisplay,
                "Host/IP", resources.getString(R.string.ok), resources.getString(R.string.oum_copy), null,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.copyTextToClipboard(dbAdapter.host);
                        com.privalia.srimaxutility.ActivityUtil
                                .showToastMessageAsCenter(activity, resources.getString(R.string.copied));
                    }
                });
    }

    /**
     * Also used by updateBatteryOptimizationPanel to pick the enabled or disabled caption.
     */
    private boolean isIgnoringBatteryOptimization() {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(activity.getApplicationContext().getPackageName());
    }

    private void showLanguageList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(activity));
        builder.setTitle("Languages");

        // The two arrays are parallel, so the label at index i uses the code at index i. Index 0
        // ("Auto select") has an empty code and is handled on its own below.
        String[] languages = {"Auto select", "English", "French", "German", "Indonesian", "Persian", "Russian", "Spanish", "Turkish"};
        String[] languages_code = {"", "en", "fr", "de", "id", "fa", "ru", "es", "tr"};
        // Starts at Auto select. A stored language that differs from the system language selects
        // its own row. For example, stored "de" with system "en" gives index 3. A stored code not
        // in the list gives -1, so no row is checked.
        int selectedLanguageCode = 0;
        String selectedLang = LocaleHelper.getLanguage(app);
        if (selectedLang != null && !selectedLang.equals(LocaleHelper.getSystemLanguageCode())) {
            selectedLanguageCode = Arrays.asList(languages_code).indexOf(selectedLang);
        }

        builder.setSingleChoiceItems(languages, selectedLanguageCode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String langCode;
                // A chosen language is applied and saved. Auto select instead resets to the system
                // language and removes the saved choice.
                if (which != 0) {
                    langCode = languages_code[which];
                    LocaleHelper.setLocale(app, langCode);
                    LocaleHelper.persist(app, langCode);
                } else {
                    // Reset language to the system language
                    LocaleHelper.resetToSystemLanguage(app);
                    LocaleHelper.removeLanguage(app);
                }
                dialog.dismiss();
                ActivityUtil.showToast(activity, resources.getString(R.string.language_changes_info));
                // The activity is finished and the app is relaunched from its launcher intent, so
                // all screens are rebuilt with the new locale. CLEAR_TOP and NEW_TASK make the
                // relaunch start from the top of a fresh task.
                activity.finish();
                Intent intent = activity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showChatTheme() {
        ActivityChatAppearance.start(activity);
    }

    private void showLoadingAlertView() {
        // Each call creates a new view and replaces the field. dismissLoadingAlertView closes only
        // the most recent one.
        loadingAlertView = new LoadingAlertView(activity);
        loadingAlertView.show();
    }

    private void dismissLoadingAlertView() {
        // The null check and the reset to null make repeated dismiss calls harmless.
        if (loadingAlertView != null) {
            loadingAlertView.dismiss();
            loadingAlertView = null;
        }
    }

    /**
     * The row is shown only on Android 13 and above, but its text is always updated from the
     * current system vibration state. It is called at creation and on every resume.
     */
    private void updateSystemVibration() {
        if (Util.isAndroid13AndAbove()) {
            lblview_systemvibration.setVisibility(View.VISIBLE);
        } else {
            lblview_systemvibration.setVisibility(View.GONE);
        }

        if (Util.isVibrationEnabled(activity)) {
            lblview_systemvibration.setText("System Vibration: Currently On (Tap to Disable)");
        } else {
            lblview_systemvibration.setText("System Vibration: Currently Off (Tap to Enable)");
        }
    }

    /**
     * Layout
     */

    private final short ID_NAVBAR = 1;
    private Navigationbar navbar = null;

    /**
     * The bar gets ID_NAVBAR so that initContainer can place the scroll view below it. It must
     * therefore be added first.
     */
    private void initnavigationbar() {
        navbar = new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);
        parentlayout.addView(navbar);
        navbar.setTitle(resources.getString(R.string.menu_settings));
    }

    private RelativeLayout container = null;

    /**
     * The scroll view fills the space under the navigation bar. Every panel is then added to the
     * RelativeLayout found inside it, padded by value_10 on all sides.
     */
    private void initContainer() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
        ScrollView scrollview = (ScrollView) inflater.inflate(R.layout.child_scrollview, null);
        scrollview.setLayoutParams(params);
        parentlayout.addView(scrollview);

        short value = (short) resources.getDimension(R.dimen.value_10);
        container = (RelativeLayout) scrollview.findViewById(R.id.container);
        container.setPadding(value, value, value, value);
    }

    /**
     * Each switch except the photo switch is kept in a field, so onClick can compare the clicked
     * view with it and fillData can re-check it.
     */
    private SwitchPanel switchpanel_offlineusers = null;
    private SwitchPanel switchpanel_offlinegroup = null;
    private SwitchPanel switchpanel_vibrate = null;
    private SwitchPanel switchpanel_compress = null;
    private SwitchPanel switchpanel_connection = null;
    private SwitchPanel switchpanel_my = null;
    private SwitchPanel switchPanel_backgroundapp = null;
    /**
     * IDs set on the panels so that each one can anchor the next through a BELOW rule. They must
     * be unique within the container. The small constants and the generated R.id values are mixed
     * in one chain.
     */
    private final short ID_PANEL_OFFLINEUSERS = 3;
    private final short ID_PANEL_VIBRATE = 4;
    private final short ID_PANEL_PERSONALMESSAGE = 5;
    private final short ID_PANEL_FILTER = 6;
    private final short ID_PANEL_CLEAR = 7;
    private final short ID_PANEL_DOWNLOAD = 8;
    private final short ID_PANEL_OFFLINEGROUP = 9;
    private final short ID_PANEL_CHATNOTIFICATION = 10;
    private final short ID_PANEL_COMPRESS = 11;
    private final short ID_PANEL_CONNECTION = 12;
    private final short ID_PANEL_CHANGEPASSWORD = 13;
    private final short ID_PANEL_DOWNLOADHISTORY = 14;
    private final short ID_PANEL_BATTERY = 15;
    private final short ID_PANEL_SHOWMY = 16;
    private final short ID_PANEL_VOICECALL = 17;
    private final short ID_PANEL_GENERAL = 18;
    private final short ID_SEPARATOR_GENERAL = 19;
    private final short ID_PANEL_CHAT = 20;
    private final short ID_SEPARATOR_CHAT = 21;
    private final short ID_PANEL_MEDIA = 22;
    private final short ID_PANEL_LANGUAGE = 23;
    private final short ID_PANEL_SYSTEM_VIBRATION = 24;
    private final int ID_PANEL_AUTOBACKUPNOTES = R.id.util_id_24;
    private final int ID_PANEL_HOST_IP = R.id.util_id_25;
    private final int ID_PANEL_CHAT_APPEARANCE = R.id.util_id_26;
    private final int ID_PANEL_AUTO_DELETE_FILES = R.id.util_id_27;
    private final int ID_SEPARATOR_CRASH_LOG = R.id.util_id_28;
    private final int ID_PANEL_CRASH_LOG = R.id.util_id_29;
    private final int ID_PANEL_PHOTO_VISIBILITY = R.id.util_id_30;

    /**
     * Builds a light-gray rule value_1 high that sits below topViewId with the usual top margin,
     * and gives it viewId so the next panel can anchor to it.
     */
    private View createSeparator(int topViewId, int viewId) {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, (short) resources.getDimension(R.dimen.value_1));
        params.addRule(RelativeLayout.BELOW, topViewId);
        params.topMargin = topmargin;
        View separator = new View(activity);
        separator.setLayoutParams(params);
        separator.setId(viewId);
        separator.setBackgroundColor(Color.LTGRAY);
        return separator;
    }

    /**
     * The General header has no BELOW rule, so it sits at the top of the container. Its id is the
     * anchor at the start of the panel chain.
     */
    private void initGeneralGroup() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = topmargin;
        TextView labelview = new TextView(activity);
        labelview.setLayoutParams(params);
        labelview.setId(ID_PANEL_GENERAL);
        labelview.setTypeface(Typeface.DEFAULT_BOLD);
        labelview.setTextColor(ContextCompat.getColor(activity, R.color.colorUtilAccent));
        labelview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labelview.setText(resources.getString(R.string.general));
        container.addView(labelview);
    }

    /**
     * The filter row anchors to the General header, and the change-password row anchors to it in
     * turn.
     */
    private void initFilterPanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.topMargin = topmargin;
        params.addRule(RelativeLayout.BELOW, ID_PANEL_GENERAL);
        labelview_filter = new LabelView(inflater);
        labelview_filter.setLayoutParams(params);
        labelview_filter.setId(ID_PANEL_FILTER);
        labelview_filter.setText(resources.getString(R.string.hide_groups));
        labelview_filter.setOnClickListener(this);
        container.addView(labelview_filter.getLayout());
    }

    private LabelView lblview_cpassword = null;

    private void initChangePassword() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_FILTER);
        params.topMargin = topmargin;
        lblview_cpassword = new LabelView(inflater);
        lblview_cpassword.setLayoutParams(params);
        lblview_cpassword.setId(ID_PANEL_CHANGEPASSWORD);
        lblview_cpassword.setText(resources.getString(R.string.change_password));
        lblview_cpassword.setOnClickListener(this);
        container.addView(lblview_cpassword.getLayout());
        // The row is shown only when compareToCurrentVersion("1.5.0") returns -1 and the app's
        // changepassword flag is set. Otherwise it is GONE but still added, so the language row
        // keeps its anchor.
        if (app.compareToCurrentVersion("1.5.0") == -1 && app.changepassword) {
            lblview_cpassword.setVisibility(View.VISIBLE);
        } else {
            lblview_cpassword.setVisibility(View.GONE);
        }
    }

    private LabelView lblview_language = null;

    /**
     * Anchors below the change-password row, whether that row is shown or not.
     */
    private void initLanguages() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_CHANGEPASSWORD);
        params.topMargin = topmargin;
        lblview_language = new LabelView(inflater);
        lblview_language.setLayoutParams(params);
        lblview_language.setId(ID_PANEL_LANGUAGE);
        lblview_language.setText(resources.getString(R.string.languages));
        lblview_language.setOnClickListener(this);
        container.addView(lblview_language.getLayout());
    }

    private void initOfflineUsersPanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_LANGUAGE);
        params.topMargin = topmargin;
        switchpanel_offlineusers = new SwitchPanel(inflater);
        switchpanel_offlineusers.setLayoutParams(params);
        switchpanel_offlineusers.setId(ID_PANEL_OFFLINEUSERS);
        // The switch is first checked from the staged activity value. fillData applies the same
        // value again once the activity is created.
        switchpanel_offlineusers.setChecked(activity.new_showofflineusers);
        switchpanel_offlineusers.setText(resources.getString(R.string.show_offline_users));
        switchpanel_offlineusers.setOnClickListener(this);
        container.addView(switchpanel_offlineusers.getLayout());
    }

    private void initOfflineGroupPanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_OFFLINEUSERS);
        params.topMargin = topmargin;
        switchpanel_offlinegroup = new SwitchPanel(inflater);
        switchpanel_offlinegroup.setLayoutParams(params);
        switchpanel_offlinegroup.setId(ID_PANEL_OFFLINEGROUP);
        switchpanel_offlinegroup.setChecked(activity.new_showofflinegroup);
        switchpanel_offlinegroup.setText(resources.getString(R.string.show_offline_users_in_a_separate_group));
        switchpanel_offlinegroup.setOnClickListener(this);
        // The longer caption of this switch is allowed two lines.
        switchpanel_offlinegroup.setNumberOfLines(2);
        container.addView(switchpanel_offlinegroup.getLayout());
    }

    private void initShowMyTab() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_OFFLINEGROUP);
        params.topMargin = topmargin;
        switchpanel_my = new SwitchPanel(inflater);
        switchpanel_my.setLayoutParams(params);
        switchpanel_my.setId(ID_PANEL_SHOWMY);
        switchpanel_my.setMinimumWidth(panelsize);
        switchpanel_my.setOnClickListener(this);
        switchpanel_my.setChecked(activity.new_showmy);
        switchpanel_my.setHtmlText(resources.getString(R.string.show_my_tab));
        container.addView(switchpanel_my.getLayout());
        // The 'My' tab switch is shown only when app.displayUsersTab is set. It stays in the chain
        // either way, because the battery row anchors to it.
        if (app.displayUsersTab) {
            switchpanel_my.setVisiblity(View.VISIBLE);
        } else {
            switchpanel_my.setVisiblity(View.GONE);
        }

    }

    private LabelView lblview_batteryOptimization = null;

    private void initBatteryOptimization() {
        // The height wraps its content with panelsize as a minimum, because the caption has a
        // second, smaller status line.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_SHOWMY);
        params.topMargin = topmargin;
        lblview_batteryOptimization = new LabelView(inflater);
        lblview_batteryOptimization.setLayoutParams(params);
        lblview_batteryOptimization.setId(ID_PANEL_BATTERY);
        lblview_batteryOptimization.setOnClickListener(this);
        lblview_batteryOptimization.setMinimumHeight(panelsize);
        container.addView(lblview_batteryOptimization.getLayout());
        // The row appears only on Android 7 and above, and only then is its caption filled in.
        // onResume checks isVisible before refreshing it.
        if (general.Util.isAndroid7AndAbove()) {
            lblview_batteryOptimization.setVisibility(View.VISIBLE);
            updateBatteryOptimizationPanel();
        } else {
            lblview_batteryOptimization.setVisibility(View.GONE);
        }
    }

    private LabelView lblview_autobackupnotes = null;

    private void initAutoBackupNotes() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_BATTERY);
        params.topMargin = topmargin;
        lblview_autobackupnotes = new LabelView(inflater);
        lblview_autobackupnotes.setLayoutParams(params);
        lblview_autobackupnotes.setId(ID_PANEL_AUTOBACKUPNOTES);
        lblview_autobackupnotes.setText(resources.getString(R.string.backup_notes));
        lblview_autobackupnotes.setOnClickListener(this);
        container.addView(lblview_autobackupnotes.getLayout());
    }

    private LabelView lblViewHostIpInfo = null;

    /**
     * The Host/IP row ends the General section. The separator built in initChatGroup anchors to
     * it.
     */
    private void initHostIpInformation() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_AUTOBACKUPNOTES);
        params.topMargin = topmargin;
        lblViewHostIpInfo = new LabelView(inflater);
        lblViewHostIpInfo.setLayoutParams(params);
        lblViewHostIpInfo.setId(ID_PANEL_HOST_IP);
        lblViewHostIpInfo.setText("Host/IP");
        lblViewHostIpInfo.setOnClickListener(this);
        container.addView(lblViewHostIpInfo.getLayout());
    }

    /**
     * Adds a separator below the Host/IP row and then the bold Chat header below that separator.
     * The header's id starts the Chat section's chain.
     */
    private void initChatGroup() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, (short) resources.getDimension(R.dimen.value_1));
        params.addRule(RelativeLayout.BELOW, ID_PANEL_HOST_IP);
        params.topMargin = topmargin;
        View labelview = new View(activity);
        labelview.setLayoutParams(params);
        labelview.setId(ID_SEPARATOR_GENERAL);
        labelview.setBackgroundColor(Color.LTGRAY);
        container.addView(labelview);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_SEPARATOR_GENERAL);
        params.topMargin = topmargin;
        params.leftMargin = topmargin;
        TextView label = new TextView(activity);
        label.setLayoutParams(params);
        label.setId(ID_PANEL_CHAT);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(ContextCompat.getColor(activity, R.color.colorUtilAccent));
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setText(resources.getString(R.string.chat));
        container.addView(label);
    }

    private LabelView lblViewChatAppearance = null;

    /**
     * The first Chat row. It opens the chat appearance screen through its static start method.
     */
    private void initChatAppearance() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_CHAT);
        params.topMargin = topmargin;
        lblViewChatAppearance = new LabelView(inflater);
        lblViewChatAppearance.setLayoutParams(params);
        lblViewChatAppearance.setId(ID_PANEL_CHAT_APPEARANCE);
        lblViewChatAppearance.setText(resources.getString(R.string.chat_appearance));
        lblViewChatAppearance.setOnClickListener(this);
        container.addView(lblViewChatAppearance.getLayout());
    }

    /**
     * Tapping this row shows the confirmation box built in onCreate.
     */
    private void initClearMessagePanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_CHAT_APPEARANCE);
        params.topMargin = topmargin;
        lbl_clearmsgpanel = new LabelView(inflater);
        lbl_clearmsgpanel.setLayoutParams(params);
        lbl_clearmsgpanel.setId(ID_PANEL_CLEAR);
        lbl_clearmsgpanel.setText(resources.getString(R.string.clear_chat_messages));
        lbl_clearmsgpanel.setOnClickListener(this);
        container.addView(lbl_clearmsgpanel.getLayout());
    }

    /**
     * Opens the chat notification fragment that onCreate created and stored on the activity.
     */
    private void initNotificationSettings() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_CLEAR);
        params.topMargin = topmargin;
        lbl_chatnotify = new LabelView(inflater);
        lbl_chatnotify.setLayoutParams(params);
        lbl_chatnotify.setText(resources.getString(R.string.chat_notifications));
        lbl_chatnotify.setOnClickListener(this);
        lbl_chatnotify.setId(ID_PANEL_CHATNOTIFICATION);
        container.addView(lbl_chatnotify.getLayout());
    }


    private void initDownloadHistory() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_CHATNOTIFICATION);
        params.topMargin = topmargin;
        lblview_downloadhistory = new LabelView(inflater);
        lblview_downloadhistory.setLayoutParams(params);
        lblview_downloadhistory.setId(ID_PANEL_DOWNLOADHISTORY);
        lblview_downloadhistory.setText(resources.getString(R.string.download_chat_history));
        lblview_downloadhistory.setOnClickListener(this);
        container.addView(lblview_downloadhistory.getLayout());
    }

    private LabelView lblview_systemvibration = null;

    /**
     * The caption is not set here. updateSystemVibration writes it from the current system state
     * and also chooses the visibility.
     */
    private void initSystemVibration() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_DOWNLOADHISTORY);
        params.topMargin = topmargin;
        lblview_systemvibration = new LabelView(inflater);
        lblview_systemvibration.setLayoutParams(params);
        lblview_systemvibration.setId(ID_PANEL_SYSTEM_VIBRATION);
        lblview_systemvibration.setOnClickListener(this);
        container.addView(lblview_systemvibration.getLayout());
        updateSystemVibration();
    }

    /**
     * Ends the Chat section with a separator below the vibration row and starts the Media section
     * with its bold header.
     */
    private void initMediaGroup() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, (short) resources.getDimension(R.dimen.value_1));
        params.addRule(RelativeLayout.BELOW, ID_PANEL_SYSTEM_VIBRATION);
        params.topMargin = topmargin;
        View labelview = new View(activity);
        labelview.setLayoutParams(params);
        labelview.setId(ID_SEPARATOR_CHAT);
        labelview.setBackgroundColor(Color.LTGRAY);
        container.addView(labelview);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_SEPARATOR_CHAT);
        params.topMargin = topmargin;
        params.leftMargin = topmargin;
        TextView label = new TextView(activity);
        label.setLayoutParams(params);
        label.setId(ID_PANEL_MEDIA);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(ContextCompat.getColor(activity, R.color.colorUtilAccent));
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setText(resources.getString(R.string.media));
        container.addView(label);
    }

    /**
     * The download row is a plain RelativeLayout with a caption on the left and the current choice
     * on the right, rather than a LabelView. This is why onClick compares pnl_download itself.
     */
    private void initDownloadSettings() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_MEDIA);
        params.leftMargin = (short) resources.getDimension(R.dimen.value_10);
        params.topMargin = topmargin;
        pnl_download = new RelativeLayout(activity);
        pnl_download.setBackgroundResource(R.drawable.list_selector_holo_light);
        pnl_download.setLayoutParams(params);
        pnl_download.setId(ID_PANEL_DOWNLOAD);
        pnl_download.setOnClickListener(this);
        container.addView(pnl_download);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        TextView label = new TextView(activity);
        label.setLayoutParams(params);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(resources.getString(R.string.download_files));
        label.setTextColor(readableColor);
        pnl_download.addView(label);

        // The value text gets a fixed width of value_120 at the right edge.
        params = new LayoutParams((short) resources.getDimension(R.dimen.value_120), LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        txt_dndoption = new TextView(activity);
        txt_dndoption.setLayoutParams(params);
        txt_dndoption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt_dndoption.setGravity(Gravity.CENTER_VERTICAL);
        pnl_download.addView(txt_dndoption);

        // The ListBox is given the same adapter as the dialog in showDownloadOptions, and this
        // fragment handles its item clicks in onListItemClick.
        lstbox = new ListBox(activity, false, true);
        lstbox.setOnItemClickListener(this);
        lstbox.setListTitle(resources.getString(R.string.download_files));
        option_items = new ArrayList<String>();
        option_items.add(MANUAL);
        option_items.add(AUTOMATIC);
        option_items.add(WIFION);
        // The adapter starts with dbAdapter.downloadsettings selected. For example, a stored 2
        // highlights the third entry and shows the localized "Only On Wifi" text.
        adapter = new SingleChoiceAdapter(activity, option_items, dbAdapter.downloadsettings);
        lstbox.setListAdapter(adapter);
        // The staged value starts as the stored one, so onDestroy writes nothing unless the user
        // picks another option.
        activity.new_download = Download.from(dbAdapter.downloadsettings);
        setDownloadText(option_items.get(dbAdapter.downloadsettings));
        // When the app does not auto-download files, the row is hidden. It stays in the chain, so
        // the photo switch keeps its anchor.
        if (app.doNotAutoDownloadFiles()) {
            pnl_download.setVisibility(View.GONE);
        }
    }

    private void initShowPictureToPhotos() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_DOWNLOAD);
        params.topMargin = topmargin;
        SwitchPanel switchPanel = new SwitchPanel(inflater);
        switchPanel.setLayoutParams(params);
        switchPanel.setId(ID_PANEL_PHOTO_VISIBILITY);
        switchPanel.setText("Show Picture in Photos");
        switchPanel.setChecked(app.pictureInPhotos());
        // A tap applies the change at once and does not wait for onDestroy. A loading view covers
        // the screen while a background thread removes or adds the no-media marker in the received
        // folder.
        switchPanel.setOnClickListener(view -> {
            // The checked state is read on the main thread before the thread starts. The worker
            // then uses this captured value.
            boolean show = switchPanel.isChecked();
            activity.newShowPictureInPhotos = show;
            showLoadingAlertView();
            new Thread() {
                @Override
                public void run() {
                    if (show) {
                        app.removeNoMediaFromReceivedFolder();
                    } else {
                        app.addNoMediaFileToReceivedFolder();
                    }

                    // Dismissal is posted back to the main thread, because the loading view is a
                    // UI object.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingAlertView();
                        }
                    });
                }
            }.start();

        });
        container.addView(switchPanel.getLayout());
        // The switch is added and then set to GONE at once. Its id still anchors the compress
        // switch below it.
        switchPanel.getLayout().setVisibility(View.GONE);
    }

    /**
     * The staged compress value is saved to the database in onDestroy only if it differs from the
     * stored one.
     */
    private void initCompressSettingsPanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_PHOTO_VISIBILITY);
        params.topMargin = topmargin;
        switchpanel_compress = new SwitchPanel(inflater);
        switchpanel_compress.setLayoutParams(params);
        switchpanel_compress.setId(ID_PANEL_COMPRESS);
        switchpanel_compress.setOnClickListener(this);
        switchpanel_compress.setChecked(activity.new_compress);
        switchpanel_compress.setText(resources.getString(R.string.compress_photo_to_send));
        container.addView(switchpanel_compress.getLayout());
    }

    private void initAutoDeleteDownloadFiles() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_COMPRESS);
        params.topMargin = topmargin;
        lblViewAutoDeleteFiles = new LabelView(inflater);
        lblViewAutoDeleteFiles.setLayoutParams(params);
        lblViewAutoDeleteFiles.setId(ID_PANEL_AUTO_DELETE_FILES);
        // Uses its own click lambda and does not go through onClick. The caption is written later
        // by fillData from the saved preference.
        lblViewAutoDeleteFiles.setOnClickListener(view -> {
            showDeleteOptions();
        });
        container.addView(lblViewAutoDeleteFiles.getLayout());
    }

    private LabelView lblview_audio = null;
    private ViewSwitcher switcher = null;
    private LabelView labelview_personalmsg = null;
    private OMEditBox edittext_personalmsg = null;
    private LabelView labelview_filter = null;
    private Fragment_Filter fragment_filter = null;
    private LabelView lbl_clearmsgpanel = null;
    /**
     * Compared by identity in onClick. It is the clickable container of the download row.
     */
    private RelativeLayout pnl_download = null;
    private TextView txt_dndoption = null;
    /**
     * The index in this list is the download setting value (0 manual, 1 always, 2 only on Wi-Fi),
     * and Download.from uses the same index.
     */
    private ArrayList<String> option_items = null;
    private ListBox lstbox = null;
    private SingleChoiceAdapter adapter = null;
    private LabelView lbl_chatnotify = null;
    private LabelView lblview_downloadhistory = null;
    private LabelView lblViewAutoDeleteFiles;

    /**
     * The last row in the chain, anchored below the auto-delete row. It opens the audio settings
     * fragment through onClick.
     */
    private void initVoiceCall() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_AUTO_DELETE_FILES);
        params.topMargin = topmargin;
        lblview_audio = new LabelView(inflater);
        lblview_audio.setLayoutParams(params);
        lblview_audio.setId(ID_PANEL_VOICECALL);
        lblview_audio.setText(resources.getString(R.string.voice_call));
        lblview_audio.setOnClickListener(this);
        container.addView(lblview_audio.getLayout());
    }

    private void initCrashLogPanel() {
        View separator = createSeparator(ID_PANEL_VOICECALL, ID_SEPARATOR_CRASH_LOG);
        container.addView(separator);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, panelsize);
        params.addRule(RelativeLayout.BELOW, ID_SEPARATOR_CRASH_LOG);
        params.topMargin = topmargin;
        LabelView panelCrashLog = new LabelView(inflater);
        panelCrashLog.setLayoutParams(params);
        panelCrashLog.setId(ID_PANEL_CRASH_LOG);
        panelCrashLog.setText("Send Crash Log");
        panelCrashLog.setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The intent does not have a URI, so declare the "text/plain"
            // MIME type
            emailIntent.setType("text/plain");

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            String emailAddress = "support@mail.example";
            String emailSubject = "Crash Log";

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress}); // recipients
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            File file = app.getCashLogFile();

            Uri uri = FileUtil.fileUri(app, file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        });

        container.addView(panelCrashLog.getLayout());
    }

    private void initPersonalMessagePanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_VIBRATE);
        params.topMargin = topmargin;
        switcher = new ViewSwitcher(activity);
        switcher.setLayoutParams(params);
        switcher.setId(ID_PANEL_PERSONALMESSAGE);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelview_personalmsg = new LabelView(inflater);
        labelview_personalmsg.setLayoutParams(params);
        labelview_personalmsg.setMinimumHeight(panelsize);
        labelview_personalmsg.setText("Personal message");
        labelview_personalmsg.setOnClickListener(this);
        switcher.addView(labelview_personalmsg.getLayout());

        edittext_personalmsg = new OMEditBox(activity);
        edittext_personalmsg.setLayoutParams(params);
        edittext_personalmsg.setSingleLine(true);
        edittext_personalmsg.setHint("Enter personal message");
        edittext_personalmsg.setOnBackKeyListener(this);
        edittext_personalmsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                personalMessage();
                return false;
            }
        });
        switcher.addView(edittext_personalmsg);
    }

    private void initConnectionPanel() {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ID_PANEL_COMPRESS);
        params.topMargin = topmargin;
        switchpanel_connection = new SwitchPanel(inflater);
        switchpanel_connection.setLayoutParams(params);
        switchpanel_connection.setId(ID_PANEL_CONNECTION);
        switchpanel_connection.setMinimumWidth(panelsize);
        switchpanel_connection.setOnClickListener(this);
        switchpanel_connection.setChecked(activity.new_preventautodisconnect);
        switchpanel_connection
                .setHtmlText("Prevent auto disconnect" + "<br/>"
                        + "<small><font color='#808080'>This will increase battery usage</font></small>");
        container.addView(switchpanel_connection.getLayout());
    }

}
