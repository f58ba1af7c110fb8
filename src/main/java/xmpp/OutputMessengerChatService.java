/*
 * Android service that attaches the XMPP listeners to the client's connection and handles incoming
 * file offers, connection events and vCard replies. A start command either has the application
 * sign in again, when no sign-in process exists, or runs addListenersToConnection once; that
 * method wires every packet listener and then starts initialize or reconnect. Bound clients reach
 * the service through ServiceBinder and call the send methods, and almost every one of them does
 * its work on a new thread. Incoming file offers enter fileTransferRequest and are routed to a
 * chat, to an announcement, or to the handlers for files sent from the user's own account. Most
 * shared state lives on the application object: client, filetransfermanager, chatusers, rooms and
 * filetransfers. The listenersAdded flag keeps the listeners from being attached twice until reset
 * clears it.
 */
package xmpp;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import calendar.CalendarSettings;

import chats.Acknowledge;
import chats.Announcement;
import chats.AnnouncementWritter;
import chats.Chat;
import chats.ChatLog;
import chats.DataInfo;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageStatus;
import chats.SingleChat;

import com.privalia.srimaxutility.OUMFile;
import com.privalia.srimaxutility.Util;

import conversationtone.ConversationTone;

import database.DataBaseAdapter;

import general.Info;

import hearbeat.HeartBeatTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import manager.DownloadManager;

import model.NetworkName;

import network.ConnectionDetector;
import network.NetworkState;

import notification.OutputNotification;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.packet.VCard;

import privalia.outputmessenger.MyApplication;

import statustimer.StatusTimer;

import thumbnail.Thumbnail;

import com.privalia.srimaxutility.server.Version;

import xmpp.clientsettings.ClientSettingsListener;
import xmpp.filetransfer.FileRequest;
import xmpp.filetransfer.IncomingFileTransferMonitor;
import xmpp.filetransfer.OutgoingFileTransferMonitor;
import xmpp.log.AnnouncementLog;
import xmpp.log.GroupChatLog;
import xmpp.log.LogFinished;
import xmpp.log.SingleChatLog;
import xmpp.notes.NotesHandler;
import xmpp.notes.RemindUserListener;
import xmpp.notes.ReminderSeenListener;
import xmpp.notes.SyncReminderListener;
import xmpp.rooms.IncomingRooms;
import xmpp.task.SyncTaskListener;
import xmpp.vcard.UserInfoVCard;
import xmpp.vcard.UserVCard;
import xmpp.vcard.UserVCardListener;
import xmpp.voip.ActivieVoiceChat;
import xmpp.voip.VoiceChatListener;

/**
 * Registered as a ConnectionListener on the connection in addListenersToConnection. It becomes a
 * FileTransferListener in createFileTransferManager, and each UserInfoVCard made by
 * requestuserInfo uses it as its UserVCardListener.
 */
