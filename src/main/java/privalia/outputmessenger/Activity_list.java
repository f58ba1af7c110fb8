/*
 * Hosts the app's main screen. A ViewSwitcher flips between a launcher panel (the login form or a
 * loading indicator) and the contact list. A bottom tab bar swaps module fragments into
 * container_list and, on tablets, into a right-hand pane in chat_container. onCreate wires the
 * views, the tabs and a broadcast receiver; onPostCreate then reads the stored host and username
 * and the status of the SigninProcess kept on the application object, and chooses the login form,
 * the loader or the list. After that, intent actions received by Broadcast_Service drive the
 * screen: login results, user-loading progress, service bind and unbind requests, tab resets and
 * tab badges. The class also works on fields it assigns but does not declare, among them app,
 * manager, transaction, fragment_chat, fragment_userinfo, chatservice and intent_service.
 */
package privalia.outputmessenger;

import adapters.UserInfoAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.LocusId;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.content.LocusIdCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;
import callbacks.MenuCallback;
import callbacks.NotesCallback;

import chats.GroupChat;

import com.privalia.outputdesklib.Fragment_Detail;
import com.privalia.outputdesklib.Fragment_OutputDesk;
import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdrive.ActivityOutputDrive;
import com.privalia.outputdrive.FragmentOutputDrive;
import com.privalia.outputtaskkotlinlib.ActivityOutputTask;
import com.privalia.outputtaskkotlinlib.Fragment_OutputTask;
import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.callbacks.OutputTaskCallback;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.AccessStorageApi;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.Util;

import config.OutputWallConfig;

import database.DataBaseAdapter;

import dialogbox.MessageBox;

import encutil.EncUtil;

import general.LocaleHelper;
import general.NotificationHelper;
import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.HashSet;

import location.LocationTracker;

import notification.OutputNotification;

import permission.AppPermission;

import pushtimer.PushTimer;

import privalia.bottomnavigationbar.AHBottomNavigation;
import privalia.bottomnavigationbar.AHBottomNavigationItem;
import privalia.bottomnavigationbar.notification.AHNotification;

import userinterface.OMAutoCompleteTextView;
import userinterface.OMEditBox;

import xmpp.MyInfo;
import xmpp.OutputMessengerChatService;
import xmpp.RoomAvatar;
import xmpp.SigninProcess;

/**
 * Fragments, the bottom bar, the login edit boxes and the desk, task and notes modules all report
 * back through the interfaces listed here. So most of the public methods below are entry points
 * called from outside this class rather than steps of its own lifecycle.
 */
public class Activity_list  extends ParentActivity implements ActivityListener, MenuCallback, View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, OMEditBox.BackKeyListener, AHBottomNavigation.OnTabSelectedListener, NotesCallback, ActivityCallback, OutputTaskCallback, BaseActivity.OnApplyKeyboardInsetsListener {

    /**
     * Title of the overflow tab that addAllTab adds when more than five tabs are built.
     * onTabSelected picks tabs by comparing titles, so this text must not equal any of the
     * localized module tab titles.
     */
    private final String BOTTOM_TAB_MORE = "More";

    private Resources resources = null;
    private DataBaseAdapter dbAdapter = null;
    /**
     * Created while the activity is constructed on the main thread, so every postDelayed below
     * runs its UI work on the main looper.
     */
    private Handler handler = new Handler();

    /**
     * The launcher child of viewswitcher, holding the login form and the loader. The show helpers
     * compare it with getCurrentView to learn which of the two children is on screen.
     */
    private RelativeLayout layout_indicator = null; // User indicator layout
    private ViewSwitcher viewswitcher = null;
    /**
     * Restored by the tag "LIST" after recreation, or created in onCreate. Many paths call into it
     * directly (back key, search panel, network state, calendar icon), so it must never be left
     * null.
     */
    private Fragment_list fragment_list =null;
    private Fragment_MailView fragment_mailcontentview = null;

    /**
     * Created only on tablets. The same bundle is reused for every user-info and mail request, so
     * keys put by earlier calls stay in it.
     */
    private Bundle bundle_extra =null;
    /**
     * The launch intent. replaceWithChatView writes the chosen jabberid into it as an extra.
     */
    private Intent extra = null;
    private ImageView img_profile = null;
    private Bitmap bmp_my = null;
    /**
     * Icon drawn at the right edge of the host field. onTouch uses its bounds width to tell a tap
     * on the icon from a tap on the text.
     */
    private Drawable drawable_right = null;

    private AccountManager aManager = null;
    /**
     * The context as it was before LocaleHelper wrapped it in attachBaseContext. It is handed to
     * the HTML notes fragment.
     */
    private Context myBaseContext = null;
    /**
     * A result of RESULT_CANCELED for this request code finishes the activity; see
     * onActivityResult.
     */
    protected final short REQUESTCODE_LOGIN = 3;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so broadcasts are handled
     * for the whole life of the activity.
     */
    private Broadcast_Service broadcast_service = null;

    private final short ID_MENU_SIGNOUT = 1;
    private final short ID_MENU_EXIT = 2;
    private final short ID_MENU_SETTINGS = 3;
    private final short ID_MENU_ABOUT = 4;
    private final short ID_MENU_ANNOUNCEMENT = 5;
    private final short ID_MENU_MYPROFILE = 6;

    // Login screen stuffs
    private ViewSwitcher vSwitcher = null;
    /**
     * The login child of vSwitcher is loginviewparent on tablets and loginview on phones.
     * showLoginView and showLoaderView branch on isTablet to pick the matching one.
     * loginviewparent is assigned only on tablets.
     */
    private LinearLayout loginviewparent = null;
    private RelativeLayout loginview = null;

    private OMEditBox editbox_username = null;
    private OMEditBox editbox_password = null;
    /**
     * Accepts one or more hosts separated by ';', each optionally followed by ':port'. validate
     * parses it in that form before sign-in.
     */
    private OMAutoCompleteTextView editbox_host = null;
    /**
     * Drop-down suggestions for the host field. fillData refills it from the hosts the application
     * has saved.
     */
    private ArrayAdapter<String> arrayadapter = null;

    /**
     * Branding views at the foot of the launcher panel. hideBottombar hides them while a login
     * field is being typed in, and showBottombar brings them back.
     */
    private ImageView img_cow = null;
    private ImageView img_green = null;
    private ImageView img_logo = null;
    private TextView txtview_site = null;

    private CheckBox cbox = null;
    private Button button_signin = null;

    private AHBottomNavigation bottomNavigation = null;
    /**
     * Titles of the tabs moved into the More popup. It is built only when addAllTab ends up with
     * more than five tabs, which is also the only case in which the More tab exists to open the
     * popup.
     */
    private ArrayList<String> listBottomPopup = null;

    private Fragment_Wall fragmentWall = null;
    private Fragment_Notes fragmentNotes = null;
    /**
     * Set only when the notes tab is selected on a tablet. On tablets showNotes relies on it
     * having been set that way.
     */
    private Fragment_HtmlNotes fragment_notesView = null;
    /**
     * Looked up again by tag on every onActivityResult call and later used by deskClose, so it
     * refers to whatever ticket-detail fragment existed at the last result.
     */
    private Fragment_Detail fragment_deskTicketdetail = null;

    /**
     * Tablet-only views that setTabletViewVisibility shows or hides together with the right-hand
     * pane.
     */
    private View view_separator = null;
    private View view_chatcontainer = null;

    private TextView txtview_forgotpassword = null;

