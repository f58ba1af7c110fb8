/*
 * Keeps the user's custom groups in step with the server over XMPP. The static request sends a
 * custom command 104 carrying the updated and refresh dates saved from the last processed reply.
 * The constructor registers the instance as both filter and listener, so command 104 replies reach
 * processPacket. processPacket prunes groups, updates each group's members per chat type, rebuilds
 * the in-memory collection through loadMyGroup, and only then saves the reply's dates for the next
 * request. loadMyGroup resolves every stored member row against users, group chats or rooms and
 * broadcasts RefreshUserList.
 */
package xmpp;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import chats.ChatType;

import database.DataBaseAdapter;
import database.messengermodel.MyGroup;
import database.messengermodel.User;

import general.BroadCastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class MyGroupListener implements PacketFilter, PacketListener {
	private MyApplication myApplication = null;
	private DataBaseAdapter dbAdapter = null;

	public MyGroupListener(MyApplication myApplication, XMPPConnection connection) {
		this.myApplication = myApplication;
		dbAdapter = myApplication.getDataBaseAdapter();
		// The same object both selects the packets and handles them, so accept decides exactly
		// what processPacket receives.
		connection.addPacketListener(this, this);
	} 

	public static void request(MyApplication myApplication, XMPPConnection connection) {
		final Message message = new Message();
		message.setType(Message.Type.custom);
		message.setFrom(connection.getUser());
		message.setMt("5");
		message.setCmd("104");
		
		HashMap<String,String> hash = new HashMap<String,String>();
		// Both dates are read back from the preferences that processPacket writes after a
		// successful reply.
		hash.put("updateddate", myApplication.valueForKeyFromPreference("pref_mygroup_updateddate", ""));
		hash.put("refreshdate", myApplication.valueForKeyFromPreference("pref_mygroup_refreshdate", ""));
		message.setAttribute(hash);
		
		connection.sendPacket(message);
	}

	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message) packet;
			// Only custom messages whose command is 104 pass; the null check comes first because
			// getCmd can return null.
			return (message.getType() == Message.Type.custom && message.getCmd() != null && message.getCmd().equals("104")) ? true : false;
		}
		return false;
	}
	
	@Override
	public void processPacket(Packet packet) {
		try {
			Message message = (Message) packet;
			String customGroup = message.getCustomgroups();
			// A null customgroups list leaves existing groups alone. An empty one calls
			// deleteMyGroup with no selection. A non-empty one builds a NOT IN clause, so groups
			// the server no longer lists are removed.
			if (customGroup != null) {
				if (customGroup.isEmpty()) {
					dbAdapter.deleteMyGroup(null, null);
				} else {
					String[] groupIds = customGroup.split(";");
					StringBuilder builder = new StringBuilder().append("(");
					for (int i=0; i<groupIds.length; i++) {
						// Each id is parsed to an int and trimmed, so only numbers reach the SQL
						// text: "3; 7;12" becomes "(3,7,12)". A non-numeric id throws, and the
						// catch below skips every later step.
						builder.append(Integer.parseInt(groupIds[i].trim()));
						if (i<groupIds.length-1) {
							builder.append(",");
						}
					}
					// The builder is passed as an Object, so %s formats it through its toString.
					Object[] args = new Object[] { builder.append(")") };
					dbAdapter.deleteMyGroup(new StringBuilder().append(MyGroup.C_SERVERGROUPID).append(" NOT IN ").append(String.format("%s", args)).toString(), null);
				}
			}
			
			String MyGroupInfo = message.getBody();
			Log.v("MyGroupListener", "MyGroup Original " + MyGroupInfo);
			if (MyGroupInfo != null && MyGroupInfo.isEmpty() == false) {
				// Entries are separated by ';' and fields by '||'. The -1 limit keeps empty
				// trailing fields: id||name||favorite||singles||groupchats||rooms. For example
				// "5||Team||1||u1,u2||||r9" gives group 5 with single members u1,u2, no group
				// chats (their rows are deleted) and room r9. An entry with fewer than six fields
				// throws, and the catch skips loadMyGroup and the date saves.
				String[] MyGroupArr = MyGroupInfo.split(";");
				for (String mygroup : MyGroupArr) {
					String[] mygroupArr = mygroup.split("\\|\\|",-1);
					MyGroup myGroup = new MyGroup(dbAdapter);
					myGroup.servergroupid = Integer.parseInt(mygroupArr[0]);
					myGroup.customgroupname = mygroupArr[1];
					Log.v("MyGroup", "--MyGroup " + myGroup.customgroupname);
					// Any value other than "0" marks the group as a favorite.
					if (mygroupArr[2].equals("0")) {
						myGroup.favorite = false;
					} else {
						myGroup.favorite = true;
					}
					
					//Single Chat
					if (mygroupArr[3].isEmpty()) {
						// An empty field removes all of this group's members of that chat type.
						dbAdapter.deleteMyGroupMemberForChatType(myGroup.servergroupid, ChatType.SINGLE_CHAT);
					} else {
						// chatType must be set before saveMyGroup, because the existing ids it
						// reconciles against are read per chat type. The same MyGroup object is
						// reused for all three types.
						myGroup.chatType = ChatType.SINGLE_CHAT;
						saveMyGroup(myGroup,mygroupArr[3].split(",",-1));
						Log.v("MyGroup", "MyGroup " + mygroupArr[3]);
					}
					// Group Chat
					if (mygroupArr[4].isEmpty()) {
						dbAdapter.deleteMyGroupMemberForChatType(myGroup.servergroupid, ChatType.GROUP_CHAT);
					} else {
						myGroup.chatType = ChatType.GROUP_CHAT;
						saveMyGroup(myGroup,mygroupArr[4].split(",",-1));
						Log.v("MyGroup", "MyGroup G " + mygroupArr[4]);
					}
					// Room Chat
					if (mygroupArr[5].isEmpty()) {
						dbAdapter.deleteMyGroupMemberForChatType(myGroup.servergroupid, ChatType.ROOM);
					} else {
						myGroup.chatType = ChatType.ROOM;
						saveMyGroup(myGroup,mygroupArr[5].split(",",-1));
						Log.v("MyGroup", "MyGroup R " + mygroupArr[5]);
					}
				}
			}
			// The collection is rebuilt even when the body was empty, since customgroups may have
			// pruned groups.
			loadMyGroup();
			myApplication.saveToPreference("pref_mygroup_updateddate", message.getGroupUpdatedDate());
			myApplication.saveToPreference("pref_mygroup_refreshdate", message.getGroupRefreshDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reconciles one group and chat type with the server's list. It saves a row for each listed id
	 * and crosses it off the stored ids; whatever is left is deleted. Stored {a,b,c} with list
	 * {b,d} saves b and d, then deletes a and c.
	 */
	private void saveMyGroup(MyGroup myGroup, String[] myGroupMemberList) {
		final ArrayList<String> myFavoriteIds = new ArrayList<String>();
		final Cursor cursor = dbAdapter.getMyMemberFavoriteId(myGroup.servergroupid, myGroup.chatType);
		if(cursor.moveToFirst()) {
			do {
				myFavoriteIds.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		for(String chatId: myGroupMemberList) {
			myGroup.myfavoriteid = chatId;
			myGroup.save();	
			myFavoriteIds.remove(myGroup.myfavoriteid);
		}
		for (String myFavoriteId: myFavoriteIds) {
			dbAdapter.deleteMyMemberFromMyGroup(myGroup.servergroupid, myFavoriteId);
		}
	}
	
	/**
	 * Each cursor row is one group-member row. The first row seen for a server group id creates
	 * and registers the group object, and every row adds one member to it.
	 */
	public void loadMyGroup() {
		MyGroup.clearAllMyGroupCollection();
		DataBaseAdapter dbAdapter = myApplication.getDataBaseAdapter();
		Cursor cur = dbAdapter.getMyGroup();
		if (cur.moveToFirst()) {
			final short cidx = (short) cur.getColumnIndex(MyGroup.C_SERVERGROUPID);
			do {
				// The collection was cleared above, so a null here means this is the first row for
				// this group id.
				MyGroup myGroup = MyGroup.getMyGroup(new Integer(cur.getInt(cidx)));
				if (myGroup == null) {
					myGroup = new MyGroup();
					myGroup.bind(cur);
					MyGroup.addToMyGroupCollection(myGroup.servergroupid, myGroup);
				}
				MyGroup groupMember = new MyGroup(dbAdapter);
				groupMember.bind(cur);
				switch (groupMember.chatType) {
				case SINGLE_CHAT:
					// The id is escaped before it is put into the selection. If no user matches,
					// the member is left out.
					final Cursor cursor = dbAdapter.getUsers("userid = " + DatabaseUtils.sqlEscapeString(groupMember.myfavoriteid), null);
					if(cursor.moveToFirst()) {
						final User user = new User(cursor);
						final MyGroup.MyGroupUserMember userMember = new MyGroup.MyGroupUserMember();
						userMember.personalMessage = user.personalmsg;
						userMember.displayname = user.name;
						userMember.jabberid = user.jabberid;
						userMember.userid = user.userid;
						userMember.presenceNid = user.nid;
						userMember.presenceType = user.presencetype;
						userMember.modename = user.modename;
						userMember.chatType = ChatType.SINGLE_CHAT;
						userMember.leaveWhen = user.leaveWhen;
						userMember.tClient = user.tClient;
						myGroup.addMyGroupMember(groupMember.myfavoriteid, userMember);
					}
					cursor.close();
					break;
				case GROUP_CHAT:
					final MyGroup.MyGroupRoomMember roomMember = new MyGroup.MyGroupRoomMember(ChatType.GROUP_CHAT);
					// Group-chat members need no lookup: the stored id serves as both name and
					// jabber id, and the user count is queried separately.
					roomMember.displayname = groupMember.myfavoriteid;
					roomMember.jabberid = groupMember.myfavoriteid;
					roomMember.usercount = dbAdapter.getUserCount(groupMember.myfavoriteid);
					myGroup.addMyGroupMember(groupMember.myfavoriteid, roomMember);
					break;
				case ROOM:
					// The column indexes read below (0 to 3) follow the order of this projection
					// array. A room missing from the database is skipped.
					final Cursor roomCursor = dbAdapter.getRoom(groupMember.myfavoriteid,new String[] {"name","count","pkey","rsid"});
					if(roomCursor.moveToFirst()) {
						final MyGroup.MyGroupRoomMember roomUser = new MyGroup.MyGroupRoomMember(ChatType.ROOM);
						roomUser.displayname = roomCursor.getString(0);
						roomUser.jabberid = groupMember.myfavoriteid;
						roomUser.usercount = roomCursor.getInt(1);
						roomUser.photoKey = roomCursor.getString(2);
						roomUser.remoteServerId = roomCursor.getString(3); 
						myGroup.addMyGroupMember(groupMember.myfavoriteid, roomUser);
					}
					roomCursor.close();
					break;
				default:
					break;
				}
			} while (cur.moveToNext());
		}
		cur.close();
		// The broadcast is sent only after the whole collection has been rebuilt.
		refreshUserList();
	}

	private void refreshUserList() {
		final Intent intent = new Intent("RefreshUserList");
		BroadCastUtil.getInstance().sendBroadCast(intent);
	}

}
