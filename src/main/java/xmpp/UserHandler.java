/*
 * Mirrors the XMPP roster and contact presence into the local database and into the app's
 * in-memory chats and group member lists, then broadcasts intents so the screens refresh. The
 * constructor registers this object as the roster listener and adds a packet listener for custom
 * presence messages. Roster add and update events reach initializeUsers through saveRoster and
 * updateUsers. initializeUsers writes every roster entry, replays presences held back while users
 * were not yet loaded, sends the user's own presence and requests rooms. The app.isuserloaded flag
 * is shared state that routes presence: while it is false, presence packets are queued in
 * app.userpresence and the last presence string is kept in presenceStr, and both are processed
 * once loading finishes. showRecent separately rebuilds the recent-chat list from stored messages.
 */
package xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import chats.Announcement;
import chats.Chat;
import chats.ChatType;
import chats.GroupChat;
import chats.MessageStatus;
import chats.MessageType;
import chats.SingleChat;

import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;
import database.messengermodel.MyGroup;

import general.Info;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import leave.LeaveSettingsHandler;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5BytestreamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

import pushtimer.PushTimer;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.filetransfer.OutgoingFileTransferMonitor;
import xmpp.vcard.UserPhotoVcard;

/**
 * Receives roster callbacks from Smack and also owns the listener for presence pushed as custom
 * messages; every write it makes goes through the app's DataBaseAdapter and the app's chat maps.
 */
public class UserHandler implements RosterListener
{
	private MyApplication app = null;
	private DataBaseAdapter dbAdapter = null;
	private Roster roster = null;
	private SingleChat singlechat = null;
	/**
	 * Group chats that changeToAllOffline disabled, keyed by chat id, kept in insertion order.
	 */
	private LinkedHashMap<String, GroupChat> gcs = null;
	private Cursor gCursor = null;
	/**
	 * Reused by presenceChanged for each presence; it is cleared at the start of each use, so its
	 * contents only hold for one call.
	 */
	private ContentValues values_update = null;
	
	/**
	 * Debounce timer for the user-list refresh: each presence cancels the pending task and
	 * schedules a new one, so a burst of presences causes one refresh 2000 ms after the last of
	 * them.
	 */
	private Timer timer = null;
	private short intervel_refresh = 2000; 
	/**
	 * Presence string that arrived before users were loaded; saveRoster passes it to parsePresence
	 * after loading, which clears it.
	 */
	private String presenceStr = null;
	private XMPPConnection connection;
	
	public UserHandler(MyApplication a, XMPPConnection connection)	
	{
		this.app = a;
		this.connection = connection;
		dbAdapter = app.getDataBaseAdapter();
		// Cleared before the roster listener is registered, so any presence that arrives from then
		// on is queued until initializeUsers has written the users.
		app.isuserloaded = false;
		roster = connection.getRoster();
		roster.addRosterListener(this);
		init();	
	}
	
