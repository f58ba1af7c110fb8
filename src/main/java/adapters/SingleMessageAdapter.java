/*
 * Turns the rows of a chat-history cursor into list rows for a one-to-one conversation. newView
 * reads the "messagetype" and "isyou" columns, inflates a left or right layout, and stores a
 * holder as the view's tag. bindView re-reads the row, casts that tag back to the holder class
 * that fits the type, and fills it. getItemViewType maps type and direction onto 22 view-type
 * slots, so a recycled view always returns with the holder class bindView expects. Per-row values
 * travel through instance fields and the inherited span builder spn_msg, so only one bind may run
 * at a time.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import audio.SCAudioPlayer;

import chats.Acknowledge;
import chats.ChatType;
import chats.FileStatus;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;

import com.privalia.outputtaskkotlinlib.util.CursorExtenstionKt;

import database.messengermodel.Message;

import general.Util;
import general.ViewType;

import java.io.File;

import privalia.outputmessenger.R;

import xmpp.filetransfer.FileTransferMonitor;

/**
 * Relies on MessageHistoryAdapter for shared state: chat, app, headers, searchString, the date
 * formatters, inflater, status and ack bitmaps, and click listeners. Every bind reads them and
 * some binds write them.
 */
public class SingleMessageAdapter extends MessageHistoryAdapter {

    /**
     * Per-row values read by bindView live in fields, not locals. Each bind overwrites them before
     * use, and the string fields are set to null when it returns.
     */
    private boolean buzz;
    private short len_total;
    /**
     * Holds the type newView last read; it decides which layout and holder the inflated view gets.
     */
    private MessageType tNew = null;
    /**
     * Holds the type bindView last read; the long if/else chain in bindView dispatches on it.
     */
    private MessageType type_bind = null;
    private MessageMode messagemode;
    /**
     * The raw "status" column value; it goes to MessageStatus.messageStatusFromValue for
     * MessageInfo and to bitmapFromStatus for the tick icon.
     */
    private short messagestatus;
    /**
     * The raw "filestatus" column value, compared directly against FileStatus ordinals in the file
     * and audio branches.
     */
    private short filestatus;
    private String filesize;
    private boolean isYou;
    private String message;
    private String messageid;
    private long time;
    private String filepath;
    private String title;
    private boolean isshowtitle;
    private boolean isunread;

