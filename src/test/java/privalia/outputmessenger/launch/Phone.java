package privalia.outputmessenger.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, for the launcher and the tests: under Robolectric an app's startActivity and startService are
 * only recorded, so this class starts the recorded activities and services, binds the services, runs the main
 * looper while the app's background threads work, and finds, types into and clicks views in every window
 * (activities, dialogs, popups).
 */
public final class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    /** For each activity started for a result: the activity that asked and the intent it asked with. */
    private final Map<Activity, Object[]> askedBy = new HashMap<>();
    /** The phone's system and devices: permission dialogs, pickers, camera, notifications, alarms, other apps. */
    public final Device device;

    /** Creates the services that activities bind (Android creates them on bind) and starts the launcher. */
    public Phone(String launcher, String... boundServices) throws Exception {
        // the phone's shared storage (Robolectric has none unless one is added)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(new File(app.getCacheDir().getParentFile(), "sdcard").getAbsolutePath());
        device = new Device(this);
        for (String s : boundServices) service(new Intent(app, Class.forName(s)));
        start(new Intent().setClassName(app, launcher));
    }

    /** Starts the activity as Android does for these flags (no launch modes are declared in the manifest). */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int k = stack.size() - 1;
            while (k >= 0 && stack.get(k).get().getClass() != cls) k--;
            for (int j = stack.size() - 1; j > k && k >= 0; j--) stack.get(j).get().finish();
            if (k >= 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                finishing();
                stack.get(k).start().newIntent(intent).resume();
                return;
            }
            if (k >= 0) stack.get(k).get().finish();
        }
        finishing();
        if (!stack.isEmpty() && stack.get(stack.size() - 1).get().getClass() == cls && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Ends the activities that finished; a result goes back to the activity that asked for it, which comes back first. */
    private void finishing() {
        for (int k = stack.size() - 1; k >= 0; k--) {
            Activity a = stack.get(k).get();
            if (!a.isFinishing()) continue;
            ActivityController<? extends Activity> c = stack.remove(k).pause();
            Activity under = k == stack.size() && k > 0 && !stack.get(k - 1).get().isFinishing() ? stack.get(k - 1).get() : null;
            if (under != null) stack.get(k - 1).start();
            Object[] asked = askedBy.remove(a);
            if (asked != null && !((Activity) asked[0]).isDestroyed()) {
                shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (under != null) stack.get(k - 1).resume();
            c.stop().destroy();
        }
    }

    private Service service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        if (s == null) {
            s = (Service) Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, s);
            IBinder binder = s.onBind(intent);
            // a bind gets the binder of the service it names: Robolectric's default binder would answer every bind
            // with that of the service made last (none for the desk's or the call notification's service)
            ComponentName cn = new ComponentName(app, name);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, binder);
            reportRunningServices();
        }
        return s;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    /** Runs what the app posted and what the phone must do in answer, for about `millis` of wall time. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Intent i;
            while ((i = shadowApp.getNextStartedService()) != null) {
                if (i.getComponent() == null) continue;
                Service s = service(i);
                s.onStartCommand(i, 0, 1);
            }
            while ((i = shadowApp.getNextStartedActivity()) != null) {
                Activity caller = top();
                int code = device.requestCode(i);
                if (i.getComponent() == null) device.resolve(i);
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(i);
                    if (code >= 0) askedBy.put(top(), new Object[] {caller, i});
                } else {
                    device.ask(caller, i, code);
                }
            }
            finishing();
            device.poll();
            ShadowLooper.idleMainLooper();
            if (millis > 0) Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    public void back() throws Exception {
        List<View> roots = roots();
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(200);
    }

    /** Every window's root view, the top-most last. */
    @SuppressWarnings("unchecked")
    public static List<View> roots() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(wmg));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view with the id name, in the top-most window that has one. */
    public View find(String idName) {
        int id = idName.matches("\\d+") ? Integer.parseInt(idName) : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id == 0 ? null : roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no view shown with id " + idName);
    }

    /** The shown view whose text is `text`, in the top-most window that has one. */
    public View findText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findText(roots.get(i), text);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view shown with text " + text);
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    public void type(String idName, String text) throws Exception {
        ((EditText) find(idName)).setText(text);
        settle(0);
    }

    public void click(View v) throws Exception {
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        if (row.getParent() instanceof AdapterView && !v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            c.performClick();
        }
        settle(200);
    }

    /** What the screen shows: each shown view of each window, with its id name and text. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        for (View root : roots()) {
            if (!root.isShown()) continue;
            sb.append("== window ").append(root.getClass().getSimpleName()).append('\n');
            dump(root, 0, sb);
        }
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = null;
        if (v.getId() != View.NO_ID) {
            try { id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = String.valueOf(v.getId()); }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (text == null && v instanceof TextView && ((TextView) v).getHint() != null) text = "(" + ((TextView) v).getHint() + ")";
        if (id != null || (text != null && text.length() > 0)) {
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text != null && text.length() > 0) sb.append(" \"").append(text).append('"');
            sb.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth, sb);
        }
    }

    /** Holds a touch on the view past the long-press timeout (views that read gestures see a real press), then settles. */
    public void longPress(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        advance(ViewConfiguration.getLongPressTimeout() + 100);
        t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        settle(300);
    }

    /** Fills the login form (host 127.0.0.1 at `port`) and taps Sign In. */
    public void signIn(int port, String user, String password) throws Exception {
        type("launcher_host", "127.0.0.1:" + port);
        type("launcher_username", user);
        type("launcher_password", password);
        click(find("launcher_signin"));
    }

    /** Lets `millis` of the phone's clock pass (the main looper's delayed posts due by then run), then settles. */
    public void advance(long millis) throws Exception {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle(100);
    }

    /** Makes the ActivityManager report the services this phone has started as running (Robolectric reports none). */
    public void reportRunningServices() {
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            info.started = true;
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
    }
}
