package chats;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Followers;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.srimaxutility.DispatchQueue;
import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.Util;

import conversationtone.ConversationTone;

import database.messengermodel.Model;

import dataprovider.DataProvider;

import general.BroadCastUtil;
import general.Info;
import general.RequestTimer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import model.Poll;
import model.PollVote;
import model.Reaction;

import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import timertask.DownloadTimerTask;
import timertask.LoadMessageTimerTask;

import xmpp.MyInfo;
import xmpp.XmppClient;
import xmpp.filetransfer.OutgoingFileTransferMonitor;
import xmpp.log.LogFinished;
import xmpp.rooms.RoomHandler;

public class GroupChat extends Chat implements PacketListener, ParticipantStatusListener, UserStatusListener
{
public static ArrayList<String> updateRoomRequest = new ArrayList<String>();
	
	private static ArrayList<Integer> arrayList_colorcode_dark = new ArrayList<Integer>();
	private static ArrayList<Integer> arrayList_colorcode = new ArrayList<Integer>();
	
	private static final String  OT = "OT" ;
	private static final String  MT = "MT" ;
	
	static
	{
		arrayList_colorcode_dark.add(Color.parseColor("#f7dc6f"));
		arrayList_colorcode_dark.add(Color.parseColor("#d2b4de"));
		arrayList_colorcode_dark.add(Color.parseColor("#a3e4d7"));
		arrayList_colorcode_dark.add(Color.parseColor("#82e0aa"));
		arrayList_colorcode_dark.add(Color.parseColor("#f5cba7"));
		arrayList_colorcode_dark.add(Color.parseColor("#b3b6b7"));
		arrayList_colorcode_dark.add(Color.parseColor("#d2b4de"));
		arrayList_colorcode_dark.add(Color.parseColor("#f5b7b1"));
		arrayList_colorcode_dark.add(Color.parseColor("#e6b0aa"));
		arrayList_colorcode_dark.add(Color.parseColor("#ffa07a"));
		arrayList_colorcode_dark.add(Color.parseColor("#f96585"));
		arrayList_colorcode_dark.add(Color.parseColor("#fdb93a"));
		arrayList_colorcode_dark.add(Color.parseColor("#fc9666"));
		arrayList_colorcode_dark.add(Color.parseColor("#c28af7"));
		arrayList_colorcode_dark.add(Color.parseColor("#f78aea"));
		arrayList_colorcode_dark.add(Color.parseColor("#f78ab5"));
		arrayList_colorcode_dark.add(Color.parseColor("#d7c9c9"));
		arrayList_colorcode_dark.add(Color.parseColor("#f79f81"));
		arrayList_colorcode_dark.add(Color.parseColor("#81F79f"));
		arrayList_colorcode_dark.add(Color.parseColor("#f7819f"));
		
		arrayList_colorcode.add(Color.parseColor("#cd6155"));
		arrayList_colorcode.add(Color.parseColor("#ec7063"));
		arrayList_colorcode.add(Color.parseColor("#af7ac5"));
		arrayList_colorcode.add(Color.parseColor("#a569bd"));
		arrayList_colorcode.add(Color.parseColor("#5499c7"));
		arrayList_colorcode.add(Color.parseColor("#5dade2"));
		arrayList_colorcode.add(Color.parseColor("#48c9b0"));
		arrayList_colorcode.add(Color.parseColor("#16a085"));
		arrayList_colorcode.add(Color.parseColor("#52be80"));
		arrayList_colorcode.add(Color.parseColor("#58d68d"));
		arrayList_colorcode.add(Color.parseColor("#f1c40f"));
		arrayList_colorcode.add(Color.parseColor("#f5b041"));
		arrayList_colorcode.add(Color.parseColor("#e67e22"));
		arrayList_colorcode.add(Color.parseColor("#d35400"));
		arrayList_colorcode.add(Color.parseColor("#99a3a4"));
		arrayList_colorcode.add(Color.parseColor("#566573"));
		arrayList_colorcode.add(Color.parseColor("#641e16"));
		arrayList_colorcode.add(Color.parseColor("#0b5345"));
		arrayList_colorcode.add(Color.parseColor("#7d6608"));
		arrayList_colorcode.add(Color.parseColor("#873600"));
	}
	
	
	/**
	 * None and NotSingleChat both report false; fromBoolValue never returns None, so None only
	 * means "not yet known".
	 */
	public enum RemoteServerChat  {
		None(false),SingleChat(true),NotSingleChat(false);
		
		private boolean rsValue;
		
		RemoteServerChat(boolean value) {
			rsValue = value;
		}
		
		public boolean getRSValue() {
			return rsValue;
		}
		
		public static RemoteServerChat fromBoolValue(boolean bool) {
			if(bool) {
				return SingleChat;
			}
			
			return NotSingleChat;
		}
	}
	
	public  enum Category {
		None,Task,Meeting
		
	}
	
	public interface MemberCallback
	{
		 void saveRole(MemberInfo info,Role role);
		 void removeMember(MemberInfo info);
		 void saveAdminOnlyChat(boolean adminOnlyChat);
	}
	
	public static String DEFAULT_NAME ;
	public static Bitmap remoteUserBitmap(MyApplication app)
	{
		return app.getCommonAvatar();
	}
	private final String MESSAGE_REMOTE_SERVER_SINGE_CHAT_ERR = "Please wait for the receiver to initiate the chat before replying.";
	private final String REMOTE_USER = "Remote User";
	/**
	 * Does nothing when no room is known for the jid.
	 */
	public static void updatePhotoKey(MyApplication app,String jid,String newPhotoKey)
	{
	    GroupChat room = app.getRoom(jid);	
		
		if(room == null) return;
		
		room.setPhotoKey(newPhotoKey);
	}
	
	/**
	 * Setting the role to "none" removes the occupant by nickname. Send failures are ignored.
	 */
	public static void removeUserFromChat(String roomJid,String nickname)
	{
		MUCAdmin admin = new MUCAdmin();
		admin.setFrom(roomJid + "/" + MyApplication.appInstance.getMyDisplayName());
		admin.setTo(roomJid);
		admin.setType(IQ.Type.SET);
		
		MUCAdmin.Item item = new MUCAdmin.Item(null, "none");
		item.setNick(nickname);
		item.setReason("Removed");
		admin.addItem(item);
		
		try
		{
			MyApplication.appInstance.client.sendPacket(admin);
		}
		catch (Exception e)
		{
		}
	}
	
	public static void deleteLogFile(MyApplication app,String jid)
	{
		FileCache fileCache = new FileCache(app, GroupChat.FOLDER_NAME_LOGS);
		fileCache.deleteFile(GroupChat.getRoomLogMessageidFileName(jid));
		fileCache.deleteFile(GroupChat.getRoomSendLogMessageidFileName(jid));
	}
	
	/**
	 * Example: "room@host" gives "room@host_ADMIN_ONLY_CHAT".
	 */
	public static String getAdminOnlyChatKey(String jid)
	{
		return jid + "_ADMIN_ONLY_CHAT";
	}
	
	public void setBottomLogFinished(boolean isfinished)
	{
		roomBottomLogFinished = isfinished;
	}
	
	private boolean isBottomLogFinished() 
	{
		return roomBottomLogFinished;
	}
	
	
	public int test = 10;
	
	
	private class RefreshRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if(listener != null)
			{
				listener.refreshlist();
				listener.scrollTobottom();
			}
		}
	}
	
	/**
	 * Loads owner, admin and member JSON from the room row into users; the column indexes follow
	 * the order of the columns array.
	 */
	private class Members
	{
		private JSONArray keys = null;
		private MemberInfo info = null;
		private String columns[] = {"owner","admins","members","count","pinMessage"};
		public Members()
		{
			addMemebers();
		}
		
		
		private Object addMemebers()
		{
			try 
			{
				// users is cleared first, so a reload fully replaces the previous member list.
				users.clear();   
				
				Cursor c = dbAdapter.getRoom(getChatId(), columns);
				if(c.moveToFirst())
				{
					room_owner = parseJSONString(c.getString(0), Role.OWNER);
					room_admin = parseJSONString(c.getString(1), Role.ADMIN);
					room_member = parseJSONString(c.getString(2), Role.MEMBER);
					updateMemberCount();

					setupPinnedMessage(c.getString(4));
				}
				c.close();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Keys are occupant jids and values are user jids. Example: {"room@host/alice":"42@host"}
		 * gives userid "42" and nickname "alice".
		 */
		private JSONObject parseJSONString(String data,Role role) throws JSONException
		{
			JSONObject outer = new JSONObject(data);
			isRemoteServer();
			if(outer.length() != 0)
			{
				keys = outer.names();
				for(short i = 0;i<keys.length();i++)
				{
					info = new MemberInfo();
					info.role = role;
					info.userid = StringUtils.parseName(outer.getString(keys.getString(i)));
					
					users.put(keys.getString(i), info);
					setRandomColor(keys.getString(i));
					setUserid(StringUtils.parseResource(keys.getString(i)), info.userid);
				}
			}
			return outer;
		}
	}
	
	
	private final String ELEMENT_NAME = "x";
	private final String NAMESPACE = "jabber:x:delay";
	private final String OsuBuzz ="BUZZ!";
	private final Short MAX_COUNT = (short) 7;
	private  String photoKey;
    

	
	private SimpleDateFormat format = null;
	private SimpleDateFormat format2 = null;
	private ArrayList<ContentValues> list_contentvalues = new ArrayList<ContentValues>();
	
    private SharedPreferences sharedpreferences = null;
	
    private MultiUserChat muc = null;
	private String inviter = null;
	private Random rnd = null;
    private Bitmap bmp = null ;;
    private PacketExtension extension = null;
    private RefreshRunnable runnable_refresh = new RefreshRunnable();
	
    private boolean isRoom = false ;
    private boolean forceExit =false;
	
	private String to = null;
    
	private String popupMessage = null;
	private boolean outdeskchat = false;
	
	
	private boolean odChatNotification = false;
	private boolean updateLstMsgId = true ;
	private boolean historyMsg= false;

	private boolean autojoin = false;
	
	private ChatLog last_log =ChatLog.LOG_NONE;
	
	private ChatLog log =ChatLog.LOG_NONE;
	
	private ConversationTone cTone = null;
	
	private HashMap<String, MessageInfo> pendingMessageid = null;
	
	private LinkedHashMap<String, LinkedHashMap<String, Message>>mapReactions=null;
	private LinkedHashMap<String, LinkedHashMap<String, Message>>mapPollVote=null;

	private boolean leaveFromRoom = true;
	
	private String editedMsg = null;
	
	private String editedMsgName = null;

	private String column_name [] = {"title"};
	
	private Cursor cursor_name = null;
	
	private String editedMsg_tmp_name = null;
	
	private String filemessages [] = null;
	private String fname = null;
	private String fsize = null;
	
	private XmlPullParserFactory factory = null;
	private XmlPullParser xpp = null;
	
	private HashMap<String, Integer> map = null;
	private HashMap<String, Integer> colors = null;
	private HashMap<String, String> ackmessageids = null;
	private HashMap<String, String> map_userids = null;
	private LinkedHashMap<String, MemberInfo> users = null;
	
	public String msg_removed = null;
	
	private Intent intent = null;
	private Intent chatintent = null;
	
	private String textToSend = "";

	private long createdTimeInMillis = 0;
	private JSONObject jsonObject_ginfo=null;
	private boolean gcExpired =false;
	private RemoteServerChat remoteServerChat = RemoteServerChat.None;
	private boolean nameSaved = false;
	private Category chatCategory = Category.None;
	private boolean categoryChat = false;
	
	private boolean activeProfile = false;
	
	private String last_logmessageid = null;
	
	private boolean roomBottomLogFinished = false;
	
	private File fileMessageidLog = null;
	private File fileSendMessageidLog = null;
	
	private ArrayList<String> listMessageid = null;
	private ArrayList<String> listSendMessageids = null;
	
	private DispatchQueue dispatchQueue = null;
	
	private boolean requestedLastMsgEmpty = false ;
	
	private boolean adminOnlyChat = false ;
	
	private String remoteServerId = "";
	
	private boolean boolvalue;
	private int notificationid;
	private boolean removed;
	private JSONObject room_admin;
	private JSONObject room_member;
	private JSONObject room_owner;
	

	
protected void resetCount()
{
}

public void clearCount()
{
	
}

/**
 * Skips when a load timer is already registered for the group. The message id is the bare top id
 * for task chats and "chatId|topmsgid" for others.
 */
@Override
public boolean requestLog()
{
	if(app.client.isAuthenticated())
	{
		String group =StringUtils.parseName(getChatId());
		if(app.containsChatid(group)) return false ;
		
		if(!topmsgid.isEmpty())
		{
		    app.addChatid(group,new RequestTimer(new LoadMessageTimerTask(app, group), LoadMessageTimerTask.INTERVEL));	
		}
		
		final Message pa = new Message();
		pa.setFrom(app.getDataBaseAdapter().myjabberid);
		pa.setTo(getChatId());
		pa.setType(Type.custom);
		pa.setMt(Info.MT_LOG_REQUEST);
		pa.setChatRoom(isRoom());
		final HashMap<String, String> ht = new HashMap<String, String>();
		ht.put("tmsg", "20");
		
		if(isRemoteServer())
		{
		  ht.put("rsid", getRemoteServerId());
		}
		pa.setAttribute(ht);
		if(isTaskChat())
		{
		  pa.setMid(topmsgid);	
		}
		else
		{
		  pa.setMid(getChatId() + "|" + topmsgid);
		}
		
		
		app.client.getConnection().sendPacket(pa);
		
		return true ;
	}
	return false ;
}


/**
 * init must run before bindGroupChat: it sets `to`, which is the preference key for the stored
 * group info, and creates the users map.
 */
public GroupChat(MyApplication app,String jid)
{
	super(app, jid, ChatType.GROUP_CHAT);
	init();
	initObjects(jid);
	bindGroupChat();
}

public GroupChat(MyApplication app,String jid,MultiUserChat muc,boolean isRoom)
{
	super(app, jid, ChatType.GROUP_CHAT,isRoom);
	this.muc = muc ;
	init();
	initObjects(jid);
	bindGroupChat();
}

public GroupChat(MyApplication app,String jid,boolean isroom,String remoteServerId)
{
	
	super(app,jid,ChatType.ROOM);
	isRoom = isroom;
	setRemoteServerId(remoteServerId);
	init();
	initObjects(jid);
	initLogFile();
	// Room members load after initObjects because parsing them fills the colors and userid maps
	// created there.
	refreshRoomMember();
	
	sharedpreferences = app.getSharedPreferences("MutePrefs",Context.MODE_PRIVATE);
	muteChat(sharedpreferences.contains(jid));
	
	// initRoom reads sharedpreferences, so it has to run after that field is assigned.
	initRoom();
}

public GroupChat(MyApplication app,String jid,boolean isroom,MultiUserChat muc,String remoteServerId)
{
	super(app,jid,ChatType.ROOM);
	
	this.muc = muc ;
	isRoom = isroom;
	setRemoteServerId(remoteServerId);
	init();
	initObjects(jid);
	initLogFile();
	refreshRoomMember();
	sharedpreferences = app.getSharedPreferences("MutePrefs",Context.MODE_PRIVATE);
	muteChat(sharedpreferences.contains(jid));
	
	initRoom();
	
	list_contentvalues = new ArrayList<ContentValues>();
}

@Override
protected void saveToBulkInsert(ContentValues cv)
{
	// Room messages are buffered until the bottom log finishes, then flushed together by
	// bottomLogFinished. Other chats are written at once or handed to SingleChat's buffer.
	if(isRoom())
	{
	  if(isBottomLogFinished())
	  {
		  dbAdapter.insertMessages(cv);
	  }
	  else
	  {
		  synchronized (list_contentvalues)
		  {
			list_contentvalues.add(cv);
		  }
	  }
	}
	else if(LogFinished.isSingleChatLogFinished())
	{
		dbAdapter.insertMessages(cv);
		saveMessageidToLog(cv.getAsString("messageid"));
	}
	 else
	 {
		SingleChat.saveGCMessageToBulkInsert(cv);
	 }
}

public ArrayList<ContentValues> getMessagesToBulkInsert()
{
	return null;
}

public void clearBulkInsert()
{
	list_contentvalues.clear();
}

private void initRoom()
{
	adminOnlyChat = sharedpreferences.contains(GroupChat.getAdminOnlyChatKey(getChatId()));
}

private void initLogFile()
{
	FileCache fileCache = new FileCache(app, GroupChat.FOLDER_NAME_LOGS);
	
	fileMessageidLog = fileCache.getFile(GroupChat.getRoomLogMessageidFileName(getChatId()));
	if(!fileMessageidLog.exists())
	{
		try 
		{
			fileMessageidLog.createNewFile();
		} 
		catch (Exception e)
		{
		}
	}
	
	fileSendMessageidLog = fileCache.getFile(GroupChat.getRoomSendLogMessageidFileName(getChatId()));
	
	if(!fileSendMessageidLog.exists())
	{
		try 
		{
			fileSendMessageidLog.createNewFile();
		} 
		catch (Exception e)
		{
		}
	}
	
	// The lists and dispatch queue must exist before the send-id file is loaded and before any id
	// is written back.
	listMessageid = new ArrayList<String>();
	listSendMessageids = new ArrayList<String>();
	dispatchQueue = new DispatchQueue();
	dispatchQueue.start();
	loadSendMessageIdsFromFile();
}

private  void bindGroupChat()
{
	chatCategory = chatCategory(getChatId());
	categoryChat = (chatCategory == Category.None ? false : true);
	
	listUndeliverMsgid = new ArrayList<String>();
	loadLocalMessageidIntoCollection();
	
	String data = null ;
	JSONObject jsonObject = null;
	JSONArray array = null;
	MemberInfo info = null;
	String key = null;
	
	try 
	{
		// Group info is stored as JSON under `to`: creation time, an optional name, remote-server
		// flags, and members as an array of one-key objects like [{"room@host/alice":{...}}].
		data = app.valueForKeyFromPreference(to);
		
		setName(GroupChat.DEFAULT_NAME);
		
		if(data != null)
		{
			jsonObject_ginfo = new JSONObject(data);
			createdTimeInMillis = jsonObject_ginfo.getLong(JSONKEY_CREATED_TIME_IN_MILLS);
			long days = (System.currentTimeMillis() - createdTimeInMillis)/(1000*60*60*24);
		   
			// The flag is applied without saving, because it was just read from storage.
			if(jsonObject_ginfo.has(JSON_KEY_RS_SINGLE_CHAT)) {
			  setRemoteServerSingleChat(RemoteServerChat.fromBoolValue(jsonObject_ginfo.getBoolean(JSON_KEY_RS_SINGLE_CHAT)),Model.getString(jsonObject_ginfo, JSON_KEY_REMOTE_SERVER_ID),false);
		    }
			
			if(jsonObject_ginfo.has(JSONKEY_GNAME))
			{
				setName(jsonObject_ginfo.getString(JSONKEY_GNAME));
				nameSaved = true ;
			}
			else
			{
				setName(app.getResources().getString(R.string.groupchat));
			}
			array = jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS);
			
			for(int i =0;i<array.length();i++)
			{
				jsonObject = array.getJSONObject(i);
				// Only the first key of each member object is read.
				key = jsonObject.keys().next();
				info = new MemberInfo(jsonObject.getJSONObject(key));
				users.put(key,info);
			}
			// A chat with at most one member is disabled, except task chats, whose
			// disableChatFunctioning does nothing.
			validateAndDisableChat();
		}
		else
		{
			// With no stored info, the chat starts empty with the current time and is saved
			// immediately.
			jsonObject_ginfo = new JSONObject();
			createdTimeInMillis = System.currentTimeMillis();
			jsonObject_ginfo.put(JSONKEY_CREATED_TIME_IN_MILLS, createdTimeInMillis);
			jsonObject_ginfo.put(JSONKEY_MEMBERS, new JSONArray());
			saveJsonInfo();
		}
		
	} 
	catch (JSONException e) 
	{
		
	}
}


private void initObjects(String jid)
{
    bmp = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_groupchat);
   
    chatintent = app.NewChatIntent();
    chatintent.putExtra("privalia.outputmessenger.jabberid", jid);

    if(isRoom)
    {
      chatintent.putExtra("privalia.outputmessenger.chattype", ChatType.ROOM.ordinal());
    }
    else
    {
      chatintent.putExtra("privalia.outputmessenger.chattype", ChatType.GROUP_CHAT.ordinal());
    }
    
    
    notificationid = app.getGroupChatNotificationId(jid);
    
    rnd = new Random();
    
    map = new HashMap<String, Integer>();
    colors = new HashMap<String, Integer>();
    
    map_userids = new HashMap<String, String>();
    
    try
	{
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		xpp = factory.newPullParser();
	}
	catch (XmlPullParserException e)
	{
		e.printStackTrace();
	}
 
}

