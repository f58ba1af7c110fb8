/*
 * Handles the server reply carrying today's and tomorrow's leave lists, matched to the request by
 * packet id through the PacketIDFilter base. process parses the body as JSON with arrays D1
 * (today) and D2 (tomorrow) of numeric user ids. Each group is written to the database and to the
 * matching chats, and then the user-list and recent views are refreshed. An empty body only clears
 * the old state and refreshes.
 */
package xmpp;

import chats.Chat;
import chats.SingleChat;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import general.BroadCastUtil;

import java.util.ArrayList;

import leave.LeaveWhen;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

public class LeaveListener extends PacketIDFilter {
	
	private Chat chat;
	private MyApplication myApplication;
	private SingleChat singleChat;
	
	private String KEY_D1 = "D1";
	private String KEY_D2 = "D2";
	
	public LeaveListener(String packetId) {
		super(packetId);
	}
	
	public void process(Message msg) {
		String from = msg.getBody();
		myApplication = MyApplication.appInstance;
		DataBaseAdapter dbAdapter = myApplication.getDataBaseAdapter();
		//Clear old data
		dbAdapter.updateAllUserLeave(LeaveWhen.None);
		// Leave state is reset to None in the database and in every loaded SingleChat first, so
		// users missing from the new lists end up with no leave.
		for (Chat c : myApplication.getAllChats().values()) {
			if(c.isSingleChat())
				((SingleChat)c).setLeaveWhen(LeaveWhen.None);
		}
		
		if(from.isEmpty()) {
			BroadCastUtil.getInstance().refreshUserList();
			BroadCastUtil.getInstance().refreshRecent();
			return;
		}
		// A JSON error at any point skips the remaining updates and both refresh broadcasts,
		// though the reset above still stands.
		try {
			ArrayList<String> todayLeavesUsers = new java.util.ArrayList<String>();
			ArrayList<String> tomoLeavesUsers = new java.util.ArrayList<String>();
			JSONObject objLeave = new JSONObject(from);
			JSONArray jsonD1Array = Model.getJsonArray(objLeave, KEY_D1);
			// Ids arrive as JSON numbers and are turned into strings for the database update and
			// the chat lookup; for example, 42 becomes "42".
			for (int i = 0; i < jsonD1Array.length(); i++) {
				String user = "" + jsonD1Array.getInt(i);					
				todayLeavesUsers.add(user);
				setupChatForLeaveWhen(user,LeaveWhen.Today);
			}
			dbAdapter.updateUserLeave(LeaveWhen.Today, todayLeavesUsers.toArray(new String[todayLeavesUsers.size()]));					
			
			JSONArray jsonD2Array = Model.getJsonArray(objLeave, KEY_D2);
			for (int i = 0; i < jsonD2Array.length(); i++) {
				String user = "" + jsonD2Array.getInt(i);
				// A user who appears in both lists keeps Today, because D2 only adds users not
				// already on leave today.
				if(!todayLeavesUsers.contains(user)){
					tomoLeavesUsers.add(user);
					setupChatForLeaveWhen(user,LeaveWhen.Tomorrow);
				}
			}					
			dbAdapter.updateUserLeave(LeaveWhen.Tomorrow, tomoLeavesUsers.toArray(new String[tomoLeavesUsers.size()]));
			
			BroadCastUtil br = BroadCastUtil.getInstance();
			br.refreshUserList();
			br.refreshRecent();
		} catch (JSONException e) {
		}
	}

	private void setupChatForLeaveWhen(String jabberId, LeaveWhen when) {
		// Chats are looked up by the full Jabber id built from the user id. Users without a loaded
		// single chat are updated only in the database.
		chat = myApplication.getChat(XmppClient.makeFullJabberid(jabberId));
		if(chat != null && chat.isSingleChat()){
			singleChat = ((SingleChat)chat);
			singleChat.setLeaveWhen(when);
		}
	}
}
