/*
 * Hosts the desk screen, using a ViewSwitcher to move between a login form and a child ticket-list
 * fragment. On start it reads the shared OutputDesk singleton to pick the first screen. With no
 * login object it shows either the form or the list plus a background reconnect. With a login
 * object it restores the screen that matches that login's status. Signing in builds a ClientConfig
 * from the form, stores a new DeskLogin on the singleton and registers this fragment as its
 * listener. Status updates are then posted onto the UI thread, and a broadcast or a user logoff
 * brings back the form refilled from saved settings.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import client.ClientConfig;
import client.TcpClient;
import client.callbacks.TcpReconnectionManager;

import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.callback.FragmentCallback;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

public class Fragment_OutputDesk extends Fragment implements DeskLogin.DeskLoginInterface, View.OnClickListener, FragmentCallback
{
    private Activity activity = null;
    private ActivityCallback activityCallback = null;
    private Resources resources = null;
    private DatabaseAdapter dbAdapter = null;
    private OutputDesk outputDesk = null;
    /**
     * The show methods call showNext only when the wanted child is not already current, so this
     * switcher is treated as a toggle between the login layout and the ticket-list layout.
     */
    private ViewSwitcher viewSwitcher = null;

    private FragmentCallback fragmentCallback_ticketlist = null;
    private FrameLayout layout_desk_ticketlist = null;
    private ConstraintLayout layout_desk_login = null;
    private LinearLayout layout_desk_logincontainer = null;
    /**
     * These two views are swapped in and out of layout_desk_logincontainer by showLoginView, and
     * these fields keep them alive while detached.
     */
    private LinearLayout layout_loginview = null, layout_progressview = null;

    private EditText editText_host = null, editText_username = null, editText_password = null;
    private AppCompatButton btn_signin = null, btnNotOperator = null;

    private ProgressBar progressBar = null;
    private TextView txtview_progresstxt = null;

    private TextView txtview_site = null;
    private CheckBox checkBox = null;

    /**
     * Handles the "desk_broadcast_showlogin" action by returning to the login form and refilling
     * it from saved settings. It is registered in onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equals("desk_broadcast_showlogin")) {
                showLoginScreen();
                fillData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        // The hosting activity must implement ActivityCallback, otherwise this cast throws
        // ClassCastException during onCreate.
        activityCallback = (ActivityCallback)activity;
        // Both are process-wide singletons, so the login object and the saved settings outlive
        // this fragment and are read again each time it is recreated.
        outputDesk = OutputDesk.getInstance();
        dbAdapter = DatabaseAdapter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.layout_desk_main, container, false);
        layout_desk_ticketlist = viewSwitcher.findViewById(R.id.layout_desk_main_tickketview);
        layout_desk_login = viewSwitcher.findViewById(R.id.layout_main_login);
        layout_desk_logincontainer = layout_desk_login.findViewById(R.id.layout_desk_login_container);

        txtview_site = layout_desk_login.findViewById(R.id.layout_desk_login_launcher_site);
        txtview_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the site named by the desk_site string to whatever app handles ACTION_VIEW
                // for that URI.
                Intent playStore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://" + getResources().getString(R.string.desk_site)));
                startActivity(playStore);
            }
        });

        layout_loginview = viewSwitcher.findViewById(R.id.layout_desk_login_loginview);
        editText_host = layout_loginview.findViewById(R.id.layout_desk_login_hostip);
        editText_host.setSingleLine(true);

        // When added to a messenger, the host field and bottom bar are hidden. validate still
        // rejects an empty host, so the host must then arrive through fillData.
        if (outputDesk.isAddedToMessenger()) {
            editText_host.setVisibility(View.GONE);
            View host = viewSwitcher.findViewById(R.id.layout_desk_login_bottombar);
            host.setVisibility(View.GONE);
        }

        editText_username = (EditText) layout_loginview.findViewById(R.id.layout_desk_login_username);
        editText_username.setSingleLine(true);

        editText_password = (EditText) layout_loginview.findViewById(R.id.layout_desk_login_password);
        editText_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        checkBox = (CheckBox)layout_loginview.findViewById(R.id.layout_desk_login_checkbox);
        // Only changes how the password is drawn, masked or plain; the entered text is left as it
        // is.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editText_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        btn_signin = (AppCompatButton) layout_loginview.findViewById(R.id.layout_desk_login_signin);
        btn_signin.setOnClickListener(this);

        View orContainer = layout_loginview.findViewById(R.id.layout_desk_login_rlayout_orcontainer);

        btnNotOperator = (AppCompatButton) layout_loginview.findViewById(R.id.layout_desk_login_not_operator);
        // The contact sign-in button and its "or" separator appear only with the internal
        // ticketing system. That path calls signin directly, without validate, and sends empty
        // credentials.
        if (outputDesk.isInternalTicketingSystemEnabled()) {
            btnNotOperator.setVisibility(View.VISIBLE);
            orContainer.setVisibility(View.VISIBLE);
        } else {
            btnNotOperator.setVisibility(View.GONE);
            orContainer.setVisibility(View.GONE);
        }
        btnNotOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signin(TcpClient.ConnectionType.Contact);
            }
        });

        layout_progressview = viewSwitcher.findViewById(R.id.layout_desk_login_progressview);
        progressBar  = layout_progressview.findViewById(R.id.layout_desk_login_progressbar);
        txtview_progresstxt = layout_progressview.findViewById(R.id.layout_desk_login_progresstext);

        // Both sub-views are detached right after inflation so that showLoginView can attach
        // exactly the one it needs. Attaching a view that still had a parent would throw.
        layout_desk_logincontainer.removeView(layout_loginview);
        layout_desk_logincontainer.removeView(layout_progressview);

        // The ticket list is a child fragment declared in the layout. It receives forwarded key
        // events, and the cast requires it to be a Fragment_Desk.
        fragmentCallback_ticketlist = (Fragment_Desk) getChildFragmentManager().findFragmentById(R.id.layout_desk_ticketlist_fragment);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("desk_broadcast_showlogin");
        Util.registerMyReceiver(activity, receiver, intentFilter);
        return viewSwitcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No login object means no attempt is running. An empty saved password shows the form with
        // the saved values. Otherwise the list is shown at once and AsyncForceStart reconnects in
        // the background.
        if (outputDesk.deskLogin == null) {
            if (dbAdapter.settings.password.isEmpty()) {
                showLoginView(true);
                fillData();
            } else {
                showTicketList();
                new AsyncForceStart().execute();
            }
        } else {
            if (outputDesk.deskLogin.isForcestart()) {
                DeskLogin.Status status = outputDesk.deskLogin.getLoginStatus();
                status = DeskLogin.Status.Done;
                switch (status) {
                    case None:
                        break;
                    case Done:
                        showTicketList();
                        break;
                }
            } else {
                // Re-attaches this fragment as the listener, since onDestroy clears it. Then it
                // mirrors the current status: progress text while connecting or authenticating,
                // the form after a failure, the list after success.
                outputDesk.deskLogin.setDeskLoginInterface(this);
                DeskLogin.Status status = outputDesk.deskLogin.getLoginStatus();
                switch (status) {
                    case Connecting:
                        showLoginView(false);
                        txtview_progresstxt.setText(resources.getString(R.string.desk_connecting));
                        break;
                    case Authenticating:
                        showLoginView(false);
                        txtview_progresstxt.setText(resources.getString(R.string.desk_authenticating));
                        break;
                    case Connection_Failed:
                    case Authentication_Failed:
                        showLoginView(true);
                        break;
                    case Authentication_Successful:
                        showTicketList();
                        break;
                }
            }
        }
    }

    /**
     * Delegates keys to the ticket list. Without a child fragment it returns true, so the key
     * counts as consumed.
     */
    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        if (fragmentCallback_ticketlist != null) {
            return fragmentCallback_ticketlist.fragmentKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and any such exception is ignored here.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The login object can outlive this fragment on the singleton, so the listener is cleared
        // to keep callbacks from reaching a destroyed fragment.
        if (outputDesk.deskLogin != null)
            outputDesk.deskLogin.setDeskLoginInterface(null);
    }

    /**
     * Checks username, then password, then host, and toasts only the first empty one. For example,
     * if both username and password are empty, only the username message appears.
     */
    private boolean validate() {
        if (editText_username.getText().toString().isEmpty()) {
            ActivityUtil.showToastMessage(activity,resources.getString(R.string.desk_user_name_is_empty));
            return false;
        } else if (editText_password.getText().toString().isEmpty()) {
            ActivityUtil.showToastMessage(activity,resources.getString(R.string.desk_password_is_empty));
            return false;
        } else if (editText_host.getText().toString().isEmpty()) {
            ActivityUtil.showToastMessage(activity,resources.getString(R.string.desk_host_ip_is_empty));
            return false;
        }
        return true;
    }

    /**
     * The guard keeps repeated calls from flipping the switcher back to the login screen.
     */
    private void showTicketList() {
        if (layout_desk_ticketlist != viewSwitcher.getCurrentView()) {
            viewSwitcher.showNext();
        }
    }

    /**
     * After making the login layout current, it also makes sure the form, not the progress view,
     * is attached.
     */
    private void showLoginScreen() {
        if (layout_desk_login != viewSwitcher.getCurrentView()) {
            viewSwitcher.showNext();
        }
        showLoginView(true);
    }

    /**
     * Passing true clears deskLogin on the singleton, so a later onActivityCreated treats the desk
     * as logged out, and swaps the progress view for the form. Passing false does the reverse
     * swap. The findViewById checks keep addView from being called on a view that is already
     * attached.
     */
    private void showLoginView(boolean showLoginView) {
        if (showLoginView) {
            outputDesk.deskLogin = null;
            if (layout_desk_logincontainer.findViewById(R.id.layout_desk_login_progressview) != null)
                layout_desk_logincontainer.removeView(layout_progressview);
            if (layout_desk_logincontainer.findViewById(R.id.layout_desk_login_loginview) == null)
                layout_desk_logincontainer.addView(layout_loginview);
            ActivityUtil.showViewAnimation(layout_loginview, true, null, 0);
        } else {
            if (layout_desk_logincontainer.findViewById(R.id.layout_desk_login_loginview) != null)
                layout_desk_logincontainer.removeView(layout_loginview);
            if (layout_desk_logincontainer.findViewById(R.id.layout_desk_login_progressview) == null){
                layout_desk_logincontainer.addView(layout_progressview);
                ActivityUtil.showViewAnimation(layout_progressview, true, null, 0);
            }
        }
    }

    /**
     * Restores the form from the persisted settings held by DatabaseAdapter.
     */
    private void fillData() {
        editText_host.setText(dbAdapter.settings.host);
        editText_username.setText(dbAdapter.settings.username);
        editText_password.setText(dbAdapter.settings.password);
    }

    /**
     * Restores the form from the configuration of the attempt that just failed, so the user sees
     * what was actually sent.
     */
    private void fillData(ClientConfig clientConfig) {
        editText_host.setText(clientConfig.host);
        editText_username.setText(clientConfig.username);
        editText_password.setText(clientConfig.password);
    }

    /**
     * Only the sign-in button uses this listener, so every click here is an operator sign-in
     * attempt.
     */
    @Override
    public void onClick(View v) {
        if (validate()) {
            signin(TcpClient.ConnectionType.Operator);
        }
    }

    @Override
    public void updateStatus(final DeskLogin.Status status) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case None:
                        break;
                    case Connecting:
                        txtview_progresstxt.setText(resources.getString(R.string.desk_connecting));
                        break;
                    case Authenticating:
                        txtview_progresstxt.setText(resources.getString(R.string.desk_authenticating));
                        break;
                    case Connection_Failed:
                        ActivityUtil.showToastMessage(activity, resources.getString(R.string.desk_connection_failed));
                        fillData(outputDesk.deskLogin.getClientConfig());
                        showLoginView(true);
                        break;
                    case Authentication_Failed:
                    case InvalidCode:
                        fillData(outputDesk.deskLogin.getClientConfig());
                        showLoginView(true);
                        break;
                    case Authentication_Successful:
                        ActivityUtil.showToastMessage(activity, resources.getString(R.string.desk_authentication_successful));
                        showTicketList();
                        break;
                }
            }
        };
        activity.runOnUiThread(runnable);
    }

    @Override
    public void showLoginAlertMessage(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ActivityUtil.showDialog(activity, message, null);
            }
        };
        activity.runOnUiThread(runnable);
    }

    @Override
    public void userlogoff() {
        activityCallback.deskClose();
        outputDesk.shutdownDesk(true);
        showLoginScreen();
        fillData();
    }

    /**
     * Sets the global status to Connecting before the attempt starts. Contact sign-in sends empty
     * credentials, and the port is always OutputDesk.PORT_NO. The form is replaced by the progress
     * view only if startExecution returns true; otherwise the form stays visible.
     */
    private void signin(TcpClient.ConnectionType connectionType) {
        OutputDesk.deskStatus = DeskLogin.Status.Connecting;
        ClientConfig clientConfig = outputDesk.createDefaultConfig();
        if (connectionType == TcpClient.ConnectionType.Operator) {
            clientConfig.username = editText_username.getText().toString();
            clientConfig.password = editText_password.getText().toString();
        } else {
            clientConfig.username = "";
            clientConfig.password = "";
        }
        clientConfig.host = editText_host.getText().toString();
        clientConfig.portno = OutputDesk.PORT_NO;

        outputDesk.deskLogin = new DeskLogin(clientConfig, false);
        outputDesk.deskLogin.setDeskLoginInterface(this);
        if (outputDesk.deskLogin.startExecution(activity))
            showLoginView(false);
    }

    // Clears cached data and reconnects with the saved settings in the background.
    private class AsyncForceStart extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Runs off the UI thread. The force-connect flag is set before signin is called.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            outputDesk.clearData();
            TcpReconnectionManager.forceconnect = true;
            outputDesk.signin();
            return null;
        }
    }
}
