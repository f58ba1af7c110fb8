package com.privalia.outputdesklib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import client.ClientConfig;
import client.JsonCollector;
import client.TcpClient;
import client.callbacks.OnConnectionListener;
import client.callbacks.OnMessageFilter;

import com.privalia.outputdesklib.util.DeskApi;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the desk server: opens the connection and runs the handshake, then loads the
 * operators, departments, counts, tickets and canned responses. It also re-runs the handshake
 * when the connection comes back.
 *
 * <pre>
 * DESK SERVER PROTOCOL (what this client sends and reads)
 *
 * Transport: one plain TCP socket to host:OutputDesk.PORT_NO (default 8089). Each message, in both
 * directions, is one JSON object followed by the text ";EOL;". Every client message carries
 * "token": the session token ("" during the handshake). A reply has the "type" of its request;
 * a failed request is answered with the same type plus "error": "<text>".
 *
 * Handshake (before AUTH_SUCCESS the client dispatches only AUTH_SUCCESS, ERROR, CRTCON and
 * VALAPP_SUCCESS; anything else is kept until the handshake succeeded):
 *  1. {"type":"VALAPP","appcode":"<DeskApi.API_DESK_APP_CODE>"}
 *       -> {"type":"VALAPP_SUCCESS"}
 *       or {"type":"ERROR","for":"VALAPP","message":".."}          status InvalidCode
 *  2. contact only, when no contact token is saved yet:
 *     {"type":"CRTCON","displayname","email","mobileno","company","address","country","website"}
 *       -> {"type":"CRTCON","contacttoken":".."}                   saved as desk_pref_contact_token
 *       or {"type":"ERROR","for":"CRTCON","message":".."}           status Authentication_Failed
 *  3. operator: {"type":"AUTH","username","password","displayname","email"}
 *     contact:  {"type":"AUTH","contacttoken","displayname","email"}
 *       -> {"type":"AUTH_SUCCESS","token":"<session>","user_id":"<operator or contact id>",
 *           "name","email","role":"A|O|C","filepath":"<path of operator photos>",
 *           "signature":"<html>","accesstoken":"<upload header>","alert":"<optional text>"}
 *       or {"type":"ERROR","for":"AUTH","message":".."}             status Authentication_Failed
 *     Any reply missing for 20 s counts as a failed connection.
 *
 * After the handshake the client sends GOL, GDL, GTC, GTL and GCRL (operator) or GCONTL (contact).
 * Replies read by the client (ticket, operator and message objects: see below):
 *  GTL      {"tickets":[ticket..]}                     GTC   {"counts":{"O":n,"P":n,"H":n,"C":n,"S":n,"T":n}}
 *  GOL      {"operators":[operator..]}                  GDL   {"departments":[{"_id","name","parent_id"}..]}
 *  GCRL     {"cannedresponses":[{"_id","title"}..]}     GCRD  {"cannedid","description"}
 *  GTD / GCONTLREP (page 1)  {"ticketid","ticket":ticket,"messages":[message..],"visitor_online":bool}
 *  GREP / GCONTLREP (page>1) {"ticketid","pageno","messages":[message..]}
 *  STD      {"ticketid","status":{"before","after"},"message":message}   status change
 *           {"ticketid","deptid","department_pid","department_id"}         department move
 *           {"ticketid","assignee","success":bool}                          assignment
 *  SAVREP   {"ticketid","cmsgid","messageid"}          then the client uploads files and sends RMS
 *  RMS      {"ticketid","replyid"}                      SNOT  {"ticketid","cmsgid","messageid"}
 *  DREP     {"ticketid","replyid"}                      STT / RTT  {"ticketid","tags":[tags added / removed]}
 *  SAVFOL   {"ticketid","CC":[..]}                      SCT / RCT  {"contactid","tags":[..],"success":bool}
 *  SEARTIC  {"searchval","pageno","tickets":[ticket..]} GLMT  {"status","tickets":[..],"nomoretickets":bool}
 *  DCALLHIS {"pageno","tickets":[ticket..]}             GCONT {"ticketid","tickets":[{"_id","ticket_code","subject","status","updatedon"}..],"nomoretickets":bool}
 *  GCONTL   {"status","pageno","tickets":[..],"completed":bool}
 *  GMTL     {"pageno","tickets":[{"_id","ticket_code","subject","status"}..]}
 *  SAVMER   {"primaryid","mergeid","success":bool}
 * Pushes from the server:
 *  NTIC {"ticket":ticket}  new or changed ticket        NREP {"ticket":ticket,"message":message}
 *  VON  {"ticketid","visitor_id","online":bool}          TN   {"ticketid","sender":"V","msg"}
 *  GTC  (as above)   PING (answered with PONG)   ALERT {"message"}   LOGOFF {"message"}
 * ticket:   {"_id","ticket_code":int,"reply_count":int,"name","subject","src":"E|C|N|W|L",
 *            "status":"O|P|H|C|S|T","assignee","entity_id","updatedon","c_updatedon",
 *            "from":{"id","email","name"},"last_replied":{"seen":[operator ids],"content","id"},
 *            "cc":[],"tags":[],"followers":[],"contacttags":[],"department_id","department_pid",
 *            "otherticketcnt":"<int>","mergedwith"}
 * operator: {"_id","username","email","role","status","online","accessToken","photo","signature","departments":[]}
 * message:  {"_id","ticketid","cmsgid","src","content","postedon":"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
 *            "isop":bool,"from":{"id","name","email"},"att":[{"file"}..],"seen":[{"id","readon"}..],
 *            "status_before","status_after","is_internal_note":bool,"html":bool,"notification":bool,
 *            "sent":bool (an operator's email reply; false while it is not mailed)}
 * Attachments: upload POST and download GET under OutputDesk.getAttachmentUrl() (https, port 88
 * by default), paths from DeskApi.
 * </pre>
 */
public class DeskLogin implements OnConnectionListener {
    private static final long REPLY_TIMEOUT = 20000L;

    public enum Status {
        None,
        Connecting,
        Authenticating,
        Connection_Failed,
        Authentication_Failed,
        InvalidCode,
        Authentication_Successful,
        TicketsLoading,
        TicketsLoaded,
        Done,
        No_Network;

        public static String stringFromStatus(Status status) {
            if (status == null)
                return "";
            switch (status) {
                case Connecting:
                    return "Connecting...";
                case Authenticating:
                    return "Authenticating...";
                case Connection_Failed:
                    return "Connection failed";
                case Authentication_Failed:
                    return "Authentication failed";
                case InvalidCode:
                    return "Invalid desk code";
                case Authentication_Successful:
                    return "Connected";
                case TicketsLoading:
                    return "Loading tickets...";
                case TicketsLoaded:
                    return "Tickets loaded";
                case No_Network:
                    return "No network";
                default:
                    return "";
            }
        }
    }

    /**
     * Implemented by the sign-in screen.
     */
    public interface DeskLoginInterface {
        void updateStatus(Status status);

        void showLoginAlertMessage(String message);

        void userlogoff();
    }

    private final ClientConfig clientConfig;
    private final boolean forcestart;
    private volatile Status loginStatus = Status.None;
    private volatile boolean signedIn = false;
    private volatile boolean failed = false;
    private volatile DeskLoginInterface deskLoginInterface = null;
    private TcpClient tcpClient = null;

    /**
     * forceStart: a sign-in with the saved settings, in the background; it keeps retrying the
     * connection and, when the credentials are refused, returns to the sign-in form.
     */
    public DeskLogin(ClientConfig clientConfig, boolean forceStart) {
        this.clientConfig = clientConfig;
        this.forcestart = forceStart;
    }

    public boolean isForcestart() {
        return forcestart;
    }

    public Status getLoginStatus() {
        return loginStatus;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setDeskLoginInterface(DeskLoginInterface deskLoginInterface) {
        this.deskLoginInterface = deskLoginInterface;
    }

    /**
     * Starts the sign-in unless there is no network; then it tells the user and returns false.
     */
    public boolean startExecution(Activity activity) {
        if (!Util.isConnectingToInternet(activity)) {
            setStatus(Status.No_Network);
            ActivityUtil.showToastMessage(activity, Status.stringFromStatus(Status.No_Network));
            return false;
        }
        startExecution();
        return true;
    }

    /**
     * Runs the sign-in on a thread of its own.
     */
    public void startExecution() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                execute();
            }
        };
        thread.setName("Desk Login");
        thread.start();
    }

    private void execute() {
        OutputDesk outputDesk = OutputDesk.getInstance();
        if (outputDesk.tcpClient != null) {
            outputDesk.tcpClient.setReconnectionAllowed(false);
            outputDesk.tcpClient.shutdown();
        }
        setStatus(Status.Connecting);
        tcpClient = new TcpClient(clientConfig);
        tcpClient.addConnectionListener(this);
        tcpClient.setReconnectionAllowed(forcestart);
        outputDesk.tcpClient = tcpClient;
        if (clientConfig.host == null || clientConfig.host.isEmpty()) {
            setStatus(Status.Connection_Failed);
            return;
        }
        try {
            tcpClient.connect();
        } catch (IOException e) {
            e.printStackTrace();
            connectionFailed();
            return;
        }
        handshake();
    }

    /**
     * App code check, contact creation when needed, then authentication.
     */
    private void handshake() {
        setStatus(Status.Authenticating);
        try {
            JSONObject request = new JSONObject();
            request.put("type", "VALAPP");
            request.put("appcode", DeskApi.API_DESK_APP_CODE);
            JSONObject reply = request(request, "VALAPP_SUCCESS");
            if (reply == null) {
                connectionFailed();
                return;
            }
            if (isError(reply)) {
                refused(Status.InvalidCode, reply);
                return;
            }

            boolean operator = tcpClient.isOperator();
            String contactToken = "";
            if (!operator) {
                contactToken = clientConfig.getContactToken();
                if (contactToken.isEmpty()) {
                    request = new JSONObject();
                    request.put("type", "CRTCON");
                    request.put("displayname", clientConfig.displayname);
                    request.put("email", clientConfig.email);
                    request.put("mobileno", clientConfig.mobileno);
                    request.put("company", clientConfig.company);
                    request.put("address", clientConfig.address);
                    request.put("country", clientConfig.country);
                    request.put("website", clientConfig.website);
                    reply = request(request, "CRTCON");
                    if (reply == null) {
                        connectionFailed();
                        return;
                    }
                    if (isError(reply)) {
                        refused(Status.Authentication_Failed, reply);
                        return;
                    }
                    contactToken = reply.optString("contacttoken");
                    OutputDesk.getInstance().saveToPreference("desk_pref_contact_token", contactToken);
                }
            }

            request = new JSONObject();
            request.put("type", "AUTH");
            if (operator) {
                request.put("username", clientConfig.username);
                request.put("password", clientConfig.password);
            } else {
                request.put("contacttoken", contactToken);
            }
            request.put("displayname", clientConfig.displayname);
            request.put("email", clientConfig.email);
            reply = request(request, "AUTH_SUCCESS");
            if (reply == null) {
                connectionFailed();
                return;
            }
            if (isError(reply)) {
                refused(Status.Authentication_Failed, reply);
                return;
            }
            signedIn(reply);
        } catch (JSONException e) {
            e.printStackTrace();
            connectionFailed();
        }
    }

    /**
     * Sends a handshake message and waits for the expected reply or an ERROR. Returns null when
     * none comes in time.
     */
    private JSONObject request(JSONObject request, final String replyType) throws JSONException {
        JsonCollector collector = tcpClient.createJsonCollector(new OnMessageFilter() {
            @Override
            public boolean messageAccept(JSONObject jsonObject) {
                String type = jsonObject.optString("type");
                return replyType.equals(type) || "ERROR".equals(type);
            }
        });
        request.put("token", "");
        tcpClient.sendString(request.toString() + ";EOL;");
        JSONObject reply = collector.nextResult(REPLY_TIMEOUT);
        collector.cancel();
        return reply;
    }

    private static boolean isError(JSONObject reply) {
        return "ERROR".equals(reply.optString("type")) || reply.has("error");
    }

    private void signedIn(JSONObject reply) {
        OutputDesk outputDesk = OutputDesk.getInstance();
        outputDesk.token = reply.optString("token");
        outputDesk.user_id = reply.optString("user_id");
        outputDesk.myname = reply.optString("name", clientConfig.username);
        outputDesk.myEmail = reply.optString("email", clientConfig.email);
        outputDesk.filepath = reply.optString("filepath");
        outputDesk.signature = reply.optString("signature");
        clientConfig.accesstoken = reply.optString("accesstoken");

        outputDesk.getDeskSettings().saveLogin(clientConfig.host, clientConfig.username, clientConfig.password);
        tcpClient.setReconnectionAllowed(true);
        tcpClient.setNetworkAvailable(true);
        OutputDeskService.attach(tcpClient);
        tcpClient.setAuthenticated();

        signedIn = true;
        setStatus(Status.Authentication_Successful);
        String alert = reply.optString("alert");
        if (!alert.isEmpty())
            showLoginAlertMessage(alert);
        try {
            outputDesk.startOutputDeskService();
        } catch (RuntimeException e) {
            // A background start can be refused; the connection works without the service.
            e.printStackTrace();
        }

        outputDesk.setDeskStatus(Status.TicketsLoading);
        OutputDeskHandler handler = OutputDeskHandler.getInstance();
        if (tcpClient.isOperator()) {
            handler.requestOperator();
            handler.requestDepartments();
            handler.reloadTickets();       // clears the counts: before they are asked for, else a quick answer is cleared
            handler.requestStatusCount();
            handler.requestCannedResponseList();
        } else {
            handler.reloadTickets();
        }
    }

    /**
     * The server refused the app code or the credentials. A background sign-in forgets the saved
     * password and brings back the sign-in form.
     */
    private void refused(Status status, JSONObject reply) {
        tcpClient.setReconnectionAllowed(false);
        tcpClient.shutdown();
        String message = reply.optString("message", reply.optString("error"));
        if (!message.isEmpty())
            showLoginAlertMessage(message);
        setStatus(status);
        if (forcestart) {
            OutputDesk outputDesk = OutputDesk.getInstance();
            outputDesk.getDeskSettings().clearPassword();
            outputDesk.sendBroadCast("desk_broadcast_showlogin");
        }
    }

    /**
     * The socket could not be opened or the server did not answer. A background sign-in, or a
     * session that had signed in, keeps trying.
     */
    private void connectionFailed() {
        if (forcestart || signedIn) {
            tcpClient.shutdown();
            tcpClient.setNetworkAvailable(Util.isConnectingToInternet(OutputDesk.getInstance().getMyContext()));
            setStatus(tcpClient.isNetworkAvailable() ? Status.Connection_Failed : Status.No_Network);
            tcpClient.startReconnection();
        } else {
            tcpClient.setReconnectionAllowed(false);
            tcpClient.shutdown();
            setStatus(Status.Connection_Failed);
        }
    }

    /**
     * Until the first success the sign-in screen follows every status; afterwards only the
     * network status line does.
     */
    private void setStatus(Status status) {
        OutputDesk.getInstance().setDeskStatus(status);
        if (signedIn && status != Status.Authentication_Successful)
            return;
        // The sign-in form drops a sign-in once it has failed, so a failure is reported once.
        if (failed)
            return;
        if (!forcestart && (status == Status.Connection_Failed || status == Status.Authentication_Failed || status == Status.InvalidCode))
            failed = true;
        loginStatus = status;
        DeskLoginInterface callback = deskLoginInterface;
        if (callback != null)
            callback.updateStatus(status);
    }

    /**
     * Shown by the sign-in screen when one is attached.
     */
    public void showLoginAlertMessage(String message) {
        DeskLoginInterface callback = deskLoginInterface;
        if (callback != null)
            callback.showLoginAlertMessage(message);
    }

    /**
     * The server signed this user off: the desk is shut down and the sign-in form comes back.
     */
    public void userlogoff() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DeskLoginInterface callback = deskLoginInterface;
                if (callback != null) {
                    callback.userlogoff();
                } else {
                    OutputDesk outputDesk = OutputDesk.getInstance();
                    outputDesk.shutdownDesk(true);
                    outputDesk.sendBroadCast("desk_broadcast_forceclose");
                    outputDesk.sendBroadCast("desk_broadcast_showlogin");
                }
            }
        });
    }

    /**
     * A connection that has been replaced by a newer sign-in no longer sets the status.
     */
    private boolean isCurrent() {
        return OutputDesk.getInstance().tcpClient == tcpClient;
    }

    @Override
    public void connectionClosed() {
        if (isCurrent())
            OutputDesk.getInstance().setDeskStatus(Status.None);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        if (!isCurrent())
            return;
        boolean network = Util.isConnectingToInternet(OutputDesk.getInstance().getMyContext());
        tcpClient.setNetworkAvailable(network);
        setStatus(network ? Status.Connection_Failed : Status.No_Network);
    }

    @Override
    public void reconnectionSuccessful() {
        handshake();
    }
}
