/*
 * Posts the library's Android notifications for task reminders, new tasks and leave updates, and
 * tapping any of them opens Activity_TaskEdit above its parent stack. One shared instance is built
 * through the companion's SingletonHolder, and on Android 8.0+ it creates both channels when it is
 * constructed. A summary builder is cached for each of the two groups. Each reminder or new task
 * posts a child under an id hashed from its reminder or task id, then posts the group summary
 * under a fixed id. setLauncherPendingIntent must run before the first reminder or new task,
 * because a summary builder reads that intent only when it is first created.
 */
package com.privalia.outputtaskkotlinlib.general

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import com.privalia.outputtaskkotlinlib.Activity_TaskEdit
import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.R
import com.privalia.outputtaskkotlinlib.database.model.Leave
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.util.isOUMTask
import com.privalia.srimaxutility.Util

class OutputTaskNotification(context: Context) {
    private val myContext: Context = context
    /**
     * Only the reminder summary sets this sound; no other builder here sets one.
     */
    private val uri_defaultsound: Uri = Settings.System.DEFAULT_NOTIFICATION_URI

    private val manager:NotificationManager =
        myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val grpNewTask = "com.privalia.outputtaskkotlinlib.task_newtaskgroup"
    /**
     * Every builder here uses one of these two channel ids, which init registers as channels on
     * 8.0+.
     */
    private var NotificationChannelId = "com.privalia.outputtaskkotlinlib.task_tasknotification"

    private var NotificationReminderChannelId = "com.privalia.outputtaskkotilnlib.task_remindernotification"
    private val grpReminder = "com.privalia.outputtaskkotlinlib.task_remindergroup"

    /**
     * Tap target for both summaries, null until setLauncherPendingIntent is called.
     */
    private var launcherPendingIntent: PendingIntent? = null
    /**
     * Summary builders are built once and then reused, so later calls do not change their title or
     * text.
     */
    private var mBuilderReminder: NotificationCompat.Builder? = null
    private var mBuilderNewTask: NotificationCompat.Builder? = null

    lateinit var foregroundNotification: Notification
    /**
     * Base id 6; the reminder summary posts as 7 (6 + 1) and the new-task summary as 8 (6 + 2).
     */
    val foregroundNotificationId = 6

    /**
     * Callers create the instance with initialize(context) and read it later with getInstance(),
     * which throws if initialize never ran.
     */
    companion object : SingletonHolder<OutputTaskNotification, Context>(::OutputTaskNotification)

    /**
     * On 8.0+ channels must exist before anything is posted, so they are created while the
     * instance is constructed.
     */
    init {
        if(Util.isAndroid8AndAbove()){
            createNotificaitonChannel()
        }
    }

    /**
     * Called only on android 8.0 and above
     */
    private fun createNotificaitonChannel() {
        // Both channels use default importance; the names are what users see in system settings.
        var channel = NotificationChannel(NotificationChannelId,"Task Notifications",NotificationManager.IMPORTANCE_DEFAULT)
        manager.createNotificationChannel(channel)

        channel = NotificationChannel(NotificationReminderChannelId,"Reminder Notifications",NotificationManager.IMPORTANCE_DEFAULT)
        manager.createNotificationChannel(channel)
    }

    fun setLauncherPendingIntent(pendingIntent: PendingIntent) {
        this.launcherPendingIntent = pendingIntent
    }

    fun initializeReminderGroupNotification(
        title: String,
        contentText: String,
        @DrawableRes smallIcon: Int
    ): NotificationCompat.Builder {
        // Only the first call sets title, text, icon and launcher intent; for example, a second
        // call with another title still returns a builder showing the first title.
        if (mBuilderReminder == null) {
            mBuilderReminder = NotificationCompat.Builder(myContext, NotificationReminderChannelId)
            mBuilderReminder?.let {
                it.setTicker(contentText)
                it.setContentTitle(title)
                it.setContentText(contentText)
                it.setAutoCancel(true)
                // Group and summary flags are set only on 7.0+, while child builders always join
                // grpReminder.
                if(Util.isAndroid7AndAbove()){
                    it.setGroup(grpReminder)
                    it.setGroupSummary(true)
                }
                it.setWhen(System.currentTimeMillis())
                it.color = ContextCompat.getColor(myContext, R.color.colorAccent)
                it.setSmallIcon(smallIcon)
                it.setContentIntent(launcherPendingIntent)
                it.setSound(uri_defaultsound)
            }
        }
        return mBuilderReminder!!
    }