private void init()
{
	// `to` is chatId/nickname. It is used as the MUC target, as the preference key for group info,
	// and by getMyRole to find this user's entry.
	String name = app.valueForKeyFromPreference("displayname");
	
	if(name != null)
	{
		to = getChatId()+"/"+name;
	}
	else
	{
		to = getChatId()+"/"+dbAdapter.getNameFromInfoTable(StringUtils.parseName(dbAdapter.myjabberid));
	}
	
	// Both formats use GMT and an English locale so parsing does not depend on the device's locale
	// or zone.
	format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
	format.setTimeZone(TimeZone.getTimeZone("GMT"));
	
	format2 = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss",Locale.ENGLISH);
	format2.setTimeZone(TimeZone.getTimeZone("GMT"));
	
	users = new LinkedHashMap<String, MemberInfo>();
	
	pendingMessageid = new HashMap<String, MessageInfo>();
	
	mapReactions = new LinkedHashMap<String, LinkedHashMap<String,Message>>();
	
	mapPollVote = new LinkedHashMap<String, LinkedHashMap<String,Message>>();
	
	intent = new Intent();
	
	// Listeners are attached only when a MultiUserChat was passed in; otherwise setMuc attaches
	// them later.
	if(muc != null)
	{
	  muc.addMessageListener(this);
	  muc.addParticipantStatusListener(this);
	  muc.addUserStatusListener(this);
	}
	
	cTone = ConversationTone.getInstance(app);
	
	ackmessageids = new HashMap<String, String>();
	
	sharedpreferences = app.getSharedPreferences("MutePrefs",Context.MODE_PRIVATE);
}

public void setAutoJoin(boolean autojoin)
{
	this.autojoin = autojoin;
}

public void autoJoin()
{
	if(autojoin)
	{
		try 
		{
			// The flag is cleared only after join returns, so a failed attempt is retried on the
			// next call.
			join(app.MyDisplayName);	
			autojoin = false;	
		} 
		catch (IllegalStateException e)
		{
		}
		catch(NullPointerException e)
		{
			
		}
	}
		
}

public void setMuc(MultiUserChat muc)
{
	// Listeners come off the previous MultiUserChat first, so it cannot keep delivering packets
	// into this object.
	if(this.muc != null)
	{
	  removeListeners();
	}
	
	this.muc = muc;
	
	this.muc.addMessageListener(this);
	this.muc.addParticipantStatusListener(this);
	this.muc.addUserStatusListener(this);
}


private void setDeskBitmap()
{
	bmp = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_outputdesk);
}

public String getTo()
{
	return to;
}

private synchronized void clearAll()
{
 removeListeners();
 clearAllFileNotification();
 map.clear();	

}

private void clearMessages()
{
	 dbAdapter.deleteMessageOnBackground(getChatId());
}

public void refreshRoomMember()
{
	new Members();
}




public void setODChatNotification(boolean odChatNotification) 
{
	this.odChatNotification = odChatNotification;
}

private void removeListeners()
{
	if(this.muc == null) return;
	this.muc.removeMessageListener(this);
	this.muc.removeParticipantStatusListener(this);
	this.muc.removeUserStatusListener(this);
		
}
private void sendunreadBroadCast()
{
	app.sendUnReadWindowBroadcast();
	
}




@Override
public void addStreamId(String streamId, int notifyId)
{
	map.put(streamId, notifyId);
}

@Override
public void removeStreamId(String streamId)
{
	map.remove(streamId);
}

@Override
public void clearAllFileNotification()
{
	Collection<Integer> items = map.values();
	for(int id:items)
	{
		app.nmgr.cancel(id);
	}
}



/**
 * The mute flag is stored under the raw chat id in the MutePrefs file; the admin-only flag lives
 * in the same file under its suffixed key.
 */
@Override
public void muteChat(boolean mute)
{
	this.mute = mute;
	SharedPreferences.Editor editor = sharedpreferences.edit();
	if(this.mute)
	{
		editor.putBoolean(getChatId(), this.mute);	
	}
	else
	{
		editor.remove(getChatId());
	}
	
	editor.commit();
	
	if(isActiveChat())
	{
		app.sendBroadcast(new Intent("Refresh Popup Items"));
	}
}

public void setInviter(String inviter)
{
	this.inviter= inviter;
}

public void removeusers(String jid)
{
	users.remove(jid);
}

public LinkedHashMap<String, MemberInfo> getUsersCollection()
{
	return users;
}

private MemberInfo getMemberInfo(String jid)
{
	return users.get(jid);
}

/**
 * An unknown key makes unboxing the null value throw NullPointerException; the catch assigns a
 * colour, so the call always returns a colour.
 */
public  int getColors(String key)
{
	try
	{
	   return colors.get(key);
	}
	catch (NullPointerException e)
	{
		setRandomColor(key);
		return colors.get(key);
	}
}

/**
 * users must not be empty; iterator().next() throws NoSuchElementException otherwise.
 */
public String  getLastUserName()
{
	return StringUtils.parseResource(users.keySet().iterator().next());
}

@Override
public boolean isOutputDesk()
{
	return outdeskchat;
}

@Override
public void enableDeskChat()
{
	outdeskchat =true;
	setDeskBitmap();
}

public short getGroupUserCount()
{
	return  (short) users.size();
}

	
/**
 * Returns quoted nicknames, for example "'alice','bob'", or null when there are no members.
 */
public String getAllUsers()
{
	String value ="";
	Set<String> keys = users.keySet();
	Iterator<String> names = keys.iterator();
	
	while(names.hasNext())
	{
	   value+="'"+StringUtils.parseResource(names.next())+"',";
	}
	
	if(value.length() != 0)
	{
		value = value.substring(0,value.length() -1);
	}
	else
	{
	  value = null;
	}
	return value;
}

public void invite(String jid)
{
	String name = dbAdapter.getNameFromUserid(StringUtils.parseName(jid));
	
	if(name.isEmpty())
	{
		muc.invite(jid, "");
	}
	else
	{
		muc.invite(jid,name,"");
	}
}

private void invite(String jid,String name)
{
	muc.invite(jid,name,"");
}

public boolean isJoined()
{
	return muc.isJoined();
}

public void join(String name)
{
	try
	{
		muc.join(name);
		resetCount();
		
		if(muc.isJoined())
		{
          intent.setAction("gcjoined");
		}
		else
		{
		  intent.setAction("gcnotjoined");
		}
		
		app.sendBroadcast(intent);
		
		addMyinfo();
	} 
	catch (XMPPException e)
	{
		e.printStackTrace();
	}
	
}

/**
 * Joins first, then invites members of the group who are available, all on a background thread.
 */
public void addUsersFrom(final String group)
{
	new Thread()
	{
		public void run() 
		{
			GroupChat.this.join(MyInfo.getName());
			Cursor rs = dbAdapter.getUsers(new String[]{"jabberid","name"},"usergroup = ? and presencetype = "+Presence.Type.available.ordinal(),new String[]{group});
			if(rs.moveToFirst())
			{
				do 
				{
				  invite(rs.getString(0));	
				}while(rs.moveToNext());
			}
			rs.close();
			Log.v("invited done", "yes");
		};
	}.start();
	
}

private String getNameFromMessageId(String mid)
{
	editedMsg_tmp_name = null;
	cursor_name = dbAdapter.getMessage(mid, column_name);
	if(cursor_name.moveToFirst())
	{
		editedMsg_tmp_name = cursor_name.getString(0);
	}
	
	cursor_name.close();
	return editedMsg_tmp_name;
}










@Override
public MessageSend sendMessage(String message) 
{
	if(!isChatFunctioning())
	{
	  sendMessageBoxAlertToUser(getGroupChatWarningMessage());
	  return MessageSend.Failed;
	}
	
	if(removed)
	{
		sendMessageBoxAlertToUser(getGroupChatWarningMessage());
		return MessageSend.Failed;
	}
	
	// Plain group chats need a live connection. Task chats and rooms save the message locally
	// first, so they can be resent later.
	if(!isTaskChat() && !isRoom() && !app.client.isConnected())
	{
		intent.setAction("Message not Delivered");
    	app.sendBroadcast(intent);
    	return MessageSend.Failed ;
	}
	
	try 
	{
		textToSend =message;
		final Message pa = new Message(to,Message.Type.groupchat);
        pa.setBody(encodeHtml(message));
        pa.setChatRoom(isRoom);
        pa.setAck(isAckchat());
        Acknowledge acknowledge ;
        String packetid = null;
          if(isTaskChat() || isRoom()) 
	      {
        	acknowledge = isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE;
        	// The row is written before sending, and its id is recorded for task or room echo
        	// matching, so the server echo is recognised and not stored twice.
        	saveMessage(message, MyInfo.getName(),false, false, System.currentTimeMillis(), pa.getPacketID(), false, ChatLog.LOG_NONE, false, acknowledge);
        	packetid = pa.getPacketID();
        	
	        if(isTaskChat())
    	    {
	          saveTaskMessageid(packetid);	
	        }
       
	        else
	        {
	        	saveSendMessageIdToFile(packetid);
	        	if(isRemoteServer()) {
	        		pa.setAttribute(remoteServerAttributes());
	        	}
	        }
	      }
		
	     muc.sendMessage(pa);
	     cTone.playOutgoingTone();
	     
	 } 
	catch (Exception e) 
	{
		e.printStackTrace();
		return MessageSend.Failed;
	}
	
	return MessageSend.Success;
}

@Override
public void sendCallMessage(String text)
{
	try
	{
		final Message pa = new Message();
	    pa.setBody(text);
	    pa.setType(Type.groupchat);
	    pa.setTo(to);
	    pa.setChatRoom(isRoom());
	    HashMap<String, String> ht = new HashMap<String, String>();
		ht.put("call", "1");
	    pa.setAttribute(ht);
	    app.client.getConnection().sendPacket(pa);
	}
	catch (Exception e)
	{
	}
	 
}

@Override
public void sendEditMessage(String mid, String message,String smid_log,String hash,MessageInfo info)
{
	try
	{
		final Message pa = new Message(to,Message.Type.groupchat);
        pa.setBody(enCodeMessageFromJsonString(message));
        pa.setChatRoom(isRoom);
        pa.setExistPacketId(mid);
        pa.setRid(smid_log);
         
        HashMap<String, String> ht = new HashMap<String, String>();
        if(isRoom() && isRemoteServer())
        {
          ht.putAll(remoteServerAttributes());
        }
        
        // The admin flag is sent only for this user's own room messages, and only when the app
        // role is admin or member.
        if(isRoom() && (app.isAdminRole() || app.isMemberRole()) && (info != null && info.isyou)){
         ht.put("admin", "1");
        }
        
        pa.setAttribute(ht);
        
        boolean oldVersion = (app.compareToCurrentVersion("1.9.40") == -1 ? true :  false);
        
        // An empty edit means removal. Older versions use the request-response path and delete the
        // forwarded file only on success.
        if(message.isEmpty() && oldVersion)
        {
        	if(app.client.sendEditedMessage(pa).isSuccess()) 
        	{
        	    deleteForwardFileMessage(smid_log, mid, hash);
        	}
        	else
        	{
        		showEditMessageWarningInfo(message.isEmpty());
        	}
        	
        }
        else
        {
        	 app.client.getConnection().sendPacket(pa);
        }
	}
	catch (IllegalStateException e)
	{
	}
}

@Override
public void saveMessage(String message,String name,boolean showTitle,boolean isNotify,long timestamp,String messageid,boolean isUnread,ChatLog log,boolean isBuzz,Acknowledge acknowledge)
{
	long lastTime = messageInfo.getTime();
	boolean lastIsYou = messageInfo.isYou();
	boolean isLeft = messageInfo.getIsLeft();
	// sameSide is true when showTitle equals the previous message's isYou value.
	boolean sameSide = !showTitle ? !lastIsYou : lastIsYou;
	boolean minuteSame = MyApplication.isMinuteSame(timestamp, lastTime);
	boolean newBlock ;
	
	// A message joins the previous block only when it is in the same minute, on the same side,
	// from the same name (case ignored), and neither it nor the previous entry is a file,
	// notification or left marker.
	if(!messageInfo.isFile() && minuteSame && sameSide && name.equalsIgnoreCase(messageInfo.getName()) && !isNotify && !isLeft)
	{
		newBlock = false;
	}
	else
	{
		newBlock = true;
	}
	
	// A plain unacknowledged text that continues a block is folded into the previous row. The
	// row's time changes only when the minute differs.
	if(!isBuzz && showTitle && !newBlock && messageInfo.getAcknowledge() == Acknowledge.NONE)
	{
		if(MyApplication.isMinuteSame(timestamp, lastTime))
		{
			updateMessage(message, messageInfo.getMessageid(), isUnread, messageid);
		}
		else
		{
			updateMessage(message, messageInfo.getMessageid(), timestamp, isUnread, messageid);
		}
	}
	else
	{
		resetCount();
		messageInfo.setMessageIds("");
		insertmessage(message, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, (short)MessageStatus.LOCAL.ordinal(), isBuzz, log, acknowledge, 0L);
		
		if(acknowledge == Acknowledge.ACKNOWLEDGE && showTitle)
		{
			setAckmessagecount((short)(getAckmessagecount() + 1));
		}
		
		// The last message id only moves forward: a message older than the current last one leaves
		// it alone.
		if(updateLstMsgId && !isNotify && messageInfo.getTime() <= timestamp)
		{
			updateMessageid(messageid);
		}
	}
	
	// Replayed log messages never refresh the UI. Muted chats refresh the list or chat row without
	// the unread and notification path in refresh().
	if(log == ChatLog.LOG_NONE)
	{
		if(mute)
		{
			if(listener != null)
			{
				listener.refreshlist(runnable_refresh);
				return;
			}
			app.sendRefreshChatsBroadcast();
			return;
		}
		refresh();
	}
}