	private void initializeUsers(boolean refresh)
	{
		ContentValues values = new ContentValues();
		String jabberid = null;
		String presencemode = null;
		Presence presence = null;
		String userid = null;
		Collection<RosterEntry> entries = roster.getEntries();	
		// Filled with the local part of each entry's jid in roster order; on a refresh it lists
		// the users to keep, and deleteUnwantedUsers removes every other stored user.
		String[] filterusers = new String[entries.size()]; 
		// Executors are set up first because each entry below submits a vCard photo request to
		// them.
		app.initExecutors();	
		app.clearGCount();
		ContentValues values_group = new ContentValues();
		short i = 0;
		
		for (RosterEntry entry : entries) 
		{	
			values.clear();
			jabberid = entry.getUser();
			userid = StringUtils.parseName(jabberid);
			filterusers[i] = userid;
			i++;
			app.submitPhotoRequest(new UserPhotoVcard(app, jabberid, entry.getPhotoKey(), userid, entry.getName()));
			values.put("jabberid", jabberid);
			values.put("userid", userid);
			values.put("name", entry.getName());
			presence = roster.getPresence(entry.getUser());	
			// The status column is only set when the entry has a personal message, so an update
			// never overwrites a stored status with null.
			presencemode = entry.getPersonalMessage();
			if(presencemode != null)
			{
				values.put("presencestatus", presencemode);
			}
			values.put("presencemode", getModeName(presence.getMode()));
			
			// With several groups the loop overwrites the value, so the last group wins: groups A
			// then B store B. Entries without a group are filed under "Online Users".
			if(entry.getGroups().size() != 0)
			{
				for(RosterGroup group: entry.getGroups())
				{
					values.put("usergroup", group.getName());
				}
			}
			else
			{
				values.put("usergroup", "Online Users");
			}
			
			// True only when hd is exactly "1"; a null or any other value gives false.
			boolean serverfilter = entry.getHd() != null && entry.getHd().equals("1");
			values.put("serverfilter", serverfilter);
			
			// Known users are updated and keep their stored presence type; new users are inserted
			// as unavailable, so they show offline until a presence for them arrives.
			if(dbAdapter.isUpdateUser(userid))
			{
				dbAdapter.updateUser(values, userid);
			}
			else
			{
				values.put("presencetype", Presence.Type.unavailable.ordinal());
				dbAdapter.insertUser(values, false);
			}
			
			// The entry's serverfilter flag is copied onto the stored group row whose name matches
			// the user's group.
			values_group.clear();
			values_group.put("serverfilter", serverfilter);
			String usergroup = values.getAsString("usergroup");
			if(usergroup != null)
			{
				// Escape quotes so group names cannot break the selection
				usergroup = usergroup.replace("'", "''");
			}
			dbAdapter.updateGroup(values_group, "groupname = '" + usergroup + "'");
		}
		
		// Users are pruned only on a full refresh; a failure is logged and loading carries on.
		if(refresh)
		{
			try
			{
				dbAdapter.deleteUnwantedUsers(filterusers);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Set before the queue is replayed, so from here on presenceChanged writes to the database
		// directly instead of adding to app.userpresence.
		app.isuserloaded = true;
		
		Iterator<Presence> presenceiterator = app.userpresence.iterator();
	    short presence_type;
	    String jid_username = null;
	    String presencestatus = null;
	    
	    // Replays the presences queued while users were loading; a null status is stored as an
	    // empty string, which clears the status column.
	    while(presenceiterator.hasNext()) 
		{
	    	presence = presenceiterator.next();
	    	presence_type = getPresenceTypeFromPresence(presence);
	        values.clear();
	    	values.put("presencetype", presence_type);
	    	presencemode = getModeName(presence.getMode());
	    	values.put("presencemode", presencemode);
	    	presencestatus = presence.getStatus();
	    	
	    	if(presencestatus == null)
	    	{
	    		presencestatus = "";
	    	}
	    	
	    	values.put("presencestatus", presencestatus);
	    	values.put("presencenid", presence.getNid());
	    	jid_username = StringUtils.parseName(presence.getFrom());
	    	dbAdapter.updateUser(values, jid_username, presence_type);
	    	updateActiveChat(presence);
	    	updateMember(presence.getFrom(), presencestatus, presencemode, presence_type, presence.getNid(), presence.istClient());
	    }
		
		
		// Queue emptied after the replay so the same presence is not applied twice on the next
		// load.
		app.userpresence.clear();
		// Chats opened before users were loaded get their display name now; stored messages for
		// that jid whose title is still empty receive it, and the chats then join app.chatusers.
		Iterator<?> offlinechatiterator = app.offlinechatusers.values().iterator();
				
		while(offlinechatiterator.hasNext()) 
		{
			singlechat = (SingleChat)offlinechatiterator.next();
			app.fillInfo(singlechat);
			values.clear();
			values.put("title", singlechat.getName());
			String chatid = singlechat.getChatId();
			if(chatid != null)
			{
				// Single quotes are doubled so the jid stays inside the quoted selection, e.g. a'b
				// becomes a''b.
				chatid = chatid.replace("'", "''");
			}
			dbAdapter.updateMessage(values, "jabberid = '" + chatid + "' and title = ''");
		}
		
		app.chatusers.putAll(app.offlinechatusers);
		app.offlinechatusers.clear();
		
		refreshuserlist();
		app.setPushFired(false);
		
		try
		{
			MyInfo.CreateInstance(connection.getUser(), app, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Own presence goes out as away while the push timer is running, otherwise as available.
		if(PushTimer.isRunning())
		{
			app.sendPresence(Mode.away);
		}
		else
		{
			app.sendPresence(Mode.available);
		}
		
		app.sendUnReadWindowBroadcast();
		app.startStatusTimerIfPossible();
		
		// Message status is only requested when some conversation is currently open.
		if(!app.getActiveMemeber().equals(""))
		{
			Intent intentstatus = new Intent();
			intentstatus.setAction("Request Message Status");
			app.sendBroadcast(intentstatus);
		}
		Log.v("UserHandler", "UserHandler - initializeusers end");
		// Rooms are requested last, after users, presence and own info are in place.
		requestRooms();
	}
	
	private void init() 
	{
		values_update = new ContentValues();
		gcs = new LinkedHashMap<String, GroupChat>();
		// One instance acts both as the packet filter and as the listener, so only messages it
		// accepts reach processPacket.
		PresenceListener pl = new PresenceListener(); 
		//listens for presence updates pushed as custom messages
		connection.addPacketListener(pl, pl);
	}
	
	/**
	 * For each stored recent row it either refreshes a chat that is already in the recent list, or
	 * builds a new chat object from its stored type, loads the unread count and last message, and
	 * adds it only when a last message was loaded. Chats with no timed message, or with a last
	 * message older than 15 days, are left or removed instead.
	 */
	protected void showRecent()
	{
		Cursor cursor = dbAdapter.readAllRecent();
		
		if(cursor.moveToFirst())
		{
			short chatidposition = (short)cursor.getColumnIndex("chatid");
			short chattypeposition = (short)cursor.getColumnIndex("chattype");
			short sortorderposition = (short)cursor.getColumnIndex("sortorder");
			short messageid = (short)cursor.getColumnIndex("messageid");
			String chatid = null;
			SingleChat sc = null;
			GroupChat gc = null;
			Chat chat = null;
			
			// Column order used by the numeric getters below: 0 message, 1 status, 2 isyou, 3
			// time, 4 isleft, 5 title, 6 isunread, 7 messagetype, 8 _id, 9 messageid, 10 fileid,
			// 11 secure.
			String columns[] = {"message", "status", "isyou", "time", "isleft", "title", "isunread", "messagetype","_id","messageid","fileid", "secure"};
			
			do
			{
				short chattype = cursor.getShort(chattypeposition);
				chatid = cursor.getString(chatidposition);
				short tag = cursor.getShort(sortorderposition);
				String msgid = cursor.getString(messageid);
				boolean lastmessage = false;
				if(chatid != null)
				{
					// A chat already in recent only gets its Smack chat or MultiUserChat attached
					// again, plus last-message info if that was never filled.
					if(app.isChatInRecent(chatid))
					{
						chat = app.getChat(chatid);
						
						if(chat.isSingleChat())
						{
							((SingleChat)chat).setSmackChat(app.getSmackChat(chatid));
						}
						else if(chat.isGroupChat() || chat.isRoom())
						{
							((GroupChat)chat).setMuc(new MultiUserChat(app.client.getConnection(), chatid));
						}
						
						if(chat.getLastMessageInfo().getMessageid() == null)
						{
							setLastMessageInfo(chat, msgid, chattype);
						}
					}
					else
					{			
						// Denied single chats are left and skipped; any exception while creating
						// the chat also skips the row.
						if(chattype == ChatType.SINGLE_CHAT.ordinal())
						{
							try
							{
								sc = app.recentChat(chatid);
								chat = sc;
								if(sc.isDenied())
								{
									sc.leaveChat();
									continue;
								}
							}
							catch(Exception e)
							{
								continue;
							}
						}
						else if(chattype == ChatType.GROUP_CHAT.ordinal())
						{
							// A group-chat row whose id is a known room is treated as a room, and
							// chattype is rewritten so the last-message parsing below uses the
							// group format.
							if(app.rooms.containsKey(chatid))
							{
								gc = app.recentRoom(chatid);
								chattype = (short)ChatType.ROOM.ordinal();
								chat = gc;
							}
							else
							{
								gc = app.recentGroupChat(chatid);
								// A group chat with no members left is shown but disabled.
								if(gc.getGroupUserCount() == 0)
								{
									//Check if it is leave and disable chat functioning for leave group chats
									gc.disableChatFunctioning();
								}
								chat = gc;
							}
						}
						else if(chattype == ChatType.ROOM.ordinal())
						{
							gc = app.recentRoom(chatid);
							
							if(gc == null)
							{
								continue;
							}
							chat = gc;
						}
						else if(chattype == ChatType.ANNOUNCEMENT.ordinal())
						{
							Announcement announcement = app.recentAnnouncement(chatid);
							chat = announcement;
						}
						
						// Unread ids are reloaded from the database after the chat's list is
						// cleared, so ids are not added twice.
						short unreadcount = dbAdapter.getUnreadCount(chatid);
						chat.setSortOrderOnly(tag);
						chat.setUnreadMessageCount(unreadcount);
						
						if(unreadcount != 0)
						{
							chat.clearAllUnreadMessageid();
							
							Cursor cs = dbAdapter.getUnreadMessageid(chatid);
							
							if(cs.moveToFirst())
							{
								do 
								{
									chat.addUnreadMessageid(cs.getString(0));
								}
								while(cs.moveToNext());
							}
							cs.close();
						}
							chat.setAckmessagecount((short)0);
							
							// Without a message id, lastmessage stays false and the chat is not
							// added to recent.
							if(msgid != null)
							{
								Cursor lastcursor = null;
								try
								{
									lastcursor = dbAdapter.getLastMessage(chat.getChatId(), columns);
									
									if(lastcursor.moveToFirst())
									{
										chat.messageInfo.setMessageid(lastcursor.getString(9));
										if(chattype == ChatType.GROUP_CHAT.ordinal() || chattype == ChatType.ROOM.ordinal())
										{
											((GroupChat)chat).clearCount();
											// Group messages are stored as segments separated by "code000split0", each optionally followed by "code000t" and a timestamp
											String lastmsgarray[] = lastcursor.getString(0).split("code000split0");
											chat.messageInfo.setMessage(lastcursor.getString(0));
											if(lastmsgarray.length > 0)
											{
												// Only the last segment counts:
												// "aaacode000split0bbbcode000t12345" gives last
												// message "bbb" and time 12345; without the time
												// marker the time column is used.
												String splitmessages[] = lastmsgarray[lastmsgarray.length - 1].split("code000t");
												chat.messageInfo.setLastMessage(splitmessages[0]);
												if(splitmessages.length > 1)
												{
													chat.messageInfo.setTime(Long.parseLong(splitmessages[1]));
												}
												else
												{
													chat.messageInfo.setTime(lastcursor.getLong(3));
												}
											}
											else
											{				
												chat.messageInfo.setMessage(lastmsgarray[0]);
												chat.messageInfo.setTime(lastcursor.getLong(3));
											}
											
											// Any exception in this block is caught below, which
											// leaves lastmessage false and keeps the chat out of
											// recent.
											chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(lastcursor.getShort(1)));
											
											if(app.isDeskChat(chat.getChatId()))
											{
												chat.enableDeskChat();
												chat.setName("Output Desk");
												chat.setSubject(app.getSubjectFromDeskChatid(chat.getChatId()));
											}
										}
										else
										{
											// Announcements take their name from the title column
											// if their info was not filled; their message text is
											// not set here.
											if(chat.isAnnouncement())
											{
												if(!((Announcement)chat).isInfoFilled())
												{
													String newname = lastcursor.getString(5);
													
													if(newname != null && !newname.isEmpty())
													{
														((Announcement)chat).setName(newname);
													}
												}
											}
											else if(lastcursor.getShort(11) == 1)
											{
												chat.messageInfo.setMessage("");
											}
											else
											{
												chat.messageInfo.setMessage(lastcursor.getString(0));
											}
											chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(lastcursor.getShort(1)));
											chat.messageInfo.setTime(lastcursor.getLong(3));
										}
										chat.messageInfo.setIsYou(lastcursor.getShort(2) == 1);
										chat.messageInfo.setIsLeft(lastcursor.getShort(4) == 1);
										chat.messageInfo.setName(lastcursor.getString(5));
										chat.messageInfo.setIsUnread(lastcursor.getShort(6) == 1);
										chat.messageInfo.setType(MessageType.fromValue(lastcursor.getShort(7)));
										chat.messageInfo.setId(lastcursor.getLong(8));
										chat.messageInfo.fileid = lastcursor.getString(10);
										
										long time = chat.messageInfo.getTime();
										
										// A chat with no message time is removed: rooms only from
										// the recent list, other chats by leaving them.
										if(time == 0)
										{
											if(chat.isRoom())
											{
												chat.castToGroupChat().deleteOnlyInRecent();
											}
											else
											{
												chat.leaveChat();
												
											}
										}
										else
										{
											// A last message more than 15 days old by
											// Util.numberOfDays is removed the same way; only
											// chats within that range set lastmessage.
											if(Util.numberOfDays(System.currentTimeMillis(), time) > 15)
											{
												if(chat.isRoom())
												{
													chat.castToGroupChat().deleteOnlyInRecent();
												}
												else
												{
													chat.leaveChat();
												}
												
											}
											else
											{
												lastmessage = true;
											}
										}
										
									}
									lastcursor.close();
								}
								catch(Exception e)
								{
									lastmessage = false;
									if(lastcursor != null)
									{
										lastcursor.close();
									}
								}
							}
					
						if(lastmessage)
						{
							app.addChatToRecent(chatid ,chat);
						}
					}
				}
			}
			while(cursor.moveToNext());
			
		}
		
		// Chats are shown whenever any recent row exists, even if every row was skipped.
		if(cursor.getCount() != 0)
		{
			Intent intent = new Intent();
			intent.setAction("Show Chats");
			app.sendBroadcast(intent);
		}
		
		cursor.close();
		refreshRecents();
		app.sendUnReadWindowBroadcast();
	}
	
	/**
	 * Fills the chat's last-message info from the newest stored message, in the same way as
	 * showRecent, except that group and room chats always get status DELIVERD_TO_SERVER. A null or
	 * empty msgid returns without reading. On any exception the cursor is closed and the fields
	 * set so far stay as they are.
	 */
	private void setLastMessageInfo(Chat chat, String msgid, short chattype)
	{
		if(msgid == null || msgid.isEmpty())
		{
			return;
		}
		
		Cursor cursor = null;
		
		try
		{
			String columns[] = {"message", "status", "isyou", "time", "isleft", "title", "isunread", "messagetype", "_id", "messageid", "fileid", "secure"};
		
			cursor = dbAdapter.getLastMessage(chat.getChatId(), columns);
			
			if(cursor.moveToFirst())
			{
				chat.messageInfo.setMessageid(cursor.getString(9));
				if(chattype == ChatType.GROUP_CHAT.ordinal() || chattype == ChatType.ROOM.ordinal())
				{
					try
					{
						((GroupChat)chat).clearCount();
					}
					catch(Exception e) {};
					String lastmsgarray[] = cursor.getString(0).split("code000split0");
					chat.messageInfo.setMessage(cursor.getString(0));
					if(lastmsgarray.length > 0)
					{
						String splitmessages[] = lastmsgarray[lastmsgarray.length - 1].split("code000t");
						chat.messageInfo.setLastMessage(splitmessages[0]);
						if(splitmessages.length > 1)
						{
							chat.messageInfo.setTime(Long.parseLong(splitmessages[1]));
						}
						else
						{
							chat.messageInfo.setTime(cursor.getLong(3));
						}
					}
					else
					{				
						chat.messageInfo.setMessage(lastmsgarray[0]);
						chat.messageInfo.setTime(cursor.getLong(3));
					}
					
					chat.messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);
					
					if(app.isDeskChat(chat.getChatId()))
					{
						chat.enableDeskChat();
						chat.setName("Output Desk");
						chat.setSubject(app.getSubjectFromDeskChatid(chat.getChatId()));
					}
				}
				else
				{
					if(cursor.getShort(11) == 1)
					{
						chat.messageInfo.setMessage("");
					}
					else
					{
						chat.messageInfo.setMessage(cursor.getString(0));
					}
					chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(cursor.getShort(1)));
					chat.messageInfo.setTime(cursor.getLong(3));
				}
				chat.messageInfo.setIsYou(cursor.getShort(2) == 1);
				chat.messageInfo.setIsLeft(cursor.getShort(4) == 1);
				chat.messageInfo.setName(cursor.getString(5));
				chat.messageInfo.setIsUnread(cursor.getShort(6) == 1);
				chat.messageInfo.setType(MessageType.fromValue(cursor.getShort(7)));
				chat.messageInfo.setId(cursor.getLong(8));
				chat.messageInfo.fileid = cursor.getString(10);
			}
			cursor.close();
		}
		catch(Exception e)
		{
			if(cursor != null)
			{
				cursor.close();
			}
			
		}
	}
	
