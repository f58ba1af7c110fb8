package privalia.outputmessenger.launch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's system and devices around the app, for the launcher and the tests: the permission dialog, the system's
 * pickers over the phone's shared storage, the camera, notifications with their taps and actions, the Home key, the
 * alarm clock, the location, a default ringtone, and what other apps do (share into the app, broadcasts, writing a
 * file). It answers as Android does: with activity results, permission results and PendingIntents; it calls no app code.
 */
public final class Device {
    private final Phone phone;
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    /** Where the phone tells what its system shows (the launcher prints it; null in tests). */
    public PrintStream out;
    private final List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
    private final Set<Object> seen = new HashSet<>();
    /** The permission request on screen: the activity and its request. */
    private Activity asking;
    private ShadowActivity.PermissionsRequest request;
    /** The system screen open for a result (picker, camera): who asked, with what intent and for which request. */
    private Activity caller;
    private Intent asked, wanted;
    /** How far the phone's clock was moved ahead of the host's. */
    private long ahead;
    /** The app's screen sent to the background by the Home key. */
    private Activity home;
    private int photos;

    Device(Phone phone) throws IOException {
        this.phone = phone;
        // the shared storage lies outside the app's data folder, as on a phone (the app refuses to share its own files)
        Storage.root = org.robolectric.RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").toFile();
        for (String dir : new String[] {"Download", "DCIM/Camera", "Pictures", "Documents"}) new File(Storage.root, dir).mkdirs();
        Robolectric.setupContentProvider(Storage.class, "media");
        Robolectric.setupContentProvider(Storage.class, Storage.DOCUMENTS);
        // the phone's media player plays the files it is given, for as long as they last; a looping one starts again
        // at its end once (Robolectric's restarts it, then schedules the next end again: each pass would double the
        // events queued, and a ringing call's main looper would drown in them within half a minute)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Microphone.duration(ReflectionHelpers.getField(source, "dataSource")), 0);
            info.events.remove(info.duration);
            info.scheduleEventAtOffset(info.duration, (mp, shadow) -> {
                if (!mp.isLooping()) {
                    shadow.doStop();
                    shadow.invokeCompletionListener();
                    return;
                }
                ReflectionHelpers.setField(shadow, "startOffset", 0);
                ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
            });
            return info;
        });
        // the phone's own ringtone
        File ring = new File(Storage.root.getParentFile(), "system/media/audio/ringtones/Phone ring.m4a");
        Microphone.write(ring, Microphone.silence(2000));
        String uri = "content://media/internal/audio/media/" + Storage.id(ring);
        for (String key : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            Settings.System.putString(app.getContentResolver(), key, uri);
        }
    }

    /** Sets the phone's clock to the date and time (Robolectric's starts at 1970 for the framework's code). */
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + ahead);
    }

    private void say(String s) {
        if (out != null) out.println("[phone] " + s);
    }

    // ---- what the phone does on its own, after each step ----

    /** The request code the app started this intent with (-1: not for a result). */
    int requestCode(Intent started) {
        Activity any = phone.top();
        ShadowActivity.IntentForResult r;
        if (any != null) while ((r = shadowOf(any).getNextStartedActivityForResult()) != null) forResult.add(r);
        for (Iterator<ShadowActivity.IntentForResult> it = forResult.iterator(); it.hasNext(); ) {
            r = it.next();
            if (r.intent == started) {
                it.remove();
                return r.requestCode;
            }
        }
        return -1;
    }

    /** An intent that names no screen goes to the app's own screen whose intent filter takes it, as Android resolves it. */
    void resolve(Intent i) {
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) return;
        ResolveInfo r = app.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (r != null && r.activityInfo != null && app.getPackageName().equals(r.activityInfo.packageName)) {
            i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        }
    }

    /** A request for the system or another app: pickers and the camera wait for the person; the rest is only told. */
    void ask(Activity from, Intent intent, int code) {
        Intent want = intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            want = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        String action = String.valueOf(want.getAction());
        if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) return; // the permission dialog: see poll()
        boolean picker = action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_PICK)
                || action.equals(MediaStore.ACTION_PICK_IMAGES);
        boolean camera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals(MediaStore.ACTION_VIDEO_CAPTURE);
        if (code >= 0 && from != null && (picker || camera)) {
            caller = from;
            asked = intent;
            wanted = want;
            boolean several = want.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) || want.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX);
            say(camera ? "the camera is open: photo | video | cancel"
                    : "the system's " + (action.equals(MediaStore.ACTION_PICK_IMAGES) ? "photo" : "file") + " picker is open (" + want.getType()
                    + (several ? ", one or several" : "") + "): pick FILE... (files on the phone: files) | cancel");
        } else {
            say("another app is asked: " + want + (want.getData() != null ? " " + want.getData() : "")
                    + (want.getStringExtra(Intent.EXTRA_TEXT) != null ? " text: " + want.getStringExtra(Intent.EXTRA_TEXT) : ""));
            if (code >= 0 && from != null) {
                caller = from;
                asked = intent;
                wanted = want;
            }
        }
    }

    /** Shows what came up: a permission dialog, a notification; rings the alarms that are due. */
    void poll() throws Exception {
        Activity top = phone.top();
        // a screen of the app came up (a notification, another app): the app is in front again, the screen that was
        // left stays hidden (and stopped) under a new one
        if (home != null && (top != home || !Phone.stopped(home))) home = null;
        if (top != null && request == null) {
            ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
            if (r != null && seen.add(r)) {
                asking = top;
                request = r;
                say("the system asks: allow " + app.getString(app.getApplicationInfo().labelRes) + " " + Arrays.toString(r.requestedPermissions)
                        + "? allow | deny");
            }
        }
        List<StatusBarNotification> all = posted(), shown = shown(all);
        for (StatusBarNotification n : all) {
            if (!seen.add(n.getNotification())) continue;
            if (shown.contains(n)) say("notification: " + describe(n.getNotification()));
            Uri sound = sound(n.getNotification());
            if (sound != null) say("the phone sounds: " + sound);
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            long now = rtc ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime();
            if (a.triggerAtTime <= now) {
                say("alarm rings: " + (a.operation != null ? shadowOf(a.operation).getSavedIntent() : a.getTag()));
                alarms.fireAlarm(a);
            }
        }
    }

    // ---- the person's answers ----

    /** Answers the permission dialog. */
    public void permit(boolean allow) throws Exception {
        if (request == null) throw new IllegalStateException("no permission dialog is shown");
        String[] perms = request.requestedPermissions;
        int[] results = new int[perms.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(perms);
        else shadowOf(app).denyPermissions(perms);
        Activity a = asking;
        int code = request.requestCode;
        request = null;
        a.onRequestPermissionsResult(code, perms, results);
        phone.settle(200);
    }

    /** Copies a file of the host onto the phone's shared storage (into Download unless a folder is given). */
    public File put(String hostPath, String folder) throws IOException {
        File from = new File(hostPath);
        File to = new File(new File(Storage.root, folder == null ? "Download" : folder), from.getName());
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        say("on the phone: " + to.getAbsolutePath());
        return to;
    }

    /** The files on the phone's shared storage. */
    public String files() {
        List<File> all = new ArrayList<>();
        Storage.files(Storage.root, all);
        StringBuilder sb = new StringBuilder();
        for (File f : all) sb.append(Storage.root.toURI().relativize(f.toURI()).getPath()).append("  ").append(f.length()).append(" bytes\n");
        return sb.toString();
    }

    /** The file of the shared storage by its path there, its name, or a full path. */
    private File file(String name) {
        File f = new File(Storage.root, name);
        if (f.isFile()) return f;
        if (new File(name).isAbsolute() && new File(name).isFile()) return new File(name);
        List<File> all = new ArrayList<>();
        Storage.files(Storage.root, all);
        for (File g : all) if (g.getName().equals(name)) return g;
        throw new IllegalArgumentException("no file " + name + " on the phone (put one there first)");
    }

    /** Picks these files in the open picker: the picker answers with their content URIs. */
    public void pick(String... names) throws Exception {
        if (wanted == null || asked == null) throw new IllegalStateException("no picker is open");
        String action = wanted.getAction();
        List<Uri> uris = new ArrayList<>();
        for (String n : names) {
            File f = file(n);
            uris.add(action.equals(MediaStore.ACTION_PICK_IMAGES) ? Storage.pickerUri(f)
                    : action.equals(Intent.ACTION_PICK) ? Storage.mediaUri(f) : Storage.documentUri(f));
        }
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean several = wanted.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) || wanted.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX);
        if (uris.size() > 1 && !several) throw new IllegalArgumentException("this picker takes one file");
        if (uris.size() == 1 && !action.equals(MediaStore.ACTION_PICK_IMAGES)) data.setData(uris.get(0));
        if (uris.size() > 1 || action.equals(MediaStore.ACTION_PICK_IMAGES)) {
            ClipData clip = ClipData.newRawUri(null, uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            data.setClipData(clip);
        }
        answer(Activity.RESULT_OK, data);
    }

    /** The camera takes a photo or a video: into the file the app named (EXTRA_OUTPUT), else into the camera's folder. */
    public void capture(boolean video) throws Exception {
        boolean asked = wanted != null && (video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE).equals(wanted.getAction());
        byte[] content = video ? Microphone.video() : photo();
        Uri output = asked ? wanted.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;
        if (output != null) {
            try (OutputStream os = app.getContentResolver().openOutputStream(output)) {
                os.write(content);
            }
            say((video ? "video" : "photo") + " written to " + output);
        } else {
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + (video ? ".mp4" : ".jpg");
            File f = new File(Storage.root, "DCIM/Camera/" + (video ? "VID_" : "IMG_") + name);
            for (int n = 1; f.exists(); n++) f = new File(f.getParentFile(), (video ? "VID_" : "IMG_") + name.replace(".", "_" + n + "."));
            Microphone.write(f, content);
            output = Storage.mediaUri(f);
            say((video ? "video" : "photo") + " taken: " + f.getAbsolutePath());
        }
        if (asked) answer(Activity.RESULT_OK, new Intent().setData(output));
    }

    /** A 640x480 JPEG of a coloured scene, numbered, as a camera would take. */
    private byte[] photo() throws IOException {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(70, 130, 180));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        g.drawString("photo " + ++photos, 300, 240);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    /** Closes the open system screen (picker, camera, other app) as Back does: the app gets RESULT_CANCELED. */
    public void cancel() throws Exception {
        if (asked == null) throw new IllegalStateException("no system screen is open");
        answer(Activity.RESULT_CANCELED, null);
    }

    private void answer(int result, Intent data) throws Exception {
        Activity to = caller;
        Intent request = asked;
        caller = null;
        asked = null;
        wanted = null;
        shadowOf(to).receiveResult(request, result, data);
        phone.settle(300);
    }

    /** Sets the phone's location (what its GPS and fused location report). */
    public void locate(double latitude, double longitude) throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        at.setAccuracy(5);
        at.setTime(System.currentTimeMillis());
        at.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(at);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
        phone.settle(200);
    }

    // ---- notifications ----

    /** The notifications posted and not cancelled. */
    private List<StatusBarNotification> posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Arrays.asList(shadowOf(nm).getActiveNotifications());
    }

    /** The notifications the shade shows: a group's summary is not shown apart while the group has others. */
    private List<StatusBarNotification> notifications() {
        return shown(posted());
    }

    private static List<StatusBarNotification> shown(List<StatusBarNotification> all) {
        List<StatusBarNotification> shown = new ArrayList<>();
        for (StatusBarNotification n : all) {
            boolean hidden = false;
            if ((n.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                for (StatusBarNotification o : all) hidden |= o != n && java.util.Objects.equals(n.getNotification().getGroup(), o.getNotification().getGroup());
            }
            if (!hidden) shown.add(n);
        }
        return shown;
    }

    /** The sound the phone plays for a notification as it comes: its channel's, unless its group alerts by another. */
    private Uri sound(Notification n) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        boolean summary = (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        if (channel == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT || n.getGroup() != null
                && n.getGroupAlertBehavior() == (summary ? Notification.GROUP_ALERT_CHILDREN : Notification.GROUP_ALERT_SUMMARY)) {
            return null;
        }
        return channel.getSound();
    }

    private static String describe(Notification n) {
        StringBuilder sb = new StringBuilder();
        sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null) {
            sb.append("  [");
            for (int i = 0; i < n.actions.length; i++) sb.append(i > 0 ? " | " : "").append(n.actions[i].title);
            sb.append("]");
        }
        return sb.toString();
    }

    /** The notification shade: the notifications shown, numbered. */
    public String shade() {
        StringBuilder sb = new StringBuilder();
        List<StatusBarNotification> list = notifications();
        for (int i = 0; i < list.size(); i++) sb.append(i + 1).append(". ").append(describe(list.get(i).getNotification())).append('\n');
        return sb.length() == 0 ? "no notifications\n" : sb.toString();
    }

    /** Taps notification n (from 1), or its action whose title starts with `action`, with `reply` as the RemoteInput text. */
    public void tapNotification(int n, String action, String reply) throws Exception {
        StatusBarNotification sbn = notifications().get(n - 1);
        Notification note = sbn.getNotification();
        if (action == null) {
            if (note.contentIntent == null) throw new IllegalStateException("the notification does nothing on a tap");
            note.contentIntent.send();
            if ((note.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sbn.getTag(), sbn.getId());
            }
        } else {
            Notification.Action chosen = null;
            for (Notification.Action a : note.actions == null ? new Notification.Action[0] : note.actions) {
                if (a.title.toString().toLowerCase().startsWith(action.toLowerCase())) chosen = a;
            }
            if (chosen == null) throw new IllegalArgumentException("no action " + action);
            Intent fill = new Intent();
            if (chosen.getRemoteInputs() != null) {
                Bundle typed = new Bundle();
                for (RemoteInput in : chosen.getRemoteInputs()) typed.putCharSequence(in.getResultKey(), reply == null ? "" : reply);
                RemoteInput.addResultsToIntent(chosen.getRemoteInputs(), fill, typed);
            }
            chosen.actionIntent.send(app, 0, fill);
        }
        phone.settle(500);
    }

    // ---- Home, the clock, other apps ----

    /** The Home key: the app goes to the background (its screen is paused and stopped). */
    public void home() throws Exception {
        if (home != null || phone.top() == null) return;
        home = phone.top();
        phone.controller().pause().stop();
        Phone.visible(home, false);
        say("the home screen is shown");
        phone.settle(200);
    }

    /** Back to the app (its icon, or the recent apps): its top screen comes back, or its launcher screen starts. */
    public void resume() throws Exception {
        if (home != null && phone.top() == home) {
            home = null;
            phone.controller().restart().resume();
            Phone.visible(phone.top(), true);
        } else if (phone.top() == null) {
            app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        phone.settle(300);
    }

    /**
     * Sets the phone's clock forward: what the app posted for that time runs, the system tells the apps (TIME_SET),
     * and the alarms due by then ring (the app's own System.currentTimeMillis() stays the host's).
     */
    public String time(double minutes) throws Exception {
        if (minutes > 0) {
            long ms = Math.round(minutes * 60000);
            ahead += ms;
            org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            phone.settle(300);
        }
        StringBuilder sb = new StringBuilder("phone time: " + new Date(System.currentTimeMillis() + ahead) + "\n");
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            long at = rtc ? a.triggerAtTime : System.currentTimeMillis() + a.triggerAtTime - SystemClock.elapsedRealtime();
            sb.append("alarm at ").append(new Date(at)).append(": ").append(a.operation != null ? shadowOf(a.operation).getSavedIntent() : a.getTag()).append('\n');
        }
        return sb.toString();
    }

    /** Another app shares text (SEND) or files of the phone's storage (SEND, or SEND_MULTIPLE for several) into the app. */
    public void share(String text, String... names) throws Exception {
        Intent send;
        if (text != null) {
            send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String n : names) uris.add(Storage.mediaUri(file(n)));
            String type = Storage.mime(file(names[0]).getName());
            send = names.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            send.setType(names.length == 1 ? type : "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        resolve(send);
        if (send.getComponent() == null) throw new IllegalStateException("the app takes no such share");
        app.startActivity(send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle(300);
    }

    /** The system (or another app) sends a broadcast with this action; extras as KEY=VALUE. */
    public void broadcast(String action, String... extras) throws Exception {
        Intent i = new Intent(action);
        for (String e : extras) i.putExtra(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
        if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.sendBroadcast(i);
        phone.settle(300);
    }

    /** Another app writes text at the end of a file: a content URI it was handed, a full path, or one of the shared storage. */
    public void write(String path, String text) throws Exception {
        if (path.startsWith("content://")) {
            try (OutputStream os = app.getContentResolver().openOutputStream(Uri.parse(path), "wa")) {
                os.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } else {
            try (FileWriter w = new FileWriter(new File(path).isAbsolute() ? new File(path) : new File(Storage.root, path), true)) {
                w.write(text);
            }
        }
        phone.settle(500);
    }
}