public class OutputMessengerChatService extends Service
		implements FileTransferListener, ConnectionListener, UserVCardListener {

	/**
	 * Set by startChatForegroundService and read in onCreate and onStartCommand, so the service
	 * can promote itself with startForeground. Android requires that call soon after
	 * startForegroundService, also when the service already runs. It is
	 * cleared once a normal start command has run the listener setup.
	 */
	private static boolean foregroundservice;

	/**
	 * Holds the XMPP client, the database adapter and the chat maps. onCreate sets it from the
	 * application context, or from the static instance if that cast fails or gives null.
	 */
	private MyApplication app = null;
	private DataBaseAdapter dbAdapter = null;
	/**
	 * Taken from app.client in addListenersToConnection and null until then, which is why
	 * onDestroy checks it before removing listeners.
	 */
	private XMPPConnection connection = null;
	private ChatManager chatmanager = null;
	private IBinder mBinder = new ServiceBinder();
	private IncomingChat incomingchat = null;
	private MessageEventManager messageEventManager = null;
	/**
	 * Written by fileTransferRequest for each offer from another user and read later in the same
	 * call, in the form the rest of that call uses: a bare room address for rooms, otherwise a
	 * full JID.
	 */
	private String requestor_jabberid = null;
	/**
	 * Pending vCard requests keyed by the local part of the JID. requestuserInfo adds an entry,
	 * and infoReceived or infofailed removes it, so a repeat request for the same user creates no
	 * second UserInfoVCard while one is pending. Every access synchronizes on the map.
	 */
	private HashMap<String, UserInfoVCard> vcards = null;
	private Thread requestinfo_thread = null;
	private Thread thread_send = null;
	private Intent intent = null;
	/**
	 * Broadcast after each change of ConnectionDetector.networkstate made in the connection
	 * callbacks, so listeners re-read the shared state.
	 */
	private Intent intent_nts = null;

	/**
	 * Becomes true only when addListenersToConnection finishes without an exception. A failed
	 * setup leaves it false, and the next ordinary start command repeats the whole setup.
	 */
	private boolean listenersAdded = false;
	/**
	 * Both packet listeners are kept in fields only so that onDestroy can remove them from the
	 * connection.
	 */
	private PacketListener abortListener = null;
	private PacketListener fileCancelListener = null;

	/**
	 * Reused by the status update in fileTransferRequest and cleared before each use, so no stale
	 * column is written.
	 */
	private ContentValues values_msgstatus = null;
	private DeskChatListener deskchatListener = null;
	private OTRUsersListener otrusersListener = null;
	private GroupChatHandler groupchathandler = null;

	/**
	 * Plain start. onStartCommand then decides between signing in and attaching listeners.
	 */
	public static void startChatService(Context context) {
		Intent intent = new Intent(context, OutputMessengerChatService.class);
		context.startService(intent);
	}

	/**
	 * The flag is set only after startForegroundService returns. If that call throws, the
	 * exception is swallowed and the flag keeps its previous value.
	 */
	public static void startChatForegroundService(Context context) {
		try {
			Intent intent = new Intent(context, OutputMessengerChatService.class);
			context.startForegroundService(intent);
			foregroundservice = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Every bound client receives the same binder instance.
	 */
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * A local binder: it hands back the service object itself, so callers invoke its methods
	 * directly rather than through IPC.
	 */
	public class ServiceBinder extends Binder {
		public OutputMessengerChatService getService() {
			return OutputMessengerChatService.this;
		}
	}

	public void onCreate() {
		super.onCreate();

		intent_nts = new Intent("NetworkStatus");
		vcards = new HashMap<String, UserInfoVCard>();
		values_msgstatus = new ContentValues();

		// Falls back to MyApplication.appInstance when the cast throws or the context is null.
		try {
			if ((app = (MyApplication) this.getApplicationContext()) == null) {
				app = MyApplication.appInstance;
			}
		} catch (Exception ex) {
			app = MyApplication.appInstance;
		}
		// Clears listenersAdded so that the first ordinary start command on this instance runs the
		// full listener setup.
		reset();
		app.createHanlder();
		dbAdapter = app.getDataBaseAdapter();
		// Pending transfers are cancelled on a background thread so that onCreate returns without
		// waiting for them.
		new Thread() {
			public void run() {
				app.cancelPendingFileTransfer();
			}
		}.start();

		Log.v("OUMChatService", "OnCreate");

		if (foregroundservice) {
			startForegroundNotification();
		}

		// The way the network type listener is registered depends on whether the device runs above
		// Android 10.
		if (Util.isAndroidAbove10()) {
			app.registerNetworkTypeListener();
		} else {
			app.forceRegisterNetworkTypeListener();
		}

	}

	/**
	 * From API 34 (UPSIDE_DOWN_CAKE) startForeground must name a foreground service type, and
	 * REMOTE_MESSAGING is given here. Any exception is swallowed, so a failed promotion leaves the
	 * service running in the background without a notification.
	 */
	private void startForegroundNotification() {
		try {
			OutputNotification notification = OutputNotification.getInstance();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(
						notification.getNotificationForegroundserviceId(),
						notification.getForegoundNotification(),
						ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
				);
			} else {
				startForeground(notification.getNotificationForegroundserviceId(),
						notification.getForegoundNotification());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A null intent means the system recreated the service after killing it. In both branches a
	 * missing sign-in process leads to reset plus app.signIn. Listeners are attached only for a
	 * non-null intent with a sign-in process present. The return value makes the service sticky
	 * only when battery optimizations are ignored; otherwise the system does not recreate it after
	 * a kill.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		if (foregroundservice) {
			startForegroundNotification();
		}

		if (intent == null) {
			Log.v("OUMChatService", "Service Restarted");
			app.writelog("OuputMessengerService", "OnStartCommand", "Service Restarted");

			if (app.process_signin == null) {
				Log.v("OUMChatService", "Service Restarted signin is null");
				app.writelog("OuputMessengerService", "OnStartCommand", "Signin is null and Reset Signin");
				reset();
				app.signIn();
			} else
				Log.v("OUMChatService", "Service Restarted signin is not null");
		} else {
			Log.v("OUMChatService", "Service started Else " + listenersAdded);
			if (app.process_signin == null) {
				Log.v("OUMChatService", "Service started Else connect " + listenersAdded);
				reset();
				app.signIn();
			} else {
				Log.v("OUMChatService", "Service started Else Add liseners " + listenersAdded);
				app.writelog("OuputMessengerService", "OnStartCommand",
						"Ordinary Start - add listener " + listenersAdded);
				addListenersToConnection();

				// Leaving the foreground state removes the notification, and only this branch does
				// it. After a sign-in, or after a restart with a null intent, the service stays in
				// the foreground and the flag stays set.
				if (foregroundservice) {
					stopForeground(true);
					foregroundservice = false;
				}

			}
		}

		boolean IgnoringBatteryOptimizations = app.isIgnoringBatteryOptimizations();
		if(IgnoringBatteryOptimizations) {
			return Service.START_STICKY;
		} else {
			return Service.START_NOT_STICKY;
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Removes this service's own listeners and tears down the transfer manager.
	 * app.filetransfermanager ends up null, so the next createFileTransferManager builds a fresh
	 * one.
	 */
	public void onDestroy() {
		super.onDestroy();

		if (connection != null) {
			connection.removeConnectionListener(this);
			connection.removePacketListener(abortListener);
			connection.removePacketListener(fileCancelListener);
		}
		resetFileTransferManager();

		synchronized (vcards) {
			vcards.clear();
		}
		Log.v("OUMChatService", "Service Destroyed");
		app.writelog("OutputMessengerService", "OnDestroy", "Service Stoped");
	}

	/**
	 * Only logs. The service itself keeps running after its task is removed.
	 */
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		app.writelog("OutputMessengerService", "OnDestroy", "OnTask Removed");
	}

	/**
	 * Runs at most once per reset. Most listener objects are constructed without keeping a
	 * reference. Only deskchatListener, otrusersListener and groupchathandler are stored, because
	 * initialize and getChat call them later. Each exception is logged, and listenersAdded stays
	 * false so the next start retries from the top. Such a retry also repeats steps that already
	 * succeeded, such as addConnectionListener.
	 */
	private void addListenersToConnection() {
		if (!listenersAdded) {
			try {

				connection = app.client.getConnection();
				connection.addConnectionListener(this);

				// A failed custom_initConnection is only printed. Setup continues, and the
				// connected/authenticated check further down decides between initialize and
				// reconnect.
				if (!connection.isConnected()) {
					try {
						connection.custom_initConnection();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				try {
					MyInfo.CreateInstance(app.getDataBaseAdapter().myjabberid, app, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				app.client.irooms = new IncomingRooms(app);
				app.client.irooms.createRoomObject();

				app.client.singleChatLog = new SingleChatLog(app);
				new LogFinished(app, app.client.singleChatLog);
				new UpdateListener(app);

				deskchatListener = new DeskChatListener(connection, app);
				chatmanager = app.client.getChatManager();
				ChatStateManager.getInstance(connection);
				incomingchat = new IncomingChat(app);
				new IncomingAnnouncement(app);
				chatmanager.addChatListener(incomingchat);

				new DeviceInfoListener(app, connection);
				new LoginDeiviceListener(app, connection);
				new LoggedinDeviceListener(connection);
				new IncomingMail(app);
				new IncomingEditMessage(app);
				new SecureChat(app);
				new FileRequest(app);
				new MessageStatusAvailableListener(app);
				new TypingListener(app, connection);
				new MuteListener(app, connection);
				otrusersListener = new OTRUsersListener(app, connection);
				new DownloadResponseListener(app);
				new DownloadRequestListener(app);
				new PluginListener(app, connection);
				new PluginModifiedListener(connection);
				MyGroupListener myGroup = new
						 MyGroupListener(app,connection);
				myGroup.loadMyGroup();
				new GroupChatLog(app, connection);
				new AddGroupChatUsersListener(app, connection);
				new VoiceChatListener(app, connection);
				new AnnouncementLog(app, connection);
				new ActivieVoiceChat(app, connection);
				new RoomPhotoModifiedListener(app, connection);
				new UserStatusHistory(app, connection);
				new IPRangeDetailListener(app, connection);
				new SyncTaskListener(connection);
				new SyncReminderListener(connection);
				new ReminderSeenListener(connection);
				new RemindUserListener(connection);
				new LeaveSettingsListener(connection);
				new DeviceProfileListener(connection);
				new LeaveUserListener(connection);
				new RemoteServerIdListener(app, connection);
				new PinnedMessageListener(connection);
				new ClientSettingsListener(app, connection);

				EventAttachmentHandler.getInstance().registerPacketListener();

				messageEventManager = new MessageEventManager(connection);
				MessageStatusEvent statuslistener = new MessageStatusEvent(app);
				messageEventManager.addMessageEventNotificationListener(statuslistener);

				// The transfer manager must exist before initialize runs, so that file offers
				// arriving after login already have this service as their listener.
				createFileTransferManager();
				groupchathandler = new GroupChatHandler(app, connection);
				new GroupChatOTMessageListener(connection);
				app.handler_user.showRecent();

				// With an authenticated session the post-login sync starts now. Otherwise
				// reconnect either sends the user back to login or fakes a dropped connection to
				// drive reconnection.
				if (app.client.isConnected() && app.client.isAuthenticated()) {
					initialize();
				} else {
					reconnect();
				}

				// This intent is reused by infoReceived for its broadcasts.
				intent = new Intent();

				// The abort and file-cancel listeners are added last, and only their references,
				// not the earlier listener objects, are removed by onDestroy.
				addFileCancelListener();
				addAbortListener();

				listenersAdded = true;
			} catch (Exception e) {
				e.printStackTrace();
				app.writelog("OutputMessengerChatService", "addListenersToConnection", " " + e.getMessage());
				app.writelog(e);
			}
		}
	}

	/**
	 * Idempotent. It builds the manager only when none exists and registers this service as its
	 * listener. Announcements, outgoing files and reconnection all call it, so each can rely on a
	 * manager being present.
	 */
	private void createFileTransferManager() {
		if (app.filetransfermanager == null) {
			app.filetransfermanager = new FileTransferManager(app.client.getConnection());
			app.filetransfermanager.addFileTransferListener(this);
		}
	}

	/**
	 * Reused by every call of the deprecated sendMessage, so it holds only the last message built.
	 */
	private Message message_chat = null;

	/**
	 * Sends on the caller's thread. The four flags are false, false, false, true; in Smack's
	 * MessageEventManager these ask for offline, delivered, displayed and composing events, so
	 * only the composing event is requested.
	 */
	@Deprecated
	public void sendMessage(String jabberid, String message) {

		message_chat = new Message(jabberid, Message.Type.chat);
		message_chat.setBody(message);
		MessageEventManager.addNotificationsRequests(message_chat, false, false, false, true);
		connection.sendPacket(message_chat);
	}

	/**
	 * A connected but unauthenticated client, with no pending auth response, is disconnected on a
	 * background thread. The "Launch Login" broadcast goes out at once, without waiting for that
	 * disconnect.
	 */
	private void reconnect() {

		// Connected but not authenticated: sign out and go back to the login screen
		if (app.client.isConnected() && !app.client.isAuthenticated() && !app.client.isAuthNoResponse()) {
			new Thread() {
				public void run() {
					app.disconnect(false, true);
				}
			}.start();

			app.sendBroadcast(new Intent("Launch Login"));
			return;
		}

		Log.v("OUMChatService", " Reconnection fired");

		// Otherwise the session is marked as previously authenticated and as not connected. Then
		// connectionClosedOnError is called with a new, empty Exception on each registered
		// connection listener, including this service, so each runs its error handling as if the
		// link had dropped.
		new Thread() {
			public void run() {
				connection.enableWasAuthenticated();
				connection.setConnected(false);

				for (ConnectionListener l : connection.custom_getconnecitonListeners()) {
					try {
						Exception e = new Exception();
						l.connectionClosedOnError(e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * The filter accepts only SASL failure packets. Only the "aborted" condition, compared without
	 * case, acts: it disconnects, then broadcasts ForceClose and then Launch Login through one
	 * Intent whose action changes between the two sends. Every other condition is ignored.
	 */
	private void addAbortListener() {
		PacketFilter filter = new PacketFilter() {
			public boolean accept(Packet packet) {
				if ((packet instanceof SASLMechanism.Failure))
					return true;
				else
					return false;
			}
		};
		connection.addPacketListener(abortListener = new PacketListener() {

			private SASLMechanism.Failure failure = null;
			private Intent intent = new Intent();

			public void processPacket(Packet packet) {
				failure = (SASLMechanism.Failure) packet;
				if (failure.getCondition().equalsIgnoreCase("aborted")) {

					app.disconnect(false, true);

					intent.setAction("ForceClose");
					app.sendBroadcast(intent);

					intent.setAction("Launch Login");
					app.sendBroadcast(intent);
				}
			}
		}, filter);
	}

	/**
	 * Sends on a new thread and then moves the chat to the top of the list. thread_send is
	 * overwritten by each send, so it only refers to the most recent send thread.
	 */
	public void sendMessage(final Chat ch, final String message) {
		thread_send = new Thread() {
			public void run() {
				ch.sendMessage(message);
				app.moveToFirst(ch);
			}
		};
		thread_send.start();
	}

	/**
	 * Unlike sendMessage and sendBuzz, a reply does not move the chat to the top of the list.
	 */
	public void sendReplyMessage(final Chat ch, final String message, final DataInfo data) {
		thread_send = new Thread() {
			public void run() {
				ch.sendReplyMessage(message, data);
			}
		};
		thread_send.start();
	}

	public void sendBuzz(Chat ch) {
		thread_send = new Thread() {
			public void run() {
				ch.sendBuzz();
				app.moveToFirst(ch);
			}
		};
		thread_send.start();
	}

	/**
	 * Each entry of collections is sent as its own message. The key is the recipient address, and
	 * the value is a semicolon-separated list of user ids that goes into the dest attribute. Each
	 * message gets a fresh id. With two entries the user therefore gets two result broadcasts and
	 * two close-window broadcasts.
	 */
	public void sendAnnouncementMessage(String message, Map<String, String> collections,
			ArrayList<OUMFile> attachments) {
		new Thread() {
			public void run() {

				Iterator<Map.Entry<String, String>> it = collections.entrySet().iterator();
				Intent intent = new Intent();
				HashMap<String, String> attribute = new HashMap<String, String>();
				// The body is HTML-escaped and line breaks become CRLF, e.g. "a<b\nc" becomes
				// "a&lt;b\r\nc".
				String mymessage = TextUtils.htmlEncode(message).replace("\n", "\r\n");
				while (it.hasNext()) {

					Map.Entry<String, String> item = it.next();
					attribute.clear();
					String messageid = Message.nextID();

					String files = "";

					// The database lookup and the file list are built only when attachments exist;
					// otherwise the files attribute stays an empty string.
					if (attachments.size() != 0) {

						String[] dests = item.getValue().split(";");
						// One placeholder per id. For example, "u1;u2" splits into two ids, giving
						// two placeholders bound to those two values.
						Cursor cur = dbAdapter.getUsers(new String[] { "jabberid", "presencetype" },
								"userid in (" + dbAdapter.makePlaceHolder((short) dests.length) + ")", dests);
						if (cur.moveToFirst()) {
							String s_presence = "";
							do {
								// A user counts as "O" only when the stored presence type equals
								// the ordinal of available; any other stored type gives "F". Two
								// users, the first available, give "a@x|O;b@x|F".
								String presence = (cur.getShort(1) == Presence.Type.available.ordinal()) ? "O" : "F";
								String jabberid = StringUtils.parseBareAddress(cur.getString(0));

								if (s_presence.isEmpty()) {
									s_presence = jabberid + "|" + presence;
								} else {
									s_presence = s_presence + ";" + jabberid + "|" + presence;
								}

							} while (cur.moveToNext());
						}

						cur.close();
						// The files field lists the attachments as Announcement.saveAttachment reads them.
						ArrayList<String> names = new ArrayList<String>(), sizes = new ArrayList<String>();
						for (OUMFile attachment : attachments) {
							names.add(attachment.filename);
							sizes.add(attachment.sizeStringFormat());
						}
						files = Announcement.makeAttachmentList(names, sizes);
					}

					// A custom-type message whose body is the escaped text. Its fixed mt, cmd and
					// plugin attributes are set as shown, and close is set to an empty string.
					Message message_an = new Message(item.getKey(), Message.Type.custom);
					message_an.setBody(mymessage);
					message_an.setFrom(dbAdapter.myjabberid);
					message_an.setMt("13");
					message_an.setCmd(Info.CMD_MAIL);
					attribute.put("pluginid", "RnOvYbkIRN0=");
					attribute.put("close", "");
					attribute.put("files", files);
					attribute.put("dest", item.getValue());
					attribute.put("mail", "A");
					attribute.put("messageid", messageid);
					message_an.setAttribute(attribute);

					try {
						// Each attachment goes first as a silent file transfer tagged with the
						// announcement's message id; a failed one fails the announcement.
						createFileTransferManager();
						for (OUMFile attachment : attachments) {
							if (!AnnouncementWritter.upload(app, item.getKey(), item.getValue(), messageid, attachment)) {
								throw new XMPPException("attachment not sent: " + attachment.filename);
							}
						}
						// The announcement packet is sent only after every attachment upload has
						// returned true.
						connection.sendPacket(message_an);

						// The local announcement chat id is derived from the destination list with
						// ";@" appended. An existing chat is reused and cast to Announcement,
						// otherwise a new one is created, and the escaped text is saved there as a
						// sent message.
						String anouncement_chatid = Announcement.makeAnnouncementId(item.getValue() + ";@");
						Chat ac = app.getChat(anouncement_chatid);
						Announcement announcement = ac == null ? app.newAnnouncement(anouncement_chatid)
								: (Announcement) ac;
						announcement.saveMessage(mymessage, announcement.getName(), false, false,
								System.currentTimeMillis(), messageid, false, ChatLog.LOG_NONE, false,
								Acknowledge.NONE);
						app.sendRefreshChatsBroadcast();

						dbAdapter.updateLastMessageid(messageid);

						intent.setAction("Announcement Information Message");
						intent.putExtra("privalia.outputmessenger.msg", "The announcement has been sent.");
						app.sendBroadcast(intent);


					} catch (Exception e) {
						e.printStackTrace();
						intent.setAction("Announcement Information Message");
						intent.putExtra("privalia.outputmessenger.msg", "The announcement has been failed to sent!");
						app.sendBroadcast(intent);
					}
					intent.setAction("Close Announcement Window");
					app.sendBroadcast(intent);

				}

			}
		}.start();
	}

	/**
	 * Only roles "A" and "M", compared without case, may change secure chat. Any other role
	 * returns silently. The call flips the chat's current secure state.
	 */
	public void enableSecureChat(final Chat ch) {
		new Thread() {
			public void run() {

				if (!(app.MyRole.equalsIgnoreCase("A") || app.MyRole.equalsIgnoreCase("M"))) {
					return;
				}
				ch.enableSecureChat(!ch.isSecuredChat());
			}
		}.start();
	}

	/**
	 * Runs at background thread priority so that editing does not compete with UI work.
	 */
	public void sendEditMessage(final Chat ch, final String messageContent, final String originalMessageHash,
								final String rid, final String userFileName, final MessageInfo msgInfo) {
		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ch.sendEditMessage(originalMessageHash, messageContent, rid, userFileName, msgInfo);
			}
		}.start();
	}

	public void removeFile(final Chat ch, final String hash) {
		new Thread() {
			public void run() {
				ch.sendRemoveFile(hash);
			}
		}.start();
	}

	/**
	 * Called by the transfer manager for each incoming offer. An offer is routed to
	 * inComingFileFromMyAccount when its sender's local name equals the recipient's local name, or
	 * when it is a drive file. Otherwise client-update offers are dropped. The remaining offers
	 * are sorted into echoes of the user's own files, silent announcement attachments, and visible
	 * chat files. Any exception is printed, and the request is then neither accepted nor rejected.
	 */
	public void fileTransferRequest(FileTransferRequest request ) {
		Log.v("FileTransferRequest", "Fdescription " + request.getFdescription());

		// The path is stripped and apostrophes are removed, so "dir/it's.txt" becomes "its.txt".
		String filename = baseFileName(request.getFileName());
		filename = filename.replace("'", "");
		Chat chat = null;

		String my_jid=StringUtils.parseName(request.getTo());
		String file_from=StringUtils.parseName(request.getRequestor());
		// For room offers the sender is read from the resource part, where the occupant's JID
		// sits, rather than from the room's own name.
		if(file_from.contains("conference")){
			file_from = StringUtils.parseName(StringUtils.parseResource(request.getRequestor()));
		}
		if(!file_from.equals(my_jid) && !request.isDriveFile())
		{
			try {
				if (!request.getClientUpdate()) {
					String offlinejid = null;

					// For a room, requestor_jabberid is the bare room address and offlinejid the
					// occupant resource. Otherwise requestor_jabberid is the full requestor, with
					// "/om" appended when bare (for example "bob@host" becomes "bob@host/om"), and
					// offlinejid is its bare form.
					if ((request.getRequestor()).contains("conference")) {
						requestor_jabberid = StringUtils.parseBareAddress(request.getRequestor());
						offlinejid = StringUtils.parseResource(request.getRequestor());
					} else {
						requestor_jabberid = request.getRequestor();
						offlinejid = StringUtils.parseBareAddress(request.getRequestor());
						if (!StringUtils.isFullJID(requestor_jabberid)) {
						requestor_jabberid = requestor_jabberid + "/om";
				}
			}

			// An offer whose occupant or sender is the user's own bare JID is the user's own file
			// coming back. It is recorded as Canceled in the chat keyed by the recipient, and
			// marked delivered to the server both in memory and in the database.
			if (offlinejid.equalsIgnoreCase(StringUtils.parseBareAddress(app.getDataBaseAdapter().myjabberid))) {

				chat = getChat(request, request.getTo());

				if (chat != null) {
					chat.saveFileInfo("Me", filename,
							app.getReceivedFilePath() + File.separator + filename,
							app.fileSize(request.getFileSize()), request.getHash(),
							System.currentTimeMillis(), false, false,
							(short) FileStatus.Canceled.ordinal(), ChatLog.LOG_NONE, request.getFdescription(), request.getRSID());
					chat.messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);
					values_msgstatus.clear();
					values_msgstatus.put("status", MessageStatus.DELIVERD_TO_SERVER.ordinal());
					dbAdapter.updateMessageStatus(offlinejid, request.getHash(), values_msgstatus);

					if (chat.isActiveChat()) {
						app.sendRefreshMessageBroadcast();
					} else {
						app.sendRefreshMessageBroadcast();
					}
				}

			} else if (offlinejid.equalsIgnoreCase(MyInfo.getName())) {

				chat = getChat(request, StringUtils.parseBareAddress(requestor_jabberid));
				if (chat != null) {
					chat.saveFileInfo("Me", filename,
							app.getReceivedFilePath() + File.separator + filename,
							app.fileSize(request.getFileSize()), request.getHash(),
							System.currentTimeMillis(), false, false,
							(short) FileStatus.Canceled.ordinal(), ChatLog.LOG_NONE, request.getFdescription(),
							request.getRSID());
				}

			} else {
				// Silent offers take the monitor without a requestor, and they always receive the
				// request's message id, even when it is null. Visible offers set the id only when
				// one is present.
				IncomingFileTransferMonitor ift = null;
				if (request.getSilent() == true) {
					ift = new IncomingFileTransferMonitor(app, request);
					ift.setMessageId(request.getMessageid());
				} else {
					ift = new IncomingFileTransferMonitor(app, request, requestor_jabberid);
					if (request.getMessageid() != null)
						ift.setMessageId(request.getMessageid());
				}
				ift.setOffline(request.getOffline());
				long offlinetime;

				// The server time is parsed as yyyy-MM-dd'T'HH:mm:ss in GMT. A value in the future
				// is clamped to now, and an unparsable one becomes now.
				if (request.getDt() != null) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						format.setTimeZone(TimeZone.getTimeZone("GMT"));
						// Server time in GMT, capped at the current local time
						offlinetime = format.parse(request.getDt()).getTime();
						long currenttime = System.currentTimeMillis();
						if (offlinetime > currenttime) {
							offlinetime = currenttime;
						}
					} catch (Exception e) {
						offlinetime =  System.currentTimeMillis();
					}
				} else {
					offlinetime = System.currentTimeMillis();
				}

				// Silent offers that are not download responses are announcement attachments. They
				// are saved as Successful and accepted at once, with no user choice.
				if (request.getSilent() == true && !request.isDownloadResponse()) {

					// The original hash, when present, becomes the message id and the received
					// hash the digest. Otherwise the received hash serves as both, and with
					// neither the monitor makes its own.
					if (request.getOrgHash() != null) {
						ift.setHash(request.getOrgHash());
						ift.setFileDigest(request.getHash());
					} else if (request.getHash() != null) {
						ift.setHash(request.getHash());
						ift.setFileDigest(request.getHash());
					} else {
						ift.createHash();
					}
					// The sender of an announcement comes from the resource of requestor_jabberid.
					// When that is not a full JID, it is looked up by name in the database.
					String offlineJid1 = StringUtils.parseResource(requestor_jabberid);

					if (!StringUtils.isFullJID(offlineJid1)) {
						offlineJid1 = dbAdapter.getJabberid(StringUtils.parseName(offlineJid1));
					}

					String anouncement_chatid;

					// A non-empty RSID keys the announcement chat by message id. Without one it is
					// keyed by the sender, so all of that sender's attachments gather in one chat.
					if (request.getRSID() != null && !request.getRSID().isEmpty()) {
						anouncement_chatid = Announcement.makeAnnouncementId(request.getMessageid());

					} else {
						anouncement_chatid = Announcement.makeAnnouncementId(offlineJid1);
					}

					synchronized (app.chatusers) {
						if (app.chatusers.containsKey(anouncement_chatid)) {
							chat = app.chatusers.get(anouncement_chatid);
						} else {
							chat = app.newAnnouncement(anouncement_chatid);
						}
					}

					String silentFileName = baseFileName(request.getFileName());
					chat.saveFileInfo("", silentFileName,
							app.getReceivedFilePath() + File.separator + silentFileName,
							app.fileSize(request.getFileSize()), ift.getHash(), offlinetime, true, false,
							(short) FileStatus.Successful.ordinal(),
							ChatLog.LOG_NONE, "", request.getRSID());

					ift.forceaccept();
				}
				else {

					chat = getChat(request, requestor_jabberid);
					if (chat != null) {

						// The file link is hidden when the requestor's chat is the one open now.
						boolean linkVisible = !app.getActiveMemeber().equalsIgnoreCase(requestor_jabberid);
						String from = "";
						// Group chats name the sender by resource. Rooms do the same on a remote
						// server, and otherwise look the name up in the database; rooms are also
						// added to the chat list and flag the monitor as a room transfer. Single
						// chats use the chat's name.
						if (chat.isGroupChat()) {
							from = StringUtils.parseResource(request.getRequestor());
							((GroupChat) chat).clearCount();
						} else if (chat.isRoom()) {
							if (chat.castToGroupChat().isRemoteServer()) {
								from = StringUtils.parseResource(request.getRequestor());
							} else {
								from = app.getDataBaseAdapter()
										.getName(StringUtils.parseResource(request.getRequestor()));
							}
							((GroupChat) chat).clearCount();
							((GroupChat) chat).addToChats();
							ift.setEnabledRoom(true);
						} else {
							from = chat.getName();
						}


						if (request.getOrgHash() != null) {
							ift.setHash(request.getOrgHash());
							ift.setFileDigest(request.getHash());
						} else if (request.getHash() != null) {
							ift.setHash(request.getHash());
							ift.setFileDigest(request.getHash());
						} else
							ift.createHash();

						// Answers to earlier download requests and retried files are queued at
						// their existing database row, found by hash. Only retries also report
						// delivery.
						if (request.isDownloadResponse()) {
						    ift.setPosition(dbAdapter.getMessageRowId(ift.getHash()));
							ift.setChatkey(request.getChatroomkey());
							DownloadManager.getInstance().addToQueue(ift);
						} else if (request.isRetryFile()) {
							ift.setPosition(dbAdapter.getMessageRowId(ift.getHash()));
							ift.setChatkey(request.getChatroomkey());
							DownloadManager.getInstance().addToQueue(ift);
							sendDeliveredStatusToServer(requestor_jabberid, ift.getHash(), chat);
						} else {
							boolean autoaccept = app.isautoaccept();
							boolean doNotAutoDownloadFiles = app.doNotAutoDownloadFiles();

							// A new file starts as Waiting only when auto-accept is on and
							// auto-download is not disabled; otherwise it is Canceled.
							short filestatus = (short) FileStatus.Canceled.ordinal();

							if (autoaccept && !doNotAutoDownloadFiles) {
								filestatus = (short) FileStatus.Waiting.ordinal();
							}
							// A message row that already exists for this hash only gets a new path
							// and status, so a repeated offer does not create a second row.
							if (app.getDataBaseAdapter().isMessageThere(ift.getHash())) {
								ContentValues values = new ContentValues();
								values.put("filepath", app.getReceivedFilePath() + File.separator + filename);
								values.put("filestatus", filestatus);
								app.getDataBaseAdapter().updateMessage(values, "messageid = ?",
										new String[]{ift.getHash()});
								chat.refreshIfActive();
							} else {
								chat.saveFileInfo(from, filename,
										app.getReceivedFilePath() + File.separator + filename,
										app.fileSize(request.getFileSize()), ift.getHash(), offlinetime, true, linkVisible,
										filestatus, ChatLog.LOG_NONE, request.getFdescription(),
										request.getRSID());
							}

							chat.addStreamId(ift.getHash(), ift.getNotificationId());
							app.sendBroadcast(new Intent("ChatListRefresh"));

							// Auto-accept sends a download request when the sender is online, or
							// when it is offline but marked server-first. The timestamp is
							// formatted in the device's default time zone, not GMT. An offline
							// offer that is not server-first is queued at the chat's last row
							// instead.
							if (autoaccept
									&& (!request.getOffline() || (request.getOffline() && request.isServerfirst()))) {
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
										Locale.ENGLISH);
								String datestr = format.format(new Date());
								if (!app.doNotAutoDownloadFiles()) {
									chat.sendDownloadRequest(ift.getHash(), filename, datestr, null, "", "", "",
											request.getRSID(), from, true);
								}
							} else if (request.getOffline() && !request.isServerfirst()) {
								ift.setPosition(chat.getLastMessageInfo().getId());
								DownloadManager.getInstance().addToQueue(ift);
							}

							chat.fileNotification();

							sendDeliveredStatusToServer(requestor_jabberid, ift.getHash(), chat);

							// The incoming tone plays only for a single chat that is the open
							// conversation.
							if(chat.isSingleChat() && app.getActiveMemeber()!=null && app.getActiveMemeber().equals(chat.getChatId()) ) {
								ConversationTone tone = ConversationTone.getInstance(app);
								tone.playIncomingTone();
							}
						}

					} else {
						// With no chat found, for example a room missing from both maps, the offer
						// is rejected.
						request.reject();
						Log.v("Service", "Chat is null so rejected");
					}
				}
			}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			inComingFileFromMyAccount(request);
		}
	}

	/**
	 * Handles files from the user's own account and drive files. The first request flag that
	 * matches, checked in the order log, room profile, calendar attachment, drive, download
	 * response, retry, picks one handler; a request matching none is saved into the user's own
	 * chat as Waiting. Every branch accepts the transfer without asking.
	 */
	private void inComingFileFromMyAccount(FileTransferRequest request) {
		IncomingFileTransferMonitor ift = new IncomingFileTransferMonitor(app, request,request.getRequestor());
		ift.setOffline(request.getOffline());
		if (request.getSilent() == true && (!request.isDriveFile())) {
			if (request.getMessageid() != null)
				ift.setMessageId(request.getMessageid());
		}

		if (request.getOrgHash() != null) {
			ift.setHash(request.getOrgHash());
			ift.setFileDigest(request.getHash());
		} else if (request.getHash() != null) {
			ift.setHash(request.getHash());
			ift.setFileDigest(request.getHash());
		} else {
			ift.createHash();
	    }

		// Log, room profile, calendar and drive transfers are handed to their handlers before
		// acceptance, so the handler already holds the monitor when data arrives.
		if (request.isDownloadLog()) {
			DownloadHistory.getInstance().setIncomingFileTransfer(ift);
			ift.forceaccept();
		} else if (request.isDownloadRoomProfile()) {
			RoomAvatar.getSharedInstance().setIncomingFiletransfer(ift);
			ift.forceaccept();
		} else if (request.isDownloadCalendarFile()) {
			ift.setEventAttachmentId(request.getMessageid());
			EventAttachmentHandler.getInstance().setTransferObject(ift);
			ift.forceaccept();
		} else if (request.isDriveFile()) {
			// A drive file that has a plugin id goes to the download handler together with its
			// file name. One without a plugin id goes to the messenger handler.
			if(request.getPluginId()!=null)
			{
				DriveFileDownloadHandler.getInstance().setTransferObject(request.getOrgHash(), ift,request.getFileName());
			}else {
				DriveFileMessengerHandler.getSharedInstance().setTransferObject(request.getOrgHash(), ift);
			}
			ift.forceaccept();
		} else if (request.isDownloadResponse()) {
			app.removeDownloadRequest(ift.getHash());
			app.filetransfers.put(ift.getHash(), ift);
			ift.setPosition(dbAdapter.getMessageRowId(ift.getHash()));
			ift.forceaccept();
		} else if (request.isRetryFile()) {
			app.filetransfers.put(ift.getHash(), ift);
			ift.setPosition(dbAdapter.getMessageRowId(ift.getHash()));
			ift.forceaccept();
		} else {
			String filename = baseFileName(request.getFileName());
			filename = filename.replace("'", "");
			app.getMychat().saveFileInfo("Me", filename,
					app.getReceivedFilePath() + File.separator + filename, app.fileSize(request.getFileSize()),
					ift.getHash(), System.currentTimeMillis(), true, false, (short) FileStatus.Waiting.ordinal(),
					ChatLog.LOG_NONE, request.getFdescription(), request.getRSID());
			app.filetransfers.put(ift.getHash(), ift);
			ift.setPosition(dbAdapter.getMessageRowId(ift.getHash()));
			ift.forceaccept();
		}
	}

	/**
	 * Keeps the text after the last '/' or '\\'. For "a/b\\c.txt" that is "c.txt". Without a
	 * separator both indexes are -1, so the whole name is kept. A lone ".." becomes "__" and "."
	 * becomes "_".
	 */
	private static String baseFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals("..") || base.equals(".")) {
			base = base.replace(".", "_");
		}
		return base;
	}

	/**
	 * Only single chats report. When the requestor's chat is open and the app is in the
	 * foreground, a displayed status is sent. Otherwise a delivered status is sent and the message
	 * id is saved with the message handler. Group chats and rooms send nothing.
	 */
	private void sendDeliveredStatusToServer(String requestor_jabberid2, String messageid, Chat ch) {
		if (ch.isSingleChat()) {
			if (app.getActiveMemeber().equals(requestor_jabberid2)) {
				if (!app.isApplicationOpen()) {
					app.getMessageHandler().sendDeliverdStatus(requestor_jabberid2, messageid);
					app.getMessageHandler().saveMessageId(requestor_jabberid2, messageid);
				} else {
					app.getMessageHandler().sendDisplayedStatus(requestor_jabberid2, messageid);
				}
			} else {
				app.getMessageHandler().sendDeliverdStatus(requestor_jabberid2, messageid);
				app.getMessageHandler().saveMessageId(requestor_jabberid2, messageid);
			}
		}
	}

	private Chat getChat(FileTransferRequest request, String jabberid) {

		Chat ch = null;
		// Room offers look in app.rooms first and then chatusers, both while holding the rooms
		// lock, and give null when the id is in neither.
		if (request.isChatRoom()) {
			synchronized (app.rooms) {
				ch = app.rooms.get(jabberid);
				if (ch == null)
					ch = app.chatusers.get(jabberid);
			}

		} else {
			synchronized (app.chatusers) {
				if (app.chatusers.containsKey(jabberid)) {
					ch = app.chatusers.get(jabberid);
				} else {
					// A conference chat not yet in chatusers is taken over from groupchathandler
					// and removed from it. Any other unknown JID gets the open temporary chat, or a new chat.
					if (jabberid.contains("conference")) {
						ch = groupchathandler.getChat(jabberid);
						groupchathandler.removeChat(jabberid);
					} else {
						if (app.getTempChat() == null) {
							ch = app.newChat(jabberid);
						} else {
							if (!app.getTempChat().getChatId().equals(jabberid)) {
								ch = app.newChat(jabberid);
							} else {
								ch = app.getTempChat();
							}
						}
					}
				}
			}
		}
		return ch;
	}

	/**
	 * Same as the three-argument form with an empty description.
	 */
	public void createOutgoingFileObject(Chat ch, File f) {
		createOutgoingFileObject(ch, f, "");
	}

	/**
	 * Saves a thumbnail first. With an authenticated session the monitor's hash becomes the
	 * message id, and its position is the row just saved, read back through getLastMessageInfo.
	 * The transfer then joins the outgoing queue.
	 */
	public void createOutgoingFileObject(Chat ch, File f, String fdescription) {
		Thumbnail.saveThumbnail(app, f.getPath(), f.getName());
		createFileTransferManager();
		if (app.client.isAuthenticated()) {
			OutgoingFileTransferMonitor file = new OutgoingFileTransferMonitor(app, f,
					app.filetransfermanager.createOutgoingFileTransfer(ch.getChatId()), ch.isRoom());
			ch.saveFileInfo("Me", f.getName(), f.getAbsolutePath(), app.fileSize(f.length()), file.getHash(),
					System.currentTimeMillis(), false, false, (short) FileStatus.Waiting.ordinal(), ChatLog.LOG_NONE,
					fdescription, ch.getRemoteServerId());
			file.setPosition(ch.getLastMessageInfo().getId());
			file.setSecureChat(ch.isSecuredChat());
			file.setFdescription(fdescription);
			if (ch.isRoom() && ch.isRemoteServer()) {
				file.enableRemoteServer();
			}
			app.getOutGoingQueue().add(file);
		} else {
			// Offline, a group chat that is not a task chat refuses the attachment and returns
			// before moveToFirst. Any other chat stores the file as Local under a random id.
			if (ch.isGroupChat() && !ch.isTaskChat()) {
				Intent outupt_intent = new Intent("Show Info To User");
				outupt_intent.putExtra("privalia.outputmessenger.msg",
						"Attachment not support in Group Chat, When no internet connection");
				sendBroadcast(outupt_intent);
				return;
			}
			String randomid = Util.randomMessageid();
			ch.saveFileInfo("Me", f.getName(), f.getAbsolutePath(), app.fileSize(f.length()), randomid,
					System.currentTimeMillis(), false, false, (short) FileStatus.Local.ordinal(), ChatLog.LOG_NONE,
					fdescription, ch.getRemoteServerId());
		}
		app.moveToFirst(ch);
	}

	/**
	 * Cancels the file transfer whose stream id matches an IQ error packet.
	 */
	private void addFileCancelListener() {
		PacketFilter filter = new PacketFilter() {
			public boolean accept(Packet packet) {
				if (packet instanceof IQ && packet.getError() != null) {
					return true;
				} else
					return false;
			}
		};
		connection.addPacketListener(fileCancelListener = new PacketListener() {
			private String streamId = null;

			public void processPacket(Packet packet) {

				// The error IQ's packet id is looked up among the keys of app.filetransfers.
				// Errors that match no entry are ignored.
				streamId = packet.getPacketID();

				if (app.filetransfers.containsKey(streamId)) {
					app.filetransfers.get(streamId).canceled();
				}
			}
		}, filter);
	}

	/**
	 * Request the user informations. <jabber:iq:vcard-temp>
	 * 
	 * @param jabberid
	 * @param forceinsert
	 */
	public synchronized void requestuserInfo(final String jabberid, final boolean forceinsert) {
		requestinfo_thread = new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					Thread.sleep(MyApplication.sleepInterval);
				} catch (Exception e) {
				}
				String name = StringUtils.parseName(jabberid);
				try {
					synchronized (vcards) {
						if (vcards.containsKey(name)) {
							UserInfoVCard v = vcards.get(name);
						} else {
							UserInfoVCard v = new UserInfoVCard(app, jabberid);
							v.setUserVCardListener(OutputMessengerChatService.this);
							v.setForceInsert(forceinsert);
							vcards.put(name, v);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		requestinfo_thread.start();
	}

	/**
	 * PNG is lossless, so the quality value 100 has no effect. The avatar is saved locally under
	 * the user's own name before the upload. An upload failure is only printed and leaves the
	 * local copy in place.
	 */
	public void newAvatar(final Bitmap bmp) {
		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				app.saveAvatar(StringUtils.parseName(app.getDataBaseAdapter().myjabberid), baos.toByteArray());
				VCard v = new VCard();
				v.setAvatar(baos.toByteArray());
				try {
					v.save(app.client.getConnection());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sends an avatar with empty values. Unlike newAvatar, no locally saved avatar is changed.
	 */
	public void clearAvatar() {
		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				VCard v = new VCard();
				v.setAvatar("", "");
				try {
					v.save(app.client.getConnection());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void sendPersonalMessage() {
		app.handler_user.sendPresence_MOBILE();
	}

	/**
	 * This overload and photoReceived below are empty, so replies arriving through them do not
	 * clear the vcards entry.
	 */
	@Override
	public void infoReceived(UserVCard card, String jabberid) {

	}

	@Override
	public void photoReceived(UserVCard card, String jabberid) {

	}

	/**
	 * Removing the entry lets the next requestuserInfo for this user fetch again. The mobile
	 * number is copied only when a single chat is stored under exactly this JID.
	 */
	@Override
	public void infoReceived(VCard card, String jabberid) {

		synchronized (vcards) {
			vcards.remove(StringUtils.parseName(jabberid));
		}
		if (intent == null) {
			intent = new Intent();
		}

		intent.setAction("UserInfo_info");
		intent.putExtra("xmpp.jabberid", jabberid);
		sendBroadcast(intent);

		Chat chat = null;
		synchronized (app.chatusers) {
			chat = app.chatusers.get(jabberid);
			if (chat != null) {
				if (chat.isSingleChat()) {
					((SingleChat) chat).setMobileNumber(card.getMobile());
				}
			}
		}
	}

	/**
	 * Dropping the entry allows the request to be retried.
	 */
	@Override
	public void infofailed(UserVCard card, String jabberid) {
		synchronized (vcards) {
			vcards.remove(StringUtils.parseName(jabberid));
		}
	}

	@Override
	public void photofailed(UserVCard card, String jabberid) {

	}

	/**
	 * A normal close only stops the heartbeat. The network state and its broadcast are left
	 * unchanged.
	 */
	@Override
	public void connectionClosed() {
		Log.v("Service", "Connection closed");
		HeartBeatTimer.stop(app);
	}

	/**
	 * Called both for real drops and by reconnect. It stops the status and heartbeat timers,
	 * cancels pending transfers and shows every user as offline. The state becomes NO_NETWORK only
	 * when the device has no internet; otherwise the previous state stays.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		Log.v("Service", "Connection Closed on error");
		app.writelog("OUMChatservice", "connectionClosedOnError", "Connection Closed On Error");
		StatusTimer.stopTimer(app);
		HeartBeatTimer.stop(app);
		app.cancelPendingFileTransfer();
		app.clearGCount();
		if (!ConnectionDetector.isConnectingToInternet(app)) {
			ConnectionDetector.networkstate = NetworkState.NO_NETWORK;
			app.sendBroadcast(intent_nts);
		}
		app.handler_user.changeToAllOffline();
		app.clearRequestedStatusChatid();

	}

	@Override
	public void reconnectingIn(int seconds) {
		// Acts only when the countdown reaches zero. It tells the connection whether a network
		// exists and publishes CONNECTING or NO_NETWORK.
		if (seconds == 0) {

			boolean isConnecting = ConnectionDetector.isConnectingToInternet(app);
			app.client.getConnection().setNetworkAvailable(isConnecting);

			if (isConnecting) {
				ConnectionDetector.networkstate = NetworkState.CONNECTING;
			} else {
				ConnectionDetector.networkstate = NetworkState.NO_NETWORK;
			}
			app.sendBroadcast(intent_nts);

		}

	}

	@Override
	public void reconnectionSuccessful() {
		// The old manager is torn down and a new one is built on app.client's current connection
		// before initialize runs.
		resetFileTransferManager();
		createFileTransferManager();
		app.startStatusTimerIfPossible();
		Log.v("ChatService", "Network state fired " + ConnectionDetector.networkstate);
		initialize();
	}

	@Override
	public void reconnectionFailed(Exception e) {
		// A message starting with "SASL authentication failed" or "Access" is treated as a
		// credential failure: reconnection stops, the user is signed out and sent to login, and a
		// notification is shown. Any other failure publishes FAILED when internet exists,
		// otherwise NO_NETWORK.
		if(e.getMessage()!=null && (e.getMessage().startsWith("SASL authentication failed") || (e.getMessage().startsWith("Access")))) {
			app.client.disableReconnection();
			app.disconnect(false,true);
			app.sendBroadcast(new Intent("Launch Login"));
			try {
				OutputNotification.getInstance().notifySignedOut();
			} catch (Exception exp) {
			}
		} else {
			if (ConnectionDetector.isConnectingToInternet(this)) {
				ConnectionDetector.networkstate = NetworkState.FAILED;
			} else {
				ConnectionDetector.networkstate = NetworkState.NO_NETWORK;
			}
			app.sendBroadcast(intent_nts);
		}
	}

	/**
	 * Reset OutPutMessengerChatService
	 */
	private void reset() {
		// Only clears the flag. Listeners already on the connection stay attached.
		listenersAdded = false;
	}

	private void resetFileTransferManager() {
		if (app.filetransfermanager != null) {
			app.filetransfermanager.deInitializeListener();
			app.filetransfermanager.removeFileTransferListener(this);
		}
		// Cleared even when no manager existed, so createFileTransferManager always builds anew
		// afterwards.
		app.filetransfermanager = null;
	}

	/**
	 * The post-login sync runs on its own thread. It publishes CONNECTED and, in builds where
	 * isSRP is false, wipes messages and chats once the login-date interval is reached. It then
	 * requests the log or the roster and starts the heartbeat before the follow-up requests.
	 */
	private void initialize() {

		new Thread(new Runnable() {

			public void run() {
				ConnectionDetector.networkstate = NetworkState.CONNECTED;
				app.sendBroadcast(new Intent("NetworkStatus"));


                boolean isSRP = general.Util.isSRP(app.getResources());
                if(!isSRP){
                    if(app.loginDateIntervalLimitReached()){
                        dbAdapter.deleteMessages();
						 app.forceClearAllChats();
                    }
                }

				try {
					// Servers at version 1.4.0 or later get requstLog, older ones getRoster. Any
					// exception, including an unparsable version, falls back to getRoster.
					if ((short) new Version(app.getServerVersion()).compareTo(new Version("1.4.0")) >= 0) {
						app.client.requstLog();

					} else {
						app.client.getRoster();
					}

					if (!app.isApplicationOpen())
						app.startTimer();
				} catch (Exception e) {
					e.printStackTrace();
					app.client.getRoster();
				}
				HeartBeatTimer.Start(app);

				app.handler_user.joinGroupChat();
				deskchatListener.requestDeskChat();
				otrusersListener.sendOTRRequest();
				app.sendDeviceId();
				dbAdapter.deleteAllSecureMessage();
				app.sendRefreshMessageBroadcast();
				NotesHandler.getInstance().syncNotes();
				ActivieVoiceChat.sendRequest(app, connection);
				String iprangeid = app.valueForKeyFromPreference("pref_iprange_info");
				if (iprangeid != null) {
					NetworkName.getSharedInstance().bind(iprangeid);
				}
				IPRangeDetailListener.request(app, connection);
				// The login time is stored as epoch milliseconds in string form.
				app.saveToPreference("pref_last_login_date", ""+System.currentTimeMillis());
				app.client.sendPendingReminderAlertToUser();
				CalendarSettings.getInstance().request();
				app.client.requestChatAppearanceSetting();
				app.client.requestPresetMessages();
			}
		}).start();
	}

	/**
	 * Disconnects the client on a background thread; the service itself is not stopped.
	 */
	private void stopChatService() {
		new Thread(new Runnable() {

			public void run() {
				app.disconnect();
			}
		}).start();
	}

	/**
	 * Blocks the caller while the vCard is saved. It returns true on success, and also when the
	 * error message starts with "No response". It returns false when there is no authenticated
	 * connection or on any other XMPP error. visitPurpose is stored in the vCard title.
	 */
	public boolean updateEmailAndMobile(String email, String mobile,String visitPurpose) {
		XMPPConnection cn = app.client.getConnection();
		if (cn != null && cn.isAuthenticated()) {
			VCard v = new VCard();
			v.setEmail(email);
			v.setMobile(mobile);
			v.setTitle(visitPurpose);
			try {
				v.save(cn);
				return true;
			} catch (XMPPException xe) {
				if (xe.getMessage().startsWith("No response"))
					return true;
				return false;
			}
		}
		return false;
	}

}