	private void sendOfflineFile()
	{
		Timer timer = new Timer();
		timer.schedule(new OfflineFile(), 5000);
	}
	
	/**
	 * Re-enables each group chat that has not expired; validateAndDisableChat may then disable it
	 * again.
	 */
	protected void joinGroupChat()
	{
		String[] chats = app.getChatKeys();
		Chat chat = null;
		
		for(int i = 0; i < chats.length; i++)
		{
			chat = app.getChat(chats[i]);
			
			if(chat.isGroupChat())
			{
				if(!chat.castToGroupChat().isGcExpired())
				{
					chat.enableChatFunctioning();
					chat.castToGroupChat().validateAndDisableChat();
				}
			}
		}
	}
	
	/**
	 * Synchronized so roster callbacks arriving together cannot run two loads at once; any failure
	 * is logged.
	 */
	protected synchronized void updateUsers(boolean refresh)
	{
		try
		{
			initializeUsers(refresh);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Publishes a vCard describing this device on a background thread after
	 * MyApplication.sleepInterval: "Tablet" or "Mobile" as user name, manufacturer, model and app
	 * version as host, and "Android" as host IP.
	 */
	private void updateMyInfo()
	{
		new Thread()
		{
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try
				{
					Thread.sleep(MyApplication.sleepInterval);
				}	
				catch(Exception e){};
				
				VCard vCard = new VCard();
				if(app.isTablet)
				{
					vCard.setUserName("Tablet");
				}
				else
				{
					vCard.setUserName("Mobile");
				}
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				vCard.setHost(manufacturer + " - " + model +",App version " +app.getResources().getString(R.string.version));
				vCard.setHostIp("Android");
				
				try 
				{
					vCard.save(connection);
				}
				catch (XMPPException e1)
				{
					e1.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
				
				}
			}
		}.start();
	}
	
	private void refreshuserlist()
	{
		Intent intent=new Intent();
		intent.setAction("RefreshUserList");
		app.sendBroadcast(intent);
	}
	
	private void refreshRecents()
	{
		Intent intent=new Intent();
		intent.setAction("ChatListRefresh");
		app.sendBroadcast(intent);
	}
	
	/**
	 * A null mode maps to an empty string, which is what the database and chat objects store for
	 * "no mode".
	 */
	private String getModeName(Mode mode)
	{
		if(mode != null)
		{
			return mode.name();
		}
		
		return "";
	}
	
	private void showUsersScreen()
	{
		Intent intent=new Intent();
		intent.setAction("USER LOADED");
		app.sendBroadcast(intent);
	}
	
	/**
	 * Sets every stored user to unavailable, then asks the user list to redraw.
	 */
	private void moveToOffline()
	{
		dbAdapter.updateAllUser((short)Presence.Type.unavailable.ordinal());
		refreshuserlist();
	}
	
	/**
	 * Clears pending status jids and disables all group chats at once; after 30 seconds, only if
	 * the client is still not authenticated, all users and single chats are shown offline. A
	 * reconnect within 30 s therefore keeps the contacts' states.
	 */
	public void changeToAllOffline() 
	{
		app.removeAllJabberIdFromPendingStatusCollection();
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				// The one-shot timer cancels itself first so its thread ends after this run.
				timer.cancel();
				if(!app.client.isAuthenticated())
				{
					moveToOffline();
					String activemember = app.getActiveMemeber();
					
					Iterator<Chat> objects = app.chatusers.values().iterator();
					
					while(objects.hasNext()) 
					{
						Chat chat = objects.next();
						
						if(chat.isSingleChat())
						{
							SingleChat sc = (SingleChat) chat;
							sc.setPresenceType(false);
							sc.setPresenceMode("");
							sc.setTClient(false);
							
							if(activemember.equalsIgnoreCase(sc.getChatId()))
							{
								updateActiveStatus(false, "");
							}
						}
					}
							
					refreshRecents();		
				}
			}
		}, 30000);
		
		Iterator<Chat> iterator = app.chatusers.values().iterator();
		
		while(iterator.hasNext())
		{
			Chat chat = iterator.next();
			if(chat.isGroupChat())
			{
				gcs.put(chat.getChatId(), (GroupChat) chat);
				chat.disableChatFunctioning();
			}
		}	
		
		refreshRecents();
	}
	
	/**
	 * Sends an available presence with mobile mode and the stored personal message on a background
	 * thread; failures are only logged.
	 */
	public void sendPresence_MOBILE() 
	{
		new Thread()
		{
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Presence presence = null;
				try 
				{
					presence = new Presence(Type.available);
					presence.setMode(Mode.mobile);
					presence.setStatus(dbAdapter.personalmsg);
					connection.sendPacket(presence);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void updateActiveStatus(boolean presencetype, String presencemode)
	{
		Intent intent = new Intent();
		intent.putExtra("xmpp.presencetype", presencetype);
		intent.putExtra("xmpp.presencemode", presencemode);
		intent.setAction("ActiveUserStatusChange");
		app.sendBroadcast(intent);
	}
	
	/**
	 * Asks the SOCKS5 bytestream manager for file-transfer proxies; failures are only logged.
	 */
	protected void determineProxies() 
	{
		Socks5BytestreamManager manager = Socks5BytestreamManager.getBytestreamManager(connection);
		
		try 
		{
			manager.custom_determineProxies();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}
	
	private class PresenceListener implements PacketFilter,PacketListener
	{
		@Override
		public boolean accept(Packet packet) 
		{
			// Accepts only Message packets whose cmd is "46"; everything else is left to other
			// listeners.
			if(!(packet instanceof Message))
			{
				return false;
			}
			
			Message message = (Message) packet;
			
			if(message.getCmd()!=null && message.getCmd().equals("46"))
			{
				return true;
			}
			
			return false;
		}
		
		@Override
		public void processPacket(Packet packet) 
		{
			Message message = (Message)packet;
			// The body carries the presence list in the format read by parsePresence.
			parsePresence(message.getBody());
		}
	}
	
	
	@Override
	public void entriesAdded(Collection<String> entries) 
	{
		// A roster push reloads users with refresh, so users missing from the roster are deleted.
		updateMyInfo();
		updateUsers(true);
	}
	
	@Override
	public void entriesUpdated(Collection<String> entries) 
	{
		updateUsers(true);
	}
	
	@Override
	public void entriesDeleted(Collection<String> entries) 
	{
	}
	
	@Override
	public void entriesAdded(IQ iq, Collection<String> entries) 
	{
		saveRoster(iq);
	}
	
	@Override
	public void entriesUpdated(IQ iq, Collection<String> entries)	
	{
		saveRoster(iq);
	}
	
	/**
	 * Stores the user, group and refresh dates from the IQ on the connection and in preferences
	 * when present, then reloads users. A fullrefresh of 0 keeps stored users missing from the
	 * roster; any other value prunes them. Afterwards it refreshes denied single chats, processes
	 * any stashed presence string and requests leave settings.
	 */
	private void saveRoster(IQ iq)
	{
		updateMyInfo();
		String str = iq.getUserupdateddate();
		XMPPConnection con = app.client.getConnection();
		
		if(str != null)
		{
			con.setUserupdateddate(str);
			app.saveToPreference("userupdateddate", str);
		}
		
		str = iq.getGroupupdateddate();
		
		if(str != null)
		{
			con.setGroupupdateddate(str);
			app.saveToPreference("groupupdateddate", str);
		}
		
		str = iq.getRefreshdate();
		
		if(str != null)
		{
			con.setRefreshdate(str);
			app.saveToPreference("refreshdate", str);
		}
		
		if(iq.getFullrefresh() == 0)
		{
			updateUsers(false);
		}
		else
		{
			updateUsers(true);
		}
		
		// Keys are copied to an array first, so the loop works on a snapshot of the chat ids.
		Object objects[] = app.chatusers.keySet().toArray();
		String jabberid;
		Chat object;
		
		for(int i = 0 ; i< objects.length;i++)
		{
			jabberid = (String)objects[i];
			object = app.chatusers.get(jabberid);
			
			if(object.isSingleChat())
			{
				SingleChat sc = ((SingleChat)object);
				
				if(sc.isDenied())
				{
					sc.updateInfo();
				}
			}
		}
		
		// Applies presence that arrived before loading; if loading failed and isuserloaded is
		// still false, parsePresence just stashes it again.
		parsePresence(presenceStr);
		
		LeaveSettingsHandler.getInstance().request("");
	}
	
	/**
	 * Updates the open single chat for the sender, or, if there is none but the sender is the
	 * active member, broadcasts the status to the conversation screen. Mobile mode is shown
	 * available only when app.mobilestaus allows it; other modes are available when the type has
	 * ordinal 0, the first Presence.Type constant.
	 */
	private void updateActiveChat(Presence presence)
	{
		if(app.chatusers.containsKey(presence.getFrom()))
		{
			SingleChat chat = ((SingleChat)app.chatusers.get(presence.getFrom()));
			
			if(presence.getMode() == Mode.mobile)
			{
				chat.setPresenceType(app.mobilestaus);
			}
			else
			{
				chat.setPresenceType(presence.getType().ordinal() == 0);
			}
			
			chat.setPresenceMode(getModeName(presence.getMode()));
			chat.setNetworkid(presence.getNid());
			chat.setTClient(presence.istClient());
			refreshRecents();
			
			if(chat.isActiveChat())
			{	
				Intent intent = new Intent();
				intent.setAction("Update Status in Chat");
				app.sendBroadcast(intent);		
			}
		}
		else
		{
			if(app.getActiveMemeber().equalsIgnoreCase(presence.getFrom()))
			{
				if(presence.getMode() == Mode.mobile)
				{
					updateActiveStatus(app.mobilestaus, getModeName(Mode.mobile));
				}
				else
				{
					updateActiveStatus(presence.getType().ordinal() == 0, getModeName(presence.getMode()));
				}
				
				Intent intent = new Intent();
				intent.setAction("Securemode");
				app.sendBroadcast(intent);
			}
		}
	}
	@Override
	public void presenceChanged(Presence presence) 
	{
		// Presence is ignored while the connection is not authenticated.
		if(connection.isAuthenticated())
		{
			short presencetype = 0;
	        String presencemode = null;
	        String presencestatus = null;
	        String jid_username = null;
			
			if(app.isuserloaded)
			{
				values_update.clear();
				presencetype = getPresenceTypeFromPresence(presence);
		    	values_update.put("presencetype", presencetype);
		    	presencemode = getModeName(presence.getMode());
		    	values_update.put("presencemode", presencemode);
		    	
		    	
	    		presencestatus = "";
	    		
	    		// Status is only written for available presence, so an unavailable presence keeps
	    		// the last stored status text.
	    		if((presencetype == Presence.Type.available.ordinal()))
				{
	    			if( presence.getStatus() != null)
	    			{
	    				presencestatus = presence.getStatus();
	    			}
					values_update.put("presencestatus", presencestatus);				
				}
				
		    	values_update.put("presencenid", presence.getNid());
		    	values_update.put("remoteuser", presence.istClient());
		    	
		    	
		    	// Contacts are updated by their local name; the user's own jid instead updates the
		    	// stored personal message.
		    	if(dbAdapter.isUserThere(presence.getFrom()))
				{
					jid_username = StringUtils.parseName(presence.getFrom());
		    		dbAdapter.updateUser(values_update, jid_username, presencetype);
				}
				else if(presence.getFrom().equalsIgnoreCase(dbAdapter.myjabberid))
				{
			   		if( presence.getType() != Presence.Type.unavailable)
			   		{
			   			dbAdapter.update_personalmessage(presencestatus);
			   			Intent intent = new Intent();
			   			intent.setAction("MYNAME");
			   			app.sendBroadcast(intent);
			   			
			   			// Own presence reported as away is answered by sending available presence.
			   			if(presence.getMode() == Presence.Mode.away)
			   			{
			   				app.sendPresence(Presence.Mode.available);
			   			}
			   		}
				}
			   
				if(timer != null)
				{
					timer.cancel();
				}
				
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
					public void run()
					{
						refreshuserlist();
					}
				}, intervel_refresh);
				
				updateActiveChat(presence);
				
				// Unavailable presence uses the overload that leaves each member's personal
				// message unchanged.
				if(presence.getType() != Presence.Type.unavailable)
				{
					updateMember(presence.getFrom(), presencestatus, presencemode, presencetype, presence.getNid(), presence.istClient());
				}
				else
				{
					updateMember(presence.getFrom(), presencemode, presencetype, presence.getNid(), presence.istClient());
				}
			}
			else
			{
				// Before users are loaded, the presence is kept for initializeUsers to replay.
				app.userpresence.add(presence);
			}
			
			// The pending status collection is kept in step with availability whether or not users
			// are loaded.
			if(presence.getType() == Presence.Type.available)
			{
				app.addJabberidToPendingStatusCollection(presence.getFrom());
			}
			else if(presence.getType() == Presence.Type.unavailable)
			{
				app.removeJabberidFromPendingStatusCollection(presence.getFrom());
			}
		}
	}
	
	private void updateGroupCount(String presencemode, short newpresencetype)
	{
		gCursor = dbAdapter.getGroupAndPresence(presencemode);
		
		if(gCursor.moveToFirst())
		{
			String group = gCursor.getString(0);
			
			if(newpresencetype != gCursor.getShort(1))
			{
				if(newpresencetype != Presence.Type.available.ordinal())
				{
					app.decrementGCount(group);
					app.incrementOffineCount();
				}
				else
				{
					app.incrementGCount(group);
					app.decrementOfflineCount();
				}
			}
		}
		gCursor.close();
		gCursor = null;
	}
	
	/**
	 * Mobile mode follows the app.mobilestaus setting, available if true and unavailable if false;
	 * every other presence uses its own type's ordinal.
	 */
	private short getPresenceTypeFromPresence(Presence presence)
	{
		short presencetype = 0;
		
		if(presence.getMode() == Mode.mobile)
		{
			if(app.mobilestaus)
			{
				presencetype =(short) Presence.Type.available.ordinal();
			}
			else
			{
				presencetype =(short) Presence.Type.unavailable.ordinal();
			}
		}
		else
		{
			presencetype = (short)presence.getType().ordinal();
		}
		
		return presencetype;
	}
	
	private void requestRooms()
	{
		app.client.irooms.requestRooms("");
	}
/////////////////////This will update myGroupMember List based on Presence//////////////	
	private synchronized void updateMember(String jabberid, String personalmsg, String modename, short presenceType, int presenceNID, boolean tClient)
	{
		// Scans every group in MyGroup.myGroupMap and updates each member with this jid, so a user
		// in three groups is updated three times.
		Iterator<Map.Entry<Integer, MyGroup>> iterator = MyGroup.myGroupMap().entrySet().iterator();
		MyGroup.MyGroupUserMember member;
		ArrayList<MyGroup.MyGroupMember> membersList;
		
		while(iterator.hasNext()) 
		{
			MyGroup group = iterator.next().getValue();
			membersList = group.getMemberList();
			
			for(int i = 0; i < membersList.size();i++)
			{
				MyGroup.MyGroupMember mMember = membersList.get(i);
				
				if(jabberid.equals(mMember.jabberid))
				{
					member = (MyGroup.MyGroupUserMember)mMember;
					member.modename = modename;
					member.presenceType = presenceType;
					member.personalMessage = personalmsg;
					member.presenceNid = presenceNID;
					member.tClient = tClient;
				}
			}
		}
	}
	
	/**
	 * Same scan as the overload above, but leaves personalMessage untouched.
	 */
	private void updateMember(String jabberid, String modename, short presenceType, int presenceNID, boolean tClient)
	{
		Iterator<Map.Entry<Integer, MyGroup>> iterator = MyGroup.myGroupMap().entrySet().iterator();
		MyGroup.MyGroupUserMember member;
		ArrayList<MyGroup.MyGroupMember> membersList;
		
		while(iterator.hasNext()) 
		{
			MyGroup group = iterator.next().getValue();
			membersList = group.getMemberList();
			
			for(int i = 0; i < membersList.size();i++)
			{
				MyGroup.MyGroupMember mMember = membersList.get(i);
				
				if(jabberid.equals(mMember.jabberid))
				{
					member = (MyGroup.MyGroupUserMember)mMember;
					member.modename = modename;
					member.presenceType = presenceType;
					member.presenceNid = presenceNID;
					member.tClient = tClient;
				}
			}
		}
	}
	
	/**
	 * Entries are separated by "|" and fields by "^"; split with -1 keeps empty trailing fields.
	 * For "u1@host^F^ hi ^^7^1|u2@host^dnd^^" the first entry becomes mobile mode with status
	 * "hi", network id 7 and remote true, and its type follows app.mobilestaus; the second is dnd
	 * and available with no status written, network id 0 and remote false. The first three fields
	 * of each entry are always read.
	 */
	private void parsePresence(String presencestr)
	{
		if(app.isuserloaded)
		{
			// The stash is cleared first so a string is applied at most once.
			presenceStr = null;
			
			if(presencestr == null || presencestr.isEmpty())
			{
				return;
			}
			
			String[] presences = presencestr.split("\\|", -1);
			String jabberid, presencemode, personalmsg, myjabberid, username;
			ContentValues values = new ContentValues();
			// Compared with each entry's local part to find the user's own entry, which only
			// updates the personal message when it is not empty.
			myjabberid = StringUtils.parseName(app.client.getUser());
			
			Intent intent = new Intent();
			intent.setAction("MYNAME");
			
			for(String singlepresence : presences)
			{
				// jid^mode^status^...^networkid^remoteuser
				String[] presencedetails = singlepresence.split("\\^", -1);
				jabberid = presencedetails[0];
				presencemode = presencedetails[1];
				personalmsg = presencedetails[2];
				username = StringUtils.parseName(jabberid);
				short presenceType;
				boolean availableorunavailable;
				boolean iscPresence = false;
				int nid = 0;
				nid = presencedetails.length >= 5 && !presencedetails[4].isEmpty() ? Integer.parseInt(presencedetails[4]) : 0;
				iscPresence = presencedetails.length >= 6 && presencedetails[5].equalsIgnoreCase("1");
				
				boolean status = personalmsg.isEmpty()? false:true;
				// "F" is the short form for mobile mode.
				if(presencemode.equals("F"))
				{
					presencemode = Presence.Mode.mobile.name();
				}
				
				if(presencemode.equals(Presence.Mode.mobile.name()))
				{
					if(!app.mobilestaus)
					{
						presenceType = (short) Presence.Type.unavailable.ordinal();
						availableorunavailable = false;
					}
					else
					{
						presenceType =(short) Presence.Type.available.ordinal();
						availableorunavailable = true;
					}
				}
				else
				{
					// Any mode that is not mobile counts as available; names that are not
					// Presence.Mode constants are stored as an empty mode.
					presencemode = presencemode.isEmpty()? "":validModeName(presencemode);
					presenceType = (short) Presence.Type.available.ordinal();
					availableorunavailable = true;
				}
				
				
				if(username.equals(myjabberid))
				{
					if(status)
					{
						dbAdapter.update_personalmessage(personalmsg.trim());
						app.sendBroadcast(intent);
					}
				}
				else
				{
					values.clear();
				
					if(status)
					{
						personalmsg =personalmsg.trim();	
						values.put("presencestatus", personalmsg);
					}
				
					values.put("presencetype", (int) presenceType);
					values.put("presencemode", presencemode);
					values.put("presencenid", nid);
					values.put("remoteuser", iscPresence);
		    
					dbAdapter.updateUser(values, username, presenceType);
					
					// Chats are looked up by the full jid, while the database is keyed by local
					// name.
					Chat chat = app.getChat(jabberid);
					
					if(chat != null)
					{
						((SingleChat)chat).setNetworkid(nid);
						((SingleChat)chat).setPresenceMode(presencemode);
						((SingleChat)chat).setPresenceType(availableorunavailable);
						((SingleChat)chat).setTClient(iscPresence);
						if(((SingleChat)chat).isActiveChat())
						{
							app.sendBroadcast(new Intent("Update Status in Chat"));
						}
					}
					else
					{
						// Without an open chat, the status still reaches the conversation screen
						// when this jid is the active member.
						if(app.getActiveMemeber().equals(jabberid))
						{
							Intent intentmy = new Intent();
							intentmy.putExtra("xmpp.presencetype", availableorunavailable);
							intentmy.putExtra("xmpp.presencemode", presencemode);
							intentmy.setAction("ActiveUserStatusChange");
							app.sendBroadcast(intentmy);
							app.sendBroadcast(new Intent("Securemode"));
						}
					}
				
					if(status)
					{		
						updateMember(jabberid, personalmsg, presencemode, presenceType, nid, iscPresence);
					}
					else
					{
						updateMember(jabberid, presencemode, presenceType, nid, iscPresence);
					}
					
					if(availableorunavailable)
					{
						app.addJabberidToPendingStatusCollection(jabberid);
					}
					else
					{
						app.removeJabberidFromPendingStatusCollection(jabberid);
					}
				
				}
			}
			// One refresh of each list and one leave-list request after all entries, not one per
			// entry.
			refreshRecents();
			refreshuserlist();
			app.client.requestLeaveUserList();
		}
		else
		{
			// Before loading, only the latest string is kept; an earlier stashed string is
			// replaced.
			presenceStr = presencestr;
		}
	}
	
	/**
	 * Returns the name when it is a Presence.Mode constant, else an empty string: "dnd" stays
	 * "dnd", "busy" becomes "".
	 */
	private String validModeName(String name) 
	{
		try
		{
			Mode.valueOf(name);
			return name;
		}
		catch(IllegalArgumentException e)
		{
			return "";
		}
	}
	
	private class OfflineFile extends TimerTask
	{
		private Cursor cursor = null;
		private File file = null;
		private OutgoingFileTransferMonitor ofm = null;
		private Queue<OutgoingFileTransferMonitor> queue = null;
		public void run()
		{
			String[] columns = new String[3];
			columns[0] = "_id";
			columns[1] = "filepath";
			columns[2] = "jabberid";
			cursor = dbAdapter.readOfflineFiles(columns, false);
			queue = app.getOutGoingQueue();
			if(cursor.moveToFirst())
			{
				do
				{
					file = new File(cursor.getString(1));
					ofm = new OutgoingFileTransferMonitor(app, file,app.filetransfermanager.createOutgoingFileTransfer(cursor.getString(2)));
					ofm.setPosition(cursor.getLong(0));
					queue.add(ofm);
				}
				while(cursor.moveToNext());
			}
			cursor.close();
			app.sendfiles();
			cursor = null;
		}
	}
	
	private class OfflineMessage extends Thread
	{
			public void run()
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Log.v("UserHandler"," send offline messages");
				app.syncMessages();	
			}
			
			private void requestlog()
			{
				String mid = dbAdapter.getLastMessageId();
				Message message = new Message();
				message.setFrom(dbAdapter.myjabberid);
				message.setType(Message.Type.custom);
				message.setMt(Info.MT_LOG_REQUEST);
				message.setMid(mid);
					
				if(!mid.isEmpty())
				{
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("mday", Info.LOGDAY);
					message.setAttribute(attr);
				}
					
				app.client.getConnection().sendPacket(message);
			}
	}	
}
