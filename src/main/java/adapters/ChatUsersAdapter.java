package adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chats.Announcement;
import chats.Chat;
import chats.GroupChat;
import chats.MessageInfo;
import chats.MessageType;
import chats.SingleChat;

import general.UserFormatUtils;
import general.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import leave.LeaveWhen;

import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.Activity_Room_Profile;
import privalia.outputmessenger.Activity_UserInfo;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import userinterface.AnnouncementUsersList;

import viewholder.ChatUserHolder;

import xmpp.RoomAvatar;

public class ChatUsersAdapter extends BaseAdapter
{
    private MyApplication app                       = null ;
    private Activity myActivity                     = null ;
    private short date_today                        ;
    private short date_yesterday                        ;
    private Resources resources                     = null ;

    private int value5 ;
    private int value15 ;
    private int value50 ;

    private short zero                              = 0 ;
    private LayoutInflater inflater                 =  null ;
    private String [] users                         =  null ;

    private Map <String , Chat> chatusersmap        =  null ;
    private List<Map.Entry<String,Chat>> list       = null ;
    private UserFormatUtils userformat              = null ;

    private SimpleDateFormat format                 = null ;
    private SimpleDateFormat dformat                = null ;
    private Calendar calendar                       = null ;
    private short len_img                           = 0 ;
    private short len_tmp                           = 0 ;
    private String gap                              = "     " ;
    private String space                            = null ;
    private SubscriptSpan spn_scrpit                = null ;
    private RelativeSizeSpan spn_timesize           = null  ;
    private ForegroundColorSpan fgspn_psnl          = null ;
    private ImageSpan imgspn_local                  = null ;
    private ImageSpan imgspn_deliverd_to_server     = null ;
    private ImageSpan imgspn_deliverd               = null ;
    private ImageSpan imgspn_displayed              = null ;
    private RoomAvatar roomAvatar                   = null ;
    private RelativeLayout.LayoutParams timeParams  =  null ;
    private int color_typing                        ;

    /**
     * Orders rows newest first by last message time; equal times are reported as equal.
     */
    private Comparator<Map.Entry<String,Chat>> comparator = new Comparator<Map.Entry<String,Chat>>()
    {
        private Chat chat1 = null ;
        private Chat chat2 = null ;

        @Override
        public int compare(Map.Entry<String, Chat> user1, Map.Entry<String, Chat> user2)
        {
            chat1 = user1.getValue();
            chat2 = user2.getValue();

            if (chat1.messageInfo.getTime() < chat2.messageInfo.getTime()) {
                return 1;
            }
            else if (chat1.messageInfo.getTime() > chat2.messageInfo.getTime()) {
                return -1;
            }
            return 0;
        }
    } ;

    private SpannableStringBuilder builder = null ;
    private SpannableStringBuilder spnstring_time = null ;
    private ViewHolder viewHolder           =   null ;
    private Chat chat                       =   null ;
    private MessageInfo messageinfo         =  null ;
    private String lastmsg ;
    private String name ;
    private Bitmap bitmap_temp              ;
    private short  count;
    private short  length ;
    private short  date    ;
    private SingleChat singlechat;

    private String txt_online               ;
    private String txt_offline              ;
    private String txt_chat                 ;
    private String txt_groupchat            ;
    private String txt_room                 ;
    private String txt_announcement         ;
    private String txt_others               ;
    private String txt_yesterday            ;

    private Bitmap bmp_taskdark             ;
    private Bitmap bmpCalendar              ;
    private Bitmap bmp_gc                   ;
    private Bitmap bmpLeaveToday            ;
    private Bitmap bmpLeaveTomorrow         ;
    private Bitmap bmpRemoteUser            ;
    private Bitmap bmpTClient               ;

