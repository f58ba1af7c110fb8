package obvarex;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import chats.Chat;
import chats.ChatType;
import chats.GroupChat;
import chats.MessageStatus;
import chats.MessageType;

import database.DataBaseAdapter;

import privalia.outputmessenger.MyApplication;

@Deprecated
public class AsyncChats extends AsyncTask<Object, Void, Boolean>{

	private MyApplication myApplication=null;
	private DataBaseAdapter dataBaseAdapter=null;
	/**
	 * Order matters: setLastMessageInfo reads by position, with message 0, status 1, isyou 2, time
	 * 3, isleft 4, title 5, isunread 6, messagetype 7 and _id 8.
	 */
	private String[] columns = new String[] { "message", "status", "isyou", "time", "isleft", "title", "isunread", "messagetype", "_id" };
	
	public AsyncChats(MyApplication myApplication)
	{
		this.myApplication=myApplication;
		this.dataBaseAdapter=myApplication.getDataBaseAdapter();
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		
		
		
		Cursor cursor=dataBaseAdapter.readAllRecent();
		
		if(cursor.moveToFirst())
		{
			short chatidIndex=(short) cursor.getColumnIndex("chatid");
			short chatTypeindex=(short) cursor.getColumnIndex("chattype");
			short sortIndex=(short) cursor.getColumnIndex("sortorder");
			short messageidindex=(short) cursor.getColumnIndex("messageid");
			
			Chat chat=null;
			
			do
			{
				
				short chatType=cursor.getShort(chatTypeindex);
				
				String chatid=cursor.getString(chatidIndex);
				short sortorder=cursor.getShort(sortIndex);
				String messageid=cursor.getString(messageidindex);
				
				if(chatid!=null)
				{
				// Chats already loaded only get their last message filled in if missing. Counts
				// and sort order are kept, and they are not re-added to recent.
				if(myApplication.chatusers.containsKey(chatid))
				{
					chat=myApplication.chatusers.get(chatid);
					
					if(chat.getLastMessageInfo().getMessageid()==null)
						setLastMessageInfo(chat,messageid,chatType);
				}
					
				else
				{
					if(chatType==ChatType.SINGLE_CHAT.ordinal())
					{
						chat=myApplication.connectionLessChat(chatid,false);
					}
				
					else if(chatType==ChatType.GROUP_CHAT.ordinal())
					{
						if(myApplication.rooms.containsKey(chatid))
						{
							chat=myApplication.connectionLessRoom(chatid,false);
							// A group chat whose id is a known room is loaded as a room. chatType
							// is rewritten to match.
							chatType=(short)ChatType.ROOM.ordinal();
						}
							
						else
						{
							chat=myApplication.connecitonLessGroupChat(chatid,false);
							chat.disableChatFunctioning();
						}
					}
					
					else if(chatType==ChatType.ROOM.ordinal())
					{
						chat=myApplication.connectionLessRoom(chatid,false);
					}
					
					else if(chatType==ChatType.ANNOUNCEMENT.ordinal())
					{
						chat=myApplication.connectionLessAnnouncement(chatid,false);
					}
					
					
					short unReadCount=dataBaseAdapter.getUnreadCount(chatid);
					chat.setSortOrderOnly(sortorder);
					chat.setUnreadMessageCount(unReadCount);
					
					// Unread ids are reloaded only for a nonzero count, and cleared first so ids
					// are not duplicated.
					if(unReadCount != 0)
					{
						chat.clearAllUnreadMessageid();
						Cursor c = dataBaseAdapter.getUnreadMessageid(chatid);
						if (c.moveToFirst())
						{
							do
							{
								chat.addUnreadMessageid(c.getString(0));
							} while(c.moveToNext());
						}
						c.close();
					}
					
					// Announcements and any other type keep an ack count of 0.
					short ackMessageCount=0;
					if(chat.isSingleChat())
					{
						ackMessageCount=dataBaseAdapter.getAckCount(chatid);
					}
					
					else if(chat.isGroupChat() || chat.isRoom())
					{
						ackMessageCount=dataBaseAdapter.getGroupAckCount(chatid);
					}
					
					chat.setAckmessagecount(ackMessageCount);
					
					setLastMessageInfo(chat, messageid,chatType);
					
					myApplication.addChatToRecent(chatid, chat);
					
				}
				
				}
			}
			
			while(cursor.moveToNext());
		}
		
		// True whenever the query returned rows, even if every row was skipped or already loaded.
		Boolean rowsReturned = cursor.getCount() == 0? Boolean.FALSE : Boolean.TRUE;
		cursor.close();
		return rowsReturned;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Reference comparison matches because doInBackground returns the Boolean.TRUE or
		// Boolean.FALSE constants.
		if(result==Boolean.TRUE)
		{
			myApplication.sendBroadcast(new Intent("Show Chats"));
			myApplication.sendRefreshChatsBroadcast();
		}
	}

	private void setLastMessageInfo(Chat chat,String messageid,short chatType)
	{
		if(messageid!=null)
		{
			// Errors are printed, leaving the chat filled only up to the failing step.
			try {
	
				Cursor cursor = dataBaseAdapter.getMessage(messageid, columns);
				if (cursor.moveToFirst())
				{
					// Set first, so the id is recorded even if later parsing throws.
					chat.messageInfo.setMessageid(messageid);
					
					if (chatType==ChatType.GROUP_CHAT.ordinal() || chatType==ChatType.ROOM.ordinal())
					{
						String message = cursor.getString(0);
						((GroupChat) chat).clearCount();
						// The last "code000split0" segment holds the text and an optional
						// "code000t" time. For "xcode000split0hicode000t1000", the last message is
						// "hi" and the time is 1000. Without the time part, the time column is
						// used.
						String []val1 = message.split("code000split0");
						chat.messageInfo.setMessage(cursor.getString(0));
						if (val1.length > 0)
						{
							String []val2 = val1[val1.length-1].split("code000t");
							chat.messageInfo.setLastMessage(val2[0]);
							if (val2.length > 1)
							{
								chat.messageInfo.setTime(Long.parseLong(val2[1]));
							}
							else
							{
								chat.messageInfo.setTime(cursor.getLong(3));
							}
						}
						else
						{
							chat.messageInfo.setMessage(val1[0]);
							chat.messageInfo.setTime(cursor.getLong(3));
						}
						// Group and room status is fixed here instead of read from the status
						// column.
						chat.messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);
						
						if(myApplication.isDeskChat(chat.getChatId()))
						{
							chat.enableDeskChat();
							chat.setName("Output Desk");
							chat.setSubject(myApplication.getSubjectFromDeskChatid(chat.getChatId()));
						}
					} 
					else
					{
						chat.messageInfo.setMessage(cursor.getString(0));
						chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(cursor.getShort(1)));
						chat.messageInfo.setTime(cursor.getLong(3));
					}
					
					boolean isuseryou=cursor.getShort(2)==1;
					chat.messageInfo.setIsYou(isuseryou);
					
					boolean isleft = cursor.getShort(4)==1;
					chat.messageInfo.setIsLeft(isleft);
					
					chat.messageInfo.setName(cursor.getString(5));
					
					boolean isUnRead=cursor.getShort(6)==1;
					chat.messageInfo.setIsUnread(isUnRead);
					chat.messageInfo.setType(MessageType.fromValue(cursor.getShort(7)));
					chat.messageInfo.setId(cursor.getLong(8));
				}
				cursor.close();
	
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
}
