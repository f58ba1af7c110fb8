/*
 * Renders a chat's message history from a database cursor as list rows: text, reply, file, audio,
 * drive, poll, voice-call and video-conference rows, with pinned date headers. The constructor
 * builds the shared resources once (spans, date formats, layout params, status and acknowledgment
 * bitmaps, the chat theme), and the view-holder classes read them while binding a cursor row. A
 * holder copies the row into a MessageInfo or FileInfo, applies the incoming or outgoing theme,
 * and then calls its bind() to refresh the selection overlay and reactions. Touches go through
 * SwipeTouchListener, which turns a tap into selection, a long press into onLongClick and a
 * rightward drag into a reply. Holders share mutable adapter state: spn_msg, datainfo_highlighted,
 * selectionEnabled, map_selected and replymessage_parent_position. setChat and msgCallback must be
 * set before rows are bound or touched, because both are dereferenced without null checks.
 */
package adapters;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.CursorAdapter;

import appearance.ChatTheme;

import audio.AudioMessage;
import audio.AudioPlayer;
import audio.SCAudioPlayer;

import callbacks.FragmentChatCallback;

import chats.Acknowledge;
import chats.Chat;
import chats.DataInfo;
import chats.FileInfo;
import chats.FileStatus;
import chats.MessageInfo;
import chats.MessageMode;
import chats.MessageStatus;
import chats.MessageType;

import circularprogressview.CircularProgressView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.privalia.outputdrive.general.OutputDrive;
import com.privalia.outputdrive.model.DriveFile;
import com.privalia.outputtaskkotlinlib.util.CursorExtenstionKt;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.FileUtil;

import database.messengermodel.Message;

import emotion.People;

import general.ClickableMovementMethod;
import general.EditMessageListener;
import general.FileType;
import general.Media;
import general.RTLUtils;
import general.UserFormatUtils;
import general.Util;
import general.ViewType;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import manager.DownloadManager;

import model.Poll;
import model.PollVote;

import tallario.VoiceChat;

import privalia.outputmessenger.ActivityGifPlayer;
import privalia.outputmessenger.ActivityPhotoViewer;
import privalia.outputmessenger.ActivityPollVotes;
import privalia.outputmessenger.ActivityVideoPlayer;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import thumbnail.Thumbnail;

import userinterface.PinnedHeaderListView;
import userinterface.PollOptionView;
import userinterface.reaction.EmojiView;
import userinterface.reaction.ReactionInputView;

import xmpp.DriveFileDownloadHandler;
import xmpp.DriveFileMessengerHandler;
import xmpp.filetransfer.FileTransferMonitor;
import xmpp.filetransfer.IncomingFileTransferMonitor;

/**
 * The adapter is its own click and long-click listener for the label and thumbnail views passed to
 * it. As the pinned-header source it answers from the headers map, which maps a list position to
 * the date string shown above that row.
 */
public abstract class MessageHistoryAdapter extends CursorAdapter implements View.OnClickListener,View.OnLongClickListener, PinnedHeaderListView.PinnedHeaderAdapter
{
	private final int INVALID = -1;
	private final String txtDrive = "Drive";
	protected MyApplication app = null;
	protected Context context = null;
	protected LayoutInflater inflater = null;
	protected EditMessageListener listener = null;
	protected Resources resources = null;
	protected Intent intent = null;
	protected Toast toast = null;
	protected Matcher matcher = null;
	/**
	 * One scratch builder is reused for every row. Holder bind methods append the row text to it
	 * and hand it to a TextView, so whatever it holds on entry becomes part of that row's text.
	 */
	protected SpannableStringBuilder spn_msg = null;
	protected Animation animation = null;
	protected Chat chat = null;
	/**
	 * Length of the text most recently appended to spn_msg during a bind, used as the end index of
	 * the colour and italic spans set over that text.
	 */
	protected int length_message = 0;
	/**
	 * The three marker patterns are compiled in the constructor with Pattern.quote, so the marker
	 * characters match as literal text and never as regex syntax.
	 */
	protected Pattern SYMBOL_EDIT_PATTERN = null;
	protected Pattern SYMBOL_SECURE_PATTERN = null;
	protected Pattern SYMBOL_DELETE_PATTERN = null;
	protected Bitmap bmp_thump = null;
	protected UserFormatUtils userformat = null;
	protected RelativeLayout.LayoutParams alignLeftParams_file = null;
	protected RelativeLayout.LayoutParams alignRightParams_file = null;
	protected RelativeLayout.LayoutParams params_download = null;
	protected RelativeLayout.LayoutParams params_upload = null;
	/**
	 * When non-empty, DriveMessageHolder highlights this text in the message instead of applying
	 * the plain message colour.
	 */
	protected String searchString = "";
	protected short start_pos;
	/**
	 * List position of a replied-to message that is waiting to be flashed once it scrolls into
	 * view. -1 means nothing is pending.
	 */
	private int replymessage_parent_position = -1;
	protected ChatTheme chatTheme = null;
	private  Bitmap bmp_download = null;
	private Bitmap bmp_upload = null;
	protected Bitmap bmp_local = null;
	protected Bitmap bmp_deliveredToserver = null;
	protected Bitmap bmp_delivered = null;
	protected Bitmap bmp_displayed = null;
	/**
	 * Insertion-ordered map from list position to the header date string (in dformat style).
	 * getPinnedHeaderState and configurePinnedHeader read it, and clearHeaders empties it.
	 */
	protected LinkedHashMap<Integer,String> headers = null;
	protected SimpleDateFormat dformat = null;
	private SpannableStringBuilder spn_header = null;
	protected String str_dformat = null;
	protected String TODAY = " Today ";
	/**
	 * Today's date in dformat style, computed once in the constructor. updateDateHeader compares
	 * header strings against it to substitute the localized "Today" label.
	 */
	protected String str_today = null;
	protected String YESTERDAY = "Yesterday";
	protected String str_yesterday = null;
	/**
	 * A single span instance is shared by every date header. Setting it again on spn_header moves
	 * it rather than copying it, which works because spn_header is cleared before each use.
	 */
	protected BackgroundColorSpan spn_bgclr = null;
	protected ForegroundColorSpan colorspan_black = null;
	protected ForegroundColorSpan clrspn_red = null;
	protected ForegroundColorSpan color_time = null;
	protected ForegroundColorSpan spn_titlecolor = null;
	protected SuperscriptSpan spn_tle_sprscript = null;
	protected RelativeSizeSpan size_span = null;
	protected RelativeSizeSpan spn_titlesize = null;
	protected AlignmentSpan alignment_span = null;
	protected Calendar calendar = null;
	protected SimpleDateFormat format = null;
	protected String format_time = null;
	protected Bitmap bmpFileDenied = null;
	private Bitmap bmp_file_others;
	private Bitmap bmp_voicecall_outgoing = null;
	private Bitmap bmp_voicecall_incoming = null;
	private Bitmap bmp_voicecall_missed = null;
	/**
	 * The item last long-pressed or otherwise picked for an action. onLongClick sets it, and
	 * isFileSelected, getSelectedMessageInfo, getSelectedFileInfo and the reaction picker read it.
	 */
	public DataInfo datainfo_highlighted = null;
	protected FragmentChatCallback chatCallback = null;
	/**
	 * Cleared by restrictReaction to stop onLongClick from opening the reaction picker.
	 */
	private boolean showReactionInput = true;
	private AudioMessage aMsg = null;
	private AudioPlayer player = null;
	
