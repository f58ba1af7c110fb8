/*
 * Turns a cursor of ticket messages into list rows for a support ticket conversation: emails, chat
 * messages, notes, status changes and notifications, each with optional attachments.
 * getItemViewType reads each row into a TicketMessage and picks one of twelve view types, newView
 * inflates the layout for that type and attaches a holder as the view's tag, and bindView hands
 * the cursor to that holder. The holders share adapter state: the map of selected messages, the
 * selection-mode flag, the cache of rendered email bodies and the callback used for action mode,
 * HTML views and attachments. Selection starts with a long press, grows with taps, and ends
 * through copy, clearing or deselecting the last item.
 */
package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.callback.TicketMessageCallback;
import com.privalia.outputdesklib.common.TouchListener;
import com.privalia.outputdesklib.database.models.Model;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.database.models.TicketOperator;
import com.privalia.outputdesklib.gui.TicketStatusview;
import com.privalia.outputdesklib.loader.ProfileImageLoader;
import com.privalia.outputdesklib.util.DeskBitmapUtil;
import com.privalia.outputdesklib.util.DeskUtil;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.PrivaliaStringUtils;
import com.privalia.srimaxutility.Util;

import com.privalia.htmllibrary.RichEditor;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Holders are nested inner classes so they can read the adapter's shared maps, colors and callback
 * directly.
 */
public class TicketMessageAdapter extends CursorAdapter {
    private LayoutInflater inflater              = null;
    private Resources resources                  = null;
    /**
     * Must be assigned before rows are created and before any user interaction: attachment
     * adapters copy it when they are constructed, and the selection and action-mode methods call
     * it without a null check.
     */
    public TicketMessageCallback ticketMessageCallback = null;
    private OutputDesk              outputDesk             = null;
    private ProfileImageLoader profileImageLoader   = null;
    private DeskBitmapUtil                  bitmapUtil             = null;
    /**
     * Rendered email bodies, keyed by message id and shared by every row, so a message's HTML is
     * cleaned and parsed only once however often its row is rebound.
     */
    private HashMap<String, HtmlTextView>   map_webviews           = null;
    private Bitmap                          bitmap_send            = null;
    private Bitmap                          bitmap_local           = null;
    /**
     * Selected messages keyed by postedon; two messages with the same postedon string share one
     * entry.
     */
    private HashMap<String, TicketMessage>  map_selected           = null;
    private boolean selectionEnabled    = false;
    private int                             colorTxt;
    /**
     * Avatar edge in pixels, from the 40-unit dimension, passed to the profile image loader for
     * every operator avatar.
     */
    private short size_avatar;
    private Context myContext;
    private int color_name;
    /**
     * Read once in the constructor; a night-mode change takes effect only in a new adapter.
     */
    private boolean nightmode;

    /**
     * The false argument turns off auto-requery, so the cursor is refreshed only through
     * swapCursor or changeCursor. Both status bitmaps are decoded once here and shared by every
     * email row.
     */
    public TicketMessageAdapter(Context context , Cursor c){
        super(context,c,false);
        myContext = context;
        resources       = myContext.getResources();
        inflater        = LayoutInflater.from(myContext);

        profileImageLoader = ProfileImageLoader.getProfileImageLoaderInstance();
        size_avatar     = (short)resources.getDimension(R.dimen.value_util_40);
        bitmapUtil      = DeskBitmapUtil.getInstance();
        bitmap_local    = BitmapFactory.decodeResource(resources , R.drawable.icon_desk_msg_local);
        bitmap_send     = BitmapFactory.decodeResource(resources , R.drawable.icon_desk_mail);
        outputDesk = OutputDesk.getInstance();
        map_selected    = new HashMap<>();
        map_webviews = new HashMap<>();

        color_name = ContextCompat.getColor(myContext,R.color.desk_color_name);
        colorTxt = ContextCompat.getColor(myContext,R.color.util_textReadableColor);
        nightmode = outputDesk.isNightMode(myContext);


    }