    /**
     * On connect, keeps the service returned by the binder and hands it to the chat and user-info
     * fragments. This class sets fragment_chat only on tablets, where fragment_userinfo is created
     * as well.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatservice = ((OutputMessengerChatService.ServiceBinder) service).getService();
            if (fragment_chat != null) {
                ((Fragment_Chat) fragment_chat).setChatService(chatservice);
                fragment_userinfo.setChatService(chatservice);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, code that reads chatservice (the avatar and personal-message
            // broadcasts, getChatService) gets null until the next bind succeeds.
            chatservice = null;
        }
    };

    public Activity_list(){
    }

    /**
     * Keeps the raw base context before LocaleHelper wraps it. The wrapped context goes to super,
     * so resources resolve in the app's chosen locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        myBaseContext = base;
        base = LocaleHelper.onAttach(base);
        super.attachBaseContext(base);
    }

    /**
     * Builds the screen once: tabs, the list fragment, the tablet panes, the login widgets and the
     * broadcast receiver. Whether the login form or the list is shown is decided later, in
     * onPostCreate, after this setup is done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        app = MyApplication.appInstance;
        resources = getResources();
        manager = getSupportFragmentManager();
        dbAdapter = app.getDataBaseAdapter();
        extra  = getIntent();
        aManager = AccountManager.get(this);

        // The keyboard-insets callback is installed only on tablets; onApplyKeyboardInsets returns
        // false.
        if(app.isTablet){
            setOnApplyKeyboardInsetsListener(this);
        }
        setContentView(R.layout.list);

        viewswitcher = findViewById(R.id.list_messenger_viewswitcher);
        layout_indicator = viewswitcher.findViewById(R.id.loading_users);
        attachKeyboardListeners(viewswitcher);

        bottomNavigation = findViewById(R.id.list_bottomnavigation);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        addAllTab();

        // With night mode on Android 15 and above, the tab bar background is transparent;
        // otherwise it uses the themed tab background color.
        if (app.isNightMode() && Util.isAndroid15AndAbove()) {
            bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
        } else {
            bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(this, R.color.bottomtab_backgroundcolor));
        }
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.bottomtab_accentcolor));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(this, R.color.bottomtab_inactivecolor));
        bottomNavigation.setBehaviorTranslationEnabled(true);
        bottomNavigation.setOnTabSelectedListener(this);

        // A fragment restored by the FragmentManager after recreation is reused. A new one is
        // committed, and executePendingTransactions attaches it before onPostCreate and the tab
        // code call methods on it.
        fragment_list = (Fragment_list) manager.findFragmentByTag("LIST");
        if(fragment_list==null){
            fragment_list = new Fragment_list();
            transaction=manager.beginTransaction();
            transaction.replace(R.id.container_list, fragment_list, "LIST");
            transaction.commit();
            manager.executePendingTransactions();
        }

        if(app.isTablet){
            view_separator = findViewById(R.id.list_separator);
            view_chatcontainer = findViewById(R.id.chat_container);

            // Only reused or instantiated here, not added. It is later shown through showUserInfo
            // and receives the chat service in mConnection.
            fragment_userinfo = (Fragment_UserInfo)manager.findFragmentByTag("PROFILE");
            if(fragment_userinfo ==null){
                fragment_userinfo = new Fragment_UserInfo();
            }
            // Phones leave loginviewparent null, which is why the view-switching helpers branch on
            // isTablet.
            loginviewparent = layout_indicator.findViewById(R.id.launcher_loginviewcontainer);
        }

        vSwitcher = layout_indicator.findViewById(R.id.launcher_switcher);
        loginview = vSwitcher.findViewById(R.id.launcher_loginview);
        img_profile = layout_indicator.findViewById(R.id.circlelogo);
        button_signin = layout_indicator.findViewById(R.id.launcher_signin);
        button_signin.setText(resources.getString(R.string.signin));
        button_signin.setBackgroundResource(R.drawable.btn_default_holo_light);
        button_signin.setOnClickListener(this);

        img_cow = layout_indicator.findViewById(R.id.cow);
        img_green = layout_indicator.findViewById(R.id.launcher_bottombar);

        img_logo = layout_indicator.findViewById(R.id.logoicon);
        txtview_site = layout_indicator.findViewById(R.id.launcher_site);
        txtview_site.setOnClickListener(this);

        txtview_forgotpassword = findViewById(R.id.launcher_forgotpassword);
        txtview_forgotpassword.setOnClickListener(this);
        txtview_forgotpassword.setVisibility(View.GONE);

        editbox_host = layout_indicator.findViewById(R.id.launcher_host);
        editbox_host.setSingleLine(true);

        editbox_username = layout_indicator.findViewById(R.id.launcher_username);
        editbox_username.setSingleLine(true);
        editbox_username.setOnBackKeyListener(this);
        editbox_username.setOnTouchListener(this);

        editbox_password = layout_indicator.findViewById(R.id.launcher_password);
        editbox_password.setOnBackKeyListener(this);
        editbox_password.setOnTouchListener(this);

        // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size
        // is set first. The same bounds width later defines the tappable area in onTouch.
        drawable_right = resources.getDrawable(R.drawable.icon_about);
        drawable_right.setBounds(0,0 ,drawable_right.getIntrinsicWidth(), drawable_right.getIntrinsicHeight());
        editbox_host.setCompoundDrawables(null, null, drawable_right, null);
        editbox_host.setOnTouchListener(this);
        editbox_host.setOnBackkeyListener(this);
        // Any editor action (such as Done or Next) brings the branding views back. Returning false
        // lets the default IME handling still run.
        editbox_host.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                showBottombar();
                return false;
            }
        });

        arrayadapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        editbox_host.setAdapter(arrayadapter);

        cbox = (CheckBox)layout_indicator.findViewById(R.id.launcher_checkbox);
        cbox.setOnCheckedChangeListener(this);

        // Used by _bindService every time a bind is requested.
        intent_service = new Intent(this, OutputMessengerChatService.class);

        // Each action here has a matching branch in Broadcast_Service.onReceive. An action handled
        // there but not added here is never delivered to it.
        IntentFilter myIntentFilter=new IntentFilter();
        myIntentFilter.addAction("bind_service");
        myIntentFilter.addAction("unbind_service");
        myIntentFilter.addAction("USER LOADED");
        myIntentFilter.addAction("User Loading");
        myIntentFilter.addAction("AvatarChanged");
        myIntentFilter.addAction("AvatarClear");
        myIntentFilter.addAction("Launch Login");
        myIntentFilter.addAction("Personal Message");
        myIntentFilter.addAction("CloseActivity");
        myIntentFilter.addAction("LoginScreen_Authenticate");
        myIntentFilter.addAction("Account Validation");
        myIntentFilter.addAction("ShowBottomNavigationbar");
        myIntentFilter.addAction("HideBottomNavigationbar");
        myIntentFilter.addAction("ResetBottomTabs");
        myIntentFilter.addAction("desk_bradcast_notify_desk_unread");
        myIntentFilter.addAction("task_broadcast_opentask_chat");
        myIntentFilter.addAction("TwoWayErrorMsg");
        myIntentFilter.addAction("OpenEmailOTP");
        myIntentFilter.addAction("ClearPassWord");
        myIntentFilter.addAction("oum_broadcast_test");

        broadcast_service = new Broadcast_Service();
        app.registerMyReceiver(this, broadcast_service, myIntentFilter);


        if(app.isTablet){
            fragment_chat = (Fragment_Chat) manager.findFragmentByTag("CHAT");
            if(fragment_chat == null){
                fragment_chat = new Fragment_Chat();
            }
            fragment_mailcontentview = (Fragment_MailView) manager.findFragmentByTag("MAIL");
            if(fragment_mailcontentview == null){
                fragment_mailcontentview = new Fragment_MailView();
            }

            // A launch intent carrying a mail id starts the tablet right pane on the mail view;
            // any other intent starts it on the chat view. After recreation the restored pane is
            // kept.
            if(savedInstanceState == null && extra.hasExtra("privalia.outputmessenger.mailid")){
                transaction = manager.beginTransaction();
                transaction.add(R.id.chat_container, fragment_mailcontentview, "MAIL");
                transaction.commit();
            }else if(savedInstanceState == null){
                transaction = manager.beginTransaction();
                transaction.add(R.id.chat_container, fragment_chat, "CHAT");
                transaction.commit();
            }

            // Only tablets get this bundle. open and replaceWithChatView use it only in their
            // tablet branches.
            bundle_extra = new Bundle();
        }

        // Entering the main screen clears pending push notifications, stops the push timer and
        // cancels the idle timer.
        app.clearPushNotificaiton();
        PushTimer.stop(app);
        app.cancelIdleTimer();

        UserFormatUtils.getInstance().reloadColors(this);
        RoomAvatar.getSharedInstance().resetDefaultAvatar(getResources());

        // Sets the theme that ActivityUtil uses for the dialogs it shows.
        ActivityUtil.setDialogThemeId(R.style.AlertDialogAppCompatTheme);
    }

    /**
     * With a stored host and username and no sign-out flag, the shared SigninProcess decides the
     * view. None yet: show the list and start signing in. FINISHED or FAILED: flip the switcher,
     * bind the service, re-enable reconnection and refresh the network state. RUNNING: show the
     * loader. Without stored credentials, the login form is filled instead. A process in any other
     * status, such as INTERRUPT, matches no branch and the layout is left as inflated.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(!dbAdapter.host.equalsIgnoreCase("") && !dbAdapter.username.equalsIgnoreCase("") && !dbAdapter.isSignedOut()){
            if(app.process_signin==null){
                showUserList();
                app.signIn();
            }else if(app.process_signin.getStatus()==SigninProcess.SigninStatus.FINISHED || app.process_signin.getStatus()==SigninProcess.SigninStatus.FAILED){
                viewswitcher.showNext();
                _bindService();
                enableReconnection();
                fragment_list.updateNetworkState();
            }else if(app.process_signin.getStatus()==SigninProcess.SigninStatus.RUNNING){
                showLoaderView();
                setProfileImage();
                enableReconnection();
            }
        }else{
            fillData();
            forgotPasswordVisiblity();
        }

        // Runs on every creation, so permissions are rechecked and location tracking restarts each
        // time the activity is rebuilt.
        AppPermission.checkAllPermission(this);
        LocationTracker.start(this);

        // After a 500 ms delay, shows a one-time startup alert saved in preferences, then removes
        // the key so the alert never shows twice. Sign-out notifications are cleared in the same
        // step.
        handler.postDelayed(() -> {
            String startupAlert = app.valueForKeyFromPreference("pref_startup_alert", "");
            if(!startupAlert.isEmpty()){
                ActivityUtil.showDialog(this, startupAlert, resources.getString(R.string.info));
                app.removeValueFromPreference("pref_startup_alert");
            }

            OutputNotification.getInstance().clearSignOut();

        }, 500);
     }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Marks the app as in the foreground while this screen is resumed; onPause clears the
        // flag.
        app.setApplicationOpen(true);
        // Opens a chat that was selected while the activity was away, for example from a
        // notification.
        openChat();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.setApplicationOpen(false);
        // Restores the branding views that were hidden while a login field had focus.
        showBottombar();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back is offered in turn to the search panel, then to the visible notes, desk detail, desk,
     * calendar, task and drive fragments. The first one whose handler returns false has consumed
     * it, and the method returns false. If none does, back on any tab but the first switches to
     * tab 0. Only keys that reach the end start the app timer and return true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown runs for every key before any of the checks below, whichever branch is
        // taken later.
        super.onKeyDown(keyCode, event);
        if (keyCode==KeyEvent.KEYCODE_BACK){
            if(fragment_list.isSearchVisible()){
                fragment_list.hideSearchPanel();
                return false;
            }

            Fragment_Notes fragmentNotes = (Fragment_Notes) manager.findFragmentByTag("OUMNOTES");
            if(fragmentNotes != null && fragmentNotes.isVisible()){
                if(!fragmentNotes.backKeypressed()){
                    return false;
                }
            }

            Fragment_Detail fragmentdetail = (Fragment_Detail) manager.findFragmentByTag("Oum_OutputDesk_TicketDetail");
            if(fragmentdetail != null && fragmentdetail.isVisible()){
                if(!fragmentdetail.fragmentKeyDown(keyCode, event)){
                    return false;
                }
            }

            Fragment_OutputDesk fragmentOutputDesk = (Fragment_OutputDesk) manager.findFragmentByTag("Oum_OutputDesk");
            if(fragmentOutputDesk != null && fragmentOutputDesk.isVisible()){
                if(!fragmentOutputDesk.fragmentKeyDown(keyCode, event)){
                    return false;
                }
            }

            FragmentCalendar fragmentCalendar = (FragmentCalendar)manager.findFragmentByTag("OUM_TAG_CALENDAR");
            if(fragmentCalendar != null && fragmentCalendar.isVisible()){
                if(!fragmentCalendar.fragmentKeyDown(keyCode, event))
                {
                    return false;
                }
            }

            Fragment_OutputTask fragment_outputTask = (Fragment_OutputTask)manager.findFragmentByTag("Oum_OutputTask");
            if(fragment_outputTask != null && fragment_outputTask.isVisible()){
                if(!fragment_outputTask.fragmentKeyDown(keyCode, event))
                {
                    return false;
                }
            }

            FragmentOutputDrive fragment_OutputDrive = (FragmentOutputDrive) manager.findFragmentByTag("OUM_DRIVE");
            if(fragment_OutputDrive != null && fragment_OutputDrive.isVisible()){
                if(!fragment_OutputDrive.fragmentKeyDown(keyCode, event))
                {
                    return false;
                }
            }

            // Location tracking stops once no fragment has claimed the back key, even when the key
            // only leads back to the first tab.
            LocationTracker.stop();
            if (bottomNavigation.getCurrentItem() != 0) {
                bottomNavigation.setCurrentItem(0);
                return false;
            }
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            return false;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            // Volume keys return whatever super.onKeyUp reports for them, and skip the timer
            // restart below.
            return super.onKeyUp(keyCode, event);
        }

        app.startTimer();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the login form inside the launcher panel rather than starting another activity. The
     * switcher steps must run in this order so that the form is the visible child.
     */
    private void launchLoginActivity(){
        showLoginView();
        showLauncherView();
        showBottombar();
    }