	/**
	 * Builds every shared drawing resource once, so binding a row allocates as little as possible.
	 * resetChatTheme runs before loadStatusBitmap because loadStatusBitmap reads chatTheme, and a
	 * null theme would throw there.
	 */
	public MessageHistoryAdapter(Context context, Cursor cursor,boolean autoRequery) 
	{
		super(context, cursor, autoRequery);
		this.context = context;
		app = (MyApplication)context.getApplicationContext();
		resources = context.getResources();
		inflater = LayoutInflater.from(context);
		calendar = Calendar.getInstance();
		// Time pattern with three leading spaces, a 12-hour clock and an AM/PM marker in a fixed
		// English locale. For example, 14:05 formats as "   02:05PM".
		format = new SimpleDateFormat("   hh:mmaa",Locale.ENGLISH);
		userformat = UserFormatUtils.getInstance(context);
		resetChatTheme();
		// The field initializer leaves map_selected null, so the selection methods depend on it
		// being created here.
		map_selected = new HashMap<>();
		// copyinfo is static, so each adapter constructed overwrites the toast text shared by all
		// instances with the localized string.
		copyinfo = resources.getString(R.string.message_copied);
		header_color = ContextCompat.getColor(context,R.color.chat_dateheader_bgcolor);
		// Dimensions come back in pixels as floats and are truncated to short. The fractional part
		// of each value is dropped.
		padding_5 = (short) resources.getDimension(R.dimen.value_5);
		padding_25 = (short) resources.getDimension(R.dimen.value_25);
		padding_15 = (short) resources.getDimension(R.dimen.value_15);
		padding_10 = (short)resources.getDimension(com.privalia.outputobo.R.dimen.value_util_10);
		SYMBOL_EDIT_PATTERN = Pattern.compile(Pattern.quote(MyApplication.SYMBOL_EDIT));
		SYMBOL_DELETE_PATTERN = Pattern.compile(Pattern.quote(MyApplication.SYMBOL_DELETE));
		// The secure marker is the literal text "(SC)", the same prefix that DriveMessageHolder
		// and poll binding prepend to secure messages.
		SYMBOL_SECURE_PATTERN = Pattern.compile(Pattern.quote("(SC)"));
		color_title_me = Color.parseColor("#a2a2a2");//me
		color_title_you = resources.getColor(R.color.theme_start_color);//others
		color_left = resources.getColor(R.color.theme_center_color);
		color_removedmsg = ContextCompat.getColor(context,R.color.removed_msg);
		intent = new Intent(android.content.Intent.ACTION_VIEW);
		// One Toast is reused for every notice. Calling setText and then show replaces the visible
		// message instead of queuing a new toast.
		toast = Toast.makeText(context, null, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		spn_msg = new SpannableStringBuilder();
		spn_header = new SpannableStringBuilder();
		// Fades from fully transparent to fully opaque over 500 ms.
		animation = new AlphaAnimation(0, 1);
		animation.setDuration(500);
		// Readable text is white under the light theme and the library's readable colour
		// otherwise. The same value colours the default message and time spans below.
		if (app.isSrpLightTheme(resources))
		{
			txtReadableColorCode = Color.WHITE;
		}
		else
		{
			txtReadableColorCode = ContextCompat.getColor(context,com.privalia.outputobo.R.color.util_textReadableColor);	
		}
		clrspn_red = new ForegroundColorSpan(Color.RED);
		colorspan_black = new ForegroundColorSpan(txtReadableColorCode);
		spn_tle_sprscript = new SuperscriptSpan();
		color_time = new ForegroundColorSpan(txtReadableColorCode);
		// Relative sizes scale text against the view's base size: 0.70 makes it 70 percent, and
		// the title size below makes it 90 percent.
		size_span = new RelativeSizeSpan((float) 0.70);
		spn_titlesize = new RelativeSizeSpan((float) 0.90);
		// ALIGN_OPPOSITE puts the spanned paragraph at the trailing edge, which is the right edge
		// in left-to-right text.
		alignment_span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
		// Uses the default locale and pads the output with one space on each side, around a
		// two-digit day, an abbreviated month and a four-digit year. Header strings must use the
		// same pattern for the today and yesterday comparisons to match.
		dformat = new SimpleDateFormat(" dd MMM yyyy ");
		headers = new LinkedHashMap<>();
		spn_bgclr = new BackgroundColorSpan(header_color);
		str_today = dformat.format(System.currentTimeMillis());
		// This local Calendar shadows the calendar field. It is moved back one day only to produce
		// the yesterday string, and the field stays unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		str_yesterday = dformat.format(calendar.getTime());
		// File rows pick the left or right alignment params depending on the side the bubble sits
		// on.
		alignRightParams_file = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		alignRightParams_file.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		alignLeftParams_file = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		alignLeftParams_file.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// The download frame sits to the right of the file content view and the upload frame to
		// its left. Both are vertically centred with a 10-unit gap.
		params_download = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params_download.addRule(RelativeLayout.RIGHT_OF, R.id.layout_file_contentview);
		params_download.leftMargin = (short) resources.getDimension(R.dimen.value_10);
		params_download.addRule(RelativeLayout.CENTER_VERTICAL);

		params_upload = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params_upload.rightMargin = (short) resources.getDimension(R.dimen.value_10);
		params_upload.addRule(RelativeLayout.CENTER_VERTICAL);
		params_upload.addRule(RelativeLayout.LEFT_OF, R.id.layout_file_contentview);

		bmp_download = BitmapFactory.decodeResource(resources,R.drawable.icon_download);
		bmp_upload = BitmapFactory.decodeResource(resources,R.drawable.icon_upload);

        loadStatusBitmap();

		// Four acknowledgment icons. Left and right are chosen by the isyou flag, and plain or
		// ticked by whether the message still awaits acknowledgment (Acknowledge.ACKNOWLEDGE) or
		// not.
		bmp_acknowledge_left = BitmapFactory.decodeResource(resources, R.drawable.icon_ack_left);
		bmp_acknowledged_left = BitmapFactory.decodeResource(resources, R.drawable.icon_ack_left_tick);
		bmp_acknowledge_right = BitmapFactory.decodeResource(resources, R.drawable.icon_ack_right);
		bmp_acknowledged_right = BitmapFactory.decodeResource(resources, R.drawable.icon_ack_right_tick);

		bmpFileOthers = BitmapFactory.decodeResource(resources,R.drawable.icon_file_other);
		// bmp_file_others is the generic file icon centred on a canvas of the value_util_200
		// dimension. setThumbImage shows it as a placeholder while a real thumbnail loads.
		bmp_file_others = BitmapUtil.generateBitmapInCenter(bmpFileOthers,(int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_200));
		
		bmp_voicecall_outgoing =  BitmapFactory.decodeResource(resources, R.drawable.icon_call_outgoingarrow);
		bmp_voicecall_incoming = BitmapFactory.decodeResource(resources, R.drawable.icon_call_incomingarrow);
		bmp_voicecall_missed = BitmapFactory.decodeResource(resources, R.drawable.icon_call_missedarrow);
		value_5 = (short) resources.getDimension(R.dimen.value_5);
		// The localized labels are padded with a space on each side, like dformat output, so they
		// sit the same way inside the header background span.
		TODAY = " "+resources.getString(R.string.today)+" ";
		YESTERDAY = " "+resources.getString(R.string.yesterday)+" ";
		// Horizontal drag window in raw pixels for swipe-to-reply. A drag only moves the row while
		// the distance is strictly between 100 and 400.
		touch_start = 100;
		touch_end = 400;
		// Background colour for search-term highlights, passed to Util.highlightbackground.
		colorBgSearchTxt = Color.parseColor("#F932F3");
	}

	/**
	 * In the default style the delivery icons come from fixed drawables; otherwise the theme
	 * supplies them. It runs only from the constructor, so later theme resets don't reload these
	 * bitmaps.
	 */
	private void loadStatusBitmap() {
		if (chatTheme.defaultStyleEnabled) {
			bmp_local = BitmapFactory.decodeResource(resources,R.drawable.icon_recent_msg_local);
			bmp_delivered = BitmapFactory.decodeResource(resources,R.drawable.icon_recent_msg_deliverd);
			bmp_deliveredToserver = BitmapFactory.decodeResource(resources, R.drawable.icon_recent_msg_deliverdtoserver);
			bmp_displayed = BitmapFactory.decodeResource(resources,R.drawable.icon_recent_msg_displayed);
			bmpFileDenied = BitmapFactory.decodeResource(resources,R.drawable.icon_recent_msg_denied);
		} else {
			bmp_local = chatTheme.getLocalStatusBitmap(resources);
			bmp_deliveredToserver = chatTheme.getDeliveredToServerBitmap(resources);
			bmp_delivered = chatTheme.getDeliveredBitmap(resources);
			bmp_displayed = chatTheme.getDisplayedBitmap(resources);
			bmpFileDenied = chatTheme.getDeniedBitmap(resources);
		}
	}
	/**
	 * The chat is read by long press, reply, acknowledgment, transfer, poll and editability code,
	 * so it must be set before rows are bound or touched.
	 */
	public void setChat(Chat chat)
	{
		this.chat = chat;
	}
	
	public void clearHeaders()
	{
		headers.clear();
	}
	
	/**
	 * Set the Listener for editing messages
	 * @param listener
	 */
	public void setGeneralListener(EditMessageListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Receives the acknowledged-users view and the show-message requests for parents that are not
	 * in the history.
	 */
	public void setChatCallback(FragmentChatCallback chatCallback)
	{
		this.chatCallback = chatCallback;
	}
	
	/**
	 * Apply smiles by compare with patterns
	 */
	protected void applySmiles()
	{
		
		// Only the first occurrence of each marker gets an icon, because find() is called once per
		// pattern. The image span hides the marker characters on screen but leaves them in the
		// text.
		try 
		{
			matcher = SYMBOL_EDIT_PATTERN.matcher(spn_msg);
			if(matcher.find())
				spn_msg.setSpan(new ImageSpan(app,R.drawable.icon_message_edit),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			matcher = SYMBOL_DELETE_PATTERN.matcher(spn_msg);
			if(matcher.find())
				spn_msg.setSpan(new ImageSpan(app,R.drawable.icon_message_delete),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			matcher = SYMBOL_SECURE_PATTERN.matcher(spn_msg);
			if(matcher.find())
				spn_msg.setSpan(new ImageSpan(app,R.drawable.icon_securechat_symbol),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		catch(Exception e)
		{
			// A failure while placing marker icons is only logged; the emoticon pass below still
			// runs.
			e.printStackTrace();
		}
		// Every match of every emoticon pattern is covered by that emoticon's drawable. For
		// example, a message holding the same emoticon twice gets two image spans.
		for (Entry<Pattern, Integer> entry : app.emotions.entrySet()) 
		{
			 matcher = entry.getKey().matcher(spn_msg);
			 while (matcher.find()) 
			 {
				 spn_msg.setSpan(new ImageSpan(app,entry.getValue()),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	/**
	 * Same marker pass as above, but with the holder's themed edit and delete icons. This overload
	 * doesn't replace emoticons.
	 */
	protected void applySmiles(RootHolder holder)
	{
	
		try 
		{
			matcher = SYMBOL_EDIT_PATTERN.matcher(spn_msg);
			if(matcher.find())
				spn_msg.setSpan(new ImageSpan(app,holder.resourceEdit),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			matcher = SYMBOL_DELETE_PATTERN.matcher(spn_msg);
			if(matcher.find())
				spn_msg.setSpan(new ImageSpan(app,holder.resourceDelete),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			matcher = SYMBOL_SECURE_PATTERN.matcher(spn_msg);
			if(matcher.find())
				spn_msg.setSpan(new ImageSpan(app,R.drawable.icon_securechat_symbol),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	}

	/**
	 * Decorates only the marker that matches the message mode: EDITED gets the edit icon and
	 * REMOVED gets the delete icon. The secure icon is added only when secure is true. For
	 * example, an EDITED message whose text contains the delete symbol keeps that symbol as plain
	 * text.
	 */
	protected void applySmiles(RootHolder holder, MessageMode mode, boolean secure)
	{
		try
		{
			if (mode == MessageMode.EDITED)
			{
				matcher = SYMBOL_EDIT_PATTERN.matcher(spn_msg);
				if(matcher.find())
					spn_msg.setSpan(new ImageSpan(app,holder.resourceEdit),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if(mode == MessageMode.REMOVED)
			{
				matcher = SYMBOL_DELETE_PATTERN.matcher(spn_msg);
				if(matcher.find())
					spn_msg.setSpan(new ImageSpan(app,holder.resourceDelete),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (secure)
			{
				matcher = SYMBOL_SECURE_PATTERN.matcher(spn_msg);
				if(matcher.find())
					spn_msg.setSpan(new ImageSpan(app,R.drawable.icon_securechat_symbol),matcher.start(),matcher.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes by view class. Image views are file thumbnails; every other view is cast to TextView
	 * and treated as a transfer action label.
	 */
	@Override
	public void onClick(View view) 
	{
		if(view instanceof ImageView)
			imgClicked(view);
		else
			labelClicked(view);
	}

	/**
	 * Records the pressed item in datainfo_highlighted, starts selection mode through the item's
	 * holder, and then may show the reaction picker. The result is always true, so the press is
	 * consumed.
	 */
	@Override
	public boolean onLongClick(View view) 
	{
		if(view instanceof ImageView)
		{
			// Thumbnail image views carry their FileViewHolder under the R.id.id_3 tag key, not
			// the default tag.
			FileViewHolder holder = (FileViewHolder) view.getTag(R.id.id_3);
			// Denied files can't be selected or reacted to; returning here also skips the reaction
			// picker.
			if(holder.fileInfo.isDenied())
				return true;
			
			datainfo_highlighted = holder.fileInfo;
			holder.startMessageSelection();
		}
		else
		{
			Object tag = view.getTag();
			// Text rows and file-reply rows share the RootHolder fields read below, so one branch
			// handles both.
			if (tag instanceof MessageViewHolder || tag instanceof FileReplyViewHolder)
			{
				RootHolder holder = (RootHolder)tag;
				MessageInfo message = holder.messageInfo;
				// Buzz messages, voice-call entries and removed messages ignore long presses
				// completely.
				if (message.isBuzz() || message.getType() == MessageType.MESSAGE_VOICECALL || message.getMessageMode() == MessageMode.REMOVED)
				{
					return true;
				}
				// A fresh MessageInfo is published as highlighted before the type check. Only the
				// listed types copy the message into it and enter selection.
				MessageInfo selection = new MessageInfo();
				datainfo_highlighted = selection;
				MessageType type = message.getType();
				if (type == MessageType.MESSAGE || type == MessageType.MESSAGE_REPLY || type == MessageType.FILE_REPLY || type == MessageType.MESSAGE_FORWARD || type == MessageType.MESSAGE_VIDEO_CONFERENCE || type == MessageType.MESSAGE_DRIVE || type == MessageType.MESSAGE_POLL)
				{
					message.copyTo(selection);
					holder.startMessageSelection();
					// A message still in LOCAL status gets the copy-and-remove menu, and the
					// method returns before the reaction picker.
					if(selection.getMessageStatus() == MessageStatus.LOCAL)
					{
						msgCallback.showCopyAndRemoveActionMenu();
						return true;
					}
				}
				else
				{
					// For any other message type the message text is taken as a file path and
					// opened.
					if(message.getMessage() != null)
					{
						openFile(message.getMessage());
					}
				}
			}
			else if (tag instanceof FileViewHolder)
			{
				FileViewHolder holder = (FileViewHolder)view.getTag();
				if(holder.fileInfo.isDenied())
					return true;

				datainfo_highlighted = holder.fileInfo;
				holder.startMessageSelection();
			}
			else if (tag instanceof AudioViewHolder)
			{
				AudioViewHolder holder = (AudioViewHolder)view.getTag();
				datainfo_highlighted = holder.fileInfo;
				holder.startMessageSelection();
			}
		}
		// The picker appears only outside announcement chats, when restrictReaction hasn't been
		// called, and not for a file item that carries a reply id (rid).
		if (!chat.isAnnouncement() && showReactionInput && !(datainfo_highlighted instanceof FileInfo && ((FileInfo)datainfo_highlighted).rid != null)) {
			ReactionInputView reactionInputView = new ReactionInputView(context, chat, datainfo_highlighted.getDataId(), datainfo_highlighted.getDataTime());
			reactionInputView.setMessageHistoryCallback(msgCallback);
			reactionInputView.show(view, datainfo_highlighted.isYou());
		}
		return true;
	}
	
	/**
	 * In selection mode a tap adds the file to the selection, unless it is denied; otherwise the
	 * tap opens the file at its local path.
	 */
	private void imgClicked(View view)
	{
		if (view.getTag(R.id.id_3) != null) {
			FileViewHolder holder = (FileViewHolder) view.getTag(R.id.id_3);
			if (selectionEnabled)
			{
				if (!holder.fileInfo.isDenied())
					holder.enableMessageSelection();
			}
			else
			{
				openFile(holder.fileInfo.filepath);
			}
		}
	}
	
	/**
	 * The action is chosen by comparing the label text, case-insensitively, with the localized
	 * open, accept and cancel strings. The view's tag holds the file path for open and the
	 * transfer hash for accept and cancel.
	 */
	private void labelClicked(View view)
	{
		TextView txtview = (TextView) view;
		String txt = txtview.getText().toString();
		
		if(txt.equalsIgnoreCase(resources.getString(R.string.file_open)))
			openFile((String)txtview.getTag());
		else if(txt.equalsIgnoreCase(resources.getString(R.string.file_accept)))
		{
			// Locking the shared transfers map keeps the containsKey and get pair consistent with
			// other code that locks the same map. An unknown hash does nothing.
			synchronized (app.filetransfers) 
			{
				String hash = (String)txtview.getTag();
				if(app.filetransfers.containsKey(hash))
					((IncomingFileTransferMonitor)app.filetransfers.get(hash)).accept(chat.isSingleChat());
			}
		}
		else if(txt.equalsIgnoreCase(resources.getString(R.string.file_cancel)))
		{
			synchronized (app.filetransfers)
			{
				String hash = (String)txtview.getTag();
				if(app.filetransfers.containsKey(hash))
					app.filetransfers.get(hash).cancel();
			}
		}
	}
	
	/**
	 * Photos go to the photo viewer, GIFs to the GIF player and videos to the video player.
	 * Anything else goes to an ACTION_VIEW chooser through a FileProvider content URI with read
	 * permission granted. The context must be an Activity, because each route casts it.
	 */
	public void openFile(String pathName)
	{
		try 
		{
			File file = new File(pathName);
			if(file.exists())
			{
				String ext = Media.getExtension(pathName);
				 if(FileType.isPhoto(ext))
					 ActivityPhotoViewer.openPhoto((Activity)context,pathName);
				 else if(FileType.isGif(ext))
					 ActivityGifPlayer.open((Activity)context,pathName);
				 else if(FileUtil.isVideoFile(file))
				 {
					 ActivityVideoPlayer.openVideo((Activity)context,pathName);
				 }
				 else
				 {
					 // The authority is the package name plus ".provider". getUriForFile throws
					 // IllegalArgumentException for a file outside the provider's configured
					 // paths, which the last catch reports by showing the path.
					 Uri mediaUri = FileProvider.getUriForFile(context,context.getPackageName()+".provider",file);
					 Intent intent = new Intent();
					 intent.setAction(Intent.ACTION_VIEW);
					 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					 intent.setDataAndType(mediaUri, app.getMimeTypeFromFileExtension(mediaUri));
				 	((Activity)context).startActivity(intent);
				 }
			}
			else
			{
				toast.setText("File Not Found !");
				toast.show();
			}
					
		}
		catch (ActivityNotFoundException e) 
		{
			toast.setText(pathName);
			toast.show();
		}
		catch (IllegalArgumentException e)
		{
			ActivityUtil.showToastMessageAsCenter(context,pathName);
		}
	}

	/**
	 * Default text, replaced with the localized string by every constructor call.
	 */
	private static String copyinfo = "Message Copied.";
	public void copyMessage(String message)
	{
		app.setTextToClipboard(message);
		toast.setText(copyinfo);
		toast.show();
	}
	
	/**
	 * A null highlight gives false, just like a highlighted message does.
	 */
	public boolean isFileSelected()
	{
		if (datainfo_highlighted instanceof FileInfo)
			return true;
		else
			return false;
	}
	
	/**
	 * Unchecked cast: it throws ClassCastException when a file is highlighted, so callers check
	 * isFileSelected first.
	 */
	public MessageInfo getSelectedMessageInfo()
	{
		return (MessageInfo)datainfo_highlighted;
	}

	public FileInfo getSelectedFileInfo()
	{
		return (FileInfo)datainfo_highlighted;
	}

	protected int header_color;
	protected short padding_5;
	protected short padding_25;
	protected short padding_15;
	protected short  padding_10;
	protected int color_title_me;
	protected int color_title_you;
	protected int color_left;
	protected int color_removedmsg;
	protected int txtReadableColorCode;
	protected Bitmap bmp_acknowledge_left;
	protected Bitmap bmp_acknowledged_left;
	protected Bitmap bmp_acknowledge_right;
	protected Bitmap bmp_acknowledged_right;
	private Bitmap bmpFileOthers;

	/**
	 * Returns 1 when a date header starts at this position and 0 otherwise; no other value is
	 * produced.
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		if(headers.containsKey(position)) {
			return 1;
		}
		return 0;
	}

	/**
	 * The alpha argument is ignored. headers.get returns null for a position without a header, so
	 * this should only be called for positions where getPinnedHeaderState returned 1.
	 */
	@Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		String str_headerdate = headers.get(position);
		updateDateHeader(v, str_headerdate);
	}	
	
	/**
	 * Shows the localized "Today" or "Yesterday" label when the date matches the strings computed
	 * at construction, and the date itself otherwise, with the header background spanning the
	 * whole text. For example, a header equal to str_today is shown as the padded TODAY label.
	 */
	private void updateDateHeader(View view,String str_headerdate) 
	{
		// The builder is shared by every header, so both its text and its spans are cleared before
		// reuse.
		spn_header.clear();
		spn_header.clearSpans();
		if(str_headerdate.equals(str_today))
			str_headerdate = TODAY;
		else if(str_headerdate.equals(str_yesterday))
			str_headerdate = YESTERDAY;
		spn_header.append(str_headerdate);
		spn_header.setSpan(spn_bgclr, 0, str_headerdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView)view).setText(spn_header);
	}
	
	/**
	 * While a download is requested for this key, the spinner replaces the download button;
	 * otherwise the button shows and the spinner hides.
	 */
	protected void setVisibilityOfDownloadAndLoader(String key,View download,View pbar)
	{
		if(app.isDownloadRequested(key))
		{
			download.setVisibility(View.GONE);
			pbar.setVisibility(View.VISIBLE);
		}
		else
		{
			download.setVisibility(View.VISIBLE);
			pbar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same toggle as above, keyed on a pending upload retry.
	 */
	protected void setVisibilityOfUploadAndLoader(String key,View upload,View pbar)
	{
		if(app.isRetryRequested(key))
		{
			upload.setVisibility(View.GONE);
			pbar.setVisibility(View.VISIBLE);
		}
		else
		{
			upload.setVisibility(View.VISIBLE);
			pbar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Align the download and upload according to the means
	 * @param frame
	 * @param imgview
	 * @param pbar
	 * @param mean: true->Download , False->Upload
	 */
	protected void applyParams(RelativeLayout frame,ImageView imgview,ProgressBar pbar,boolean mean)
	{
		if(mean)
		{
			imgview.setImageBitmap(bmp_download);
			frame.setLayoutParams(params_download);
		}
		else
		{
			imgview.setImageBitmap(bmp_upload);
			frame.setLayoutParams(params_upload);
		}
	}
	
	/**
	 * Maps a stored status value to its icon. LOCAL, DELIVERD and DELIVERD_TO_SERVER each have
	 * their own icon, and every other status, displayed included, falls to the displayed icon.
	 */
	protected Bitmap bitmapFromStatus(short status)
	{
		Bitmap bitmap = null;
		switch (MessageStatus.messageStatusFromValue(status)) 
		{
			case LOCAL:
				bitmap = bmp_local;
				break;
			case DELIVERD:

				bitmap = bmp_delivered;
				break;
			case DELIVERD_TO_SERVER:

				bitmap = bmp_deliveredToserver;
				break;
			default:

				bitmap = bmp_displayed;
				break;
		}
		
		return bitmap;
	}
	
	/**
	 * A cached thumbnail is shown at once. Otherwise the generic icon is shown and AsyncThumbTask
	 * loads one, carrying the holder's current position so a result for a recycled holder is
	 * dropped.
	 */
	protected void setThumbImage(FileViewHolder holder, String path) 
	{
		Bitmap bitmap = app.getThumbnailCache(path);
		if (bitmap != null) 
		{
			holder.imgview_thumb.setImageBitmap(bitmap);
		}
		else
		{
			holder.imgview_thumb.setImageBitmap(bmp_file_others);
			new AsyncThumbTask(holder, holder.position, path).execute();
		}
	}

	/**
	 * Reply previews use only the cache; on a miss the raw generic file icon stays and no
	 * background load is started.
	 */
	protected void setFileReplyThumb(FileReplyViewHolder holder, String path)
	{
		Bitmap bitmap = app.getThumbnailCache(path);
		if (bitmap != null)
		{
			holder.imageView_thumb.setImageBitmap(bitmap);
		}
		else
		{
			holder.imageView_thumb.setImageBitmap(bmpFileOthers);
		}
	}

	/**
	 * Scratch layout params reassigned on every changeDirection call; each call creates new
	 * objects, so rows never share an instance.
	 */
	private FrameLayout.LayoutParams params_time, params_message;
	/**
	 * Right-to-left text puts the time at the bottom-left with right padding of value_5 and the
	 * message on the right. Anything else, including an empty message, puts the time at the
	 * bottom-right and the message on the left.
	 */
	protected void changeDirection(View viewTime, View viewMessage, String message)
	{
		params_time = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_message = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if(message.length() != 0 && RTLUtils.isRTL(message))
		{
			params_time.gravity = Gravity.LEFT | Gravity.BOTTOM;
			params_message.gravity = Gravity.RIGHT;
			
			viewTime.setPadding(0, 0, value_5, 0);
		}
		else
		{
			params_time.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			params_message.gravity = Gravity.LEFT;
		}
		viewTime.setLayoutParams(params_time);
		viewMessage.setLayoutParams(params_message);
		params_time = null;
	}
	
	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
	}
	
	/**
	 * Host callback for menus, replies, the list view, chats, reactions and drive downloads.
	 * Selection, swipe and reaction code call it without null checks.
	 */
	public MessageHistoryCallback msgCallback = null;
	
	/**
	 * Set the links for TextviewText
	 * @param spn_msg
	 */
	public void setLinks(SpannableStringBuilder spn_msg)
	{
		// Links are added in place to the builder passed in, covering web URLs and email
		// addresses.
		Linkify.TransformFilter filter = new Linkify.TransformFilter() 
		{

			@Override
			public final String transformUrl(final Matcher match, String url) 
			{
				return match.group();
			}
		};
		Linkify.addLinks(spn_msg, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}

//---------------------------------------------Message Selection-----------------------------------------------------
	
	public boolean selectionEnabled = false;
	/**
	 * selectionEnabled turns true once the action menu opens; taps then toggle selection instead
	 * of opening items, until clearSelection. map_selected is keyed by the decimal string of a row
	 * id (fileInfo.rowid for files, messageInfo.getId() for messages), and its values are copies
	 * made at selection time.
	 */
	public HashMap<String, DataInfo> map_selected = null;

	/**
	 * Only the first call in a selection session opens the menu; later calls find selectionEnabled
	 * already set.
	 */
	private void openActionMenu()
	{
		if (!selectionEnabled)
		{
			selectionEnabled = true;
			msgCallback.showMessageActionMenu();
		}			
	}

	/**
	 * Selecting the same id again replaces the stored copy rather than adding a second entry. Each
	 * add refreshes the menu and ends react mode through the callback.
	 */
	private void addToSelected(long position,DataInfo selection)
	{
		map_selected.put(position+"", selection);
		msgCallback.actionMenuVisiblity();
		msgCallback.disableReactModeThenActivateChat();
	}

	/**
	 * Removing the last item hides the menu, but selectionEnabled stays true until clearSelection
	 * runs.
	 */
	private void removeFromSelected(long position)
	{
		map_selected.remove(position+"");
		if (map_selected.size() == 0)
			msgCallback.hideMessageActionMenu();
		else
			msgCallback.actionMenuVisiblity();
	}

	public int selectedItemCount()
	{
		return map_selected.size();
	}
	
	private boolean containsInSelection(long position)
	{
		return map_selected.containsKey(position+"");
	}

	/**
	 * notifyDataSetChanged makes visible rows rebind, so their selection overlays are hidden.
	 */
	public void clearSelection()
	{
		map_selected.clear();
		selectionEnabled = false;
		notifyDataSetChanged();
	}
	

	/**
	 * Returns null unless exactly one item is selected; the loop only pulls the single value out
	 * of the map.
	 */
	public DataInfo getDataInfoIfOnlyOne()
	{
		DataInfo info = null;
		if(map_selected.size() == 1)
		{
			for(Entry<String, DataInfo> entry : map_selected.entrySet())
			{
				info = entry.getValue();
				break;
			}
		}
		return info;
	}
	/**
	 * Keys are row ids as decimal strings, ordered by their numeric value: "9" sorts before
	 * "10". With no selection, firstEntry() returns null and getValue() throws, so callers must
	 * have at least one item selected.
	 */
	public DataInfo getFirstDataInfo()
	{
		// Create a TreeMap from the HashMap
        TreeMap<String,DataInfo> sortedMap = new TreeMap<>((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
        // Throws NullPointerException through firstEntry() when nothing is selected.
        sortedMap.putAll(map_selected);
        return sortedMap.firstEntry().getValue();
	}

	public enum MessageSelection
	{
		Mixed,File_Only,Message_Only
	}
	/**
	 * Identify the selection is like mixed MESSAGE & FILE
	 * @return {@link MessageSelection}
	 */
	public MessageSelection identifyMessageSelection()
	{
		// An empty selection returns null. The first item sets Message_Only or File_Only; any
		// later item of a different data type switches the result to Mixed and stops the loop. For
		// example, a message plus a file gives Mixed, and two files give File_Only.
		MessageSelection selection = null;
		DataInfo dataInfo_previous = null;
		for (HashMap.Entry<String, DataInfo> entry : map_selected.entrySet()) 
		{
			DataInfo dataInfo_current = entry.getValue();
			if(dataInfo_previous != null)
			{
				if(dataInfo_previous.getDataType() != dataInfo_current.getDataType())
				{
					selection = MessageSelection.Mixed;
					break;
				}
			}
			else
				selection = (dataInfo_current.getDataType() == DataInfo.DataType.TYPE_MESSAGE)?MessageSelection.Message_Only:MessageSelection.File_Only;
			
			dataInfo_previous = dataInfo_current;
		}

		return selection;
	}


	/**
	 * Uses the same numeric ordering of row-id keys as getFirstDataInfo. Items are joined by a blank
	 * line with nothing after the last: items a, b and c give "a\n\nb\n\nc". An empty selection
	 * gives an empty string.
	 */
	public String getSelectedMessages()
	{
		// Create a TreeMap from the HashMap
        TreeMap<String, DataInfo> sortedMap = new TreeMap<>((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
        // Type-specific text is used: conference, drive and poll messages have their own
        // renderings, plain messages use their text, and files contribute their filename.
        // app.clearSymbol then runs on each item.
        sortedMap.putAll(map_selected);
        StringBuilder sb = new StringBuilder();
        int max = sortedMap.size();
        int count = 1;
        for (Entry<String, DataInfo> entry : sortedMap.entrySet()) 
        {
        	DataInfo dataInfo = entry.getValue();
        	String message = null;
        	if(dataInfo.getDataType() == DataInfo.DataType.TYPE_MESSAGE)
			{
				MessageInfo info = dataInfo.castToMessageInfo();
				MessageType type = info.getType();
				if (type == MessageType.MESSAGE_VIDEO_CONFERENCE)
				{
					message = info.getVideoConferenceMessage(resources);	
				}
				else if (type == MessageType.MESSAGE_DRIVE)
				{
					message = info.getDriveMessage();
				}
				else if (type == MessageType.MESSAGE_POLL)
				{
					message = info.getPollMessage();
				}
				else
				{
					message = info.getMessage();
				}
				
			}
        	else
        		message = ((FileInfo)dataInfo).filename;
        	
        	message = app.clearSymbol(message);
        	
            // count is 1-based, so the separator follows every item except the one where count
            // equals the total.
            if (count != max) {
            	sb.append(message).append("\n\n");
			} else {
				sb.append(message);
			}
            count++;

        }
        return sb.toString();
	}

	public void copySelectedMessage()
	{
		copyMessage(getSelectedMessages());
	}

	/**
	 * Each entry is converted with castToFileInfo, so this is for file selections. Only files that
	 * still exist on disk are returned.
	 */
	public ArrayList<File> getSelectedFiles()
	{
        ArrayList<File> files = new ArrayList<>();
        for (HashMap.Entry<String, DataInfo> entry : map_selected.entrySet()) 
        {
        	File file = entry.getValue().castToFileInfo().file;
        	if(file.exists())
        		files.add(file);
        }
		return files;
	}

	/**
	 * Replying requires the chat to allow sending. Messages must not be removed, and any
	 * non-message item, such as a file, always qualifies.
	 */
	protected void showReply(DataInfo dataInfo) {
		if (chat.isEligibleToSendMessage()
				&& ((!(dataInfo instanceof MessageInfo)) || dataInfo.castToMessageInfo().getMessageMode() != MessageMode.REMOVED))
			msgCallback.swipeToReply(dataInfo);
	}

	/**
	 * If the target row is on screen it flashes at once and the pending position is cleared.
	 * Otherwise the position is stored, the list scrolls toward it and notifyDataSetChanged forces
	 * a rebind, so replyMessageHighlight can flash the row when it is bound.
	 */
	private void scrollToMessagePosition(int pos) 
{
		this.replymessage_parent_position = pos;
		PinnedHeaderListView listView = msgCallback.getMessageHistoryListView();

		int firstItem = listView.getFirstVisiblePosition();
		int lastitem = firstItem + listView.getChildCount() - 1;

		if (pos >= firstItem && pos <= lastitem) 
{
			// Child views are indexed from the first visible row and include header views. For
			// example, with one header view, first visible row 10 and target 12, child index 3 is
			// used.
			View childView = listView.getChildAt(pos + listView.getHeaderViewsCount() - firstItem);
			highlight(childView);
			replymessage_parent_position = -1;
		} 
		else 
{
			this.replymessage_parent_position = pos;
			listView.smoothScrollToPosition(pos);
			MessageHistoryAdapter.this.notifyDataSetChanged();
		}
	}

	/**
	 * Flashes the row being bound when its position matches the pending reply target, then clears
	 * the target so the flash happens only once.
	 */
	protected void replyMessageHighlight(View view, int position) 
	{
		if (replymessage_parent_position == position) 
		{
			highlight(view);
			replymessage_parent_position = -1;
		}
	}

	/**
	 * Animates the row background from the wall_yellow colour to transparent over 1.5 seconds,
	 * interpolating in ARGB space.
	 */
	private void highlight(final View view) 
	{
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), resources.getColor(com.privalia.outputwall.R.color.wall_yellow), resources.getColor(R.color.colorTransparent));
		colorAnimation.setDuration(1500);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animator) 
			{
				view.setBackgroundColor((Integer) animator.getAnimatedValue());
			}
		});
		colorAnimation.start();
	}
	
	/**
	 * Links are forced white only in the default style under night mode; custom themes set link
	 * colours in their own setup.
	 */
	protected void setupLinkColor(TextView view)
	{
		if (chatTheme.defaultStyleEnabled && app.isNightMode(resources))
		{
			view.setLinkTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Shows a one-item dialog for the sender name. Picking it resolves a jabber id from the
	 * display name and opens that chat, or shows an info dialog when no id is found.
	 */
	private void showChatOptionsForParticipant(final String name) 
	{
		List<String> array = new ArrayList<>();
		array.add("Message "+name);
	
		CharSequence[] cs = array.toArray(new String[array.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(context));
		builder.setItems(cs, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String jabberid = app.getDataBaseAdapter().getJabberidFromName(name);
				if (jabberid != null)
				{
					msgCallback.openChat(jabberid);
				}
				else
				{
					ActivityUtil.showDialog(context, resources.getString(R.string.you_are_not_allowed_to_send_the_message_to_this_user), resources.getString(R.string.info));
				}
			}
		});
		builder.create().show();
	}

	/**
	 * A message is editable only when it is the chat's last message, isYou is false and it isn't a
	 * buzz.
	 */
	protected void validateMessageEditable(MessageInfo info)
	{
		info.setIsEditable(chat.getLastMessageId() == info.getId() && !info.isYou() && !info.isBuzz());
	}

	/**
	 * Touch handler for a sender-name label: a tap opens the participant options, a completed
	 * swipe starts a reply, and a long press does nothing.
	 */
	protected class SenderNameTouchListener extends SwipeTouchListener 
	{

		private DataInfo dInfo = null;

		public SenderNameTouchListener(DataInfo dInfo,View indicator, View parent)
		{
			super(indicator, parent);
			this.dInfo = dInfo;
		}

		@Override
		public void onLongClick(View view) 
		{
			
		}

		@Override
		public void onClick(View v) 
		{
			showChatOptionsForParticipant(dInfo.getName());
		}

		@Override
		public void swipeDone() {
			showReply(dInfo);
		}
	}
	

//---------------------------------------------------Message View Listeners------------------------------
	
	private abstract class SwipeTouchListener implements View.OnTouchListener
	{
		/**
		 * myView receives click and long-press callbacks, and swipeView is the view translated
		 * during a drag. A null swipeView disables dragging and the snap-back.
		 */
		private View myView = null;
        private View swipeView = null;
        private boolean goneFlag = false;
        private float initialTouchX = 0;
        private Handler handler = new Handler();
        private float mDownX;
    	private float deltaX;
    	/**
    	 * detectedUp records whether the current event is ACTION_UP before the gesture detector
    	 * sees it.
    	 */
    	private boolean detectedUp;
		private GestureDetector myGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() 
		{

			@Override
			public void onLongPress(MotionEvent event)
			{
				// A long press sets goneFlag and forwards to the abstract onLongClick with myView.
				mLongPressed.run();
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// A single tap counts as a click and also runs the release path, so a slightly
				// moved view snaps back.
				onClick(myView);
				touchUp(null, e);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				touchMove(null, e2);
				return true;
			}

			// Each gesture starts by recording the down position and re-enabling list scrolling.
			@Override
			public boolean onDown(MotionEvent e) {
				touchDown(null, e);
				return true;
			}
		});
        
        /**
         * Runs on long press: it marks goneFlag and calls onLongClick with the listener's own
         * view.
         */
        private Runnable mLongPressed = new Runnable() {
            public void run() {
            	goneFlag=true;
                onLongClick(myView);
            }
        };
        
        public abstract void onLongClick(View view);
        public abstract void onClick(View view);
        public abstract void swipeDone();

        public SwipeTouchListener(View myView, View swipeView)
        {
        	this.myView = myView;
        	this.swipeView = swipeView;
			// The view's own long click is consumed with no action, which leaves the gesture
			// detector's onLongPress as the only path to onLongClick.
			myView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}
        
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
        	detectedUp = event.getAction() == MotionEvent.ACTION_UP;
        	
        	// Returns false in every case, so the view's own handling, such as link clicks, still
        	// receives the event. touchUp runs here only when the detector didn't handle the up
        	// event; for example, the release at the end of a drag comes here.
        	if(myGesture.onTouchEvent(event))
            	return false;
        	else if(detectedUp)
        	{
        		touchUp(v, event);
        	}
        	
            return false;
        }



        /**
         * Animates the swiped view back to zero translation over 200 ms and lets the list scroll
         * again. The listener fires when that animation ends.
         */
        private void resetSwipeView(Animator.AnimatorListener listener)
        {
        	if(swipeView != null)
    		{
    			swipeView.animate().translationX(0f).setListener(listener).setDuration(200);
    			msgCallback.getMessageHistoryListView().needToStop = false;
    		}
        }
        
    	private void touchDown(View v, MotionEvent event)
    	{
    		// Raw screen coordinates are used, so the measurement isn't changed by the view's own
    		// translation during the drag.
    		mDownX = event.getRawX();
    		deltaX = 0f;
    		msgCallback.getMessageHistoryListView().needToStop = false;
    	}

    	private void touchUp(View v,MotionEvent event)
    	{
    		resetSwipeView(new Animator.AnimatorListener() 
			{
				@Override
				public void onAnimationStart(Animator animation) 
				{
					
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
					
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// The reply fires only after the snap-back ends and only for a rightward drag
					// over 200 px. For example, a 250 px drag replies, while a 150 px drag or any
					// leftward drag doesn't.
					if(deltaX > 200)
					{
						swipeDone();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
    	}

    	private void touchMove(View v, MotionEvent event)
    	{
    		if(swipeView != null)
    		{
    			deltaX = event.getRawX() - mDownX;
    			// Bounds are exclusive. For example, a 50 px drag leaves the row still, 150 px
    			// moves it 150 px and blocks list scrolling, and 450 px leaves it at its last
    			// translation under 400 while deltaX keeps the real 450 for the check at release.
    			if(deltaX > touch_start && deltaX < touch_end)
    			{
    				msgCallback.getMessageHistoryListView().needToStop = true;
    				swipeView.setTranslationX(deltaX);
    			}
    		}
    	}
	}

//---------------------------------------------------Supporting Classes----------------------------------
    
    protected class MessageReplyViewHolder extends MessageViewHolder
	{
		/**
		 * Reply row: the message bubble plus a preview of the parent message and an acknowledgment
		 * frame.
		 */
		protected  View replyview = null;
		protected TextView txtview_pname = null;
		protected TextView txtview_ptime = null;
		protected TextView txtview_pmessage = null;
		protected TextView txtview_sendername = null;
		protected Message message = null;
		protected ImageView imgViewDrive = null;
		private View.OnClickListener driveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		};

		/**
		 * The base bind refreshes selection and reactions before the acknowledgment state is
		 * applied.
		 */
		@Override
		protected void bind() 
		{
			super.bind();
			ackFrameVisiblity();
		}

		protected void initializeNameClickEvent(View viewParent)
		{
			txtview_sendername.setOnTouchListener(new SenderNameTouchListener(messageInfo,txtview_sendername,viewParent));
		}

		/**
		 * NONE hides the frame. A pending acknowledgment request shows the spinner. Otherwise the
		 * icon shows: the plain icon while the state is ACKNOWLEDGE and the ticked icon otherwise,
		 * with the left variant chosen when isyou is set.
		 */
		protected void ackFrameVisiblity()
		{
			if (message.acknowledge == Acknowledge.NONE)
			{
				ackframe.setVisibility(View.GONE);
			}
			else
			{
				ackframe.setVisibility(View.VISIBLE);
				if (app.isContainsAcknowledgedRequest(message.messageid))
				{
					circularProgressView.startAnimation();
					circularProgressView.setVisibility(View.VISIBLE);
					imgview_ack.setVisibility(View.GONE);				
					
				}
				else
				{
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					imgview_ack.setVisibility(View.VISIBLE);
					if (message.acknowledge == Acknowledge.ACKNOWLEDGE)
					{
						if(message.isyou)
							imgview_ack.setImageBitmap(bmp_acknowledge_left);
						else
							imgview_ack.setImageBitmap(bmp_acknowledge_right);
					}
					else
					{
						if(message.isyou)
							imgview_ack.setImageBitmap(bmp_acknowledged_left);
						else
							imgview_ack.setImageBitmap(bmp_acknowledged_right);
					}
						
				}
			}
		}

		/**
		 * A drive parent shows only the file name, a blank sender and the drive icon. Any other
		 * parent shows HTML-stripped text and the parent's name. spn_msg is replaced by a new
		 * builder, so the shared field afterwards points to this preview text.
		 */
		protected void bindExtraView()
		{
			String text = message.parentMessage;
			
			spn_msg = new SpannableStringBuilder();
			if (message.parentDrive)
			{
				String fileName = DriveFileMessengerHandler.getFileName(text);
				spn_msg.append(fileName);
				spn_msg.setSpan(colorspan_black, 0, fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtview_pname.setText("");
				imgViewDrive.setVisibility(View.VISIBLE);
				replyview.setOnClickListener(driveClickListener);
			}
			else
			{
				text = Util.stripHtml(text);
				txtview_pname.setText(message.parentName);
				spn_msg.append(text);
				spn_msg.setSpan(colorspan_black, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Some reply layouts have no drive icon, so it is reset only when present.
				if (imgViewDrive != null)
				{
					imgViewDrive.setVisibility(View.GONE);
					replyview.setOnClickListener(null);
				}				
			}
			// Reply metadata is copied into messageInfo so selection, forwarding and downloads
			// started from this row see the parent's file id, hash and key.
			messageInfo.fileid = message.fileId;
			messageInfo.forwardhash = message.fileHash;
			messageInfo.parentkey = message.parentKey;
			messageInfo.parentDrive = message.parentDrive;
			txtview_pmessage.setText(spn_msg);

			txtview_ptime.setText(app.getFormattedDate(message.parentTime));
		}	
	}
	
    protected class MessageViewHolder extends RootHolder
    {
    	protected  View timeContainer = null;
    	protected ImageView imgview_status = null;
    	protected ImageView imgview_ack = null;
    	protected CircularProgressView circularProgressView = null;
    	protected View ackframe = null;
		/**
		 * Mirrors the message id; selection lookups and the reply-highlight check compare against
		 * it.
		 */
		public long position = 0;
		protected ImageView imgview_avatar = null;

		protected MessageViewHolder() {}
    }
    
    /**
     * Finds the acknowledgment views by fixed ids when constructed; subclasses look up the
     * remaining views.
     */
    protected class ChatMessageViewHolder extends MessageViewHolder
    {
    	protected Message message = null;

		protected ChatMessageViewHolder(View view)
		{
			imgview_ack = (ImageView) view.findViewById(R.id.layout_ack_view_imgView);
			circularProgressView = (CircularProgressView) view.findViewById(R.id.layout_ack_view_cbar);
			ackframe = (View) view.findViewById(R.id.layout_ack_view_frameLayout);
		}

		/**
		 * Same acknowledgment rules as the reply holder: NONE hides, a pending request spins,
		 * ACKNOWLEDGE shows the plain icon and any other state the ticked one, with the left
		 * variant when isyou is set.
		 */
		protected void setupAckLayout()
		{
			if (message.acknowledge == Acknowledge.NONE)
			{
				ackframe.setVisibility(View.GONE);
			}
			else
			{
				ackframe.setVisibility(View.VISIBLE);
				if (app.isContainsAcknowledgedRequest(message.messageid))
				{
					circularProgressView.startAnimation();
					circularProgressView.setVisibility(View.VISIBLE);
					imgview_ack.setVisibility(View.GONE);
				}
				else
				{
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					imgview_ack.setVisibility(View.VISIBLE);
					if (message.acknowledge == Acknowledge.ACKNOWLEDGE)
					{
						if(message.isyou)
							imgview_ack.setImageBitmap(bmp_acknowledge_left);
						else
							imgview_ack.setImageBitmap(bmp_acknowledge_right);
					}
					else
					{
						if(message.isyou)
							imgview_ack.setImageBitmap(bmp_acknowledged_left);
						else
							imgview_ack.setImageBitmap(bmp_acknowledged_right);
					}

				}
			}
		}
    }
    /**
     * Clicking acknowledge on an unacknowledged message marks it pending, shows the spinner and
     * hides the button before sending. If the send reports failure at once, all three steps are
     * undone. Any other state opens the list of users who acknowledged.
     */
    protected View.OnClickListener onclick_ack = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Object tag = v.getTag();
			MessageInfo info = null;
			CircularProgressView circularProgressView = null;
			if(tag instanceof MessageViewHolder)
			{
				MessageViewHolder holder = (MessageViewHolder)tag;
				info = ((MessageViewHolder)tag).messageInfo;
				circularProgressView = holder.circularProgressView;
			}
			else
			{
				// Any tag that isn't a MessageViewHolder is cast to FileReplyViewHolder, so this
				// listener only belongs on those two row kinds.
				FileReplyViewHolder holder = (FileReplyViewHolder)tag;
				info = holder.messageInfo;
				circularProgressView = holder.circularProgressView;
			}
			if (info.getAcknowledge() == Acknowledge.ACKNOWLEDGE)
			{
				app.addToAcknowledgedRequest(info.getMessageid());
				circularProgressView.startAnimation();
				circularProgressView.setVisibility(View.VISIBLE);
				v.setVisibility(View.INVISIBLE);
				if (!chat.sendAcknowledged(info.getMessageid()))
				{
					app.removeAcknowledgedRequest(info.getMessageid());
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
				}
			}
			else
				chatCallback.showAcknowledgedUsers(info.getMessageid(),v);
		}
	};
	
	/**
	 * The tag here is the MessageInfo itself, not a holder.
	 */
	protected View.OnClickListener onclick_ackright = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			MessageInfo info = (MessageInfo)v.getTag();
			chatCallback.showAcknowledgedUsers(info.getMessageid(),v);
		}
		
	};

	/**
	 * Scans the chat's distinct message ids for the parent, and the cursor position of the match
	 * is used as the list position to scroll to. A NullPointerException, for example from a null
	 * parent id, is swallowed and counts as not found.
	 */
	protected View.OnClickListener onclick_replyview = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			MessageInfo info = (MessageInfo)v.getTag();
			String pMessageid = info.getpMessageid();
			boolean found = false;
			Cursor cursor = null;
			try
			{
				cursor = app.getDataBaseAdapter().getMessagesWithDistinctMessageid(chat.getChatId(), new String[]{"messageid"});
				if (cursor.moveToFirst())
				{
					do
					{
						if (pMessageid.equals(cursor.getString(0)))
						{
							found = true;
							scrollToMessagePosition(cursor.getPosition());
							break;
						}
					} while (cursor.moveToNext());
				}
			}
			catch (NullPointerException e) {}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			// parent message is not in this chat history, so show it directly
			if (!found)
			{
				replymessage_parent_position = -1;
				chatCallback.showMessage(info.getpMessage());
			}
		}
		
	};

	/**
	 * The tag's parent message is used as the file path and its remote server id as the drive
	 * code.
	 */
	private View.OnClickListener listenerDownloadDriveFile = v -> {
		MessageInfo info = (MessageInfo) v.getTag();
		downloadDriveFile(info.getpMessage(), info.getRemoteServerId());
	};
    
    /**
     * File-reply row: a message bubble with a preview of the replied-to file, its thumbnail and an
     * acknowledgment frame.
     */
    protected class FileReplyViewHolder extends RootHolder
	{
		public long position = 0;
		protected  View additonalView = null;
		protected ImageView imageView_thumb = null;
		protected ImageView imageView_status = null;
		protected TextView txtview_pmessage = null;
		protected TextView txtview_pname = null;
		protected TextView txtview_ptime = null;
		protected TextView txtview_sendername = null;
		protected ImageView imgview_ack = null;
		protected CircularProgressView circularProgressView = null;
		protected View ackframe = null;
		protected Message message = null;
		protected ImageView imgview_avatar = null;

		protected FileReplyViewHolder() {}

		protected void initializeNameClickEvent(View viewParent)
		{
			txtview_sendername.setOnTouchListener(new SenderNameTouchListener(messageInfo,txtview_sendername,viewParent));
		}

		@Override
		protected void bind() 
		{
			// The id is set from the row position before the base bind, so the selection lookup
			// there uses this row.
			messageInfo.setId(position);
			super.bind();
			ackFrameVisiblity();
			// The extra view carries messageInfo as its tag, which listenerDownloadDriveFile
			// reads.
			additonalView.setTag(messageInfo);
		}

		/**
		 * The preview shows the file name from the path; if fileNameFromPath throws, it falls back
		 * to a description of the file type. Drive parents show their file name and a blank
		 * sender.
		 */
		protected void bindExtraView() 
		{
			String pmessage = message.parentMessage;
			if (message.parentDrive)
			{
				String fileName = DriveFileMessengerHandler.getFileName(pmessage);
				txtview_pmessage.setText(fileName);
				txtview_pname.setText("");
			}
			else
			{
				try
				{
					txtview_pmessage.setText(FileType.fileNameFromPath(pmessage));
				}
				catch (Exception e)
				{
					txtview_pmessage.setText(FileType.typeString(app,pmessage));
				}
				txtview_pname.setText(message.parentName);		
			}
			
			txtview_ptime.setText(app.getFormattedDate(message.parentTime));
			
			setFileReplyThumb(this,pmessage);
			messageInfo.fileid = message.fileId;
			messageInfo.forwardhash = message.fileHash;
			messageInfo.parentkey = message.parentKey;
			messageInfo.parentDrive = message.parentDrive;
		}

		/**
		 * Same rules as the other acknowledgment frames, but the pending check is keyed on
		 * messageInfo's message id.
		 */
		protected void ackFrameVisiblity()
		{
			Acknowledge acknowledge = message.acknowledge;
			if (acknowledge == Acknowledge.NONE)
			{
				ackframe.setVisibility(View.GONE);
			}
			else
			{
				ackframe.setVisibility(View.VISIBLE);
				if (app.isContainsAcknowledgedRequest(messageInfo.getMessageid()))
				{
					circularProgressView.startAnimation();
					circularProgressView.setVisibility(View.VISIBLE);
					imgview_ack.setVisibility(View.GONE);
				}
				else
				{
					circularProgressView.stopAnimation();
					circularProgressView.setVisibility(View.GONE);
					imgview_ack.setVisibility(View.VISIBLE);
					if (acknowledge == Acknowledge.ACKNOWLEDGE)
					{
						if(message.isyou)
							imgview_ack.setImageBitmap(bmp_acknowledge_left);
						else
							imgview_ack.setImageBitmap(bmp_acknowledge_right);
					}
					else
					{
						if(message.isyou)
							imgview_ack.setImageBitmap(bmp_acknowledged_left);
						else
							imgview_ack.setImageBitmap(bmp_acknowledged_right);
					}
				}
			}
		}
	}

	/**
	 * Base holder for file and audio rows. It keeps the row's FileInfo, theme paddings and bubble
	 * drawables, the selection overlay and the reaction view.
	 */
	public abstract class Holder
	{
		protected EmojiView emojiView;
		protected FileInfo fileInfo;
		protected ForegroundColorSpan fileNameColorSpn;
		public CircularProgressView pbar;
		public long position;
		protected int resourceEdit;
		protected int resourceTip;
		protected int resourceTipLess;
		protected ViewType viewType;
		protected TextView txtview_description = null;
		protected ImageView imgview_avatar = null;
		protected RelativeLayout layout_bubble = null;
		protected View view_selectionview = null;
		protected TextView txtview_time = null;
		protected TextView txtview_size = null;
		protected RelativeLayout layoutRoot = null;
		protected View viewReaction = null;

		/**
		 * Two padding sets: the first, with 25 units on the bubble's tail side, applies to items
		 * with a reply id (rid) under custom themes; the normal set applies otherwise.
		 */
		private int
				paddingTop,
				paddingBottom,
				paddingRight,
				paddingLeft,
				normalPaddingTop,
				normalPaddingBottom,
				normalPaddingRight,
				normalPaddingLeft;

		/**
		 * Tapping the selection overlay removes the item from the selection. The reaction view
		 * gets an EmojiView seeded from the first People entry. The whole row gets a swipe
		 * listener: a long press goes to the adapter's onLongClick, a tap selects, and a swipe
		 * replies.
		 */
		protected void initialize(View viewParent)
		{
			if (app.isSrpLightTheme(resources))
				txtview_description.setTextColor(Color.WHITE);
			else
				txtview_description.setTextColor(ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_textReadableColor));

			view_selectionview = viewParent.findViewById(R.id.layout_messenger_selectionview);
			if(view_selectionview != null)
				view_selectionview.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						disableMessageSelection();
					}
				});

			viewReaction = viewParent.findViewById(R.id.layout_reaction_view);
			if (viewReaction != null)
			{
				// Tapping an emoji opens the bottom sheet with the file's reactions, id and time.
				emojiView = new EmojiView(context, People.DATA[0].emoji, new EmojiView.EmojiClickedListener()
				{
					@Override
					public void emojiClicked(View view, String emoji)
					{
						msgCallback.showBottomSheet(fileInfo.getReactions(), fileInfo.getDataId(), fileInfo.getDataTime());
					}
				});
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				((LinearLayout)viewReaction).addView(emojiView, params);
			}

			viewParent.setOnTouchListener(new SwipeTouchListener(viewParent, viewParent) {

				@Override
				public void onLongClick(View view)
				{
					MessageHistoryAdapter.this.onLongClick(viewParent);
				}

				@Override
				public void onClick(View v)
				{
					// Denied files ignore taps and swipes.
					if (fileInfo.isDenied())
						return;
					enableMessageSelection();
				}

				@Override
				public void swipeDone() {
					if (fileInfo.isDenied())
						return;
					showReply(fileInfo);
				}
			});
		}

		private void selectionVisiblity(int visiblity)
		{
			if(view_selectionview != null)
				view_selectionview.setVisibility(visiblity);
		}

		/**
		 * Opens the action menu if needed, then adds this file to the selection.
		 */
		protected void startMessageSelection()
		{
			openActionMenu();
			enableMessageSelection();
		}

		/**
		 * A copy is stored, so rebinding this recycled holder to another row doesn't change what
		 * was selected.
		 */
		protected void enableMessageSelection()
		{
			if(selectionEnabled)
			{
				selectionVisiblity(View.VISIBLE);
				FileInfo selection = new FileInfo();
				fileInfo.copyTo(selection);
				addToSelected(fileInfo.rowid,selection);
			}
		}

		/**
		 * Hides the overlay and removes the file's row id from the selection; the last removal
		 * hides the menu.
		 */
		protected void disableMessageSelection()
		{
			if(selectionEnabled)
			{
				selectionVisiblity(View.GONE);
				removeFromSelected(fileInfo.rowid);
			}
		}

		/**
		 * Shows the in-progress state while a download or upload retry is pending for the hash,
		 * and the idle state otherwise.
		 */
		protected void action()
		{
			if(app.isDownloadRequested(fileInfo.hash))
				activate();
			else if(app.isRetryRequested(fileInfo.hash))
				activate();
			else
				deactivate();
		}

		/**
		 * With an active transfer monitor the transfer is cancelled directly. Without one, a
		 * background thread sets the database row's file status to Canceled and broadcasts a
		 * refresh. Downloads additionally drop the pending request and try to leave the download
		 * queue, and exceptions from that are only logged.
		 */
		protected void cancel()
		{
			FileTransferMonitor monitor = app.filetransfers.get(fileInfo.hash);
			if(monitor != null)
			{
				monitor.cancel();
			}
			else
			{
				// no active transfer, mark it canceled in the database
				new Thread()
				{
					@Override
					public void run()
					{
						ContentValues values = new ContentValues();
						values.put("filestatus", FileStatus.Canceled.ordinal());
						// sqlEscapeString quotes the hash, so it is embedded in the where clause
						// as a string literal.
						app.getDataBaseAdapter().updateMessage(values, "messageid = "+DatabaseUtils.sqlEscapeString(fileInfo.hash));
						app.sendBroadcast(new Intent("Message Refresh not Scroll"));
					}
				}.start();
			}
			if(fileInfo.download)
			{
				app.removeDownloadRequest(fileInfo.hash);
				try
				{
					DownloadManager.getInstance().removeFromQueue((IncomingFileTransferMonitor)monitor);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads description, remote id, reactions and read time from the cursor. The description
		 * view shows the file name at 80 percent size in the name colour, then a blank line, an
		 * edit icon when edited, and the description. For example, name "a.pdf", description "hi"
		 * and mode EDITED give "a.pdf\n\n  hi" with the icon over the two spaces.
		 */
		protected void bindView(Cursor cursor)
		{
			fileInfo.fdescription = cursor.getString(cursor.getColumnIndex("fdescription"));
			fileInfo.setRemoteServerId(cursor.getString(cursor.getColumnIndex("rsid")));
			fileInfo.setReactions(CursorExtenstionKt.extStringNullValueCheck(cursor, "reaction"));
			fileInfo.setReadTime(CursorExtenstionKt.extLongNullValueCheck(cursor, "statusdate"));
			String name = fileInfo.file.getName();
			if (name == null)
				name = "";
			String description = fileInfo.fdescription;
			if (description == null)
				description = "";

			String emoji = fileInfo.getReactionEmojis();
			emojiView.setText(emoji);
			// An empty reaction string hides the whole reaction row.
			if (emoji.isEmpty())
				viewReaction.setVisibility(View.GONE);
			else
				viewReaction.setVisibility(View.VISIBLE);

			if (name.isEmpty() && description.isEmpty())
			{
				txtview_description.setVisibility(View.GONE);
				txtview_description.setText("");
			}
			else
			{
				txtview_description.setVisibility(View.VISIBLE);
				SpannableStringBuilder builder = new SpannableStringBuilder();
				short nameLength = (short) name.length();
				if (!name.isEmpty())
				{
					builder.append(name);
					builder.setSpan(new RelativeSizeSpan(0.8f), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(fileNameColorSpn, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (!description.isEmpty())
				{
					builder.append("\n\n");
					if (fileInfo.getMessageMode() == MessageMode.EDITED)
						builder.append("  ", new ImageSpan(context, resourceEdit), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.append(description);
				}
				txtview_description.setText(builder);
			}

			// The overlay is shown only for a row already in the selection while selection mode is
			// on.
			if(selectionEnabled && containsInSelection(fileInfo.rowid))
				selectionVisiblity(View.VISIBLE);
			else
				selectionVisiblity(View.GONE);
		}

		/**
		 * Incoming side: the 25-unit padding goes on the left. The bubble drawables come from the
		 * subclass hook.
		 */
		protected void setupLeftResource()
		{
			paddingTop = padding_5;
			paddingBottom = padding_5;
			paddingLeft = padding_25;
			paddingRight = padding_5;

			normalPaddingTop = padding_5;
			normalPaddingBottom = padding_5;
			normalPaddingLeft = padding_10;
			normalPaddingRight = padding_5;

			setupLeftBubbleResource();
		}
		/**
		 * Outgoing side, mirroring the left setup with the 25-unit padding on the right.
		 */
		protected void setupRightResource()
		{
			paddingTop = padding_5;
			paddingBottom = padding_5;
			paddingLeft = padding_5;
			paddingRight = padding_25;

			normalPaddingTop = padding_5;
			normalPaddingBottom = padding_5;
			normalPaddingLeft = padding_5;
			normalPaddingRight = padding_10;
			setupRightBubbleResource();
		}
		private void setupDefaultStyle() {
			fileNameColorSpn = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.time));
			resourceEdit = chatTheme.getDefaultEditIcon();
		}

		/**
		 * Paddings are always set first. The default style stops after choosing the file-name
		 * colour and edit icon. Custom themes apply bubble and text colours, then the common hook,
		 * then the outgoing hook, so the side-specific hook runs last.
		 */
		protected void setupOutgoingChatTheme()
		{
			setupRightResource();
			if (chatTheme.defaultStyleEnabled) {
				setupDefaultStyle();
				return;
			}
			layout_bubble.setBackground(chatTheme.getOutgoingChatBubbleFile(context));
			txtview_description.setTextColor(chatTheme.outgoingTxtColor);
			txtview_time.setTextColor(chatTheme.outgoingTimeColor);
			txtview_size.setTextColor(chatTheme.outgoingTimeColor);
			fileNameColorSpn = new ForegroundColorSpan(chatTheme.outgoingTxtColor);
			resourceEdit = chatTheme.resourceOutgoingEditIcon;
			setupThemeConfig();
			setupOutgoingThemeConfig();
		}

		/**
		 * Incoming version of the theme setup, with the same order of steps.
		 */
		protected void setupInComingChatTheme()
		{
			setupLeftResource();
			if (chatTheme.defaultStyleEnabled) {
				setupDefaultStyle();
				return;
			}
			layout_bubble.setBackground(chatTheme.getIncomingChatBubbleFile(context));
			txtview_description.setTextColor(chatTheme.incomingTxtColor);
			txtview_time.setTextColor(chatTheme.incomingTimeColor);
			txtview_size.setTextColor(chatTheme.incomingTimeColor);
			fileNameColorSpn = new ForegroundColorSpan(chatTheme.incomingTxtColor);
			resourceEdit = chatTheme.resourceIncomingEditIcon;
			setupThemeConfig();
			setupIncomingThemeConfig();
		}

		/**
		 * In the default style the bubble drawable changes between tip and tipless for reply
		 * items. Custom themes keep the background and switch between the reply and normal
		 * paddings instead.
		 */
		protected void updateBubble() {
			if (chatTheme.defaultStyleEnabled) {
				if (fileInfo.rid != null)
					layout_bubble.setBackgroundResource(resourceTipLess);
				else
					layout_bubble.setBackgroundResource(resourceTip);
			} else {
				if (this.fileInfo.rid != null) {
					this.layoutRoot.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				} else {
					this.layoutRoot.setPadding(normalPaddingLeft, normalPaddingTop, normalPaddingRight, normalPaddingBottom);
				}
			}
		}

		public abstract void activate();
		public abstract void deactivate();
		protected abstract void setupIncomingThemeConfig();
		protected abstract void setupLeftBubbleResource();
		protected abstract void setupOutgoingThemeConfig();
		protected abstract void setupRightBubbleResource();
		protected abstract void setupThemeConfig();
	}
	
	/**
	 * Generic file row: a thumbnail plus a download, retry or denied label that turns into a
	 * cancelable spinner during a transfer.
	 */
	public class FileViewHolder extends Holder implements View.OnClickListener 
	{
		protected View view_balloon = null;
		protected TextView txtview_drtext = null;
		protected ImageView imgview_status = null;
		protected RoundedImageView imgview_thumb = null;
		protected View container = null;
		protected ImageView imgview_cross = null;
		protected boolean you = false;
		
		public FileViewHolder() 
		{
			fileInfo = new FileInfo();
		}

		@Override
		protected void initialize(View viewParent)
		{
			super.initialize(viewParent);
			// Taps and long presses on the thumbnail are forwarded with the thumbnail itself, so
			// the adapter's ImageView branches find this holder under the R.id.id_3 tag.
			imgview_thumb.setOnTouchListener(new SwipeTouchListener(imgview_thumb, viewParent) {
				@Override
				public void onLongClick(View view) {
					MessageHistoryAdapter.this.onLongClick(imgview_thumb);
				}

				@Override
				public void onClick(View view) {
					MessageHistoryAdapter.this.onClick(imgview_thumb);
				}

				@Override
				public void swipeDone()
				{
					if (fileInfo.isDenied())
						return;
					showReply(fileInfo);
				}
			});
		}

		/**
		 * Incoming (LEFT) rows always offer a download. Own rows offer a retry only when the local
		 * file exists and is non-empty; otherwise they offer a download. For example, a sent file
		 * that is missing locally shows Download.
		 */
		protected void initializefileTransferType()
		{
			if (viewType == ViewType.LEFT)
			{
				txtview_drtext.setText(" Download ");
				fileInfo.download = true;
			}
			else
			{
				File file = fileInfo.file;
				if(file.exists() && file.length() > 0)
				{
					fileInfo.download = false;
					txtview_drtext.setText("   Retry   ");
				}
				else
				{
					fileInfo.download = true;
					txtview_drtext.setText(" Download ");
				}
			}
		}

		/**
		 * Denied files get the denied label and icon; any other status that reaches here is
		 * labelled a remote server error.
		 */
		protected void changeToDenied()
		{
			if(fileInfo.fileStatus == FileStatus.Denied.ordinal()) 
				txtview_drtext.setText(" Denied ");
			else
				txtview_drtext.setText(" Remote server error");
			
			imgview_status.setImageBitmap(bmpFileDenied);
		}
		
		/**
		 * Ignored for denied files. The label starts a transfer and the spinner cancels it.
		 */
		@Override
		public void onClick(View view) 
		{
			if(fileInfo.fileStatus != FileStatus.Denied.ordinal())
			{
				if(view == txtview_drtext)
				{
					activate();
					activateTransfer();
				}
				else if(view == pbar)
				{
					deactivate(true);
					cancel();
				}
			}
		}

		/**
		 * With loader set, the spinner and cross hide after 50 ms and the padded label returns
		 * after 200 ms, both posted on a Handler for the calling thread's looper. Without it, all
		 * changes happen at once.
		 */
		private void deactivate(boolean loader) 
		{
			container.setVisibility(View.VISIBLE);
			if(loader)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						pbar.setVisibility(View.INVISIBLE);
						imgview_cross.setVisibility(View.INVISIBLE);
					}
				}, 50);
				
				handler.postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						container.setPadding(padding_15,padding_5,padding_15,padding_5);
						txtview_drtext.setVisibility(View.VISIBLE);
					}
				}, 200);
			}
			else
			{
				container.setPadding(padding_15,padding_5,padding_15,padding_5);
				pbar.setVisibility(View.INVISIBLE);
				imgview_cross.setVisibility(View.INVISIBLE);
				txtview_drtext.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Shows an indefinite spinner and the cross in a tightly padded container, replacing the
		 * label.
		 */
		@Override
		public void activate()
		{
			container.setVisibility(View.VISIBLE);
			container.setPadding(padding_5,padding_5,padding_5,padding_5);
			txtview_drtext.setVisibility(View.GONE);
			pbar.setIndefinite(true);
			pbar.setVisibility(View.VISIBLE);
			imgview_cross.setVisibility(View.VISIBLE);
		}

		@Override
		public void deactivate()
		{
			deactivate(false);
		}

		/**
		 * Hides the transfer container while keeping its space in the layout.
		 */
		public void hideDRContainer()
		{
			container.setVisibility(View.INVISIBLE);	
		}

		/**
		 * Downloads send the item's time in the "yyyy-MM-dd'T'HH:mm:ss" pattern, using the file
		 * date for normal items and the parent time for reply items (rid set). Both failure codes
		 * alert the user and reset the label. Other non-success results reset silently. Retries
		 * require a valid local path; otherwise a warning toast shows the path.
		 */
		private void activateTransfer() {
			if (fileInfo.download)
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
				String time = null;
				if(fileInfo.rid == null)
					time = format.format(fileInfo.date);
				else
					time = format.format(fileInfo.getpTime());

				// On success the spinner keeps running; the row is redrawn when the transfer state
				// changes elsewhere.
				switch (chat.sendDownloadRequest(fileInfo.hash,fileInfo.filename,time,fileInfo.rid,fileInfo.fileid,fileInfo.forwardhash,fileInfo.parentkey,fileInfo.getRemoteServerId(), fileInfo.getName(), fileInfo.isYou()))
				{
					case SUCCESSFUL:
						break;
					case FAILED_1:
					case FAILED_2:
						chat.sendMessageBoxAlertToUser("Download Failed!");
						deactivate();
						break;
					default:
						deactivate();
						break;
				}
			}
			else
			{
				if(FileUtil.isValidPath(fileInfo.filepath))
				{
					switch (chat.retryToSendFile(fileInfo.hash,fileInfo.filepath,fileInfo.rowid,fileInfo.getMessageStatus(),fileInfo.fdescription)) 
					{
						case SUCCESSFUL:
							Log.v("FileViewHolder", "Retry File Send Request successful");
							break;
						default:
							chat.sendMessageBoxAlertToUser("Failed. Please Retry!");
							deactivate();
							break;
					}
				}
				else
				{
					ActivityUtil.showToastMessage(context,fileInfo.filepath+"\n"+resources.getString(R.string.file_warning_msg));
				}
				
			}
		}

		/**
		 * Bubble drawables for the incoming side in the default style.
		 */
		@Override
		protected void setupLeftBubbleResource() {
			resourceTip = R.drawable.icon_bubble_you_filewhite;
			resourceTipLess = R.drawable.icon_bubble_file_tiplesswhite;
		}

		@Override
		protected void setupRightBubbleResource() {
			resourceTip = R.drawable.icon_bubble_me_file_green;
			resourceTipLess = R.drawable.icon_bubble_file_tiplessgreen;
		}

		/**
		 * The thumbnail's two top corners get the theme's bubble radius, and the bottom corners
		 * stay square.
		 */
		@Override
		protected void setupThemeConfig() {
			if (isCornerRadiusDrawable()) {
				int radius = (int) context.getResources().getDimension(chatTheme.bubbleStyle.cornerValue());
				imgview_thumb.setCornerRadius((float) radius, (float) radius, 0f, 0f);
			}
		}

		/**
		 * Incoming files in group chats and rooms use the group bubble, because
		 * isCornerRadiusDrawable is false only for them.
		 */
		@Override
		protected void setupIncomingThemeConfig() {
			if (!isCornerRadiusDrawable())
				layout_bubble.setBackground(chatTheme.getIncomingChatBubbleGCFile(context));
		}

		/**
		 * True for every outgoing item and for any item in a chat that is neither a group nor a
		 * room. For example, an incoming file in a group chat gives false.
		 */
		private boolean isCornerRadiusDrawable() {
			return !chat.isGroupChat() && !chat.isRoom() || ViewType.LEFT != viewType;
		}

		@Override
		protected void setupOutgoingThemeConfig() {

		}
	}
	
	/**
	 * Voice-message row. Playback goes through the player registered in app.file_audios under
	 * audioid; transfers work like the file row.
	 */
	public class AudioViewHolder extends Holder implements View.OnClickListener
	{
		protected ImageView imageView_status = null;
		protected ImageView imageView_transferaction = null;
		protected ImageView imageview_cross = null;
		protected View view_balloon = null;
		public SeekBar seekBar = null;
		public TextView txtview_start = null;
		public TextView txtview_duration = null;
		public ImageView imageview_audioaction = null;
		public String audioid = null;
		protected boolean you = false;
		private int resourceDownload =  R.drawable.icon_download;
		private int resourceUpload =  R.drawable.icon_upload;
		public int resourcePlay = R.drawable.icon_play;
		public int resourcePause = R.drawable.icon_pause;

		/**
		 * The view type is fixed at construction because initializefileTransferType and the theme
		 * hooks depend on it.
		 */
		public AudioViewHolder(ViewType viewType)
		{
			this.viewType = viewType;
			fileInfo = new FileInfo();
		}

		/**
		 * Incoming rows always download. Own rows show upload when the local file exists, with no
		 * length check unlike file rows, and download otherwise.
		 */
		protected void initializefileTransferType()
		{
			if (viewType == ViewType.LEFT)
			{
				imageView_transferaction.setImageResource(resourceDownload);
				fileInfo.download = true;
			}
			else
			{
				if (fileInfo.file.exists())
				{
					imageView_transferaction.setImageResource(resourceUpload);
					fileInfo.download = false;
				}
				else
				{
					imageView_transferaction.setImageResource(resourceDownload);
					fileInfo.download = true;
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			// The play button toggles playback of the registered player. A missing local file
			// shows a toast, and an unregistered id does nothing.
			if(imageview_audioaction == view)
			{
				SCAudioPlayer player = (SCAudioPlayer) app.file_audios.get(audioid);
				if(player != null)
				{
					if(player.isFileExist())
					{
						if(player.isPlaying())
							player.stop();
						else
							player.play();
					}
					else
					{
						toast.setText("File not found!");
						toast.show();
					}
					
				}
				
				
			}
			else if(fileInfo.fileStatus != FileStatus.Denied.ordinal())
			{
				if(imageView_transferaction == view)
				{
					activate();
					activateTransfer();
				}
				else if(pbar == view)
				{
					cancel();
					deactivate();
				}
			}
		}

		/**
		 * Transfer-in-progress state: the seek bar is reset and disabled, the play and transfer
		 * buttons hide, and the indefinite spinner and cross show.
		 */
		@Override
		public void activate()
		{
			seekBar.setProgress(0);
			seekBar.setEnabled(false);
			imageview_audioaction.setVisibility(View.INVISIBLE);
			imageView_transferaction.setVisibility(View.INVISIBLE);
			pbar.setVisibility(View.VISIBLE);
			pbar.setIndefinite(true);
			imageview_cross.setVisibility(View.VISIBLE);
			txtview_start.setText("0:0");
			txtview_duration.setText("0:0");
		}

		/**
		 * Idle state: the transfer button returns, and the play button stays hidden until
		 * showAudioAction runs.
		 */
		@Override
		public void deactivate()
		{
			seekBar.setProgress(0);
			seekBar.setEnabled(false);
			imageview_audioaction.setVisibility(View.INVISIBLE);
			pbar.setIndefinite(false);
			pbar.setVisibility(View.INVISIBLE);
			imageview_cross.setVisibility(View.INVISIBLE);
			imageView_transferaction.setVisibility(View.VISIBLE);
			txtview_start.setText("0:0");
			txtview_duration.setText("0:0");
		}
		
		/**
		 * Ready-to-play state after a transfer finishes: the seek bar is enabled and only the play
		 * button is shown.
		 */
		public void showAudioAction()
		{
			txtview_start.setText("0:0");
			txtview_duration.setText("0:0");
			seekBar.setEnabled(true);
			imageview_audioaction.setVisibility(View.VISIBLE);
			imageView_transferaction.setVisibility(View.INVISIBLE);
			pbar.setVisibility(View.INVISIBLE);
			imageview_cross.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Like the file row's transfer start, but the download time always comes from the file
		 * date, and only the two failure codes reset the view.
		 */
		private void activateTransfer() 
		{
			if (fileInfo.download)
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
				String time = format.format(fileInfo.date);
				switch (chat.sendDownloadRequest(fileInfo.hash,fileInfo.filename,time,fileInfo.rid,fileInfo.fileid,fileInfo.forwardhash,fileInfo.parentkey,fileInfo.getRemoteServerId(), fileInfo.getName(), fileInfo.isYou()))
				{
					case SUCCESSFUL:
						Log.v("AudioViewHolder", "Download Request audio send Successful");
						break;
					case FAILED_1:
					case FAILED_2:
						chat.sendMessageBoxAlertToUser("Download Failed !");
						deactivate();
						break;
				}
			}
			else
			{
				if(FileUtil.isValidPath(fileInfo.filepath))
				{
					switch (chat.retryToSendFile(fileInfo.hash,fileInfo.filepath,fileInfo.rowid,fileInfo.getMessageStatus(),fileInfo.fdescription)) 
					{
						case SUCCESSFUL:
							break;
						default:
							chat.sendMessageBoxAlertToUser("Failed To Retry !");
							deactivate();
							break;
					}
				}
				else
				{
					ActivityUtil.showToastMessage(context,fileInfo.filepath+"\n"+resources.getString(R.string.file_warning_msg));
				}
				
			}
		}
		
		@Override
		protected void setupOutgoingChatTheme()
		{
			super.setupOutgoingChatTheme();
		}

		@Override
		protected void setupInComingChatTheme()
		{
			super.setupInComingChatTheme();
		}

		@Override
		protected void setupLeftBubbleResource() {
			resourceTip = R.drawable.icon_bubble_youwhite;
			resourceTipLess = R.drawable.icon_bubble_youtlwhite;
		}

		@Override
		protected void setupRightBubbleResource() {
			resourceTip = R.drawable.icon_bubble_me_green;
			resourceTipLess = R.drawable.icon_bubble_me_tlgreen;
		}

		@Override
		protected void setupIncomingThemeConfig() {
			layout_bubble.setBackground(chatTheme.getIncomingChatBubble(context));
			txtview_start.setTextColor(chatTheme.incomingTimeColor);
			txtview_duration.setTextColor(chatTheme.incomingTimeColor);
			setupAudioResource(!chatTheme.isIncomingTxtDarkColor());
		}

		@Override
		protected void setupOutgoingThemeConfig() {
			layout_bubble.setBackground(chatTheme.getOutgoingChatBubble(context));
			txtview_start.setTextColor(chatTheme.outgoingTimeColor);
			txtview_duration.setTextColor(chatTheme.outgoingTimeColor);
			setupAudioResource(!chatTheme.isOutgoingTxtDarkColor());
		}

		@Override
		protected void setupThemeConfig() {

		}

		/**
		 * Light icons replace the defaults only when the theme text isn't dark; otherwise the dark
		 * defaults stay. It runs during theme setup, before the resource fields are read by
		 * initializefileTransferType.
		 */
		private void setupAudioResource(boolean isWhite) {
			if (isWhite) {
				resourceDownload =  R.drawable.icon_download_white;
				resourceUpload =  R.drawable.icon_upload_white;
				resourcePlay = R.drawable.icon_play_white;
				resourcePause = R.drawable.icon_pause_white;
				imageview_cross.setImageResource(R.drawable.icon_cross_white);
				seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			}
		}
	}
	
	protected class DriveMessageHolder extends FileReplyViewHolder
	{
		/**
		 * otherMe selects the incoming theme; otherwise the outgoing theme applies. The holder
		 * stores itself as the view's tag for the adapter's listeners.
		 */
		protected DriveMessageHolder(View view, boolean otherMe) 
		{
			messageInfo = new MessageInfo(MessageType.MESSAGE_DRIVE);
			view_bubble = view.findViewById(R.id.layout_drive_bubble);
			additonalView = view.findViewById(R.id.layout_drive_replyview);
			additonalView.setOnClickListener(listenerDownloadDriveFile);
			txtview_message = (TextView)view.findViewById(R.id.layout_drive_replymessage);
			setMessageLongClick(view);
			txtview_time = (TextView)view.findViewById(R.id.layout_drive_replytime);
			imageView_status = (ImageView)view.findViewById(R.id.layout_drive_replystatus);
			txtview_pmessage = (TextView) view.findViewById(R.id.layout_drive_message);
			txtview_pname = (TextView) view.findViewById(R.id.layout_drive_name);
			txtview_ptime = (TextView) view.findViewById(R.id.layout_drive_time);
			imageView_thumb = (ImageView) view.findViewById(R.id.layout_drive_thumb);
			ackframe = (View) view.findViewById(R.id.layout_drive_ackframe);
			imgview_ack = (ImageView) view.findViewById(R.id.layout_drive_ack);
			circularProgressView = (CircularProgressView) view.findViewById(R.id.layout_drive_cbar);
			view.setTag(this);
			if(otherMe)
				setupInComingChatTheme();
			else
				setupOutgoingChatTheme();
		}
		
		/**
		 * Builds a drive-share row from the cursor. For isyou rows an unread message gets a
		 * coloured bullet prefix; other rows show the delivery status icon. The text goes through
		 * spn_msg, and the message fields are copied into messageInfo before the base bind.
		 */
		protected void bind(Cursor cursor)
		{
			message = new Message(cursor);
			message.bindExtra(cursor);
			position = message.autoid;
			txtview_message.setText("");
			if(message.isyou){
				if (message.isUnRead) {
					txtview_message.setText(Html.fromHtml("<font color='#FF8300'>&#8226; </font>"));
				}} else {
				imageView_status.setImageBitmap(bitmapFromStatus(message.msgStatus));
			}
			// Secure messages get the literal "(SC) " prefix, which applySmiles then covers with
			// the secure icon.
			if (message.secure)
			{
				String fileName = "(SC) "+message.toString();
				spn_msg.append(fileName);
				length_message = fileName.length();
			}else
			{
				spn_msg.append(message.message);
				length_message = message.message.length();
			}
			if (message.mode == MessageMode.REMOVED)
			{
				additonalView.setVisibility(View.GONE);
				spn_msg.setSpan(msgRemovedColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				additonalView.setVisibility(View.VISIBLE);
				// With a search term, spn_msg is replaced by a highlighted builder made from the
				// raw message. That text lacks the secure prefix and anything appended before.
				if (searchString.isEmpty())
					spn_msg.setSpan(msgColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				else
					spn_msg = Util.highlightbackground(message.message, searchString, searchTxtColor, colorBgSearchTxt);
				setLinks(spn_msg);
				txtview_pmessage.setText(message.parentName);
				txtview_pname.setText("Drive");
				
				txtview_ptime.setText(app.getFormattedDate(message.parentTime));
			}
			applySmiles(this, message.mode, message.secure);
			// append rather than setText keeps the unread bullet in front of the message.
			txtview_message.append(spn_msg);
			txtview_time.setText(format_time.trim());
			
			messageInfo.setName(message.title);
			messageInfo.setMessage(message.message);
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(message.msgStatus));
			messageInfo.setIsYou(message.isyou);
			messageInfo.setTime(message.time);
			messageInfo.setMessageMode(message.mode);
			messageInfo.setAcknowledge(message.acknowledge);
			messageInfo.setId(position);
			// Only the chat's current message (same id as chat.messageInfo) can be editable, and
			// only when isyou is false.
			if(chat.messageInfo.getId() == position)
			{
				if (message.isyou)
				{
					messageInfo.setIsEditable(false);	
				}
				else
				{
					messageInfo.setIsEditable(true);	
				}

			}
			else
			{
				messageInfo.setIsEditable(false);
			}
			messageInfo.setMessageid(message.messageid);
			messageInfo.setMessageid2(message.messageid);
			messageInfo.setIsFile(false);
			messageInfo.setpMessageid(message.parentMessageId);
			messageInfo.setpMessage(message.parentMessage);
			messageInfo.setpName(message.parentName);
			messageInfo.setpTime(message.parentTime);
			messageInfo.fileid = message.fileId;
			messageInfo.setRemoteServerId(message.remoteServerId);
			messageInfo.setReactions(message.reactions);
			bind();
			
		}
	}

	protected class PollMessageViewHolder extends ChatMessageViewHolder
	{
		private LinearLayout layoutOptions;
		private View viewMultiSelection;
		private TextView txtViewMultipleSelection;
		private ImageView imgViewMultiSelectionIndicator1;
		private ImageView imgViewMultiSelectionIndicator2;
		private TextView txtViewVotes;
		private Poll poll;
		private PollOptionView pollOptionView;
		private ArrayList<PollVote> listVotes;
		private ArrayList<PollOptionView> listPollOptionsView = null;
		private SpannableStringBuilder spnOption;
		/**
		 * Highest vote count over the options; each option's bar is scaled against it.
		 */
		private int maxVoteCount = 0;

		/**
		 * Looks up the poll views. Incoming layouts have no status icon. The multi-selection
		 * indicators and labels are then coloured: the default style uses fixed resources, and
		 * custom themes pick dark or light assets from the side's text darkness.
		 */
		PollMessageViewHolder(View view, boolean isIncoming)
		{
			super(view);
			view.setTag(this);
			messageInfo = new MessageInfo(MessageType.MESSAGE_POLL);
			view_bubble  = view.findViewById(R.id.layout_message_poll_bubble);
			this.txtview_message = (TextView)view.findViewById(R.id.layout_message_poll_txtView_question);
			layoutOptions = (LinearLayout) view.findViewById(R.id.layout_message_poll_linearLayout_options);
			this.txtview_time = (TextView)view.findViewById(R.id.layout_message_poll_txtView_time);
			this.viewMultiSelection = view.findViewById(R.id.layout_message_poll_multiSelection);
			this.txtViewMultipleSelection = (TextView) viewMultiSelection.findViewById(R.id.layout_poll_multiSelection_label_txtView_multiple);
			this.imgViewMultiSelectionIndicator1 = (ImageView) viewMultiSelection.findViewById(R.id.layout_poll_multiSelection_label_imgView_indicator_1);
			this.imgViewMultiSelectionIndicator2 = (ImageView) viewMultiSelection.findViewById(R.id.layout_poll_multiSelection_label_imgView_indicator_2);
			this.txtViewVotes = (TextView) view.findViewById(R.id.layout_message_poll_txtView_viewVotes);
			txtViewVotes.setPaintFlags(txtViewVotes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			txtViewVotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showVotes();
				}
			});

			if (!isIncoming)
				imgview_status = (ImageView)view.findViewById(R.id.layout_message_poll_imgView_status);

			setMessageLongClick(view);
			if(isIncoming)
				setupInComingChatTheme();
			else
				setupOutgoingChatTheme();

			if (chatTheme.defaultStyleEnabled) {
				imgViewMultiSelectionIndicator1.setImageResource(R.drawable.poll_multi_selection_indicator);
				imgViewMultiSelectionIndicator2.setImageResource(R.drawable.poll_multi_selection_indicator);
				txtViewMultipleSelection.setTextColor(ContextCompat.getColor(context, R.color.poll_view_multiple_selection));
				txtViewVotes.setTextColor(ContextCompat.getColor(context, R.color.poll_view_votes));
			} else if(isIncoming) {
				txtViewVotes.setTextColor(chatTheme.incomingTxtColor);
				if (chatTheme.isIncomingTxtDarkColor()){
					txtViewMultipleSelection.setTextColor(Color.parseColor("#757575"));
					imgViewMultiSelectionIndicator1.setImageResource(R.drawable.poll_multi_selection_indicator_dark);
					imgViewMultiSelectionIndicator2.setImageResource(R.drawable.poll_multi_selection_indicator_dark);
				}
				else{
					txtViewMultipleSelection.setTextColor(Color.parseColor("#E0E0E0"));
					imgViewMultiSelectionIndicator1.setImageResource(R.drawable.poll_multi_selection_indicator);
					imgViewMultiSelectionIndicator2.setImageResource(R.drawable.poll_multi_selection_indicator);
				}
			} else {
				txtViewVotes.setTextColor(chatTheme.outgoingTxtColor);
				if(chatTheme.isOutgoingTxtDarkColor()) {
					txtViewMultipleSelection.setTextColor(Color.parseColor("#757575"));
					imgViewMultiSelectionIndicator1.setImageResource(R.drawable.poll_multi_selection_indicator_dark);
					imgViewMultiSelectionIndicator2.setImageResource(R.drawable.poll_multi_selection_indicator_dark);
				}
				else{
					txtViewMultipleSelection.setTextColor(Color.parseColor("#E0E0E0"));
					imgViewMultiSelectionIndicator1.setImageResource(R.drawable.poll_multi_selection_indicator);
					imgViewMultiSelectionIndicator2.setImageResource(R.drawable.poll_multi_selection_indicator);
				}
			}

			listPollOptionsView = new ArrayList<>();
		}

		/**
		 * Rebuilds the poll on every bind: option views from the previous row are removed first
		 * because the holder is recycled. Removed polls show only the italic removal text.
		 * Otherwise the question and one PollOptionView per option are created with their votes.
		 * For example, vote counts 2, 5 and 1 set maxVoteCount to 5 and every bar is scaled to 5.
		 */
		protected void bind(Cursor cursor)
		{
			message = new Message(cursor);
			message.bindExtra(cursor);
			position = message.autoid;
			messageInfo.setName(message.title);
			messageInfo.setMessage(message.message);
			messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(message.msgStatus));
			messageInfo.setIsYou(message.isyou);
			messageInfo.setTime(message.time);
			messageInfo.setMessageMode(message.mode);
			messageInfo.setAcknowledge(message.acknowledge);
			messageInfo.setId(message.autoid);
			messageInfo.setReactions(message.reactions);
			messageInfo.setPollVotes(message.pollVotes);
			messageInfo.setMessageid(message.messageid);
			messageInfo.setMessageid2(message.messageid);
			if(chat.messageInfo.getId() == position)
			{
				if (message.isyou)
				{
					messageInfo.setIsEditable(false);
				}
				else
				{
					messageInfo.setIsEditable(true);
				}

			}
			else
			{
				messageInfo.setIsEditable(false);
			}
			if (!message.isyou)
				imgview_status.setImageBitmap(bitmapFromStatus(message.msgStatus));
			this.setupAckLayout();
			layoutOptions.removeAllViews();
			listPollOptionsView.clear();
			if(message.mode == MessageMode.REMOVED) {
				txtViewVotes.setVisibility(View.GONE);
				viewMultiSelection.setVisibility(View.GONE);
				length_message = message.message.length();
				spn_msg.append(message.message);
				spn_msg.setSpan(msgRemovedColorSpan, 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, length_message, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				applySmiles(this,MessageMode.REMOVED, false);
				txtview_message.setText(spn_msg);

			} else {
				txtViewVotes.setVisibility(View.VISIBLE);
				poll = new Poll();
				poll.setMessageId(message.messageid);
				poll.bind(message.message);
				poll.bindVote(message.pollVotes);
				if(poll.isMultipleAnswerAllowed())
					viewMultiSelection.setVisibility(View.VISIBLE);
				else
					viewMultiSelection.setVisibility(View.GONE);

				if (message.secure)
				{
					spn_msg.append("(SC) "+poll.question);
					applySmiles(this,MessageMode.NONE,true);
				} else
				 	spn_msg.append(poll.question);
				spn_msg.setSpan(msgColorSpan, 0, spn_msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtview_message.setText(spn_msg);

				int optionIndex = 0;
				maxVoteCount = 0;
				for (String option: poll.listOptions) {
					pollOptionView = new PollOptionView(context, chatTheme,message.isyou);
					pollOptionView.setOptionIndex(optionIndex);
					pollOptionView.setCheckedListener(view -> PollMessageViewHolder.this.optionClicked((PollOptionView)view));
					spnOption = new SpannableStringBuilder();
					spnOption.append(option);
					spnOption.setSpan(msgColorSpan, 0, option.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					pollOptionView.setText(spnOption);
					listVotes  = poll.getVote(optionIndex);
					pollOptionView.bindVotes(listVotes);

					if(listVotes!=null && maxVoteCount < listVotes.size())
						maxVoteCount = listVotes.size();

					layoutOptions.addView(pollOptionView);

					listPollOptionsView.add(pollOptionView);

					optionIndex++;
				}
				setupMaxCount(false);
			}
			this.txtview_time.setText(format_time.trim());
			super.bind();
		}

		/**
		 * Applies the current maximum to every option bar, animated or not.
		 */
		private void setupMaxCount(boolean animate) {
			for (PollOptionView pollOptionView: listPollOptionsView) {
				pollOptionView.setMaxProgress(maxVoteCount, animate);
			}
		}

		/**
		 * Recomputes the maximum from every option, because lowering one count can lower the
		 * maximum. Every bar is then animated to the new scale.
		 */
		private void updateMaxProgress() {
			maxVoteCount = listPollOptionsView.stream().mapToInt(PollOptionView::getVoteCount).max().getAsInt();
			listPollOptionsView.forEach(pollOptionView -> pollOptionView.setMaxProgress(maxVoteCount, true));
		}

		/**
		 * Checking an option adds my vote, validated by user id in one-to-one chats and by name
		 * otherwise. Unchecking removes it. Polls allowing a single answer also remove my vote
		 * from every other checked option. The updated poll is then sent, and a failed send shows
		 * an error toast.
		 */
		private void optionClicked(PollOptionView view) {

			if(view.isChecked()) {
				view.addVote(poll.addMyVote(view.getOptionIndex(),chat.isSingleChat()? PollVote.Validation.USER_ID:PollVote.Validation.NAME));
			} else {
				view.removeVote(poll.removeMyVote(view.getOptionIndex()));
			}
			updateMaxCountAndProgress(view);

			//Remove All Others When Only One Answer Allowed
			if (!poll.isMultipleAnswerAllowed()) {
				for (PollOptionView pollOptionViewOther: listPollOptionsView) {
					if (pollOptionViewOther != view) {
						if (pollOptionViewOther.isChecked()) {
							pollOptionViewOther.removeVote(poll.removeMyVote(pollOptionViewOther.getOptionIndex()));
							updateMaxCountAndProgress(pollOptionViewOther);
						}
						pollOptionViewOther.setChecked(false);
					}
				}
			}

			com.privalia.srimaxutility.Result result = chat.sendPollVote(poll, messageInfo.getDataTime());
			if (result.isError()) {
				ActivityUtil.showErrorToast((Activity) context, result);
			}
		}

		/**
		 * A count above the current maximum raises it directly; anything else needs the full
		 * recompute. For example, with counts 3 and 3, one rising to 4 sets the maximum to 4,
		 * while one falling to 2 recomputes it to 3.
		 */
		private void updateMaxCountAndProgress(PollOptionView view) {
			int voteCount = view.getVoteCount();
			if(voteCount > maxVoteCount) {
				maxVoteCount = voteCount;
				setupMaxCount(true);
			} else {
				updateMaxProgress();
			}
		}

		/**
		 * Opens the votes screen for the poll as last bound or voted.
		 */
		private void showVotes() {
			ActivityPollVotes.open(context, poll);
		}
	}

	/**
	 * Plain notice row: it shows the message text of the cursor row and nothing else.
	 */
	protected class NotifyLeaveHolder
	{
		private TextView txtView;
		private Message message;
		protected NotifyLeaveHolder (View view) {
			view.setTag(this);
			txtView = (TextView) view.findViewById(R.id.layout_message_notify_leave_txtView);
		}

		protected void bind(Cursor cursor) {
			message = new Message(cursor);
			txtView.setText(message.message);
		}
	}
		
	protected abstract class RootHolder
	{
		protected int searchTxtColor;
		protected MessageInfo messageInfo = null;
		protected View view_selectionview = null;
		protected TextView txtview_time = null;
		protected TextView txtview_message = null;
		protected View view_bubble = null;
		protected View viewReaction = null;
		protected EmojiView emojiView = null;

		/**
		 * Per-side spans and icon resources, filled by the theme setup methods; bind code reads
		 * them when styling text.
		 */
		protected ForegroundColorSpan msgColorSpan, msgRemovedColorSpan, msgBuzzColorSpan;
		protected int resourceDelete, resourceEdit, resourceSecureChat;

		/**
		 * ClickableMovementMethod keeps links in the text clickable. The swipe listener maps a
		 * long press to the adapter's onLongClick with the parent view, a tap to selection, and a
		 * swipe to reply. Selection and reaction views are then set up.
		 */
		public void setMessageLongClick(View viewParent)
		{
			txtview_message.setMovementMethod(new ClickableMovementMethod(viewParent));
			txtview_message.setOnTouchListener(new SwipeTouchListener(txtview_message, viewParent) 
			{
				@Override
				public void onLongClick(View view) 
				{
					MessageHistoryAdapter.this.onLongClick(viewParent);

				}

				@Override
				public void onClick(View v)
				{
					enableMessageSelection();
				}

				@Override
				public void swipeDone() {
					showReply(messageInfo);
				}
			});
		 
			initialize(viewParent);
		}
		
		/**
		 * Link colour, selection overlay with parent swipe handling, then the reaction view.
		 */
		protected void initialize(View viewParent)
		{
			setupLinkColor(txtview_message);
			initializeSelectionParentView(viewParent);
			initializeReactionView(viewParent);
		} 

		/**
		 * A tap on the overlay removes the message from the selection. The parent view also gets
		 * the same swipe, tap and long-press behaviour as the text.
		 */
		protected void initializeSelectionParentView(View viewParent)
		{
			view_selectionview = viewParent.findViewById(R.id.layout_messenger_selectionview);
			if(view_selectionview != null)
				view_selectionview.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						disableMessageSelection();
					}
				});
			viewParent.setOnTouchListener(new SwipeTouchListener(viewParent, viewParent) {

				@Override
				public void onLongClick(View view)
				{
					MessageHistoryAdapter.this.onLongClick(viewParent);

				}

				@Override
				public void onClick(View v)
				{
					enableMessageSelection();
				}

				@Override
				public void swipeDone() {
					showReply(messageInfo);
				}
			});
		}

		/**
		 * Layouts without a reaction view leave emojiView null, which bind checks before use.
		 */
		protected void initializeReactionView(View viewParent)
		{
			viewReaction = viewParent.findViewById(R.id.layout_reaction_view);
			if (viewReaction != null)
			{
				emojiView = new EmojiView(context, People.DATA[0].emoji, new EmojiView.EmojiClickedListener()
				{
					@Override
					public void emojiClicked(View view, String emoji)
					{
						msgCallback.showBottomSheet(messageInfo.getReactions(), messageInfo.getDataId(), messageInfo.getDataTime());
					}
				});
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				((LinearLayout)viewReaction).addView(emojiView, params);
			}
		}

		/**
		 * Shows the selection overlay only for rows already selected in selection mode, and hides
		 * the reaction row when the message has no reactions.
		 */
		protected void bind()
		{
			if(selectionEnabled && containsInSelection(messageInfo.getId()))
				selectionVisiblity(View.VISIBLE);
			else
				selectionVisiblity(View.GONE);

			if (emojiView != null)
			{
				String emoji = messageInfo.getReactionEmojis();
				emojiView.setText(emoji);
				if (emoji.isEmpty())
				{
					viewReaction.setVisibility(View.GONE);
				}
				else
				{
					viewReaction.setVisibility(View.VISIBLE);
				}
			}
		}

		private void selectionVisiblity(int visiblity)
		{
			if(view_selectionview != null)
				view_selectionview.setVisibility(visiblity);
		}

		
		/**
		 * Opens the action menu if needed, then adds this message.
		 */
		private void startMessageSelection()
		{
			openActionMenu();
			enableMessageSelection();
		}
		
		/**
		 * Removed messages can never be added. The stored value is a copy, so recycling this
		 * holder doesn't change the selection.
		 */
		protected void enableMessageSelection()
		{
			if(selectionEnabled && messageInfo.getMessageMode() != MessageMode.REMOVED)
			{
				selectionVisiblity(View.VISIBLE);
				MessageInfo selection = new MessageInfo();
				messageInfo.copyTo(selection);
				addToSelected(messageInfo.getId(),selection);
			}
		}
		
		/**
		 * Hides the overlay and removes the message id; the last removal hides the action menu.
		 */
		protected void disableMessageSelection()
		{
			if(selectionEnabled)
			{
				selectionVisiblity(View.GONE);
				removeFromSelected(messageInfo.getId());
			}
		}

		/**
		 * Default style: the shared readable-colour span for text, red for buzz messages, the
		 * removed-message colour, and the theme's default icons.
		 */
		private void initializeDefaultStyle() {
			msgColorSpan = colorspan_black;
			msgBuzzColorSpan = clrspn_red;
			msgRemovedColorSpan = new ForegroundColorSpan(color_removedmsg);
			resourceDelete = chatTheme.getDefaultDeleteIcon();
			resourceEdit = chatTheme.getDefaultEditIcon();
			resourceSecureChat = chatTheme.getDefaultSecureChatIcon();
			searchTxtColor = txtReadableColorCode;
		}

		/**
		 * The default style stops after the default spans. Custom themes set the bubble, time and
		 * link colours, use the time colour for removed text, and choose the incoming icons.
		 */
		protected void setupInComingChatTheme() {
			if (chatTheme.defaultStyleEnabled) {
				initializeDefaultStyle();
				return;
			}
			view_bubble.setBackground(chatTheme.getIncomingChatBubble(context));
			txtview_time.setTextColor(chatTheme.incomingTimeColor);
			msgColorSpan = new ForegroundColorSpan(chatTheme.incomingTxtColor);
			txtview_message.setLinkTextColor(chatTheme.incomingTxtColor);
			msgRemovedColorSpan = new ForegroundColorSpan(chatTheme.incomingTimeColor);
			msgBuzzColorSpan = new ForegroundColorSpan(chatTheme.incomingTxtColor);
			resourceDelete = chatTheme.resourceIncomingDeleteIcon;
			resourceEdit = chatTheme.resourceIncomingEditIcon;
			resourceSecureChat = chatTheme.resourceIncomingSecurityIcon;
			searchTxtColor = chatTheme.incomingTxtColor;
		}

		/**
		 * Outgoing counterpart of the incoming setup, with the same order.
		 */
		protected void setupOutgoingChatTheme()
		{
			if (chatTheme.defaultStyleEnabled) {
				initializeDefaultStyle();
				return;
			}
			view_bubble.setBackground(chatTheme.getOutgoingChatBubble(context));
			txtview_time.setTextColor(chatTheme.outgoingTimeColor);
			msgColorSpan = new ForegroundColorSpan(chatTheme.outgoingTxtColor);
			txtview_message.setLinkTextColor(chatTheme.outgoingTxtColor);
			msgRemovedColorSpan = new ForegroundColorSpan(chatTheme.outgoingTimeColor);
			msgBuzzColorSpan = new ForegroundColorSpan(chatTheme.outgoingTxtColor);
			resourceDelete = chatTheme.resourceOutgoingDeleteIcon;
			resourceEdit = chatTheme.resourceOutgoingEditIcon;
			resourceSecureChat = chatTheme.resourceOutgoingSecurityIcon;
			searchTxtColor = chatTheme.outgoingTxtColor;
		}
	}

	/**
	 * Voice-call notice row. The caller sets messageInfo and the formatted time before bind.
	 */
	protected class VoiceCallViewHolder
	{
		protected TextView txtview_msg = null;
		protected TextView txtview_time = null;
		protected ImageView imgview_arrow = null;
		protected MessageInfo messageInfo = null;
		private String formatedTime = null;
		private View parentView = null;
		private String msg = null;

		public VoiceCallViewHolder(View view)
		{
			messageInfo = new MessageInfo(MessageType.MESSAGE_VOICECALL);
			parentView = view.findViewById(R.id.voicecallview_parent);
			txtview_msg = (TextView) view.findViewById(R.id.voicecallview_msgview);
			txtview_time = (TextView) view.findViewById(R.id.voicecallview_timeview);
			imgview_arrow = (ImageView) view.findViewById(R.id.voicecallview_arrowview);
			view.setTag(this);
		}

		protected void setformatedTime(String formatedTime)
		{
			this.formatedTime = formatedTime;
		}

		/**
		 * A missed-call message (isYou set and text starting with the missed key) gets the missed
		 * background and arrow. Otherwise isYou picks the incoming arrow and the rest the outgoing
		 * arrow.
		 */
		protected void bind() 
		{
			msg = messageInfo.getVoiceCallMessage(chat.getName());
			txtview_msg.setText(msg);
			if (messageInfo.isYou() && messageInfo.getMessage().startsWith(VoiceChat.MSG_KEY_MISSED))
			{
				parentView.setBackgroundResource(R.drawable.voicecall_bg_missedcall);
				imgview_arrow.setImageBitmap(bmp_voicecall_missed);	
			}
			else
			{
				parentView.setBackgroundResource(R.drawable.voicecall_background);
				if (messageInfo.isYou())
				{
					imgview_arrow.setImageBitmap(bmp_voicecall_incoming);		
				}
				else
				{
					imgview_arrow.setImageBitmap(bmp_voicecall_outgoing);
				}
			}

			txtview_time.setText(formatedTime);
			msg = null;
		}
	}
	
	/**
	 * Meeting invitation row showing the room id and a join link; tapping the link opens the
	 * meeting in a browser.
	 */
	protected class VideoConferenceHolder extends MessageViewHolder implements View.OnClickListener
	{		
		private ImageView imgViewWebCam = null;
		private View viewVBar = null;
		private TextView txtviewMeetingid = null;
		private TextView txtViewJoin = null;
		private TextView txtviewConference = null;
		private String formatedTime = null;
		private ForegroundColorSpan clrSpnJoin;
		private String txt;
		
		/**
		 * The touch listener installed by initializeSelectionParentView is cleared right away, so
		 * this row has no swipe-to-reply and plain click and long-click listeners handle it.
		 */
		public VideoConferenceHolder(View view)
		{
			messageInfo = new MessageInfo(MessageType.MESSAGE_VIDEO_CONFERENCE);
			txtview_time = (TextView)view.findViewById(R.id.layout_meeting_txtview_time);
			view_bubble = view.findViewById(R.id.layout_meeting_bubble);
			imgViewWebCam = (ImageView)view.findViewById(R.id.layout_meeting_imgview_webcam);
			viewVBar = view.findViewById(R.id.layout_meeting_view_vbar);
			txtviewMeetingid = (TextView)view.findViewById(R.id.layout_meeting_txtview_meetingid);
			txtViewJoin = (TextView)view.findViewById(R.id.layout_meeting_txtview_join);
			txtviewConference = (TextView)view.findViewById(R.id.layout_meeting_lbl_caption);
			
			view.setTag(this);
			txtViewJoin.setOnClickListener(this);
			initializeSelectionParentView(view);
			view.setOnTouchListener(null);
			initializeReactionView(view);

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MessageHistoryAdapter.this.onLongClick(view);
					return true;
				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					enableMessageSelection();
				}
			});

			// The meeting-id view doubles as the message view, so the RootHolder theme code has a
			// TextView to colour.
			txtview_message = txtviewMeetingid;
		}

		/**
		 * Join-link colour for the default style.
		 */
		private void setupDefault() {
			clrSpnJoin = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.video_conference_join_txtcolor));
		}

		/**
		 * The base setup runs first; in the default style only the join colour is set here. Custom
		 * themes also colour the labels, bar and join text, and choose the webcam icon from the
		 * text darkness.
		 */
		@Override
		protected void setupOutgoingChatTheme() {
			super.setupOutgoingChatTheme();
			if (chatTheme.defaultStyleEnabled) {
				setupDefault();
				return;
			}
			view_bubble.setBackground(chatTheme.getOutgoingChatBubble(context));
			txtviewMeetingid.setTextColor(chatTheme.outgoingTxtColor);
			txtviewConference.setTextColor(chatTheme.outgoingTxtColor);
			txtview_time.setTextColor(chatTheme.outgoingTimeColor);
			viewVBar.setBackgroundColor(chatTheme.outgoingTxtColor);
			clrSpnJoin = new ForegroundColorSpan(chatTheme.outgoingTimeColor);
			if (chatTheme.isOutgoingTxtDarkColor())
				imgViewWebCam.setImageResource(R.drawable.icon_video_conference_black);
			else
				imgViewWebCam.setImageResource(R.drawable.icon_video_conference_white);
		}

		@Override
		protected void setupInComingChatTheme() {
			super.setupInComingChatTheme();
			if (chatTheme.defaultStyleEnabled) {
				setupDefault();
				return;
			}
			view_bubble.setBackground(chatTheme.getIncomingChatBubble(context));
			txtviewMeetingid.setTextColor(chatTheme.incomingTxtColor);
			txtviewConference.setTextColor(chatTheme.incomingTxtColor);
			txtview_time.setTextColor(chatTheme.incomingTimeColor);
			viewVBar.setBackgroundColor(chatTheme.incomingTxtColor);
			clrSpnJoin = new ForegroundColorSpan(chatTheme.incomingTimeColor);
			if (chatTheme.isIncomingTxtDarkColor())
				imgViewWebCam.setImageResource(R.drawable.icon_video_conference_black);
			else
				imgViewWebCam.setImageResource(R.drawable.icon_video_conference_white);
		}

		protected void setformatedTime(String formatedTime)
		{
			this.formatedTime = formatedTime;
		}
		
		/**
		 * The position is synced from the message id before the base bind reads it for selection.
		 * Removed meetings hide their details and show the italic removal text in the join view.
		 * Others show the bold localized join prompt.
		 */
		@Override
		protected void bind() 
		{
			position = messageInfo.getId();
			super.bind();
			txtview_time.setText(formatedTime);
			txtviewMeetingid.setText(resources.getString(R.string.room_id)+": "+messageInfo.fileid);
			if(messageInfo.getMessageMode() == MessageMode.REMOVED)
			{
				viewVBar.setVisibility(View.GONE);
				imgViewWebCam.setVisibility(View.GONE);
				txtviewMeetingid.setVisibility(View.GONE);
				txtviewConference.setVisibility(View.GONE);
				
				txt = messageInfo.getMessage();
				spn_msg.append(txt);
				spn_msg.setSpan(msgRemovedColorSpan, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spn_msg.setSpan(new StyleSpan(Typeface.ITALIC), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				applySmiles(this,MessageMode.REMOVED, false);
				
				txtViewJoin.setText(spn_msg);
				txtViewJoin.setTypeface(Typeface.DEFAULT);
			}
			else
			{
				viewVBar.setVisibility(View.VISIBLE);
				imgViewWebCam.setVisibility(View.VISIBLE);
				txtviewMeetingid.setVisibility(View.VISIBLE);
				txtviewConference.setVisibility(View.VISIBLE);
				
				txt = resources.getString(R.string.click_here_to_join);
				spn_msg.append(txt);
				spn_msg.setSpan(clrSpnJoin, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				txtViewJoin.setText(spn_msg);
				txtViewJoin.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}

		@Override
		public void onClick(View view)
		{
			startConference();
		}
		
		protected void startConference()
		{
		    try
		    {
				URL url = new URL(messageInfo.getMessage());
			    String protocol = url.getProtocol();
			    String host = url.getHost();
				int port = url.getPort();

				String openfire_base_url = null;
				if (port == -1) {
					openfire_base_url = String.format("%s://%s", protocol, host);
				} else {
					openfire_base_url = String.format("%s://%s:%d", protocol, host, port);
				}
				// validates the base url
			    URL url2 =new URL(openfire_base_url);
			    openfire_base_url = openfire_base_url +"/"+messageInfo.fileid+"#userinfo.displayName='"+app.getMyDisplayName()+"'";

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(openfire_base_url));
				context.startActivity(i);
			} 
			catch (Exception e)
			{
				ActivityUtil.showToastMessageAsCenter(context, e.getMessage());	
			}
		}
	}
	
    /**
     * value_5 is the right padding given to the time view of right-to-left messages.
     */
    private short value_5;
	protected int colorBgSearchTxt;
	
	/**
	 * touch_start and touch_end are the exclusive lower and upper drag distances for swipe
	 * translation, set in the constructor.
	 */
	private float touch_start;
	private float touch_end;
	
	/**
	 * Replaces the theme with a new default ChatTheme. Status bitmaps are loaded only in the
	 * constructor, and holders read the theme only in their own setup.
	 */
	public void resetChatTheme()
	{
		chatTheme = new ChatTheme();
	}

	/**
	 * Creates a drive file for the local path, sets its remote id, and stops watching the local
	 * storage path before the download starts. The host is then told which file key is
	 * downloading, and a broadcast carries the key and a drive code.
	 */
	private void downloadDriveFile(String filePath, String driveCode) 
	{
		OutputDrive outputDrive = OutputDrive.Companion.getInstance();
		DriveFile driveFile = outputDrive.createDriveFile(filePath);
		driveFile.setRemoteServerId(driveCode);
		outputDrive.stopWatching(driveFile.storageFile().getAbsolutePath());
		DriveFileDownloadHandler.getInstance().download(driveFile, true);
		msgCallback.setActiveDownloadingDriveFileKey(driveFile.getFileKey());
		Intent intent = new Intent("chatDownloadDriveFile");
		intent.putExtra("privalia.outputmessenger.driveFileKey", driveFile.getFileKey());
		intent.putExtra("privalia.outputmessenger.driveCode", "3");
		context.sendBroadcast(intent);
	}

	/**
	 * Builds a thumbnail off the main thread for a file row and caches it in app's thumbnail
	 * cache.
	 */
	private class AsyncThumbTask extends AsyncTask<Object, Object, Bitmap> {

		private FileViewHolder holder = null;
		private long position = 0;
		private String path = null;

		public AsyncThumbTask(FileViewHolder holder, long position, String path) {
			this.holder = holder;
			this.position = position;
			this.path = path;
		}

		/**
		 * A saved thumbnail file is decoded, and regenerated from the source if decoding fails.
		 * Without a saved thumbnail, the extension picks a type icon centred on a thumbsize
		 * canvas, a PDF preview, the APK's icon, or a generated image thumbnail. Results are
		 * cached except for vCard and unknown types, which are rebuilt on each request.
		 */
		@Override
		protected Bitmap doInBackground(Object... param) {
			Bitmap bitmap = null;
			File file = new File(path);
			String thumbPath = null;
			int size = (int) resources.getDimension(R.dimen.thumbsize);
			// The assignment inside the condition stores the lookup result and tests it for null
			// in one step.
			if (null != (thumbPath = app.getThumbnailPath(Thumbnail.getThumbName(file.getName())))) {
				bitmap = BitmapFactory.decodeFile(thumbPath);
				if (null != bitmap)
				{
					app.putThumbnail(path, bitmap);
				}
				else 
				{
					bitmap = Thumbnail.saveThumbnail(app, file.getAbsolutePath(),file.getName());
					if (bitmap != null) 
					{
						app.putThumbnail(path, bitmap);
					}
				}
			} 
			else
			{
				String ext = Media.getExtension(path);
				if(FileType.isSheet(ext))
				{
					bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_sheet),size);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isDoc(ext))
				{
					bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_doc),size);
					app.putThumbnail(path, bitmap);
					
				}
				else if(FileType.isPdf(ext))
				{
					bitmap = Thumbnail.savePdfThumbnail(file);
					if(bitmap == null)
					{
						bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_pdf),size);
					}
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isApk(ext))
				{
					bitmap = BitmapUtil.generateBitmapInCenter(app.getAppIconFromApk(path), size);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isTextFile(ext))
				{
					bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_file_other),size);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isZip(ext))
				{
					bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_zip),size);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isJpg(ext) || FileType.isPng(ext))
				{
					bitmap = Thumbnail.saveThumbnail(app, file.getAbsolutePath(),file.getName());
					if(bitmap != null)
					{
						app.putThumbnail(path,bitmap);
					}
					else
					{
						bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_file_other),size);
					}
					// The image result is cached even when the generic icon was used as a
					// fallback.
					app.putThumbnail(path,bitmap);
				}
				else if(FileType.isVcf(ext))
				{
					bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vcf_thumb),size);
				}
				else
				{
					bitmap = BitmapUtil.generateBitmapInCenter(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_file_other),size);
				}
			}
			return bitmap;
		}

