/*
 * Stores incoming mail messages in the local mail table and tells the UI to refresh. The filter
 * accepts custom-type messages whose cmd matches Info.CMD_MAIL (ignoring case), whose cmd2 is
 * absent and whose mail field is empty; announcements, whose mail field is "A", therefore do not
 * pass. Any exception while testing, such as a missing mail field, rejects the packet.
 * processPacket resolves the sender's display name, inserts the mail as unread, broadcasts
 * RefreshMail, and passes the new row id to showNotification.
 */
package xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;

import database.DataBaseAdapter;

import general.Info;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class IncomingMail implements PacketListener{

	private MyApplication app = null; 
	private DataBaseAdapter dbAdapter = null;
	private Message message = null;
	private ContentValues values = null;
	private String[] columns = { "name" };
	private Cursor cursor = null;
	private String name=null;
	private String mail = "Mail";
	private Intent intent = null;
	private Intent intent_mail = null;
	
	
	public IncomingMail(MyApplication app){
		this.app = app;
		this.dbAdapter = app.getDataBaseAdapter();
		values = new ContentValues();
		intent = new Intent("RefreshMail");
		intent_mail = this.app.NewMailIntent();
		this.app.client.getConnection().addPacketListener(this, new PacketFilter(){
			private Message message =null;
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Message){
					try{
						message = (Message)packet;
			    		String ancid = message.getMail().toString();
			    		if((message.getCmd2() == null) && (message.getType() == Message.Type.custom) && (ancid.equalsIgnoreCase("")) && (message.getCmd() !=  null) && (message.getCmd().equalsIgnoreCase(Info.CMD_MAIL)))
			    				return true;
			    	}catch (Exception e) {
					}		    	
				}
				return false;
			}
		});
	}
	
	@Override
	public void processPacket(Packet packet) {
		message = (Message)packet;
		cursor = dbAdapter.getUserInfo(message.getFrom(), columns);
		// The sender's name comes from the user table, and an unknown sender falls back to the raw
		// from address.
		if (cursor.moveToFirst())
			name = cursor.getString(0);
		else
			name = message.getFrom();
		cursor.close();
		cursor = null;
		values.clear();
		values.put("fromaddress", message.getFrom());
		values.put("name", name);
		values.put("subject", message.getMailSubject());
		// The HTML body is converted and stored as plain text.
		values.put("message", Html.fromHtml(message.getBody()).toString());
		values.put("date", message.getMailDate());
		values.put("cc", message.getMailCC());
		values.put("myid", this.dbAdapter.myjabberid);
		values.put("unread", true);
		// insertMail returns the new row id, which is handed to showNotification together with the
		// sender's name and address.
		long mailid = this.dbAdapter.insertMail(values);
		app.sendBroadcast(intent);
		showNotification(name, message.getFrom(), mailid);
	}
	
	private void showNotification(String sender, String from, long mailid) {		

	}
}