    /**
     * Copies the app's chat map once, under its lock, and decodes every icon and text up front so
     * getView reuses them for each row. Rows keep the app's order until refresh() sorts them.
     */
    public ChatUsersAdapter(MyApplication app , Activity activity)
    {
        this.app                    = app   ;
        this.myActivity             = activity  ;
        this.resources              = app.getResources() ;
        this.inflater               =  LayoutInflater.from(activity);
        this.chatusersmap           =  new LinkedHashMap<String , Chat>() ;
        this.list                   =  new LinkedList<Map.Entry<String, Chat>>() ;
        this.userformat             =  UserFormatUtils.getInstance(app) ;

        Resources res               =  activity.getResources() ;

        this.roomAvatar             =  RoomAvatar.getSharedInstance() ;
        // Locale.ENGLISH keeps the AM/PM marker and digits in English whatever the device locale
        // is.
        this.format                 =  new SimpleDateFormat("hh:mm aa" , Locale.ENGLISH);
        this.dformat                =  new SimpleDateFormat("dd/MM/yyyy" , Locale.ENGLISH);
        // The same Calendar is moved back one day to read yesterday's day of month. Both values
        // are fixed when the adapter is built, and getView later reuses the Calendar for each
        // row's time.
        this.date_today             = (short) (this.calendar    = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH) ;
        this.calendar.add(Calendar.DATE , -1) ;
        this.date_yesterday         = (short) this.calendar.get(Calendar.DAY_OF_MONTH) ;
        synchronized (app.chatusers)    {
            this.chatusersmap.putAll(app.chatusers);
        }

        // width of the image placeholder inside the gap
        this.len_img                      =       (short) (gap.length() - 1) ;
        this.spn_scrpit                   =       new SubscriptSpan() ;
        this.spn_timesize                 =       new RelativeSizeSpan(0.8f) ;
        this.imgspn_local                 =       new ImageSpan(app , BitmapFactory.decodeResource(res , R.drawable.icon_recent_msg_local) , ImageSpan.ALIGN_BASELINE) ;
        this.imgspn_deliverd_to_server    =       new ImageSpan(app , BitmapFactory.decodeResource(res , R.drawable.icon_recent_msg_deliverdtoserver) , ImageSpan.ALIGN_BASELINE) ;
        this.imgspn_deliverd              =       new ImageSpan(app , BitmapFactory.decodeResource(res , R.drawable.icon_recent_msg_deliverd) , ImageSpan.ALIGN_BASELINE) ;
        this.imgspn_displayed             =       new ImageSpan(app , BitmapFactory.decodeResource(res , R.drawable.icon_recent_msg_displayed) , ImageSpan.ALIGN_BASELINE) ;

        this.color_typing                 =       res.getColor(com.privalia.outputobo.R.color.colorAccent) ;

        txt_online                        =       this.resources.getString(R.string.online) ;
        txt_offline                       =       this.resources.getString(R.string.offline) ;
        txt_chat                          =       this.resources.getString(R.string.chat) ;
        txt_groupchat                     =       this.resources.getString(R.string.groupchat)  ;
        txt_room                          =       this.resources.getString(R.string.room) ;
        txt_announcement                  =      this.resources.getString(R.string.announcement)  ;
        txt_others                        =      this.resources.getString(R.string.others)  ;
        txt_yesterday                     =      this.resources.getString(R.string.yesterday_caps)  ;

        bmp_taskdark                      =    BitmapFactory.decodeResource(res,R.drawable.icon_task_circle);

        bmpCalendar                       =  BitmapFactory.decodeResource(res,R.drawable.icon_calendar_chat_meeting_recent);

        bmp_gc                            =  BitmapFactory.decodeResource(res,R.drawable.icon_gc);
        bmpLeaveToday                     =  BitmapFactory.decodeResource(res,R.drawable.icon_user_leave_today);
        bmpLeaveTomorrow                  =  BitmapFactory.decodeResource(res,R.drawable.icon_user_leave_tomorrow);
        bmpRemoteUser                     =  GroupChat.remoteUserBitmap(app);
        bmpTClient                        =  BitmapFactory.decodeResource(res,R.drawable.icon_remote_user);

        value5 = (int) this.resources.getDimension(com.privalia.outputobo.R.dimen.value_util_5);
        value15 = (int) this.resources.getDimension(com.privalia.outputobo.R.dimen.value_util_15);
        value50 = (int) this.resources.getDimension(R.dimen.value_50);
    }