		/**
		 * The result is applied only if the holder still shows the same row; a holder recycled
		 * meanwhile keeps its own image. References are then dropped.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) 
		{
			if (holder.position == position && bitmap != null) 
			{
				holder.imgview_thumb.setImageBitmap(bitmap);
			}
			cleanObject();
		}

		private void cleanObject() 
		{
			holder = null;
			path = null;
		}
	}

	/**
	 * Same thumbnail pipeline for reply previews, but with raw icons that are not centred. A null
	 * path returns null right away.
	 */
	private class AsyncThumbFileReply extends AsyncTask<Object, Object, Bitmap> {

		private FileReplyViewHolder holder = null;
		private long position = 0;
		private String path = null;

		public AsyncThumbFileReply(FileReplyViewHolder holder, long position, String path) {
			this.holder = holder;
			this.position = position;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Object... param) {
			Bitmap bitmap = null;
			if (path == null) {
				return null;
			}
			File file = new File(path);
			String thumbPath = null;
			if (null != (thumbPath = app.getThumbnailPath(Thumbnail.getThumbName(file.getName())))) {
				bitmap = BitmapFactory.decodeFile(thumbPath);
				if (null != bitmap)
				{
					app.putThumbnail(path, bitmap);
				}
				else
				{
					bitmap = Thumbnail.saveThumbnail(app, file.getAbsolutePath(),file.getName());
					if (bitmap != null)
					{
						app.putThumbnail(path, bitmap);
					}
				}
			}
			else
			{
				String ext = Media.getExtension(path);
				if(FileType.isSheet(ext))
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_sheet);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isDoc(ext))
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_doc);
					app.putThumbnail(path, bitmap);

				}
				else if(FileType.isPdf(ext))
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_pdf);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isApk(ext))
				{
					bitmap = app.getAppIconFromApk(path);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isTextFile(ext))
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_file_other);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isZip(ext))
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_zip);
					app.putThumbnail(path, bitmap);
				}
				else if(FileType.isJpg(ext) || FileType.isPng(ext))
				{
					bitmap = Thumbnail.saveThumbnail(app, file.getAbsolutePath(),file.getName());
					if(bitmap != null)
					{
						app.putThumbnail(path,bitmap);
					}
					else
					{
						bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_file_other);
					}
					app.putThumbnail(path,bitmap);
				}
				else
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_file_other);
				}
			}
			return bitmap;
		}

		/**
		 * Applies the result only when the holder still shows the row the task was started for.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (holder.position == position && bitmap != null)
			{
				holder.imageView_thumb.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Disables the reaction picker on long press for the lifetime of this adapter; nothing shown
	 * here enables it again.
	 */
	public void restrictReaction()
	{
		showReactionInput = false;
	}
	
	/**
	 * Implemented by the screen hosting the list. It gives the adapter the action menus, reply,
	 * chat navigation, the list view, drive download tracking and reaction UI.
	 */
	public interface MessageHistoryCallback
	{
		public void showAllActionMenu();
		public void showFileActionMenu();
		public void showCopyActionMenu();
		public void showMessageActionMenu();
		public void hideMessageActionMenu();
		public void showCopyAndRemoveActionMenu();
		public void actionMenuVisiblity();
		public void swipeToReply(DataInfo dataInfo);
		public PinnedHeaderListView getMessageHistoryListView();
		public void openChat(String jabberid);
		public void setActiveDownloadingDriveFileKey(String fileKey);
		public void reactToMessage(MessageInfo messageInfo);
		public void clearActionMenus();
		public void disableReactModeThenActivateChat();
		public void showBottomSheet(String reactions, String dataId, long time);
	}
}
