/*
 * Applies delivery, display, acknowledgement, reaction and vote events from the Smack connection:
 * it updates message rows through DataBaseAdapter, adjusts Chat state held by MyApplication and
 * sends refresh broadcasts. Delivered, server-delivered and displayed events all go through
 * updateStatus. That method branches on whether the sender's local part is the user's own id or a
 * peer's. Acknowledged events split into a single-chat path and a group-chat path. Both paths mark
 * the ack column and add a status row through saveStatusInfo. The fields values, userid, myid,
 * chat and count are scratch state that every updateStatus call overwrites.
 */
package xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatType;
import chats.MessageStatus;

import conversationtone.ConversationTone;

import database.DataBaseAdapter;

import general.BroadCastUtil;

import model.PollVote;
import model.Reaction;

import notification.OutputNotification;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.MessageEventNotificationListener;

import privalia.outputmessenger.MyApplication;

public class MessageStatusEvent implements MessageEventNotificationListener
{
	private DataBaseAdapter dbAdapter = null;
	private MyApplication app = null;
	/**
	 * Shared ContentValues that updateStatus clears at the start of each call before filling it.
	 */
	private ContentValues values = null;
	/**
	 * One refresh intent, built once in the constructor and reused by the delivered, displayed,
	 * server-delivered, reaction and vote broadcasts.
	 */
	private Intent intent = null;
	private Chat chat = null;
	private String userid = null;
	private String myid = null;
	private short count = 0;
	private ConversationTone cTone = null;
	
	public MessageStatusEvent(MyApplication application)
	{
		app = application;
		dbAdapter = app.getDataBaseAdapter();
		values = new ContentValues();
		intent = new Intent("Message Refresh not Scroll");
		cTone = ConversationTone.getInstance(application);
	}
	
	/**
	 * Appends the fixed resource "/om" only when the id has no resource, e.g. "user@host" becomes
	 * "user@host/om" while "user@host/pc" is returned unchanged.
	 */
	private String getFullJabberid(String jabberid)
	{
		if(!StringUtils.isFullJID(jabberid))
		{
			jabberid += "/om";
		}
		return jabberid;
	}
	
	@Override
	public void deliveredNotification(String from, String packetid, String to,
			Message message)
	{
		// The status != DISPLAYED guard keeps a late delivery receipt from moving a message that
		// is already displayed back to delivered.
		String where = "messageid = ? and status != ?";
		String[] whereargs = {packetid, MessageStatus.DISPLAYED.ordinal()+""}; 
		
		MessageStatus status = MessageStatus.DELIVERD;
		updateStatus(from, packetid, (short)status.ordinal(), to, where, whereargs);
		app.sendBroadcast(intent);
	}

	@Override
	public void displayedNotification(String from, String packetid, String to,
			Message packet)
	{
		// packetid may hold several comma separated message ids
		String packets[] = packetid.split(",");
		// Each id gets its own guarded updateStatus call, but only one refresh broadcast goes out,
		// after the loop.
		for(String packetID : packets)
		{
			String where = "messageid = ? and status != ?";
			String[] whereargs = {packetID, MessageStatus.DISPLAYED.ordinal()+""}; 
			MessageStatus status = MessageStatus.DISPLAYED;
			updateStatus(from, packetID, (short)status.ordinal(), to, where, whereargs);
		}
		

		app.sendBroadcast(intent);

	}

	@Override
	public void acknowledgedNotification(String from, String updatedid, String to,
			Message message)
	{
		// Only Message.Type.chat takes the one-to-one path; every other type, groupchat included,
		// takes the group path.
		if(message.getType() == Message.Type.chat)
		{
			chatAcknowledeged(message, updatedid);
		}
		else
		{
			grouChatAcknowledged(message, updatedid);
		}
		
	}
	