    /**
     * The LinkedHashMap keeps insertion order, so clearing it and putting the entries back in
     * sorted order sets the display order. The entries are held in the list while the map is
     * emptied.
     */
    private void sortByComparator()
    {
        this.list.clear();
        this.list.addAll(this.chatusersmap.entrySet());
        Collections.sort(list , comparator);
        this.chatusersmap.clear() ;
        for (Map.Entry<String , Chat> entry : list)  {
            this.chatusersmap.put(entry.getKey() , entry.getValue()) ;
        }
    }

    /**
     * Reloads the full set from the app, which undoes any name filter from refresh(String).
     */
    public void refresh()
    {
        chatusersmap.clear();
        chatusersmap.putAll(app.chatusers);
        sortByComparator();
        notifyDataSetChanged();
    }
    /**
     * Keeps only chats whose name starts with text, ignoring case. It filters what is currently
     * shown, so each call can only narrow the list further until refresh() restores it.
     */
    public void refresh(String text)
    {
        this.list.clear();
        this.list.addAll(this.chatusersmap.entrySet());
        this.chatusersmap.clear();

        Chat chat = null;
        for (Map.Entry<String,Chat> entry : this.list) {
            chat = entry.getValue();
            if (chat.getName().toLowerCase().startsWith(text.toLowerCase())) {
                this.chatusersmap.put(entry.getKey() , chat);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        this.users = this.chatusersmap.keySet().toArray(new String[this.chatusersmap.size()]) ;
        return this.chatusersmap.size();
    }

    @Override
    public Chat getItem(int position) {
        return this.chatusersmap.get(this.users[position]);
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup group)
    {
        // Row state lives in fields. Each row starts with fresh builders, and the fields are
        // cleared again at the end.
        this.builder                =   new SpannableStringBuilder() ;
        this.spnstring_time         =   new SpannableStringBuilder() ;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.layout_chatusers , group , false) ;
            this.viewHolder         =  new ViewHolder(convertView) ;
            this.viewHolder.setup() ;
            convertView.setTag(this.viewHolder) ;
            // Set only on inflation; recycled views keep it.
            this.viewHolder.indicator.setYouMessage(true);
        }
        else    {
            this.viewHolder         =  (ViewHolder) convertView.getTag();
        }
        this.viewHolder.position    =   position ;

        this.count                  =   (this.chat = getItem(position)).getUnreadMessageCount()    ;
        lastmsg         =   (this.messageinfo = this.chat.getLastMessageInfo()).getNotificationMessage() ;
        if (lastmsg == null)    {
            lastmsg     =   ""  ;
        }
        else if (lastmsg.length() > 50) {
            lastmsg     =   lastmsg.substring(0 , 45) ;
        }

        name         =   this.chat.getName() ;
        if (name == null) {
            if (this.chat.isGroupChat())        name  =  txt_groupchat ;
            else if (this.chat.isRoom())        name  =  txt_room ;
            else if (this.chat.isSingleChat())  name =   txt_chat ;
            else if(this.chat.isAnnouncement()) name = txt_announcement;
            else
                name = txt_others;
        }
        else if (name.length() > 25) {
            name = name.substring(0 , 20) + "...";
        }
        // Counts the name plus the "\n" appended after it. For "Ann" this is 4, so [0, length)
        // covers "Ann\n" and length is where the second line starts.
        length      =   (short) (name.length() + 1) ;


        if (this.chat.isSingleChat())
        {
            singlechat              =   (SingleChat) this.chat ;
            // A secured chat hides its last message, so the presence text below takes its place.
            if(this.chat.isSecuredChat()) {lastmsg = "";}
            boolean mode            =   singlechat.getPresenceType() ;
            String signature        =   singlechat.getPresenceMode() ;

            bitmap_temp             =   app.getBitmapFromMemCache(this.chat.getChatId()) ;
            this.viewHolder.imageview.setImageBitmap(bitmap_temp) ;
            this.viewHolder.imageview.setScaleType(app.getScaleType(bitmap_temp.getHeight(),value50));

            ImageSpan imgspn =  null;
            ForegroundColorSpan fgcspn  =   null ;

            if (this.chat.isTyping())
            {
                fgcspn          =   userformat.online_foregroundcolorspan ;
                lastmsg         =   ((SingleChat)this.chat).getTypingMessage();
            }
            else
            {
                if (messageinfo.getType() == MessageType.MESSAGE_VOICECALL) {
                    lastmsg = messageinfo.getVoiceCallMessage(this.chat.getName());
                }

                // Online: an empty presence mode uses the plain online icon. A mobile mode uses
                // the mobile icon. Any other mode uses the status icon and, with no message, shows
                // that mode's text in the status color.
                if (mode)
                {
                    fgcspn      =   userformat.online_foregroundcolorspan ;
                    if (signature.isEmpty()) {
                        imgspn      =   userformat.online_imagespan ;
                        this.fgspn_psnl   =   userformat.fgcspn_persnalmsg ;
                        if (lastmsg.isEmpty())lastmsg = txt_online;
                    }
                    else {
                        if(this.userformat.isMobileMode(signature))
                        {
                            imgspn          = userformat.status_mobileonlinespan;
                            if (lastmsg.isEmpty())lastmsg = txt_online;
                        }
                        else
                        {
                            imgspn          = userformat.status_imagespan;
                        }
                        if(lastmsg.isEmpty())
                        {
                            this.fgspn_psnl = userformat.status_foregroundcolorspan;
                            lastmsg         = userformat.getString(signature);
                        }
                        else
                            this.fgspn_psnl = userformat.fgcspn_persnalmsg ;
                    }
                }
                else
                {
                    this.fgspn_psnl     =   userformat.fgcspn_persnalmsg ;
                    fgcspn              =   userformat.offline_foregroundcolorspan ;
                    if(this.userformat.isMobileMode(signature))
                        imgspn            = userformat.status_mobilespan;
                    else imgspn = userformat.offline_imagespan;
                    if (lastmsg.isEmpty())lastmsg = txt_offline;
                }
            }

            // The +1 lets the message spans reach the end of the text when they start one position
            // earlier, as with len_tmp below.
            short msgLength  =   (short) (lastmsg.length()   +  1) ;

            this.builder.append(name + "\n");
            this.builder.setSpan(fgcspn, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if(this.chat.isTyping())
            {
                this.builder.append(lastmsg);
                // Equals length + lastmsg.length(), the end of the typing text.
                short lengthTemp = (short) ((this.length + msgLength) - 1);
                this.builder.setSpan(userformat.spn_personalmsg_size, length, lengthTemp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.builder.setSpan(new ForegroundColorSpan(color_typing), length, lengthTemp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                // Each inline icon is one space carrying the image span plus one plain space.
                // length grows by 2 so it still marks where the message text begins.
                if(singlechat.getLeaveWhen()!=LeaveWhen.None) {
                    switch (singlechat.getLeaveWhen()) {
                        case Today:
                            bitmap_temp = bmpLeaveToday;
                            break;
                        case Tomorrow:
                            bitmap_temp = bmpLeaveTomorrow;
                            break;
                        default:
                            break;
                    }

                    this.builder.append(" ");
                    this.builder.setSpan(new ImageSpan(myActivity, bitmap_temp, ImageSpan.ALIGN_BASELINE), length, length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.builder.append(" ");
                    this.length += 2;
                }

                // Presence, network and client icons are only added while the contact is online.
                if(mode) {

                    // The network icon needs the app setting, a nonzero network id and a
                    // non-mobile presence.
                    if (app.showIpRangeIcons && singlechat.getNetworkid() != 0 && !userformat.isMobileMode(signature)) {
                        this.builder.append(" ");
                        this.builder.setSpan(new ImageSpan(app, userformat.getNidBitmap(singlechat.getNetworkid()), ImageSpan.ALIGN_BASELINE), length, length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.builder.append(" ");
                        this.length += 2;
                    }

                    if (singlechat.istClient()) {
                        {
                            this.builder.append(" ");
                            this.builder.setSpan(new ImageSpan(myActivity, bmpTClient, ImageSpan.ALIGN_BASELINE), length, length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            this.builder.append(" ");
                            this.length += 2;
                        }
                    }

                    this.builder.append(" ");
                    this.builder.setSpan(imgspn, length, length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.builder.append(" ");
                    this.length += 2;
                }


                // Messages flagged isYou, deleted messages and voice calls get no delivery-status
                // icon.
                if (this.messageinfo.isYou())
                {
                    // -1 starts the message spans one position before the text, which with
                    // msgLength ending one past it still covers the whole message.
                    this.len_tmp = -1 ;
                    this.space = "" ;
                    this.builder.append(lastmsg);
                }
                else if(lastmsg.startsWith(MyApplication.SYMBOL_DELETE))
                {
                    this.len_tmp = -1 ;
                    space = "" ;
                    this.builder.append(lastmsg);
                }
                else
                {
                    imgspn = null ;
                    if (messageinfo.getType() != MessageType.MESSAGE_VOICECALL)
                    {
                        switch (messageinfo.getMessageStatus())
                        {
                            case LOCAL:
                                imgspn = this.imgspn_local;
                                break;
                            case DELIVERD_TO_SERVER:
                                imgspn = this.imgspn_deliverd_to_server;
                                break;

                            case DELIVERD:
                                imgspn = this.imgspn_deliverd;
                                break;

                            case DISPLAYED:
                                imgspn = this.imgspn_displayed;
                                break;
                        }
                    }
                    if (imgspn == null)
                    {
                        this.len_tmp = -1 ;
                        this.space = "" ;
                        this.builder.append(lastmsg);
                    }
                    else
                    {
                        // Text is five spaces then the message. The icon covers spaces 0-3, and
                        // the spans start at space 4 and end exactly at the end of the text:
                        // length + 4 + (message length + 1).
                        this.len_tmp = 4 ;
                        this.space = "     " ;
                        this.builder.append(space + lastmsg);
                        this.builder.setSpan(imgspn, length, (length + len_img), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // setSpan throws if a range runs past the text. The exception is caught here, so
                // the row is still shown without these two spans.
                try {
                    this.builder.setSpan(fgspn_psnl, length + len_tmp, length + len_tmp + msgLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.builder.setSpan(userformat.spn_personalmsg_size, length + len_tmp, length + len_tmp + msgLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                catch (Exception e) {e.printStackTrace();}
            }
        }
        else if(this.chat.isGroupChat() || this.chat.isRoom())
        {
            // Group and room rows always use the notification text, even when it is empty.
            lastmsg = messageinfo.getNotificationMessage();
            len_tmp = 0 ;

            this.builder.append(name + "\n") ;

            if (this.chat.isTyping()) {
                // No +1 here: the spans run from length to exactly the end of the typing text.
                short msgLength         =   (short) (lastmsg = this.chat.getTypingMessage()).length() ;
                short lengthTemp  =  (short) ((this.length + len_tmp + msgLength));
                this.builder.append(lastmsg);
                this.builder.setSpan(userformat.online_foregroundcolorspan, zero, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.builder.setSpan(new ForegroundColorSpan(color_typing), length, lengthTemp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.builder.setSpan(userformat.spn_personalmsg_size, length, lengthTemp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                ImageSpan imgspn = null ;
                short msgLength ;

                if (lastmsg.isEmpty())
                {
                    // A single space keeps the message spans from having an empty range when there
                    // is no message.
                    lastmsg = " ";
                    this.builder.append(" ");
                    msgLength = (short) lastmsg.length();
                }
                else
                {
                    if (this.messageinfo.isYou())
                    {
                        if (!messageinfo.isVoiceCall()) {
                            // Messages flagged isYou are prefixed with the sender's name, except
                            // voice calls.
                            lastmsg = this.messageinfo.getName() + " : " + lastmsg;
                        }
                        this.builder.append(lastmsg);
                        msgLength = (short) lastmsg.length();
                    }
                    else if(messageinfo.isVoiceCall())
                    {
                        lastmsg = messageinfo.getVoiceCallMessage(this.chat.getName()) ;
                        msgLength = (short) lastmsg.length();
                        this.builder.append(lastmsg);
                    }
                    else if(!lastmsg.startsWith(MyApplication.SYMBOL_DELETE)){
                        {
                            // Only LOCAL gets its own icon here. Every other status shows the
                            // delivered-to-server icon.
                            len_tmp = len_img ;
                            // The +1 together with len_tmp makes the spans end at the end of gap +
                            // message: length + 4 + (message length + 1).
                            msgLength = (short) (lastmsg.length() + 1) ;
                            switch (messageinfo.getMessageStatus()) {
                                case LOCAL:
                                    imgspn = this.imgspn_local;
                                    break;
                                default:
                                    imgspn = this.imgspn_deliverd_to_server;
                            }
                            this.builder.append(gap + lastmsg);
                            this.builder.setSpan(imgspn, length, (length + len_tmp), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    else {
                        this.builder.append(lastmsg);
                        msgLength = (short) lastmsg.length();
                    }
                }

                // The name is shown in the offline color only for group chats that are not
                // functioning; rooms always use the online color.
                if (this.chat.isGroupChat() && !this.chat.isChatFunctioning()) {
                    this.builder.setSpan(userformat.offline_foregroundcolorspan, zero, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else {
                    this.builder.setSpan(userformat.online_foregroundcolorspan, zero, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Unlike single chats, these spans start at length, so they also cover the status
                // icon's gap.
                this.builder.setSpan(userformat.fgcspn_persnalmsg, length, (length + len_tmp + msgLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.builder.setSpan(userformat.spn_personalmsg_size, length, (length + len_tmp + msgLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            if (this.chat.isGroupChat()) {
                if (this.chat.isOutputDesk()) {
                    this.viewHolder.imageview.setImageResource(R.drawable.icon_outputdesk);
                } else if (this.chat.isTaskChat()) {
                    // Task chats show a calendar icon for meetings and the task icon for every
                    // other category.
                    switch (this.chat.castToGroupChat().getChatCategory()) {
                        case Meeting:
                            this.viewHolder.imageview.setImageBitmap(bmpCalendar);
                            break;
                        default:
                            this.viewHolder.imageview.setImageBitmap(bmp_taskdark);
                    }
                } else if (this.chat.castToGroupChat().isRemoteServerSingleChat()) {
                    this.viewHolder.imageview.setImageBitmap(bmpRemoteUser);
                } else
                    this.viewHolder.imageview.setImageBitmap(bmp_gc);

                this.viewHolder.imageview.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                roomAvatar.displayImage(this.viewHolder.imageview, this.chat.castToGroupChat().getPhotoKey(), this.chat.getChatId());
            }
        }
        else if(this.chat.isAnnouncement())
        {
            // The announcement row always shows the fixed announcement label behind its icon, not
            // the last message.
            bitmap_temp             =   app.getBitmapFromMemCache(((Announcement)this.chat).getJabberId()) ;
            this.viewHolder.imageview.setImageBitmap(bitmap_temp) ;
            this.viewHolder.imageview.setScaleType(app.getScaleType(bitmap_temp.getHeight()));

            lastmsg = txt_announcement ;
            short msgLength =   (short) (lastmsg.length()   +  1) ;
            ImageSpan spn   =   userformat.imgSpanAnnouncement ;
            this.builder.append(name + "\n");
            this.builder.append(gap + lastmsg) ;
            this.builder.setSpan(userformat.online_foregroundcolorspan, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.builder.setSpan(spn , length ,(length + len_img) , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.builder.setSpan(userformat.fgcspn_persnalmsg , length + len_img ,(length + len_img + msgLength) , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.builder.setSpan(userformat.spn_personalmsg_size , length + len_img ,(length + len_img + msgLength) , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        spnstring_time.clear();
        spnstring_time.clearSpans();

        // A time of 0 means no timestamp, and the label stays empty. Otherwise the label shows
        // hh:mm aa for today, the yesterday label for yesterday, and dd/MM/yyyy for older
        // messages.
        if (messageinfo.getTime() != 0) {
            this.calendar.setTimeInMillis(messageinfo.getTime());
            date = (short) this.calendar.get(Calendar .DAY_OF_MONTH);
            String message = null;

            // Only the day of the month is compared with the day captured when the adapter was
            // built.
            if (date_today == date) {
                message = this.format.format(this.calendar.getTime());
            }
            else if (Util.isYesterday(messageinfo.getTime())) {
                message = txt_yesterday;
            }
            else
                message = this.dformat.format(this.calendar.getTime());

            spnstring_time.append(message);
            spnstring_time.setSpan(userformat.fgcspn_persnalmsg, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spnstring_time.setSpan(spn_timesize, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
            spnstring_time.append("");

        viewHolder.txtview_time.setText(spnstring_time);


        timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // With an unread badge the time label moves up, using the smaller top margin.
        if(count!=0){
            viewHolder.indicator.messagecount = "" + count;
            timeParams.topMargin = value5;
        }else{
            viewHolder.indicator.messagecount = "";
            timeParams.topMargin = value15;
        }
        viewHolder.txtview_time.setLayoutParams(timeParams);
        viewHolder.indicator.invalidate();

        if(this.chat.getAckmessagecount()==0){
            viewHolder.acknowledgeIndicator.setVisibility(View.GONE);
        }else{
            viewHolder.acknowledgeIndicator.setVisibility(View.VISIBLE);
            viewHolder.acknowledgeIndicator.setMessagecount(""+this.chat.getAckmessagecount()) ;
            viewHolder.acknowledgeIndicator.invalidate();
        }

        // Emoticons are applied before the bold span, which covers the name line [0, length) when
        // there are unread messages.
        app.emotion(this.builder);
        setupBoldSpan(this.builder,this.chat.getUnreadMessageCount(),length);
        this.viewHolder.txtview.setText(this.builder);
        // Stored under a separate key, so the ViewHolder tag set on inflation stays in place.
        convertView.setTag(R.id.layout_chatusers_txtview, this.chat.getChatId()) ;

        viewHolder = null ;
        builder = null ;
        spnstring_time = null ;
        chat = null ;
        singlechat = null ;
        messageinfo = null ;
        lastmsg = null ;
        name = null ;
        bitmap_temp = null ;
        return convertView;
    }

    private void setupBoldSpan(SpannableStringBuilder builder, int count , int length)
    {

        if(count != 0)
            builder.setSpan(userformat.boldSpan(),0,length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Holds a row's views. The position is refreshed on every bind, so a tap on the avatar opens
     * the chat currently shown in that row.
     */
    public class ViewHolder extends ChatUserHolder implements View.OnClickListener
    {
        protected int position ;


        public ViewHolder(View convertView)     {   super(convertView);   }

        protected void setup()  {
            this.imageview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Groups and rooms open the room profile. Full JIDs open user info, and any other
            // non-null id opens the announcement user list. A null id does nothing.
            Chat chat = getItem(position);
            if (chat.isGroupChat() || chat.isRoom())
                Activity_Room_Profile.open(app ,myActivity, chat);
            else    {
                String id = chat.getChatId();
                if (id != null) {
                    if (StringUtils.isFullJID(id)) {

                        Activity_UserInfo.open(myActivity, id);
                    }
                    else
                        AnnouncementUsersList.show(myActivity,id);
                }
            }
        }
    }
}