public void saveMessage(String message,String name,boolean showTitle,boolean isNotify,long timestamp,String messageid,boolean isUnread,ChatLog log,boolean isBuzz,String rid,Acknowledge acknowledge,MessageStatus status,boolean autodownload,String rsId)
{
	long lastTime = messageInfo.getTime();
	boolean lastIsYou = messageInfo.isYou();
	boolean isLeft = messageInfo.getIsLeft();
	short messageStatus = (short) status.ordinal();
	boolean sameSide = !showTitle ? !lastIsYou : lastIsYou;
	boolean minuteSame = MyApplication.isMinuteSame(timestamp, lastTime);
	boolean download = false;
	boolean newBlock ;
	
	// Unlike the other overloads, a message after a replay packet, or itself from a replay, always
	// starts a new block.
	if(log == ChatLog.LOG_NONE && last_log == ChatLog.LOG_NONE && !messageInfo.isFile() && minuteSame && sameSide && name.equalsIgnoreCase(messageInfo.getName()) && !isNotify && !isLeft)
	{
		newBlock = false;
	}
	else
	{
		newBlock = true;
	}
	
	// Even when every merge condition holds, this overload inserts a new row; the row is only
	// marked as not starting a block.
	if(rid == null && !isBuzz && showTitle && !newBlock && messageInfo.getAcknowledge() == Acknowledge.NONE && messageInfo.getType() != MessageType.MESSAGE_REPLY && acknowledge == Acknowledge.NONE)
	{
		insertmessage(message, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, acknowledge, 0L);
	}
	else
	{
		resetCount();
		messageInfo.setMessageIds("");
		
		// rid "5" is stored as plain text. "4" is stored as a poll. Every other rid carries a JSON
		// reply body that is parsed before dispatch.
		if(rid != null && !rid.equals("5"))
		{
			if(rid.equals("4"))
			{
				insertReplyMessage(message, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_POLL, "", "", "", 0L, acknowledge, null, null, 0L);
			}
			else
			{
				// The parsed parts must contain IsFile and Date. A missing key gives null, and
				// equals or parseLong then throws.
				HashMap<String, String> parts = Chat.parseJSonMessage(message);
				String parentMessage = parts.get("ParentMessage");
				String displayName = parts.get("Displayname");
				boolean isFile = parts.get("IsFile").equals("1");
				long parentTime = Long.parseLong(parts.get("Date"));
				String replyMessage = parts.get("Message");
				
				if(rid.equals("1"))
				{
					if(parts.get("IsDriveFile").equals("1"))
					{
						String fileId = parts.get("FileID");
						String fileHash = parts.get("FileHash");
						String parentKey = parts.get("ParentKey");
						insertDriveMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_FORWARD, displayName, parentMessage, rid, parentTime, acknowledge, fileId, message, parentKey, fileHash, 0L);
					}
					else
					{
						insertReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_FORWARD, displayName, parentMessage, rid, parentTime, acknowledge, null, message, 0L);
						
						if(isFile)
						{
							// The file row gets timestamp + 1 ms so it sorts right after the
							// forward row that carries it.
							long fileTime = timestamp + 1L;
							String fileMessageid = messageid + "@" + parentMessage;
							String fileId = parts.get("FileID");
							String fileHash = parts.get("FileHash");
							String parentKey = parts.get("ParentKey");
							FileStatus fileStatus = FileStatus.Canceled;
							String childMessage = parts.get("ChildMessage");
							String filePath;
							
							// A forward sent by this user in a live packet already has the file
							// locally under its hash. Anything else is pointed at the
							// received-files folder and marked for download.
							if(!showTitle && log == ChatLog.LOG_NONE)
							{
								fileStatus = FileStatus.Successful;
								filePath = dbAdapter.getFilePath(fileHash);
							}
							else
							{
								filePath = receivedFilePath(parentMessage);
								download = true;
							}
							
							saveFileInfo(name, parentMessage, filePath, "", fileMessageid, fileTime, showTitle, false, newBlock, (short) fileStatus.ordinal(), log, MessageStatus.DISPLAYED, displayName, parentMessage, rid, parentTime, fileId, fileHash, parentKey, childMessage);
							
							if(download)
							{
								String parentDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(parentTime);
								
								// Auto-download is requested as flagged. Otherwise a live incoming
								// forward is fetched only when files are kept on the server.
								if(autodownload)
								{
									sendDownloadRequest(fileMessageid, parentMessage, parentDate, rid, fileId, fileHash, parentKey, null, name, showTitle);
								}
								else if(showTitle && app.fileSavedInServer && log == ChatLog.LOG_NONE)
								{
									sendDownloadRequest(fileMessageid, parentMessage, parentDate, rid, fileId, fileHash, parentKey, null, name, showTitle);
								}
							}
						}
					}
				}
				else if(rid.equals("2"))
				{
					insertReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_VIDEO_CONFERENCE, displayName, parentMessage, rid, parentTime, acknowledge, parts.get("FileID"), null, 0L);
				}
				else if(rid.equals("3"))
				{
					insertFileReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, displayName, parentMessage, rid, parentTime, acknowledge, MessageType.MESSAGE_DRIVE, false, rsId, 0L);
				}
				else if(isFile)
				{
					boolean isDriveFile = parts.get("IsDriveFile").equals("1");
					String filePath;
					
					// A drive file, or a reply whose parent has no local file path, keeps the
					// parent message as its path.
					if(isDriveFile || (filePath = dbAdapter.getFilePath(rid)) == null)
					{
						filePath = parentMessage;
					}
					
					insertFileReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, displayName, filePath, rid, parentTime, acknowledge, isDriveFile, 0L);
				}
				else
				{
					insertReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_REPLY, displayName, parentMessage, rid, parentTime, acknowledge, null, null, 0L);
				}
			}
		}
		else
		{
			insertmessage(message, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, acknowledge, 0L);
		}
		
		if(acknowledge == Acknowledge.ACKNOWLEDGE && showTitle)
		{
			setAckmessagecount((short)(getAckmessagecount() + 1));
		}
		
		if(updateLstMsgId && messageInfo.getTime() <= timestamp)
		{
			updateMessageid(messageid);
		}
	}
	
	if(log == ChatLog.LOG_NONE)
	{
		if(mute)
		{
			if(listener != null)
			{
				listener.refreshlist(runnable_refresh);
				return;
			}
			app.sendRefreshChatsBroadcast();
			return;
		}
		refresh();
		return;
	}
	
	// Only replayed messages reach this point; any unread count left on the chat row is cleared.
	if(getUnreadMessageCount() != 0)
	{
		clearUnreadMessageInTable();
	}
}

@Override
public void saveMessage(String message,String name,boolean showTitle,boolean isNotify,long timestamp,String messageid,boolean isUnread,ChatLog log,boolean isBuzz,String rid,Acknowledge acknowledge,boolean autodownload)
{
	long lastTime = messageInfo.getTime();
	boolean lastIsYou = messageInfo.isYou();
	boolean isLeft = messageInfo.getIsLeft();
	boolean sameSide = !showTitle ? !lastIsYou : lastIsYou;
	boolean minuteSame = MyApplication.isMinuteSame(timestamp, lastTime);
	boolean newBlock ;
	
	if(!messageInfo.isFile() && minuteSame && sameSide && name.equalsIgnoreCase(messageInfo.getName()) && !isNotify && !isLeft)
	{
		newBlock = false;
	}
	else
	{
		newBlock = true;
	}
	
	if(rid == null && !isBuzz && showTitle && !newBlock && messageInfo.getAcknowledge() == Acknowledge.NONE)
	{
		if(MyApplication.isMinuteSame(timestamp, lastTime))
		{
			updateMessage(message, messageInfo.getMessageid(), isUnread, messageid);
		}
		else
		{
			updateMessage(message, messageInfo.getMessageid(), timestamp, isUnread, messageid);
		}
	}
	else
	{
		resetCount();
		messageInfo.setMessageIds("");
		
		short messageStatus ;
		
		// A replayed message from someone else that asks for acknowledgement is DISPLAYED if a
		// status row for this user exists, else DELIVERD_TO_SERVER. Other replayed messages from
		// others are DELIVERD_TO_SERVER.
		if(log != ChatLog.LOG_NONE && showTitle)
		{
			if(acknowledge == Acknowledge.ACKNOWLEDGE)
			{
				Cursor cursor = dbAdapter.getMessageStatus(new String[]{"messageid"}, "jabberid = ? and userid = ? and messageid = ?", new String[]{getChatId(), dbAdapter.myuserid, messageid});
				messageStatus = (short) (cursor.getCount() > 0 ? MessageStatus.DISPLAYED.ordinal() : MessageStatus.DELIVERD_TO_SERVER.ordinal());
				cursor.close();
			}
			else
			{
				messageStatus = (short) MessageStatus.DELIVERD_TO_SERVER.ordinal();
			}
		}
		else
		{
			// Live and own messages are LOCAL while disconnected so sendLocalMessage can resend
			// them later.
			messageStatus = (short) (app.client.isConnected() ? MessageStatus.DELIVERD_TO_SERVER : MessageStatus.LOCAL).ordinal();
		}
		
		if(rid != null)
		{
			HashMap<String, String> parts = Chat.parseJSonMessage(message);
			String parentMessage = parts.get("ParentMessage");
			String displayName = parts.get("Displayname");
			boolean isFile = parts.get("IsFile").equals("1");
			long parentTime = Long.parseLong(parts.get("Date"));
			String replyMessage = parts.get("Message");
			
			if(rid.equals("1"))
			{
				if(parts.get("IsDriveFile").equals("1"))
				{
					String fileId = parts.get("FileID");
					String fileHash = parts.get("FileHash");
					String parentKey = parts.get("ParentKey");
					insertDriveMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_FORWARD, displayName, parentMessage, rid, parentTime, acknowledge, fileId, message, parentKey, fileHash, 0L);
				}
				else
				{
					insertReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_FORWARD, displayName, parentMessage, rid, parentTime, acknowledge, null, message, 0L);
					
					if(isFile)
					{
						long fileTime = timestamp + 1L;
						String fileMessageid = messageid + "@" + parentMessage;
						String fileId = parts.get("FileID");
						String fileHash = parts.get("FileHash");
						String parentKey = parts.get("ParentKey");
						FileStatus fileStatus = FileStatus.Canceled;
						String childMessage = parts.get("ChildMessage");
						String filePath;
						
						if(!showTitle && log == ChatLog.LOG_NONE)
						{
							fileStatus = FileStatus.Successful;
							filePath = dbAdapter.getFilePath(fileHash);
						}
						else
						{
							filePath = receivedFilePath(parentMessage);
						}
						
						saveFileInfo(name, parentMessage, filePath, "", fileMessageid, fileTime, showTitle, false, newBlock, (short) fileStatus.ordinal(), log, MessageStatus.DISPLAYED, displayName, parentMessage, rid, parentTime, fileId, fileHash, parentKey, childMessage);
					}
				}
			}
			else if(rid.equals("2"))
			{
				insertReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_VIDEO_CONFERENCE, displayName, parentMessage, rid, parentTime, acknowledge, parts.get("FileID"), null, 0L);
			}
			else if(rid.equals("3"))
			{
				insertFileReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, displayName, parentMessage, rid, parentTime, acknowledge, MessageType.MESSAGE_DRIVE, false, null, 0L);
			}
			else if(isFile)
			{
				boolean isFileReply = parts.get("IsDriveFile").equals("1");
				
				if(!isFileReply)
				{
					parentMessage = dbAdapter.getFilePath(rid);
				}
				
				insertFileReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, displayName, parentMessage, rid, parentTime, acknowledge, isFileReply, 0L);
			}
			else
			{
				insertReplyMessage(replyMessage, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, MessageType.MESSAGE_REPLY, displayName, parentMessage, rid, parentTime, acknowledge, null, null, 0L);
			}
		}
		else
		{
			insertmessage(message, name, timestamp, showTitle, isNotify, newBlock, messageid, isUnread, messageStatus, isBuzz, log, acknowledge, 0L);
		}
		
		// Only delivered messages that ask for acknowledgement raise the pending-ack counter;
		// DISPLAYED ones are already handled.
		if(acknowledge == Acknowledge.ACKNOWLEDGE && showTitle && messageStatus == MessageStatus.DELIVERD_TO_SERVER.ordinal())
		{
			setAckmessagecount((short)(getAckmessagecount() + 1));
		}
		
		if(updateLstMsgId && !isNotify && messageInfo.getTime() <= timestamp)
		{
			updateMessageid(messageid);
		}
	}
	
	if(log == ChatLog.LOG_NONE)
	{
		if(mute)
		{
			if(listener != null)
			{
				listener.refreshlist(runnable_refresh);
				return;
			}
			app.sendRefreshChatsBroadcast();
			return;
		}
		refresh();
	}
}

@Override
@Deprecated
public void saveFileInfo(String name,String filename,String filepath,String filesize,String messageid,long timestamp,boolean showTitle,boolean isNotify,short status,ChatLog log,String fdescription,String rsId)
{
	super.saveFileInfo(name, filename, filepath, filesize, messageid, timestamp, showTitle, isNotify, status, log, fdescription, rsId);
	
	// For a live group chat with an empty id collection, the file's id is also written to the
	// database as the last message id.
	if(log == ChatLog.LOG_NONE && isGroupChat() && app.isMessageidCollectionEmpty())
	{
		dbAdapter.updateLastMessageid(messageid);
		updateMessageid(messageid);
	}
	else if(updateLstMsgId && messageInfo.getTime() <= timestamp)
	{
		updateMessageid(messageid);
	}
	
	// Tones and displayed/unread handling apply only to live file messages: the incoming tone for
	// others' files and the outgoing tone for own files while authenticated.
	if(log == ChatLog.LOG_NONE)
	{
		if(app.getActiveMemeber() != null && app.getActiveMemeber().equals(getChatId()))
		{
			if(showTitle)
			{
				cTone.playIncomingTone();
			}
			else if(app.client != null && app.client.isAuthenticated())
			{
				cTone.playOutgoingTone();
			}
		}
		
		if(showTitle)
		{
			app.expandTimer();
			
			if(app.isApplicationOpen() && isActiveChat())
			{
				sendDisplayedStatus(messageid);
			}
			else
			{
				addUnreadMessageid(messageid);
			}
		}
	}
}

@Override
public Result sendDownloadRequest(String messageid,String filename,String datetime,String rid,String fileid,String hash,String parentkey,String rsId,String displayName, boolean autodownload)
{
	try 
	{
		// A download already pending for this messageid is not requested again; the timer
		// registered below clears that state after 30 s.
		if(app.isDownloadRequested(messageid)) return Result.NONE;
		if(!app.client.isAuthenticated()) return Result.FAILED_1;
		
		String jid = null;
		
		jid = dbAdapter.getJabberidFromName(dbAdapter.getTitleForMessage(messageid));
		
		if(!app.fileSavedInServer && dbAdapter.getPresenceType(jid).shortValue() != Presence.Type.available.ordinal())
		{
		  return Result.FAILED_2; 
		}
		
		if(jid == null)
		{
			jid = dbAdapter.myjabberid;
		}
		
		final Message pa = new Message(jid,Message.Type.custom);
		pa.setFrom(dbAdapter.myjabberid);
		pa.setMt("5");
		pa.setCmd("66");
		pa.setFileName(filename);
		pa.setDt(datetime);
		// Without a reply id the request keeps this placeholder packet id and sends the messageid
		// as the hash.
		pa.setPacketID("ID_NOT_AVAILABLE");
		final HashMap<String, String> ht = new HashMap<String, String>();
		ht.put("chatroomkey",getChatId());
		
		if(autodownload && app.isRemoteServerIdValid(rsId)) {
			ht.put("rsid",rsId);
			ht.put("dname",displayName);
		}
		
		if(rid == null)
		{
			pa.setHash(messageid);
		}
		else
		{
			pa.setHash(hash);
			pa.setPacketID(messageid.split("@")[0]);
			ht.put("rid", rid);
			ht.put("pkey",parentkey);
			ht.put("fileid",fileid);
		}
		
		pa.setAttribute(ht);
		
	
		app.client.getConnection().sendPacket(pa);
		
		app.addDownloadRequest(messageid,new RequestTimer(new DownloadTimerTask(app,messageid), 30000L));

	    return Result.SUCCESSFUL	;
	}
	catch (Exception e)
	{
	}
	return Result.NONE;
	
}

@Override
public void sendBuzz()
{
	if(!isChatFunctioning())
	{
	  sendMessageBoxAlertToUser("Current group chat can not be continued. Create a new one.");
	  return;	
	}
	
	if(!app.client.isAuthenticated())
	{
	  sendMessageBoxAlertToUser("Unable to send BUZZ now !");
	  return ;	
	}
	
	try 
	{
		Message pa = new Message(to, Type.groupchat);
		pa.setFrom(dbAdapter.myjabberid);
		pa.setBody(OsuBuzz);
		pa.setBuzz(true);
		pa.setChatRoom(isRoom);
		muc.sendMessage(pa);
		
	} 
	catch (Exception e) 
	{
	}
	
}