	/**
	 * In a room the resource of the full sender address is the member name and the bare address is
	 * the room jid.
	 */
	private void grouChatAcknowledged(Message message, String updatedid)
	{
		String name = StringUtils.parseResource(message.getFrom());
		String jid = StringUtils.parseBareAddress(message.getFrom());
		String userid = "";
		
		// The stored isyou flag decides the branch; if no row is found, isyou stays false and the
		// else branch runs.
		Cursor cursor = dbAdapter.getMessage(updatedid, new String[]{"isyou"});
		boolean isyou = false;
		if(cursor.moveToFirst())
		{
			isyou = (cursor.getShort(0) == 0) ? false : true;
		}
		cursor.close();
		if(isyou)
		{
			// When the acknowledging member name matches the local user's name, the pending
			// request is cleared and the row is recorded under the local user id; any other
			// member's ack only gets a status row under that member's id.
			if(name.equalsIgnoreCase(MyInfo.getName()))
			{
				updateAckIncomingMessage(updatedid, jid);
				
				userid = dbAdapter.myuserid;
			}
			else
			{
				userid = dbAdapter.getUserId(name);
			}
			saveStatusInfo(jid, userid, updatedid, MessageStatus.ACKNOWLEDGED, System.currentTimeMillis());
		}
		else
		{
			updateAckOutgoingMessage(updatedid, jid);
			userid = dbAdapter.getUserId(name);
			saveStatusInfo(jid, userid, updatedid, MessageStatus.ACKNOWLEDGED, System.currentTimeMillis());
		}
		// The last ack in each room is saved to preferences under a key derived from the room jid,
		// in both branches.
		String ackKey = app.ackKeyFromkey(jid);
		app.saveAckInfoToPreference(ackKey, userid, updatedid);
		
	}
	
	/**
	 * Marks the row ACKNOWLEDGED and returns the number of rows changed; because of the ack !=
	 * guard a repeated ack changes zero rows and sends no broadcast. The refresh is sent only when
	 * jid equals the active member, ignoring case.
	 */
	private int updateAckOutgoingMessage(String messageid, String jid)
	{
		int recordupdated = 0;
		ContentValues values = new ContentValues();
		String where = "messageid = ? and ack != ?";
		String[] whereargs = {messageid,Acknowledge.ACKNOWLEDGED.ordinal()+""}; 
		values.clear();
		values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());
		recordupdated = dbAdapter.updateMessage(values, where, whereargs);
		if(recordupdated != 0)
		{
			String activemember = app.getActiveMemeber();
			if(jid.equalsIgnoreCase(activemember))
			{
				Intent intent = new Intent("Message Refresh not Scroll");
				app.sendBroadcast(intent);
			}
		}
		
