/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * One event taken from the client's queue by TeamTalkBase.getMessage: nClientEvent says which, nSource
 * is the user id (logged in), the channel id (user left) or the command id (error); the other fields
 * are set where the event carries them.
 */
package dk.galbemex;

public class ClientEvent {
    public static final int CLIENTEVENT_NONE = 0;
    public static final int CLIENTEVENT_CON_SUCCESS = 10;
    public static final int CLIENTEVENT_CON_FAILED = 20;
    public static final int CLIENTEVENT_CON_LOST = 30;
    public static final int CLIENTEVENT_CMD_ERROR = 200;
    public static final int CLIENTEVENT_CMD_MYSELF_LOGGEDIN = 220;
    public static final int CLIENTEVENT_CMD_USER_LOGGEDOUT = 250;
    public static final int CLIENTEVENT_CMD_USER_JOINED = 270;
    public static final int CLIENTEVENT_CMD_USER_LEFT = 280;
    public static final int CLIENTEVENT_CMD_CHANNEL_NEW = 300;

    public int nClientEvent = CLIENTEVENT_NONE;
    public int nSource;
    public Channel channel;
    public User user;
    public UserAccount useraccount;
    public String szErrorMsg;

    public ClientEvent() {
    }

    void copyTo(ClientEvent o) {
        o.nClientEvent = nClientEvent;
        o.nSource = nSource;
        o.channel = channel;
        o.user = user;
        o.useraccount = useraccount;
        o.szErrorMsg = szErrorMsg;
    }
}
