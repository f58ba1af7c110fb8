/*
 * Binds rows of a group chat history cursor to list item views, choosing one layout per stored
 * message type and isyou flag, with isleft also used for plain messages. getItemViewType and
 * newView pick a layout and holder from the same cursor columns, and bindView later casts the
 * view's tag back to that holder and fills it from the row. bindView first copies the row's
 * columns into adapter fields such as msg, messageid, time, isyou, msgmode, buzz and msgstatus,
 * which setMessages and some holders read, and it nulls four of them at the end. Those fields
 * therefore only hold meaning during one bindView call. Group-specific parts are sender names
 * colored per name, avatars found through GroupChat, and an acknowledge flow that records a
 * pending request in the application before sending.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import audio.SCAudioPlayer;

import chats.Acknowledge;
import chats.Chat;
import chats.DataInfo;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;

import com.makeramen.roundedimageview.RoundedImageView;
import com.privalia.outputtaskkotlinlib.util.CursorExtenstionKt;

import database.messengermodel.Message;

import general.RTLUtils;
import general.Util;
import general.ViewType;

import java.io.File;

import privalia.outputmessenger.MessageSeenFragment;
import privalia.outputmessenger.R;

import xmpp.filetransfer.FileTransferMonitor;

public class GroupMessageAdapter extends MessageHistoryAdapter {
	/**
	 * Used as the id of the sender title built in getFileSenderTitleTextView and, through
	 * R.id.id_4 written directly, as the anchor of RelativeLayout.BELOW rules in the left file and
	 * audio builders, so the two must stay the same id.
	 */
	private final int ID_SENDER_NAME = R.id.id_4;
	/**
	 * Id given to the round avatar added in the left file and audio layouts; each balloon is
	 * placed RIGHT_OF this id.
	 */
	private final int ID_AVATAR = R.id.id_5;
	private final String ASSIGNED = "assigned";
	private final String THE_CHAT = "the chat";
	private final String PINNED_MESSAGE = "pinned a message";
	/**
	 * Set by setChat; every avatar, sender color and user id lookup goes through it, so setChat
	 * must run with a GroupChat before rows are bound.
	 */
	private GroupChat groupChat = null;
	/**
	 * bType holds the message type of the row being bound in bindView, nType the one in newView;
	 * both are overwritten on each call.
	 */
	private MessageType bType,nType;	
			
	/**
	 * Per-row scratch filled at the top of bindView and read by setMessages; msg, messageid,
	 * str_dformat and spn_msg are set back to null when bindView finishes.
	 */
	private String msg = null;
	private String messageid = null;
	private boolean isyou = false;
	private String filesize,filepath;
	/**
	 * The status values are raw shorts from the cursor, compared against enum ordinal() values,
	 * e.g. filestatus equal to FileStatus.Successful.ordinal(). lenmsg is msg.length() narrowed to
	 * short and used as the span end in several branches.
	 */
	private short filestatus,msgstatus,lenmsg;
	/**
	 * isshowtitle starts from the showtitle column but is forced true for the first cursor row;
	 * isleft marks rows drawn as a one-line system notice.
	 */
	private boolean isshowtitle,buzz,isleft;
	private MessageMode msgmode;
	private long time = 0;
	/**
	 * Pixel sizes read once in the constructor; getDimension returns a float and the short cast
	 * drops the fraction, so 5.6 px becomes 5.
	 */
	private short value_5;
	private short value_80;
 
	/**
	 * Click handler for the acknowledge icon in the plain incoming layout; the view's tag must be
	 * the GroupMessageViewHolder set in initializeGroupMessageLayout, or the cast fails.
	 */
	private View.OnClickListener onclick_ack = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GroupMessageViewHolder holder = (GroupMessageViewHolder) view.getTag();
			MessageInfo messageInfo = holder.messageInfo;
			// ACKNOWLEDGE means the user still has to confirm: the id is recorded as pending and
			// the spinner replaces the icon before sending, so a rebind during the send keeps
			// showing the spinner (see the ack blocks in bindView and setMessages).
			if(messageInfo.getAcknowledge()==Acknowledge.ACKNOWLEDGE) {
				app.addToAcknowledgedRequest(messageInfo.getMessageid());
				holder.circularProgressView.startAnimation();
				holder.circularProgressView.setVisibility(View.VISIBLE);
				view.setVisibility(View.INVISIBLE);
				// If sending reports failure, each step above is undone so the icon can be tapped
				// again.
				if(!chat.sendAcknowledged(messageInfo.getMessageid())) {
					app.removeAcknowledgedRequest(messageInfo.getMessageid());
					holder.circularProgressView.stopAnimation();
					holder.circularProgressView.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				// Any other acknowledge state opens the list of users who acknowledged, anchored
				// on the tapped icon.
				chatCallback.showAcknowledgedUsers(messageInfo.getMessageid(),view);
			}
		}
	};

	/**
	 * Passes the cursor to the parent adapter and caches two pixel sizes used by the layout
	 * builders.
	 */
	public GroupMessageAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		value_5 = (short) resources.getDimension(R.dimen.value_5);
		value_80 = (short) resources.getDimension(R.dimen.value_80);
	}

	/**
	 * The cast requires a GroupChat; any other Chat makes it throw ClassCastException.
	 */
	@Override
	public void setChat(Chat chat) {
		super.setChat(chat);
		groupChat = (GroupChat)chat;		
	}
	
	// Maps the stored message type and the sender side to one of the view types
	private short getItemViewType(Cursor cursor) {
		// Example: stored messagetype 0 with isyou 1 and isleft 0 gives view type 2, with both
		// flags set gives 3, and with isyou 0 gives 1. Stored values with no case below, such as
		// 3, are returned unchanged. Each result must stay under the 22 reported by
		// getViewTypeCount, and each type must always pair with one layout from newView, because
		// bindView casts the recycled view's tag to a fixed holder class.
		short type = cursor.getShort(cursor.getColumnIndex("messagetype"));
		switch (type) {
		case 0: {
			boolean isyou =  isYou(cursor);
			boolean isleft = isLeft(cursor);
			if(isyou && !isleft) {
				type = 2;
			} else if(isyou && isleft) {
				type = 3;
			} else {
				type = 1;
			}
		} break;
		// This case and those after it split only on isyou, giving one view type for each side.
		case 1:{
			boolean isyou =  isYou(cursor);	
			if(isyou) {
				type = 6;
			} else {
				type = 4;
			}
		}break;
		// Stored type 2 maps to view type 0 without reading either flag.
		case 2:{type = 0;}break;
		case 4:{
			boolean isyou =  isYou(cursor);
			
			if(isyou) {
				type = 7;
			} else {
				type = 5;
			}
		}break;
		case 5:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 8;
			} else {
				type = 9;
			}
		}break;	
		case 6:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 10;
			} else {
				type = 11;
			}
		}break;	
		case 7:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 12;
			} else {
				type = 13;
			}
		}break;
		case 8:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 16;
			} else {
				type = 17;
			}
		}break;
		case 9:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 14;
			} else {
				type = 15;
			}
		}break;
		case 10:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 18;
			} else {
				type = 19;
			}
		}break;
		case 11:{
			boolean isyou =  isYou(cursor);
			if(isyou) {
				type = 20;
			} else {
				type = 21;
			}
		}break;
		}
		return type;
	}
		
	/**
	 * Any nonzero value counts as true here, while several newView branches compare the same
	 * column with 1 exactly.
	 */
	private boolean isYou(Cursor cursor) {
		return cursor.getShort(cursor.getColumnIndex("isyou"))!=0? true:false;
	}
	
	private boolean isLeft(Cursor cursor) {
		return cursor.getShort(cursor.getColumnIndex("isleft"))!=0? true:false;
	}
		
	/**
	 * Must cover every value getItemViewType can return, 0 through 21.
	 */
	@Override
	public int getViewTypeCount() {
		return 22;
	}

	@Override
	public int getItemViewType(int position) {		
		// getItem returns the cursor moved to this position, so the type is computed from the same
		// row newView and bindView will read.
		return getItemViewType((Cursor) getItem(position));
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// All columns are read before branching so every branch sees the same values; the message
		// column must be non-null because msg.length() runs for every row, headers included.
		String name = cursor.getString(cursor.getColumnIndex("title"));
		bType = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
		msg = cursor.getString(cursor.getColumnIndex("message"));
		messageid = cursor.getString(cursor.getColumnIndex("messageid"));
		time = cursor.getLong(cursor.getColumnIndex("time"));
		isyou = cursor.getShort(cursor.getColumnIndex("isyou"))!=0?true:false;		
		msgmode = MessageMode.fromShortValue(cursor.getShort(cursor.getColumnIndex("mode")));
		isshowtitle = cursor.getShort(cursor.getColumnIndex("showtitle")) != 0 ? true : false;
		buzz = cursor.getShort(cursor.getColumnIndex("buzz")) !=0 ? true :false;
		isleft = cursor.getShort(cursor.getColumnIndex("isleft")) !=0 ? true :false;
		msgstatus = cursor.getShort(cursor.getColumnIndex("status"));
		lenmsg = (short)msg.length();		
		Acknowledge acknowledge = Acknowledge.ackfromValue(cursor.getShort(cursor.getColumnIndex("ack")));
		// format_time is the text shown beside each bubble; str_dformat is the day string compared
		// with str_today and str_yesterday and stored in headers.
		calendar.setTimeInMillis((time));
		format_time = format.format(calendar.getTime());
		str_dformat = dformat.format(time);		
		// The first row always shows the sender title whatever the showtitle column says, so the
		// list never starts with a tipless bubble lacking name and avatar.
		if(cursor.isFirst()) {			
			isshowtitle = true;			
		}		
		// Header rows show only the day label and, unlike the content branches, record nothing in
		// headers.
		if(bType==MessageType.HEADER) {
			spn_msg = new SpannableStringBuilder();
			final ViewHolder holder = (ViewHolder)view.getTag();
			// As in every holder here, position receives the row's _id column, not the list index.
			holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
			// A day equal to today or yesterday is replaced by the TODAY or YESTERDAY label; any
			// other day keeps its formatted text.
			if(str_dformat.equals(str_today)) {
				str_dformat = TODAY;
			} else if(str_dformat.equals(str_yesterday)) {
				str_dformat = YESTERDAY;
			}
			spn_msg.append(str_dformat);
			spn_msg.setSpan(spn_bgclr, 0, str_dformat.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.txt_gm1.setText(spn_msg);
			clearSpan();			
		} else if(bType==MessageType.MESSAGE_VOICECALL) {
			spn_msg = new SpannableStringBuilder();
			GroupVoiceCallViewHolder holder = (GroupVoiceCallViewHolder)view.getTag();
			// The voice call holder receives only name, message, time and isyou; its bind reads
			// format_time from the adapter, so it must run while this row's values are set.
			holder.messageInfo.setName(name);
			holder.messageInfo.setMessage(msg);
			holder.messageInfo.setTime(time);
			holder.messageInfo.setIsYou(isyou);
			holder.setformatedTime(format_time);
			holder.bind();
		} else if (bType == MessageType.MESSAGE_VIDEO_CONFERENCE) {
			spn_msg = new SpannableStringBuilder();
			GroupMessageVideoConference holder = (GroupMessageVideoConference)view.getTag();
			holder.setformatedTime(format_time);
			MessageInfo messageInfo = holder.messageInfo;
			messageInfo.setName(name);
			messageInfo.setMessage(msg);
			messageInfo.setIsYou(isyou);
			messageInfo.setTime(time);
			messageInfo.setMessageMode(msgmode);
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
			messageInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			messageInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
			messageInfo.setMessageid(messageid);
			String reaction = CursorExtenstionKt.extStringNullValueCheck(cursor, "reaction");
			messageInfo.setReactions(reaction);
			holder.bind();
			validateMessageEditable(messageInfo);
		} else if(bType==MessageType.MESSAGE) {
			// Stores this row's day string under its cursor position; each content branch below
			// does the same, so every non-header row has a day recorded by position.
			headers.put(cursor.getPosition(), str_dformat);
			
			spn_msg = new SpannableStringBuilder();
			
			// isleft rows use the ViewHolder built in newView for a MESSAGE row with isyou and
			// isleft both set.
			if(isleft) {
				final ViewHolder holder = (ViewHolder)view.getTag();
				holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
				// Three kinds are told apart by text: a message containing "assigned" gets the
				// assigned background with white text; one containing "the chat" or "pinned a
				// message" gets no background and the personal-message color; anything else
				// becomes a status-change line.
				if (msg.contains("assigned")) {
					holder.view_content.setBackgroundResource(R.drawable.taskassigned);
					spn_msg.append(msg);
					spn_msg.setSpan(new ForegroundColorSpan(Color.WHITE),
							0, msg.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(userformat.spn_personalmsg_size, 0,
							msg.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.txt_gm1.setText(spn_msg);
				} else if (msg.contains("the chat") || msg.contains("pinned a message")) {
					holder.view_content.setBackgroundResource(0);
					spn_msg.append(msg);
					spn_msg.setSpan(userformat.fgcspn_persnalmsg, 0,
							msg.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(userformat.spn_personalmsg_size, 0,
							msg.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.txt_gm1.setText(spn_msg);
				} else {
					holder.view_content.setBackgroundResource(R.drawable.taskassigned);
					String temp;
					// Example: name X, msg "to done" and format_time "10:30" give "X changed the
					// status to done 10:30", white over its full length.
					temp = name + " changed the status "  + msg+" "+format_time;
					spn_msg.append(temp);
					spn_msg.setSpan(new ForegroundColorSpan(Color.WHITE),
							0, temp.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(userformat.spn_personalmsg_size, 0,
							temp.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.txt_gm1.setText(spn_msg);
				}
			} else {
				// start_pos is a parent field used as the span start below; resetting it to 0
				// makes the spans cover the message from its first character.
				start_pos = 0;
				String reaction = CursorExtenstionKt.extStringNullValueCheck(cursor, "reaction");
				// A set isyou flag uses the GroupMessageViewHolder layout with sender name and
				// avatar, drawn by setMessages from the fields set above; a clear flag uses the
				// right-side MessageViewHolder handled inline.
				if(isyou) {
					final GroupMessageViewHolder holder = (GroupMessageViewHolder)view.getTag();
					// position is set before setMessages because setMessages copies it into
					// MessageInfo and AsyncAvatarTask later compares against it.
					holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
					setMessages(view,holder,"",acknowledge,isshowtitle,name, reaction);
				}else {
					final MessageViewHolder holder = (MessageViewHolder) view.getTag();
					holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
					// The text is cleared first because the view may be recycled and the message
					// is added with append below, which would otherwise follow the previous row's
					// text.
					holder.txtview_message.setText("");
					spn_msg.append(msg);
					// Removed messages and buzzes drop the status icon and are drawn italic in
					// their own color; the removed test comes first, so a removed buzz shows as
					// removed.
					if (msgmode == MessageMode.REMOVED) {
						holder.imgview_status.setImageBitmap(null);
						spn_msg.setSpan(holder.msgRemovedColorSpan,
								start_pos, start_pos + lenmsg,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spn_msg.setSpan(new StyleSpan(Typeface.ITALIC),
								start_pos, start_pos + lenmsg,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (buzz) {
						holder.imgview_status.setImageBitmap(null);
						spn_msg.setSpan(holder.msgBuzzColorSpan, start_pos,
								start_pos + lenmsg,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spn_msg.setSpan(new StyleSpan(Typeface.ITALIC),
								start_pos, start_pos + lenmsg,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						
						// Delivered and displayed both show the DELIVERD_TO_SERVER icon in this
						// layout, so those three states look the same here; other states get their
						// own icon.
						if(msgstatus == MessageStatus.DELIVERD.ordinal() || msgstatus == MessageStatus.DISPLAYED.ordinal()){
							holder.imgview_status.setImageBitmap(bitmapFromStatus((short)MessageStatus.DELIVERD_TO_SERVER.ordinal()));
						} else {
							holder.imgview_status.setImageBitmap(bitmapFromStatus(msgstatus));
						}						
						
						// With no search text the whole message gets the normal color; otherwise
						// spn_msg is replaced by a new builder with matches highlighted, dropping
						// what was appended above.
						if (searchString.isEmpty()) {
							spn_msg.setSpan(holder.msgColorSpan, start_pos,
									start_pos + lenmsg,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						} else {
							spn_msg = Util.highlightbackground(msg, searchString, holder.searchTxtColor, colorBgSearchTxt);
						}

					}
					applySmiles(holder, msgmode,false);
					// setLinks works on whichever builder ended up in spn_msg, so links also
					// appear in search-highlighted text.
					setLinks(spn_msg);
					holder.txtview_message.append(spn_msg);
					holder.txtview_time.setText(format_time);
					changeDirection(holder.timeContainer,holder.txtview_message,msg);
					// Mirrors the ack block in setMessages with right-side bitmaps: while the
					// application still holds a pending acknowledge request for this id, the
					// spinner replaces the icon, matching what onclick_ack shows during sending.
					if (acknowledge == Acknowledge.NONE) {
						holder.ackframe.setVisibility(View.GONE);
					} else {
						holder.ackframe.setVisibility(View.VISIBLE);
						if(app.isContainsAcknowledgedRequest(messageid)) {
							holder.imgview_ack.setVisibility(View.GONE);
							holder.circularProgressView.setVisibility(View.VISIBLE);
							holder.circularProgressView.startAnimation();
						} else {
							holder.circularProgressView.stopAnimation();
							holder.circularProgressView.setVisibility(View.GONE);
							holder.imgview_ack.setVisibility(View.VISIBLE);
							if(acknowledge == Acknowledge.ACKNOWLEDGE) {
								holder.imgview_ack.setImageBitmap(bmp_acknowledge_right);
							} else {
								holder.imgview_ack.setImageBitmap(bmp_acknowledged_right);
							}
						}
					}					
					// MessageInfo is overwritten field by field because the holder and its
					// MessageInfo are reused across rows.
					MessageInfo messageInfo = holder.messageInfo;
					messageInfo.setName(name);
					messageInfo.setMessage(msg);
					messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
					messageInfo.setIsYou(isyou);
					messageInfo.setTime(time);
					messageInfo.setIsFile(false);
					messageInfo.setMessageMode(msgmode);
					messageInfo.setBuzz(buzz);
					messageInfo.setId(holder.position);
					messageInfo.setReactions(reaction);
					holder.bind();
						// Only the row whose _id equals the chat's current messageInfo id, and
						// only with isyou clear, is editable; e.g. a chat messageInfo id of 42
						// makes row _id 42 editable if it is right-side.
						if (chat.messageInfo.getId() == holder.position && !isyou) {
							messageInfo.setIsEditable(true);
						} else {
							messageInfo.setIsEditable(false);
						}
					messageInfo.setMessageid(messageid);
				}	
				
			}
			
			clearSpan();
		} else if(bType==MessageType.MESSAGE_REPLY || bType == MessageType.MESSAGE_FORWARD) {				
			headers.put(cursor.getPosition(), str_dformat);

			final MessageReplyViewHolder holder = (MessageReplyViewHolder)view.getTag();
			holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
			holder.messageInfo.setId(holder.position);
			holder.message = new Message(cursor);
			holder.message.bindExtra(cursor);
			holder.txtview_message.setText("");
			if(isyou) {
				holder.txtview_sendername.setText(name);
				holder.txtview_sendername.setTextColor(getColorForTitle(name));
				// The avatar is found through the sender name in GroupChat; the null check covers
				// layouts without an avatar view.
				if(holder.imgview_avatar!=null) {
					holder.imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(name)));
				}
			} else {
				// Uses the raw status, unlike the plain right-side message, which shows delivered
				// and displayed with one icon.
				holder.imgview_status.setImageBitmap(bitmapFromStatus(msgstatus));
			}
			
				spn_msg = new SpannableStringBuilder();
				spn_msg.append(msg);				
				if(msgmode == MessageMode.REMOVED) {					
					spn_msg.setSpan(holder.msgRemovedColorSpan, 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);					
				} else if(buzz) {
					spn_msg.setSpan(holder.msgBuzzColorSpan, 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);					
				} else {
					if(searchString.isEmpty()) {
						spn_msg.setSpan(holder.msgColorSpan, 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);						
					} else {
						spn_msg = Util.highlightbackground(msg, searchString,holder.searchTxtColor, colorBgSearchTxt);
					}
				}
				// A removed message hides the quoted or forwarded content and, for right-side
				// rows, the status icon.
				if(msgmode == MessageMode.REMOVED) {
					if(!isyou) {
						holder.imgview_status.setImageBitmap(null);
					}		
					holder.replyview.setVisibility(View.GONE);					
				} else {
					holder.replyview.setVisibility(View.VISIBLE);					
				}
				applySmiles(holder, msgmode,false);	
				setLinks(spn_msg);
				holder.txtview_message.append(spn_msg);
				holder.txtview_time.setText(format_time.trim());
			// Only replies put MessageInfo on replyview as its tag; forward rows leave that tag as
			// it was.
			if(bType == MessageType.MESSAGE_REPLY) {				
				holder.replyview.setTag(holder.messageInfo);								
			}

			holder.bindExtraView();
			MessageInfo messageInfo = holder.messageInfo;
			messageInfo.setName(name);
			messageInfo.setMessage(msg);			
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
			messageInfo.setIsYou(isyou);
			messageInfo.setTime(time);
			messageInfo.setMessageMode(msgmode);
			messageInfo.setAcknowledge(acknowledge);
				if (chat.messageInfo.getId() == holder.position && !isyou) {
					messageInfo.setIsEditable(true);
				} else {
					messageInfo.setIsEditable(false);
				}
			messageInfo.setMessageid(messageid);			
			messageInfo.setMessageid2(messageid);
			messageInfo.setIsFile(false);

			// Parent fields and reactions come from the Message built from this row, not from the
			// reaction column read in other branches.
			messageInfo.setpMessageid(holder.message.parentMessageId);
			messageInfo.setpMessage(holder.message.parentMessage);
			messageInfo.setpName(holder.message.parentName);
			messageInfo.setpTime(holder.message.parentTime);

			messageInfo.setReactions(holder.message.reactions);

			holder.bind();
		} else if(bType==MessageType.FILE_REPLY) {
				headers.put(cursor.getPosition(), str_dformat);
				final FileReplyViewHolder holder = (FileReplyViewHolder)view.getTag();		
				holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
				holder.message = new Message(cursor);
				holder.message.bindExtra(cursor);
				holder.txtview_message.setText("");
				if(isyou) {
					holder.txtview_sendername.setText(name);
					holder.txtview_sendername.setTextColor(getColorForTitle(name));
					// No null check on the avatar: the left file reply layout chosen in newView
					// for isyou rows sets imgview_avatar.
					holder.imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(name)));
				} else {					
					holder.imageView_status.setImageBitmap(bitmapFromStatus(msgstatus));
				}				
					spn_msg = new SpannableStringBuilder();
					spn_msg.append(msg);				
					// A removed file reply hides the quoted view; buzz and search styling are
					// considered only when it is not removed.
					if(msgmode==MessageMode.REMOVED) {							
						holder.additonalView.setVisibility(View.GONE);				 						  
						spn_msg.setSpan(holder.msgRemovedColorSpan, 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);						
					} else {
						holder.additonalView.setVisibility(View.VISIBLE);
						if(buzz) {
							spn_msg.setSpan(holder.msgBuzzColorSpan, 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);							
						} else if(searchString.isEmpty()) {
							spn_msg.setSpan(holder.msgColorSpan, 0, lenmsg, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);							
						} else {
							spn_msg = Util.highlightbackground(msg, searchString,holder.searchTxtColor,colorBgSearchTxt);
						}
					}					
					applySmiles(holder, msgmode,false);
					setLinks(spn_msg);
					holder.txtview_message.append(spn_msg);
					holder.txtview_time.setText(format_time.trim());				
				MessageInfo messageInfo = holder.messageInfo;
				messageInfo.setName(name);
				messageInfo.setMessage(msg);			
				messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
				messageInfo.setIsYou(isyou);
				messageInfo.setTime(time);
				messageInfo.setMessageMode(msgmode);
				messageInfo.setAcknowledge(acknowledge);
				if (chat.messageInfo.getId() == holder.position && !isyou) {
					messageInfo.setIsEditable(true);
				} else {
					messageInfo.setIsEditable(false);
				}
				messageInfo.setMessageid(messageid);			
				messageInfo.setMessageid2(messageid);
				messageInfo.setIsFile(false);
				messageInfo.setpMessageid(holder.message.parentMessageId);
				messageInfo.setpMessage(holder.message.parentMessage);
				messageInfo.setpName(holder.message.parentName);
				messageInfo.setpTime(holder.message.parentTime);
				messageInfo.setReactions(holder.message.reactions);
				holder.bind();
				holder.bindExtraView();
		} else if (bType == MessageType.MESSAGE_DRIVE) {
			spn_msg = new SpannableStringBuilder();
			headers.put(cursor.getPosition(), str_dformat);
			DriveMessageHolder holder = (DriveMessageHolder)view.getTag();
			holder.bind(cursor);
		} else if (bType == MessageType.MESSAGE_POLL) {
			spn_msg = new SpannableStringBuilder();
			headers.put(cursor.getPosition(), str_dformat);
			PollMessageViewHolder holder = (PollMessageViewHolder)view.getTag();
			holder.bind(cursor);
			
		} else if (bType == MessageType.AUDIO) {
			// Audio rows copy file columns into fileInfo; hash and filename come from the
			// messageid and message columns, and download is true for rows with isyou set.
			headers.put(cursor.getPosition(), str_dformat);
			filesize = cursor.getString(cursor.getColumnIndex("filesize"));
			filestatus = cursor.getShort(cursor.getColumnIndex("filestatus"));
			filepath = cursor.getString(cursor.getColumnIndex("filepath"));
			final GroupAudioViewHolder audioViewHolder = (GroupAudioViewHolder)view.getTag();
			audioViewHolder.position = cursor.getLong(cursor.getColumnIndex("_id"));
			// new File needs a non-null filepath column.
			audioViewHolder.fileInfo.file = new File(filepath);
			audioViewHolder.fileInfo.hash = messageid;
			audioViewHolder.fileInfo.filename = msg;
			audioViewHolder.fileInfo.filepath = filepath;
			audioViewHolder.fileInfo.download = isyou;
			audioViewHolder.fileInfo.rowid = audioViewHolder.position;
			audioViewHolder.fileInfo.fileSize = filesize;
			audioViewHolder.fileInfo.date = time;
			audioViewHolder.you = isyou;
			audioViewHolder.fileInfo.setName(name);
			audioViewHolder.fileInfo.setIsYou(isyou);
			audioViewHolder.fileInfo.fileStatus = filestatus;
			// The player key is the row time as text, e.g. time 1234 gives "1234", so rows with
			// equal time share one entry in app.file_audios.
			audioViewHolder.audioid = time+"";
			audioViewHolder.fileInfo.rid = cursor.getString(cursor.getColumnIndex("pid"));
			audioViewHolder.fileInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
			audioViewHolder.fileInfo.forwardhash = cursor.getString(cursor.getColumnIndex("filehash"));
			audioViewHolder.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));
			audioViewHolder.fileInfo.setpTime(cursor.getLong(cursor.getColumnIndex("parenttime")));
			audioViewHolder.fileInfo.setMessageMode(msgmode);
			// Runs after fileInfo is filled, so GroupAudioViewHolder.bindView reads this row's
			// name for the sender title.
			audioViewHolder.bindView(cursor);
			if (chat.messageInfo.getId() == audioViewHolder.position && !isyou) {
				audioViewHolder.fileInfo.setIsEditable(true);
			} else {
				audioViewHolder.fileInfo.setIsEditable(false);
			}
			audioViewHolder.initializefileTransferType();
			if(!isyou) {
				// Right-side rows show the delivery icon only when the pid column is null; with a
				// pid the icon is cleared.
				if(audioViewHolder.fileInfo.rid==null) {
					audioViewHolder.imageView_status.setImageBitmap(bitmapFromStatus(msgstatus));
				} else {
					audioViewHolder.imageView_status.setImageBitmap(null);
				}
			}
			audioViewHolder.txtview_time.setText(format_time.trim());
			audioViewHolder.txtview_size.setText(filesize);
			// Successful with a present, non-empty file shows playback; Successful with the file
			// missing or empty is active only while a download request is registered; Denied and
			// RemoteServerNotConnected are inactive; Canceled and Local show the action control;
			// every other status is treated as a transfer in progress.
			if (filestatus == FileStatus.Successful.ordinal()) {
				if(audioViewHolder.fileInfo.file.exists() && audioViewHolder.fileInfo.file.length()!=0) {								
					audioViewHolder.showAudioAction();
					SCAudioPlayer mp;									
					// Players outlive views: an existing one is reused and pointed at this holder,
					// so a recycled view takes over updates from a player already running for this
					// audio.
					if(app.file_audios.containsKey(audioViewHolder.audioid)){
						mp = (SCAudioPlayer)app.file_audios.get(audioViewHolder.audioid);									
					} else {
						mp = new SCAudioPlayer(app,filepath,audioViewHolder.position,audioViewHolder.audioid);									
						app.file_audios.put(audioViewHolder.audioid, mp);
					}
					mp.setAudioViewHolder(audioViewHolder);								
				} else {
					if(app.isDownloadRequested(messageid)) {
						audioViewHolder.activate();
					} else {
						audioViewHolder.deactivate();
					}
				}
			} else if(filestatus == FileStatus.Denied.ordinal() || filestatus == FileStatus.RemoteServerNotConnected.ordinal()) {
				audioViewHolder.deactivate();
			} else if(filestatus == FileStatus.Canceled.ordinal() || filestatus == FileStatus.Local.ordinal()) {
				audioViewHolder.action();
			} else {							
				audioViewHolder.activate();
				if(!isyou) {
					audioViewHolder.imageView_status.setImageBitmap(null);
				}						
				// Progress stays 0 when no monitor is registered for this id; holding the lock on
				// app.filetransfers keeps containsKey and get together for any code that also
				// locks it, while the monitor is pointed at this holder.
				short i=0;
				synchronized (app.filetransfers) {
					if(app.filetransfers.containsKey(messageid)) {
						FileTransferMonitor ftm = app.filetransfers.get(messageid);
						ftm.setFileViewHolder(audioViewHolder);
						i = (short)ftm.getProgress();									
					}
				}						
				// Waiting shows an indefinite bar; other in-progress statuses show the monitor's
				// progress cast to short.
				if(filestatus == FileStatus.Waiting.ordinal()) {
					audioViewHolder.pbar.setIndefinite(true);
				} else {
					audioViewHolder.pbar.setIndefinite(false);						
					audioViewHolder.pbar.setActualProgress(i);
				}
			}
		}else {
			// Every type not matched above, FILE included, is bound as a GroupFileViewHolder, so
			// its view must carry that holder.
			headers.put(cursor.getPosition(), str_dformat);
				filesize = cursor.getString(cursor.getColumnIndex("filesize"));
				filestatus = cursor.getShort(cursor.getColumnIndex("filestatus"));
				filepath = cursor.getString(cursor.getColumnIndex("filepath"));
				final GroupFileViewHolder holder = (GroupFileViewHolder)view.getTag();				
				holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
				holder.fileInfo.file = new File(filepath);
				holder.fileInfo.hash = messageid;
				holder.fileInfo.filename = msg;
				holder.fileInfo.filepath = filepath;
				holder.fileInfo.fileStatus = filestatus;
				holder.fileInfo.download = isyou;				
				holder.fileInfo.rowid = holder.position;
				holder.fileInfo.fileSize = filesize;
				holder.fileInfo.date = time;
				holder.you = isyou;
				holder.fileInfo.setName(name);
				holder.fileInfo.setIsYou(isyou);
				holder.fileInfo.rid = cursor.getString(cursor.getColumnIndex("pid"));
				holder.fileInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
				holder.fileInfo.forwardhash = cursor.getString(cursor.getColumnIndex("filehash"));
				holder.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));
				holder.fileInfo.setpTime(cursor.getLong(cursor.getColumnIndex("parenttime")));
				holder.fileInfo.setMessageMode(msgmode);
				// Runs after fileInfo is filled, so GroupFileViewHolder.bindView reads this row's
				// name for the sender title.
				holder.bindView(cursor);
				if (chat.messageInfo.getId() == holder.position && !isyou) {
					holder.fileInfo.setIsEditable(true);
				} else {
					holder.fileInfo.setIsEditable(false);
				}
				holder.initializefileTransferType();
				holder.txtview_time.setText(format_time.trim());					
				holder.txtview_size.setText(filesize);
				if(!isyou) {
					if(holder.fileInfo.rid==null) {
						holder.imgview_status.setImageBitmap(bitmapFromStatus(msgstatus));
					} else {
						holder.imgview_status.setImageBitmap(null);
					}
				}
				// Same status dispatch as audio; every status also sets the thumbnail from
				// filepath, and Denied or RemoteServerNotConnected first switch the view to its
				// denied look.
				if (filestatus == FileStatus.Successful.ordinal()) {
					if(holder.fileInfo.file.exists() &&  holder.fileInfo.file.length()!=0) {
						holder.hideDRContainer();							
					} else {
						if(app.isDownloadRequested(messageid)) {
							holder.activate();
						} else {
							holder.deactivate();
						}
					}
					setThumbImage(holder, filepath);
				} else if(filestatus == FileStatus.Denied.ordinal() || filestatus== FileStatus.RemoteServerNotConnected.ordinal()) {
					holder.changeToDenied();
					holder.deactivate();
					setThumbImage(holder, filepath);
				} else if(filestatus == FileStatus.Canceled.ordinal() || filestatus== FileStatus.Local.ordinal()) {
					holder.action();
					setThumbImage(holder, filepath);
				} else {							
					holder.activate();
					setThumbImage(holder, filepath);
					if(!isyou) {
						holder.imgview_status.setImageBitmap(null);
					}						
					short i=0;
					synchronized (app.filetransfers) {
						if(app.filetransfers.containsKey(messageid)) {
							FileTransferMonitor ftm = app.filetransfers.get(messageid);
							ftm.setFileViewHolder(holder);
							i = (short)ftm.getProgress();									
						}
					}						
					if(filestatus == FileStatus.Waiting.ordinal()) {
						holder.pbar.setIndefinite(true);
					} else {
						holder.pbar.setIndefinite(false);						
						holder.pbar.setActualProgress(i);
					}
				}
		}
		// Runs after every branch; the per-row strings and builder are then cleared so no later
		// call reads this row's values.
		replyMessageHighlight(view, cursor.getPosition());
		str_dformat = null;
		msg = null;
		messageid = null;		
		spn_msg = null;		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		// Layout choice mirrors getItemViewType, reading the same messagetype, isyou and isleft
		// columns, and bindView relies on that pairing when it casts the tag.
		nType = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
		boolean isyou =  isYou(cursor);
		boolean isleft = isLeft(cursor);
		// For plain messages, isyou with isleft clear gets the sender-name layout, both flags set
		// get a centered one-line notice, and isyou clear gets the right-side layout regardless of
		// isleft.
		if(nType==MessageType.MESSAGE && isyou && !isleft) {
			view = inflater.inflate(R.layout.multiplemessageview, parent, false);
			initializeGroupMessageLayout(view);
		} else if(nType==MessageType.MESSAGE && isyou && isleft) {
			GroupMessageAdapter.ViewHolder holder = new GroupMessageAdapter.ViewHolder();
			view = inflater.inflate(R.layout.layout_chatmessage,parent,false);
			// The notice view is padded by value_5 on each side, and the new params replace the
			// content's XML params so it is centered in its RelativeLayout parent; "is left" is
			// only the starting text until bindView sets it.
			view.setPadding(value_5,value_5,value_5,value_5);
			RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			holder.view_content =view.findViewById(R.id.layout_chatmessage_conenteview);
			holder.view_content.setLayoutParams(params);
			holder.view_content.setBackgroundResource(0);
			holder.txt_gm1 = (TextView) view.findViewById(R.id.layout_chatmessage_message);
			holder.txt_gm1.setTextColor(color_left);
			holder.txt_gm1.setText("is left");
			view.setTag(holder);			
		} else if(nType==MessageType.MESSAGE && ! isyou) {
			view = inflater.inflate(R.layout.rightmessageview,parent,false);
			initializeRightMessageLayout(view);
		} else if(nType==MessageType.AUDIO) {
			// Audio and the types below pick left or right by isyou equal to 1; any other value, 0
			// included, falls to the right-side layout.
			int isYou = cursor.getShort(cursor.getColumnIndex("isyou"));
			if( isYou == 1) {
				view = inflater.inflate(R.layout.file_audio_left,parent,false);
				initializeLeftAudioLayout(view);
			}else {
				view = inflater.inflate(R.layout.file_audio_right,parent,false);
				initializeRightAudioLayout(view);
			}
		} else if(nType==MessageType.HEADER) {
			GroupMessageAdapter.ViewHolder holder = new ViewHolder();				
			view = inflater.inflate(R.layout.header, parent,false);
			holder.txt_gm1 = (TextView)view.findViewById(R.id.header_txtview);
			view.setTag(holder);
		} else if(nType==MessageType.FILE) {
			int isYou = cursor.getShort(cursor.getColumnIndex("isyou"));
			if( isYou == 1) {
				view = inflater.inflate(R.layout.file_image_left,parent,false);
				initializeLeftFileLayout(view);
			}else {
				view = inflater.inflate(R.layout.file_image_right,parent,false);
				initializeRightFileLayout(view);
			}
		} else if(nType==MessageType.MESSAGE_REPLY) {
			int isYou = cursor.getShort(cursor.getColumnIndex("isyou"));			
			if(isYou==1) {
				view = inflater.inflate(R.layout.leftreplygroupmessageview,parent,false);
				initializeLeftMessageReplyLayout(view);
			} else {
				view = inflater.inflate(R.layout.rightreplymessageview,parent,false);
				initializeRightMessageReplyLayout(view);
			}
		} else if(nType==MessageType.FILE_REPLY) {
			int isYou = cursor.getShort(cursor.getColumnIndex("isyou"));			
			if(isYou==1) {
				view = inflater.inflate(R.layout.leftfilereplygroupview, parent,false);
				initlaizeLeftFileReplyLayout(view);
				
			} else {
				view = inflater.inflate(R.layout.rightfilereplyview, parent,false);
				initializeRightFileReplyLayout(view);
			}
		} else if(nType==MessageType.MESSAGE_FORWARD) {
			int isYou = cursor.getShort(cursor.getColumnIndex("isyou"));	
			if(isYou==1) {
				view = inflater.inflate(R.layout.leftforwardgroupmessageview, parent,false);
				initializeLeftForwardLayout(view);
			} else {
				view = inflater.inflate(R.layout.rightforwardmessageview, parent,false);
				initializeRightForwardLayout(view);
			}
		} else if (nType == MessageType.MESSAGE_VIDEO_CONFERENCE) {
			int isYou = cursor.getShort(cursor.getColumnIndex("isyou"));
			if (isYou == 1) {
				// The holder is not kept after this; bindView reads it back through view.getTag().
				view = inflater.inflate(R.layout.layout_meet_left_gc, parent, false);
				GroupMessageVideoConference holder = new GroupMessageVideoConference(view);
				holder.setupInComingChatTheme();
			} else {
				view = inflater.inflate(R.layout.layout_meeting_right, parent, false);
				GroupMessageVideoConference holder = new GroupMessageVideoConference(view);
				holder.setupOutgoingChatTheme();
			}
		} else if (nType == MessageType.MESSAGE_VOICECALL) {
			view = inflater.inflate(R.layout.voicecallview, parent, false);
			GroupVoiceCallViewHolder holder = new GroupVoiceCallViewHolder(view);
		} else if (nType == MessageType.MESSAGE_DRIVE) {
			// Left drive rows use GroupDriveMessageViewHolder, a subclass of the
			// DriveMessageHolder that bindView casts to.
			if (isYou(cursor)) {
				view = inflater.inflate(R.layout.layout_drive_left_groupview, parent, false);
				GroupDriveMessageViewHolder holder = new GroupDriveMessageViewHolder(view);
			} else  {
				view = inflater.inflate(R.layout.layout_drive_right, parent, false);
				DriveMessageHolder holder = new DriveMessageHolder(view,false);
			}
		} else if (nType == MessageType.MESSAGE_POLL) {
			if (isYou(cursor)) {
				view = inflater.inflate(R.layout.layout_message_poll_left_groupview, parent, false);
				// isyou is the local read from this row, so the left poll holder is built with
				// true and the right one with false.
				GroupPollMessageViewHolder holder = new GroupPollMessageViewHolder(view,isyou);
			} else {
				view = inflater.inflate(R.layout.layout_message_poll, parent, false);
				PollMessageViewHolder holder = new PollMessageViewHolder(view,isyou);
			}
		}
		// A messagetype matching no branch leaves view null.
		return view;
	}

	private void setMessages(View view, GroupMessageViewHolder holder, String prefix, Acknowledge acknowledge, boolean showTitle, String name, String reaction) {
		// Reads msg, messageid, time, isyou, buzz, msgmode, msgstatus, format_time and spn_msg
		// from fields bindView set for the current row, so it only gives correct output when
		// called from bindView.
		if(showTitle) {
			// With the title, the bubble has a tip and name and avatar show; without it the
			// tipless bubble is used, the name row is gone and the avatar is INVISIBLE, so it
			// still takes its width and bubbles stay aligned.
			holder.updateBubble(R.drawable.icon_bubble_youwhite);
			holder.txtview_name.setText(name);
			holder.txtview_name.setTextColor(getColorForTitle(name));
			holder.view_title_parent.setVisibility(View.VISIBLE);
			holder.imgview_avatar.setVisibility(View.VISIBLE);
			// The user id comes from GroupChat's name map; on a miss AsyncAvatarTask runs for the
			// name, and the avatar keeps whatever it showed until that task ends.
			String userid = groupChat.getUserid(name);
			if(userid != null) {
				holder.imgview_avatar.setImageBitmap(app.getAvatar(userid));
			} else {
				// Sender id is not cached yet, look it up in the background
				new AsyncAvatarTask(holder, holder.position).execute(name);
			}
		} else {
			holder.updateBubble(R.drawable.icon_bubble_youtiplesswhite);
			holder.view_title_parent.setVisibility(View.GONE);
			holder.imgview_avatar.setVisibility(View.INVISIBLE);
		}
		holder.txtview_time.setText(format_time);
		spn_msg.append(msg);
		int length = msg.length();
		// Buzz is tested before REMOVED here, so a removed buzz keeps the buzz style, the reverse
		// of the right-side branch.
		if(buzz) {
			spn_msg.setSpan(holder.msgBuzzColorSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if(msgmode == MessageMode.REMOVED) {
			spn_msg.setSpan(holder.msgRemovedColorSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if(searchString.isEmpty()) {
			spn_msg.setSpan(holder.msgColorSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spn_msg = Util.highlightbackground(msg, searchString, holder.searchTxtColor, colorBgSearchTxt);
		}
		applySmiles(holder, msgmode, false);
		setLinks(spn_msg);
		// setText replaces the text directly, so this path needs no clearing step.
		holder.txtview_message.setText(spn_msg);
		// Uses this class's two-argument changeDirection, which swaps the view's layout params for
		// LinearLayout ones.
		changeDirection(holder.txtview_message, msg);
		MessageInfo messageInfo = holder.messageInfo;
		messageInfo.setName(name);
		messageInfo.setMessage(msg);
		// Rows in this layout are never marked editable.
		messageInfo.setIsEditable(false);
		messageInfo.setMessageid(messageid);
		messageInfo.setMessageid2(messageid);
		messageInfo.setTime(time);
		messageInfo.setIsYou(isyou);
		messageInfo.setAcknowledge(acknowledge);
		messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(msgstatus));
		messageInfo.setMessageMode(msgmode);
		messageInfo.setId(holder.position);
		messageInfo.setReactions(reaction);
		holder.bind();
		if(acknowledge == Acknowledge.NONE) {
			holder.ackframe.setVisibility(View.GONE);
		} else {
			holder.ackframe.setVisibility(View.VISIBLE);
			if(app.isContainsAcknowledgedRequest(messageid)) {
				holder.circularProgressView.startAnimation();
				holder.circularProgressView.setVisibility(View.VISIBLE);
				holder.imgview_ack.setVisibility(View.GONE);
			} else {
				holder.circularProgressView.stopAnimation();
				holder.circularProgressView.setVisibility(View.GONE);
				holder.imgview_ack.setVisibility(View.VISIBLE);
				// The test is on ACKNOWLEDGED here but on ACKNOWLEDGE in the right-side block; the
				// two named states get different bitmaps either way, but any third non-NONE state
				// gets the acknowledge bitmap here and the acknowledged one on the right.
				if(acknowledge == Acknowledge.ACKNOWLEDGED) {
					holder.imgview_ack.setImageBitmap(bmp_acknowledged_left);
				} else {
					holder.imgview_ack.setImageBitmap(bmp_acknowledge_left);
				}
			}
		}
	}

	/**
	 * Voice call holder for groups: hides the arrow and binds only the message text and the
	 * adapter's current format_time, so bind must run inside bindView for the same row.
	 */
	private class GroupVoiceCallViewHolder extends VoiceCallViewHolder {

		public GroupVoiceCallViewHolder(View view) {
			super(view);
			imgview_arrow.setVisibility(View.GONE);
		}

		@Override
		protected void bind() {
			txtview_msg.setText(messageInfo.getMessage());
			txtview_time.setText(GroupMessageAdapter.this.format_time);
		}
	}

	/**
	 * Adds the sender name row and its parent to MessageViewHolder, and creates its own
	 * MessageInfo of type MESSAGE.
	 */
	private class GroupMessageViewHolder extends MessageViewHolder {
			private TextView txtview_name = null;
			private View view_title_parent = null;
		public GroupMessageViewHolder() {
			super();			
			this.messageInfo = new MessageInfo(MessageType.MESSAGE);
		}		
		/**
		 * Must run after view_title_parent is assigned; initializeGroupMessageLayout calls it
		 * right after finding that view.
		 */
		protected void initializeNameClickEvent(View view) {
			view_title_parent.setOnTouchListener(new SenderNameTouchListener(messageInfo,view_title_parent, view));
		}
		/**
		 * The bubble changes only with the default style; with a custom chat theme the theme's
		 * bubble stays.
		 */
		protected void updateBubble(int res) {
			if(GroupMessageAdapter.this.chatTheme.defaultStyleEnabled)
			view_bubble.setBackgroundResource(res);
		}
	}
	/**
	 * Audio holder with an optional sender title; only the left builder creates that title, so on
	 * the right it stays null and bindView skips name and avatar.
	 */
	private class GroupAudioViewHolder extends AudioViewHolder {
		protected TextView txtview_gc_file_sender_name = null;
		
		public GroupAudioViewHolder(ViewType type) {
			super(type);
		}
		private void initializeNameClickEvent(View view) {
			txtview_gc_file_sender_name.setOnTouchListener(new SenderNameTouchListener(fileInfo,txtview_gc_file_sender_name, view));
		}
		@Override
		protected void bindView(Cursor cursor) {
			super.bindView(cursor);
			if(txtview_gc_file_sender_name != null) {
				txtview_gc_file_sender_name.setText(fileInfo.getName());
				txtview_gc_file_sender_name.setTextColor(getColorForTitle(fileInfo.getName()));
				imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(fileInfo.getName())));
			}
		}
	}

	/**
	 * Video conference holder; name and avatar are filled only when the layout has an avatar view,
	 * and the name view is expected in that case.
	 */
	private class GroupMessageVideoConference extends VideoConferenceHolder {

		private TextView txtViewName = null;

		public GroupMessageVideoConference(View view) {
			super(view);
			txtViewName = (TextView)view.findViewById(R.id.layout_meeting_txtview_name);
			imgview_avatar =(ImageView) view.findViewById(R.id.layout_meeting_imgview_avatar);
			if(txtViewName != null) {
				txtViewName.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}

		@Override
		protected void bind() {
			super.bind();
			if (imgview_avatar != null) {
				txtViewName.setText(messageInfo.getName());
				txtViewName.setTextColor(getColorForTitle(messageInfo.getName()));
				imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(messageInfo.getName())));
			}
		}
	}
	/**
	 * File holder with an optional sender title; only the left builder creates it, so right-side
	 * rows skip name and avatar.
	 */
	private class GroupFileViewHolder  extends FileViewHolder {
		protected TextView txtview_gc_file_sender_name = null;
		public GroupFileViewHolder() {
			super();			
		}
		private void initializeNameClickEvent(View view) {
			txtview_gc_file_sender_name.setOnTouchListener(new SenderNameTouchListener(fileInfo,txtview_gc_file_sender_name, view));
		}
		
		@Override
		protected void bindView(Cursor cursor) {
			super.bindView(cursor);
			if(txtview_gc_file_sender_name != null) {
				txtview_gc_file_sender_name.setText(fileInfo.getName());				
				txtview_gc_file_sender_name.setTextColor(getColorForTitle(fileInfo.getName()));
				imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(fileInfo.getName())));
			}
		}
	}

	
	/**
	 * Drive holder for rows with isyou set; it always fills sender name and avatar after the base
	 * bind, so layout_drive_left_groupview must contain both views.
	 */
	private class GroupDriveMessageViewHolder extends DriveMessageHolder {

		private TextView txtViewSenderName;

		private GroupDriveMessageViewHolder(View view) {
			super(view, true);
			txtViewSenderName = (TextView) view.findViewById(R.id.layout_drive_sendername);
			imgview_avatar =(ImageView) view.findViewById(R.id.layout_message_avatar);
		}

		@Override
		protected void bind(Cursor cursor) {
			super.bind(cursor);
			txtViewSenderName.setText(messageInfo.getName());
			txtViewSenderName.setTextColor(getColorForTitle(messageInfo.getName()));
			imgview_avatar.setImageBitmap(app.getAvatar(groupChat.getUserid(messageInfo.getName())));
		}
	}

	/**
	 * Poll holder for rows with isyou set; the sender name gets the same style as the file sender
	 * title and is filled on every bind.
	 */
	private class GroupPollMessageViewHolder extends PollMessageViewHolder {

		private TextView txtViewSenderName;

		GroupPollMessageViewHolder(View view,boolean you) {
			super(view,you);
			txtViewSenderName = (TextView) view.findViewById(R.id.layout_message_poll_left_groupView_txtView_name);
			setUpStyleForSenderName(txtViewSenderName);
			imgview_avatar = (ImageView) view.findViewById(R.id.layout_message_avatar);
		}

		@Override
		protected void bind(Cursor cursor) {
			super.bind(cursor);
			txtViewSenderName.setText(messageInfo.getName());
			txtViewSenderName.setTextColor(getColorForTitle(messageInfo.getName()));
			String senderId = groupChat.getUserid(messageInfo.getName());
			imgview_avatar.setImageBitmap(app.getAvatar(senderId));
		}
	}

	/**
	 * Builds the right-side plain message holder, creating its MessageInfo of type MESSAGE here.
	 */
	private void initializeRightMessageLayout(View view) {
		final MessageViewHolder holder = new MessageViewHolder();
		holder.view_bubble = view.findViewById(R.id.rightmessageview_bubble);
		holder.txtview_message = (TextView) view.findViewById(R.id.rightmessageview_mesage);
		holder.txtview_time = (TextView) view.findViewById(R.id.rightmessageview_time);
		holder.imgview_status = (ImageView) view.findViewById(R.id.rightmessageview_status);
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE);
		holder.ackframe = view.findViewById(R.id.rightmessageview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.rightmessageview_ack);
		holder.circularProgressView = view.findViewById(R.id.rightmessageview_cbar);
		holder.timeContainer = view.findViewById(R.id.rightmessageview_timecontainer);

		// The ack icon here is tagged with messageInfo, not the holder, and gets no click
		// listener. It must never be wired to this class's onclick_ack, which expects a
		// GroupMessageViewHolder tag.
		holder.imgview_ack.setTag(holder.messageInfo);
		holder.setMessageLongClick(view);
		view.setTag(holder);
		holder.setupOutgoingChatTheme();
		initializeStatusSeenListener(holder.txtview_time, holder.imgview_status, holder.messageInfo);
	}

	/**
	 * Creates the bold, single-line sender title for the left file and audio builders; long names
	 * are elided in the middle, and its id is the one the BELOW rules anchor on.
	 */
	private TextView getFileSenderTitleTextView() {
		TextView file_sender_title = new TextView(context);
		file_sender_title.setId(ID_SENDER_NAME);
		file_sender_title.setSingleLine(true);
		file_sender_title.setEllipsize(TruncateAt.MIDDLE);
		file_sender_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		file_sender_title.setTypeface(Typeface.DEFAULT_BOLD);
		return file_sender_title;
	}
	
	/**
	 * Adds to the inflated left file layout in code: a sender title in the file info container,
	 * the thumbnail below that title, a round avatar on the root, the balloon right of the avatar,
	 * and the reactions row below the balloon.
	 */
	private void initializeLeftFileLayout(View view) {
		final GroupFileViewHolder holder = new GroupFileViewHolder();
		holder.viewType = ViewType.LEFT;
		holder.imgview_thumb = view.findViewById(R.id.file_image_left_thumb);		
		holder.txtview_time = (TextView) view.findViewById(R.id.file_image_left_time);
		holder.container = view.findViewById(R.id.file_image_left_container);
		holder.txtview_drtext = (TextView) view.findViewById(R.id.file_image_left_drtext);
		holder.pbar = view.findViewById(R.id.file_image_left_pbar);
		holder.imgview_cross = view.findViewById(R.id.file_image_left_cross);
		holder.txtview_size = (TextView) view.findViewById(R.id.file_image_left_size);
		holder.txtview_description = (TextView) view.findViewById(R.id.file_image_left_description);
		holder.layout_bubble = (RelativeLayout) view.findViewById(R.id.file_image_left_balloon);
		holder.layoutRoot = (RelativeLayout) view.findViewById(R.id.file_image_left_root);
		holder.txtview_drtext.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		// The thumbnail carries two tags: the default tag holds a FILE MessageInfo and R.id.id_3
		// holds the holder.
		holder.imgview_thumb.setTag(new MessageInfo(MessageType.FILE));
		holder.imgview_thumb.setTag(R.id.id_3, holder);		
		int width = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_160);
		RelativeLayout container = (RelativeLayout) view.findViewById(R.id.file_image_left_fileinfo);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(value_5, value_5, value_5, value_5);
		TextView file_sender_title = getFileSenderTitleTextView();
		file_sender_title.setLayoutParams(layoutParams);
		container.addView(file_sender_title);
		holder.txtview_gc_file_sender_name = file_sender_title;
		holder.initializeNameClickEvent(view);		
		int thumbsize = (int)resources.getDimension(R.dimen.thumbsize);
		final RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(thumbsize,thumbsize);
		// R.id.id_4 is the id ID_SENDER_NAME gave the title above, so the thumbnail sits under the
		// sender name.
		layoutParams1.addRule(RelativeLayout.BELOW, R.id.id_4);
		holder.imgview_thumb.setLayoutParams(layoutParams1);
		
		int msg_avatar_size = (int) resources.getDimension(R.dimen.message_layout_avatar_size);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(msg_avatar_size, msg_avatar_size);
		// The avatar is a RoundedImageView drawn as an oval, sized by message_layout_avatar_size.
		RoundedImageView img = new RoundedImageView(context);
		img.setOval(true);
		img.setId(ID_AVATAR);
		img.setLayoutParams(layoutParams2);
		holder.imgview_avatar = img;

		final RelativeLayout wholelayout= (RelativeLayout)view.findViewById(R.id.file_image_left_root);
		wholelayout.addView(img);
		
		final RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
		layoutParams3.leftMargin =  (int)value_5;
		holder.layout_bubble.setLayoutParams(layoutParams3);
		
		final RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams5.addRule(RelativeLayout.BELOW, R.id.file_image_left_balloon);
		// The reactions row is indented by value_util_58 and pulled up by value_util_negative_5,
		// so it overlaps the bottom edge of the balloon.
		layoutParams5.leftMargin = (int)resources.getDimension(com.privalia.outputobo.R.dimen.value_util_58);		
		layoutParams5.bottomMargin = value_5;
		layoutParams5.topMargin = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_negative_5);
		LinearLayout reaction_container = (LinearLayout) view.findViewById(R.id.layout_reaction_view);
		reaction_container.setLayoutParams(layoutParams5);
		
		view.setTag(holder);
		holder.initialize(view);
		holder.setupInComingChatTheme();
	}

	/**
	 * Right file builder keeps the inflated XML and adds only the status icon; no sender title or
	 * avatar is created.
	 */
	private void initializeRightFileLayout(View view) {
		final GroupFileViewHolder holder = new GroupFileViewHolder();
		holder.viewType = ViewType.RIGHT;
		holder.imgview_thumb = view.findViewById(R.id.file_image_right_thumb);
		holder.pbar = view.findViewById(R.id.file_image_right_pbar);
		holder.txtview_time = (TextView) view.findViewById(R.id.file_image_right_time);
		holder.imgview_status = (ImageView) view.findViewById(R.id.file_image_right_status);
		holder.imgview_cross = view.findViewById(R.id.file_image_right_cross);
		holder.txtview_drtext = (TextView) view.findViewById(R.id.file_image_right_drtext);
		holder.container = view.findViewById(R.id.file_image_right_drcontainer);
		holder.txtview_size = (TextView) view.findViewById(R.id.file_image_right_size);
		holder.txtview_description = (TextView) view.findViewById(R.id.file_image_right_description);
		holder.layout_bubble = (RelativeLayout) view.findViewById(R.id.file_image_right_balloon);
		holder.layoutRoot = (RelativeLayout) view.findViewById(R.id.file_image_right_root);
		holder.txtview_drtext.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		holder.imgview_thumb.setTag(R.id.id_3, holder);
		view.setTag(holder);
		holder.initialize(view);
		holder.setupOutgoingChatTheme();
		initializeStatusSeenListener(holder.txtview_time, holder.imgview_status, holder.fileInfo);
	}

	/**
	 * Right audio builder keeps the inflated XML; with no sender title created,
	 * GroupAudioViewHolder.bindView skips name and avatar for these rows.
	 */
	private void initializeRightAudioLayout(View view) {		
		final GroupAudioViewHolder holder = new GroupAudioViewHolder(ViewType.RIGHT);
		holder.imageview_audioaction = view.findViewById(R.id.file_audio_right_audioaction);
		holder.seekBar = view.findViewById(R.id.file_audio_right_sbar);
		holder.pbar = view.findViewById(R.id.file_audio_right_pbar);
		holder.imageView_transferaction = view.findViewById(R.id.file_audio_right_transferaction);
		holder.imageView_status = view.findViewById(R.id.file_audio_right_status);
		holder.txtview_time = (TextView) view.findViewById(R.id.file_audio_right_time);
		holder.txtview_start = (TextView) view.findViewById(R.id.file_audio_right_start);
		holder.txtview_duration = (TextView) view.findViewById(R.id.file_audio_right_duration);
		holder.txtview_size = (TextView) view.findViewById(R.id.file_audio_right_size);
		holder.imageview_cross = view.findViewById(R.id.file_audio_right_cross);
		holder.txtview_description = (TextView) view.findViewById(R.id.file_audio_right_description);
		holder.layout_bubble = (RelativeLayout) view.findViewById(R.id.file_audio_right_balloon);
		holder.layoutRoot = (RelativeLayout) view.findViewById(R.id.file_audio_right_root);
		holder.imageview_audioaction.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		holder.imageView_transferaction.setOnClickListener(holder);
		view.setTag(holder);
		holder.initialize(view);
		holder.setupOutgoingChatTheme();
		// Returning false leaves the long press unconsumed.
		holder.seekBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {				
				return false;
			}
		});
		initializeStatusSeenListener(holder.txtview_time, holder.imageView_status, holder.fileInfo);
	}

	/**
	 * Adds a sender title inside the balloon and moves the audio container, action button,
	 * transfer button and seek bar below it; the seek bar sits right of the action button.
	 */
	private void initializeLeftAudioLayout(View view) {
		final GroupAudioViewHolder holder = new GroupAudioViewHolder(ViewType.LEFT);		
		holder.layout_bubble = (RelativeLayout) view.findViewById(R.id.file_audio_left_balloon);
		holder.imageview_audioaction = view.findViewById(R.id.file_audio_left_audioaction);
		holder.seekBar = view.findViewById(R.id.file_audio_left_sbar);
		holder.pbar = view.findViewById(R.id.file_audio_left_pbar);
		holder.imageView_transferaction = view.findViewById(R.id.file_audio_left_transferaction);
		holder.txtview_time = (TextView) view.findViewById(R.id.file_audio_left_time);
		holder.txtview_start = (TextView) view.findViewById(R.id.file_audio_left_start);
		holder.txtview_duration = (TextView) view.findViewById(R.id.file_audio_left_duration);
		holder.txtview_size = (TextView) view.findViewById(R.id.file_audio_left_size);
		holder.imageview_cross = view.findViewById(R.id.file_audio_left_cross);
		holder.txtview_description = (TextView) view.findViewById(R.id.file_audio_left_description);
		holder.imgview_avatar = (ImageView) view.findViewById(R.id.layout_message_avatar);
		holder.layoutRoot = view.findViewById(R.id.file_audio_left_root);
		holder.layout_bubble = (RelativeLayout) view.findViewById(R.id.file_audio_left_balloon);
		
		holder.imageview_audioaction.setOnClickListener(holder);
		holder.pbar.setOnClickListener(holder);
		holder.imageView_transferaction.setOnClickListener(holder);
		// thumbsize is reused as the width of the sender title and of the seek bar.
		int width = (int) resources.getDimension(R.dimen.thumbsize);
		RelativeLayout container = (RelativeLayout) view.findViewById(R.id.file_audio_left_balloon);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(value_5, value_5, value_5, value_5);
		TextView file_sender_title = getFileSenderTitleTextView();
		file_sender_title.setLayoutParams(layoutParams);
		container.addView(file_sender_title);
		holder.txtview_gc_file_sender_name = file_sender_title;
		holder.initializeNameClickEvent(view);		
		
		final RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.BELOW, R.id.id_4);
		View songContainer = view.findViewById(R.id.file_audio_left_container);
		songContainer.setLayoutParams(layoutParams1);
		
		final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.BELOW, R.id.id_4);	
		holder.imageview_audioaction.setLayoutParams(layoutParams2);
		
		final RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.BELOW, R.id.id_4);
		holder.imageView_transferaction.setLayoutParams(layoutParams3);
		
		final RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams4.addRule(RelativeLayout.BELOW, R.id.id_4);
		layoutParams4.addRule(RelativeLayout.RIGHT_OF,  R.id.file_audio_left_audioaction);
		layoutParams4.leftMargin = value_5;
				// Both left and start margins are set so the gap holds in left-to-right and
				// right-to-left layouts.
				layoutParams4.setMarginStart(value_5);
		holder.seekBar.setLayoutParams(layoutParams4);
		
		int msg_avatar_size = (int) resources.getDimension(R.dimen.message_layout_avatar_size);
		RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(msg_avatar_size, msg_avatar_size);
		RoundedImageView img = new RoundedImageView(context);
		img.setId(ID_AVATAR);
		img.setOval(true);
		img.setLayoutParams(layoutParams5);
		final RelativeLayout itemRoot = (RelativeLayout)view.findViewById(R.id.file_audio_left_root);		
		itemRoot.addView(img);
		holder.imgview_avatar = img;
		
		final RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams6.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
		layoutParams6.leftMargin =  (int)value_5;
		holder.layout_bubble.setLayoutParams(layoutParams6);

		final RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams7.addRule(RelativeLayout.BELOW, R.id.file_audio_left_balloon);
		layoutParams7.leftMargin = (int)resources.getDimension(com.privalia.outputobo.R.dimen.value_util_58);		
		layoutParams7.bottomMargin = value_5;
		layoutParams7.topMargin = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_negative_5);
		LinearLayout reaction_container = (LinearLayout) view.findViewById(R.id.layout_reaction_view);
		reaction_container.setLayoutParams(layoutParams7);
		
		view.setTag(holder);
		holder.initialize(view);
		holder.setupInComingChatTheme();
		holder.seekBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {				
				return false;
			}
		});		
	}

	private void initializeGroupMessageLayout(View view) {
		final GroupMessageViewHolder holder = new GroupMessageViewHolder();
		holder.view_bubble = view.findViewById(R.id.multiplemessageview_bubble);
		holder.circularProgressView = view.findViewById(R.id.multiplemessageview_cbar);
		holder.imgview_ack = view.findViewById(R.id.multiplemessageview_ack);
		holder.ackframe = view.findViewById(R.id.multiplemessageview_ackframe);
		// The ack frame starts hidden; setMessages shows it only for rows whose acknowledge value
		// is not NONE.
		holder.ackframe.setVisibility(View.GONE);
		holder.imgview_avatar = (ImageView) view.findViewById(R.id.multiplemessageview_avatar);
		holder.view_title_parent = view.findViewById(R.id.multiplemessageview_chatbubble);

		holder.initializeNameClickEvent(view);
		
		// The ack icon is tagged with the holder because onclick_ack reads GroupMessageViewHolder
		// from the clicked view.
		holder.imgview_ack.setTag(holder);
		holder.imgview_ack.setOnClickListener(onclick_ack);
		holder.txtview_name = (TextView) view.findViewById(R.id.multiplemessageview_name);
		holder.txtview_name.setTypeface(Typeface.DEFAULT_BOLD);		
		holder.txtview_message = (TextView) view.findViewById(R.id.multiplemessageview_message1);
		holder.txtview_time = (TextView) view.findViewById(R.id.multiplemessageview_time);
		holder.setMessageLongClick(view);
		view.setTag(holder);		
		holder.setupInComingChatTheme();
	}

	/**
	 * Right reply builder: the ack icon gets no click listener, and replyview clicks go to the
	 * parent's onclick_replyview.
	 */
	private void initializeRightMessageReplyLayout(View view) {
		final MessageReplyViewHolder holder = new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
		holder.replyview = view.findViewById(R.id.rightreplymessageview_replyview);
		holder.txtview_message = (TextView) view.findViewById(R.id.rightreplymessageview_replymessage);
		holder.txtview_time = (TextView) view.findViewById(R.id.rightreplymessageview_replytime);
		holder.imgview_status = (ImageView) view.findViewById(R.id.rightreplymessageview_replystatus);
		holder.txtview_pmessage = (TextView) view.findViewById(R.id.rightreplymessageview_message);
		holder.txtview_pname = (TextView) view.findViewById(R.id.rightreplymessageview_name);
		holder.txtview_ptime = (TextView) view.findViewById(R.id.rightreplymessageview_time);
		holder.ackframe = view.findViewById(R.id.rightreplymessageview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.rightreplymessageview_ack);
		holder.circularProgressView = view.findViewById(R.id.rightreplymessageview_cbar);
		holder.view_bubble = view.findViewById(R.id.rightreplymessageview_bubble);

		holder.setMessageLongClick(view);
		holder.replyview.setOnClickListener(onclick_replyview);
		view.setTag(holder);
		holder.setupOutgoingChatTheme();
		initializeStatusSeenListener(holder.txtview_time, holder.imgview_status, holder.messageInfo);
	}

	/**
	 * Left reply builder with sender name, avatar and name click handling; the quoted view opens
	 * through the parent's onclick_replyview.
	 */
	private void initializeLeftMessageReplyLayout(View view) {
		final MessageReplyViewHolder holder = new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
		holder.replyview = view.findViewById(R.id.leftreplygroupmessageview_replyview);
		holder.txtview_message = (TextView) view.findViewById(R.id.leftreplygroupmessageview_replymessage);
		holder.txtview_time = (TextView) view.findViewById(R.id.leftreplygroupmessageview_replytime);
		holder.imgview_avatar = (ImageView) view.findViewById(R.id.leftreplygroupmessageview_avatar);
		holder.txtview_pmessage = (TextView) view.findViewById(R.id.leftreplygroupmessageview_message);
		holder.txtview_pname = (TextView) view.findViewById(R.id.leftreplygroupmessageview_name);
		holder.txtview_ptime = (TextView) view.findViewById(R.id.leftreplygroupmessageview_time);
		holder.txtview_sendername = (TextView) view.findViewById(R.id.leftreplygroupmessageview_sendername);
		holder.view_bubble = view.findViewById(R.id.leftreplygroupmessageview_bubble);
		holder.ackframe = view.findViewById(R.id.leftreplygroupmessageview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.leftreplygroupmessageview_ack);
		holder.circularProgressView = view.findViewById(R.id.leftreplygroupmessageview_cbar);

		holder.txtview_sendername.setTypeface(Typeface.DEFAULT_BOLD);		
		holder.imgview_ack.setTag(holder);
		// super.onclick_ack is the parent adapter's listener, not the field declared in this
		// class. Only the plain incoming layout (initializeGroupMessageLayout) uses this class's
		// listener, and that listener casts the tag to GroupMessageViewHolder.
		holder.imgview_ack.setOnClickListener(super.onclick_ack);
		holder.setMessageLongClick(view);
		holder.initializeNameClickEvent(view);
		holder.replyview.setOnClickListener(onclick_replyview);
		view.setTag(holder);	
		holder.setupInComingChatTheme();
	}

	/**
	 * The ack listener is set before its tag; that order is harmless because the tag is only read
	 * at click time.
	 */
	private void initlaizeLeftFileReplyLayout(View view) {
		final FileReplyViewHolder holder = new FileReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
		holder.additonalView = view.findViewById(R.id.leftfilereplygroupview_replyview);
		holder.txtview_message = (TextView) view.findViewById(R.id.leftfilereplygroupview_replymessage);
		holder.txtview_time = (TextView) view.findViewById(R.id.leftfilereplygroupview_replytime);
		holder.imgview_avatar = (ImageView) view.findViewById(R.id.layout_message_avatar);
		holder.txtview_pmessage = (TextView) view.findViewById(R.id.leftfilereplygroupview_message);
		holder.txtview_pname = (TextView) view.findViewById(R.id.leftfilereplygroupview_name);
		holder.txtview_ptime = (TextView) view.findViewById(R.id.leftfilereplygroupview_time);
		holder.imageView_thumb = (ImageView) view.findViewById(R.id.leftfilereplygroupview_thumb);
		holder.txtview_sendername = (TextView) view.findViewById(R.id.leftfilereplygroupview_sendername);
		holder.view_bubble = view.findViewById(R.id.leftfilereplygroupview_bubble);
				
		holder.additonalView.setOnClickListener(onclick_replyview);
		holder.initializeNameClickEvent(view);
		holder.txtview_sendername.setTypeface(Typeface.DEFAULT_BOLD);
		holder.ackframe = view.findViewById(R.id.leftfilereplygroupview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.leftfilereplygroupview_ack);
		holder.circularProgressView = view.findViewById(R.id.leftfilereplygroupview_cbar);		
		
		holder.imgview_ack.setOnClickListener(super.onclick_ack);
		holder.imgview_ack.setTag(holder);
		holder.setMessageLongClick(view);
		view.setTag(holder);		
		holder.setupInComingChatTheme();
	}

	/**
	 * Right file reply builder: status icon in imageView_status, no avatar or sender name, and no
	 * ack click listener.
	 */
	private void initializeRightFileReplyLayout(View view) {
		final FileReplyViewHolder holder = new FileReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
		holder.view_bubble = view.findViewById(R.id.rightfilereplyview_bubble);
		holder.additonalView = view.findViewById(R.id.rightfilereplyview_replyview);
		holder.additonalView.setOnClickListener(onclick_replyview);
		holder.txtview_message = (TextView) view.findViewById(R.id.rightfilereplyview_replymessage);
		holder.txtview_time = (TextView) view.findViewById(R.id.rightfilereplyview_replytime);
		holder.imageView_status = (ImageView) view.findViewById(R.id.rightfilereplyview_replystatus);
		holder.txtview_pmessage = (TextView) view.findViewById(R.id.rightfilereplyview_message);
		holder.txtview_pname = (TextView) view.findViewById(R.id.rightfilereplyview_name);
		holder.txtview_ptime = (TextView) view.findViewById(R.id.rightfilereplyview_time);
		holder.imageView_thumb = (ImageView) view.findViewById(R.id.rightfilereplyview_thumb);
		holder.ackframe = view.findViewById(R.id.rightfilereplyview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.rightfilereplyview_ack);
		holder.circularProgressView = view.findViewById(R.id.rightfilereplyview_cbar);

		holder.setMessageLongClick(view);
		view.setTag(holder);
		holder.setupOutgoingChatTheme();
		initializeStatusSeenListener(holder.txtview_time, holder.imageView_status, holder.messageInfo);
	}

	/**
	 * Left forward builder; unlike the reply builders, replyview gets no click listener.
	 */
	private void initializeLeftForwardLayout(View view) {
		final MessageReplyViewHolder holder = new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);
		holder.view_bubble = view.findViewById(R.id.leftforwardmessageview_bubble);
		holder.replyview = view.findViewById(R.id.leftforwardmessageview_forwardview);
		holder.txtview_message = (TextView) view.findViewById(R.id.leftforwardmessageview_message);
		holder.txtview_time = (TextView) view.findViewById(R.id.leftforwardmessageview_time);
		holder.imgViewDrive = (ImageView) view.findViewById(R.id.leftforwardmessageview_imgview_drive);
		holder.txtview_pmessage = (TextView) view.findViewById(R.id.leftforwardmessageview_fwmessage);
		holder.txtview_pname = (TextView) view.findViewById(R.id.leftforwardmessageview_fwname);
		holder.txtview_ptime = (TextView) view.findViewById(R.id.leftforwardmessageview_fwdate);
		holder.txtview_sendername = (TextView) view.findViewById(R.id.leftforwardgroupmessageview_txtview_sendername);
		holder.imgview_avatar = (ImageView) view.findViewById(R.id.leftforwardgroupmessageview_avatar);
		holder.ackframe = view.findViewById(R.id.leftforwardmessageview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.leftforwardmessageview_ack);
		holder.circularProgressView = view.findViewById(R.id.leftforwardmessageview_cbar);

		holder.imgview_ack.setTag(holder);
		holder.imgview_ack.setOnClickListener(super.onclick_ack);
		holder.txtview_sendername.setTypeface(Typeface.DEFAULT_BOLD);
		holder.setMessageLongClick(view);
		view.setTag(holder);		
		holder.setupInComingChatTheme();
	}

	/**
	 * Unlike the right reply builder, the ack icon here uses the parent's listener with the holder
	 * as its tag.
	 */
	private void initializeRightForwardLayout(View view) {
		final MessageReplyViewHolder holder = new MessageReplyViewHolder();
		holder.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);
		holder.view_bubble = view.findViewById(R.id.rightforwardmessageview_bubble);
		holder.replyview = view.findViewById(R.id.rightforwardmessageview_forwardview);
		holder.txtview_message = (TextView) view.findViewById(R.id.rightforwardmessageview_message);
		holder.txtview_time = (TextView) view.findViewById(R.id.rightforwardmessageview_time);
		holder.imgview_status = (ImageView) view.findViewById(R.id.rightforwardmessageview_status);
		holder.imgViewDrive = (ImageView) view.findViewById(R.id.rightforwardmessageview_imgview_drive);
		holder.txtview_pmessage = (TextView) view.findViewById(R.id.rightforwardmessageview_fwmessage);
		holder.txtview_pname = (TextView) view.findViewById(R.id.rightforwardmessageview_fwname);
		holder.txtview_ptime = (TextView) view.findViewById(R.id.rightforwardmessageview_fwtime);
		holder.ackframe = view.findViewById(R.id.rightforwardmessageview_ackframe);
		holder.imgview_ack = view.findViewById(R.id.rightforwardmessageview_ack);
		holder.circularProgressView = view.findViewById(R.id.rightforwardmessageview_cbar);

		holder.imgview_ack.setTag(holder);
		holder.imgview_ack.setOnClickListener(super.onclick_ack);
		holder.setMessageLongClick(view);
		view.setTag(holder);
		holder.setupOutgoingChatTheme();
	}

	/**
	 * Gives the view wrap-content LinearLayout params with gravity by text direction, e.g. text
	 * RTLUtils reports as right-to-left is aligned right; the parent must be a LinearLayout for
	 * these params to apply.
	 */
	private void changeDirection(View parent, String text) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		if(RTLUtils.isRTL(text)) {
			params.gravity = Gravity.RIGHT;
		} else {
			params.gravity = Gravity.LEFT;
		}
		parent.setLayoutParams(params);
	}

	/**
	 * With the default style each sender's color comes from GroupChat by name; with a custom theme
	 * every sender uses the theme's incoming text color.
	 */
	protected int getColorForTitle(String title) {
		if(chatTheme.defaultStyleEnabled){
			return groupChat.getColors(title);
		}else{
			return chatTheme.incomingTxtColor;
		}

	}

	/**
	 * Same styling as getFileSenderTitleTextView, applied to an existing view.
	 */
	private void setUpStyleForSenderName(TextView textView){
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setSingleLine(true);
		textView.setEllipsize(TruncateAt.MIDDLE);
	}

	/**
	 * Holder for header and isleft rows; position holds the row's _id column, not the list index.
	 */
	private static class ViewHolder{						
		public long position;
		protected View view_content = null;
		protected TextView txt_gm1 = null;
	}

	private void clearSpan() {
	}

	private void initializeStatusSeenListener(TextView timeView, ImageView statusIcon, DataInfo dataInfo) {
	}

	private class MessageStatusClickListener implements View.OnClickListener {

		private DataInfo dataInfo;

		public MessageStatusClickListener(DataInfo dataInfo) {
			this.dataInfo = dataInfo;
		}

		@Override
		public void onClick(View view) {
			MessageSeenFragment.show((AppCompatActivity) context, chat.getChatId(), dataInfo.getDataId(),dataInfo.getDataTime());
		}
	}

	/**
	 * Finds a sender's user id in the database off the UI thread and caches it in GroupChat, so
	 * later binds take the direct path in setMessages.
	 */
	private class AsyncAvatarTask extends AsyncTask<String,Void, String>{

		private GroupMessageViewHolder groupViewHolder;
		private long position;
		public AsyncAvatarTask(GroupMessageViewHolder groupViewHolder, long position){
			super();
			this.groupViewHolder = groupViewHolder;
			this.position = position;
		}

		@Override
		protected String doInBackground(String[] params) {
			// Runs on a background thread; params[0] is the sender name passed to execute.
			String id = app.getDataBaseAdapter().getUserId(params[0]);
			if(id!=null) {
				// Only a found id is cached, so a sender with no id starts a new lookup on each
				// later bind with the title shown.
				groupChat.setUserid(params[0], id);
				return id;
			}
			return  null;
		}

		@Override
		protected void onPostExecute(String id) {
			// Skip if the holder has been recycled for another row meanwhile
			if(groupViewHolder.position==position) {
				// A null id falls back to the shared default avatar.
				if(id!=null) {
					groupViewHolder.imgview_avatar.setImageBitmap(app.getAvatar(id));
				} else {
					groupViewHolder.imgview_avatar.setImageBitmap(app.getCommonAvatar());
				}
			}
		}
	}
}