    /**
     * Builds a fresh TicketMessage from the current cursor row and decides the row layout from its
     * source code, operator flag, notification flag and attachments. The same decision runs in
     * getItemViewType(int) and in newView, so both always agree for a given row.
     */
    private int getItemViewType(Cursor cursor){
        TicketMessage ticketMessage = new TicketMessage();
        ticketMessage.bind(cursor);

        switch (ticketMessage.src) {
            // An empty source is either an internal note or a status change. An internal note from
            // a non-operator breaks out and ends up as MAIL_LEFT.
            case "":
                if(ticketMessage.is_internal_note) {
                    if(ticketMessage.isOp) {
                        return ViewTypes.NOTES_RIGHT;
                    }
                    break;
                }
                return ViewTypes.STATUS_RIGHT;
            // Chat and L sources share one branch. Notifications are checked first, so a
            // notification with an attachment still gets the notification layout.
            case "C":
            case "L":
                if(ticketMessage.isNotification()) {
                    return ViewTypes.NOTIFICATION_LEFT;
                }
                if(ticketMessage.getAttachment().length() == 0) {
                    if(ticketMessage.isOp) {
                        return ViewTypes.CHATMESSAGE_RIGHT;
                    }
                    else {
                        return ViewTypes.CHATMESSAGE_LEFT;
                    }
                }
                else {
                    if(ticketMessage.isOp) {
                        return ViewTypes.CHATMESSAGE_ATTACHMENT_RIGHT;
                    }
                    else {
                        return ViewTypes.CHATMESSAGE_ATTACHMENT_LEFT;
                    }
                }
            // Emails depend on the raw att string here, while the chat branch checks
            // getAttachment(); an empty att means no attachment list.
            case "E":
                if(ticketMessage.isOp) {
                    if(ticketMessage.att.isEmpty()) {
                        return ViewTypes.MAIL_RIGHT;
                    }
                    else {
                        return ViewTypes.MAIL_ATTACHMENT_RIGHT;
                    }
                }
                else {
                    if(ticketMessage.att.isEmpty()) {
                        return ViewTypes.MAIL_LEFT;
                    }
                    else {
                        return ViewTypes.MAIL_ATTACHMENT_LEFT;
                    }
                }
            // A note from a non-operator breaks out and falls back to MAIL_LEFT.
            case "N":
                if(ticketMessage.isOp) {
                    return ViewTypes.NOTES_RIGHT;
                }
                break;
            // W rows get their own type but share the left email layout and holder in newView.
            case "W":
                return ViewTypes.SMC_MESSAGE;
            default:
                break;
        }
        // Fallback for unknown sources and for the note cases that break out of the switch.
        return ViewTypes.MAIL_LEFT;
    }

    /**
     * CursorAdapter.getItem moves the cursor to the position and returns it, so the private
     * overload reads the right row.
     */
    public int getItemViewType(int position) {
        Cursor cursor   = (Cursor)getItem(position);
        return getItemViewType(cursor);
    }

    /**
     * Each holder constructor stores itself as the view's tag through TicketMessageHolder, so the
     * new expressions are not assigned; bindView later retrieves the holder with getTag.
     * Attachment types reuse the plain layouts and add a horizontal list in their holder
     * constructor.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int type_view = getItemViewType(cursor);
        View view   = null;
        switch (type_view){
            case ViewTypes.MAIL_LEFT:
            case ViewTypes.SMC_MESSAGE:
                view    = inflater.inflate(R.layout.layout_ticketmessage_mail_left, parent, false);
                new EmailViewHolder(view , false);
                return view;
            case ViewTypes.MAIL_ATTACHMENT_LEFT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_mail_left, parent, false);
                new EmailViewAttachmentHolder(view , false);
                return view;
            case ViewTypes.MAIL_RIGHT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_mail_right, parent, false);
                new EmailViewHolder(view , true);
                return view;
            case ViewTypes.MAIL_ATTACHMENT_RIGHT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_mail_right, parent, false);
                new EmailViewAttachmentHolder(view , true);
                return view;
            case ViewTypes.NOTES_RIGHT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_notes_right, parent, false);
                new NotesViewHolder(view);
                return view;
            case ViewTypes.STATUS_RIGHT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_status_right, parent, false);
                new StatusViewHolder(view);
                return view;
            case ViewTypes.CHATMESSAGE_LEFT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_chatmessage_left, parent, false);
                new ChatMessageViewHolder(view);
                return view;
            case ViewTypes.CHATMESSAGE_RIGHT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_chatmessage_right, parent, false);
                new ChatMessageViewHolder(view);
                return view;
            case ViewTypes.CHATMESSAGE_ATTACHMENT_LEFT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_chatmessage_left, parent, false);
                new ChatMessageAttachmentViewHolder(view);
                return view;
            case ViewTypes.CHATMESSAGE_ATTACHMENT_RIGHT:
                view    = inflater.inflate(R.layout.layout_ticketmessage_chatmessage_right, parent, false);
                new ChatMessageAttachmentViewHolder(view);
                return view;
            case ViewTypes.NOTIFICATION_LEFT:
                view    = inflater.inflate(R.layout.layout_ticketnotification, parent, false);
                new NotificationViewHolder(view);
                return view;
        }

        // Every value the private getItemViewType returns has a case above, so this is reached
        // only for a type outside that set.
        return null;
    }

    /**
     * The recycled view always comes from newView for the same view type, so its tag is the
     * matching holder class.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        TicketMessageHolder holder  = (TicketMessageHolder)view.getTag();
        holder.bindView(cursor);
    }

    /**
     * The list recycles views per type, so every ViewTypes value must stay between 0 and COUNT -
     * 1.
     */
    public int getViewTypeCount() {
        return ViewTypes.COUNT;
    }

    /**
     * The flag makes the callback fire once per switch into selection mode, however many long
     * presses follow.
     */
    private void enableActionMode(){
        if(!selectionEnabled){
            selectionEnabled = true;
            ticketMessageCallback.showActionMode();
        }
    }

    /**
     * Counterpart of enableActionMode; the callback fires only if selection mode was on.
     */
    private void disableActionMode(){
        if(selectionEnabled){
            selectionEnabled = false;
            ticketMessageCallback.closeActionMode();
        }
    }

    /**
     * Re-adding the same message replaces its entry, so the count passed to validateActionMenu
     * does not grow.
     */
    public void addToSelected(TicketMessageHolder holder){
        map_selected.put(holder.ticketMessage.postedon , holder.ticketMessage);
        ticketMessageCallback.validateActionMenu((short)map_selected.size());
    }

