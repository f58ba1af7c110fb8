/*
 * Runs an XMPP sign-in on a background thread and reports the result to the rest of the app
 * through broadcasts. execute shows a progress dialog unless forcestart is set, then starts the
 * thread; run calls doInBackground, which builds the XmppClient, registers the SASL success and
 * failure listeners, connects and authenticates, and run then records the outcome in status.
 * Dialog work is posted through a Handler created by the interactive constructor, so it runs on
 * that constructor's thread. The success listener copies fields from a caret-separated server
 * reply into app settings, the failure listener turns failure conditions into disconnects or
 * email-code broadcasts, and authOTP finishes the email-code path.
 */
package xmpp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;

import com.privalia.srimaxutility.PrivaliaStringUtils;

import dialogbox.MessageBox;
import dialogbox.ProgressDialogBox;

import encutil.EncUtil;

import manager.DownloadManager;

import network.ConnectionDetector;

import notification.OutputNotification;

import onboot.StartUpEvent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import statustimer.StatusTimer;

import timer.Watcher;

/**
 * A single-use Thread: status is null until run starts, becomes RUNNING, and ends as FINISHED,
 * FAILED or INTERRUPT.
 */
public class SigninProcess extends Thread {
    @Override
    public void run() {
        this.status = SigninStatus.RUNNING;
        boolean succeed = this.doInBackground();
        // Interruption is checked after doInBackground returns, so a cancel from the progress
        // dialog skips every broadcast below and leaves status at INTERRUPT, even if sign-in had
        // already succeeded.
        if (this.isInterrupted()) {
            this.status = SigninStatus.INTERRUPT;
            return;
        }
        // Every stored user is reset to the unavailable presence ordinal on both success and
        // failure, so presence from an earlier session is not shown until new presence arrives.
        this.app.getDataBaseAdapter().updateAllUser((short) Presence.Type.unavailable.ordinal());
        this.app.sendBroadcast(new Intent("RefreshUserList"));
        if (succeed) {
            this.status = SigninStatus.FINISHED;
            this.app.sendBroadcast(new Intent("USER LOADED"));
        } else {
            this.status = SigninStatus.FAILED;
            this.app.updateExitValue(false);
            // In forcestart mode doInBackground always returns false after flagging force-connect,
            // so this is the normal forcestart route: the output service starts unless the client
            // is already connected and authenticated, and USER LOADED is still sent.
            if (this.forcestart) {
                if (!(this.app.client.isConnected() && this.app.client.isAuthenticated())) {
                    this.app.startOutputService();
                }
                this.app.sendBroadcast(new Intent("USER LOADED"));
            } else
                handler.post(runnable_errorMsg);
        }
        // Forcestart callers also get Account Validation, whatever the outcome.
        if (this.forcestart)
            this.app.sendBroadcast(new Intent("Account Validation"));

    }