		return recordupdated;
	}
	
	/**
	 * The pending ack request is removed before the update, even when no row changes afterwards.
	 */
	private int updateAckIncomingMessage(String messageid, String jid)
	{
		app.removeAcknowledgedRequest(messageid);
		
		int recordupdated = 0;
		ContentValues values = new ContentValues();
		String where = "messageid = ? and ack != ?";
		String[] whereargs = {messageid,Acknowledge.ACKNOWLEDGED.ordinal()+""}; 
		values.clear();
		values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());
		recordupdated = dbAdapter.updateMessage(values, where, whereargs);
		
		if(recordupdated != 0)
		{
			Chat chat = app.getChat(jid);
			if(chat != null)
			{
				if(chat.isActiveChat())
				{
					
					Intent intent = new Intent("Message Refresh not Scroll");
					app.sendBroadcast(intent);
				}
				
				// The chat's ack counter is decremented and floored at zero: 2 becomes 1, and 0
				// stays 0.
				short ackcount = chat.getAckmessagecount();
				if(ackcount > 0)
				{
					chat.setAckmessagecount((short)(ackcount - 1));
				}

			}
		}
		
		return recordupdated;
	}
	
	
	
	
	/**
	 * Composing, offline and cancelled events are ignored by this listener.
	 */
	@Override
	public void composingNotification(String from, String arg1, String packetid,
			Message arg3)
	{

	}

	@Override
	public void offlineNotification(String from, String sessionid, String packetid,
			Message message)
	{

	}

	@Override
	public void serverdeliveredNotification(String from, String packetid, String to,
			Message message)
	{
		// Read before the status update; the outgoing tone plays only for a pending id whose
		// sender is the active member.
		boolean pending = app.isMessageidinPendingCollections(packetid);
		
		// Only rows still LOCAL move to DELIVERD_TO_SERVER, so a server receipt that arrives after
		// a delivered or displayed one changes nothing.
		String where = "messageid = ? and status = ?";
		String[] whereargs = {packetid, MessageStatus.LOCAL.ordinal()+""}; 
		MessageStatus status = MessageStatus.DELIVERD_TO_SERVER;
		
		updateStatus(from, packetid, (short)status.ordinal(), to, where, whereargs);
		app.sendBroadcast(intent);
		
		if (pending && from.equals(app.getActiveMemeber()))
			cTone.playOutgoingTone();

	}

	@Override
	public void cancelledNotification(String from, String arg1, String packetid, Message arg3)
	{

	}

	@Override
	public void acknowledgeNotification( String jid, String messageid, String packetid, Message message )
	{
		ContentValues values = new ContentValues();
		// Sets ack to ACKNOWLEDGE, which is distinct from the ACKNOWLEDGED value written by the
		// acknowledged handlers.
		values.put("ack", Acknowledge.ACKNOWLEDGE.ordinal());
		
		int recordupdated = dbAdapter.updateMessageWithMessageid(messageid, values);
		// Zero rows means no stored message has this id, so nothing is refreshed.
		if (recordupdated == 0)
			return;
		
		String id = StringUtils.parseName(app.getActiveMemeber());
		String fromid = StringUtils.parseName(message.getFrom());
		String toid = StringUtils.parseName(message.getTo());
		// Refreshes only if the local part of the active member matches either end of the message.
		if (id.equals(fromid) || id.equals(toid))
			BroadCastUtil.getInstance().sendRefreshMessageNotScrollBroadCast();
	}

	@Override
	public void reactedNotification( String from, String messageid, String packetid, Message message )
	{
		// Messages that carry a command are skipped.
		if (message.getCmd() != null)
			return;
		
		Reaction r = new Reaction();
		r.reaction = message.getReaction();
		r.messageId = messageid;
		r.date = "" + System.currentTimeMillis();
		
		// Room senders are identified by their resource nickname, others by the local part of
		// their JID; update receives the Validation that matches the field filled in.
		if (from.contains("conference"))
		{
			r.name = StringUtils.parseResource(from);
			r.update(Reaction.Validation.NAME);
		}
		else
		{
			r.userId = StringUtils.parseName(from);
			r.update(Reaction.Validation.USER_ID);
		}

		app.sendBroadcast(intent);
	}

	@Override
	public void votedNotification( String from, String messageid, String packetid, Message message )
	{
		// Follows the same pattern as reactedNotification, with a PollVote and the date stored as
		// an epoch-millisecond string.
		if (message.getCmd() != null)
			return;
		
		PollVote v = new PollVote();
		v.vote = message.getVote();
		v.messageId = messageid;
		v.date = "" + System.currentTimeMillis();
		
		if (from.contains("conference"))
		{
			v.name = StringUtils.parseResource(from);
			v.update(PollVote.Validation.NAME);
		}
		else
		{
			v.userId = StringUtils.parseName(from);
			v.update(PollVote.Validation.USER_ID);
		}

		app.sendBroadcast(intent);
	}
	
	/**
	 * Applies status to the rows selected by the caller's where clause. Events sent by the local
	 * user to the local user get a plain update. Events sent by the local user to anyone else
	 * matter only when status is DISPLAYED, which clears unread state. Peer events not from a
	 * conference update the rows and sync the chat summary. Any exception is printed and
	 * swallowed.
	 */
	private void updateStatus(String from, String packetid, short status, String to, String where, String[] whereargs)
	{
		try
		{
			values.clear();
			userid = StringUtils.parseName(from);
			myid = StringUtils.parseName(dbAdapter.myjabberid);
			if (userid.equals(myid))
			{
				String touserid = StringUtils.parseName(to);
				if (userid.equals(touserid))
				{
					values.put("statusdate", System.currentTimeMillis());
					values.put("status", status);
					dbAdapter.updateMessageStatus(where, whereargs, values);
				}
				else
				{
					// Statuses other than DISPLAYED that the local user sends to another jid are
					// dropped here.
					if (MessageStatus.DISPLAYED.ordinal() == status)
					{
						app.dismissPopup();

						ChatType chatType = ChatType.SINGLE_CHAT;
						if (to.contains("conference"))
							chatType = ChatType.GROUP_CHAT;

						if (chatType == ChatType.SINGLE_CHAT)
						{
							// Both removals always run; the handling continues only when a
							// delivered row was deleted and the id was not held in memory.
							int isdelivered = dbAdapter.deleteMessageidFromDeliveredTable(packetid);
							boolean isinmemory = app.removeSentDisplayedCollections(packetid);

							if (isinmemory || isdelivered == 0)
								return;
						}

						if (chatType == ChatType.SINGLE_CHAT)
						{
							// Single chats are looked up in chatusers by the full jid, with "/om"
							// added the same way getFullJabberid does.
							if (!StringUtils.isFullJID(to))
								to += "/om";

							app.saveLastReadedStatusMessageid(packetid);
							chat = app.chatusers.get(to);
							if (chat != null)
							{
								// Decrement floored at zero: an unread count of 3 becomes 2, while
								// 0 gives -1, which is stored as 0.
								count = (short) (chat.getUnreadMessageCount() - 1);
								if (count < 0)
									chat.setUnreadMessageCount((short) 0);
								else
									chat.setUnreadMessageCount(count);

								app.sendUnReadWindowBroadcast();
								app.sendRefreshChatsBroadcast();

								chat.removeUnreadMesssageid(packetid);
							}
							
							// values was cleared at the start and nothing has been put into it on
							// this branch, so only isunread is written.
							values.put("isunread", false);
							dbAdapter.updateMessage(values, "messageid = ?", new String[]{packetid});
						} 
						else
						{
							// Group chats are looked up by bare room address; the count drops only
							// when the id was actually in the chat's unread set, so a repeated
							// receipt does not decrement twice.
							to = StringUtils.parseBareAddress(to);
							chat = app.chatusers.get(to);
							if (chat != null)
							{
								boolean removed = chat.removeUnreadMesssageid(packetid);
								if (removed)
								{
									count = (short) (chat.getUnreadMessageCount() - 1);
									if (count < 0)
										chat.setUnreadMessageCount((short) 0);
									else
										chat.setUnreadMessageCount(count);

									app.sendRefreshChatsBroadcast();
								}

								chat.clearUnreadMessageInTable();
								app.sendUnReadWindowBroadcast();
							}
						}
						OutputNotification.getInstance().regenerateNotifcation(null);
					}
				}
			}
			else if (!from.contains("conference"))
			{
				// The peer branch looks up the chat by the unmodified from address.
				chat = app.chatusers.get(from);
				if(status == MessageStatus.DISPLAYED.ordinal())
				{
					values.put("statusdate", System.currentTimeMillis());
					app.saveLastDisplayedStatusMessageId(packetid);
					// The sender shows available through MessageStatusAvailableListener, which leaves out kept receipts.
					if (chat != null) {
						chat.removeSentMessageid(packetid);
						chat.updateSentMessageidsToDisplayed();
					}
				}
				values.put("status", status);
				dbAdapter.updateMessageStatus(where, whereargs, values);

				boolean removesuccess = false;
				// The chat-list summary changes only when this id is the chat's latest message and
				// it is not already DISPLAYED, so a later delivered event cannot overwrite
				// displayed.
				if (chat != null &&  chat.messageInfo.getMessageid() != null && chat.messageInfo.getMessageid().equals(packetid)
						&& chat.messageInfo.getMessageStatus() != MessageStatus.DISPLAYED)
				{
					chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(status));
					app.sendRefreshChatsBroadcast();
				}
				removesuccess = app.removeMessageid(packetid);
				// updateLastMessageid runs only when app held the id and the chat is unknown or
				// not secured.
				if (removesuccess && (chat == null || !chat.isSecuredChat()))
				{
					dbAdapter.updateLastMessageid(packetid);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void chatAcknowledeged(Message message,String updatedid)
	{
		String fromjid = message.getFrom();
		String tojid = message.getTo();
		
		String fromuserid = StringUtils.parseName(fromjid);
		String myuserid = StringUtils.parseName(dbAdapter.myjabberid);
		
		// The recipient is normalized to a full jid before it is used for the chat lookup and the
		// status row.
		tojid = getFullJabberid(tojid);
		
		// When the sender is the local user, the ack request is cleared and the row is keyed by
		// the recipient; otherwise the message is marked through the outgoing path and the row is
		// keyed by the sender. The last acknowledged id is saved in both cases.
		if(fromuserid.equals(myuserid))
		{
			updateAckIncomingMessage(updatedid, tojid);
			saveStatusInfo(tojid, fromuserid, updatedid, MessageStatus.ACKNOWLEDGED, System.currentTimeMillis());
		}
		else
		{
			updateAckOutgoingMessage(updatedid, fromjid);
			saveStatusInfo(fromjid, fromuserid, updatedid, MessageStatus.ACKNOWLEDGED, System.currentTimeMillis());
		}
		
		
		
		app.saveLastAcknowledgedMessageid(updatedid);
	}
	
	private void saveStatusInfo(String jid, String userid, String messageid, MessageStatus messagestatus, long statustime)
	{
		ContentValues values = new ContentValues();
		values.put("jabberid", jid);
		values.put("userid", userid);
		values.put("messageid", messageid);
		// The status is stored as the enum ordinal, so reordering MessageStatus would change the
		// meaning of rows already stored.
		values.put("messagestatus",(messagestatus.ordinal()));
		values.put("statustime", statustime);
		
		dbAdapter.insertMessageStatus(values);
	}

}