    /**
     * Shows msg in an information dialog with a single OK button.
     */
    private void showErrorMsg(String msg){
        String info = resources.getString(R.string.info);
        String ok = resources.getString(R.string.ok);
        ActivityUtil.showDialog(this, msg,info, ok);
    }

    /**
     * Starts the e-mail one-time-code screen for the address sent in the OpenEmailOTP broadcast.
     */
    private void openEmailOtp(String email){
        ActivityEmailOTP.open(this, email);
    }

    private void clearPasswordFromEditText(){
        editbox_password.setText("");
    }

    /**
     * Unbinding is wrapped in a try block, so destroying an activity that never bound the service
     * does not throw. The receiver registered in onCreate is removed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _unbindService();
        this.unregisterReceiver(broadcast_service);
    }

    /**
     * Runs after the default back handling. It clears the selected file path and the thumbnail
     * cache and, on tablets with an active chat member, resets the chat pane.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        app.clearSelectedPath();
        app.clearAllThumbnailCache();
        if(app.isTablet){
            if(!app.getActiveMemeber().isEmpty()){
                ((Fragment_Chat)fragment_chat).clearActiveChat();
            }
        }
    }

    /**
     * The ticket-detail fragment is fetched by tag before the request codes are checked. The 505,
     * 502 and 503 branches hand it attachments: a file collection, a single file built from the
     * returned Uri, or a collection to send.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment_deskTicketdetail = (Fragment_Detail) manager.findFragmentByTag("Oum_OutputDesk_TicketDetail");
        // Cancelling the login request closes the whole activity.
        if(requestCode==REQUESTCODE_LOGIN){
            if(resultCode==RESULT_CANCELED){
                finish();
            }
        }else if(requestCode == 505 && resultCode==RESULT_OK && data!=null){
            fragment_deskTicketdetail.refreshEmailAttachment(Fragment_Detail.getFileCollection(data));
        } else if (requestCode == 502 && resultCode == RESULT_OK) {
            if(data != null){
                if(data.getData()!=null) { //Single File
                    DeskFile file = new DeskFile(AccessStorageApi.getPath(this, data.getData()));
                    fragment_deskTicketdetail.refreshEmailAttachment(file);
                }
            }
        } else if (requestCode == 503 && resultCode == RESULT_OK) {
            if(data != null){
                fragment_deskTicketdetail.sendAttachment(Fragment_Detail.getFileCollection(data));
            }
        }
    }

    /**
     * The process is stored on the application object, so its status survives recreation of this
     * activity and is read by onPostCreate and onClick.
     */
    private void signin() {
        app.process_signin = new SigninProcess(this, editbox_host.getText().toString().trim(), editbox_username.getText().toString().trim(), editbox_password.getText().toString().trim());
        app.process_signin.execute();
    }

    /**
     * Rejects an empty host, username or password, and any host entry whose port part does not
     * parse. For example, "h1:5222; h2" splits into "h1:5222" and "h2". The first has two parts
     * and 5222 parses; the second has one part and is skipped. "h1:abc" throws
     * NumberFormatException and shows the invalid-port toast. Entries with more than one colon
     * split into three or more parts and are not checked.
     */
    private boolean validate(){
        if(editbox_host.getText().toString().equalsIgnoreCase("")){
            showToast(resources.getString(R.string.host_ip_is_empty));
            return false;
        }

        try{
            String[] espl = editbox_host.getText().toString().trim().split(";");
            for (int i = 0; i < espl.length; i++) {
                String[] spl = espl[i].trim().split(":");
                if(spl.length == 2){
                    Integer.parseInt(spl[1].trim());
                }
            }
        }catch (NumberFormatException e) {
            showToast(resources.getString(R.string.invalid_port_number));
            return false;
        }

        if(editbox_username.getText().toString().equalsIgnoreCase("")){
            showToast(resources.getString(R.string.user_name_is_empty));
            return false;
        }

        if(editbox_password.getText().toString().equalsIgnoreCase("")){
            showToast(resources.getString(R.string.password_is_empty));
            return false;
        }

        return true;
    }