    /**
     * Returns true only when both connectToServer and signin complete without throwing; each
     * failure path fills errorMsg for runnable_errorMsg first.
     */
    private boolean doInBackground() {

        String token = this.app.getAccessToken();
        // A stored access token takes the place of the password. Only when there is no token is an
        // encrypted password (second constructor) decrypted before use.
        if (token.isEmpty()) {
            if (this.encrypted)
                this.password = EncUtil.decryptString(this.password);
        } else {
            this.password = token;

        }
        // The address is a semicolon-separated server list. For example, "a;b" gives two entries
        // and a 10 connection timeout, while "a" gives one entry and 30.
        String[] arraysOfserver = this.serveraddress.split(";");
        this.app.client = new XmppClient(this.app, this.serveraddress.split(";"), this.username, this.password);
        if (arraysOfserver.length > 1) {
            XMPPConnection.CONNECTION_TIMEOUT = 10;
        } else {
            XMPPConnection.CONNECTION_TIMEOUT = 30;
        }
        //add listener
        addSuccessListener();
        // Both listeners go onto the new connection before connecting, so the SASL success or
        // failure packet produced by signin is caught.
        addFailureListener();

        // The stored preference is only the starting value; the success listener overwrites it
        // when the reply has at least 27 fields.
        this.app.disableSignout = this.app.boolValueForKeyFromPreference("pref_disable_signout");
        this.app.addXmppClient(this.app.client);
        // Forcestart does not connect here: it marks the connection for forced connect and reports
        // false, which sends run into its forcestart failure branch.
        if (this.forcestart) {
            this.app.client.getConnection().setForceConnect(true);
            return false;
        }

        try {
            this.app.client.connectToServer(this.reconnectionAllowed);
        } catch (XMPPException exception) {
            // XMPP error codes 502 and 504 map to the app's not-connected message; any other error
            // keeps its own text. fillErrorMsg swaps in the network-error text when there is no
            // internet.
            if ((exception.getXMPPError() != null && exception.getXMPPError().getCode() == 502) || (exception.getXMPPError() != null && exception.getXMPPError().getCode() == 504))
                this.fillErrorMsg(this.app.msg_not_connected_toserver);
            else this.fillErrorMsg(exception.getMessage());
            return false;
        } catch (Exception e2) {
            e2.printStackTrace();
            this.fillErrorMsg(e2.getMessage());
            return false;
        }
        // Checked between connect and signin so that a cancel during the connect step never
        // reaches authentication.
        if (this.isInterrupted()) {
            return false;
        }
        try {
            if (!this.forcestart)
                handler.post(runnable_authenticating);
            // signin runs the SASL exchange whose Success or Failure packet reaches the listeners
            // registered above; authSuccessful follows only if it returns normally.
            this.app.client.signin();
            this.authSuccessful();
            return true;
        } catch (XMPPException e) {
            this.errorMsg = e.getMessage();
            // A SASL failure is rewritten to a short message and clears the auth-no-response flag.
            // Every other XMPP message, whether or not it starts with "Access", sets the flag to
            // true.
            if (this.errorMsg.contains("SASL authentication failed")) {
                this.errorMsg = "Authentication Failed !";
                this.app.client.setAuthNoResponse(false);
            } else if (this.errorMsg.startsWith("Access")) {
                this.app.client.setAuthNoResponse(true);
            } else {
                this.app.client.setAuthNoResponse(true);
            }
            return false;
        } catch (Exception e2) {
            // Non-XMPP errors keep their raw message, without the network check, set
            // auth-no-response, and fall through to return false.
            this.errorMsg = e2.getMessage();
            this.app.client.setAuthNoResponse(true);
        }
        return false;
    }

    /**
     * Second step when the server asked for an email code. If otpAuthentication throws,
     * reconnection is not enabled and nothing is broadcast; on success the OTP screen is closed
     * and the user list is told to load.
     */
    public void authOTP(String email_otp) throws Exception {
        this.app.client.otpAuthentication(email_otp);
        this.app.client.enableReconnection();
        this.authSuccessful();
        this.app.sendBroadcast(new Intent("CloseEmailOTPActivity"));
        this.app.sendBroadcast(new Intent("USER LOADED"));
    }

    /**
     * Shared by the signin path and authOTP. The dialog dismiss and the alarm reset happen only in
     * interactive mode, while the output service start and the removal of all secure messages
     * happen on every successful sign-in.
     */
    public void authSuccessful() {
        this.app.sendBroadcast(new Intent("User Loading"));
        this.app.updateLoggedInfo();
        if (!this.forcestart)
            this.app.sendBroadcast(new Intent("LoginScreen_Authenticate"));
        if (!this.forcestart) {
            handler.post(runnable_dismiss);
            new StartUpEvent(app).resetAlarms();
        }
        this.app.startOutputService();
        this.app.getDataBaseAdapter().deleteAllSecureMessage();
    }

    /**
     * Returns null if the thread has not started yet.
     */
    public SigninStatus getStatus() {
        return this.status;
    }

    public static enum SigninStatus {
        RUNNING, FINISHED, FAILED, INTERRUPT;
    }

    /**
     * Touches a dialog, so callers either run on the handler's thread (execute, via the
     * constructor's thread) or post through handler.
     */
    private void showProgressInfo(String info) {
        this.progressdialog.setMessage(info);
        this.progressdialog.show();
    }

    /**
     * After the error is shown, the client is force-disconnected, so a failed interactive sign-in
     * leaves no open connection.
     */
    private void showMessageBox(String info) {
        this.msgbox.setMessage(info);
        this.msgbox.show();
        this.app.client.forcedisconnect();
    }