@Override
public void sendTypingMessage() 
{
	try
	{
		// No body is set; receivers treat an empty, untitled packet as a typing notice.
		Message pa = new Message(to,Type.groupchat);
		pa.setFrom(dbAdapter.myjabberid);
		pa.setChatRoom(isRoom());
		muc.sendMessage(pa);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

@Override
public void saveMessage(String message)
{
	if(isRoom())
	{
		resetCount();
		String jid = StringUtils.randomString(5);
		insertmessage(message, "Me",System.currentTimeMillis(), false, false,true, jid, false,(short)MessageStatus.LOCAL.ordinal(),false,ChatLog.LOG_NONE,isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, 0L);
		updateMessageid(jid);
		refresh();
	}
}

public boolean isMessageAcknowledgedInGC(boolean isYou,String mid)
{
	boolean value = false ;
	
	String keyparts [] = null ;
	String userid = null ;
	
	Set<String> keys = app.getAckedAllKeys();
	
	// Acked keys have the form "messageid|userid", for example "m1|42". For own messages a key
	// counts only if it has exactly two parts and the user part is this user; for others any key
	// with the messageid prefix counts.
	for(String key:keys)
	{
		value = key.startsWith(mid);
		
		if(value)
		{
			keyparts = key.split("\\|",-1);
			
			if(isYou)
			{
				userid = dbAdapter.myuserid;
				
				if(keyparts.length == 2 && keyparts[1].equals(userid))
				{
					return true;
				}
			}
			else
			{
				return true ;
			}
			
		}	
	}
	
	return false;
}

public boolean isMessageAcknowledgedInRoom(boolean isYou,String mid)
{
	boolean value = false ;
	
	String keyparts [] = null ;
	String userid = null ;
	
	String array [] = getAllAckedmessageidsAsArray();
	
	for(String key:array)
	{
		value = key.startsWith(mid);
		
		if(value)
		{
			keyparts = key.split("\\|",-1);
			
			if(isYou)
			{
				userid = dbAdapter.myuserid;
				
				if(keyparts.length == 2 && keyparts[1].equals(userid))
				{
					return true;
				}
			}
			else
			{
				return true ;
			}
			
		}	
	}
	
	return false;
}


public boolean updateAckedMessage(ChatLog log,boolean isYou,String messageid)
{
	
	// Only the bottom log is applied. Every matching key is removed, even one that did not update
	// a row, so it is consumed once.
	if(log == ChatLog.LOG_BOTTOM)
	{
		
		String keyparts [] = null ;
		String userid = null ;
		boolean value = false ;
		boolean found = false ;
		
		
		ContentValues values = new ContentValues();
		values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());
		
		
		for(String key:getAllAckedmessageidsAsArray())
		{
			value = key.startsWith(messageid);
			
			if(value)
			{
				keyparts = key.split("\\|",-1);
				
				if(keyparts.length == 2)
				{
					found = true;
					userid = keyparts[1];
					
					if(isYou)
					{
						if(userid.equals(dbAdapter.myuserid))
						{
							dbAdapter.updateMessageWithMessageid(messageid, values);
						}
					}
					else
					{
						dbAdapter.updateMessageWithMessageid(messageid, values);
					}
				}
				
				removeAckedmessageid(key);
			}	
		}
		
		return found;
		
	}
	
	return false ;
}
	

public boolean updateAckmessage(String messageid)
{
	
	if(isConatinsAckmessageid(messageid))
	{
		ContentValues values = new ContentValues();
		values.put("ack", Acknowledge.ACKNOWLEDGE.ordinal());
		dbAdapter.updateMessageWithMessageid(messageid, values);
		removeAckmessageid(messageid);
		return true;
	}
	
	return false ;
}
	


@Override
public void processPacket(Packet packet)
{
	try
	{
		Message pa = (Message)packet;
		
		if(isGroupChat())
		{
			setRemoteServerSingleChat(RemoteServerChat.fromBoolValue(pa.isRemoteServerSingleChat()), pa.getRsId(),true);
			saveRemoteChatName();
		}
		
		// Status packets carry reactions and poll votes. They are collected per message and
		// applied later by updatePendingEditedMessage, never stored as messages.
		if(Chat.isStatusMessage(pa))
		{
			if(pa.getCmd() == null) return;
			
			if(isReaction(pa))
			{
				synchronized (mapReactions)
				{
					isReaction(mapReactions, pa, StringUtils.parseResource(pa.getFrom()));
				}
			}
			else if(isPollVote(pa))
			{
				synchronized (mapPollVote)
				{
					updateStatusInCollection(mapPollVote, pa, StringUtils.parseResource(pa.getFrom()));
				}
			}
			return ;
		}
		
		
		// An edit that carries an error message is discarded.
		if(pa.getExistPacketId() != null && pa.getErrmsg() != null) return ;
		
		// A packet with no edit id, no title and an empty body is a typing notice, which is what
		// sendTypingMessage emits. It never reaches storage.
		if(
				(pa.getExistPacketId() == null) 
				&& 
				(
						
						(pa.getTitle() == null) 
						&& 
						((pa.getBody() == null ) || (pa.getBody().isEmpty()))
						
				)
		  )
		{

			String jabberid = StringUtils.parseResource(pa.getFrom());

			if(!jabberid.isEmpty() && !jabberid.equalsIgnoreCase(MyInfo.getName()))
			{
				setTypingMessage(jabberid + " Typing...");
				setTyping(true);
			}
			return ;
		}
		
		
		
		
		// A subject, or the desk title literal outside task chats and rooms, turns this into a
		// desk chat. Such packets only update the name, subject and UI, and are not stored as
		// messages.
		if((!isTaskChat() && !isRoom() && pa.getTitle() != null && pa.getTitle().equals("Output Desk")) || (pa.getSubject() != null))
		{
			enableDeskChat();
			
			if(pa.getTitle() != null)
			{
				setName(pa.getTitle());
			}			
			
			String subject = pa.getSubject();
			
			if(subject != null)
			{
				setSubject(subject);
				app.addDeskChatidToPref(getChatId(), subject);
			}
			
			if (app.getActiveMemeber().equals(getChatId()))
		    {
				intent.setAction("Update Title");
				app.sendBroadcast(intent);
				intent.setAction("Disable Attachments");
				app.sendBroadcast(intent);
				intent.setAction("OutputDesk Update Subject");
				app.sendBroadcast(intent);
		    }
			
			app.sendRefreshChatsBroadcast();
			
		
			return ;
			
		}
		
		long receiveTime = System.currentTimeMillis();
		
		// Cmd "62" is handled as a top-log replay and "11" as a bottom-log replay; any other
		// packet is live. Only bottom-log and live packets may move the last message id, so
		// replaying older history at the top never overrides it.
		if((pa.getCmd() != null) && (pa.getCmd().equals("62") || pa.getCmd().equals("11")))
		{
			log = pa.getCmd().equals("62") ? ChatLog.LOG_TOP : ChatLog.LOG_BOTTOM;
			updateLstMsgId = pa.getCmd().equals("11") ? true : false ;
		}
		else
		{
			log = ChatLog.LOG_NONE;
			updateLstMsgId = true ;
		}
		
		
		// For rooms, every packet except top-log replays and edits is checked against the ids this
		// device sent. A match moves the stored row from LOCAL to DELIVERD_TO_SERVER and drops the
		// packet, because the row was already written when the message was sent.
		if(isRoom() && log != ChatLog.LOG_TOP && pa.getExistPacketId() == null)
		{
			boolean existsInLog = isFileContainsSendMessageId(packet.getPacketID());
			
			if(existsInLog)
			{
				ContentValues values = new ContentValues();
				values.put("status", MessageStatus.DELIVERD_TO_SERVER.ordinal());
				dbAdapter.updateMessage(values, "messageid = ?", new String[]{packet.getPacketID()});
				updateLastMessageStatus(pa.getPacketID(),MessageStatus.DELIVERD_TO_SERVER);
				app.sendRefreshMessageBroadcast();
				app.sendRefreshChatsBroadcast();
			}
			
			
			// A bottom-log packet whose id is already in the room log file is stored, so it is
			// dropped as well. Its id is still kept as the point the bottom log resumes from.
			if(
					((log == ChatLog.LOG_BOTTOM) && isFileContainsMessageid(packet.getPacketID())) ||
				
					existsInLog
				
			  )
			{
				
				if(log == ChatLog.LOG_BOTTOM)
				{
				  last_logmessageid =pa.getPacketID();	
				}
				return;
			}
			
		    
		}
		
		if(log == ChatLog.LOG_NONE)
		{
		  addToChats();
		}

		if(!isRoom())
		{
			// Task chats match echoes against the in-memory undelivered list instead of the file.
			// A live echo stops here; a bottom-log echo continues so it is still processed as log
			// data.
			if(isTaskChat() && log != ChatLog.LOG_TOP && pa.getExistPacketId() == null)
			{
			  boolean existsInLog = containsTaskMessageid(packet.getPacketID());
				
				if(existsInLog)
				{
					ContentValues values = new ContentValues();
					values.put("status", MessageStatus.DELIVERD_TO_SERVER.ordinal());
					dbAdapter.updateMessage(values, "messageid = ?", new String[]{packet.getPacketID()});
					updateLastMessageStatus(pa.getPacketID(),MessageStatus.DELIVERD_TO_SERVER);
					app.sendRefreshMessageBroadcast();
					app.sendRefreshChatsBroadcast();
					if(log == ChatLog.LOG_NONE)
					{
					  return;
					}
				}
			}
			
			// Outside rooms, ids already in the log-file collection are stored; only the
			// bottom-log resume id is advanced.
			if(pa.getExistPacketId() == null && dbAdapter.isMessagidInLogFileCollection(pa.getPacketID()))
			{
				if(log == ChatLog.LOG_BOTTOM)
				{
				  app.lastSyncedmessageid = pa.getPacketID();
				}
				return;
			}
			
		}
	
		long offlinedate ;
		
		// A jabber:x:delay extension marks server-delayed history. Its stamp replaces the receive
		// time, and historyMsg suppresses the incoming tone and unread handling further down.
		extension = pa.getExtension(ELEMENT_NAME, NAMESPACE);
		
		if(extension != null)
		{
			try 
			{
				receiveTime = getDateFromXml(extension.toXML()).getTime();
				offlinedate = System.currentTimeMillis();
				// A sender clock ahead of this device would place the message in the future and
				// sort it wrongly, so the time is capped at now. The same cap is applied in both
				// branches below.
				if(receiveTime > offlinedate)
				{
					receiveTime = offlinedate;
				}
				historyMsg = true ;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else if(log != ChatLog.LOG_NONE)
		{
			historyMsg = false ;
			try 
			{
				receiveTime = format.parse(pa.getDt()).getTime();
				
				offlinedate = System.currentTimeMillis();
				if(receiveTime > offlinedate)
				{
					receiveTime = offlinedate;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Live packets fall back to the local receive time when dt is missing or unparsable;
			// parse errors are ignored here on purpose.
			historyMsg = false ;
			try 
			{
				if(pa.getDt() != null)
				{
					receiveTime = format.parse(pa.getDt()).getTime();	
					
					offlinedate = System.currentTimeMillis();
					if(receiveTime > offlinedate)
					{
						receiveTime = offlinedate;
					}
				}
			}
			catch (Exception e) 
			{
			}
		}
		
		
		if(pa.isRightNotify())
		{
			saveMessage(pa.getBody(), StringUtils.parseResource(pa.getFrom()),true,true,receiveTime,pa.getPacketID(), false, log, false, null,Acknowledge.NONE, MessageStatus.DELIVERD_TO_SERVER, pa.isAutodownload(), pa.getRsId());
		}
		else if(pa.isVoicecall())
		{
			String name = StringUtils.parseResource(pa.getFrom());
			saveVoiceCallMessage(pa.getBody(), pa.getPacketID(),"Me", (name.equals(app.MyDisplayName) ? false : true), receiveTime, log);
		}
		else
		{
		    
			String name = pa.isNotify() ? pa.getApiTitle() : StringUtils.parseResource(pa.getFrom());
			boolvalue = name.equalsIgnoreCase(app.MyDisplayName);
			
			if(pa.getExistPacketId() == null)
			{
				final String messageid = pa.getPacketID();
				
				// A message is shown as unread only if it comes from someone else, is not delayed
				// history or a log replay, the chat is not muted, and the chat screen is not open
				// in the foreground.
				boolean showUnread  =(boolvalue 
								|| extension != null 
								|| (log != ChatLog.LOG_NONE) 
								|| mute
								|| (listener != null && app.isApplicationOpen())) ? false : true ; 
				
				if(pa.isFi())
				{
					filemessages = pa.getBody().split(":");   
					
				    try 
					{
				    	// The file body is split on ":" and the second part is read as "name -
				    	// size" with its last character dropped. Example: " a.txt - 4 KB]" gives
				    	// fname "a.txt" and fsize "4 KB". With no " - " or no ":" the substring or
				    	// index throws, and the whole first part becomes the name with size "0".
				    	int index = filemessages[1].lastIndexOf(" - "); 
					    fname = filemessages[1].substring(0,index).trim();
					    fsize = filemessages[1].substring(index+2,filemessages[1].length() -1).trim();
					} 
				    catch (Exception e)
                    {
				    	fname = filemessages[0];
				    	fsize = "0";
				    }
				    
				  
					saveFileInfo(name,fname, app.getFullPathForFile(fname), fsize, pa.getPacketID(),receiveTime,(boolvalue ? false : true),false,(short) FileStatus.Successful.ordinal(),log,pa.getFdescription(), pa.getRsId());
					filemessages = null;
				}
				else
				{
					
					
					if(log != ChatLog.LOG_NONE)
					{
						// A replayed message whose id is still in the app's unread collection is
						// treated as live. Its id is removed and log is reset so it is saved and
						// refreshed like a new message.
						showUnread = app.isMessageIdInCollection(pa.getPacketID());
						
						if(showUnread)
						{
							app.removeFromUnreadCollection(pa.getPacketID());
							log = ChatLog.LOG_NONE;
						}
					}
					else
					{
						if(!pa.isBuzz() && isGroupChat())
						{
						  dbAdapter.updateLastMessageid(pa.getPacketID());	
						}
						else if(pa.isBuzz())
						{
							OutputNotification.getInstance().vibrate();
						}
						
						app.expandTimer();
					}
					
					boolean showtitle  = !boolvalue;
					
					
					Acknowledge acknowledge;
					
					// Room acknowledge state: a bottom-log message already acknowledged becomes
					// ACKNOWLEDGED and its acked key is dropped. A message with no ack flag and no
					// pending ack id stays NONE. Anything else is ACKNOWLEDGE, and its pending id
					// is consumed.
					if(isRoom())
					{
						if(log == ChatLog.LOG_BOTTOM && isMessageAcknowledgedInRoom(showtitle, messageid))
						{
						  acknowledge = Acknowledge.ACKNOWLEDGED;
						  removeAckedmessageid(messageid);
						}
						else if(!pa.isAck() && !isConatinsAckmessageid(messageid))
						{
						  acknowledge = Acknowledge.NONE;
						}
						else
						{
						  acknowledge = Acknowledge.ACKNOWLEDGE;
						  removeAckmessageid(messageid);
						}
					}
					else
					{
						if(log == ChatLog.LOG_BOTTOM && isMessageAcknowledgedInGC(showtitle, messageid))
						{
						  acknowledge = Acknowledge.ACKNOWLEDGED;
						  
						}
						else
						{
						  acknowledge = pa.isAck() ? Acknowledge.ACKNOWLEDGE :  (app.isAckmessageids(messageid) ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE);	
						}
					}
					

					saveMessage(pa.getBody(), boolvalue ? "Me" : name ,(boolvalue ? false : true), false,receiveTime,messageid, showUnread, log,pa.isBuzz(), pa.getRid(), acknowledge, MessageStatus.DELIVERD_TO_SERVER, pa.isAutodownload(), pa.getRsId());
					
				}
				
				if(!boolvalue && (log == ChatLog.LOG_NONE) && (!historyMsg))
				{
					if(isActiveChat())
		  	    	 {
		  	    		cTone.playIncomingTone();
		  	    		if(app.isApplicationOpen())
		  		  	    {
		  	    			sendDisplayedStatus(pa.getPacketID());
		  		  	    }
		  		  	    else
		  		  	    {
		  		  	    	addUnreadMessageid(pa.getPacketID());
		  		  	    }
		  	    	 }
		  	    	 else
		  	    	 {
		  	    		addUnreadMessageid(pa.getPacketID());
		  	    	 }
				}
				
				if(boolvalue)
				{
					// textToSend holds the last text sent from this screen. An echo with the same
					// body is reported as coming from this device, and any other own message as
					// coming from another device of the same user.
					if(textToSend.equals(pa.getBody()))
					{
						sendMessageFromMyDevice(true);	
					}
					else
					{
					   sendMessageFromMyDevice(false);	
					}
				
				}
				
				if(log == ChatLog.LOG_BOTTOM)
				{
				  if(isGroupChat())
				  {
					  app.lastSyncedmessageid = pa.getPacketID();  
				  }
				  else
				  {
				    last_logmessageid =pa.getPacketID();
				  }
				}
				
				
			}	
			else
			{
				
				if(isGroupChat())
				{
				  dbAdapter.updateLastMessageid(pa.getExistPacketId());	
				}
				
				
				
				if(log == ChatLog.LOG_NONE)
				{
					if((pa.isBooleanFile() || pa.isFi()) && !pa.getBody().isEmpty())
				     {
						fileDescriptionEdited(pa.getExistPacketId(), pa.getBody(), !boolvalue,log);  
				     }
				     else
				     {
				    	 editedEvent(pa.getExistPacketId(), pa.getBody(), !boolvalue,log,pa.getRid());
				     }
					
				}
				else
				{
					MessageInfo minfo = null;
					
					boolean  proceed = true ;
					minfo = pendingMessageid.get(pa.getExistPacketId());
					
					// Edits from the log can arrive out of order. An edit whose dt sorts before
					// the one already pending is ignored. The string comparison only matches time
					// order while both values use the same fixed-width pattern.
					if(minfo != null)
					{
						// Compare date time
						
						final String prevDt = minfo.getDt();
						final String nextDt = pa.getDt();
						
						if(prevDt != null && nextDt != null)
						{
							
							if(nextDt.compareTo(prevDt) < 0)
							{
								proceed = false;
							}
						}
					}
					
					if(proceed)
					{
						minfo = new MessageInfo();
						minfo.setMessage(pa.getBody());
						minfo.setFileDescriptionEdited(pa.isFi());
						minfo.setDt(pa.getDt());
						
						if(pa.getRid() != null)
						{
						  minfo.setpMessageid(pa.getRid());
						}
						
						synchronized (pendingMessageid)
						{
							pendingMessageid.put(pa.getExistPacketId(),minfo);
						}
						
					}
					
				}	
			}	
			
		}	
		
		// Any live message in a group chat that is not functioning triggers a rejoin under this
		// user's display name and re-enables the chat.
		if(isGroupChat())
		{
			if(log == ChatLog.LOG_NONE)
			{
				if(!isChatFunctioning())
				{
				   join(app.MyDisplayName);
				   enableChatFunctioning();
				}
			}
			
		}
		
		// last_log is only updated when the packet is processed without an exception. saveMessage
		// reads it to keep a live message from being merged into a block that came from a replay.
		last_log = log ;
	  } 
	 catch (Exception e) 
	 {
		e.printStackTrace();
	 }
	
	 // log is per-packet state. It is reset here, after the catch, so a packet that throws cannot
	 // leave the next live packet classified as a replay.
	 log =ChatLog.LOG_NONE;
}

private String receivedFilePath(String fileName)
{
	String basePath = app.getReceivedFilePath();
	
	try
	{
		String base = new File(basePath).getCanonicalPath();
		
		// The joined path is used only if its canonical form lies under the received-files folder.
		// Otherwise only the last path segment is kept, with ".." replaced by "_". Example:
		// "../x/y.txt" resolves outside the folder and becomes "y.txt".
		if(new File(basePath, fileName).getCanonicalPath().startsWith(base + File.separator))
		{
			return basePath + File.separator + fileName;
		}
	}
	catch (IOException e)
	{
	}
	
	return basePath + File.separator + new File(fileName).getName().replace("..", "_");
}

private Date getDateFromXml(String xmldata)
{
	try
	{
	    String attribute = "";
	    
		xpp.setInput(new StringReader(xmldata));
		int eventType = xpp.getEventType();
		
		while(true)
		{
			if(eventType ==XmlPullParser.START_TAG)
			{
				// Only the first attribute of the first start tag is read. A value containing " -
				// " is parsed with the dashed pattern, anything else with the compact
				// yyyyMMdd'T'HH:mm:ss pattern. Both patterns are GMT.
				attribute = xpp.getAttributeValue(0);
				
				if(attribute.contains(" - "))
				{
					return format.parse(attribute);
				}
				else
				{
					return format2.parse(attribute);
				}
				
				
			}
			else if(eventType == XmlPullParser.END_DOCUMENT)
			{
				break ;
			}
			
		    eventType = xpp.next();
		}
	} 
	catch (Exception e) 
	{
	e.printStackTrace();	
	}
	
	// Null is returned on any parse failure; the caller's catch then keeps the receive time.
	return null;
}

public void getParticipents()
{
   try 
   {
	   Log.v(" size of occupant"," "+muc.getAdmins().size());
   } 
   catch (XMPPException e)
   {
	   e.printStackTrace();
   }
}

/**
 * Each key gets a random colour from the palette for the current night mode. It stays fixed until
 * the key is overwritten, so a name keeps one colour.
 */
private void setRandomColor(String key)
{
	if(app.isNightMode())
	{
		short n = (short) rnd.nextInt(arrayList_colorcode_dark.size());
		colors.put(key,arrayList_colorcode_dark.get(n));
	}
	else
	{
		short n = (short) rnd.nextInt(arrayList_colorcode.size());
		colors.put(key,arrayList_colorcode.get(n));
	}
	
}

public void setUserid(String name,String userid)
{
	synchronized (map_userids)
	{
		map_userids.put(name, userid);	
	}
}
public String getUserid(String name)
{
	synchronized (map_userids)
	{
		return map_userids.get(name);	
	}
	
}

private void updateMemberCount()
{
	if(app.getActiveMemeber().equalsIgnoreCase(getChatId()))
    {
		intent.setAction("GroupChatCount");
    	app.sendBroadcast(intent);
    }
}

@Override
public void remoteServerSingleChat(String rsId) {
  setRemoteServerSingleChat(RemoteServerChat.SingleChat, rsId, true);
}

@Override
public void joined(String jid)
{
	Log.v("Participant"," new :"+jid);
	
	String nickname = StringUtils.parseResource(jid);
	/* check if the nickname(name) is equal to your name */
	
	
	if(!nickname.equalsIgnoreCase(app.MyDisplayName))
	{
		 MemberInfo info = new MemberInfo();
		 info.userid = dbAdapter.getUserId(nickname);
		 info.role = Role.NONE;
		 users.put(jid, info);
		 saveGroupChatMember(jid,info.toJsonObject());
		 setRandomColor(nickname); 
		 setUserid(nickname, info.userid);
		 updateMemberCount();
		 return;
	}
	else
	{
		
	  if(isGroupChat())
	  {
			 String my = getChatId() + "/" + app.MyDisplayName;
			 
			 // This user's own join adds itself only once, then re-enables the chat.
			 if(users.containsKey(my)) return;
			 
			 addMyinfo();
			
			 enableChatFunctioning();
	  }
	  
	}
}

@Override
public void left(String jid)
{
	ContentValues cv = null ;
	int count = 0;
	MemberInfo info = null ;
	
	String name = StringUtils.parseResource(jid);
	// hasLeft is true when the occupant resource equals this user's bare address, meaning this
	// user was removed.
	boolean hasLeft = name.equalsIgnoreCase(StringUtils.parseBareAddress(dbAdapter.myjabberid));
	
	if(isRoom() && !hasLeft)
	{
		// For rooms the resource is a userid; it is turned into a name to build the users key
		// "room/name".
		name = dbAdapter.getNameFromUserid(name);
		jid = StringUtils.parseBareAddress(jid)+"/"+name;
		info = users.get(jid);
		
		if(info != null)
		{
			cv = new ContentValues();
			
			switch (info.role)
			{
			case OWNER:
				room_owner.remove(jid);
				cv.put("owner", room_owner.toString());
				break;
			case ADMIN:
				room_admin.remove(jid);
				cv.put("admins", room_admin.toString());
				break;
		    case MEMBER :
		    	room_member.remove(jid);
				cv.put("members", room_member.toString());
				break;
			
			default:
				break;
			}
			
		
			// The stored count is recomputed from all three role objects after the removal.
			count = room_owner.length() + room_admin.length() + room_member.length();
			cv.put("count", count);
			dbAdapter.updateRoom(getChatId(), cv);
			
			app.sendBroadcast(new Intent("Refresh Room list"));
		}
	}
	
	users.remove(jid);
	if(isGroupChat())
	{
		removeGroupChatMember(jid);
		if(isRemoteServerSingleChat()) 
		{
			app.sendRefreshChatsBroadcast();
		}
	}
	
	if(!hasLeft)
	{
	  String message = name +" has left the chat";	
	}
	else
	{
	   removed = true;
	}
	
	if(app.getActiveMemeber().equalsIgnoreCase(super.getChatId()))
    {
		intent.setAction("GroupChatCount");
    	app.sendBroadcast(intent);
    }
}

@Override
public void kicked(String participant, String actor, String reason)
{
	Log.v(" kicked "," "+participant);
	Log.v(" Actor "," "+actor);
	Log.v(" Reason "," "+reason);
	StringUtils.parseResource(participant);
    removeGroupChatMember(participant);
    updateMemberCount();
}

@Override
public void kicked(String actor, String reason)
{
	clearAll();
	String userid = null ;
	String [] columns = {"name"};
	
	Cursor rs = dbAdapter.getUserInfo(actor, columns);
	if(rs.moveToFirst())
	{
		userid = rs.getString(0);
	}
	
	rs.close();
	
	msg_removed ="You removed from the Group Chat by the following user \n\n"+userid;
	if(app.getActiveMemeber().equalsIgnoreCase(super.getChatId()))
    {
		intent.setAction("YouRemoved");
		intent.putExtra("privalia.outputmessenger.info", msg_removed);
		app.sendBroadcast(intent);
    }
}

@Override
public void disableChatFunctioning()
{
	if(!categoryChat)
	{
	   super.disableChatFunctioning();	
	}
}

public void setLeaveFromRoom(boolean leaveFromRoom)
{
	this.leaveFromRoom = leaveFromRoom;
}
public boolean isLeaveFromRoom()
{
	return leaveFromRoom;
}

private final String JSONKEY_CREATED_TIME_IN_MILLS = "createdTime";
private final String JSONKEY_MEMBERS = "members";
private final String JSONKEY_GNAME = "gname";
private final String JSON_KEY_RS_SINGLE_CHAT = "rs_single_chat";
private final String JSON_KEY_REMOTE_SERVER_ID = "remoteServerId";

private void addMyinfo()
{
	String jid = getChatId() + "/" + app.MyDisplayName;
	MemberInfo info = new MemberInfo();
	info.userid = dbAdapter.myuserid;
	info.role = Role.NONE;
	users.put(jid, info);
	saveGroupChatMember(jid, info.toJsonObject());
	setRandomColor(StringUtils.parseResource(jid));
	updateMemberCount();
}

private void forceAddMyInfo()
{
	String jid = getChatId() + "/" + app.MyDisplayName;
	MemberInfo info = new MemberInfo();
	info.userid = dbAdapter.myuserid;
	info.role = Role.NONE;
	users.put(jid, info);
	forceSaveGroupChatMember(jid, info.toJsonObject());
}

@Override
public void updatePendingEditedMessage()
{
	ContentValues values = new ContentValues();
	String lastMessageid = getLastMessageInfo().getMessageid();
	String [] columns = {"messagetype","fdescription"};
	
	if(lastMessageid == null)
	{
		lastMessageid = "";
	}
	
	synchronized (pendingMessageid)
	{
		for(Map.Entry<String, MessageInfo> entry:pendingMessageid.entrySet())
		{
			MessageInfo info = entry.getValue();
			String message = info.getMessage();
			String messageid = entry.getKey();
			values.clear();
			MessageMode mode;
			
			// An empty pending message means removal. File and audio rows become plain messages
			// with a title, and a forwarded file also drops its companion file row.
			if(message.isEmpty())
			{
				Cursor cursor = dbAdapter.getMessage(messageid, getChatId(), columns);
				
				if(cursor.moveToFirst())
				{
					int type = cursor.getInt(0);
					
					if(type == MessageType.FILE.getvalue() || type == MessageType.AUDIO.getvalue())
					{
						values.put("messagetype", MessageType.MESSAGE.getvalue());
						values.put("showtitle", true);
					}
					else if(type == MessageType.MESSAGE_FORWARD.ordinal())
					{
						HashMap<String, String> parts = Chat.parseJSonMessage(cursor.getString(1));
						
						if(parts.get("IsFile").equals("1"))
						{
							String forwardFileMessageId = DataInfo.getForwardFileMessageId(messageid, parts.get("ParentMessage"));
							dbAdapter.deleteForwardFileMessage(forwardFileMessageId, parts.get("ParentMessage"));
						}
					}
				}
				
				cursor.close();
				mode = MessageMode.REMOVED;
				message = MyApplication.SYMBOL_DELETE + " This message has been removed.";
			}
			else
			{
				mode = MessageMode.EDITED;
				
				// An edited reply stores its inner "Message" text; if the JSON has none, a fixed
				// edited marker is stored instead.
				if(info.getpMessageid() != null && !info.getpMessageid().isEmpty())
				{
					HashMap<String, String> parts = Chat.parseJSonMessage(message);
					
					if(parts != null && parts.containsKey("Message"))
					{
						message = MyApplication.SYMBOL_EDIT + " " + parts.get("Message");
					}
					else
					{
						message = MyApplication.SYMBOL_EDIT + " (Edited Message)";
					}
				}
				else if(!info.isFileDescriptionEdited())
				{
					message = MyApplication.SYMBOL_EDIT + " " + message;
				}
			}
			
			// File-description edits go to fdescription; removals and text edits go to message.
			if(info.isFileDescriptionEdited() && mode == MessageMode.EDITED)
			{
				values.put("fdescription", message);
			}
			else
			{
				values.put("message", message);
			}
			
			values.put("mode", mode.ordinal());
			dbAdapter.updateMessage(values, "messageid = ?", new String[]{messageid});
			
			// The in-memory last message follows the edit only for text edits of that exact id, so
			// the chat list matches the database.
			if(!info.isFileDescriptionEdited() && lastMessageid.equals(messageid))
			{
				getLastMessageInfo().setMessage(message);
			}
		}
		
		pendingMessageid.clear();
	}
	
	LinkedHashMap<String, LinkedHashMap<String, Message>> reactions;
	
	// Reactions are copied and cleared under the lock, then applied outside it, so new reactions
	// can be collected meanwhile.
	synchronized (mapReactions)
	{
		reactions = new LinkedHashMap<String, LinkedHashMap<String, Message>>(mapReactions);
		mapReactions.clear();
	}
	
	for(Map.Entry<String, LinkedHashMap<String, Message>> entry:reactions.entrySet())
	{
		Reaction.update(entry.getKey(), entry.getValue(), Reaction.Validation.NAME);
	}
	
	LinkedHashMap<String, LinkedHashMap<String, Message>> pollVotes;
	
	synchronized (mapPollVote)
	{
		pollVotes = new LinkedHashMap<String, LinkedHashMap<String, Message>>(mapPollVote);
		mapPollVote.clear();
	}
	
	for(Map.Entry<String, LinkedHashMap<String, Message>> entry:pollVotes.entrySet())
	{
		PollVote.update(entry.getKey(), entry.getValue(), PollVote.Validation.NAME);
	}
}

/**
 * A member already present under the same key is not added twice; forceSaveGroupChatMember appends
 * without this check.
 */
private void saveGroupChatMember(String userid,JSONObject info)
{
	try 
	{
		 JSONArray array  = jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS);
		 JSONObject jsonObject = null;
		
		 for(int i =0;i<array.length();i++)
		 {
			jsonObject = array.getJSONObject(i);
			if(jsonObject.has(userid)) 
			{
				return;
			}
		 }
		
		 forceSaveGroupChatMember(userid, info);
	}
	catch (JSONException e)
	{
	}
}

/**
 * Every member added re-runs the enable check before the info is saved.
 */
private void forceSaveGroupChatMember(String userid,JSONObject info)
{
	try
	{
		validateAndEnableChat();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(userid, info);
		jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS).put(jsonObject);
		saveJsonInfo();
	} catch (JSONException e)
	{
	}
}

private void removeAllGroupChatMember()
{
	synchronized (users) 
	{
		jsonObject_ginfo.remove(JSONKEY_MEMBERS);
		try 
		{
			jsonObject_ginfo.put(JSONKEY_MEMBERS, new JSONArray());
		} catch (JSONException e) 
		{
		}
		
		users.clear();
		validateAndDisableChat();
	}	
}

private void removeGroupChatMember(String userid)
{
  try 
  {
	 users.remove(userid);
	 validateAndDisableChat();
	 JSONArray array = jsonObject_ginfo.getJSONArray(JSONKEY_MEMBERS);
	 int position = -1;
	 
	 for(int i = 0;i<array.length();i++)
	 {
	   if(array.getJSONObject(i).has(userid))
	   {
		   position = i;
		   break;
	   }
	 }
	
	 // Only the first matching entry is removed.
	 if(position != -1)
      array.remove(position);
	 saveJsonInfo();	  
  } 
  catch (JSONException e) 
  {
  }
	
}



/**
 * The whole group info JSON is rewritten under `to` on every change.
 */
private synchronized void saveJsonInfo()
{
	app.saveToPreference(to, jsonObject_ginfo.toString());
}

public String getGroupChatWarningMessage()
{
    if(!app.client.isConnected())
    {
    	return app.msg_not_connected_toserver;
    }
    
	if(isRemoteServerSingleChat())
	{
		return MESSAGE_REMOTE_SERVER_SINGE_CHAT_ERR;
	}
	
	return "Current group chat can not be continued. Create a new one.";
}

public void saveName()
{
  String name = getName();
  
  if(name == null || name.isEmpty())
  {
	  return;
  }
  
  try 
  {
	jsonObject_ginfo.put(JSONKEY_GNAME, name);
    saveJsonInfo();
    nameSaved = true ;
  } 
  catch (JSONException e)
  {
  }
}

public void saveName(String name)
{
	setName(name);
	saveName();
	if(isActiveChat())
	{
	  app.sendBroadcast(new Intent("UpateName"));
	}
}
public boolean isGcExpired() 
{
	return gcExpired;
}

public void setPhotoKey(String photoKey) 
{
	this.photoKey = photoKey;
}

public String getPhotoKey()
{
	return photoKey;
}


private static final String FOLDER_NAME_LOGS ="Logs";
private static final String FILE_NAME_SUFFIX_SENDMSG ="_sendmsg";

public static String getRoomLogMessageidFileName(String to)
{
	return StringUtils.parseName(to);
}

/**
 * Example: "room@host" gives "room__sendmsg"; the suffix already starts with "_", so there are two
 * underscores.
 */
public static String getRoomSendLogMessageidFileName(String to)
{
	return StringUtils.parseName(to)+"_"+FILE_NAME_SUFFIX_SENDMSG;
}


public static String bottomLogKey(String jid)
{
	return "pref_prefix_room_bottomlog_"+jid;
}

/**
 * The bottom-log resume id is saved once and then cleared, so it is not saved again for the same
 * id.
 */
public void saveLastMessageid()
{
	if(last_logmessageid != null && !last_logmessageid.isEmpty())
	{
		app.saveToPreference(bottomLogKey(getChatId()), last_logmessageid);
		last_logmessageid = null;
	}
}

public void bottomLogFinished()
{
	synchronized (list_contentvalues)
	{
		// The buffered rows go into one transaction. endTransaction in finally commits only if
		// every insert ran; the buffer is cleared only after that.
		if(list_contentvalues.size() > 0)
		{
			final SQLiteDatabase database = dbAdapter.getDb();
			
			try
			{
				database.beginTransaction();
				for(ContentValues value:list_contentvalues)
				{
					dbAdapter.insertMessages(value);
				}
				database.setTransactionSuccessful();
				
			}
			finally
			{
				database.endTransaction();
			}
			
			list_contentvalues.clear();
		}
		// The bottom-log resume id is saved after the flush, so it never points past rows that
		// were not written.
		saveLastMessageid();
	}
}


public void resetLogFile()
{
	resetRoomMessageIdFile();
}

private String getOwner()
{
  ArrayList<String> list = getMembers(Role.OWNER);
  return list.isEmpty() ? "" : list.get(0);	
}

public boolean saveMember(ArrayList<String> userList)
{
	ArrayList<String> listMember = getMembers(Role.MEMBER);
	ArrayList<String> listAdmin = getMembers(Role.ADMIN);
	
	listMember.addAll(userList);
	
	return new RoomHandler(app,app.client.getConnection()).updateRoomMember(getChatId(), getName(), getOwner(), listMember, listAdmin,isAdminOnlyChat());
}

public boolean saveMember(MemberInfo info,Role role)
{
	ArrayList<String> listMember = getMembers(Role.MEMBER);
	ArrayList<String> listAdmin = getMembers(Role.ADMIN);
	
	String jid = StringUtils.parseBareAddress(dbAdapter.getJabberid(info.userid));
	
	// ADMIN moves the jid into the admin list; any other role moves it into the member list. The
	// server always receives both full lists.
	switch (role) {
	case ADMIN:
		listAdmin.add(jid);
		listMember.remove(jid);
		break;

	default:
		listMember.add(jid);
		listAdmin.remove(jid);
		break;
	}
	
	return new RoomHandler(app,app.client.getConnection()).updateRoomMember(getChatId(), getName(), getOwner(), listMember, listAdmin,isAdminOnlyChat());
}

public boolean removeMember(MemberInfo info)
{
	ArrayList<String> listMember = getMembers(Role.MEMBER);
	ArrayList<String> listAdmin = getMembers(Role.ADMIN);
	
	String jid = StringUtils.parseBareAddress(dbAdapter.getJabberid(info.userid));
	
	// An owner or role-less user changes no list, but the update is still sent.
	switch (info.role) 
	{
	case ADMIN:
		listAdmin.remove(jid);
		break;
	case MEMBER:
		listMember.remove(jid);
		break;

	default:
		break;
	}
	
	return new RoomHandler(app,app.client.getConnection()).updateRoomMember(getChatId(), getName(), getOwner(), listMember, listAdmin,isAdminOnlyChat());
}

public boolean clearRoomPhoto()
{
	ArrayList<String> listMember = getMembers(Role.MEMBER);
	ArrayList<String> listAdmin = getMembers(Role.ADMIN);
	return new RoomHandler(app,app.client.getConnection()).updateRoomMember(getChatId(), getName(), getOwner(), listMember, listAdmin,"",adminOnlyChat);
}

public boolean setRoomName(String name)
{
	ArrayList<String> listMember = getMembers(Role.MEMBER);
	ArrayList<String> listAdmin = getMembers(Role.ADMIN);
	return new RoomHandler(app,app.client.getConnection()).updateRoomMember(getChatId(), name, getOwner(), listMember, listAdmin,adminOnlyChat);
}

/**
 * Roles map to bare jids through the users table. This user's own jid is added directly from
 * myjabberid.
 */
private ArrayList<String> getMembers(Role role)
{
	synchronized (users)
	{
		ArrayList<String> listUserids = new ArrayList<String>();
		ArrayList<String> listJid = new ArrayList<String>();

		for(MemberInfo info:users.values())
		{
			if(info.role == role)
			{
				listUserids.add(info.userid);

				if(info.userid.equals(dbAdapter.myuserid))
					listJid.add(StringUtils.parseBareAddress(dbAdapter.myjabberid));
			}
		}

		if(listUserids.size() > 0)
		{
			String [] columns = {"jabberid"};
			String selection = "userid in ("+dbAdapter.makePlaceHolder((short)listUserids.size())+")";
			Cursor userCursor = dbAdapter.getUsers(columns, selection, listUserids.toArray(new String[listUserids.size()]));

			if(userCursor.moveToFirst())
			{
				do
				{
					listJid.add(StringUtils.parseBareAddress(userCursor.getString(0)));
				}while(userCursor.moveToNext());
			}

			userCursor.close();
		}

		return listJid;
	}
}

public boolean saveAdminOnlyChat(boolean allow) {
	ArrayList<String> listMember = getMembers(Role.MEMBER);
	ArrayList<String> listAdmin = getMembers(Role.ADMIN);
	return new RoomHandler(app,app.client.getConnection()).updateRoomMember(getChatId(), getName(), getOwner(), listMember, listAdmin,allow);
}

public void putSelectedUsers(HashMap<String, String> map)
{
	
}

public void setActiveProfile(boolean active)
{
	activeProfile = active;
}

public boolean isActiveProfile() 
{
	return activeProfile;
}

public ArrayList<String> getAllUserAsList()
{
	synchronized (users) 
	{
		ArrayList<String> list = new ArrayList<String>();
		
		for(MemberInfo info:users.values()) 
		{
			list.add(info.userid);
		}
		
		return list;
	}
}

/**
 * Followers are resolved to userids (users and chat rooms) and jids (departments). This user and
 * the owner are always excluded. Each resolved entry is removed from map, and a user found in the
 * database is also removed from the department list so it is invited once.
 */
private void addFollowerToGroup(ArrayList<Followers> list,Map<String, String> map,String ownerid)
{
	Set<String> users = new HashSet<String>();
	ArrayList<String> listJid = new ArrayList<String>();
	
	for(Followers followers:list)
	{
		if(followers.isUser())
		{
			users.add(""+followers.getUser_id());
		}
		else if(followers.isDepartment())
		{
			listJid.addAll(dbAdapter.getJabberidFromGroup(followers.getKey()));
		}
		else if(followers.isChatRoom())
		{
			GroupChat groupChat = app.getRoom(followers.getKey());
			
			if(groupChat != null)
			{
				for(Map.Entry<String, MemberInfo> entry :groupChat.getUsersCollection().entrySet())
				{
					users.add(entry.getValue().userid);
				}
			}
			
		}
	}
	
	users.remove(dbAdapter.myuserid);
	users.remove(ownerid);
	listJid.remove(dbAdapter.myjabberid);
	
	if(!ownerid.equals(dbAdapter.myuserid))
	{
		String jid = app.client.jidFromUserid(ownerid);
		if(jid != null)
		{
		  listJid.remove(jid);	
		}
	}
	

	if(users.size() > 0)
	{
		String [] columns = {"jabberid","userid"};
		String selection = "userid in ("+dbAdapter.makePlaceHolder((short)users.size())+")";


		Cursor rs = dbAdapter.getUsers(columns, selection, users.toArray(new String[users.size()]));
		if(rs.moveToFirst())
		{
			do 
			{
				String jid = rs.getString(0);
				String userid = rs.getString(1);
				invite(jid);
				map.remove(StringUtils.parseName(jid));
				listJid.remove(jid);
				users.remove(userid);
				
			}while(rs.moveToNext());
		}
		

		rs.close();
		
 }

	DataProvider provider = new DataProvider();

	// Userids with no local user row are invited through a built full jid, and only when a name is
	// known.
	for(String userid:users)
	{
		String name = provider.getName(userid);

		if(!name.isEmpty())
		{
		   invite(XmppClient.makeFullJabberid(userid),name);
		}
		map.remove(userid);
	}

	for(String jid:listJid)
	{
		invite(jid);
		map.remove(StringUtils.parseName(jid));
	}
	

}

private long lastTaskMemberInvitedTime = 0 ;

public void invalidatedTaskMembersInvitedTime()
{
	lastTaskMemberInvitedTime = 0 ;
}

public void setUpTaskMembersInvitedTime()
{
	lastTaskMemberInvitedTime = System.currentTimeMillis();
}

public void addTaskMembersToChat()
{
	if(!app.client.isAuthenticated()) return ;
	
	new Thread()
    {
		public void run() 
	    {
		  reJoinAndInviteAllMembers();
		};
    }.start();
}


private synchronized void reJoinAndInviteAllMembers()
{
	// Reruns within 30 s of the last successful invite round are skipped. The method is
	// synchronized, so concurrent callers run one after another.
	if((lastTaskMemberInvitedTime != 0) && (Util.numberOfSeconds(lastTaskMemberInvitedTime, System.currentTimeMillis()) <= 30)) return ;
	
	if(!app.client.isAuthenticated()) return ;
	
	
	if(isActiveChat())
  	{
		BroadCastUtil.getInstance().sendBroadCast(new Intent("ChatShowLoading"));
  	}
	
	Task task = OutputTask.Companion.getInstance().getTask(getTaskGroupChatKey());
	
	// A task that no longer exists clears all members and force-leaves the room.
	if(task == null)
	{
		removeAllGroupChatMember();
		forceExit();
	}
	else
	{
		// Remote-server tasks send "name||jid" entries joined by commas, for example
		// "a||j1,b||j2". The invite time is set only when the list is not empty.
		if(task.isRemoteServer()) {
			Set<String> members = new HashSet<>();
			members.add(task.getAssigneeName() + "||" + XmppClient.makeJapperId("" + task.getAssignee_id()));
			for (Followers followers : task.getAllFollowers()) {
				if (followers.isUser()) {
					members.add(followers.getName() + "||" + XmppClient.makeJapperId("" + followers.getUser_id()));
				} else {
					GroupChat room = app.getRoom(followers.getKey());
					Log.v("GroupChat", "Follower Room " + followers.getName());
					if (room != null) {
						for (Map.Entry<String, MemberInfo> member : room.getUsersCollection().entrySet()) {
							members.add(StringUtils.parseResource(member.getKey()) + "||" + XmppClient.makeJapperId(member.getValue().userid));
						}
					}
				}
			}
			String memberIds = "";
			for (String ids : members) {
				memberIds += ids + ",";
			}
			memberIds = Util.removeLastChar(memberIds);
			Log.v("GroupChat", "GroupChat ids " + memberIds);
			if(!memberIds.isEmpty()) {
				app.addChatToRecent(getChatId(), this);
				app.client.addUsersToChatId(memberIds, to, task.getRemoteServerId());
				setUpTaskMembersInvitedTime();
			}
		} else {
				try {
					// Members are copied before removeAllGroupChatMember clears users; this copy
					// is the only record of who was in the chat.
					Map<String, String> members = new HashMap<String, String>();
					synchronized (users) {
						for (Map.Entry<String, MemberInfo> entry : users.entrySet()) {
							String key = StringUtils.parseResource(entry.getKey());
							String userid = entry.getValue().userid;
							if (userid != null && !dbAdapter.myuserid.equals(userid))
								members.put(userid, key);
						}
					}

					removeAllGroupChatMember();
					join(app.MyDisplayName);
					try {
						// The 1 s pause after joining gives the join time to complete before
						// invites are sent.
						Thread.sleep(1000);
					} catch (Exception e) {
					}

					String ownerid = task.getAssignee_id() + "";

					if (!ownerid.equals(dbAdapter.myuserid)) {
						invite(app.client.jidFromUserid(ownerid));
					}

					// The owner is invited separately above, so removing it here keeps
					// addFollowerToGroup from inviting it again.
					members.remove(ownerid);
					addFollowerToGroup(task.getAllFollowers(), members, ownerid);
					setUpTaskMembersInvitedTime();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
		}
	}

	if(isActiveChat())
  	{
		try { Thread.sleep(1000); } catch (Exception e) {}
		BroadCastUtil.getInstance().sendBroadCast(new Intent("ChatDimissLoading"));
  	}
	
}

@Override
public boolean isTaskChat() 
{
	return categoryChat;
}


/**
 * The jabberid is split on "_" and only the second part's prefix is tested. Example:
 * "room_OT1@host" gives "OT1@host". With no "_" the result is false.
 */
public static boolean isCategoryChat(String jabberid)
{
	String s[] = jabberid.split("_");
	
	if(s.length >= 2)
	{
		return  s[1].startsWith(OT) || s[1].startsWith(MT);
	}
	
	return false;
}

public static Category chatCategory(String jabberid)
{
	String s[] = jabberid.split("_");
	
	if(s.length >= 2)
	{
		if(s[1].startsWith(OT)) return Category.Task;
		else if(s[1].startsWith(MT)) return Category.Meeting;
	}
	
	return Category.None;
}

/**
 * The task key is the second "_" part of the chat id, or "" when there is none.
 */
public String getTaskGroupChatKey()
{
   String s[] = getChatId().split("_");	
   return s.length >= 2 ? s[1] : "";
}

public Task getTask()
{
	return OutputTask.Companion.getInstance().getTask(getTaskGroupChatKey());
}

public void updateFollower(ArrayList<Followers> list)
{
	ArrayList<String> ids = new ArrayList<String>();
	Set<String> names = new HashSet<String>();
	for(Followers followers:list)
	{
		if(followers.isUser())
		{
			ids.add(followers.getUser_id() + "");
		}
		else if(followers.isDepartment())
		{
			names.addAll(dbAdapter.getNameFromGroup(followers.getKey()));
		}
		else if(followers.isChatRoom())
		{
			GroupChat groupChat = app.getRoom(followers.getKey());

			if(groupChat != null)
			{
				for(Map.Entry<String, MemberInfo> entry :groupChat.getUsersCollection().entrySet())
				{
					String jid = StringUtils.parseResource(entry.getKey());
					if(jid != null && !jid.isEmpty())
					{
						names.add(jid);
					}
				}
			}

		}
	}

	String names2[] = {"name"};
	String selection = "userid in ("+dbAdapter.makePlaceHolder((short)ids.size())+")";
	Cursor rs = dbAdapter.getUsers(names2, selection, ids.toArray(new String[ids.size()]));
	if(rs.moveToFirst())
	{
		do 
        {
		   names.add(rs.getString(0));	
		}while(rs.moveToNext());
	}
	
	rs.close();
	
	names.remove(app.MyDisplayName);
	
	
	synchronized (users) 
	{
		// The member list is rebuilt from scratch: followers' names, minus this user's display
		// name, then this user added back without the duplicate check.
		users.clear();
		jsonObject_ginfo.remove(JSONKEY_MEMBERS);
		try 
		{
			jsonObject_ginfo.put(JSONKEY_MEMBERS, new JSONArray());
		} catch (JSONException e) 
		{
		}
		for(String name:names)
		{
			String jid = getChatId()+"/"+name;
			MemberInfo info = new MemberInfo();
			info.role = Role.NONE;
			info.userid = dbAdapter.getUserId(name);
			users.put(jid, info);
			forceSaveGroupChatMember(jid,info.toJsonObject());
		
		}
		
		forceAddMyInfo();
	}
	
	if(isActiveChat())
    {
		app.sendBroadcast(new Intent("GroupChatCount"));
    }
}

private void saveTaskMessageid(String messageid)
{
	synchronized (listUndeliverMsgid)
	{
		if(listUndeliverMsgid.contains(messageid)) return ;
		listUndeliverMsgid.add(messageid);	
	}
}

/**
 * Task echo ids are consumed on first match, the same as room send ids.
 */
private boolean containsTaskMessageid(String messageid)
{
	synchronized (listUndeliverMsgid)
	{
	  if(listUndeliverMsgid.contains(messageid))
	  {
		listUndeliverMsgid.remove(messageid);
		return true;	
	  }
	  
	  return false ;
	}
}


/**
 * Rows with isyou = 0 and LOCAL status are the ones sendLocalMessage resends; their ids are loaded
 * so echoes can be matched.
 */
private void loadLocalMessageidIntoCollection()
{
	Cursor cursor = dbAdapter.getMessages(new String[]{"messageid"},"jabberid = ? and isyou = ? and status = ?", new String[]{getChatId(),"0",MessageStatus.LOCAL.ordinal()+""});
	
	if(cursor.moveToFirst())
	{
		do 
		{
		   listUndeliverMsgid.add(cursor.getString(0));	
		}
		while(cursor.moveToNext());
	}
	cursor.close();
}

private ArrayList<String> listUndeliverMsgid = null ;

public void sendLocalMessage() 
{
	
	try
	{
		final String [] columns70 = {"messageid","message","jabberid","pid","parenttitle","parentmessage","parenttime","messagetype","_id","ack","parentDrive"};
		String selection70 = "jabberid = ? and isyou = ? and status = ?";
		String []  selectionargs70  = {getChatId(),"0",MessageStatus.LOCAL.ordinal()+""};
		final Cursor cursor = dbAdapter.getMessages(columns70,selection70 ,selectionargs70);
		
		if(cursor.moveToFirst())
		{
			Log.v("GroupChat","Send local message to server " +getName());
			// Members are rejoined and invited before resending. This call blocks, may sleep about
			// a second, and waits for any concurrent run.
			reJoinAndInviteAllMembers();
			Log.v("GroupChat","Send local message to server after delay " +getName());
			final short messageidIndex = (short) cursor.getColumnIndex("messageid");
			final short messageIndex = (short) cursor.getColumnIndex("message");
			final short ackIndex = (short) cursor.getColumnIndex("ack");
			final short pidIndex = (short) cursor.getColumnIndex("pid");
			final short parentTitleIndex = (short) cursor.getColumnIndex("parenttitle");
			final short parentMessageIdIndex = (short) cursor.getColumnIndex("parentmessage");
			final short parentTimeIndex = (short) cursor.getColumnIndex("parenttime");
			final short messageTypeIndex = (short) cursor.getColumnIndex("messagetype");
			final short parentDriveIndex = (short) cursor.getColumnIndex("parentDrive");
				do 
				{
					final String messageid = cursor.getString(messageidIndex);
					final String message = cursor.getString(messageIndex);
					final Acknowledge acknowledge = Acknowledge.ackfromValue(cursor.getShort(ackIndex));
					final String pid = cursor.getString(pidIndex);
					final MessageType type = MessageType.fromValue(cursor.getShort(messageTypeIndex));
					final boolean isDrive = cursor.getShort(parentDriveIndex) == 0 ? false : true;
					
					// Files and audio are skipped here; sendLocalFileToServer queues them.
					if(type == MessageType.FILE || type == MessageType.AUDIO) continue ;
					
					String messageBody  = null ;
					
					final Message msg = new Message(to, Type.groupchat);
					// The stored messageid is reused as the packet id so the server echo matches
					// the existing row.
					msg.setPacketID(messageid);
					msg.setChatRoom(isRoom());
					
					if(pid != null)
					{
						msg.setRid(pid);
						String parentTitle = cursor.getString(parentTitleIndex);
						String parentMessage = cursor.getString(parentMessageIdIndex);
						final boolean isFile = type == MessageType.FILE_REPLY;
				        final long pTime = cursor.getLong(parentTimeIndex);
						messageBody = Chat.itemsToJsonString(pid, parentMessage, parentTitle, pTime, isFile,message,isDrive);
					}
					else
					{
						messageBody = encodeHtml(message);
					}
					
					
					msg.setBody(messageBody);
					
					if(acknowledge == Acknowledge.NONE)
					{
						msg.setAck(false);
					}
					else
					{
						msg.setAck(true);
					}
					
				   // A send failure is swallowed and the loop goes on; that row stays LOCAL for
				   // the next attempt.
				   try
				   {
					  muc.sendMessage(msg);
					  saveMessageidToLog(messageid);
				   }
				   catch(Exception e)
				   {
				   }
				
				}
			    
            while(cursor.moveToNext());
			
		}
		
		cursor.close();
		
		sendLocalFileToServer();
	}
	catch (Exception e)
	{
	}
}


private void sendLocalFileToServer()
{
    final String columns [] = {"_id","filepath","jabberid","fdescription"};
	
	final Cursor cursor = dbAdapter.readOfflineFilesFromChatid(getChatId(), columns);
	File file = null ;
	OutgoingFileTransferMonitor monitor = null ;
	if(cursor.moveToFirst())
	{
		reJoinAndInviteAllMembers();
		
		do 
	    {
			file = new File(cursor.getString(1));

			// Missing or empty files are skipped. All remaining transfers are queued first and
			// started with one sendfiles call.
			if(!file.exists() || file.length() <= 0) continue ;

			monitor = new OutgoingFileTransferMonitor(app,file,app.filetransfermanager.createOutgoingFileTransfer(getChatId()), false);
			monitor.setPosition(cursor.getLong(0));
			monitor.setOffline(true);
			monitor.setFdescription(cursor.getString(3));
			monitor.setChatType(getChatType());
			app.getOutGoingQueue().add(monitor);
    	}
    	while(cursor.moveToNext());
		
		app.sendfiles();
	}
	cursor.close();
}

protected void saveRoomMessageIdToFile(String pid)
{
	try
	{
		FileWriter fileWritter = new FileWriter(fileMessageidLog,true);
	    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
	    
	    bufferWritter.write(pid+",");
	   
	    bufferWritter.close();
		
	}
	catch(Exception e)
   {
	   e.printStackTrace();
   }
}

/**
 * A match is consumed, so each logged id suppresses at most one packet.
 */
private boolean isFileContainsMessageid(String packetID)
{
	if(listMessageid.contains(packetID))
	{
		listMessageid.remove(packetID);
		return true ;
	}
	
	return false;
}

public void loadRoomMessageIdFromFile()
{
	try
	{
		Scanner s = new Scanner(fileMessageidLog);
		// "\\A" reads the whole file as one token. An empty file makes next() throw, which leaves
		// the list unchanged.
		String text = s.useDelimiter("\\A").next();
		s.close();
		
		
		synchronized (listMessageid)
		{
		  // The file is "id1,id2," as appended by saveRoomMessageIdToFile; split drops the
		  // trailing empty part.
		  listMessageid.addAll(Arrays.asList(text.split(",")));
		}
		
        
	}
	catch (Exception e)
	{
		
	}
}

private void resetRoomMessageIdFile()
{
	try
	{
		FileWriter fileWritter = new FileWriter(fileMessageidLog);
	    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
	    bufferWritter.write("");
	    bufferWritter.close();
		
	}
	catch(Exception e)
   {
	   e.printStackTrace();
   }

}

// process save send message Id

private void saveSendMessageIdToFile(String pid)
{
	// The whole id list is rewritten on every change. The writes run on one dispatch queue so they
	// land in call order and the file ends with the latest list.
	synchronized (listSendMessageids)
	{
		listSendMessageids.add(pid);
		updateSendMessageIdFile(TextUtils.join(",", listSendMessageids));
	}
}

private boolean isFileContainsSendMessageId(String packetID)
{
	synchronized (listSendMessageids)
	{
		if(listSendMessageids.contains(packetID))
		{
			listSendMessageids.remove(packetID);
			
			updateSendMessageIdFile(TextUtils.join(",", listSendMessageids));
			return true ;
		}
		
		return false ;
	}	
}

private void updateSendMessageIdFile(final String text)
{
    dispatchQueue.add(new Runnable()
    {
		
    	@Override
    	public void run()
    	{
		  try
		   {
				FileWriter fileWritter = new FileWriter(fileSendMessageidLog);
			    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
			    bufferWritter.write(text);
		           
			    bufferWritter.close();
				
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			}
			  
		}
    });
}

private void loadSendMessageIdsFromFile()
{
	try
	{
		Scanner s = new Scanner(fileSendMessageidLog);
		String text = s.useDelimiter("\\A").next();
		s.close();
		
		
		synchronized (listSendMessageids)
		{
		  listSendMessageids.addAll(Arrays.asList(text.split(",")));
		}
	}
	catch (Exception e)
	{
		
	}
	
	
}

public void resetSendMessageIdsFile()
{
	updateSendMessageIdFile("");
}

public void resetAllLogFile()
{
	resetRoomMessageIdFile();
	resetSendMessageIdsFile();
}

/**
 * Order matters: rows, id files and the resume key are all cleared before the log is requested, so
 * it restarts from scratch.
 */
public void resetAndRequestMessage()
{
	Util.postRunnable(new Runnable()
	{
		
		@Override
		public void run() 
		{
			dbAdapter.deleteRoomMessagesForJabberId(getChatId());
			resetAllLogFile();
			removeBottomLogMessageId();
			try
			{
			   app.requestRoomLog(getChatId());
			}
			catch(IllegalStateException e)
			{
			}
		}
	}, 0);
	
}

public void setRequestedLastMsgEmpty(boolean value)
{
  requestedLastMsgEmpty = value;
}

public boolean isRequestedLastMsgEmpty()
{
	return requestedLastMsgEmpty;
}

public void removeBottomLogMessageId() 
{
  app.removeValueFromPreference(bottomLogKey(getChatId()));	
}

public Category getChatCategory() 
{
	return chatCategory;
}

/**
 * pos must be 0 to 19; both palettes hold 20 entries.
 */
public int getLightColor(int pos)
{
	return arrayList_colorcode.get(pos);
}

public int getDarkColor(int pos)
{
	return arrayList_colorcode_dark.get(pos);
}

@Override
public void voiceGranted()
{
	
}

@Override
public void voiceGranted(String jid)
{
	
}

@Override
public void voiceRevoked()
{
	
}

@Override
public void voiceRevoked(String jid)
{
	
}

@Override
public void fileNotification()
{
}

@Override
public void disconnectVoiceCall(String callid,String jid,int callType)
{
      try
      {
      	   final Message pa = new Message();
  	       pa.setType(Type.groupchat);
  	       pa.setCmd("56");
  	       pa.setTo(to);
  	       final HashMap<String, String> ht = new HashMap<String, String>();
  	  	   ht.put("C","1");
  	  	   ht.put("gkey",getChatId());
  	  	   
  	  	   if(isRoom())
  	  	   {
  	  	     pa.setChatRoom(isRoom());
  	  	   }
  	  	   else
  	  	   {
  	  		  ht.put("G", "1");
  	  	   }
  	  	  
  	  	  if(callType <= 2)
  	  	  {
  	  		ht.put("N", "1");
  	  	  }
  	       pa.setAttribute(ht);
  	       app.client.sendPacket(pa);
      }
      catch (Exception e)
      {
      }
}

@Override
public void rejectVoiceCall(String callid,String jid)
{
	  app.client.rejectGroupVoiceCall(callid,dbAdapter.getJabberidFromName(jid), getChatId(), isRoom());
}

@Override
public void requestStatusAvailable()
{
	
}

@Override
public void acceptVoiceCall(String callid,String jid)
{
    try
    {
    	Message pa = new Message();
    	pa.setType(Type.custom);
		pa.setTo(dbAdapter.getJabberidFromName(jid));
		pa.setCmd("56");
		pa.setFrom(app.client.getUser());
		HashMap<String, String> ht = new HashMap<String, String>();
		ht.put("A", "1");
		ht.put("gkey",getChatId());
		ht.put("K", callid);
		
		pa.setAttribute(ht);
		app.client.sendPacket(pa);
		
		app.client.cancelVoiceInMyOtherDevice(callid,getChatId(),isRoom());
    }
    catch (Exception e)
    {
    }
}

@Override
public void requestVoiceCall(String callid)
{
      try
      {
    	   Message pa = new Message();
		   pa.setType(Type.groupchat);
		   pa.setTo(to);
		   pa.setCmd("56");
		   pa.setChatRoom(isRoom());
		   HashMap<String, String> ht =new HashMap<String, String>();
		   ht.put("R", "1");
		   ht.put("K", callid);
		   pa.setAttribute(ht);
		   app.client.sendPacket(pa);
      }
      catch (Exception e)
      {
      }
	
}

@Override
public void saveVoiceCallMessage(String status,String messageid,String name,boolean showTitle,long timeStamp,ChatLog log)
{
	insertmessage(status, name, timeStamp, MessageType.MESSAGE_VOICECALL, showTitle,false,true,messageid, false, (short)MessageStatus.DELIVERD_TO_SERVER.ordinal(),false,log,Acknowledge.NONE);
	
	if(log == ChatLog.LOG_NONE)
	{
	  updateMessageid(messageid);
	  refresh();
	}
}

public void setAdminOnlyChat(boolean adminOnlyChat)
{
	this.adminOnlyChat = adminOnlyChat;
	SharedPreferences.Editor editor = sharedpreferences.edit();
	String key = GroupChat.getAdminOnlyChatKey(getChatId());
	
	if(adminOnlyChat)
	{
		editor.putBoolean(key, true);
	}
	else
	{
		editor.remove(key);
	}
	
	editor.commit();
}

public boolean isAdminOnlyChat()
{
	return adminOnlyChat;
}

/**
 * In admin-only chats, app-level admins and this room's admins or owner may send; others may not.
 */
@Override
public boolean isEligibleToSendMessage()
{
	if(adminOnlyChat)
	{
		if(app.isAdminRole()) return true;
		
		Role myRole = getMyRole();
		
		if(myRole != Role.ADMIN && myRole != Role.OWNER) return false;
	}
	
	return true;
}

/**
 * Looks up this user by `to`, so the role is found only while the member key uses the current
 * display name.
 */
private Role getMyRole()
{
	MemberInfo info = getMemberInfo(to);
	
	if(info != null)
	{
		return info.role;
	}
	
	return Role.NONE;
}

public boolean haveRights()
{
	Role myRole = getMyRole();
	return myRole == Role.ADMIN || myRole == Role.OWNER;
}

public boolean haveRightsForUserId(String userid)
{
	synchronized (users)
	{
		for(MemberInfo info:users.values())
		{
			if(info.userid.equals(userid))
			{
				return info.role == Role.ADMIN || info.role == Role.OWNER;
			}
		}
		
		return false;
	}
}

public ArrayList<String> getAllAdminAndOwner()
{
	ArrayList<String> list = new ArrayList<String>();
	
	synchronized (users)
	{
		for(MemberInfo info:users.values())
		{
			if(info.role == Role.ADMIN || info.role == Role.OWNER)
			{
				list.add(info.userid);
			}
		}
		
		return list;
	}
}

public ArrayList<JSONArray> getAllAdminAndOwnerDetails()
{
	ArrayList<JSONArray> list = new ArrayList<JSONArray>();
	
	synchronized (users)
	{
		for(Map.Entry<String, MemberInfo> entry:users.entrySet())
		{
			MemberInfo info = entry.getValue();
			
			if(info.role == Role.ADMIN || info.role == Role.OWNER)
			{
				JSONArray array = new JSONArray();
				array.put(info.userid);
				array.put(StringUtils.parseResource(entry.getKey()));
				list.add(array);
			}
		}
		
		return list;
	}
}

@Override
public boolean refreshIfActive()
{
	if(listener != null)
	{
		listener.refreshlist(runnable_refresh);
		return true;
	}
	
	return false;
}

@Override
public void notifyAbsence()
{
	
}

@Override
public void enableSecureChat(boolean b)
{
	
}

@Override
public boolean isSecuredChat()
{
	return false;
}

/**
 * With the chat open, the list is refreshed; if the app is in the background, incoming messages
 * still count as unread and notify.
 */
@Override
protected void refresh()
{
	if(listener != null)
	{
		listener.refreshlist(runnable_refresh);
		if(!app.isApplicationOpen())
		{
			if(messageInfo.isYou())
			{
				setUnreadMessageCount((short)(getUnreadMessageCount() +1));
				showNotification(messageInfo.getNotificationMessage(),messageInfo.getName(),messageInfo.getTime(),messageInfo.getLastMessageId());
			}
		}
	}
	else
	{
		boolean showtitle = messageInfo.isYou();
		String notifyMessage = messageInfo.getNotificationMessage();
		if(showtitle)
		{
			if(messageInfo.isUnread())
			{
				// Messages that need acknowledgement do not raise the unread count, but they still
				// play the tone and move the chat to the top.
				if(messageInfo.getAcknowledge() == Acknowledge.NONE)
				{
				   setUnreadMessageCount((short)(getUnreadMessageCount() +1));
				   sendunreadBroadCast();	
				}
			    OutputNotification.getInstance().playGChatTone();
			    app.moveToFirst(this);
			}
			else
			{
				app.sendRefreshChatsBroadcast();
			}
			
			if(!app.isApplicationOpen() && showtitle && messageInfo.isUnread())
			{
				showNotification(notifyMessage,messageInfo.getName(),messageInfo.getTime(),messageInfo.getLastMessageId());	
			}
		}
		else
		{
			// Own messages from another device, unless this device just sent the same text, clear
			// unread state. Delayed history does not.
			if(!notifyMessage.equalsIgnoreCase(textToSend))
			{
			  if(extension == null)
			  {
			    new ClearUnRead(app).start();
			  }
			}
		}
		
		
	}
}


private void showNotification(String message,String name,long time,String mid)
{
	popupMessage = message ;
    MessageType messageType ;
	if(messageInfo.isFile())
	{
		chatintent.putExtra("privalia.outputmessenger.messagetype", MessageType.FILE.ordinal());
		popupMessage = "Sent a file ";
		
		if(!app.isAutoAccept())
		{
			popupMessage+=", need to click accept";
		}
		
		messageType = MessageType.FILE ;
	}
	else
	{
		chatintent.putExtra("privalia.outputmessenger.messagetype", MessageType.MESSAGE.ordinal());
		messageType = MessageType.MESSAGE ;
	}
	
	ChatType type = isRoom() ? ChatType.ROOM : ChatType.GROUP_CHAT ;
	
	// With more than one unread, the notification shows a count such as "3 Message" instead of the
	// text.
	if(getUnreadMessageCount() > 1)
	{
		OutputNotification.getInstance().fireNotification(name + " Says",getName(),getUnreadMessageCount() +" Message",bmp,R.drawable.icon_message_chat_you,notificationid,dbAdapter.uri_gchat, time,name,popupMessage,mid,getChatId(), type, messageType);
	}
	else
	{
		OutputNotification.getInstance().fireNotification(name + " Says",getName(),message,bmp,R.drawable.icon_message_chat_you,notificationid,dbAdapter.uri_gchat, time,name,popupMessage,mid,getChatId(), type, messageType);
	}
}

@Override
public void editMessage(String messageid, String message, boolean showTitle,ChatLog log,String m)
{
	// When m is set, the new text is element 4 of the parsed message rather than the raw string.
	if(m != null && !message.isEmpty())
	{
		message = Chat.parseMessage(message).get(4);
	}
	
	// An empty text means the message was deleted for everyone.
	final boolean isDelete = message.equalsIgnoreCase("");
	boolean deletedForAll = false ;
	
	if(isDelete)
	{
		
		// If the latest merged block contains the id and the separator text, the first segment is
		// replaced and the block is rewritten in one update.
		if(messageInfo.getMessageid() != null && messageInfo.getMessageid().equals(messageid) && messageInfo.getMessage().contains("code000split0"))
		{
			String [] subMessageparts = messageInfo.getMessage().split("code000split0");
			subMessageparts[0] = "This message has been removed.";
			message = joinString(subMessageparts);
			editedMsg = MyApplication.SYMBOL_DELETE + " "+ message;
			editedMsgName = messageInfo.getName();
			updateMessage(editedMsg,messageid,(short)MessageMode.REMOVED.ordinal());
		}
		else
		{
			editedMsg = MyApplication.SYMBOL_DELETE + " "+ "This message has been removed."; 
			boolean isupdated = removeMessage(messageid) != 0;
			
			if(isupdated)
			{
			  editedMsgName = getNameFromMessageId(messageid);
			}
			else
			{
				// If no row was changed during a log replay, the edit is kept in pendingMessageid
				// and applied once the rows exist.
				if(log !=ChatLog.LOG_NONE)
				 {
					 
					 synchronized (pendingMessageid)
					 {
						MessageInfo info = new MessageInfo();
				        info.setMessage(message);
				        pendingMessageid.put(messageid,info);	
					 }
					 
				 } 
				editedMsgName = "";
			}
		}
		
		deletedForAll = true;
	}
	else
	{
		String subMessageParts [] ;
		
		if(messageInfo.getMessageid() != null && messageInfo.getMessageid().equals(messageid) && messageInfo.getMessage().contains("code000split0"))
		{
			subMessageParts = messageInfo.getMessage().split("code000split0");
			subMessageParts[0] = message;
			message = joinString(subMessageParts);
			editedMsg = MyApplication.SYMBOL_EDIT + " "+ message;
			editedMsgName = messageInfo.getName();
			updateMessage(editedMsg,messageid,(short)MessageMode.EDITED.ordinal());
		}
		else
		{
			editedMsg = MyApplication.SYMBOL_EDIT + " "+ message;
			boolean isupdated = updateMessage(editedMsg,messageid, (short)MessageMode.EDITED.ordinal()) != 0 ;
			
			if(isupdated)
			{
			   editedMsgName = getNameFromMessageId(messageid);
			}
			else
			{
				 if(log !=ChatLog.LOG_NONE)
				 {
					 synchronized (pendingMessageid)
					 {
						MessageInfo info = new MessageInfo();
				        info.setMessage(message);
				        pendingMessageid.put(messageid,info);
					 }
					 
				 } 
				editedMsgName = "";
			}	
		}
	}
	
	// Only live edits touch unread counts and notifications, and deletions never add unread.
	if (log == ChatLog.LOG_NONE)
	{
		if (listener != null)
		{
			listener.refreshlist(runnable_refresh);
			if (showTitle)
			{
				if (app.isApplicationOpen())
				{
					sendDisplayedStatus(messageid);
				}
				else if(!deletedForAll && !isContainsUnreadMessageid(messageid))
				{
					addUnreadMessageid(messageid);
					setUnreadMessageCount((short)(getUnreadMessageCount() + 1));
					app.sendUnReadWindowBroadcast();
					app.sendRefreshChatsBroadcast();
					showNotification(message,editedMsgName, System.currentTimeMillis(),messageid);
				}
		     }
		}
		else
		{
			if (showTitle)
			{
				if(!deletedForAll && !isContainsUnreadMessageid(messageid))
				{
					addUnreadMessageid(messageid);
					setUnreadMessageCount((short)(getUnreadMessageCount() + 1));
					app.sendUnReadWindowBroadcast();
					app.sendRefreshChatsBroadcast();
				}
				if(!deletedForAll && !app.isApplicationOpen())
				showNotification(message,editedMsgName,System.currentTimeMillis(),messageid);
			}
		}
	}
	
	
	
	editedMsg=null;
	editedMsgName = null;
}

@Deprecated
private String updateSubMessage(String messageid,String message,short   mode,String sign)
{
	Cursor cursor = dbAdapter.getMessageInfo(messageid, isRoom);
	String jid = null;
	if(cursor.moveToFirst())
	{
		final String messageparts = cursor.getString(0);
		final String submessageparts = cursor.getString(1);
		final String message_mid = cursor.getString(2);
		jid = cursor.getString(3);
		
		final String messageaaray [] = messageparts.split("code000split0");
		final String submessageaarray [] = submessageparts.split("code000split0");
		
		final short position = (short) Arrays.asList(messageaaray).indexOf(messageid);
		
		String splitParts = submessageaarray[position];
		
		if(splitParts.contains("code000t"))
		{
			String undoparent  = sign+" "+ message +"code000t"+splitParts.split("code000t")[1];
			
			submessageaarray[position] =undoparent;
		    updateMessage(joinString(submessageaarray), message_mid, undoparent, mode);
		}
		else
		{
		   String undoparent  = sign+" "+ message;
		   submessageaarray[position] =undoparent;
		   updateMessage(joinString(submessageaarray), message_mid, undoparent, mode);
		}
		   
	}
	
	cursor.close();
	
	
	return jid ;
}

/**
 * This is the inverse of splitting on the block separator. Example: ["a","b"] gives "a", the
 * separator, then "b", with no separator after the last part. Trailing empty parts dropped by
 * split are not restored.
 */
private String joinString(String parts[])
{
	 
	StringBuilder builder = new StringBuilder();
	
	short count = (short) (parts.length -1);
	
	for(short i =0;i<=count;i++)
	{
		if(i == count)
		{
			builder.append(parts[i]);
		}
		else
		{
		   builder.append(parts[i] + "code000split0");
	    }
	}
	
	return builder.toString();
}

public void decline(XMPPConnection con)
{
	MultiUserChat.decline(con,  super.getChatId(),inviter,"Bye");
}

private final String DECLINE_MESSAGE = "Bye";

private void leave()
{
	clearAll();

	// Task chats only drop their listeners and stay in the MUC.
	if(isTaskChat()) return ;
	
   try 
   { 
     muc.leave(isRoom);
   } 
   catch (Exception e) 
   {
	e.printStackTrace();
   }
}

@Override
public void leaveChat()
{
	// The MUC leave runs off the caller's thread; room rows, log files and the resume key are
	// removed right away.
	new Thread()
	{
		public void run() 
		{
			GroupChat.this.leave();	
			app.removeValueFromPreference(to);
		};
	}.start();
	
	if(isRoom)
	{
		app.rooms.remove(getChatId());
		dbAdapter.deleteRoom(getChatId());
		intent.setAction("Refresh Room list");
		app.sendBroadcast(intent);
		
		deleteLogFile(app, getChatId());
		app.removeValueFromPreference(bottomLogKey(getChatId()));
	}
	
	
	super.leaveChat();
}

public void deleteOnlyInRecent()
{
	   super.leaveChat();
	   setNewChat(true);
	   clearCount();
}

public void exitChat()
{
	leave();
}

/**
 * A second call returns at once, so listeners are not cleared twice.
 */
public void forceExit()
{
	if(forceExit) return ;
	forceExit = true;
	clearAll();
	muc.forceleave();
	muc.forceCleanUp();
	updateMemberCount();
	
}

public void kickuser(final String jabberid)
{
	new Thread() 
	{
	   public void run() 
	   {
		   try 
		   {
			   muc.kickParticipant(jabberid, (String)null);
		   } 
		   catch (XMPPException e) 
		   {
			   e.printStackTrace();
		   }
	   };
	}.start();
}

public void addToChats()
{
   if(isRoom && !app.chatusers.containsKey(getChatId()))
   {
	  app.newRoom(getChatId());
   }
}

/**
 * Every pending unread id is reported as displayed, then the set is cleared.
 */
@Override
public void sendDisplayedStatus()
{
	for(String mid:unreadMsgids)
	{
		sendDisplayedStatus(mid);
	}

	clearAllUnreadMessageid();
}

private void sendDisplayedStatus(String mid)
{
	 final MessageEvent messageevent = new MessageEvent();
     messageevent.setDisplayed(true);
     messageevent.setPacketID(mid);
	
	 final Message pa = new Message(to);
	 pa.setFrom(dbAdapter.myjabberid);
	 pa.setType(Type.groupchat);
	 pa.addExtension(messageevent);
	 app.client.getConnection().sendPacket(pa);
	
}

@Override
public boolean sendAcknowledged(String messageid)
{
	if( app.client != null && app.client.isAuthenticated())
	{
		final MessageEvent messageevent = new MessageEvent();
		messageevent.setAcknowledged(true);
		messageevent.setPacketID(messageid);
		
		final Message pa = new Message(to);
		pa.setFrom(dbAdapter.myjabberid);
		pa.setType(Type.groupchat);
		pa.setChatRoom(isRoom());
		pa.addExtension(messageevent);
	    app.client.getConnection().sendPacket(pa);
	}
	else
	{
		sendMessageBoxAlertToUser("Unable to send acknowledge!");
		return false ;
	}
	
	return true ;
}



@Override
public void sendForwardFileMessage(JSONObject jsonObject)
{
	
}

@Override
public void sendForwardMessage(String message)
{
	Message pa = new Message(to, Type.groupchat);
	pa.setType(Type.groupchat);	
	pa.setBody(message);	
	pa.setRid("1");
	pa.setChatRoom(isRoom);
	if(isRoom())
	{
		saveMessage(message, MyInfo.getName(),false, false, System.currentTimeMillis(), pa.getPacketID(), false, ChatLog.LOG_NONE, false, pa.getRid(),Acknowledge.NONE, false);
	}
	try 
	{
		muc.sendMessage(pa);
		cTone.playOutgoingTone();
	} 
	catch (Exception e) 
	{
	}
}

@Override
public void sendRemoveFile(String messageid)
{
	sendEditMessage(messageid, "", null, null, null);
}

public void requestRoomDetail()
{
	new Thread()
	{
		public void run()
		{
			try
			{
				MUCOwner owner = new MUCOwner();
				owner.setTo(getChatId());
				owner.setType(IQ.Type.GET);
				app.client.getConnection().sendPacket(owner);
				GroupChat.updateRoomRequest.add(getChatId());
			}
			catch (Exception e)
			{
			}
		};
	}.start();
}

@Override
public void moderatorGranted()
{
	
}

@Override
public void moderatorGranted(String jid)
{
	
}



@Override
public void moderatorRevoked()
{
	
}

@Override
public void moderatorRevoked(String jid)
{
	
}

@Override
public void nicknameChanged(String participant, String newNickname)
{
	
}

@Override
public void ownershipGranted()
{
	
}

@Override
public void ownershipGranted(String jid)
{
	
}

@Override
public void ownershipRevoked()
{
	
}

@Override
public void ownershipRevoked(String jid)
{
	
}

@Override
public void adminGranted()
{
	
}

@Override
public void adminGranted(String jid)
{
	
}

@Override
public void adminRevoked()
{
	
}

@Override
public void adminRevoked(String jid)
{
	
}

@Override
public void membershipGranted()
{
	
}

@Override
public void membershipGranted(String jid)
{
	
}

@Override
public void membershipRevoked()
{
	
}

@Override
public void membershipRevoked(String jid)
{
	
}

@Override
public void banned(String actor, String reason)
{
	
}

@Override
public void banned(String participant, String actor, String reason)
{
	
}

@Override
public void sendReplyMessage(String message,final DataInfo dataInfo)
{
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	if(dataInfo instanceof MessageInfo)
	{
		MessageInfo info = (MessageInfo) dataInfo;
		 try
		 {
			Message pa = new Message(to, Type.groupchat);
			pa.setFrom(dbAdapter.myjabberid);
			pa.setAck(isAckchat());
			// Own messages are referenced by getMessageid2, others' by getMessageid.
			if(info.isYou())
			{
				pa.setRid(info.getMessageid2());
			}
			else
			{
				pa.setRid(info.getMessageid());
			}
			
			if(isRoom())
			{
			  pa.setChatRoom(true);
			  if(isRemoteServer())
			  {
			    pa.setAttribute(remoteServerAttributes());
			  }
			 
			}
			
			JSONObject messages = new JSONObject();
			
			if(info.getType() == MessageType.MESSAGE_DRIVE)
			{
				messages.put("Displayname", "");
				messages.put("IsFile", "1");
				messages.put("IsDriveFile", "1");		
				messages.put("Message", info.getpMessage());
			}
			else
			{
				messages.put("Displayname", info.getFullName());
				messages.put("IsFile", "0");
				messages.put("Message", app.clearSymbol(info.getMessage()));
			}
			
			messages.put("Date", format.format(info.getTime()));
			
			JSONArray array = new JSONArray();
			array.put(messages);
			
			JSONObject object = new JSONObject();
			object.put("UsersMessages", array);
			object.put("Message", message);
			pa.setBody(object.toString());
		
			 // Task chats and rooms store the reply and track its id before sending, so the echo
			 // is matched.
			 if(isNotGroupChat())
			 {
				saveMessage(object.toString(),MyInfo.getName(), false, false, System.currentTimeMillis(), pa.getPacketID(), false, ChatLog.LOG_NONE, false, pa.getRid(),isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
				
			    if(isTaskChat())
			    {
			      saveTaskMessageid(pa.getPacketID());	
			    }
			    else
			    {
			      if(isRoom())
			      {
			        saveSendMessageIdToFile(pa.getPacketID());	
			      }
			    }
			 }
			
			
			muc.sendMessage(pa);
			cTone.playOutgoingTone();
		 } 
		 catch (Exception e)
		 {
			e.printStackTrace();
		 }
	}
	else
	{
		 FileInfo info = (FileInfo) dataInfo;
		 try
		 {
			Message pa = new Message(to, Type.groupchat);
			pa.setRid(info.hash);
			pa.setFrom(dbAdapter.myjabberid);
			pa.setAck(isAckchat());
			if(isRoom())
			{
			   pa.setChatRoom(true);
			   if(isRemoteServer())
			   {
			      pa.setAttribute(remoteServerAttributes());
			   }
			
			}
			
			
			org.json.JSONObject messages = new org.json.JSONObject();
			messages.put("Displayname", info.getFullName());
			messages.put("Date", format.format(info.date));
			messages.put("Message", info.filename);
			messages.put("IsFile", "1");
			
			JSONArray array = new JSONArray();
			array.put(messages);
			
			JSONObject object = new JSONObject();
			object.put("UsersMessages", array);
			object.put("Message", message);
			pa.setBody(object.toString());
			  
			  if(isNotGroupChat())
			  {
				 saveMessage(object.toString(),"Me", false, false, System.currentTimeMillis(), pa.getPacketID(), false, ChatLog.LOG_NONE, false, pa.getRid(),isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
				 if(isTaskChat())
				    {
				      saveTaskMessageid(pa.getPacketID());	
				    }
				    else
				    {
				      if(isRoom())
				      {
				        saveSendMessageIdToFile(pa.getPacketID());		
				      }
				    }
			  }
			  
			app.client.getConnection().sendPacket(pa);
			cTone.playOutgoingTone();
		 } 
		 catch (Exception e)
		 {
			e.printStackTrace();
		 }
	}
	 
}

@Override
public void updateSentMessageidsToDisplayed()
{
	
}

@Override
public boolean sendMuteMessage(boolean mute)
{
	try
	{
		final Message pa = new Message();
        pa.setType(Type.custom);
        pa.setFrom(dbAdapter.myjabberid);
        pa.setTo(getChatId());
        pa.setCmd("86");
        pa.setMt("5");
        // The body is "0" when muting and "1" when unmuting. The local mute is applied only if
        // sending did not throw.
        if(mute)
        {
        	pa.setBody("0");
        }
        else
        {
        	pa.setBody("1");
        }
        muc.sendMessage(pa);
        muteChat(mute);
        return true ;
	}
	catch(Exception e)
	{
	}
	return false ;
}


@Override
public MessageSend sendDriveMessage(String message,final DataInfo dataInfo)
{
	if(isNotEligibleToSendMessage()) return MessageSend.Failed;
	
	message = encodeHtml(message);
	
	final Message pa = new Message();
    pa.setTo(to);
    pa.setType(Type.groupchat);
    pa.setChatRoom(isRoom());
    pa.setRid("3");
    pa.setAck(isAckchat());
    
   
    if(isRemoteServer())
    {
      pa.setAttribute(remoteServerAttributes());	
    }
    
    final MessageInfo info = dataInfo.castToMessageInfo();
    String date = Util.stripExtension(info.getDt());
    
    try
    {
    	JSONObject object = new JSONObject();
		object.put("Displayname", info.getName());
		object.put("Date", date);
		object.put("Message", info.getMessage());
		object.put("IsFile", "1");
		object.put("IsDriveFile", "0");
		object.put("FileHash", "");
		object.put("ParentKey", "");
		object.put("ChildMessage", "");
		
		JSONArray array = new JSONArray();
		array.put(object);
		
		JSONObject object2 = new JSONObject();
		object2.put("UsersMessages", array);
		object2.put("Message", message);
		object2.put("FileID", "");
		
		pa.setBody(object2.toString());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// A date that does not parse throws, and the method returns Failed without sending.
		long driveTime = dateFormat.parse(date).getTime();
		
		if(isNotGroupChat())
	    {
		 insertFileReplyMessage(message, "Me", System.currentTimeMillis(), false, false, true, pa.getPacketID(), false, (short)MessageStatus.LOCAL.ordinal(),false,ChatLog.LOG_NONE,info.getName(),info.getMessage(),"3",driveTime,Acknowledge.NONE,MessageType.MESSAGE_DRIVE,false, remoteServerId, 0L);
		 
		String messageid =  pa.getPacketID();
	    
	    if(isTaskChat())
	    {
	      saveTaskMessageid(messageid);	
	    }
	    else
	    {
	      if(isRoom())
	      {
	        saveSendMessageIdToFile(messageid);	
	      }
	    }
		
	    refresh();
	    
	    }
		
		// When not authenticated, nothing is sent; the task or room copy stays LOCAL for
		// sendLocalMessage.
		if(app.client.getConnection().isAuthenticated())
	    {
		    muc.sendMessage(pa);
		    sendMessageFromMyDevice(true);
		    
		    if(!isRoom())
		    {
		    	app.client.shareFileWithChat(this,info.getMessage());
		    }
	    }
	    
	    	
    }
    catch (Exception e)
    {
    	return MessageSend.Failed;
	}
    
    return MessageSend.Success;
}

@Override
public boolean isNotEligibleToSendMessage()
{
	return !isTaskChat() && !isRoom() && !app.client.isConnected();
}

/**
 * True for task chats and rooms, the chat kinds that store sent messages locally.
 */
private boolean isNotGroupChat()
{
	return isTaskChat() || isRoom();
}

@Override
public void setRemoteServerId(String rsid)
{
	remoteServerId = rsid;
}

@Override
public String getRemoteServerId() {
	return remoteServerId;
}

@Override
public boolean isRemoteServer() {
   return app.isRemoteServerIdValid(remoteServerId);
}

private HashMap<String, String> remoteServerAttributes() {
	HashMap<String, String>map = new HashMap<>();
	map.put("remoteserver","1");
	map.put("rsid",getRemoteServerId());
	return map;
}

/**
 * Only SingleChat is applied, and only once. Nothing shown here switches a chat back.
 */
private void setRemoteServerSingleChat(RemoteServerChat chat,String rsId,boolean saveFlag) {
	  if(chat == RemoteServerChat.SingleChat) 
	  {
		  if(remoteServerChat != chat) 
		  { 
			  remoteServerChat = chat;
			  remoteServerId = rsId;
			  
			  if(saveFlag) 
			  {
				  saveRemoteServerSingleChatFlag();
				  saveRSSingleChatRemoteServerId(rsId);
			  }
			  
			  if(isActiveChat()) {
				  BroadCastUtil.getInstance().sendBroadCast(new Intent("oum_group_chat_to_single_chat"));
			  }
		  }	  	 
	  }
}

/**
 * Runs once per object; a name already stored in preferences also counts as saved.
 */
private void saveRemoteChatName() {
	if(nameSaved) return ;
	
	if(isRemoteServerSingleChat()) 
	{
	  String name = getAnyMemberName();
	  saveName(name.isEmpty() ? REMOTE_USER : name);
	}
	else 
	{
		saveName(GroupChat.DEFAULT_NAME);
	}
	
	nameSaved = true ;
}

private void saveRemoteServerSingleChatFlag() {
	try {
		jsonObject_ginfo.put(JSON_KEY_RS_SINGLE_CHAT, remoteServerChat.getRSValue());
		saveJsonInfo();
	}catch(Exception e) {}
}


private void saveRSSingleChatRemoteServerId(String rsId) {
	try {
		jsonObject_ginfo.put(JSON_KEY_REMOTE_SERVER_ID, rsId);
		saveJsonInfo();
	}catch(Exception e) {}
}

public boolean isRemoteServerSingleChat() {
	return remoteServerChat.getRSValue();
}

public String getAnyMemberName() {
	String me = app.getMyDisplayName();
	
	for(String member:getUsersCollection().keySet()) {
		String name = StringUtils.parseResource(member);
		if(!name.equals(me)) return name;
	}
	
	return "";
}

/**
 * A chat needs at least two members to be enabled; at one or none it is disabled.
 */
private void validateAndEnableChat() {
	if(users.size() > 1) {
		enableChatFunctioning();
	}
}

public void validateAndDisableChat() {
	if(users.size() <= 1) {
		disableChatFunctioning();
	}
}

public String getMemberName(String userid) {
	synchronized (users) {
		for(Map.Entry<String, MemberInfo> entry:users.entrySet()) {
			if(entry.getValue().userid.equals(userid)) {
				return StringUtils.parseResource(entry.getKey());
			}
		}
		
		return "";
	}
}

@Override
public  com.privalia.srimaxutility.Result sendReaction(String packetId,String reaction,long timestamp) {
	return app.client.sendReaction(packetId, getTo(), reaction, Message.Type.groupchat, isRoom(), timestamp, getRemoteServerId());
}

@Override
public  com.privalia.srimaxutility.Result removeReaction(String packetId,long timestamp) {
	return app.client.sendReaction("", getTo(), packetId, Message.Type.groupchat, isRoom(), timestamp, getRemoteServerId());
}

private PinMessage pinMessage;

/**
 * A null or empty value clears the pin. getPinnedMessage and getPinnedMessageDisplayName need
 * isPinnedMessageAvailable to be true first.
 */
private void setupPinnedMessage(String pinMessage) {
	if(pinMessage == null || pinMessage.isEmpty()) 
	{
		
		this.pinMessage  = null;
		return ;
	}
	
	this.pinMessage = new PinMessage();
	this.pinMessage.bind(pinMessage);
}

public boolean isPinnedMessageAvailable() {
	return pinMessage != null;
}

public String getPinnedMessage() {
	return pinMessage.message;
}

public String getPinnedMessageDisplayName() {
	return pinMessage.name;
}

public void updatePinnedMessage(String pinMessage) {
	ContentValues values = new ContentValues();
	values.put("pinMessage", pinMessage);
	dbAdapter.updateRoom(getChatId(), values);
	setupPinnedMessage(pinMessage);
	
	if(isActiveChat()) {
		app.sendBroadcast(new Intent("oum_pinned_message"));
	}
}

public com.privalia.srimaxutility.Result messageToPin(final  DataInfo info) {
	PinMessage pinMessage = new PinMessage();
	
	// A null info sends an empty PinMessage.
	if(info != null)
	{
	 if(info instanceof MessageInfo)
	 {
		 final MessageInfo messageInfo = info.castToMessageInfo();
		 pinMessage.message = messageInfo.getMessage();
		 pinMessage.messageId = messageInfo.getMessageid();
		 pinMessage.name = messageInfo.getName();
		 pinMessage.messageDate = PrivaliaDateUtils.formatDate(messageInfo.getTime(), "yyyy-MM-dd HH:mm:ss");
	 }
	 else 
	 {
		 final FileInfo fileInfo = info.castToFileInfo();
		 final String m = fileInfo.filename;
		 pinMessage.message =  fileInfo.fdescription == null || fileInfo.fdescription.isEmpty() ? m : m+", "+ fileInfo.fdescription;
	     pinMessage.name = fileInfo.getName();
	     pinMessage.messageId = info.getDataId();
	     pinMessage.messageDate = PrivaliaDateUtils.formatDate(info.getDataTime(), "yyyy-MM-dd HH:mm:ss");
	 }
	}
	
	return app.client.sendMessageToPin(this,pinMessage);
}

@Override
public com.privalia.srimaxutility.Result sendPollVote(Poll poll,long timestamp)
{
	return app.client.sendPollVote(this,poll,timestamp,getRemoteServerId());
}
}