    /**
     * Hands the cursor and autoRequery flag to the parent adapter unchanged; all row work happens
     * later in newView and bindView.
     */
    public SingleMessageAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    /**
     * The cursor must expose every column read in this method. The common columns are read once up
     * front, and each branch reads only its extra columns (filesize, filepath, pid, fileid and so
     * on).
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String reaction = null;
        type_bind = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));
        message = cursor.getString(cursor.getColumnIndex("message"));
        messageid = cursor.getString(cursor.getColumnIndex("messageid"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        // Any non-zero "isyou" counts as true here. Rows with isYou true get the left layouts and
        // the incoming theme in newView.
        isYou = cursor.getShort(cursor.getColumnIndex("isyou")) != 0;
        buzz = cursor.getLong(cursor.getColumnIndex("buzz")) != 0;
        messagemode = MessageMode.fromShortValue(cursor.getShort(cursor.getColumnIndex("mode")));
        isshowtitle = cursor.getShort(cursor.getColumnIndex("showtitle")) != 0;
        isunread = cursor.getShort(cursor.getColumnIndex("isunread")) != 0;
        title = cursor.getString(cursor.getColumnIndex("title"));
        boolean isSecure = cursor.getShort(cursor.getColumnIndex("secure")) != 0;
        // Acknowledge.NONE hides the ack frame in the text branches; any other value shows either
        // a spinner or an ack icon.
        Acknowledge acknowledge = Acknowledge.ackfromValue(cursor.getShort(cursor.getColumnIndex("ack")));
        reaction = cursor.getString(cursor.getColumnIndex("reaction"));


        // format_time is the inherited field that the time labels below use; file and reply
        // branches trim it before display.
        format_time = format.format(time);

        // A null message becomes an empty string so length(), concatenation and append work.
        // Without this, a secure row would render "(SC) null".
        if (message == null) {
            message = "";
        }

        // The first row of the cursor always shows its title, whatever the "showtitle" column
        // says.
        if (cursor.isFirst()) {
            isshowtitle = true;
        }

        // Each bind starts from a new builder. The search branch may replace it with the one
        // Util.highlightbackground returns.
        spn_msg = new SpannableStringBuilder();
        messagestatus = cursor.getShort(cursor.getColumnIndex("status"));
        // The day string for the row; header rows compare it with str_today and str_yesterday, and
        // bubble rows record it in headers.
        str_dformat = dformat.format(time);


        // Date separator row: it shows only the day label, with the inherited background span.
        if (type_bind == MessageType.HEADER) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // position holds the row's "_id", not its list position.
            holder.position = cursor.getLong(cursor.getColumnIndex("_id"));

            // If the formatted day equals str_today, the label becomes TODAY; if it equals
            // str_yesterday, it becomes YESTERDAY; any other day keeps the formatted string as is.
            if (str_dformat.equals(str_today)) {
                str_dformat = TODAY;
            } else if (str_dformat.equals(str_yesterday)) {
                str_dformat = YESTERDAY;
            }
            spn_msg.append(str_dformat);
            // The background span covers the whole label, from 0 to its length after the
            // TODAY/YESTERDAY substitution.
            spn_msg.setSpan(spn_bgclr, 0, str_dformat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textview_message.setText(spn_msg);


            // Empties the builder's text and spans once the label has been handed to the view.
            clearSpans();

        } else if (type_bind == MessageType.MESSAGE_VOICECALL) {

            // Voice-call rows only copy name, text, time and direction into the holder's
            // MessageInfo and let the holder draw itself.
            VoiceCallViewHolder holder = (VoiceCallViewHolder) view.getTag();

            holder.messageInfo.setName(title);
            holder.messageInfo.setMessage(message);
            holder.messageInfo.setTime(time);
            holder.messageInfo.setIsYou(isYou);
            holder.setformatedTime(format_time);

            holder.bind();

        } else if (type_bind == MessageType.MESSAGE_VIDEO_CONFERENCE) {

            // Video-conference rows fill a fuller MessageInfo, including id, status, file id,
            // reactions and read time, before binding.
            VideoConferenceHolder holder = (VideoConferenceHolder) view.getTag();
            MessageInfo messageInfo = holder.messageInfo;

            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setTime(time);
            messageInfo.setIsYou(isYou);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
            messageInfo.setMessageid(messageid);
            messageInfo.setReactions(reaction);
            messageInfo.setReadTime(CursorExtenstionKt.extLongNullValueCheck(cursor, "statusdate"));

            holder.setformatedTime(format_time);

            holder.bind();

            // Runs after bind. For this type, editability is decided by the inherited
            // validateMessageEditable, not by the inline id test the other branches use.
            validateMessageEditable(messageInfo);


        } else if (type_bind == MessageType.SECURE_MESSAGE || type_bind == MessageType.MESSAGE) {

            // Records the row's day string under its cursor position in the inherited headers map.
            // It is the raw formatted day, because the TODAY/YESTERDAY substitution happens only
            // in the header branch.
            headers.put(cursor.getPosition(), str_dformat);

            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
            // The text is reset first, because the message is appended later and a recycled view
            // would otherwise keep the previous row's text.
            holder.txtview_message.setText("");
            if (isYou) {
                if (isunread) {
                    // Unread rows with isYou true get an orange bullet prefix; the message
                    // appended later follows it.
                    holder.txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));
                }
                // isYou rows use the left layout, whose holder has no timeContainer, so the time
                // text view is passed instead.
                changeDirection(holder.txtview_time, holder.txtview_message, message);
            } else {

                // The tick icon is cleared for removed messages, buzz messages and announcement
                // chats; otherwise bitmapFromStatus picks it from the raw status.
                if (messagemode == MessageMode.REMOVED) {
                    holder.imgview_status.setImageBitmap(null);
                } else {
                    if (buzz || type_bind == MessageType.MESSAGE_VOICECALL || chat.getChatType() == ChatType.ANNOUNCEMENT) {
                        holder.imgview_status.setImageBitmap(null);
                    } else {
                        holder.imgview_status.setImageBitmap(bitmapFromStatus(messagestatus));
                    }
                }
                // Right-layout rows pass timeContainer, which only initializeRightMessageLayout
                // assigns.
                changeDirection(holder.timeContainer, holder.txtview_message, message);

            }


            // Secure rows get a "(SC) " prefix, and length_message includes it: for message "hi"
            // the text is "(SC) hi" and length_message is 7, so the spans below cover the prefix
            // too.
            if (isSecure) {
                String secureMessage = "(SC) " + message;
                spn_msg.append(secureMessage);
                length_message = secureMessage.length();
            } else {
                spn_msg.append(message);
                length_message = message.length();
            }

            // Styling priority: removed wins over buzz, and buzz wins over search highlighting.
            // Both removed and buzz get their colour plus italics over the full length.
            if (messagemode == MessageMode.REMOVED) {
                spn_msg.setSpan(holder.msgRemovedColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (buzz) {
                spn_msg.setSpan(holder.msgBuzzColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (searchString.isEmpty()) {
                    spn_msg.setSpan(holder.msgColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // When a search is active, spn_msg is replaced by a builder made from the raw
                    // message. That builder carries no "(SC) " prefix, and the colour span is not
                    // applied.
                    spn_msg = Util.highlightbackground(message, searchString, holder.searchTxtColor, colorBgSearchTxt);
                }
            }


            // NONE hides the whole ack frame. Every other value shows the frame with either a
            // spinner or an icon.
            if (acknowledge == Acknowledge.NONE) {
                holder.ackframe.setVisibility(View.GONE);
            } else {

                holder.ackframe.setVisibility(View.VISIBLE);
                // While app still holds an acknowledge request for this messageid, the spinner
                // runs in place of the icon; otherwise the animation is stopped and the icon
                // returns.
                if (app.isContainsAcknowledgedRequest(messageid)) {
                    holder.circularProgressView.startAnimation();
                    holder.circularProgressView.setVisibility(View.VISIBLE);
                    holder.imgview_ack.setVisibility(View.GONE);
                } else {
                    holder.circularProgressView.stopAnimation();
                    holder.circularProgressView.setVisibility(View.GONE);
                    holder.imgview_ack.setVisibility(View.VISIBLE);
                    // ACKNOWLEDGE shows the "acknowledge" bitmaps and any other non-NONE value
                    // shows the "acknowledged" ones. Left or right is chosen by isYou to match the
                    // layout.
                    if (acknowledge == Acknowledge.ACKNOWLEDGE) {
                        if (isYou) {
                            holder.imgview_ack.setImageBitmap(bmp_acknowledge_left);
                        } else {
                            holder.imgview_ack.setImageBitmap(bmp_acknowledge_right);
                        }

                    } else {
                        if (isYou) {
                            holder.imgview_ack.setImageBitmap(bmp_acknowledged_left);
                        } else {
                            holder.imgview_ack.setImageBitmap(bmp_acknowledged_right);
                        }
                    }
                }
            }


            // Smileys and links are applied to whichever builder spn_msg now refers to, including
            // the search-highlight replacement.
            applySmiles(holder, messagemode, isSecure);
            setLinks(spn_msg);

            // Appended rather than set, so the unread bullet written above stays in front of the
            // message.
            holder.txtview_message.append(spn_msg);
            holder.txtview_time.setText(format_time);


            // Resets the builder's text and spans now that its content has been appended to the
            // view.
            clearSpans();

            MessageInfo messageInfo = holder.messageInfo;

            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.setIsYou(isYou);
            messageInfo.setTime(time);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setAcknowledge(acknowledge);
            messageInfo.setBuzz(buzz);
            messageInfo.setId(holder.position);
            // A row is editable only when it is the chat's current messageInfo, is not isYou and
            // is not a buzz. For example, chat id 42 matched with row _id 42, isYou false and buzz
            // false gives true.
            if (chat.messageInfo.getId() == holder.position && !isYou && !buzz) {
                messageInfo.setIsEditable(true);
            } else {
                messageInfo.setIsEditable(false);
            }
            messageInfo.setMessageid(messageid);
            messageInfo.setIsFile(false);
            messageInfo.setReactions(reaction);
            messageInfo.setReadTime(CursorExtenstionKt.extLongNullValueCheck(cursor, "statusdate"));


            // bind runs last, after every MessageInfo field for this row has been set.
            holder.bind();


        } else if (type_bind == MessageType.MESSAGE_REPLY || type_bind == MessageType.MESSAGE_FORWARD) {

            // Reply and forward rows share MessageReplyViewHolder and this branch; the two differ
            // only in the reply-view tag set below.
            headers.put(cursor.getPosition(), str_dformat);

            MessageReplyViewHolder holder = (MessageReplyViewHolder) view.getTag();
            holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
            // The holder keeps a Message built from the row; bindExtra fills the parent fields
            // (parentMessageId, parentMessage, parentName, parentTime) and the readTime copied
            // into MessageInfo below.
            holder.message = new Message(cursor);
            holder.message.bindExtra(cursor);

            holder.txtview_message.setText("");
            if (isYou) {
                if (isunread) {
                    holder.txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));
                }
            } else {
                // Unlike the plain message branch, the tick icon here ignores buzz and
                // announcement chats; only removed rows clear it, further down.
                holder.imgview_status.setImageBitmap(bitmapFromStatus(messagestatus));
            }

            if (isSecure) {
                String secureMessage = "(SC) " + message;
                spn_msg.append(secureMessage);
                length_message = secureMessage.length();
            } else {
                spn_msg.append(message);
                length_message = message.length();
            }

            if (messagemode == MessageMode.REMOVED) {
                spn_msg.setSpan(holder.msgRemovedColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (buzz) {
                spn_msg.setSpan(holder.msgBuzzColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (searchString.isEmpty()) {
                    spn_msg.setSpan(holder.msgColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spn_msg = Util.highlightbackground(message, searchString, holder.searchTxtColor, colorBgSearchTxt);
                }
            }

            // Removed rows hide the quoted or forwarded preview and, when not isYou, clear the
            // tick icon set just above.
            if (messagemode == MessageMode.REMOVED) {
                if (!isYou) {
                    holder.imgview_status.setImageBitmap(null);
                }
                holder.replyview.setVisibility(View.GONE);

            } else {
                holder.replyview.setVisibility(View.VISIBLE);
            }

            applySmiles(holder, messagemode, isSecure);
            setLinks(spn_msg);

            holder.txtview_message.append(spn_msg);
            // Trimmed before display, unlike the plain message branch, which sets format_time
            // untrimmed.
            holder.txtview_time.setText(format_time.trim());

            // At this point messageInfo still holds values from the row this holder showed before.
            // The bind at the end of the branch repeats the call after they are refreshed.
            holder.bind();

            // Only reply rows tag the preview with their MessageInfo, which is the view
            // onclick_replyview is attached to; forward previews keep whatever tag they had.
            if (type_bind == MessageType.MESSAGE_REPLY) {
                holder.replyview.setTag(holder.messageInfo);
            }

            holder.bindExtraView();

            MessageInfo messageInfo = holder.messageInfo;

            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.setIsYou(isYou);
            messageInfo.setTime(time);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setAcknowledge(acknowledge);
            messageInfo.setId(holder.position);
            // Same editability rule as plain messages but without the buzz test: current chat
            // messageInfo id equals this _id and not isYou.
            if (chat.messageInfo.getId() == holder.position && !isYou) {
                messageInfo.setIsEditable(true);
            } else {
                messageInfo.setIsEditable(false);
            }
            messageInfo.setMessageid(messageid);
            messageInfo.setIsFile(false);
            messageInfo.setpMessageid(holder.message.parentMessageId);
            messageInfo.setpMessage(holder.message.parentMessage);
            messageInfo.setpName(holder.message.parentName);
            messageInfo.setpTime(holder.message.parentTime);
            messageInfo.setReactions(reaction);
            // Read time comes from the Message built from the cursor, not from the "statusdate"
            // column used elsewhere.
            messageInfo.setReadTime(holder.message.readTime);

            holder.bind();

        } else if (type_bind == MessageType.FILE_REPLY) {
            // File-reply rows follow the reply branch, but hide additonalView for removed rows
            // instead of replyview.
            headers.put(cursor.getPosition(), str_dformat);

            FileReplyViewHolder holder = (FileReplyViewHolder) view.getTag();
            holder.position = cursor.getLong(cursor.getColumnIndex("_id"));
            holder.message = new Message(cursor);
            holder.message.bindExtra(cursor);

            holder.txtview_message.setText("");
            if (isYou) {
                if (isunread) {
                    holder.txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));
                }
            } else {
                holder.imageView_status.setImageBitmap(bitmapFromStatus(messagestatus));
            }

            if (isSecure) {
                String secureMessage = "(SC) " + message;
                spn_msg.append(secureMessage);
                length_message = secureMessage.length();
            } else {
                spn_msg.append(message);
                length_message = message.length();
            }

            if (messagemode == MessageMode.REMOVED) {
                // additonalView is the preview that onclick_replyview listens on; it is hidden
                // while the message is removed and shown again otherwise.
                holder.additonalView.setVisibility(View.GONE);
                spn_msg.setSpan(holder.msgRemovedColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                holder.additonalView.setVisibility(View.VISIBLE);
                if (buzz) {
                    spn_msg.setSpan(holder.msgBuzzColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    if (searchString.isEmpty()) {
                        spn_msg.setSpan(holder.msgColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spn_msg = Util.highlightbackground(message, searchString, holder.searchTxtColor, colorBgSearchTxt);
                    }
                }
            }

            applySmiles(holder, messagemode, isSecure);
            setLinks(spn_msg);

            holder.txtview_message.append(spn_msg);
            holder.txtview_time.setText(format_time.trim());

            MessageInfo messageInfo = holder.messageInfo;

            messageInfo.setName(title);
            messageInfo.setMessage(message);
            messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            messageInfo.setIsYou(isYou);
            messageInfo.setTime(time);
            messageInfo.setMessageMode(messagemode);
            messageInfo.setAcknowledge(acknowledge);
            messageInfo.setId(holder.position);
            if (chat.messageInfo.getId() == holder.position && !isYou) {
                messageInfo.setIsEditable(true);
            } else {
                messageInfo.setIsEditable(false);
            }
            messageInfo.setMessageid(messageid);
            messageInfo.setIsFile(false);
            messageInfo.setpMessageid(holder.message.parentMessageId);
            messageInfo.setpMessage(holder.message.parentMessage);
            messageInfo.setpName(holder.message.parentName);
            messageInfo.setpTime(holder.message.parentTime);
            // Reactions come from the Message built from the row, not from the "reaction" column
            // read at the top.
            messageInfo.setReactions(holder.message.reactions);
            messageInfo.setReadTime(holder.message.readTime);

            // bind runs once, after MessageInfo is complete, and bindExtraView follows it.
            holder.bind();

            holder.bindExtraView();

        } else if (type_bind == MessageType.MESSAGE_DRIVE) {
            // Drive, poll and leave-notice rows record their day and let their holders read the
            // cursor themselves.
            headers.put(cursor.getPosition(), str_dformat);
            DriveMessageHolder holder = (DriveMessageHolder) view.getTag();
            holder.bind(cursor);
        } else if (type_bind == MessageType.MESSAGE_POLL) {
            headers.put(cursor.getPosition(), str_dformat);
            PollMessageViewHolder holder = (PollMessageViewHolder) view.getTag();
            holder.bind(cursor);
        } else if (type_bind == MessageType.MESSAGE_NOTIFY_LEAVE) {
            headers.put(cursor.getPosition(), str_dformat);
            NotifyLeaveHolder holder = (NotifyLeaveHolder) view.getTag();
            holder.bind(cursor);
        } else if (type_bind == MessageType.FILE) {
            // Plain file rows: the fileInfo is filled from the row, then the transfer UI is chosen
            // from filestatus.
            headers.put(cursor.getPosition(), str_dformat);
            filesize = cursor.getString(cursor.getColumnIndex("filesize"));
            filestatus = cursor.getShort(cursor.getColumnIndex("filestatus"));
            filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            // new File(null) throws NullPointerException, so a missing path becomes "" before the
            // File is built.
            if (filepath == null) {
                filepath = "";
            }

            FileViewHolder fileViewHolder = (FileViewHolder) view.getTag();
            // fileInfo carries what the holder's transfer and open logic reads: status, file,
            // path, size, row id, message id as hash, and the download flag taken from isYou.
            fileViewHolder.position = cursor.getLong(cursor.getColumnIndex("_id"));
            fileViewHolder.fileInfo.fileStatus = filestatus;
            fileViewHolder.fileInfo.file = new File(filepath);
            fileViewHolder.fileInfo.hash = messageid;
            fileViewHolder.fileInfo.filename = message;
            fileViewHolder.fileInfo.filepath = filepath;
            fileViewHolder.fileInfo.download = isYou;
            fileViewHolder.fileInfo.rowid = fileViewHolder.position;
            fileViewHolder.fileInfo.fileSize = filesize;
            fileViewHolder.fileInfo.date = time;
            fileViewHolder.you = isYou;
            fileViewHolder.fileInfo.setIsYou(isYou);
            fileViewHolder.fileInfo.setName(title);
            // rid comes from the "pid" column; a non-null value also suppresses the tick icon
            // below.
            fileViewHolder.fileInfo.rid = cursor.getString(cursor.getColumnIndex("pid"));
            fileViewHolder.fileInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
            fileViewHolder.fileInfo.forwardhash = cursor.getString(cursor.getColumnIndex("filehash"));
            fileViewHolder.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));
            fileViewHolder.fileInfo.setMessageStatus(MessageStatus.messageStatusFromValue(messagestatus));
            fileViewHolder.fileInfo.setpTime(cursor.getLong(cursor.getColumnIndex("parenttime")));
            fileViewHolder.fileInfo.setMessageMode(messagemode);

            // The holder's own cursor bind runs after fileInfo is filled, and
            // initializefileTransferType runs after that.
            fileViewHolder.bindView(cursor);

            if (chat.messageInfo.getId() == fileViewHolder.position && !isYou) {
                fileViewHolder.fileInfo.setIsEditable(true);
            } else {
                fileViewHolder.fileInfo.setIsEditable(false);
            }

            fileViewHolder.initializefileTransferType();
            fileViewHolder.txtview_time.setText(format_time.trim());
            fileViewHolder.txtview_size.setText(filesize);
            // The tick icon is shown only on not-isYou rows, which use the right layout that has
            // imgview_status. Rows with a pid or in an announcement chat show no icon.
            if (!isYou) {
                if (fileViewHolder.fileInfo.rid != null) {
                    fileViewHolder.imgview_status.setImageBitmap(null);
                } else {
                    if (chat.isAnnouncement()) {
                        fileViewHolder.imgview_status.setImageBitmap(null);
                    } else {
                        fileViewHolder.imgview_status.setImageBitmap(bitmapFromStatus(messagestatus));
                    }
                }
            }
            // filestatus holds a FileStatus ordinal, so reordering that enum would change how
            // stored rows are read.
            if (filestatus == FileStatus.Successful.ordinal()) {

                // A finished transfer whose file exists and is non-empty hides the download
                // container. A missing or zero-length file falls back to active or inactive,
                // depending on whether a download request is pending.
                if (fileViewHolder.fileInfo.file.exists() && fileViewHolder.fileInfo.file.length() != 0) {
                    fileViewHolder.hideDRContainer();
                } else {
                    if (app.isDownloadRequested(messageid)) {
                        fileViewHolder.activate();
                    } else {
                        fileViewHolder.deactivate();
                    }
                }
                // The thumbnail is set in every status branch, from the same filepath.
                setThumbImage(fileViewHolder, filepath);

            } else if (filestatus == FileStatus.Denied.ordinal() || filestatus == FileStatus.RemoteServerNotConnected.ordinal()) {

                // Denied and remote-server-not-connected rows switch to the denied look and are
                // deactivated.
                fileViewHolder.changeToDenied();
                fileViewHolder.deactivate();
                setThumbImage(fileViewHolder, filepath);

            } else if (filestatus == FileStatus.Canceled.ordinal() || filestatus == FileStatus.Local.ordinal()) {
                // Canceled and local rows get the holder's action state.
                fileViewHolder.action();
                setThumbImage(fileViewHolder, filepath);


            } else {

                // Every other status counts as in flight: the row is activated, and the tick icon
                // is cleared for not-isYou rows.
                fileViewHolder.activate();
                setThumbImage(fileViewHolder, filepath);

                if (!isYou) {
                    fileViewHolder.imgview_status.setImageBitmap(null);
                }

                int progress = 0;
                // app.filetransfers is shared with transfer code, so containsKey and get run under
                // its lock and see the same state.
                synchronized (app.filetransfers) {
                    if (app.filetransfers.containsKey(messageid)) {
                        FileTransferMonitor monitor = app.filetransfers.get(messageid);
                        // Points the running transfer monitor at this, possibly recycled, holder
                        // so its progress updates land on the view now showing this message.
                        monitor.setFileViewHolder(fileViewHolder);
                        progress = monitor.getProgress();
                    }
                }
                // Waiting shows an indefinite bar. Other in-flight statuses show the monitor's
                // progress, or 0 when no monitor is registered for this messageid.
                if (filestatus == FileStatus.Waiting.ordinal()) {
                    fileViewHolder.pbar.setIndefinite(true);
                } else {
                    fileViewHolder.pbar.setIndefinite(false);
                    fileViewHolder.pbar.setActualProgress(progress);
                }
            }
        } else if (type_bind == MessageType.AUDIO) {

            // Audio rows mirror the file branch, with a cached player for finished downloads.
            headers.put(cursor.getPosition(), str_dformat);
            filesize = cursor.getString(cursor.getColumnIndex("filesize"));
            filestatus = cursor.getShort(cursor.getColumnIndex("filestatus"));
            filepath = cursor.getString(cursor.getColumnIndex("filepath"));

            AudioViewHolder audioViewHolder = (AudioViewHolder) view.getTag();
            audioViewHolder.position = cursor.getLong(cursor.getColumnIndex("_id"));
            audioViewHolder.fileInfo.file = new File(filepath);
            audioViewHolder.fileInfo.hash = messageid;
            audioViewHolder.fileInfo.filename = message;
            audioViewHolder.fileInfo.filepath = filepath;
            audioViewHolder.fileInfo.download = isYou;
            audioViewHolder.fileInfo.rowid = audioViewHolder.position;
            audioViewHolder.fileInfo.fileSize = filesize;
            audioViewHolder.fileInfo.date = time;
            audioViewHolder.you = isYou;
            audioViewHolder.fileInfo.setIsYou(isYou);
            audioViewHolder.fileInfo.setName(title);
            audioViewHolder.fileInfo.fileStatus = filestatus;
            // The player key is the message time as text: time 12345 gives "12345". Rows with
            // equal times therefore share one cached player.
            audioViewHolder.audioid = time + "";

            // rid, fileid, forward hash and parent key are read the same way as in the file
            // branch.
            audioViewHolder.fileInfo.rid = cursor.getString(cursor.getColumnIndex("pid"));
            audioViewHolder.fileInfo.fileid = cursor.getString(cursor.getColumnIndex("fileid"));
            audioViewHolder.fileInfo.forwardhash = cursor.getString(cursor.getColumnIndex("filehash"));
            audioViewHolder.fileInfo.parentkey = cursor.getString(cursor.getColumnIndex("parentkey"));
            audioViewHolder.fileInfo.setpTime(cursor.getLong(cursor.getColumnIndex("parenttime")));

            // The holder's cursor bind follows the fileInfo fill, and initializefileTransferType
            // follows that.
            audioViewHolder.bindView(cursor);

            audioViewHolder.initializefileTransferType();

            audioViewHolder.txtview_time.setText(format_time.trim());
            audioViewHolder.txtview_size.setText(filesize);


            // Same editability rule as file rows: current chat messageInfo id equals this _id and
            // not isYou.
            if (chat.messageInfo.getId() == audioViewHolder.position && !isYou) {
                audioViewHolder.fileInfo.setIsEditable(true);
            } else {
                audioViewHolder.fileInfo.setIsEditable(false);
            }
            // Only not-isYou rows touch imageView_status, and newView gives those rows the right
            // audio layout, the only one that assigns it.
            if (!isYou) {
                if (audioViewHolder.fileInfo.rid != null) {
                    audioViewHolder.imageView_status.setImageBitmap(null);
                } else {
                    audioViewHolder.imageView_status.setImageBitmap(bitmapFromStatus(messagestatus));
                }
            }
            // The bubble is refreshed before the status branches switch the action and progress
            // views.
            audioViewHolder.updateBubble();

            // A finished transfer with a non-empty file shows the play control and links a player;
            // otherwise the pending-request check picks active or inactive, as for files.
            if (filestatus == FileStatus.Successful.ordinal()) {

                if (audioViewHolder.fileInfo.file.exists() && audioViewHolder.fileInfo.file.length() != 0) {
                    audioViewHolder.showAudioAction();
                    SCAudioPlayer sc_player = null;
                    // Reuses the player cached in app.file_audios under audioid, or creates one
                    // for this path and row and caches it. Playback state therefore outlives view
                    // recycling.
                    if (app.file_audios.containsKey(audioViewHolder.audioid)) {

                        sc_player = (SCAudioPlayer) app.file_audios.get(audioViewHolder.audioid);
                    } else {
                        sc_player = new SCAudioPlayer(app, filepath, audioViewHolder.position, audioViewHolder.audioid);
                        app.file_audios.put(audioViewHolder.audioid, sc_player);
                    }
                    // Re-targets the player at the holder now showing this row.
                    sc_player.setAudioViewHolder(audioViewHolder);
                } else {
                    if (app.isDownloadRequested(messageid)) {
                        audioViewHolder.activate();
                    } else {
                        audioViewHolder.deactivate();
                    }
                }
            } else if (filestatus == FileStatus.Denied.ordinal() || filestatus == FileStatus.RemoteServerNotConnected.ordinal()) {

                // Audio denial only deactivates the row; unlike files, there is no denied look.
                audioViewHolder.deactivate();

            } else if (filestatus == FileStatus.Canceled.ordinal() || filestatus == FileStatus.Local.ordinal()) {
                audioViewHolder.action();
            } else {

                // In-flight audio is handled as in-flight files: activate the row, clear the tick
                // for not-isYou rows, attach the monitor and show progress.
                audioViewHolder.activate();

                if (!isYou) {
                    audioViewHolder.imageView_status.setImageBitmap(null);
                }

                int progress = 0;

                // The same lock as in the file branch guards the lookup of the shared transfer
                // map.
                synchronized (app.filetransfers) {
                    if (app.filetransfers.containsKey(messageid)) {
                        FileTransferMonitor monitor = app.filetransfers.get(messageid);
                        monitor.setFileViewHolder(audioViewHolder);
                        progress = monitor.getProgress();
                    }
                }
                // Waiting shows an indefinite bar; other statuses show the monitor's progress, or
                // 0 with no monitor.
                if (filestatus == FileStatus.Waiting.ordinal()) {
                    audioViewHolder.pbar.setIndefinite(true);
                } else {
                    audioViewHolder.pbar.setIndefinite(false);
                    audioViewHolder.pbar.setActualProgress(progress);
                }

            }

        }
        // Runs for every row type, including types no branch above handled.
        replyMessageHighlight(view, cursor.getPosition());
        // Drops this row's strings and builder so the fields hold nothing between binds. The next
        // bind reassigns each one before use.
        str_dformat = null;
        message = null;
        messageid = null;
        title = null;
        spn_msg = null;
    }

    /**
     * Maps the raw "messagetype" value and the direction to a slot 0 to 21. Raw 3 is first folded
     * into 0, and raw 4 into 3. Raw 0 and 3 with isyou 1 give 4, otherwise 0. Raw 1 gives 5 or 1,
     * and raw 4 gives 6 or 3. Raw 7 gives 11 for isyou 1 and 12 otherwise. Raw 2 passes through
     * unchanged.
     */
    private short getItemViewType(Cursor cursor) {
        int type = cursor.getShort(cursor.getColumnIndex("messagetype"));
        if (type == 3) {
            type = 0;
        } else if (type == 4) {
            type = 3;
        }
        // you is true only when the column is exactly 1, a stricter test than the non-zero check
        // in bindView.
        boolean you = cursor.getShort(cursor.getColumnIndex("isyou")) == 1 ? true : false;
        // Incoming and outgoing rows of a message type get separate view types
        if (type == 0) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                type = 4;
            }
        } else if (type == 1) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                type = 5;
            } else {
                type = 1;
            }
        } else if (type == 3) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                type = 6;
            } else {
                type = 3;
            }
        } else if (type == 5) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                type = 8;
            } else {
                type = 7;
            }
        } else if (type == 6) {
            if (you) {
                type = 10;
            } else {
                type = 9;
            }
        } else if (type == 7) {
            if (you) {
                type = 11;
            } else {
                type = 12;
            }
        } else if (type == 8) {
            if (you) {
                type = 13;
            } else {
                type = 14;
            }
        } else if (type == 9) {
            if (you) {
                type = 15;
            } else {
                type = 16;
            }
        } else if (type == 10) {
            if (you) {
                type = 17;
            } else {
                type = 18;
            }
        } else if (type == 11) {
            if (you) {
                type = 19;
            } else {
                type = 20;
            }
        } else if (type == MessageType.MESSAGE_NOTIFY_LEAVE.getvalue()) {
            type = 21;
        }

        // The result must stay below getViewTypeCount, or the list cannot recycle views by type.
        return (short) type;
    }

    /**
     * getItem is cast to Cursor and passed to the private overload, which reads the type and
     * direction columns of that row.
     */
    @Override
    public int getItemViewType(int position) {
        return getItemViewType((Cursor) getItem(position));
    }


    /**
     * The holder attached here has to be the class bindView casts to for the same type and
     * direction. Types not listed get null.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        tNew = MessageType.fromValue(cursor.getShort(cursor.getColumnIndex("messagetype")));

        if (tNew == MessageType.MESSAGE || tNew == MessageType.SECURE_MESSAGE) {

            View view;

            // Plain and secure messages with isyou 0 get the right layout, and any other value
            // gets the left one.
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 0) {
                view = inflater.inflate(R.layout.rightmessageview, parent, false);
                // The holder is built from the inflated view and stored as its tag inside the
                // initialize method.
                initializeRightMessageLayout(view, tNew);
            } else {

                view = inflater.inflate(R.layout.leftmessageview, parent, false);
                initializeLeftMessageLayout(view, tNew);
            }

            return view;

        } else if (tNew == MessageType.AUDIO) {

            // For audio, file, reply, file-reply, forward, meeting, drive and poll rows, isyou 1
            // picks the left layout and anything else picks the right one.
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {

                View view = inflater.inflate(R.layout.file_audio_left, parent, false);
                initializeLeftAudioLayout(view);
                return view;

            } else {
                View view = inflater.inflate(R.layout.file_audio_right, parent, false);
                initializeRightAudioLayout(view);
                return view;

            }
        } else if (tNew == MessageType.FILE) {

            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {

                View view = inflater.inflate(R.layout.file_image_left, parent, false);
                initializeLeftFileLayout(view);
                return view;

            } else {
                View view = inflater.inflate(R.layout.file_image_right, parent, false);
                initializeRightFileLayout(view);
                return view;

            }
        } else if (tNew == MessageType.HEADER) {
            // Header rows need only their label, so their holder is built here rather than in a
            // helper.
            ViewHolder holder = new ViewHolder();

            View view = inflater.inflate(R.layout.header, parent, false);
            holder.textview_message = view.findViewById(R.id.header_txtview);
            view.setTag(holder);

            return view;


        } else if (tNew == MessageType.MESSAGE_REPLY) {

            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                View view = inflater.inflate(R.layout.leftreplymessageview, parent, false);
                initializeLeftMessageReplyLayout(view);
                return view;

            } else {
                View view = inflater.inflate(R.layout.rightreplymessageview, parent, false);
                initializeRightMessageReplyLayout(view);
                return view;

            }
        } else if (tNew == MessageType.FILE_REPLY) {
            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                View view = inflater.inflate(R.layout.leftfilereplyview, parent, false);
                initializeLeftFileReplyLayout(view);
                return view;
            } else {
                View view = inflater.inflate(R.layout.rightfilereplyview, parent, false);
                initializeRightFileReplyLayout(view);
                return view;
            }


        } else if (tNew == MessageType.MESSAGE_FORWARD) {

            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                View view = inflater.inflate(R.layout.leftforwardmessageview, parent, false);
                initializeLeftForwardMessageLayout(view);
                return view;

            } else {
                View view = inflater.inflate(R.layout.rightforwardmessageview, parent, false);
                initializeRightForwardMessageLayout(view);
                return view;

            }
        } else if (tNew == MessageType.MESSAGE_VOICECALL) {

            // Voice calls have a single layout for both directions.
            View view = inflater.inflate(R.layout.voicecallview, parent, false);
            initalizeVoiceCallView(view);
            return view;
        } else if (tNew == MessageType.MESSAGE_VIDEO_CONFERENCE) {

            View view;

            if (cursor.getShort(cursor.getColumnIndex("isyou"))==1) {
                /* Left Side */
                view = inflater.inflate(R.layout.layout_meeting_left, parent, false);
                // The holder is created only to apply the incoming theme; bindView later reads a
                // VideoConferenceHolder back through view.getTag().
                new SingleMessageVideoConference(view).setupInComingChatTheme();
            } else {
                /* Right Side */
                view = inflater.inflate(R.layout.layout_meeting_right, parent, false);
                new SingleMessageVideoConference(view).setupOutgoingChatTheme();
            }
            return view;

        } else if (tNew == MessageType.MESSAGE_DRIVE) {

            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                View view = inflater.inflate(R.layout.layout_drive_left, parent, false);
                // The new holder is not kept here; bindView finds it only through view.getTag().
                new MessageHistoryAdapter.DriveMessageHolder(view, true);
                return view;
            } else {
                View view = inflater.inflate(R.layout.layout_drive_right, parent, false);
                new MessageHistoryAdapter.DriveMessageHolder(view, false);
                return view;
            }

        } else if (tNew == MessageType.MESSAGE_POLL) {

            if (cursor.getShort(cursor.getColumnIndex("isyou")) == 1) {
                View view = inflater.inflate(R.layout.layout_message_poll_left, parent, false);
                new PollMessageViewHolder(view, true);
                return view;
            } else {
                View view = inflater.inflate(R.layout.layout_message_poll, parent, false);
                new PollMessageViewHolder(view, false);
                return view;
            }

        } else if (tNew == MessageType.MESSAGE_NOTIFY_LEAVE) {

            // Leave notices have one layout for both directions, matching their single view-type
            // slot.
            View view = inflater.inflate(R.layout.layout_message_notfiy_leave, parent, false);
            new NotifyLeaveHolder(view);
            return view;

        }
        // Unlisted message types produce no view.
        return null;
    }


    /**
     * Empties both the text and the spans of the shared builder so it carries nothing into the
     * next use.
     */
    private void clearSpans() {
        spn_msg.clear();
        spn_msg.clearSpans();
    }

    /**
     * Left (isYou) text bubble: no tick icon or time container is looked up, because bindView
     * touches them only for right-layout rows.
     */
    private void initializeLeftMessageLayout(View view, MessageType type) {

        MessageViewHolder holder = new MessageViewHolder();

        holder.txtview_message = view.findViewById(R.id.leftmessageview_message);
        holder.txtview_time = view.findViewById(R.id.leftmessageview_time);
        holder.ackframe = view.findViewById(R.id.leftmessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.leftmessageview_ack);
        holder.circularProgressView = view.findViewById(R.id.leftmessageview_cbar);
        holder.view_bubble = view.findViewById(R.id.leftmessageview_bubble);

        // Secure messages are recorded as MESSAGE in MessageInfo; only the "(SC) " prefix in
        // bindView marks them.
        MessageType mtype = (type == MessageType.SECURE_MESSAGE) ? MessageType.MESSAGE : type;

        holder.messageInfo = new MessageInfo(mtype);
        // The ack icon carries its holder as tag and uses onclick_ack as its click listener.
        holder.imgview_ack.setTag(holder);
        holder.imgview_ack.setOnClickListener(onclick_ack);
        holder.setMessageLongClick(view);

        view.setTag(holder);
        // The theme is applied after the holder is fully wired and set as the tag.
        holder.setupInComingChatTheme();
    }

    /**
     * Right text bubble: it also looks up the tick icon and the time container that bindView uses
     * for rows that are not isYou.
     */
    private void initializeRightMessageLayout(View view, MessageType type) {

        MessageViewHolder holder = new MessageViewHolder();

        holder.txtview_message = view.findViewById(R.id.rightmessageview_mesage);
        holder.txtview_time = view.findViewById(R.id.rightmessageview_time);
        holder.imgview_status = view.findViewById(R.id.rightmessageview_status);
        holder.ackframe = view.findViewById(R.id.rightmessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.rightmessageview_ack);
        holder.circularProgressView = view.findViewById(R.id.rightmessageview_cbar);
        holder.timeContainer = view.findViewById(R.id.rightmessageview_timecontainer);
        holder.view_bubble = view.findViewById(R.id.rightmessageview_bubble);

        MessageType mtype = (type == MessageType.SECURE_MESSAGE) ? MessageType.MESSAGE : type;

        holder.messageInfo = new MessageInfo(mtype);
        holder.imgview_ack.setTag(holder);
        // Long-press handling is attached to the whole row view, not just the text.
        holder.setMessageLongClick(view);

        view.setTag(holder);
        holder.setupOutgoingChatTheme();
    }

    /**
     * Left file bubble: view_balloon and layout_bubble both point at the same balloon view.
     */
    private void initializeLeftFileLayout(View view) {

        FileViewHolder holder = new FileViewHolder();

        holder.viewType = ViewType.LEFT;
        holder.layoutRoot = view.findViewById(R.id.file_image_left_root);
        holder.view_balloon = view.findViewById(R.id.file_image_left_balloon);
        holder.layout_bubble = view.findViewById(R.id.file_image_left_balloon);
        holder.imgview_thumb = view.findViewById(R.id.file_image_left_thumb);
        holder.txtview_time = view.findViewById(R.id.file_image_left_time);
        holder.container = view.findViewById(R.id.file_image_left_container);
        holder.txtview_drtext = view.findViewById(R.id.file_image_left_drtext);
        holder.pbar = view.findViewById(R.id.file_image_left_pbar);
        holder.imgview_cross = view.findViewById(R.id.file_image_left_cross);
        holder.txtview_size = view.findViewById(R.id.file_image_left_size);
        holder.txtview_description = view.findViewById(R.id.file_image_left_description);
        // The download text and progress bar send clicks to the holder itself.
        holder.txtview_drtext.setOnClickListener(holder);
        holder.pbar.setOnClickListener(holder);

        // A keyed tag under R.id.id_3 lets the thumbnail reach its holder without disturbing the
        // view's default tag.
        holder.imgview_thumb.setTag(R.id.id_3, holder);

        // initialize runs after every view field is assigned.
        holder.initialize(view);
        view.setTag(holder);
        holder.setupInComingChatTheme();
    }

    /**
     * Right file bubble: like the left one, plus the tick icon used for rows that are not isYou.
     */
    private void initializeRightFileLayout(View view) {

        FileViewHolder holder = new FileViewHolder();

        holder.viewType = ViewType.RIGHT;
        holder.layoutRoot = view.findViewById(R.id.file_image_right_root);
        holder.imgview_thumb = view.findViewById(R.id.file_image_right_thumb);
        holder.pbar = view.findViewById(R.id.file_image_right_pbar);
        holder.txtview_time = view.findViewById(R.id.file_image_right_time);
        holder.imgview_status = view.findViewById(R.id.file_image_right_status);
        holder.imgview_cross = view.findViewById(R.id.file_image_right_cross);
        holder.txtview_drtext = view.findViewById(R.id.file_image_right_drtext);
        holder.container = view.findViewById(R.id.file_image_right_drcontainer);
        holder.txtview_size = view.findViewById(R.id.file_image_right_size);
        holder.view_balloon = view.findViewById(R.id.file_image_right_balloon);
        holder.layout_bubble = view.findViewById(R.id.file_image_right_balloon);
        holder.txtview_description = view.findViewById(R.id.file_image_right_description);
        holder.txtview_drtext.setOnClickListener(holder);
        holder.pbar.setOnClickListener(holder);

        holder.imgview_thumb.setTag(R.id.id_3, holder);

        holder.initialize(view);

        view.setTag(holder);
        holder.setupOutgoingChatTheme();
    }

    /**
     * Right audio bubble: the play action, progress bar and transfer action all send clicks to the
     * holder.
     */
    private void initializeRightAudioLayout(View view) {
        AudioViewHolder holder = new AudioViewHolder(ViewType.RIGHT);

        holder.view_balloon = view.findViewById(R.id.file_audio_right_balloon);
        holder.layout_bubble = view.findViewById(R.id.file_audio_right_balloon);
        holder.layoutRoot = view.findViewById(R.id.file_audio_right_root);
        holder.imageview_audioaction = view.findViewById(R.id.file_audio_right_audioaction);
        holder.seekBar = view.findViewById(R.id.file_audio_right_sbar);
        holder.pbar = view.findViewById(R.id.file_audio_right_pbar);
        holder.imageView_transferaction = view.findViewById(R.id.file_audio_right_transferaction);
        holder.imageView_status = view.findViewById(R.id.file_audio_right_status);
        holder.txtview_time = view.findViewById(R.id.file_audio_right_time);
        holder.txtview_start = view.findViewById(R.id.file_audio_right_start);
        holder.txtview_duration = view.findViewById(R.id.file_audio_right_duration);
        holder.txtview_size = view.findViewById(R.id.file_audio_right_size);
        holder.imageview_cross = view.findViewById(R.id.file_audio_right_cross);
        holder.txtview_description = view.findViewById(R.id.file_audio_right_description);
        holder.imageview_audioaction.setOnClickListener(holder);
        holder.pbar.setOnClickListener(holder);
        holder.imageView_transferaction.setOnClickListener(holder);


        view.setTag(holder);
        // The listener returns false, so a long press on the seek bar is not consumed here.
        holder.seekBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // initialize runs after the tag is set and all views are assigned; the theme is applied
        // last.
        holder.initialize(view);
        holder.setupOutgoingChatTheme();
    }

    /**
     * Left audio bubble: no status icon is looked up, since bindView touches imageView_status only
     * for not-isYou rows.
     */
    private void initializeLeftAudioLayout(View view) {
        AudioViewHolder holder = new AudioViewHolder(ViewType.LEFT);

        holder.view_balloon = view.findViewById(R.id.file_audio_left_balloon);
        holder.layout_bubble = view.findViewById(R.id.file_audio_left_balloon);
        holder.layoutRoot = view.findViewById(R.id.file_audio_left_root);
        holder.imageview_audioaction = view.findViewById(R.id.file_audio_left_audioaction);
        holder.seekBar = view.findViewById(R.id.file_audio_left_sbar);
        holder.pbar = view.findViewById(R.id.file_audio_left_pbar);
        holder.imageView_transferaction = view.findViewById(R.id.file_audio_left_transferaction);
        holder.txtview_time = view.findViewById(R.id.file_audio_left_time);
        holder.txtview_start = view.findViewById(R.id.file_audio_left_start);
        holder.txtview_duration = view.findViewById(R.id.file_audio_left_duration);
        holder.txtview_size = view.findViewById(R.id.file_audio_left_size);
        holder.imageview_cross = view.findViewById(R.id.file_audio_left_cross);
        holder.txtview_description = view.findViewById(R.id.file_audio_left_description);
        holder.imageview_audioaction.setOnClickListener(holder);
        holder.pbar.setOnClickListener(holder);
        holder.imageView_transferaction.setOnClickListener(holder);


        view.setTag(holder);
        holder.seekBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        holder.initialize(view);
        holder.setupInComingChatTheme();
    }

    /**
     * Left reply bubble: txtview_p* fields show the quoted parent, and txtview_message shows the
     * reply text.
     */
    private void initializeLeftMessageReplyLayout(View view) {

        MessageReplyViewHolder holder = new MessageReplyViewHolder();

        // The MessageInfo type is fixed at creation, so a forward row must never be given this
        // holder.
        holder.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);

        holder.view_bubble = view.findViewById(R.id.leftreplymessageview_bubble);
        holder.replyview = view.findViewById(R.id.leftreplymessageview_replyview);
        holder.txtview_message = view.findViewById(R.id.leftreplymessageview_replymessage);
        holder.txtview_time = view.findViewById(R.id.leftreplymessageview_replytime);
        holder.txtview_pmessage = view.findViewById(R.id.leftreplymessageview_message);
        holder.txtview_pname = view.findViewById(R.id.leftreplymessageview_name);
        holder.txtview_ptime = view.findViewById(R.id.leftreplymessageview_time);
        holder.ackframe = view.findViewById(R.id.leftreplymessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.leftreplymessageview_ack);
        holder.circularProgressView = view.findViewById(R.id.leftreplymessageview_cbar);

        holder.setMessageLongClick(view);
        // Clicks on the quoted preview go to onclick_replyview; bindView tags the preview with the
        // row's MessageInfo for reply rows.
        holder.replyview.setOnClickListener(onclick_replyview);
        holder.imgview_ack.setTag(holder);
        holder.imgview_ack.setOnClickListener(onclick_ack);
        view.setTag(holder);

        holder.setupInComingChatTheme();

    }

    /**
     * Right reply bubble: like the left one, plus the tick icon.
     */
    private void initializeRightMessageReplyLayout(View view) {

        MessageReplyViewHolder holder = new MessageReplyViewHolder();

        holder.messageInfo = new MessageInfo(MessageType.MESSAGE_REPLY);
        holder.replyview = view.findViewById(R.id.rightreplymessageview_replyview);
        holder.view_bubble = view.findViewById(R.id.rightreplymessageview_bubble);
        holder.txtview_message = view.findViewById(R.id.rightreplymessageview_replymessage);
        holder.txtview_time = view.findViewById(R.id.rightreplymessageview_replytime);
        holder.imgview_status = view.findViewById(R.id.rightreplymessageview_replystatus);
        holder.txtview_pmessage = view.findViewById(R.id.rightreplymessageview_message);
        holder.txtview_pname = view.findViewById(R.id.rightreplymessageview_name);
        holder.txtview_ptime = view.findViewById(R.id.rightreplymessageview_time);
        holder.ackframe = view.findViewById(R.id.rightreplymessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.rightreplymessageview_ack);
        holder.circularProgressView = view.findViewById(R.id.rightreplymessageview_cbar);
        holder.setMessageLongClick(view);
        holder.replyview.setOnClickListener(onclick_replyview);

        view.setTag(holder);
        holder.imgview_ack.setTag(holder);

        holder.setupOutgoingChatTheme();

    }

    /**
     * Left file reply: additonalView is the quoted preview and receives onclick_replyview.
     */
    private void initializeLeftFileReplyLayout(View view) {

        FileReplyViewHolder holder = new FileReplyViewHolder();

        holder.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
        holder.view_bubble = view.findViewById(R.id.leftfilereplyview_bubble);
        holder.additonalView = view.findViewById(R.id.leftfilereplyview_replyview);
        holder.additonalView.setOnClickListener(onclick_replyview);
        holder.txtview_message = view.findViewById(R.id.leftfilereplyview_replymessage);
        holder.setMessageLongClick(view);
        holder.txtview_time = view.findViewById(R.id.leftfilereplyview_replytime);
        holder.txtview_pmessage = view.findViewById(R.id.leftfilereplyview_message);
        holder.txtview_pname = view.findViewById(R.id.leftfilereplyview_name);
        holder.txtview_ptime = view.findViewById(R.id.leftfilereplyview_time);
        holder.imageView_thumb = view.findViewById(R.id.leftfilereplyview_thumb);
        holder.ackframe = view.findViewById(R.id.leftfilereplyview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.leftfilereplyview_ack);
        holder.circularProgressView = view.findViewById(R.id.leftfilereplyview_cbar);

        holder.imgview_ack.setTag(holder);
        holder.imgview_ack.setOnClickListener(onclick_ack);
        view.setTag(holder);
        holder.setupInComingChatTheme();
    }

    /**
     * Right file reply: like the left one, plus the status icon that bindView sets for rows that
     * are not isYou.
     */
    private void initializeRightFileReplyLayout(View view) {

        FileReplyViewHolder holder = new FileReplyViewHolder();

        holder.messageInfo = new MessageInfo(MessageType.FILE_REPLY);
        holder.view_bubble = view.findViewById(R.id.rightfilereplyview_bubble);
        holder.additonalView = view.findViewById(R.id.rightfilereplyview_replyview);
        holder.additonalView.setOnClickListener(onclick_replyview);
        holder.txtview_message = view.findViewById(R.id.rightfilereplyview_replymessage);
        holder.setMessageLongClick(view);
        holder.txtview_time = view.findViewById(R.id.rightfilereplyview_replytime);
        holder.imageView_status = view.findViewById(R.id.rightfilereplyview_replystatus);
        holder.txtview_pmessage = view.findViewById(R.id.rightfilereplyview_message);
        holder.txtview_pname = view.findViewById(R.id.rightfilereplyview_name);
        holder.txtview_ptime = view.findViewById(R.id.rightfilereplyview_time);
        holder.imageView_thumb = view.findViewById(R.id.rightfilereplyview_thumb);
        holder.ackframe = view.findViewById(R.id.rightfilereplyview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.rightfilereplyview_ack);
        holder.circularProgressView = view.findViewById(R.id.rightfilereplyview_cbar);

        view.setTag(holder);
        holder.setupOutgoingChatTheme();
    }

    /**
     * Forward rows reuse MessageReplyViewHolder with type MESSAGE_FORWARD. Here replyview is the
     * forwarded-message preview, with no reply click listener.
     */
    private void initializeLeftForwardMessageLayout(View view) {

        MessageReplyViewHolder holder = new MessageReplyViewHolder();

        holder.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);
        holder.view_bubble = view.findViewById(R.id.leftforwardmessageview_bubble);
        holder.replyview = view.findViewById(R.id.leftforwardmessageview_forwardview);
        holder.imgViewDrive = view.findViewById(R.id.leftforwardmessageview_imgview_drive);
        holder.txtview_message = view.findViewById(R.id.leftforwardmessageview_message);
        holder.txtview_time = view.findViewById(R.id.leftforwardmessageview_time);
        holder.txtview_pmessage = view.findViewById(R.id.leftforwardmessageview_fwmessage);
        holder.txtview_pname = view.findViewById(R.id.leftforwardmessageview_fwname);
        holder.txtview_ptime = view.findViewById(R.id.leftforwardmessageview_fwdate);
        holder.ackframe = view.findViewById(R.id.leftforwardmessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.leftforwardmessageview_ack);
        holder.circularProgressView = view.findViewById(R.id.leftforwardmessageview_cbar);

        holder.imgview_ack.setTag(holder);
        holder.imgview_ack.setOnClickListener(onclick_ack);
        holder.setMessageLongClick(view);

        view.setTag(holder);
        holder.setupInComingChatTheme();
    }

    /**
     * Right forward bubble: like the left one, plus the tick icon; its forwarded time comes from
     * the fwtime view.
     */
    private void initializeRightForwardMessageLayout(View view) {

        MessageReplyViewHolder holder = new MessageReplyViewHolder();

        holder.messageInfo = new MessageInfo(MessageType.MESSAGE_FORWARD);
        holder.view_bubble = view.findViewById(R.id.rightforwardmessageview_bubble);
        holder.replyview = view.findViewById(R.id.rightforwardmessageview_forwardview);
        holder.imgViewDrive = view.findViewById(R.id.rightforwardmessageview_imgview_drive);
        holder.txtview_message = view.findViewById(R.id.rightforwardmessageview_message);
        holder.txtview_time = view.findViewById(R.id.rightforwardmessageview_time);
        holder.imgview_status = view.findViewById(R.id.rightforwardmessageview_status);
        holder.txtview_pmessage = view.findViewById(R.id.rightforwardmessageview_fwmessage);
        holder.txtview_pname = view.findViewById(R.id.rightforwardmessageview_fwname);
        holder.txtview_ptime = view.findViewById(R.id.rightforwardmessageview_fwtime);
        holder.ackframe = view.findViewById(R.id.rightforwardmessageview_ackframe);
        holder.imgview_ack = view.findViewById(R.id.rightforwardmessageview_ack);
        holder.circularProgressView = view.findViewById(R.id.rightforwardmessageview_cbar);

        holder.imgview_ack.setTag(holder);
        holder.imgview_ack.setOnClickListener(onclick_ack);
        holder.setMessageLongClick(view);

        view.setTag(holder);
        holder.setupOutgoingChatTheme();
    }

    /**
     * The holder is not kept here; bindView reads it back through view.getTag().
     */
    private void initalizeVoiceCallView(View view) {
        new VoiceCallViewHolder(view);
    }


    /**
     * 22 covers slots 0 to 21 from getItemViewType. Raising the highest slot requires raising this
     * count.
     */
    @Override
    public int getViewTypeCount() {
        return 22;
    }

    /**
     * Holder for date header rows only.
     */
    private static class ViewHolder {
        /**
         * Set from the row's "_id" column in bindView.
         */
        public long position = 0;
        protected TextView textview_message;
    }

    /**
     * Exists so newView can build a VideoConferenceHolder on a view and apply either theme; it
     * adds no behaviour of its own.
     */
    private class SingleMessageVideoConference extends VideoConferenceHolder {

        public SingleMessageVideoConference(View view) {
            super(view);
        }
    }
}