    /**
     * The cancel listener is attached only in interactive mode, so only there does cancelling the
     * dialog interrupt the sign-in.
     */
    private void initDialogbox() {
        Resources resources = this.context.getResources();
        this.progressdialog = new ProgressDialogBox(this.context);
        this.progressdialog.setCanceledOnTouchOutside(false);
        if (!this.forcestart) {
            this.progressdialog.setOnCancelListener(this.progress_cancel);
        }
        this.msgbox = new MessageBox(this.context);
        this.msgbox.setMessageTitle(resources.getString(R.string.info));
        this.msgbox.setOkbutton(resources.getString(R.string.ok), null);
    }

    /**
     * When there is no internet, the network-error text replaces info whatever it says.
     */
    private void fillErrorMsg(String info) {
        if (this.isNetworkAvailable())
            this.errorMsg = info;
        else this.errorMsg = this.app.msg_network_error;
    }

    /**
     * Use this instead of start in interactive mode so that the connecting dialog appears before
     * the thread begins.
     */
    public void execute() {
        if (!this.forcestart) {
            this.showProgressInfo(this.context.getResources().getString(R.string.connecting));
        }
        this.start();
    }

    /**
     * Semicolon-separated list of servers, split in doInBackground.
     */
    private String serveraddress;
    private String username;
    /**
     * Replaced in doInBackground by the access token or by the decrypted value.
     */
    private String password;
    private MyApplication app;
    private Context context;
    /**
     * Written by the worker thread and by the cancel listener.
     */
    private SigninStatus status;
    /**
     * Bound to the looper of the thread that ran the interactive constructor; each dialog update
     * from the worker thread is posted through it.
     */
    private Handler handler;
    /**
     * Filled by doInBackground or fillErrorMsg and read by runnable_errorMsg.
     */
    private String errorMsg;
    private boolean forcestart;
    /**
     * Passed to connectToServer; both constructors set it to true.
     */
    private boolean reconnectionAllowed;
    /**
     * True only through the second constructor, meaning the password must be decrypted before use.
     */
    private boolean encrypted;
    private ProgressDialogBox progressdialog;
    private MessageBox msgbox;
    /**
     * Interrupts the thread, marks INTERRUPT and force-disconnects, so a blocked connect or signin
     * returns and run stops at its isInterrupted check.
     */
    private DialogInterface.OnCancelListener progress_cancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            SigninProcess.this.interrupt();
            SigninProcess.this.status = SigninStatus.INTERRUPT;
            SigninProcess.this.app.client.forcedisconnect();
        }
    };
    private Runnable runnable_authenticating = new Runnable() {
        @Override
        public void run() {
            SigninProcess.this.showProgressInfo(SigninProcess.this.context.getResources().getString(R.string.authenticating));
        }
    };

    /**
     * The two-way-auth message is not shown, because that case is handled by the OpenEmailOTP
     * broadcast from the failure listener. Exceptions, for example from a dialog whose window is
     * gone, are swallowed.
     */
    private Runnable runnable_errorMsg = new Runnable() {
        @Override
        public void run() {
            try {
                SigninProcess.this.progressdialog.dismiss();
                if (!SigninProcess.this.errorMsg.equals(requiredTwoWayAuth))
                    SigninProcess.this.showMessageBox(SigninProcess.this.errorMsg);
            } catch (Exception e) {

            }


        }
    };
    private Runnable runnable_dismiss = new Runnable() {
        @Override
        public void run() {
            try {
                SigninProcess.this.progressdialog.dismiss();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Interactive constructor. It must run on a thread with a Looper, because it creates the
     * Handler and builds the dialogs.
     */
    public SigninProcess(Context context, String serveraddress, String username, String password) {
        this.context = null;
        this.status = null;
        this.handler = null;
        this.errorMsg = null;
        this.forcestart = false;
        this.reconnectionAllowed = true;
        this.encrypted = false;
        this.progressdialog = null;
        this.msgbox = null;
        this.context = context;
        this.serveraddress = serveraddress;
        this.username = username;
        this.password = password;
        this.handler = new Handler();
        this.app = (MyApplication) context.getApplicationContext();
        this.initDialogbox();
    }

    /**
     * Compared with errorMsg to suppress the message box for the email-code case.
     */
    private final String requiredTwoWayAuth = "Required Two Way Authentication";

    /**
     * Background constructor: it marks the password as encrypted and creates no handler and no
     * dialogs.
     */
    public SigninProcess(Context context, String serveraddress, String username, String password, boolean forcestart) {
        this.context = null;
        this.status = null;
        this.handler = null;
        this.errorMsg = null;
        this.forcestart = false;
        this.reconnectionAllowed = true;
        this.encrypted = false;
        this.progressdialog = null;
        this.msgbox = null;
        this.context = context;
        this.serveraddress = serveraddress;
        this.username = username;
        this.password = password;
        this.forcestart = forcestart;
        this.app = (MyApplication) context.getApplicationContext();
        this.encrypted = true;
    }

    /**
     * Registers a listener for SASL Success packets that applies the server's account settings to
     * the app.
     */
    private void addSuccessListener() {
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof SASLMechanism.Success)
                    return true;
                else return false;

            }
        };

        this.app.client.getConnection().addPacketListener(new PacketListener() {
            private XmlPullParserFactory factory;
            private XmlPullParser xpp;
            private SASLMechanism.Success success;
            private String[] split;
            private int eventType;

            {
                this.factory = null;
                this.xpp = null;
                this.success = null;
                this.split = null;
            }

            @Override
            public void processPacket(Packet packet) {
                // The download, avatar, watcher, attachment and drive-upload services are
                // activated before parsing, so they run even if the reply turns out malformed.
                this.success = (SASLMechanism.Success) packet;
                DownloadManager.getInstance().activate();
                RoomAvatar.getSharedInstance().activate();
                Watcher.getInstance().start();
                EventAttachmentHandler.getInstance().activate();
                DriveFileUploadHandler.getInstance().activate();
                try {
                    // The reply is split on '^' and read by index: 1 is the user id, 2 the server,
                    // 4 the display name, 7 and 8 contact fields, 9 the personal message, 11 the
                    // company name and 12 the role. Indices up to 22 are read without a length
                    // check, so a shorter reply throws and is caught at the end, leaving the
                    // earlier fields applied.
                    this.split = this.success.getData().trim().split("\\^");
                    String myUserId = this.split[1];
                    app.setupFolderForMyUserId(myUserId);
                    try {
                        // A field that cannot be parsed here is ignored so the remaining fields
                        // are still read.
                        XmppClient.setDefaultServer(StringUtils.parseServer(this.split[2]));
                    } catch (Exception e) {
                    }

                    app.MyDisplayName = this.split[4];
                    app.saveToPreference("displayname", app.MyDisplayName);
                    app.saveToPreference("pref_emailaddress", this.split[7]);
                    app.saveToPreference("pref_phoneno", this.split[8]);
                    app.saveToPreference("pref_companyname", this.split[11]);
                    app.getDataBaseAdapter().update_personalmessage(this.split[9]);
                    app.MyRole = this.split[12];

                    // "1" in field 13 turns attachments off; any other value turns them on.
                    if (this.split[13].equalsIgnoreCase("1")) {
                        app.saveAttachmentSupport(false);
                        app.isSupportAttachment = false;
                    } else {
                        app.saveAttachmentSupport(true);
                        app.isSupportAttachment = true;
                    }

                    // Idle minutes for the status timer
                    if (!(this.split[15].isEmpty() || this.split[15].equalsIgnoreCase("0")))
                        StatusTimer.idleMinutes = Short.parseShort(this.split[15]);

                    // Field 16 sets the change-password flag, which is also saved to preferences.
                    if (this.split[16].equalsIgnoreCase("1"))
                        app.changepassword = true;
                    else app.changepassword = false;
                    app.saveToPreference("changepassword", app.changepassword);

                    // Field 17 has its own try block, so a missing index sets false instead of
                    // stopping the parse.
                    try {
                        if (this.split[17].equalsIgnoreCase("1"))
                            app.editMailMobile = true;
                        else app.editMailMobile = false;
                    } catch (Exception e) {
                        app.editMailMobile = false;
                    }
                    // Enable Voice Chat
                    if (this.split[19].equalsIgnoreCase("1"))
                        app.enableVoiceChat = true;
                    else app.enableVoiceChat = false;

                    // Field 20 enables video chat only when it is exactly "1".
                    app.enableVideoChat = this.split[20].equals("1");

                    if (this.split[22].equalsIgnoreCase("1"))
                        app.mobilestaus = true;
                    else app.mobilestaus = false;
                    // The crypto setting is taken from field 11, the same field saved as the
                    // company name.
                    app.setCrypto(this.split[11]);
                    if (this.split[21].equals("1")) {
                        app.otrenabled = true;
                    } else {
                        app.otrenabled = false;
                    }
                    // A reply with at least 27 fields marks a newer server. Shorter replies take
                    // the else branch: version "0" and the old-server flag. Each later block has
                    // its own length threshold, so, for example, a 30-field reply sets fields 23
                    // to 27 but skips the blocks that need 31 or more.
                    if (this.split.length >= 27) {
                        String[] data = this.split;
                        app.changeProfilePic = PrivaliaStringUtils.stringToBool(data[23]);
                        app.saveServerVersion(data[26]);
                        app.client.getConnection().setOldServer(false);
                        if (data[24].equals("1")) {
                            app.disableSignout = true;
                        } else
                            app.disableSignout = false;
                        app.saveToPreference("pref_disable_signout", app.disableSignout);

                        // The save below runs outside this guard, so it stores whatever
                        // fileSavedInServer already held when field 27 is absent.
                        if (data.length >= 28)
                            if (data[27].equals("1"))
                                app.fileSavedInServer = true;
                            else app.fileSavedInServer = false;
                        app.saveToPreference("filesaved", app.fileSavedInServer);

                        if (data.length >= 32)
                            if (data[31].equals("1"))
                                app.logsavedInServer = true;
                            else app.logsavedInServer = false;
                        if (data.length >= 33)
                            if (data[32].equals("1"))
                                app.enabledAckMessage = true;
                            else app.enabledAckMessage = false;

                        if (this.split.length >= 36) {
                            // Conversation / Create New Room
                            app.createNewRoom = PrivaliaStringUtils.stringToBool(this.split[34]);
                            // EditSupport
                            if (this.split[35].equals("1"))
                                app.editSupport = true;
                            else app.editSupport = false;
                        }
                        // Field 36 controls the IP-range icons. Field 37 is the network id, and it
                        // falls back to 0 when it is not a number.
                        if (data.length >= 38) {
                            if (data[36].equals("1")) {
                                app.showIpRangeIcons = true;
                            } else app.showIpRangeIcons = false;

                            try {
                                app.MyNetworkid = Integer.parseInt(this.split[37]);

                            } catch (Exception e) {
                                app.MyNetworkid = 0;
                            }

                        }
                        if (data.length >= 39) {
                            if (data[38].equals("1")) {
                                app.hide_staushistory_iprange = true;
                            } else
                                app.hide_staushistory_iprange = false;

                        }
                        if (data.length >= 40) {
                            if (data[39].equals("1")) {
                                app.setDisplayUsersTab(true);
                            } else
                                app.setDisplayUsersTab(false);

                        }

                        if (data.length >= 42) {
                            if (data[41].equals("1")) {
                                app.voicecall_encrypted = true;
                            } else app.voicecall_encrypted = false;
                        }
                        // Field 44 is the enable flag and field 45 the trimmed URL for the web API
                        // setting.
                        if (data.length >= 46) {
                            String weburl = data[45].trim();
                            boolean enabled = this.split[44].equals("1");
                            app.saveWebApi(enabled, weburl);
                        }

                        // When the reply is shorter than 48 fields, chat logging defaults to on.
                        if (this.split.length >= 48) {
                            app.saveChatLog(this.split[47].equals("1"));

                        } else app.saveChatLog(true);
                        // Fields 48 and 49 hold a device id and an access token. The stored
                        // password is cleared because later sign-ins use the token (see
                        // doInBackground), and then the client config is refreshed.
                        if (this.split.length >= 50) {
                            app.saveDeviceId(this.split[48]);
                            app.saveAccessToken(this.split[49]);
                            app.getDataBaseAdapter().clearPassword();

                            app.client.updateConfig();
                        }
                        if (this.split.length >= 53) {
                            app.saveDoNotAutoDownloadFiles(this.split[51].equals("1"));
                            // A non-numeric field 52 throws here, the outer catch ends the parse,
                            // and the fields that follow are not applied.
                            app.saveEditDeleteMinutes(Integer.parseInt(this.split[52]));
                        }
                        if (this.split.length >= 54) {
                            app.saveDisablePersonalMessage(this.split[53].equals("1"));
                        }
                        if (this.split.length >= 56) {
                            app.allowToCreateGroupChat = this.split[55].equals("1");
                        }
                    } else {
                        app.saveServerVersion("0");
                        app.client.getConnection().setOldServer(true);
                    }
                    // Clears the reply array once all of its fields have been applied.
                    this.split = null;
                } catch (Exception e1) {
                    // Any parsing error ends processing of this reply; settings applied before it
                    // remain.
                    e1.printStackTrace();
                }
            }
        }, filter);
    }

    /**
     * Registers a listener for SASL Failure packets; conditions other than the two checked below
     * are ignored.
     */
    private void addFailureListener() {
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof SASLMechanism.Failure)
                    return true;
                else return false;

            }
        };

        // The failure listener keeps the last failure packet and the condition names it compares
        // against.
        this.app.client.getConnection().addPacketListener(new PacketListener() {
            private SASLMechanism.Failure failure;
            private String condition;
            private String customError;
            private final String emailRequired;
            private final String misMatched;
            private final String expired;

            {
                this.failure = null;
                this.condition = "invalid-authzid";
                this.customError = "custom-error";
                this.emailRequired = "Email required. Please contact your administrator";
                this.misMatched = "Authentication Code Mismatched!";
                this.expired = "Authentication Code Expired!";
            }

            @Override
            public void processPacket(Packet packet) {
                this.failure = (SASLMechanism.Failure) packet;
                try {
                    // invalid-authzid forces a full disconnect back to the login screen and posts
                    // a signed-out notification.
                    if (this.failure.getCondition().equals(condition)) {
                        disconnect();
                        OutputNotification.getInstance().notifySignedOut();
                    } else if (this.failure.getCondition().equals(customError)) {
                        // This local variable hides the customError field; it holds the server's
                        // failure text.
                        String customError = this.failure.getFailureMessage();
                        int failureCode = -1;
                        // Known failure texts map to codes 0 to 3; any other text keeps -1 and no
                        // action is taken.
                        switch (customError) {
                            case "Required Two Way Authentication":
                                failureCode = 1;
                                break;
                            case "Authentication Code Mismatched!":
                                failureCode = 2;
                                break;
                            case "Authentication Code Expired!":
                                failureCode = 3;
                                break;
                            case "Email required. Please contact your administrator":
                                failureCode = 0;
                                break;
                            default:
                                break;
                        }
                        switch (failureCode) {
                            case 0:
                                this.disconnect();
                                break;
                            case 1:
                                // The email address needed by the OTP screen comes from arg1; the
                                // code entered there is handed back through authOTP.
                                Intent j = new Intent();
                                j.setAction("OpenEmailOTP");
                                j.putExtra("privalia.outputmessenger.emailaddress", failure.getArg1());
                                app.sendBroadcast(j);
                                break;
                            case 2:
                                Intent k = new Intent();
                                k.setAction("EmailOTPMisMatched");
                                app.sendBroadcast(k);
                                break;
                            case 3:
                                Intent l = new Intent();
                                l.setAction("EmailOTPExpired");
                                app.sendBroadcast(l);
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Disconnects through the app, then broadcasts ForceClose and Launch Login in that
            // order.
            private void disconnect() {
                app.disconnect(false, true);
                Intent i = new Intent();
                i.setAction("ForceClose");
                app.sendBroadcast(i);
                Intent j = new Intent();
                j.setAction("Launch Login");
                app.sendBroadcast(j);
            }
        }, filter);
    }

    /**
     * Used by fillErrorMsg to choose between the given error and the network-error text.
     */
    private boolean isNetworkAvailable() {
        return ConnectionDetector.isConnectingToInternet(this.app);
    }
}