    fun notifyReminder(title: String, contentText: String,reminderid: String,local_taskid: String,source: String,taskid: Long,@DrawableRes smallIcon: Int = R.drawable.icon_task_notify_small, remoteServerId: String = "") {
        // The summary is built or reused first, then the child is posted, and the summary is
        // posted last under id 7.
        initializeReminderGroupNotification(title, contentText,smallIcon)
        notifyChildReminder(title, contentText, reminderid, local_taskid,source,taskid,smallIcon,remoteServerId)
        // Failures here are printed and swallowed, as they are in notifyChildReminder, so a failed
        // post does not throw to the caller.
        try {
            manager.notify(foregroundNotificationId + 1, mBuilderReminder?.build())
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun notifyChildReminder(
        title: String,
        contentText: String,
        reminderid: String,
        local_taskid: String,
        source: String,
        taskid: Long,
        @DrawableRes smallIcon: Int = R.drawable.icon_task_notify_small,
        remoteServerId: String = "") {
        try {
            // Each reminder gets a fresh child builder in the reminder group; auto-cancel removes
            // it when tapped.
            val builder = NotificationCompat.Builder(myContext, NotificationReminderChannelId)
            builder.setTicker(contentText)
            builder.setContentTitle(title)
            builder.setAutoCancel(true)
            builder.setGroup(grpReminder)
            builder.setGroupSummary(false)

            builder.setWhen(System.currentTimeMillis())
            builder.color = ContextCompat.getColor(myContext, R.color.colorAccent)
            builder.setSmallIcon(smallIcon)
            builder.setContentText(contentText)

            // Default large icon; OUM tasks whose reminder id is neither a start-date nor a
            // due-date reminder keep it, along with the passed contentText.
            @DrawableRes var _imgId: Int = R.drawable.icon_task_notify_reminder

            // OUM tasks change text and icon by reminder kind, and every other source gets the
            // meeting icon.
            if (isOUMTask(source)) {
                if (Task.isStartDateReminder(reminderid)) {
                    _imgId = R.drawable.icon_task_notify_reminder_startdate
                    builder.setContentText(myContext.resources.getString(R.string.task_started))
                } else if (Task.isDueDateReminder(reminderid)) {

                    _imgId = R.drawable.icon_task_notify_reminder_duedate
                    builder.setContentText(myContext.resources.getString(R.string.task_finished))
                }
            }
            else{ //for meeting
                _imgId = R.drawable.icon_task_meeting
                builder.setContentText(contentText)
            }

            // The resource is decoded into a new bitmap on every post.
            builder.setLargeIcon(BitmapFactory.decodeResource(myContext.resources, _imgId))

            // These extras tell Activity_TaskEdit which task to load and that it was opened from a
            // reminder.
            val intent = Intent(myContext, Activity_TaskEdit::class.java)
            intent.putExtra("com.privalia.outputtaskkotlinlib.taskid", taskid)
            intent.putExtra("com.privalia.outputtaskkotlinlib.source", source)
            intent.putExtra("com.privalia.outputtaskkotlinlib.localtaskid", local_taskid)
            intent.putExtra("com.privalia.outputtaskkotlinlib.taskfromremindernotification", true)
            intent.putExtra("com.privalia.outputtaskkotlinlib.remoteServerId", remoteServerId)

            // With the parent stack, Back from the opened task goes to the parent declared for
            // Activity_TaskEdit.
            val stackBuilder = TaskStackBuilder.create(myContext)
            stackBuilder.addParentStack(Activity_TaskEdit::class.java)
            stackBuilder.addNextIntent(intent)

            // The request code and the notification id both come from reminderid.hashCode().
            // FLAG_CANCEL_CURRENT replaces an earlier intent with that code so the new extras are
            // used, and a repeat of the same reminder replaces its notification.
            val pendingIntent = stackBuilder.getPendingIntent(
                reminderid.hashCode(),
                PendingIntent.FLAG_CANCEL_CURRENT
            )

            builder.setContentIntent(pendingIntent)

            manager.notify(reminderid.hashCode(), builder.build())
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Returns a bare builder already set as a child of the reminder group, for callers to fill in
     * and post themselves.
     */
    fun getReminderNotificationBuilder(): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(myContext,NotificationReminderChannelId)
        builder.setGroupSummary(false)
        builder.setGroup(grpReminder)
        return builder
    }

    fun clearReminderNotification() {
        // Cancels only the summary at id 7; children posted under their own ids stay.
        manager.cancel(foregroundNotificationId + 1)
    }

    fun notifyNewTask(title: String, taskid: Long, source: String) {
        // Same lazy summary pattern as reminders, so the summary keeps the title of the first new
        // task.
        if (mBuilderNewTask == null) {
            mBuilderNewTask = NotificationCompat.Builder(myContext,NotificationChannelId)
            mBuilderNewTask?.let {
                it.setTicker("New Task")
                it.setContentTitle(title)
                it.setContentText("New Task")
                it.setAutoCancel(true)
                if(Util.isAndroid7AndAbove()){
                    it.setGroup(grpNewTask)
                    it.setGroupSummary(true)
                }

                it.setWhen(System.currentTimeMillis())
                it.color = ContextCompat.getColor(myContext, R.color.colorAccent)
                it.setSmallIcon(R.drawable.icon_task_notify_small)
                it.setContentIntent(launcherPendingIntent)
            }
        }
        // The child is posted first, then the summary at id 8. This path has no try/catch, so
        // failures reach the caller.
        notifyChildNewTask(title, taskid, source)
        manager.notify(foregroundNotificationId + 2, mBuilderNewTask?.build())
    }

    private fun notifyChildNewTask(title: String, taskid: Long, source: String) {
        val builder = NotificationCompat.Builder(myContext,NotificationChannelId)
        builder.setTicker(title)
        builder.setContentTitle(title)
        builder.setContentText(title)
        builder.setAutoCancel(true)
        builder.setGroup(grpNewTask)
        builder.setGroupSummary(false)
        builder.setWhen(System.currentTimeMillis())
        builder.color = ContextCompat.getColor(myContext, R.color.colorAccent)
        builder.setSmallIcon(R.drawable.icon_task_notify_small)

        val intent = Intent(myContext, Activity_TaskEdit::class.java)
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskid", taskid)
        intent.putExtra("com.privalia.outputtaskkotlinlib.source", source)

        val stackBuilder = TaskStackBuilder.create(myContext)
        stackBuilder.addParentStack(Activity_TaskEdit::class.java)
        stackBuilder.addNextIntent(intent)

        // Long.hashCode() is value xor (value ushr 32), so taskid 42 gives 42, used as both
        // request code and notification id.
        val pendingIntent = stackBuilder.getPendingIntent(
            taskid.hashCode(),
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        builder.setContentIntent(pendingIntent)

        manager.notify(taskid.hashCode(), builder.build())
    }

    /**
     * Only notifyLeave reads this; reminders take their icon as a parameter and new tasks use the
     * fixed small icon.
     */
    @DrawableRes
    private var smallIcon: Int = R.drawable.icon_task_notify_small

    /**
     * The host app's small notification icon, used for leave notifications.
     */
    fun setSmallIcon(@DrawableRes icon: Int) {
        smallIcon = icon
    }

    /**
     * A leave request, or the answer to one: its creator (createdBy) reads the state it is in,
     * anyone else who asked it. Tapping opens the leave; a newer notification of the same leave
     * replaces the older one.
     */
    fun notifyLeave(leave: Leave, createdBy: Long) {
        val kind = leave.leaveDuration().readableName()
        // createdBy is converted to text to compare with myUserId(), so 12 matches only "12".
        val title = if (createdBy.toString() == OutputTask.getInstance().myUserId())
            "$kind ${leave.leaveApproval().readableName()}"
        else
            "$kind request from ${leave.creatorName()}"
        // Leave notifications use the task channel, join no group and set no sound.
        val builder = NotificationCompat.Builder(myContext, NotificationChannelId)
        builder.setTicker(title)
        builder.setContentTitle(title)
        builder.setContentText(leave.shortReadableDate())
        builder.setAutoCancel(true)
        builder.setWhen(System.currentTimeMillis())
        builder.color = ContextCompat.getColor(myContext, R.color.colorAccent)
        builder.setSmallIcon(smallIcon)

        val intent = Intent(myContext, Activity_TaskEdit::class.java)
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskid", leave.task_id)
        intent.putExtra("com.privalia.outputtaskkotlinlib.source", leave.source)
        intent.putExtra("com.privalia.outputtaskkotlinlib.remoteServerId", leave.remoteServerId)

        val stackBuilder = TaskStackBuilder.create(myContext)
        stackBuilder.addParentStack(Activity_TaskEdit::class.java)
        stackBuilder.addNextIntent(intent)
        // The id is hashed from task id and server id; for example, task 12 on server "s1" gives
        // "LE12_s1".hashCode(), so the same leave always maps to the same id.
        val notificationId = "LE${leave.task_id}_${leave.remoteServerId}".hashCode()
        // The id doubles as the request code, and FLAG_IMMUTABLE stops a sender's fill-in intent
        // from changing these extras.
        builder.setContentIntent(stackBuilder.getPendingIntent(notificationId,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        manager.notify(notificationId, builder.build())
    }
}