    /**
     * All validation and login messages go through here as centered toasts.
     */
    private void showToast(String msg) {
        ActivityUtil.showToastMessageAsCenter(this, msg);
    }

    /**
     * Refreshes the login form from stored settings: profile image, host suggestions, then the
     * host, username and password fields from dbAdapter.
     */
    private void fillData(){
        setProfileImage();
        arrayadapter.clear();
        arrayadapter.addAll(app.getHosts());
        arrayadapter.notifyDataSetChanged();
        editbox_host.setText(dbAdapter.host);
        editbox_username.setText(dbAdapter.username);
        editbox_password.setText(dbAdapter.password);
    }

    /**
     * The database update runs on a new thread. With an access token the stored password is
     * blanked; without one, the typed password is encrypted with EncUtil before it is written. The
     * host is saved to history and the loader is shown on the calling thread right away, without
     * waiting for that thread.
     */
    private void saveLoginInfo(){
        new Thread(){
            @Override
            public void run(){
                dbAdapter.host = editbox_host.getText().toString().trim();
                dbAdapter.username = editbox_username.getText().toString().trim();

                if (!app.isAccessTokenEmpty()){
                    dbAdapter.password = "";
                }else{
                    dbAdapter.password = editbox_password.getText().toString().trim();
                    dbAdapter.password = EncUtil.encryptString(dbAdapter.password);
                }
                // Save login data
                ContentValues cv = new ContentValues();
                cv.put("host", dbAdapter.host);
                cv.put("username", dbAdapter.username);
                cv.put("password", dbAdapter.password);
                dbAdapter.updatesettings(cv);
            }
        }.start();
        app.saveHostIP(editbox_host.getText().toString().trim());
        showLoaderView();
    }

    /**
     * vSwitcher has two children, so showNext toggles between them. It is called only when the
     * login child is not the current view, which makes repeated calls harmless.
     */
    private void showLoginView(){
        fillData();
        if(app.isTablet){
            if(loginviewparent != vSwitcher.getCurrentView()){
                vSwitcher.showNext();
            }
        }else{
            if(loginview != vSwitcher.getCurrentView()){
                vSwitcher.showNext();
            }
        }
    }

    /**
     * Mirror of showLoginView: switches away from the login child only when it is showing, so the
     * loader stays put on repeated calls.
     */
    private void showLoaderView(){
        if(app.isTablet){
            if(loginviewparent == vSwitcher.getCurrentView()){
                vSwitcher.showNext();
            }
        }else{
            if(loginview == vSwitcher.getCurrentView()){
                vSwitcher.showNext();
            }
        }
    }

    /**
     * Brings the launcher panel to the front of the outer switcher, and does nothing if it is
     * already there.
     */
    private void showLauncherView(){
        if(layout_indicator != viewswitcher.getCurrentView()){
            viewswitcher.showNext();
        }
    }

    /**
     * Switches the outer switcher from the launcher panel to the list, and does nothing when the
     * list is already shown.
     */
    private void showUserList(){
        if(viewswitcher.getCurrentView()==layout_indicator){
            viewswitcher.showNext();
        }
    }

    /**
     * Uses the cached avatar for the user's own jabberid. If it is the same object as the common
     * avatar, or if anything throws (a null cache result fails on getHeight), the large default
     * icon is used. An avatar shorter than CROPSIZE is scaled up to CROPSIZE by CROPSIZE.
     */
    private void setProfileImage(){
        try {
            bmp_my = app.getBitmapFromMemCache(dbAdapter.myjabberid);
            if (bmp_my==app.getCommonAvatar()){
                bmp_my = BitmapFactory.decodeResource(resources, R.drawable.icon_man_large);
            }else{
                if(bmp_my.getHeight()<MyApplication.CROPSIZE){
                    bmp_my = UserInfoAdapter.getResizedBitmap(bmp_my, MyApplication.CROPSIZE, MyApplication.CROPSIZE);
                }
            }
        } catch (Exception e) {
            bmp_my = BitmapFactory.decodeResource(resources, R.drawable.icon_man_large);
        }

        img_profile.setImageBitmap(bmp_my);
    }

