/*
 * Base for chat handlers: it holds the application and connection and one prebuilt intent with
 * action "UnReadChatWindowCount", which sendunreadBroadCast sends through the application.
 */
package xmpp;

import android.content.Intent;

import org.jivesoftware.smack.XMPPConnection;

import privalia.outputmessenger.MyApplication;

@Deprecated
public abstract class ChatHandler {

    protected MyApplication app;

    protected XMPPConnection connection= null;

    private Intent intent_unreadwindow=null;


    public ChatHandler(MyApplication app,XMPPConnection connection) {
        this.app=app;
        this.connection=connection;

        intent_unreadwindow=new Intent("UnReadChatWindowCount");
    }



    protected void sendunreadBroadCast() {
        app.sendBroadcast(intent_unreadwindow);
    }
}
