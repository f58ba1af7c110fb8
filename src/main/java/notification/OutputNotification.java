/*
 * Builds and posts the app's chat, call, reminder, session and background-work notifications
 * through the application's notification manager, and queues popup alerts for when the app is
 * closed. fireNotification creates the group summary and, on Android 7+, fills notificationMap
 * with per-chat children, then a MyTimer task posts them, vibrates and broadcasts any popup batch
 * held in popupmessagesList. updateNotification later reuses the last summary builder to refresh
 * its counts without alerting again. regenerateNotifcation waits 1.5 s, keeping only the newest
 * pending request, and then clears and rebuilds every chat notification from current unread
 * counts. Call notifications share id 3 and replace one another, and every post goes through
 * notifyToUser's permission check.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import chats.Chat;
import chats.ChatType;
import chats.MessageType;
import chats.SingleChat;

import com.privalia.outputtaskkotlinlib.general.OutputTaskNotification;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import general.NotificationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

import tallario.VoiceCallActionReceiver;
import tallario.VoiceCallActionService;
import tallario.VoiceChat;

import permission.AppPermission;

import popup.PopupMessage;

import privalia.outputmessenger.ActivityMessage;
import privalia.outputmessenger.ActivityReminder;
import privalia.outputmessenger.Activity_Chat;
import privalia.outputmessenger.Activity_VoiceCall;
import privalia.outputmessenger.Activity_list;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import timer.MyTimer;
import timer.TimerState;

public class OutputNotification {

    /**
     * Action labels start in English and are replaced with localized resource strings each time an
     * instance is constructed, so code reading them before newInstance runs sees the English
     * defaults.
     */
    public static String ACTION_VOICECALL_HANGUP = "Hang Up";
    public static String ACTION_VOICECALL_ANSWER = "Answer";
    public static String ACTION_VOICECALL_DECLINE = "Decline";
    public static String OUTPUT_MESSENGER_REMINDER = "Output Messenger Reminder";


    /**
     * Process-wide instance set by newInstance; getInstance returns null until newInstance has
     * been called, and each later newInstance call replaces it.
     */
    private static OutputNotification output_notifi;
    private MyApplication app;
    private DataBaseAdapter dbAdapter = null;
    private ContentValues values_message = null;
    /**
     * Unread window count from the last fireNotification call; updateNotification and
     * regenerateNotifcation use their own local counts instead.
     */
    private short windowcount = 0;
    private ArrayList<PopupMessage> popupmessagesList = null;
    /**
     * When true, regenerateNotification plays its sound and then sets this to false; startTimer
     * sets it back to true 5 seconds later.
     */
    private boolean notifysound = true;
    /**
     * timer_2 backs startTimer's sound reset; timer2 backs the regenerateNotifcation debounce and
     * is replaced on every call.
     */
    private Timer timer_2, timer2;
    /**
     * Batching timer for fireNotification; while it reports Scheduled, later calls only add to the
     * queues and do not schedule a second task.
     */
    private MyTimer timer_notify;
    private Vibrator vibrator = null;
    private boolean is7andAbove;
    private boolean is8AndAbove;
    /**
     * Per-chat child notifications keyed by chat id and waiting for the timer task; access is
     * synchronized on the map itself because the task runs on the timer's thread.
     */
    private Map<String, Notification> notificationMap = null;
    /**
     * Builder of the most recent fireNotification summary; it stays null until the first
     * fireNotification, and until then updateNotification has nothing to repost.
     */
    private NotificationCompat.Builder notificationRootBuilder = null;

    /**
     * Caches the database adapter, the vibrator and the Android 7/8 version checks, then clears
     * any leftover call notification (id 3) and loads the localized call action labels.
     */
    public OutputNotification(MyApplication app) {
        this.app = app;
        dbAdapter = this.app.getDataBaseAdapter();
        // Android 13+ devices get the vibrator from VibratorManager; older ones use the deprecated
        // VIBRATOR_SERVICE lookup.
        if (Util.isAndroid13AndAbove()) {
            VibratorManager vibratorManager = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        }
        values_message = new ContentValues();
        popupmessagesList = new ArrayList<>();
        notificationMap = new LinkedHashMap<>();
        is7andAbove = general.Util.isAndroid7AndAbove();
        is8AndAbove = general.Util.isAndroid8AndAbove();
        clearVoiceCallNotification();
        Resources resources = app.getResources();
        ACTION_VOICECALL_HANGUP = resources.getString(R.string.hang_up);
        ACTION_VOICECALL_ANSWER = resources.getString(R.string.answer);
        ACTION_VOICECALL_DECLINE = resources.getString(R.string.decline);
    }

    public static void newInstance(MyApplication app) {
        output_notifi = new OutputNotification(app);
    }

    public static OutputNotification getInstance() {
        return output_notifi;
    }

    /**
     * Fixed 200 ms buzz; Android 8+ needs a VibrationEffect, while older releases take the
     * duration directly. Unlike vibrate(long), exceptions here are not caught.
     */
    public void vibrate() {
        if (general.Util.isAndroid8AndAbove()) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }

    /**
     * Same as vibrate() with a caller-chosen duration in milliseconds; any exception from the
     * vibrator is swallowed, so a failure just means no vibration.
     */
    public void vibrate(long duration) {
        try {
            if (general.Util.isAndroid8AndAbove()) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the pending batch task and the regenerate debounce, then drops any queued popups. The
     * empty catches also cover the case where a timer was never created and is still null.
     */
    public synchronized void cancelTimer() {
        try {
            timer_notify.cancel();
        } catch (Exception e) {
        }
        try {
            timer2.cancel();
        } catch (Exception e) {
        }
        // The list is locked on its own monitor, matching the timer task and showPopupDilaog,
        // because those do not hold this object's lock.
        synchronized (popupmessagesList) {
            popupmessagesList.clear();
        }
    }

    public synchronized void clearNotification() {
        app.nmgr.cancel(MyApplication.NOTIFICATION_ONGOING);
    }

    public void cancelAll() {
        app.nmgr.cancelAll();
    }

    public synchronized void clearNotification(int no) {
        app.nmgr.cancel(no);
    }

    /**
     * Reposts the last summary with counts recomputed from the application. Zero unread windows
     * cancels the summary; several windows show a count line such as 7 messages from 3
     * conversations; one window shows the chat name and either its unread count or its last
     * message text.
     */
    public void updateNotification() {

        short windowcount = app.unreadwindowCount();
        if (windowcount == 0) {
            clearNotification();
            return;
        }
        short messagecount = app.getUnreadMessageCount();
        String ticker = null, content = null;
        String title = null;

        // The multi-window case leaves title null, so the reposted summary has no content title.
        if (windowcount > 1) {
            content = ticker = (int) messagecount + " messages from " + windowcount + " conversations";
        } else {

            Chat chat = app.getUnreadChat();
            ticker = null;

            title = chat.getName();

            if (messagecount > 1) content = (int) chat.getUnreadMessageCount() + " Messages";
            else
            {
                // With one unread message, the summary is refreshed only when the last message's
                // isYou() is true; otherwise the method returns and leaves the current
                // notification as it is.
                if (!chat.getLastMessageInfo().isYou()) return;
                content = chat.getLastMessageInfo().getMessage();
            }


        }

        if (notificationRootBuilder != null) {
            // setOnlyAlertOnce stops the repost from sounding or vibrating again, since the
            // builder may still carry a sound from fireNotification.
            notificationRootBuilder.setOnlyAlertOnce(true);
            notificationRootBuilder.setTicker(ticker);
            notificationRootBuilder.setContentTitle(title);
            notificationRootBuilder.setContentText(removeSymbols(content));
            notifyToUser(MyApplication.NOTIFICATION_ONGOING, notificationRootBuilder.build());
        }
    }

    /**
     * SINGLE_CHAT and ANNOUNCEMENT use the default channel; every other chat type falls to the
     * group channel, so on Android 8+ channel settings decide sound and importance.
     */
    private String getChannelId(ChatType chatType) {
        switch (chatType) {
            case SINGLE_CHAT:
            case ANNOUNCEMENT:
                return NotificationHelper.Notification_ChannelId;
            default:
                return NotificationHelper.Notification_ChannelId_GROUP;
        }
    }

    /**
     * Entry point for a new incoming message. It builds the summary, stores its builder for
     * updateNotification, refreshes the per-chat children (Android 7+), queues a popup and, unless
     * a batch task is already scheduled, schedules one to post everything. The summary the task
     * posts is the one built by the call that scheduled it; calls made while the task is pending
     * update only notificationRootBuilder, the child map and the popup queue.
     */
    public synchronized void fireNotification(String ticker, String chatname, String content,
                                              Bitmap bitmap, int icon1, int icon2,
                                              Uri sounduri, long when, String msg,
                                              String message, String messageid, String jabberid,
                                              ChatType chatType, MessageType messageType) {


        String title = null;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(app, getChannelId(chatType));
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);
        builder.setOnlyAlertOnce(false);
        short messagecount = app.getUnreadMessageCount();
        windowcount = app.unreadwindowCount();

        // With several unread windows, the caller's ticker and content are overwritten by an
        // aggregate line, e.g. 5 unread in 2 windows gives 5 messages from 2 conversations, and
        // the title becomes the app name.
        if (windowcount > 1) {

            title = app.getResources().getString(ir.mahdi.mzip.R.string.app_name);
            builder.setSmallIcon(R.drawable.icon_notify);
            ticker = content = (int) messagecount + " messages from " + (int) app.unreadwindowCount() + " conversations";
            builder.setTicker(ticker).setContentTitle(title).setContentText(removeSymbols(content));


        } else {

            builder.setSmallIcon(R.drawable.icon_notify);
            builder.setLargeIcon(bitmap);


            builder.setTicker(ticker)
                    .setContentTitle(chatname).setContentText(removeSymbols(content));
        }
        builder.setAutoCancel(true);
        builder.setWhen(when);
        // Before Android 8 the sound is set per notification; from 8 on it comes from the channel.
        if (!is8AndAbove) builder.setSound(sounduri);
        // On Android 7+ this notification becomes the group summary that the per-chat children
        // bundle under; the InboxStyle summary text is whatever ticker ended up as.
        if (is7andAbove) {
            builder.setGroup(NotificationHelper.Notification_Group).setGroupSummary(true)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(ticker));
        }

        PendingIntent pcintent = null;

        // Tablets always open the launcher activity; phones open the chat directly only when
        // exactly one window is unread.
        if (app.isTablet) {
            pcintent = getLauncherPendingIntent();
        } else {
            if (windowcount > 1) pcintent = getLauncherPendingIntent();
            else pcintent = getChatPendingIntent(jabberid);
        }
        builder.setContentIntent(pcintent);

        // When NotificationSetting reports notifications disabled, the batch task waits 30000 ms
        // before posting; otherwise it runs with no delay.
        long delay = 0;
        boolean enable = NotificationSetting.isEnableNotification();
        if (!enable) {
            delay = 30000L;
        }

        Log.v("OutputNotification", "Delay " + delay);

        notificationRootBuilder = builder;

        final Notification notification = builder.build();

        // Children are rebuilt now, on the caller's thread, so the task only has to post what the
        // map holds when it fires.
        if (is7andAbove) {
            synchronized (notificationMap) {
                addToNotificationMap(jabberid, sounduri);
            }
        }

        PopupMessage popupmessage = new PopupMessage(
                jabberid, message, msg, chatType,
                messageid, messageType, chatname);

        synchronized (popupmessagesList) {
            popupmessagesList.add(popupmessage);
        }
        // An already scheduled task picks up this popup and the refreshed child map when it runs,
        // because it reads both shared collections at that point.
        if (timer_notify != null && timer_notify.getTimerState() == TimerState.Scheduled) {
            Log.v("OutputNotification", "Timer Not Scheduled");
        } else {
            timer_notify = new MyTimer();
            timer_notify.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v("OutputNotification", "Task executed");


                    // Each child is posted under its chat id's hashCode, so a newer notification
                    // for the same chat replaces the older one; clearing afterwards stops the next
                    // batch from reposting them.
                    if (is7andAbove) {
                        synchronized (notificationMap) {
                            for (Map.Entry<String, Notification> entry : notificationMap.entrySet()) {
                                notifyToUser(entry.getKey().hashCode(), entry.getValue());
                            }
                            notificationMap.clear();
                        }
                    }

                    // The summary goes last, after its children, under the shared
                    // NOTIFICATION_ONGOING id.
                    notifyToUser(MyApplication.NOTIFICATION_ONGOING, notification);

                    Log.v("OutputNotification", "Task excuted notifcaiton finished");
                    app.messageSendFromCurrentDevice(true);
                    // Without popup alerts, the device vibrates only if vibration is enabled. With
                    // popup alerts and the app closed, the queued popups go out as one broadcast
                    // and the device vibrates whatever the vibrate setting is. When the app is
                    // open with popups on, nothing happens here and the queue is kept.
                    if (!dbAdapter.popupalert && dbAdapter.vibrate) {
                        vibrate();
                    } else if (dbAdapter.popupalert && !app.isApplicationOpen()) {
                        synchronized (popupmessagesList) {
                        Intent intentPopupCollection = new Intent();
                        // The extra gets a copy of the list, so clearing popupmessagesList right
                        // after does not empty the batch being sent.
                        intentPopupCollection.putParcelableArrayListExtra("privalia.outputmessenger.popupmessagelist", new ArrayList<>(popupmessagesList));
                        // An open popup window receives the batch as an addition; otherwise the
                        // broadcast asks for a new popup alert.
                        if (app.isPopupWindowOpen()) {
                            intentPopupCollection.setAction("Popup Message Collection");
                        } else
                            intentPopupCollection.setAction("popupAlertAction");
                        app.sendBroadcast(intentPopupCollection);
                        popupmessagesList.clear();
                        }
                        vibrate();
                    }

                }
            }, delay);

            Log.v("OutputNotification", "Timer Scheduled");
        }


    }


    /**
     * Shows a popup only when popup alerts are on and the app is closed. With nothing queued it
     * broadcasts this single message at once; if a batch is already waiting, the message joins the
     * queue so the pending fireNotification task delivers it with the others.
     */
    public void showPopupDilaog(String title, String name, String msg, String messageid, String jabberid, int chattype, int messagetype) {


        if (dbAdapter.popupalert && !app.isApplicationOpen()) {

            synchronized (popupmessagesList) {

                if (popupmessagesList.size() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("privalia.outputmessenger.popuptitle", title);
                    intent.putExtra("privalia.outputmessenger.name", name);
                    intent.putExtra("privalia.outputmessenger.msg", msg);
                    intent.putExtra("privalia.outputmessenger.jabberid", jabberid);
                    intent.putExtra("privalia.outputmessenger.chattype", chattype);
                    intent.putExtra("privalia.outputmessenger.messageid", messageid);
                    intent.putExtra("privalia.outputmessenger.messagetype", messagetype);

                    if (app.isPopupWindowOpen()) {
                        intent.setAction("Popup Message");
                    } else
                        intent.setAction("popupAlertAction");

                    app.sendBroadcast(intent);


                } else {

                    // The int chat and message types are converted back to enums so the queued
                    // entry matches those built in fireNotification.
                    PopupMessage popupmessage = new PopupMessage(jabberid,
                            msg, name, ChatType.fromValue(chattype),
                            messageid, MessageType.fromValue((short) messagetype),
                            title
                    );

                    popupmessagesList.add(popupmessage);
                }
            }
        }

    }

    /**
     * Rebuilds the summary from the given chats instead of from the application's unread state,
     * using the builder constructor that takes no channel.
     */
    @Deprecated
    public synchronized void regenerateNotification(Collection<SingleChat> chat_objLst, Uri sounduri) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        long when = System.currentTimeMillis();
        String title = null, ticker = null, content = null;
        Chat chat = null;
        short windowcount = 0;
        short messagecount = 0;

        // Chats with no unread messages are skipped; chat ends up as the last unread one, which is
        // used only when exactly one is found. E.g. unread counts 2, 0, 3 give windowcount 2 and
        // messagecount 5.
        for (SingleChat chatobj : chat_objLst) {
            if (chatobj.getUnreadMessageCount() == 0) continue;
            windowcount++;
            messagecount += chatobj.getUnreadMessageCount();
            chat = chatobj;
        }

        PendingIntent pcintent = null;

        if (windowcount > 1) {
            title = app.getResources().getString(ir.mahdi.mzip.R.string.app_name);
            builder.setSmallIcon(R.drawable.icon_notify);
            ticker = content = messagecount + " messages from " + windowcount + " conversations";
            pcintent = getLauncherPendingIntent();
        } else {

            builder.setSmallIcon(R.drawable.icon_notify);
            // No unread chat at all means nothing to show, so the method returns without posting.
            if (chat == null) return;
            title = chat.getName();
            ticker = null;
            builder.setLargeIcon(app.getBitmapFromMemCache(chat.getChatId()));

            // More than one unread in the single chat shows a count; one unread shows the last
            // message only when isYou() is true, and returns otherwise.
            if (chat.getUnreadMessageCount() > 1) ticker = content = chat.getUnreadMessageCount() + " messages";
            else
            {
                if(!chat.getLastMessageInfo().isYou()) return;
                ticker = content = chat.getLastMessageInfo().getLastMessage();
            }
           pcintent = getChatPendingIntent(chat.getChatId());
        }
        builder.setTicker(ticker);
        builder.setContentTitle(title).setContentText(content);

        builder.setAutoCancel(true);
        builder.setWhen(when);

        // Sound throttle: the first call plays the sound and starts the 5 s timer, and calls
        // within that window post silently.
        if (notifysound) {
            builder.setSound(sounduri);
            notifysound = false;
            startTimer();
        } else {
            builder.setSound(null);
        }
        // Vibration depends only on the vibrate setting and is not throttled like the sound.
        if (dbAdapter.vibrate) vibrate();
        builder.setContentIntent(pcintent);

        notifyToUser(MyApplication.NOTIFICATION_ONGOING, builder.build());
    }

    /**
     * Debounced full rebuild, done only while the app is not open. Each call cancels the previous
     * timer2 and schedules a fresh task 1500 ms out, so a burst of calls within 1.5 s ends in one
     * rebuild by the last call, using that call's sound.
     */
    public void regenerateNotifcation(Uri sounduri) {
        try {
            if (!app.isApplicationOpen()) {
                if (timer2 != null) timer2.cancel();
                timer2 = new Timer();

                timer2.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Everything is cleared first so chats that are no longer unread lose
                            // their child notifications; with zero unread windows the method then
                            // returns, leaving nothing shown.
                            app.clearAllNotification();

                            short windowcount = app.unreadwindowCount();
                            short messagecount = app.getUnreadMessageCount();
                            if (windowcount == 0) return;
                            int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId);
                            builder.setColor(notificationcolor);
                            String title = null, ticker = null, content = null;
                            String jabberid = null;

                            // Same text rules as updateNotification: an aggregate count line for
                            // several windows, or for one window its name and either an unread
                            // count or the last message when isYou() is true.
                            if (windowcount > 1) {

                                title = app.getResources().getString(ir.mahdi.mzip.R.string.app_name);
                                builder.setSmallIcon(R.drawable.icon_notify);
                                ticker = content = (int) messagecount + " messages from " + (int) windowcount + " conversations";
                            } else {

                                builder.setSmallIcon(R.drawable.icon_notify);

                                Chat chat = app.getUnreadChat();
                                title = chat.getName();
                                ticker = null;
                                jabberid = chat.getChatId();
                                chat.getLastMessageInfo().getMessageid();
                                builder.setLargeIcon(app.getBitmapFromMemCache(chat.getChatId()));

                                if (messagecount > 1) content = (int) chat.getUnreadMessageCount() + " Messages";
                                else
                                {
                                    if(!chat.getLastMessageInfo().isYou()) return;
                                    content = chat.getLastMessageInfo().getMessage();
                                }
                            }

                            builder.setTicker(ticker);
                            builder.setContentTitle(title).setContentText(removeSymbols(content));
                            builder.setAutoCancel(true);
                            builder.setWhen(System.currentTimeMillis());
                            builder.setSound(sounduri);


                            PendingIntent pendingIntent = null;
                            // A null jabberid falls back to the launcher, although in this code
                            // path a single window always sets it from the unread chat.
                            if (app.isTablet) {
                                pendingIntent = getLauncherPendingIntent();
                            } else {
                                if (windowcount > 1)
                                    pendingIntent = getLauncherPendingIntent();
                                else {
                                    if (jabberid != null)
                                        pendingIntent = getChatPendingIntent(jabberid);
                                    else
                                        pendingIntent = getLauncherPendingIntent();
                                }
                            }


                            builder.setContentIntent(pendingIntent);

                            // On Android 7+ the summary is marked as group summary, and each
                            // unread chat gets a child under its chat id's hashCode, built while
                            // holding the chats map's lock.
                            if (is7andAbove) {
                                builder.setGroup(NotificationHelper.Notification_Group).setGroupSummary(true);

                                Map<String, Chat> chatMap = app.getAllChats();
                                synchronized (chatMap) {
                                    for (Chat chat : chatMap.values()) {
                                        if (chat.getUnreadMessageCount() == 0) continue;
                                        notifyToUser(chat.getChatId().hashCode(), getSingleNotification(chat, sounduri));
                                    }
                                }
                            }


                            // The summary is posted after its children, and the app badge is then
                            // set to the total unread message count.
                            notifyToUser(MyApplication.NOTIFICATION_ONGOING, builder.build());
                            app.setBadge(messagecount);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new Timer each time it is called; after 5000 ms its task re-enables the
     * regenerateNotification sound.
     */
    private void startTimer() {
        // 5 secs
        timer_2 = new Timer();
        timer_2.schedule(new TimerTask() {
            @Override
            public void run() {
                notifysound = true;
            }
        }, 5000L);
    }

    /**
     * Rebuilds the notifications and badge silently, since the sound uri is null, after the same
     * 1.5 s debounce.
     */
    public void setUnreadCount() {
        regenerateNotifcation(null);
    }

    /**
     * Marks as unread every message id returned for this chat from the delivered table, reading
     * the id from the cursor's first column.
     */
    private void setMessageAsUnreadFromJabberid(String jabberid) {

        Cursor cursor = dbAdapter.getMessageIdsFromDeliveredTable(jabberid);

        if (cursor.moveToFirst()) {
            do {
                // The shared ContentValues is cleared on every row so only the isunread column is
                // written for each message.
                values_message.clear();
                values_message.put("isunread", true);
                dbAdapter.updateMessageWithMessageid(cursor.getString(0), values_message);
            }
            while (cursor.moveToNext());

        }

        cursor.close();

    }


    /**
     * If the text starts with the edit marker, every occurrence of that marker is removed, because
     * String.replace replaces all matches. The delete marker is checked only when the edit marker
     * is not the prefix, and null is passed through unchanged.
     */
    private String removeSymbols(String msg) {
        if (msg != null) {
            if (msg.startsWith(MyApplication.SYMBOL_EDIT))
                return msg.replace(MyApplication.SYMBOL_EDIT, "");
            else if (msg.startsWith(MyApplication.SYMBOL_DELETE))
                return msg.replace(MyApplication.SYMBOL_DELETE, "");
        }
        return msg;
    }

    /**
     * Opens the list activity the way the launcher would, bringing an existing task to the front
     * instead of stacking a new one.
     */
    public PendingIntent getLauncherPendingIntent() {
        Intent intent = new Intent(app, Activity_list.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Every caller shares PENDINGINTENT_CODE, and FLAG_UPDATE_CURRENT updates the existing
        // PendingIntent in place rather than creating a new one.
        return PendingIntent.getActivity(app, MyApplication.PENDINGINTENT_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the chat with a synthesized back stack from the manifest's parent chain, so Back from
     * the chat goes to its parent activity instead of leaving the app.
     */
    private PendingIntent getChatPendingIntent(String jabberid) {
        PendingIntent pendingIntent = null;
        Intent chatintent = new Intent(app, Activity_Chat.class);
        chatintent.putExtra("privalia.outputmessenger.jabberid", jabberid);
        chatintent.putExtra("privalia.outputmessenger.notification", true);

        TaskStackBuilder tsb = TaskStackBuilder.create(app);
        tsb.addParentStack(Activity_Chat.class);
        tsb.addNextIntent(chatintent);

        // The request code is shared with the launcher intent; FLAG_CANCEL_CURRENT cancels any
        // matching earlier PendingIntent first. Extras play no part in that matching, so an
        // earlier chat target is replaced.
        pendingIntent = tsb.getPendingIntent(MyApplication.PENDINGINTENT_CODE, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Looks the chat up by id and delegates to the Chat overload.
     */
    private Notification getSingleNotification(String jabberid, Uri sounduri) {
        Chat chat = app.getChat(jabberid);
        return getSingleNotification(chat, sounduri);
    }

    /**
     * Builds one chat's child notification. A count is appended to the title, e.g. Sales with 3
     * unread becomes Sales(3 messages), and GROUP_ALERT_SUMMARY lets only the summary alert.
     */
    private Notification getSingleNotification(Chat chat, Uri sounduri) {
        String title = chat.getName();
        String content = chat.getLastMessageInfo().getNotificationMessage();
        String jabberid = chat.getChatId();

        if (chat.getUnreadMessageCount() > 1) title += "(" + (int) chat.getUnreadMessageCount() + " messages)";

        PendingIntent pendingIntent = null;
        // On phones each chat's tap intent uses the chat id hashCode as its request code, so every
        // child keeps its own target and they do not cancel one another.
        if (app.isTablet) {
            pendingIntent = getLauncherPendingIntent();
        } else {

            Intent chatintent = new Intent(app, Activity_Chat.class);
            chatintent.putExtra("privalia.outputmessenger.jabberid", jabberid);
            chatintent.putExtra("privalia.outputmessenger.notification", true);

            TaskStackBuilder tsb = TaskStackBuilder.create(app);
            tsb.addParentStack(Activity_Chat.class);
            tsb.addNextIntent(chatintent);

            pendingIntent = tsb.getPendingIntent(chat.getChatId().hashCode(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(app, getChannelId(chat.getChatType())).setGroup(NotificationHelper.Notification_Group)
                .setContentTitle(title).setContentText(removeSymbols(content)).setSmallIcon(R.drawable.icon_notify)
                .setGroupSummary(false).setWhen(chat.getLastMessageInfo().getTime())
                .setLargeIcon(chat.getBitmap()).setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent))
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);


        // Announcements get no actions; other chats get Reply and Mark as read.
        if (!chat.isAnnouncement()) {
            // Request code comes from the hash of the id's local part (Smack's parseName), so each
            // chat gets its own reply and mark-read PendingIntents.
            int requestId = StringUtils.parseName(chat.getChatId()).hashCode();

            Intent replyIntent = new Intent(app, NotificationReplyReceiver.class);
            replyIntent.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
            // The reply PendingIntent has to be mutable so the system can add the RemoteInput text
            // typed by the user before delivering it to the receiver.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(app,
                    requestId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            RemoteInput remoteInput = new RemoteInput.Builder(NotificationReplyReceiver.KEY_REPLY_TEXT)
                    .setLabel("Reply here").build();
            String replyString = app.getResources().getString(R.string.reply);
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(null, replyString,
                    replyPendingIntent).addRemoteInput(remoteInput).build();
            notificationBuilder.addAction(replyAction);

            // Same request code as the reply intent, but a different target receiver, so the two
            // PendingIntents stay separate.
            Intent markReadIntent = new Intent(app, NotificationReadReceiver.class);
            markReadIntent.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
            PendingIntent markReadPendingIntent = PendingIntent.getBroadcast(app,
                    requestId, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String markAsRead = app.getResources().getString(R.string.mark_as_read);
            NotificationCompat.Action markAsReadAction = new NotificationCompat.Action.Builder(null, markAsRead,
                    markReadPendingIntent).build();
            notificationBuilder.addAction(markAsReadAction);
        }
        // Below Android 8 the sound is set here; from 8 on the channel decides it.
        if (!is8AndAbove) notificationBuilder.setSound(sounduri);
        return notificationBuilder.build();
    }

    /**
     * Fills notificationMap with children for the chat that just received a message, which is
     * always included and carries the sound, and for every other chat with unread messages, which
     * get no sound. Callers hold the notificationMap lock; an entry for the same chat id is
     * replaced.
     */
    private void addToNotificationMap(String jabberid, Uri sounduri) {
        Map<String, Chat> chatMap = app.getAllChats();
        synchronized (chatMap) {
            for (Chat chat : chatMap.values()) {
                boolean showNotification;
                Uri uri = null;

                if (chat.getChatId().equals(jabberid)) {
                    showNotification = true;
                    uri = sounduri;
                } else showNotification = chat.getUnreadMessageCount() != 0;

                if (showNotification) {

                    notificationMap.put(chat.getChatId(), getSingleNotification(chat, uri));
                }
            }
        }
    }

    /**
     * Outgoing call notification on the silent channel, ongoing so it cannot be swiped away, with
     * a Hang Up action broadcast to VoiceCallActionReceiver.
     */
    public void fireOutputgoingCallNotification(String name, String jabberid) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        builder.setTicker(app.getResources().getString(R.string.outgoing_call));
        builder.setContentTitle(name);
        builder.setContentText(app.getResources().getString(R.string.ringing));
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        builder.setSmallIcon(R.drawable.icon_notify_outgoingcall);
        builder.setOngoing(true);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);
        builder.setLargeIcon(app.getAvatar(StringUtils.parseName(jabberid)));

        Intent contentIntent = new Intent(app, Activity_VoiceCall.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        Intent hangupIntent = new Intent(app, VoiceCallActionReceiver.class);
        hangupIntent.setAction("voicecallaction_hangup");

        // FLAG_ONE_SHOT makes the hang-up PendingIntent usable only once.
        PendingIntent pendingIntentHangup = PendingIntent.getBroadcast(app, 3013, hangupIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(0, ACTION_VOICECALL_HANGUP, pendingIntentHangup);
        // Id 3 is shared by all call notifications, so this replaces any incoming or ongoing call
        // notification, and clearVoiceCallNotification removes it.
        notifyToUser(3, builder.build());
    }

    /**
     * Incoming call notification on the emergent channel with Answer, which opens the call
     * activity, and Decline, which is broadcast to VoiceCallActionReceiver.
     */
    public void fireIncomingCallNotification(String name, String jabberid) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Emergent);
        builder.setTicker(app.getResources().getString(R.string.incoming_call));
        builder.setContentTitle(name);
        builder.setContentText(app.getResources().getString(R.string.calling));
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        builder.setSmallIcon(R.drawable.icon_notify_incomingcall);
        builder.setOngoing(true);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);
        // CATEGORY_CALL together with the full-screen intent lets the system treat this as a call
        // and show the call screen over the lock screen.
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setLargeIcon(app.getAvatar(StringUtils.parseName(jabberid)));


        Intent contentIntent = new Intent(app, Activity_VoiceCall.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        if( Util.isAndroid9AndAbove()){
            builder.setFullScreenIntent(pendingIntent, true);
        }
        Intent acceptIntent = new Intent(app, Activity_VoiceCall.class);
        acceptIntent.putExtra(Activity_VoiceCall.KEY_ANSWER, true);
        // The KEY_ANSWER extra tells the call activity to answer; request code 3011 keeps it apart
        // from the request-code-0 content intent to the same activity.
        PendingIntent pendingIntentAccept = PendingIntent.getActivity(app, 3011, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(0, ACTION_VOICECALL_ANSWER, pendingIntentAccept);

        Intent declineIntent = new Intent(app, VoiceCallActionReceiver.class);
        declineIntent.setAction("voicecallaction_decline");
        PendingIntent pendingIntentDecline = PendingIntent.getBroadcast(app, 3012, declineIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(0, ACTION_VOICECALL_DECLINE, pendingIntentDecline);
        notifyToUser(3, builder.build());

    }


    /**
     * Notification for a call already in progress; its Hang Up action starts
     * VoiceCallActionService rather than broadcasting to the receiver.
     */
    public void fireVoiceCallHangUpNotification(String name, String jabberid) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        builder.setTicker(app.getResources().getString(R.string.ongoing_call));
        builder.setContentTitle(name);
        builder.setContentText(VoiceChat.MSG_ONGOINGCALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        builder.setSmallIcon(R.drawable.icon_notify_ongoingcall);
        builder.setOngoing(true);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);

        builder.setLargeIcon(app.getAvatar(StringUtils.parseName(jabberid)));

        Intent contentIntent = new Intent(app, Activity_VoiceCall.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        Intent hangupIntent = new Intent(app, VoiceCallActionService.class);
        hangupIntent.setAction("voicecallaction_hangup");
        // getService PendingIntents are a different kind from the activity PendingIntent, so
        // sharing request code 0 does not make them match.
        PendingIntent pendingIntentHangup = PendingIntent.getService(app, 0, hangupIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(0, ACTION_VOICECALL_HANGUP, pendingIntentHangup);
        notifyToUser(3, builder.build());
    }

    public void clearVoiceCallNotification() {
        app.nmgr.cancel(3);
    }

    /**
     * Fixed id 4, shared by the checking-messages notification and its cancel, and available to a
     * foreground service posting getForegoundNotification.
     */
    public int getNotificationForegroundserviceId() {
        return 4;
    }


    /**
     * Silent notification on the silent channel for background message checking; it is only built
     * here and posted by the caller or by showCheckingMessageNotification.
     */
    public Notification getForegoundNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);
        builder.setSmallIcon(R.drawable.icon_notify);
        String title = app.getResources().getString(ir.mahdi.mzip.R.string.app_name);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("Checking messages");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        return builder.build();
    }


    public void showCheckingMessageNotification() {
        notifyToUser(getNotificationForegroundserviceId(), getForegoundNotification());
    }

    public void cancelCheckingNotification() {
        app.nmgr.cancel(getNotificationForegroundserviceId());
    }

    /**
     * Built but not posted; callers supply their own id when showing it.
     */
    public Notification getDeskForegroundNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);
        builder.setSmallIcon(R.drawable.icon_desk_notification);
        String title = "Output Desk";
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("Checking Tickets");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        return builder.build();
    }

    /**
     * Same pattern as the desk notification, with the task icon and text.
     */
    public Notification getTaskForegroundNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId_Silent);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        builder.setColor(notificationcolor);
        builder.setSmallIcon(R.drawable.icon_task_notification);
        String title = "Output Task";
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("Checking Tasks");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(null);
        return builder.build();
    }

    /**
     * Posts a reminder child plus a shared reminder summary from OutputTaskNotification. The child
     * id is the message id's hashCode, so reminding again about the same message replaces its
     * notification, and summary id 7 groups all reminders.
     */
    public void notifyReminder(String title, String content, String messageId) {
        // SummaryNotification
        NotificationCompat.Builder summaryBuilder = OutputTaskNotification.Companion.getInstance().initializeReminderGroupNotification(title, content, R.drawable.icon_notify);

        NotificationCompat.Builder childBuilder = OutputTaskNotification.Companion.getInstance().getReminderNotificationBuilder();
        childBuilder.setTicker(content);
        childBuilder.setContentTitle(title);
        childBuilder.setContentText(content);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        childBuilder.setColor(notificationcolor);
        childBuilder.setAutoCancel(true);
        childBuilder.setWhen(System.currentTimeMillis());
        childBuilder.setSmallIcon(R.drawable.icon_notify);
        childBuilder.setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_oum_reminder));
        // GROUP_ALERT_SUMMARY leaves alerting to the summary, even though the child sets a sound.
        childBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        childBuilder.setSound(dbAdapter.uri_chat);

        Intent intent = new Intent(app, ActivityReminder.class);
        intent.putExtra("privalia.outputmessenger.notesmessageid", messageId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
        stackBuilder.addParentStack(ActivityReminder.class);
        stackBuilder.addNextIntent(intent);
        // The message id hash is also the request code, so each reminder has its own tap target
        // that opens the reminder screen for that message.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(messageId.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        childBuilder.setContentIntent(pendingIntent);

        notifyToUser(messageId.hashCode(), childBuilder.build());
        notifyToUser(7, summaryBuilder.build());
    }

    /**
     * Reminder sent by another user. The content is the title, or the message when the title is
     * empty, and tapping opens the message activity with title, message and sender as extras.
     */
    public void notifyRemindUser(String fromName, String title, String message) {

        NotificationCompat.Builder summaryBuilder = OutputTaskNotification.Companion.getInstance().initializeReminderGroupNotification(title, message, R.drawable.icon_notify);

        NotificationCompat.Builder childBuilder = OutputTaskNotification.Companion.getInstance().getReminderNotificationBuilder();
        String ticker = "Reminder From " + fromName;
        String content = title.isEmpty() ? message : title;
        childBuilder.setTicker(ticker);
        childBuilder.setContentTitle(ticker);
        childBuilder.setContentText(content);
        int notificationcolor = ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent);
        childBuilder.setColor(notificationcolor);
        childBuilder.setAutoCancel(true);
        childBuilder.setWhen(System.currentTimeMillis());
        childBuilder.setSmallIcon(R.drawable.icon_notify);
        childBuilder.setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_oum_reminder));
        childBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        childBuilder.setSound(dbAdapter.uri_chat);

        Intent intent = new Intent(app, ActivityMessage.class);
        intent.putExtra("com.privalia.outputmessenger.aMTitle", title);
        intent.putExtra("com.privalia.outputmessenger.aMMessage", message);
        intent.putExtra("com.privalia.outputmessenger.aMFromName", fromName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
        stackBuilder.addParentStack(ActivityMessage.class);
        stackBuilder.addNextIntent(intent);
        // The request code and the notification id come from two separate random strings, so each
        // call creates a new notification and tap target instead of replacing an earlier one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(StringUtils.randomString(5).hashCode(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        childBuilder.setContentIntent(pendingIntent);

        notifyToUser(StringUtils.randomString(5).hashCode(), childBuilder.build());
        notifyToUser(7, summaryBuilder.build());
    }


    /**
     * Session-expired notice under id 10, opening the launcher when tapped; clearSignOut removes
     * it.
     */
    public void notifySignedOut() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId)
                .setColor(ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent))
                .setContentTitle(app.getResources().getString(ir.mahdi.mzip.R.string.app_name))
                .setContentText("Session Expired").setSmallIcon(R.drawable.icon_notify)
                .setGroupSummary(false).setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent))
                .setLargeIcon(BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_session_expired))
                .setContentIntent(getLauncherPendingIntent());
        notifyToUser(10, builder.build());
    }

    public void clearSignOut() {
        app.nmgr.cancel(10);
    }

    /**
     * All posting goes through this check; without notification permission the notification is
     * dropped silently.
     */
    public void notifyToUser(int notificationId, Notification notification) {
        if (AppPermission.isNotificationPermissionEnabled(app))
            app.nmgr.notify(notificationId, notification);
    }

    public void playChatTone() {
    }

    public void playGChatTone() {
    }
}