    /**
     * When one entry is left, action mode closes before removal, on the assumption that this
     * holder's message is that entry; the menu is then revalidated with the new count, 0 in that
     * case.
     */
    public void removeSelected(TicketMessageHolder holder){
        if(map_selected.size() == 1){
            disableActionMode();
        }
        map_selected.remove(holder.ticketMessage.postedon);
        ticketMessageCallback.validateActionMenu((short)map_selected.size());
    }

    /**
     * Does not call the callback; notifyDataSetChanged rebinds every row, and the base bindView
     * then hides each selection overlay because selectionEnabled is false.
     */
    public void clearAllSelected(){
        selectionEnabled    = false;
        map_selected.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null when none or several messages are selected, so callers act only on a single
     * selection.
     */
    public TicketMessage getTicketMessageIfSingleSelected(){
        if(map_selected.size() == 1){
            Iterator<Map.Entry<String , TicketMessage>> iterator = map_selected.entrySet().iterator();
            if(iterator.hasNext()){
                Map.Entry<String , TicketMessage> entry = iterator.next();
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Copying into a TreeMap orders the messages by postedon; because postedon is an ISO-style
     * timestamp, string order matches time order. Each message's HTML is stripped and trimmed, and
     * entries are joined by a blank line: three selected messages give "A\n\nB\n\nC" with no
     * trailing separator. Action mode is then closed and the selection cleared.
     */
    public void copySelectedMessage(){
        TreeMap<String , TicketMessage> treeMap = new TreeMap<>();
        treeMap.putAll(map_selected);
        int count   = treeMap.size();
        String copytxt  = "";
        int i = 1;

        for (Map.Entry<String, TicketMessage> ticketMessageEntry : treeMap.entrySet()) {
            copytxt += Util.stripHtml(ticketMessageEntry.getValue().content).trim();
            if (i != count) {
                copytxt += "\n\n";
            }
            i++;
        }

        Util.copyTextToClipboard(myContext , copytxt);
        ActivityUtil.showToastMessageAsCenter(myContext,"Message Copied");
        disableActionMode();
        clearAllSelected();
    }

    /**
     * Does nothing unless exactly one message is selected.
     */
    public void discardTicketMessage(){
        TicketMessage ticketMessage = getTicketMessageIfSingleSelected();
        if(ticketMessage != null){
            ticketMessage.discardMessage();
        }
    }

    /**
     * Expects exactly one selected message, since the single-selection lookup returns null
     * otherwise. Only mail replies open: HTML content passes through as is, while plain text has
     * its newlines turned into <br/> so line breaks survive HTML rendering; CSS is removed in both
     * cases.
     */
    public void openEmailInSeparateView(){
        TicketMessage ticketMessage = getTicketMessageIfSingleSelected();
        if(ticketMessage.isMailReply()){
            if(ticketMessage.isHtml || ticketMessage.content.startsWith("<html")){
                ticketMessageCallback.showHtmlView(PrivaliaStringUtils.removeCSS(ticketMessage.content));
            }
            else{
                String content  = ticketMessage.content.replaceAll("\n","<br/>");
                ticketMessageCallback.showHtmlView(PrivaliaStringUtils.removeCSS(content));
            }
        }
    }

    /**
     * Links stay at the text view's default color unless night mode is on.
     */
    private void setLinkTextColor(TextView textView){
        if(nightmode){
            textView.setLinkTextColor(Color.WHITE);
        }
    }

    private String formatAsHtml(String content){
        StringBuilder stringBuilder = new StringBuilder("<html>");
        stringBuilder.append("<head>");
        stringBuilder.append("<link type=\"text/css\" />");
        stringBuilder.append("</head>");
        stringBuilder.append("<body>");
        stringBuilder.append(content);
        stringBuilder.append("</body>");
        stringBuilder.append("</html>");
        return stringBuilder.toString();

    }

    /**
     * Renders an email bubble. The body is a cached HtmlTextView inserted at the top of the bubble
     * container; an optional status view goes above it; imageView shows either the send status
     * (operator mail) or the seen marker (customer mail).
     */
    protected class EmailViewHolder extends TicketMessageHolder {
        protected WebView webView                   = null;
        protected LinearLayout layout_bubbleContainer = null;
        private TicketStatusview ticketStatusview               = null;
        private TextView txtview_stripmsg                       = null;
        private HtmlTextView htmlTextView                       = null;
        private RichEditor richEditor                           = null;
        private ImageView imageView                      = null;
        private TextView sdHtmlTextView                         = null;

        /**
         * The side decides which container id the layout provides; the icon is wired to this
         * holder's onClick, which handles it before falling back to the base click logic.
         */
        public EmailViewHolder(View view , boolean right){
            super(view);
            initializeSelectionView(view);
            initializeClickListener();
            if(right) {
                layout_bubbleContainer  = (LinearLayout)view.findViewById(R.id.layout_ticketmessage_mail_right_bubbleContainer);
            }
            else{
                layout_bubbleContainer  = (LinearLayout)view.findViewById(R.id.layout_ticketmessage_mail_left_bubbleContainer);
            }

            imageView  = (ImageView)view.findViewById(R.id.layout_ticketmessage_mail_imgview);
            imageView.setOnClickListener(this);
            imageView.setBackgroundResource(R.drawable.util_ripple_button_effect);
        }

        private void initializeWebview(){
            LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            webView = new WebView(myContext);
            webView.setLayoutParams(layoutParams);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(true);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setOnTouchListener(new TouchListener(webView){
                @Override
                public void onLongClick(View v) {
                    parentView.performLongClick();
                }

                @Override
                public void onClick(View view) {
                    parentView.performClick();
                }
            });
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            webView.setFocusable(false);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        private void initializeHtmlTextView(){
            LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            htmlTextView    = new HtmlTextView(myContext);
            htmlTextView.setLayoutParams(layoutParams);
            htmlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16f);
            htmlTextView.setRemoveTrailingWhiteSpace(true);
            htmlTextView.setTextColor(colorTxt);
            setLinkTextColor(htmlTextView);
            htmlTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

        }

        private void initializeSDHtmlTextView(){
            LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            sdHtmlTextView    = new TextView(myContext);
            sdHtmlTextView.setLayoutParams(layoutParams);
            sdHtmlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16f);
            sdHtmlTextView.setTextColor(Color.BLACK);
            sdHtmlTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

        }

        // Removes line breaks inside tags, at most five passes
        private String stripNewLine(String content){
            Matcher matcher;
            Pattern pattern;
            // [^>]* is greedy, so in each tag the match reaches the last run of newlines before
            // '>'; one pass removes one run per tag. For "<a\nhref=x\nid=y>" the first pass gives
            // "<a\nhref=xid=y>" and the second "<ahref=xid=y>", since newlines are deleted, not
            // replaced with spaces. A tag with more than five separate line breaks keeps the rest.
            String pattern_word = "(?<TAG><[^>]*)\\n+";
            short count  = 0;

            while (true){
                if(count < 5) {
                    pattern = Pattern.compile(pattern_word, Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(content);
                    if(matcher.find()) {
                        content = matcher.replaceAll("$1");
                        count++;
                    }
                    else{
                        break;
                    }
                }
                else{
                    break;
                }
            }
            return content;
        }

        /**
         * The holder is recycled, so the body view left from the previous message is detached
         * first; its cache entry is not touched.
         */
        protected void bindView(Cursor cursor){
            super.bindView(cursor);

            if(htmlTextView != null) {
                layout_bubbleContainer.removeView(htmlTextView);
            }

            // Rendered views are cached per message id
            HtmlTextView      refhtmlTextView  = map_webviews.get(ticketMessage.messageid);
            // A cached view may still be attached to the row that showed this message before, so
            // the cached branch below detaches it from that parent first; a View can have only one
            // parent.
            htmlTextView

                    = refhtmlTextView;

            // First time this message is shown: create the view, cache it at once, then clean the
            // HTML once and render it.
            if (htmlTextView == null) {
                initializeHtmlTextView();
                map_webviews.put(ticketMessage.messageid, htmlTextView);
                String content  = ticketMessage.content;

                // Removes the head block, <o:p> elements, the html and body wrapper tags and every
                // inline style attribute; these patterns are case-sensitive, hence the separate
                // upper-case pass below.
                content = content.replaceAll("<head([\\S\\s]*?)>([\\S\\s]*?)<\\/head>" , "");
                content = content.replaceAll("<o:p([\\S\\s]*?)>([\\S\\s]*?)<\\/o:p>" , "");
                content = content.replaceAll("<html([\\S\\s]*?)>|<\\/html>|<body([\\S\\s]*?)>|<\\/body>" , "");
                content = content.replaceAll("style=['\"\"].*?['\"\"]" , "");

                // Upper-case variants

                content = content.replaceAll("<HEAD([\\S\\s]*?)>([\\S\\s]*?)<\\/HEAD>" , "");
                content = content.replaceAll("<HTML([\\S\\s]*?)>|<\\/HTML>|<BODY([\\S\\s]*?)>|<\\/BODY>" , "");
                content = content.replaceAll("STYLE=['\"\"].*?['\"\"]" , "");

                // Each successful step overwrites htmlContent, so an exception inside this block
                // leaves the result of the steps before it.
                String htmlContent = content;
                try {

                    // Drops whitespace after an opening tag with no attributes, for example
                    // "<div>\n  text" becomes "<div>text".
                    String pattern_word = "(?<TAG><\\w*\\s*?>)\\s*";
                    Pattern pattern = Pattern.compile(pattern_word, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(htmlContent);
                    htmlContent = matcher.replaceAll("$1");

                    // Removes spaces before the closing bracket of a bare tag, so "<b  >" becomes
                    // "<b>".
                    pattern_word = "(?<TAG><\\w*)\\s+>";
                    pattern = Pattern.compile(pattern_word, Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(htmlContent);
                    htmlContent = matcher.replaceAll("$1>");

                    htmlContent = stripNewLine(htmlContent);

                    // Drops whitespace between a closing tag and a following attribute-free
                    // opening tag, so "</p>\n<p>" becomes "</p><p>".
                    pattern_word = "(?<ETAG></\\w*>)\\s*(?<STAG><\\w*\\s*?>)";
                    pattern = Pattern.compile(pattern_word, Pattern.CASE_INSENSITIVE);
                    matcher = pattern.matcher(htmlContent);
                    htmlContent = matcher.replaceAll("$1$2");


                }
                catch (Exception e){

                }

                // Order matters here: every break is first normalized to "<br />" so the
                // run-collapsing pattern sees one form. For example "a<br><br><br><br>b" ends as
                // "a<br/><br/>b". Newlines left over then become <br/>, <p> is dropped and </p>
                // becomes a break, so paragraphs render as line breaks; style blocks and empty
                // span, p or div pairs are removed last.
                htmlContent = htmlContent.replaceAll("<br\\s*\\/?>\\s*" , "<br />");
                htmlContent = htmlContent.trim().replaceAll(">\\s*<", "><");
                htmlContent = htmlContent.replaceAll("(\\n\\s*){3,}" , "\n\n");
                htmlContent = htmlContent.replaceAll("(<br\\s*\\/?>){3,}" , "<br/><br/>");
                htmlContent = htmlContent.replaceAll("\\n" , "<br/>");
                htmlContent = htmlContent.replaceAll("<p>" , "");
                htmlContent = htmlContent.replaceAll("</p>" , "<br/>");
                htmlContent = htmlContent.replaceAll("<style([\\S\\s]*?)>([\\S\\s]*?)<\\/style>","");
                htmlContent = htmlContent.replaceAll("<(span|p|div)*\\s*?>\\s*?</(span|p|div)*>","");

                new HtmlHttpImageGetter(htmlTextView, null, true).enableCompressImage(false , 90);
                // Tables in the message are drawn as the link text "[.....]"; tapping it opens the
                // full cleaned message HTML through ClickableTableSpanImpl and the callback.
                DrawTableLinkSpan drawTableLinkSpan = new DrawTableLinkSpan();
                drawTableLinkSpan.setTableLinkText("[.....]");
                htmlTextView.setDrawTableLinkSpan(drawTableLinkSpan);
                htmlTextView.setClickableTableSpan(new ClickableTableSpanImpl(htmlContent));
                htmlTextView.setHtml(htmlContent);

                // Index 0 places the body first; a status view added afterwards at index 0 lands
                // above it, and any attachment list stays below.
                layout_bubbleContainer.addView(htmlTextView, 0);

            } else {
                ViewGroup parent    = (ViewGroup)refhtmlTextView.getParent();
                if(parent != null){
                    parent.removeView(htmlTextView);
                }
                layout_bubbleContainer.addView(htmlTextView , 0);
            }

            // Set on every bind because the same cached view may appear in a different row each
            // time; taps and long presses on the text are re-routed as performClick and
            // performLongClick so selection keeps working over the body.
            htmlTextView.setOnTouchListener(new TouchListener(htmlTextView) {
                @Override
                public void onLongClick(View v) {
                    parentView.performLongClick();
                }

                @Override
                public void onClick(View view) {
                    parentView.performClick();
                }
            });

            // Status and strip views belong to the previous message; they are removed and dropped
            // before this message's own are added.
            if(ticketStatusview != null) {
                layout_bubbleContainer.removeView(ticketStatusview.getLayout());
                ticketStatusview = null;
            }

            if(txtview_stripmsg != null) {
                layout_bubbleContainer.removeView(txtview_stripmsg);
                txtview_stripmsg    = null;
            }

            // A status view appears only when the message carries a status change.
            if(!ticketMessage.status_before.isEmpty()){
                LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                ticketStatusview    = new TicketStatusview(myContext);
                layout_bubbleContainer.addView(ticketStatusview.getLayout() , 0 , layoutParams);
                ticketStatusview.bindStatus(ticketMessage.status_before, ticketMessage.status_after);
            }

            // Strip messages are not displayed
            if(!ticketMessage.stripmsg.isEmpty()) {
            }

            // For operator mail the icon shows send state: hidden for None, the local icon for
            // Local, the mail icon for any other state.
            if(ticketMessage.isOp) {
                switch (TicketMessage.SendStatus.fromValue(ticketMessage.sendstatus)) {
                    case None:
                        imageView.setImageBitmap(null);
                        imageView.setVisibility(View.GONE);
                        break;
                    case Local:
                        imageView.setImageBitmap(bitmap_local);
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        imageView.setImageBitmap(bitmap_send);
                        imageView.setVisibility(View.VISIBLE);
                        break;
                }
            }
            else{
                // For customer mail the same icon acts as the seen marker and is shown only when
                // someone has seen the message.
                imgview_eye = imageView;
                setEyeViewVisiblity();
            }
        }

        private void initializeStripTextView(){
            txtview_stripmsg    = new TextView(myContext);
            txtview_stripmsg.setTextColor(Color.BLACK);
            layout_bubbleContainer.addView(txtview_stripmsg);
        }

        /**
         * Icon taps are handled here, and every other view goes to the base handler. An operator
         * icon shows a "Sent from" tooltip only in Send state, closes on any touch or after 3000
         * ms, and appears after 300 ms; in other states the tap does nothing. A customer icon
         * opens the seen popup.
         */
        @Override
        public void onClick(View v) {
            if (v == imageView) {
                if (ticketMessage.isOp) {
                    if (ticketMessage.sendstatus == TicketMessage.SendStatus.Send.ordinal()) {
                        myContext.getResources().getDisplayMetrics();
                        String txt = "Sent from " + ticketMessage.from_email;
                        Tooltip.Builder builder = new Tooltip.Builder()
                                .anchor(v, Tooltip.Gravity.LEFT)
                                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 3000L)
                                .text(txt)
                                .withArrow(true)
                                .withOverlay(false)
                                .withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom)
                                .showDelay(300L);
                        Tooltip.make(myContext, builder.build()).show();
                    }
                    return;
                }
                showSeenPopup(v);
                return;
            }
            super.onClick(v);
        }
    }

    /**
     * Email row with a horizontal attachment list below the body.
     */
    protected class EmailViewAttachmentHolder extends EmailViewHolder {

        private TicketMessageAttachmentAdapter attachmentadapter  =   null;
        public EmailViewAttachmentHolder(View view , boolean right){
            // The list is added after the superclass constructor, so it ends up after any view
            // that constructor placed in the container; later bindings insert body and status at
            // index 0, keeping the list at the bottom.
            super(view , right);
            initializeRecyclerView();
            LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.topMargin  = (short)resources.getDimension(R.dimen.value_util_5);
            recyclerView.setMinimumWidth((short)resources.getDimension(R.dimen.value_util_150));
            layout_bubbleContainer.addView(recyclerView , layoutParams);
            attachmentadapter           = new TicketMessageAttachmentAdapter(myContext);
            // Copies the callback as it is now; changing the adapter's field later does not reach
            // holders already built.
            attachmentadapter.callback  = ticketMessageCallback;
            recyclerView.setAdapter(attachmentadapter);
        }

        @Override
        protected void bindView(Cursor cursor){
            super.bindView(cursor);
            try {
                attachmentadapter.ticketMessage     = ticketMessage;
                attachmentadapter.jsonArray         = new JSONArray(ticketMessage.att);
            }
            catch (JSONException e) {
                attachmentadapter.jsonArray         = new JSONArray();
            }
            attachmentadapter.notifyDataSetChanged();
        }

    }

    /**
     * Internal-note row: plain HTML text plus an eye icon that is always visible and switches
     * between seen and unseen images.
     */
    protected class NotesViewHolder extends TicketMessageHolder {
        private TextView txtview_notes  = null;
        public NotesViewHolder(View view){
            super(view);
            initializeEyeView(view);
            initializeSelectionView(view);
            initializeClickListener();
            txtview_notes   = (TextView)view.findViewById(R.id.layout_ticketmessage_notes_notes);
        }

        protected void bindView(Cursor cursor){
            super.bindView(cursor);
            eyeViewVisiblity();
            txtview_notes.setText(Html.fromHtml(ticketMessage.content));
        }

    }

    /**
     * Chat bubble whose text is an HtmlTextView from the layout; web URLs in it are linkified, and
     * taps on the text are forwarded to the row so selection keeps working.
     */
    protected class ChatMessageViewHolder extends TicketMessageHolder {
        private HtmlTextView txtview_msg =   null;
        protected LinearLayout layout_body  = null;
        private TicketStatusview ticketStatusview   = null;
        public ChatMessageViewHolder(View view){
            super(view);
            initializeEyeView(view);
            initializeSelectionView(view);
            initializeClickListener();
            txtview_msg     = (HtmlTextView)view.findViewById(R.id.layout_ticketmessage_chatmessage_txtview);
            layout_body     = (LinearLayout)view.findViewById(R.id.layout_ticketmessage_chatmessage_body);
            txtview_msg.setOnTouchListener(new TouchListener(txtview_msg){
                @Override
                public void onLongClick(View v) {
                    parentView.performLongClick();
                }

                @Override
                public void onClick(View view) {
                    parentView.performClick();
                }
            });
            txtview_msg.setTextColor(colorTxt);
            setLinkTextColor(txtview_msg);
            txtview_msg.setAutoLinkMask(Linkify.WEB_URLS);
        }

        /**
         * The previous message's status view is removed before binding. Raw newlines are turned
         * into <br/> because HTML rendering would otherwise collapse them into spaces.
         */
        protected void bindView(Cursor cursor){
            super.bindView(cursor);

            if(ticketStatusview != null) {
                layout_body.removeView(ticketStatusview.getLayout());
            }
            eyeViewVisiblity();
            String content  = ticketMessage.content.replace("\n" , "<br/>");
            txtview_msg.setHtml(content);
            if(!ticketMessage.status_before.isEmpty()){
                LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                ticketStatusview    = new TicketStatusview(myContext);
                layout_body.addView(ticketStatusview.getLayout() , 0 , layoutParams);
                ticketStatusview.bindStatus(ticketMessage.status_before, ticketMessage.status_after);
            }
        }
    }

    /**
     * Chat row with a horizontal attachment list appended to the bubble body.
     */
    protected class ChatMessageAttachmentViewHolder extends ChatMessageViewHolder {

        private TicketMessageAttachmentAdapter attachmentadapter  =   null;

        public ChatMessageAttachmentViewHolder(View view){
            super(view);
            initializeRecyclerView();
            LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.topMargin  = (short)resources.getDimension(R.dimen.value_util_5);
            recyclerView.setMinimumWidth((short)resources.getDimension(R.dimen.value_util_150));
            layout_body.addView(recyclerView , layoutParams);
            attachmentadapter           = new TicketMessageAttachmentAdapter(myContext);
            attachmentadapter.callback  = ticketMessageCallback;
            recyclerView.setAdapter(attachmentadapter);
        }

        @Override
        protected void bindView(Cursor cursor){
            super.bindView(cursor);
            try {
                attachmentadapter.ticketMessage     = ticketMessage;
                attachmentadapter.jsonArray         = new JSONArray(ticketMessage.att);
            }
            catch (JSONException e) {
                attachmentadapter.jsonArray         = new JSONArray();
            }
            attachmentadapter.notifyDataSetChanged();
        }
    }

    /**
     * Notification row: only the text is set, and no selection or click listeners are installed,
     * so it cannot be selected.
     */
    protected class NotificationViewHolder extends TicketMessageHolder {
        private TextView txtview_notifmsg  = null;
        public NotificationViewHolder(View view){
            super(view);
            txtview_notifmsg   = (TextView)view.findViewById(R.id.layout_ticketnotification_txtview);
        }
        public void bindView(Cursor cursor){
            super.bindView(cursor);
            Log.v("NotificationViewHolder" , "Notification msg: "+ticketMessage.content);
            txtview_notifmsg.setText(ticketMessage.content);
        }

    }

    /**
     * Status-change row whose inflated view is wrapped by TicketStatusview; it has no click
     * listeners, so it cannot be selected either.
     */
    protected class StatusViewHolder extends TicketMessageHolder {
        private TicketStatusview ticketStatusview = null;
        public StatusViewHolder(View view){
            super(view);
            ticketStatusview = new TicketStatusview(myContext,view);
        }

        protected void bindView(Cursor cursor){
            super.bindView(cursor);
            ticketStatusview.bindStatus(ticketMessage.status_before, ticketMessage.status_after);
        }
    }

    /**
     * Base for every holder: it stores itself as the row's tag, binds the common header (name and
     * time), the selection overlay and the operator avatar, and handles eye, selection and row
     * clicks. Subclasses call the initialize methods they need, so imgview_eye, view_selection and
     * recyclerView can stay null.
     */
    private abstract class TicketMessageHolder implements View.OnClickListener , View.OnLongClickListener {
        protected TextView                  txtview_time            = null;
        protected ImageView                 imgview_avatar          = null;
        protected TicketMessage             ticketMessage           = null;
        protected RecyclerView recyclerView = null;
        protected ImageView                 imgview_eye             = null;
        protected View                      view_selection          = null;
        protected long                      rowid                   = 0;
        private SpannableStringBuilder      spn_msg                 = null;
        protected View parentView;


        /**
         * The tag makes this holder reachable from bindView for as long as the view is recycled.
         */
        public TicketMessageHolder(View view){
            parentView = view;
            txtview_time = (TextView)view.findViewById(R.id.layout_ticketmessage_time_txtview);
            imgview_avatar = (ImageView)view.findViewById(R.id.layout_ticketmessage_avatar_imgview);
            view.setTag(this);
        }

        protected void initializeEyeView(View view){
            imgview_eye     = (ImageView)view.findViewById(R.id.layout_ticketmessage_eyeview);
            imgview_eye.setBackgroundResource(R.drawable.util_ripple_button_effect);
            imgview_eye.setOnClickListener(this);
        }

        protected void initializeRecyclerView(){
            recyclerView    = new RecyclerView(myContext);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(myContext, LinearLayout.HORIZONTAL, false));
        }

        protected void initializeSelectionView(View view){
            view_selection  = view.findViewById(R.id.layout_ticketmessage_selectionview_view);
            view_selection.setOnClickListener(this);
        }

        protected void initializeClickListener(){
            parentView.setOnClickListener(this);
            parentView.setOnLongClickListener(this);
        }

        /**
         * Each bind builds a new TicketMessage from the row, replacing the previous one, so
         * selection and clicks always refer to the message now shown.
         */
        protected void bindView(Cursor cursor){
            rowid   = cursor.getLong(cursor.getColumnIndex(Model.ROW_ID));
            ticketMessage = new TicketMessage();
            ticketMessage.bind(cursor);
            if(txtview_time != null){
                String time     = ticketMessage.postedon;
                // The header reads "<name> <time>": the name is tinted with color_name and the
                // time shown at 70% size. For a 3-character name the color covers 0..3, the space
                // sits at 3 and the time span starts at 4.
                time            = Util.getTimeFormat(Util.millisFromString(time,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                spn_msg         = new SpannableStringBuilder();
                spn_msg.append(ticketMessage.from_name + " ");
                spn_msg.append(time);
                spn_msg.setSpan(new ForegroundColorSpan(color_name), 0 ,ticketMessage.from_name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                int start_pos   = ticketMessage.from_name.length() + 1;
                spn_msg.setSpan(new RelativeSizeSpan(0.7f), start_pos , start_pos + time.length() , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                txtview_time.setText(spn_msg);
                spn_msg     = null;
            }

            // The overlay shows only while selection mode is on and this message's postedon is in
            // the selected map, so recycled rows never carry another message's overlay.
            if(selectionEnabled && map_selected.containsKey(ticketMessage.postedon)){
                setSelectionViewVisiblity(View.VISIBLE);
            }
            else{
                setSelectionViewVisiblity(View.GONE);
            }
            if(ticketMessage.isOp) {
                // A missing photo name becomes an empty string, so the URL is built from the file
                // path alone and the loader still receives the operator name.
                String filename = TicketOperator.getPhotoname(ticketMessage.from_id);
                if (filename == null) {
                    filename = "";
                }
                String fileurl = outputDesk.getUrl(outputDesk.filepath + filename);
                profileImageLoader.DisplayImage(fileurl, imgview_avatar, size_avatar, filename, ticketMessage.from_name);

            }
        }

        /**
         * Checks run in order: eye icon, then the selection overlay, which deselects, then a row
         * tap while selecting, which selects. A row tap outside selection mode does nothing.
         */
        @Override
        public void onClick(View v) {
            if(v == imgview_eye){
                showSeenPopup(v);
                return;
            }
            if(v == view_selection){
                setSelectionViewVisiblity(View.GONE);
                removeSelected(this);
                return;
            }
            if(v == parentView && selectionEnabled){
                setSelectionViewVisiblity(View.VISIBLE);
                addToSelected(this);
                return;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(parentView == view){
                enableActionMode();
                setSelectionViewVisiblity(View.VISIBLE);
                addToSelected(this);
            }
            return true;
        }

        /**
         * Switches the eye image but never hides it; setEyeViewVisiblity hides instead.
         */
        protected void eyeViewVisiblity(){
            if (ticketMessage.isSeenEmpty()) {
                imgview_eye.setImageBitmap(bitmapUtil.bitmap_eye_unseen);
            } else {
                imgview_eye.setImageBitmap(bitmapUtil.bitmap_eye_seen);
            }
        }

        protected void setEyeViewVisiblity(){
            if (ticketMessage.isSeenEmpty()) {
                imgview_eye.setVisibility(View.GONE);
            }
            else {
                imgview_eye.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Guarded because holders that never called initializeSelectionView have no overlay.
         */
        protected void setSelectionViewVisiblity(int visibility){
            if(view_selection != null) {
                view_selection.setVisibility(visibility);
            }
        }

        /**
         * Parses seen as a JSON array of read receipts, using the message's key names for operator
         * id and read time. Each entry adds "Name<br><small>time</small><br><br>", or only the
         * small time when the operator id has no known name. The last "<br><br>" is cut off before
         * showing the tooltip: two known readers give
         * "A<br><small>t1</small><br><br>B<br><small>t2</small>". An empty array shows nothing,
         * and parse or lookup errors are printed and swallowed.
         */
        protected void showSeenPopup(View view){
            try{
                JSONArray jsonArray = new JSONArray(ticketMessage.seen);
                JSONObject jsonObject;
                int len = jsonArray.length();
                String name_time = "";
                String op_name;
                String op_id;

                String date_time;
                for(int i = 0; i < len; i++){
                    jsonObject  = jsonArray.getJSONObject(i);
                    op_id       = Model.getString(jsonObject,ticketMessage.jsonkey_from_id);
                    date_time   = Model.getString(jsonObject,ticketMessage.jsonkey_readon);
                    date_time   = Util.getTimeFormat2(Util.millisFromString(date_time,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    op_name     = TicketOperator.getNameFromOperatorId(op_id);
                    if(op_name == null){
                        name_time   += "<small>" + date_time + "</small><br><br>";
                    }
                    else{
                        name_time   += op_name + "<br><small>" + date_time + "</small><br><br>";
                    }
                }

                if(!name_time.isEmpty()){
                    name_time   = name_time.substring(0, name_time.lastIndexOf("<br><br>"));
                    DeskUtil.showToolTip(myContext,name_time,view);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values run from 0 to 11 without gaps and COUNT is 12, because getViewTypeCount returns COUNT
     * and every type must be below it.
     */
    private static class ViewTypes {
        private static final short MAIL_LEFT                      = 0;
        private static final short NOTES_RIGHT                    = 1;
        private static final short STATUS_RIGHT                   = 2;
        private static final short MAIL_ATTACHMENT_LEFT           = 3;
        private static final short MAIL_RIGHT                     = 4;
        private static final short MAIL_ATTACHMENT_RIGHT          = 5;
        private static final short CHATMESSAGE_RIGHT              = 6;
        private static final short CHATMESSAGE_LEFT               = 7;
        private static final short NOTIFICATION_LEFT              = 8;
        private static final short SMC_MESSAGE                    = 9;
        private static final short CHATMESSAGE_ATTACHMENT_LEFT    = 10;
        private static final short CHATMESSAGE_ATTACHMENT_RIGHT   = 11;

        private static final short COUNT                          = 12;
    }

    /**
     * Click target for tables drawn as a link; it carries the whole cleaned message HTML, not only
     * the table.
     */
    private class ClickableTableSpanImpl extends ClickableTableSpan {
        private String htmlString;

        public ClickableTableSpanImpl() {
            super();
        }

        public ClickableTableSpanImpl(String htmlString) {
            super();
            this.htmlString = htmlString;
        }

        /**
         * The library creates spans through newInstance, so the copy keeps the same HTML and every
         * table link opens the same content.
         */
        @Override
        public ClickableTableSpan newInstance() {
            return new ClickableTableSpanImpl(htmlString);
        }

        /**
         * Uses the adapter's callback at click time, so it must be set by then.
         */
        @Override
        public void onClick(View widget) {
            ticketMessageCallback.showHtmlView(htmlString);
        }
    }
}