    /**
     * When no app can handle ACTION_VIEW, a dialog shows a bold tagline and the URL, linkified so
     * it can still be tapped or copied.
     */
    private void openBrowser(String url){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }catch (ActivityNotFoundException e) {
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append("Secure & Private Instant Messenger for Team Communication.", new StyleSpan(android.graphics.Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.append("\n\n" + url);
            Linkify.addLinks(str, Linkify.WEB_URLS);
            String info = resources.getString(R.string.info);
            ActivityUtil.showDialog(this, str, info);
        }
    }

    /**
     * Despite the name, this does not touch the bottom navigation; it re-shows the branding views
     * of the launcher panel.
     */
    private void showBottombar() {
        img_cow.setVisibility(View.VISIBLE);
        img_green.setVisibility(View.VISIBLE);
        img_logo.setVisibility(View.VISIBLE);
        txtview_site.setVisibility(View.VISIBLE);
        forgotPasswordVisiblity();
    }

    private void forgotPasswordVisiblity(){
    }

    /**
     * Called when a login field is touched, so the form has room above the keyboard.
     */
    private void hideBottombar() {
        img_cow.setVisibility(View.GONE);
        img_green.setVisibility(View.GONE);
        img_logo.setVisibility(View.GONE);
        txtview_site.setVisibility(View.GONE);
        txtview_forgotpassword.setVisibility(View.GONE);
    }

    /**
     * Account checks run on a worker thread; createAccount switches back to the UI thread to start
     * its activity.
     */
    private void syncAccount() {
        new Thread(){
            public void run() {
                accountValidation();
            }
        }.start();
    }

    /**
     * Any exception is swallowed, so a client that is not ready leaves reconnection as it was.
     */
    private void enableReconnection(){
        try {
            app.client.enableReconnection();
        } catch (Exception e) {
        }
    }

    /**
     * Posted by signout to return to the login form once disconnecting is done.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            launchLoginActivity();
        }
    };

    /**
     * BIND_AUTO_CREATE starts the chat service if it is not running; the result arrives in
     * mConnection.
     */
    private void _bindService() {
        bindService(intent_service, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Android throws IllegalArgumentException when the connection is not bound; the empty catch
     * makes unbinding harmless in that case.
     */
    private void _unbindService() {
        try {
            unbindService(mConnection);
        } catch (Exception e) {

        }
    }

    /**
     * The thread body is invoked with run(), so it executes on the calling thread. Disconnect and
     * the desk and task shutdowns finish before the login screen is posted 5 ms later.
     */
    @Override
    public void signout() {
        LocationTracker.stop();

        new Thread(){
            @Override
            public void run(){
                try{
                    app.disconnect(false, true);
                }catch (Exception e) {
                    e.printStackTrace();
                }

                shutDownDesk();
                shutDownTask();
            }
        }.run();
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 5L);
    }

    /**
     * Builds the about text with the version resource, linkifies its web addresses and shows it in
     * a MessageBox with a single OK button.
     */
    @Override
    public void showAbout() {
        String str = ("Output Messenger Version") + " " + resources.getString(R.string.version) + "\n" + "www.acme.example \nAll rights reserved for Acme Labs.\n\nDisclaimer: This software is distributed and licensed on an \"as is\" basis and no warranties or guarantees of any kind are promised by the manufacturer \"Acme Labs\"";
        SpannableString str1 = new SpannableString(str);
        Linkify.addLinks(str1, Linkify.WEB_URLS);
        MessageBox messageBox = new MessageBox(this);
        messageBox.setMessageTitle(resources.getString(R.string.menu_about));
        messageBox.setMessage(str1);
        messageBox.setOkbutton(resources.getString(R.string.ok), null);
        messageBox.show();
    }

    /**
     * Disconnects and shuts down the desk and task modules on a worker thread, while the activity
     * finishes 100 ms later whether or not that thread is done.
     */
    @Override
    public void exit() {
        LocationTracker.stop();

        new Thread(){
            public void run() {
                try {
                    app.disconnect(true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                shutDownDesk();
                shutDownTask();
            }
        }.start();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    @Override
    public void showAnnouncement() {
        Intent intent = new Intent(this, Activity_Announcement.class);
        startActivity(intent);
    }

    @Override
    public void showSettings() {
        Intent intent = new Intent(this, Activity_Settings.class);
        startActivity(intent);
    }

    @Override
    public void showMyProfile() {
        Intent intent = new Intent(this, Activity_UserInfo.class);
        intent.putExtra("privalia.outputmessenger.jabberid", dbAdapter.myjabberid);
        startActivity(intent);
    }

    @Override
    public void showMyActivity() {
        Intent intent = new Intent(this, Activity_MyActivity.class);
        startActivity(intent);
    }

    /**
     * Acts only when the list, not the launcher panel, is showing and a jabberid is pending. The
     * id is cleared after opening, so each selection opens once. It is called from onResume and
     * from the USER LOADED broadcast.
     */
    private void openChat(){
        if(layout_indicator != viewswitcher.getCurrentView() && app.selected_jabberid != null){
            Intent i = new Intent(this, Activity_Chat.class);
            i.putExtra("privalia.outputmessenger.jabberid", app.selected_jabberid);
            open(i);
            app.selected_jabberid = null;
        }
    }

    /**
     * Checks only the first account of the app's type. A different name means that account is
     * removed and AccountActivity is launched to create a new one. The same name means the stored
     * host is updated if it changed, and a periodic sync every 300 seconds (five minutes) is
     * registered when saveSyncFrequency(300) returns true.
     */
    private void accountValidation() {
        @SuppressWarnings("deprecation")
        Account[] accounts = aManager.getAccountsByType(getString(R.string.accountType));
        if(accounts.length != 0){
            Account account = accounts[0];
            if(!account.name.equals(dbAdapter.username)){
                aManager.removeAccount(account, null, null);
                createAccount();
            }else{
                if(!aManager.getUserData(account, "host").equals(dbAdapter.host)){
                    aManager.setUserData(account, "host", dbAdapter.host);
                }
                if(app.saveSyncFrequency(300)){
                    ContentResolver.addPeriodicSync(
                            account,
                            getString(R.string.authority),
                            new Bundle(),
                            300);
                }
            }
        }else{
            createAccount();
        }
    }

    /**
     * Called from the syncAccount worker thread, hence runOnUiThread before starting the activity.
     */
    private void createAccount(){
        runOnUiThread(() -> {
            Intent intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Dispatches on the action string. Some branches compare with equalsIgnoreCase and others with
     * equals, so the case-sensitive ones need the exact spelling used in the filter.
     */
    private class Broadcast_Service extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is kept in a field, so it holds the last received action between calls.
            action = intent.getAction();
            if (action.equalsIgnoreCase("bind_service")) {
                _bindService();
            }else if (action.equalsIgnoreCase("unbind_service")) {
                _unbindService();
            }else if (action.equalsIgnoreCase("USER LOADED")) {
                // Runs only while the launcher panel is showing, so a repeated USER LOADED is
                // ignored. Tablets first switch the chat pane to the user list; then the list
                // appears and any pending chat opens.
                if(layout_indicator == viewswitcher.getCurrentView()){
                    if(app.isTablet){
                        ((Fragment_Chat) fragment_chat).showChatUsers();
                    }
                    viewswitcher.showNext();
                    openChat();
                }
            }else if (action.equalsIgnoreCase("User Loading")) {
                // Returns to the launcher panel while users are reloaded, unless it is already
                // showing.
                if(layout_indicator != viewswitcher.getCurrentView()){
                    viewswitcher.showNext();
                }
            }else if (action.equalsIgnoreCase("AvatarChanged")) {
                chatservice.newAvatar(MyInfo.myavatar());
            }else if (action.equalsIgnoreCase("AvatarClear")) {
                chatservice.clearAvatar();
            }else if(action.equalsIgnoreCase("Launch Login")) {
                launchLoginActivity();
            }else if(action.equalsIgnoreCase("Personal Message")) {
                chatservice.sendPersonalMessage();
            }else if(action.equals("CloseActivity")){
                finish();
            }else if(action.equals("LoginScreen_Authenticate")){
                // The authentication result is read from the client rather than from the intent.
                // On success, the login details are stored and the device account is checked.
                if(app.client.isAuthenticated()){
                    showToast(resources.getString(R.string.authentication_successful));
                    saveLoginInfo();
                    syncAccount();

                }else{
                    showToast(resources.getString(R.string.authentication_failed));
                }
            }else if(action.equals("Account Validation")){
                syncAccount();
            }else if(action.equalsIgnoreCase("ShowBottomNavigationbar")){
                showBottomNavigationbar();
            }else if(action.equalsIgnoreCase("HideBottomNavigationbar")){
                hideBottomNavigationbar();
            }else if(action.equalsIgnoreCase("ResetBottomTabs")){
                addAllTab();
            }else if(action.equalsIgnoreCase("desk_bradcast_notify_desk_unread")){
                // A missing extra defaults to false, which clears the desk badge.
                boolean unread = intent.getBooleanExtra("privalia.outputmessenger.deskunread", false);
                setDeskTabIndicator(unread);
            }else if(action.equals("task_broadcast_opentask_chat")){
                String taskgchatKey = intent.getStringExtra("com.privalia.outputtaskkotlinlib.taskgroupchatkey");
                String taskname = intent.getStringExtra("com.privalia.outputtaskkotlinlib.taskname");
                // Opens the group chat that belongs to a task, identified by its group-chat key
                // and name.
                new AsyncTaskChat(taskgchatKey, taskname).execute();
            }else if(action.equals("oum_broadcast_test")){
                Log.v("ActivityList", "Test BroadCast Receiver Executed");
            }else if(action.equals("TwoWayErrorMsg")){
                String msg = intent.getStringExtra("privalia.outputmessenger.errormsg");
                showErrorMsg(msg);
            }else if(action.equals("OpenEmailOTP")){
                String mail = intent.getStringExtra("privalia.outputmessenger.emailaddress");
                openEmailOtp(mail);
            }else if(action.equals("ClearPassWord")){
                clearPasswordFromEditText();
            }
        }
    }

    /**
     * Resolves the chat id of a task's group chat off the main thread, registers a new named
     * GroupChat if none exists for that id, then opens the chat. The Boolean result is not read.
     */
    private class AsyncTaskChat extends AsyncTask<Object,Void,Boolean>{

        private Task task = null;
        private String chatid = null;
        private String gChatkey = null;
        private String tName = null;

        /**
         * Used by openTaskChat; takes the key and name from the Task. The other constructor takes
         * them from the task broadcast extras.
         */
        public AsyncTaskChat(Task task) {
            this.task = task;
            gChatkey = task.getGroupchat_key();
            tName = this.task.getName();
        }

        public AsyncTaskChat(String gkey, String name) {
            gChatkey = gkey;
            tName = name;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            chatid = OutputTask.Companion.getInstance().groupChatid(gChatkey);

            if(app.getChat(chatid) == null){
                GroupChat chat = app.newGroupChat(chatid);
                chat.setName(tName);
                chat.saveName();
                // The newly created chat is also registered as the temporary group chat on the
                // application.
                app.setTempGChat(chat);
                chat.test = 1;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Intent intent = new Intent(Activity_list.this, Activity_Chat.class);
            intent.putExtra("privalia.outputmessenger.jabberid", chatid);
            intent.putExtra("privalia.outputmessenger.showtaskprofile", false);
            // Tablets start Activity_Chat directly here instead of going through open, which would
            // put the chat in the right-hand pane.
            if(app.isTablet){
                startActivity(intent);
            }else{
                open(intent);
            }
        }
    }

    /**
     * Returns true when there are pending leave approvals, checking the local list for the user id
     * first and the remote server for the display name only if that list is empty. The result sets
     * the calendar tab badge.
     */
    private class AsyncApproval extends CoroutineAsyncTask<String,Integer, Boolean> {

        @Override
        public Boolean doInBackground(String... strings) {

            OutputTask task = OutputTask.Companion.getInstance();
            if(task.pendingApprovalLeave(dbAdapter.myuserid).size() != 0){
                return true;
            }
            if(task.pendingApprovalLeaveFromRemoteServer(app.getMyDisplayName()).size() != 0){
                return true;
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setCalendarTabIndicator(aBoolean);
        }
    }

    /**
     * Checking the box shows the password as plain text; unchecking masks it again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            editbox_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else{
            editbox_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * The site link opens the website and the forgot-password link opens its screen. Any other
     * registered view falls to the last branch. There, if the typed username or host differs
     * (ignoring case) from the stored one, all local data and avatars are deleted before
     * validation runs. For example, stored "Alice" with typed "alice" keeps the data, but "bob"
     * wipes it. A sign-in starts only for the sign-in button when no process exists or the
     * previous one FINISHED, FAILED or was INTERRUPTed. A RUNNING one is left alone.
     */
    @Override
    public void onClick(View v) {
        if(v == txtview_site){
            openBrowser("http://" + resources.getString(R.string.website));
        }else if (v == txtview_forgotpassword){
            Intent intent = new Intent(this,Activity_ForgotPassword.class);
            startActivity(intent);
        }else{
            boolean name = dbAdapter.username.equalsIgnoreCase(editbox_username.getText().toString());
            boolean host = dbAdapter.host.equalsIgnoreCase(editbox_host.getText().toString());
            if (!name || !host){
                // Clear database if user name and host are not same
                dbAdapter.deleteAll();
                app.deleteAllAvatar();
            }
            if(button_signin==v && validate()){
                if(app.process_signin == null){
                    signin();
                }else if(app.process_signin.getStatus() == SigninProcess.SigninStatus.FINISHED || app.process_signin.getStatus() == SigninProcess.SigninStatus.FAILED || app.process_signin.getStatus() == SigninProcess.SigninStatus.INTERRUPT){
                    signin();
                }
            }
        }
    }

    /**
     * On finger-up over the host field, a touch whose raw X lies within the icon width of the
     * field's right edge opens the downloads page. For example, with right at 600 and a 48 px
     * icon, X of 552 or more counts. Any other finger-up on a login field hides the branding
     * views. Returning false lets the edit box still take focus and place the cursor.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(v==editbox_host){
                if(event.getRawX() >= (v.getRight() - drawable_right.getBounds().width())){
                    openBrowser(resources.getString(R.string.downloads));
                    return true;
                }
            }
            hideBottombar();
        }
        return false;
    }

    /**
     * Called by the login edit boxes when back closes the keyboard, to bring the branding views
     * back.
     */
    @Override
    public void keyOnBackPressed() {
        showBottombar();
    }

    /**
     * Tablets show the note in the right-hand pane and phones open a separate activity. The tablet
     * path needs fragment_notesView, which is set only after the notes tab has been selected.
     */
    @Override
    public void showNotes(String ticketno) {
        if(app.isTablet){
            fragment_notesView.showNotes(ticketno);
        } else {
            Intent intent = new Intent(this, Activity_NotesView.class);
            intent.putExtra("privalia.outputmessenger.notesmessageid", ticketno);
            startActivity(intent);
        }
    }

    private void showBottomNavigationbar(){
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * The hide is delayed by 200 ms while showing is immediate, so a show that arrives within 200
     * ms of a hide is undone by the pending hide.
     */
    private void hideBottomNavigationbar(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomNavigation.setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * Tablet only: the separator and the right-hand pane appear and disappear together.
     */
    private void setTabletViewVisibility(boolean chatviewVisible){
        // Tablet view set
        view_separator.setVisibility(chatviewVisible ? View.VISIBLE : View.GONE);
        view_chatcontainer.setVisibility(chatviewVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the tabs in a fixed order: Messenger, Wall when a wall URL is stored, Notes, then
     * Desk if a desk config exists or Calendar otherwise, Task and Drive when their prefs exist.
     * That gives four to six tabs. Only six exceeds five: items from index 4 on (Task and Drive)
     * move into the popup, and More becomes the fifth tab.
     */
    private void addAllTab(){
        bottomNavigation.removeAllItems();
        ArrayList<AHBottomNavigationItem> list = new ArrayList<>();
        list.add(new AHBottomNavigationItem(resources.getString(R.string.bottomtab_messenger), R.drawable.icon_bottomtab_user));

        // Before the wall tab can be used, its config receives the user's name, id and display
        // name, the file paths and the URL. The protocol follows pref_webapi_ssl, and the port is
        // set only when the stored value is not -1.
        if(app.valueForKeyFromPreference("PreferenceWallUrl") != null) {
            list.add(new AHBottomNavigationItem(resources.getString(R.string.bottomtab_wall), R.drawable.icon_bottomtab_wall));
            OutputWallConfig config = OutputWallConfig.getInstance();
            config.myusername = dbAdapter.username;
            config.myuserid = dbAdapter.myuserid;
            config.myDisplayName = app.valueForKeyFromPreference("displayname");
            config.appPublicFilePath = app.getAppPublicFileStoratePath();
            config.appReceivedFilepath = app.getReceivedFilePath();
            config.setUrl(app.valueForKeyFromPreference("PreferenceWallUrl"));

            if(app.boolValueForKeyFromPreference("pref_webapi_ssl")){
                config.setWallUsersProtocol("https");
            }else{
                config.setWallUsersProtocol("http");
            }

            int port = app.intValueForKeyFromPreference("pref_webapi_port");
            if(port != -1){
                config.setWallUsersPort(port);
            }
        }

        list.add(new AHBottomNavigationItem(resources.getString(R.string.bottomtab_notes), R.drawable.icon_bottomtab_notes));

        if(app.valueForKeyFromPreference("PreferenceDeskConfig") != null) {
            try {
                list.add(new AHBottomNavigationItem(resources.getString(R.string.bottomtab_desk), R.drawable.icon_bottomtab_desk));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            list.add(new AHBottomNavigationItem(resources.getString(R.string.bottomtab_calendar), R.drawable.icon_bottomtab_calendar));
        }
        // Sent on every rebuild, whichever of Desk or Calendar was added.
        sendBroadcast(new Intent("ShowCalendarIcon"));

        if(app.valueForKeyFromPreference("pref_outputtask_confg") != null){
            list.add((new AHBottomNavigationItem(resources.getString(R.string.bottomtab_task), R.drawable.icon_bottomtab_task)));
        }

        if(app.valueForKeyFromPreference("pref_output_drive_config")!=null){
            list.add(new AHBottomNavigationItem(resources.getString(R.string.bottomtab_drive), R.drawable.icon_bottomtab_drive));
        }

        int len = list.size();
        if(len > 5){
            listBottomPopup = new ArrayList<>();
            ArrayList<AHBottomNavigationItem> removeList = new ArrayList<>();
            for (int i = 4; i < len; i++) {
                AHBottomNavigationItem item = list.get(i);
                listBottomPopup.add(item.getTitle(this));
                removeList.add(item);
            }
            list.removeAll(removeList);

            list.add(new AHBottomNavigationItem(BOTTOM_TAB_MORE, R.drawable.icon_bottomtab_more));
        }

        bottomNavigation.addItems(list);
        bottomNavigation.getItem(0).getTitle(this);

        // The approval check runs 200 ms later, after the tabs above are in place, so
        // setCalendarTabIndicator can find the calendar tab by title.
        handler.postDelayed(() -> {
            AsyncApproval approval = new AsyncApproval();
            approval.execute();
        }, 200);
    }

    /**
     * Anchors a popup to the last tab, which is More, and lists the titles moved there by
     * addAllTab. Since overflow happens only with all six tabs present, the entries are Task and
     * Drive. Each opens its module as a full activity instead of a tab fragment.
     */
    private void showMoreItems(){
        View view = bottomNavigation.getViewAtPosition(bottomNavigation.getItemsCount()-1);
        PopupMenu popup = new PopupMenu(this, view);

        Menu menu = popup.getMenu();
        for (String str : listBottomPopup) {
            menu.add(str);
        }

        // set up a listener for all the MenuItem
        popup.setOnMenuItemClickListener(menuItem -> {
            String drive = resources.getString(R.string.bottomtab_drive);
            String task = resources.getString(R.string.bottomtab_task);

            String title = menuItem.getTitle().toString();
            if (title.equals(drive)) {
                if (isEligibleToOpenDrive()) {
                    Intent intent = new Intent(Activity_list.this, ActivityOutputDrive.class);
                    startActivity(intent);
                }
            } else if (title.equals(task)) {
                Intent intent = new Intent(Activity_list.this, ActivityOutputTask.class);
                startActivity(intent);
            }
            return true;
        });

        popup.show();
    }

    private void removeTab(int index){
        bottomNavigation.removeItemAtIndex(index);
    }

    /**
     * Finds the tab whose title equals the desk string. When visible, it gets an orange dot badge
     * (a single-space text on a colored background); otherwise the badge is replaced by an empty
     * AHNotification.
     */
    private void setDeskTabIndicator(boolean visible){
        int index = 0;
        String title = resources.getString(R.string.bottomtab_desk);

        for (int i = 0; i < bottomNavigation.getItemsCount(); i++) {
            AHBottomNavigationItem item = bottomNavigation.getItem(i);
            if(item.getTitle(this).equals(title)){
                index = i;
                break;
            }
        }

        if(visible){
            AHNotification notification = new AHNotification.Builder().setText(" ").setBackgroundColor(Color.parseColor("#ff8c00")).setTextColor(Color.WHITE).build();
            bottomNavigation.setNotification(notification, index);
        }else{
            bottomNavigation.setNotification(new AHNotification(), index);
        }
    }

    /**
     * -1 means no tab has the calendar title, which is the case when a desk config put Desk in its
     * slot. Then the badge goes to the list fragment's calendar icon instead.
     */
    private void setCalendarTabIndicator(boolean visible){
        int index = -1;
        String title = resources.getString(R.string.bottomtab_calendar);

        for (int i = 0; i < bottomNavigation.getItemsCount(); i++) {
            AHBottomNavigationItem item = bottomNavigation.getItem(i);
            if(item.getTitle(this).equals(title)){
                index = i;
                break;
            }
        }

        if(index != -1){
            if(visible){
                AHNotification notification = new AHNotification.Builder().setText(" ").setBackgroundColor(Color.parseColor("#ff8c00")).setTextColor(Color.WHITE).build();
                bottomNavigation.setNotification(notification, index);
            }else{
                bottomNavigation.setNotification(new AHNotification(), index);
            }
        }else{
            // No calendar tab: update the calendar icon in the list instead
            fragment_list.updateCalendarIcon(visible);
        }
    }

    /* Bottom navigation bar selection */
    @Override
    public boolean onTabSelected(final int position, boolean wasSelected) {
        // Position 0 is always the Messenger tab, since addAllTab adds it first. On tablets the
        // right-hand pane returns to the chat fragment and gets the current chat service before
        // the list fragment is put back.
        if (position == 0) {
            if (app.isTablet) {
                setTabletViewVisibility(true);
                fragment_chat = (Fragment_Chat) manager.findFragmentByTag("CHAT");
                if (fragment_chat == null) {
                    fragment_chat = new Fragment_Chat();
                }
                ((Fragment_Chat)fragment_chat).setChatService(chatservice);

                transaction = manager.beginTransaction();
                transaction.replace(R.id.chat_container, fragment_chat, "CHAT");
                transaction.commit();
            }

            fragment_list = (Fragment_list)manager.findFragmentByTag("LIST");
            if(fragment_list == null){
                fragment_list = new Fragment_list();
            }

            // The commit throws IllegalStateException when it runs after the activity saved its
            // state. The catch swallows it, and the list is then not replaced.
            try {
                transaction = manager.beginTransaction();
                transaction.replace(R.id.container_list, fragment_list, "LIST");
                transaction.commit();

                manager.executePendingTransactions();
            } catch (IllegalStateException e) {
            }
        } else {
            // The other tabs are matched by title, because the position of each module depends on
            // which prefs exist. The module fragments follow.
            String title = bottomNavigation.getItem(position).getTitle(getBaseContext());

            String wall = resources.getString(R.string.bottomtab_wall);
            String notes = resources.getString(R.string.bottomtab_notes);
            String desk = resources.getString(R.string.bottomtab_desk);
            String task = resources.getString(R.string.bottomtab_task);
            String calendar = resources.getString(R.string.bottomtab_calendar);
            String drive = resources.getString(R.string.bottomtab_drive);

            // The wall fragment is committed on every selection. The desk, task, calendar and
            // drive branches commit only when no fragment with their tag exists, and leave an
            // attached one as it is.
            if (title.equals(wall)){
                if(app.isTablet){
                    setTabletViewVisibility(false);
                }

                com.privalia.outputwall.Fragment_Wall fragment_wall = (com.privalia.outputwall.Fragment_Wall) manager.findFragmentByTag("OUMWALL");
                if (fragment_wall==null){
                    fragment_wall = new com.privalia.outputwall.Fragment_Wall();
                }

                transaction=manager.beginTransaction();
                transaction.replace(R.id.container_list, fragment_wall, "OUMWALL");
                transaction.commit();

                manager.executePendingTransactions();
            }else if(title.equals(notes)) {
                if (app.isTablet) {
                    setTabletViewVisibility(true);
                    fragment_notesView = (Fragment_HtmlNotes) manager.findFragmentByTag("OUMNOTES_VIEW");
                    if (fragment_notesView == null) {
                        fragment_notesView = new Fragment_HtmlNotes();
                        fragment_notesView.setMyBaseContext(myBaseContext);
                    }

                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.chat_container, fragment_notesView, "OUMNOTES_VIEW");
                    transaction.commit();
                }

                fragmentNotes = (Fragment_Notes) manager.findFragmentByTag("OUMNOTES");
                if(fragmentNotes == null){
                    fragmentNotes = new Fragment_Notes();
                }

                transaction=manager.beginTransaction();
                transaction.replace(R.id.container_list, fragmentNotes, "OUMNOTES");
                transaction.commit();

                manager.executePendingTransactions();
            }else if(title.equals(desk)){
                if(app.isTablet){
                    setTabletViewVisibility(false);
                }

                Fragment_OutputDesk fragment_output_desk = (Fragment_OutputDesk) manager.findFragmentByTag("Oum_OutputDesk");
                if(fragment_output_desk == null){
                    fragment_output_desk = new Fragment_OutputDesk();
                    transaction =manager.beginTransaction();
                    transaction.replace(R.id.container_list, fragment_output_desk, "Oum_OutputDesk");
                    transaction.commit();

                    manager.executePendingTransactions();
                }
            }else if(title.equals(task)){
                if(app.isTablet){
                    setTabletViewVisibility(false);
                }

                Fragment_OutputTask fragment_outputtask = (Fragment_OutputTask) manager.findFragmentByTag("Oum_OutputTask");
                if(fragment_outputtask == null){
                    fragment_outputtask = new Fragment_OutputTask();
                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.container_list, fragment_outputtask, "Oum_OutputTask");
                    transaction.commit();

                    manager.executePendingTransactions();
                }
            }else if(title.equals(calendar)){
               // The calendar needs both calendar support and permission to schedule exact alarms.
               // Without the permission, an alert appears and returning false keeps the current
               // tab. Without calendar support, an alert appears and the bar jumps back to the
               // first tab after one second.
               if (app.isCalendarSupport()) {
                  if (!Util.canScheduleAlarm(this)) {
                      app.showAlarmAndReminderAlert(this);
                     return false;
                  }
                 if (app.isTablet) {
                  setTabletViewVisibility(false);
                 }
                 FragmentCalendar fragmentCalendar = (FragmentCalendar) manager.findFragmentByTag("OUM_TAG_CALENDAR");
                 if (fragmentCalendar == null){
                         fragmentCalendar = new FragmentCalendar();
                         transaction = manager.beginTransaction();
                     transaction.replace(R.id.container_list, fragmentCalendar, "OUM_TAG_CALENDAR");
                                 transaction.commit();

                     manager.executePendingTransactions();
                         }
             } else { app.showCalendarAlert(this);
                   handler.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           bottomNavigation.setCurrentItem(0);
                       }
                   }, 1000);
                       }
            }else if(title.equals(BOTTOM_TAB_MORE)){
                // Only opens the popup. Returning false keeps the previous tab selected.
                showMoreItems();
                return false;
            }else if(title.equals(drive)){
                if(!isEligibleToOpenDrive()){
                    return false;
                }

                if(app.isTablet){
                    setTabletViewVisibility(false);
                }

                FragmentOutputDrive fragmentoutputdrive = (FragmentOutputDrive) manager.findFragmentByTag("OUM_DRIVE");
                if(fragmentoutputdrive == null){
                    fragmentoutputdrive = new FragmentOutputDrive();
                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.container_list, fragmentoutputdrive, "OUM_DRIVE");
                    transaction.commit();

                    manager.executePendingTransactions();
                }
            }
        }
        // Returning true lets the bar mark the tab as selected.
        return true;
    }

    @Override
    public void executeInUITherad(Runnable runnable) {

    }

    @Override
    public boolean onApplyKeyboardInsets(View contentView, int left, int right) {

        return false;
    }

    /**
     * Closes the ticket detail found by the last onActivityResult call, if any; exceptions are
     * only printed.
     */
    @Override
    public void deskClose() {
        try {
            if(fragment_deskTicketdetail != null){
                fragment_deskTicketdetail.closeDetailView();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Desk module screens are launched as ordinary activities.
     */
    @Override
    public void deskOpen(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void changeFragment(Fragment fragment, int containerViewId) {

    }

    @Override
    public void showLoadingAletView() {

    }

    @Override
    public void dismissLoadingAlertView() {

    }

    @Override
    public void closeNotesView() {

    }

    /**
     * Pops the top fragment transaction, if the back stack holds one.
     */
    @Override
    public void closeActiveFragment() {
        manager.popBackStack();
    }

    /**
     * Task module callback that opens the group chat of the given task; see AsyncTaskChat.
     */
    @Override
    public void openTaskChat(Task task) {
        new AsyncTaskChat(task).execute();
    }

    /**
     * Exceptions from shutting down the desk are printed, so exit and signout still reach
     * shutDownTask.
     */
    private void shutDownDesk(){
        try{
            OutputDesk outputDesk = OutputDesk.getInstance();
            outputDesk.shutdownDesk(false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from shutting down the task module are swallowed.
     */
    private void shutDownTask(){
        try{
            OutputTask outputTask = OutputTask.Companion.getInstance();
            outputTask.shutDownTask();
        } catch(Exception e){

        }
    }

    /**
     * Phones simply start the intent. Tablets route it into the right-hand pane. With a jabberid:
     * if no chat fragment exists, it is added; the user's own id shows the profile; otherwise a
     * back-stack entry such as an open profile is popped, and only with an empty back stack does
     * the requested chat open. A mailid shows the mail view, either replacing the chat or
     * refilling the mail view already showing. Any other intent shows the chat user list.
     */
    @Override
    public void open(Intent i){
        if(app.isTablet){
            if(i.hasExtra("privalia.outputmessenger.jabberid")) {
                if (manager.findFragmentByTag("CHAT") == null) {
                    replaceWithChatView(i.getStringExtra("privalia.outputmessenger.jabberid"));

                } else if (dbAdapter.myjabberid.equalsIgnoreCase(i.getStringExtra("privalia.outputmessenger.jabberid"))) {
                    bundle_extra.putString("privalia.outputmessenger.jabberid", dbAdapter.myjabberid);
                    super.showUserInfo(bundle_extra, R.id.chat_container);

                } else {
                    if (manager.getBackStackEntryCount() != 0) {
                        manager.popBackStack();
                    } else {
                        ((Fragment_Chat) fragment_chat).clearEmptyGroupChat();
                        String message = i.getStringExtra("privalia.outputmessenger.searchtext");
                        // The row id is read as an int with default 0 and widened to long.
                        long rowid = i.getIntExtra("privalia.outputmessenger.rowid", 0);
                        if(message == null) {
                            message = "";
                        }
                        ((Fragment_Chat)fragment_chat).showChat(i.getStringExtra("privalia.outputmessenger.jabberid"), message, rowid);
                        ((Fragment_Chat)fragment_chat).sendDisplayStatus();
                    }
                }
            }else if(i.hasExtra("privalia.outputmessenger.mailid")){
                if (manager.findFragmentByTag("CHAT") != null) {
                    bundle_extra.putLong("privalia.outputmessenger.mailid", i.getLongExtra("privalia.outputmessenger.mailid", 0));
                    fragment_mailcontentview.setArguments(bundle_extra);

                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.chat_container, fragment_mailcontentview, "MAIL");
                    transaction.commit();

                }else{
                    fragment_mailcontentview.fillData(i.getLongExtra("privalia.outputmessenger.mailid", 0));
                }
            } else {
                if(manager.findFragmentByTag("CHAT")==null){
                    replaceWithChatView(null);
                }else{
                    ((Fragment_Chat)fragment_chat).showChatUsers();
                }
            }
        }else{
            startActivity(i);
        }

        // When the caller sets the close extra, an open search panel is hidden one second later,
        // so it stays visible while the new view opens.
        if(fragment_list.isSearchVisible() && i.getBooleanExtra("privalia.outputmessenger.close", false)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment_list.hideSearchPanel();
                }
            }, 1000);
        }
    }

    /**
     * A foreign jabberid is recorded on the launch intent, not passed to the fragment. The chat
     * fragment always replaces the right-hand pane; for the user's own id, the profile is then
     * shown on top of it.
     */
    private void replaceWithChatView(String jabberid){
        boolean isMyJabberID = false;
        if(jabberid != null){
            if(jabberid.equalsIgnoreCase(dbAdapter.myjabberid)){
                isMyJabberID = true;
            }else{
                extra.putExtra("privalia.outputmessenger.jabberid", jabberid);
            }
        }

        transaction=manager.beginTransaction();
        transaction.replace(R.id.chat_container, fragment_chat, "CHAT");
        transaction.commit();
        if(isMyJabberID){
            bundle_extra.putString("privalia.outputmessenger.jabberid", jabberid);
            super.showUserInfo(bundle_extra, R.id.chat_container);
        }
    }

    /**
     * Starts the intent for a result; a REQUESTCODE_LOGIN result finishes this activity when
     * cancelled.
     */
    @Override
    public void open(Intent i, short requestCode) {
        startActivityForResult(i, requestCode);
    }

    /**
     * Has no effect on phones. On tablets the right-hand pane goes back to the chat user list.
     */
    @Override
    public void close(){
        if(app.isTablet){
            ((Fragment_Chat) fragment_chat).showChatUsers();
        }
    }

    @Override
    public void showUserInfo(Bundle bundle, int id) {
        super.showUserInfo(bundle, id);
    }

    @Override
    public void showFragment(Fragment fragment, boolean addToBackstack, int id) {
        super.showFragment(fragment, addToBackstack, id);
    }

    /**
     * Null until the service connects and again after it disconnects, so callers must handle null.
     */
    @Override
    public OutputMessengerChatService getChatService(){
        return this.chatservice;
    }

    private void newNotification(){
        Person sender = new Person.Builder().setName("Test").setIcon(IconCompat.createWithResource(this, R.drawable.icon_user_a)).build();
        Intent intent1 = new Intent(app, Activity_Chat.class);
        intent1.putExtra("privalia.outputmessenger.jabberid", "4@a/om");
        intent1.putExtra("privalia.outputmessenger.notification", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, "4@a/om".hashCode(), intent1,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId)
                .setSmallIcon(R.drawable.icon_notify)
                .setContentTitle("First Title")
                .setShortcutId("shortcut1")
                .setLocusId(LocusIdCompat.toLocusIdCompat(new LocusId("locusid1")))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(new NotificationCompat.MessagingStyle(sender)
                        .setGroupConversation(false)
                        .addMessage("My First message", System.currentTimeMillis(), sender))
                .setShowWhen(true)
                .setContentIntent(pendingIntent);
                notiBuilder.setBubbleMetadata(new NotificationCompat.BubbleMetadata.Builder(pendingIntent, IconCompat.createWithResource(this, R.drawable.icon_user_a)).setDesiredHeight(600).build());
                app.nmgr.notify(53, notiBuilder.build());
    }

    private void bubbleNotificationChannel(){
        if(Util.isAndroidAbove10()){
            NotificationChannel notificationChannel = app.nmgr.getNotificationChannel(NotificationHelper.Notification_ChannelId, "shortcut1");
            if(notificationChannel != null){
                app.nmgr.deleteNotificationChannel(notificationChannel.getId());
            }
        }
    }

    private void removeShortCuts(){
        ShortcutManagerCompat.removeAllDynamicShortcuts(this);
    }

    private void shortCuts() {
        if(Util.isAndroidAbove10()) {
            HashSet<String> categories = new HashSet<String>();
            categories.add("com.example.android.bubbles.category.TEXT_SHARE_TARGET");
            IconCompat iconCompat = IconCompat.createWithAdaptiveBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_user_a));
            Intent intent1 = new Intent(app, Activity_Chat.class);
            intent1.setAction(Intent.ACTION_VIEW);
            intent1.putExtra("privalia.outputmessenger.jabberid", "4@a/om");
            intent1.putExtra("privalia.outputmessenger.notification", true);

            Person sender = new Person.Builder().setName("Test").setIcon(IconCompat.createWithAdaptiveBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_user_a))).build();
            PendingIntent.getActivity(this, "4@a/om".hashCode(), intent1,
                    PendingIntent.FLAG_UPDATE_CURRENT);



            ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(this, "shortcut1")
                    .setLocusId(LocusIdCompat.toLocusIdCompat(new LocusId("locusid1")))
                    .setActivity(new ComponentName(this, Activity_list.class.getName()))
                    .setLongLived(true)
                    .setIntent(intent1)
                    .setIcon(iconCompat)
                    .setCategories(categories)
                    .setPerson(sender)
                    .setIsConversation()
                    .setShortLabel("ShortCut")
                    .build();

            ArrayList<ShortcutInfoCompat> list = new ArrayList<ShortcutInfoCompat>();
            list.add(shortcutInfoCompat);
            ShortcutManagerCompat.addDynamicShortcuts(this, list);
        }
    }

    private void sendCrashLog(){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@acme.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Crash Log");
        intent.putExtra(Intent.EXTRA_STREAM, FileUtil.fileUri(app, app.getCashLogFile()));
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Returns true as written, so the drive checks in showMoreItems and onTabSelected always pass.
     */
    private boolean isEligibleToOpenDrive(){
        return true;
    }

}
