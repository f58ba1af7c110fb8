package privalia.outputmessenger.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, for the launcher and the tests: under Robolectric an app's startActivity and startService are
 * only recorded, so this class starts the recorded activities and services, binds the services, runs the main
 * looper while the app's background threads work (its clock passing as the wall clock does), and finds, types into,
 * taps, presses and swipes views in every window (activities, dialogs, popups), as a touch screen without a menu key.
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
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").toString());
        // a touch screen in touch mode (as after the first touch: lists select and focus no rows)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // a phone of today has no hardware menu key: apps show their own overflow icon
        ((ShadowViewConfiguration) Shadow.extract(ViewConfiguration.get(app))).setHasPermanentMenuKey(false);
        // a spinner tells its listener of a pick once, at its next layout, as Android's does (Robolectric's shadow also tells at once)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // view animations run as the display draws them and end with the view told (onAnimationEnd), as on Android:
        // Robolectric's stepped them apart and cleared them untold, so a pulled-down list never refreshed
        ShadowView.setUseRealViewAnimations(true);
        device = new Device(this);
        parcelStartedActivities();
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
                visible(stack.get(k).get(), true);
                return;
            }
            if (k >= 0) stack.get(k).get().finish();
        }
        finishing();
        if (!stack.isEmpty() && stack.get(stack.size() - 1).get().getClass() == cls && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            ActivityController<? extends Activity> c = controller();
            // a screen in the background (Home) comes back first
            if (stopped(c.get())) c.restart(); else c.pause();
            c.newIntent(intent).resume();
            visible(c.get(), true);
            return;
        }
        if (!stack.isEmpty()) {
            // the screen under the new one stops, unless it already has (the app was in the background)
            if (!stopped(top())) controller().pause().stop();
            visible(top(), false);
        }
        List<View> before = roots();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // the screen's window lies under the dialogs and popups it showed before it was made visible
        List<View> views = windows();
        List<Object> params = windows("mParams"), viewRoots = windows("mRoots");
        int at = views.indexOf(top().getWindow().getDecorView()), first = 0;
        while (first < at && before.contains(views.get(first))) first++;
        if (at > first) {
            views.add(first, views.remove(at));
            params.add(first, params.remove(at));
            viewRoots.add(first, viewRoots.remove(at));
        }
    }

    /** Ends the activities that finished; a result goes back to the activity that asked for it, which comes back first. */
    private void finishing() {
        for (int k = stack.size() - 1; k >= 0; k--) {
            Activity a = stack.get(k).get();
            if (!a.isFinishing()) continue;
            // one stopped already (under another, or the app in the background) is not paused and stopped again
            boolean stopped = stopped(a);
            ActivityController<? extends Activity> c = stack.remove(k);
            if (!stopped) c.pause();
            Activity under = k == stack.size() && k > 0 && !stack.get(k - 1).get().isFinishing() ? stack.get(k - 1).get() : null;
            // the screen under it comes back as Android brings back a stopped one (onRestart, onStart): a start alone
            // left it stopped to Android's Activity, so that its next stop (Home) did nothing and the app never came back
            if (under != null) {
                if (stopped(under)) stack.get(k - 1).restart(); else stack.get(k - 1).start();
            }
            Object[] asked = askedBy.remove(a);
            if (asked != null && !((Activity) asked[0]).isDestroyed()) {
                shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (under != null) visible(stack.get(k - 1).resume().get(), true);
            if (!stopped) c.stop();
            c.destroy();
            // the windows the screen left open (its dialogs and popups) go with it, as Android closes leaked windows
            for (View r : roots()) if (r != a.getWindow().getDecorView() && owner(r.getContext()) == a) removeWindow(r);
        }
    }

    private static Activity owner(android.content.Context c) {
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /**
     * A stopped screen's windows (its dialogs and popups too) are hidden, as Android hides them; they show again when it
     * comes back (a dialog the app hid itself, gone, stays so).
     */
    static void visible(Activity a, boolean shown) {
        for (View r : roots()) {
            if ((r == a.getWindow().getDecorView() || owner(r.getContext()) == a) && r.getVisibility() == (shown ? View.INVISIBLE : View.VISIBLE)) {
                r.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /** Whether the screen is stopped (under another one, or with the app in the background). */
    static boolean stopped(Activity a) {
        return ReflectionHelpers.getField(a, "mStopped");
    }

    /**
     * The intents of the binds not yet answered. Robolectric's Instrumentation records each bind among the started
     * services too (as startService does); a phone only creates the service on a bind, it does not start it. So the
     * phone takes the binds out of that record as they are made. The record becomes a Vector: the app starts services
     * from its background threads too, while the phone takes them out on the main thread.
     */
    private final List<Intent> binds = bindsApart();
    /** The service each connection is bound to (until unbound). */
    private final Map<Object, String> boundTo = new java.util.concurrent.ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private List<Intent> bindsApart() {
        List<Intent> binds = new ArrayList<>();
        try {
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Field f = ShadowInstrumentation.class.getDeclaredField("startedServices");
            f.setAccessible(true);
            f.set(instrumentation, new Vector<Intent.FilterComparison>((List<Intent.FilterComparison>) f.get(instrumentation)) {
                @Override
                public synchronized boolean add(Intent.FilterComparison started) {
                    // who adds: ShadowInstrumentation's startService or its bindService
                    String by = StackWalker.getInstance().walk(s -> s.filter(c -> c.getClassName().equals(ShadowInstrumentation.class.getName()))
                            .findFirst()).map(StackWalker.StackFrame::getMethodName).orElse("");
                    if (!by.equals("bindService")) return super.add(started);
                    // the connection just bound (bindService lists it before this), to know which service it holds
                    List<?> bound = shadowApp.getBoundServiceConnections();
                    if (!bound.isEmpty() && started.getIntent().getComponent() != null) {
                        boundTo.put(bound.get(bound.size() - 1), started.getIntent().getComponent().getClassName());
                    }
                    synchronized (binds) {
                        return binds.add(started.getIntent());
                    }
                }
            });
            // an unbind ends the connection's binding (however often it was bound, as on Android)
            Field u = ShadowInstrumentation.class.getDeclaredField("unboundServiceConnections");
            u.setAccessible(true);
            u.set(instrumentation, new Vector<Object>() {
                @Override
                public synchronized boolean add(Object connection) {
                    boundTo.remove(connection);
                    return super.add(connection);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return binds;
    }

    /**
     * A screen gets the intent as startActivity handed it to the system, which copies it (in a Parcel): what the app
     * changes in the extras after the call (a list it clears) does not reach the screen. Robolectric records the app's
     * own intent, so the phone gives it a copy of its extras as it is recorded.
     */
    @SuppressWarnings("unchecked")
    private void parcelStartedActivities() throws ReflectiveOperationException {
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Field f = ShadowInstrumentation.class.getDeclaredField("startedActivities");
        f.setAccessible(true);
        f.set(instrumentation, new Vector<Intent>((List<Intent>) f.get(instrumentation)) {
            @Override
            public synchronized boolean add(Intent started) {
                if (started.getExtras() != null) {
                    Parcel p = Parcel.obtain();
                    p.writeBundle(started.getExtras());
                    p.setDataPosition(0);
                    started.replaceExtras(p.readBundle(app.getClassLoader()));
                    p.recycle();
                }
                return super.add(started);
            }
        });
    }

    /** The services stopped (stopService) that bound screens keep. */
    private final java.util.Set<String> stopped = new java.util.HashSet<>();

    /** A stopped service ends (onDestroy) once no connection is bound to it, as Android ends it; a start makes it anew. */
    private void stopServices() {
        Intent i;
        while ((i = shadowApp.getNextStoppedService()) != null) {
            if (i.getComponent() != null && services.containsKey(i.getComponent().getClassName())) stopped.add(i.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(stopped)) {
            if (boundTo.containsValue(name)) continue;
            stopped.remove(name);
            services.remove(name).onDestroy();
            reportRunningServices();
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

    private Intent nextBind() {
        synchronized (binds) {
            return binds.isEmpty() ? null : binds.remove(0);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    /** Runs what the app posted and what the phone must do in answer, for about `millis` of wall time (see tick). */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            tick();
            stopServices();
            Intent i;
            while ((i = shadowApp.getNextStartedService()) != null) {
                if (i.getComponent() == null) continue;
                stopped.remove(i.getComponent().getClassName());
                Service s = service(i);
                s.onStartCommand(i, 0, 1);
            }
            // a bind (BIND_AUTO_CREATE) creates the service it names, if it was not, and starts nothing
            while ((i = nextBind()) != null) if (i.getComponent() != null) service(i);
            // the screens started since the last look, oldest first (the shadow hands the newest first): a task
            // started with its parent screens (TaskStackBuilder) ends on its last screen
            List<Intent> started = new ArrayList<>();
            while ((i = shadowApp.getNextStartedActivity()) != null) started.add(0, i);
            for (Intent s : started) {
                i = s;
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
            tick();
            if (millis > 0) Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The Back key, to the window that has the keys (none once the app has closed: then it goes to the home screen). */
    public void back() throws Exception {
        View top = focusedWindow != null && focusedWindow.isShown() ? focusedWindow : topWindow();
        if (top == null) return;
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(200);
    }

    /** Every window's root view, the top-most last. */
    public static List<View> roots() {
        return new ArrayList<>(windows());
    }

    /** The window manager's list of windows (root views), the top-most last. */
    private static List<View> windows() {
        return windows("mViews");
    }

    /** One of the window manager's lists kept in window order (mViews, mRoots, mParams). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> windows(String list) {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Field f = g.getDeclaredField(list);
            f.setAccessible(true);
            return (List<T>) f.get(g.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void removeWindow(View root) {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            g.getMethod("removeView", View.class, boolean.class).invoke(g.getMethod("getInstance").invoke(null), root, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View topWindow() {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) if (roots.get(i).isShown()) return roots.get(i);
        return null;
    }

    /**
     * The shown view named so, in the top-most window that has one, one on the screen before one scrolled or paged
     * out of it: an id name (`android:button1` for Android's own ids), the number of an id made in code, or `@N`, the
     * N-th control that has neither id nor text in the screen dump.
     */
    public View find(String idName) {
        if (idName.startsWith("@")) {
            List<View> controls = unnamed();
            int n = Integer.parseInt(idName.substring(1));
            if (n < 1 || n > controls.size()) throw new IllegalArgumentException("no control " + idName + " on the screen");
            return controls.get(n - 1);
        }
        int id = id(idName);
        return pick(v -> id != 0 && v.getId() == id, "no view shown with id " + idName);
    }

    /** The n-th view (from 1, in screen order) on the screen of several with the same id, e.g. the date rows of a form. */
    public View find(String idName, int n) {
        int id = id(idName);
        List<View> found = shown(v -> id != 0 && v.getId() == id, true);
        if (n < 1 || n > found.size()) throw new IllegalArgumentException("no view " + n + " on the screen with id " + idName);
        return found.get(n - 1);
    }

    private int id(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        String bare = name.replaceFirst("^android:(id/)?", "");
        int id = bare.equals(name) ? app.getResources().getIdentifier(name, "id", app.getPackageName()) : 0;
        return id != 0 ? id : app.getResources().getIdentifier(bare, "id", "android");
    }

    /** The shown view whose text (or, for an empty field, its hint; or its content description) is `text`. */
    public View findText(String text) {
        return pick(v -> shows(v, text), "no view shown with text " + text);
    }

    private static boolean shows(View v, String text) {
        return v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).length() == 0 && ((TextView) v).getHint() != null && text.contentEquals(((TextView) v).getHint()))
                || v.getContentDescription() != null && text.contentEquals(v.getContentDescription());
    }

    /**
     * A finger on the text: on the view that shows it (see findText and click), else on a link with these words inside a
     * longer text (a ClickableSpan, as a device's "Sign Out" in its row): a real touch at the words' place, which the
     * text's movement method (LinkMovementMethod) hands to the link, as on a phone. (The place is the text layout's:
     * the start console draws with native graphics; under the tests' legacy graphics a layout finds no offset for a
     * place, so no link is reached there.)
     */
    public void tap(String text) throws Exception {
        if (!shown(v -> shows(v, text), false).isEmpty() || shown(v -> link(v, text) != null, false).isEmpty()) {
            click(findText(text));
            return;
        }
        TextView t = (TextView) pick(v -> link(v, text) != null, null);
        if (underWindow(t)) return;
        Spanned s = (Spanned) t.getText();
        ClickableSpan span = link(t, text);
        Layout layout = t.getLayout();
        int start = s.getSpanStart(span), end = s.getSpanEnd(span), line = layout.getLineForOffset(start);
        float right = layout.getLineForOffset(end) == line ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
        int[] at = new int[2];
        t.getLocationInWindow(at);
        float x = at[0] + t.getTotalPaddingLeft() - t.getScrollX() + (layout.getPrimaryHorizontal(start) + right) / 2;
        float y = at[1] + t.getTotalPaddingTop() - t.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long time = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, time, x, y);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(t, MotionEvent.ACTION_UP, time, x, y);
        settle(200);
    }

    /** The link (ClickableSpan) of the view's text whose words are `text`, or null. */
    private static ClickableSpan link(View v, String text) {
        if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) return null;
        Spanned s = (Spanned) ((TextView) v).getText();
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (text.contentEquals(s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)))) return c;
        }
        return null;
    }

    /** The first shown view that matches, top-most window first, preferring one that is on the screen. */
    private static View pick(java.util.function.Predicate<View> match, String none) {
        List<View> found = shown(match, false);
        for (View v : found) if (v.getGlobalVisibleRect(new Rect())) return v;
        if (!found.isEmpty()) return found.get(0);
        throw new IllegalArgumentException(none);
    }

    /** The views that match in the shown windows, top-most window first; with `onScreen`, only those on the screen. */
    private static List<View> shown(java.util.function.Predicate<View> match, boolean onScreen) {
        List<View> roots = roots(), found = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) if (roots.get(i).isShown()) collect(roots.get(i), match, found, onScreen);
        return found;
    }

    /** The shown views under v that match; with `onScreen`, none of a part scrolled or paged out of the screen. */
    private static void collect(View v, java.util.function.Predicate<View> match, List<View> out, boolean onScreen) {
        if (v.getVisibility() != View.VISIBLE || onScreen && offScreen(v)) return;
        if (match.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), match, out, onScreen);
        }
    }

    /** Whether the view, laid out, lies wholly outside its window's screen (a page beside the shown one, a row scrolled away). */
    private static boolean offScreen(View v) {
        return v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(new Rect());
    }

    /** The controls on the screen that have neither id nor text (icons, fields), in the order of the screen dump. */
    private static List<View> unnamed() {
        List<View> out = new ArrayList<>();
        for (View root : roots()) if (root.isShown()) collect(root, v -> v.getId() == View.NO_ID
                && (v instanceof EditText || (v.isClickable() || v.isLongClickable() || touchListener(v) != null) && !readable(v)), out, true);
        return out;
    }

    /** Whether the view or one inside it shows a text. */
    private static boolean readable(View v) {
        if (v instanceof TextView && ((TextView) v).length() > 0) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility() == View.VISIBLE && readable(g.getChildAt(i))) return true;
        }
        return false;
    }

    private static View.OnTouchListener touchListener(View v) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object li = info.get(v);
            if (li == null) return null;
            Field f = li.getClass().getDeclaredField("mOnTouchListener");
            f.setAccessible(true);
            return (View.OnTouchListener) f.get(li);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger on the field (it takes the focus), then the text keyed in, replacing what was there. */
    public void type(String idName, String text) throws Exception {
        type(idName, text, true);
    }

    /**
     * As type; without `replace` the text is keyed in after what the field holds, as a person who taps after it and
     * keys on (a recipients field's chips stay).
     */
    public void type(String idName, String text, boolean replace) throws Exception {
        View v = find(idName);
        if (v instanceof WebView && ((WebPage) Shadow.extract(v)).editable()) {
            // a page's editable block (an HTML editor): the page takes the keys and tells the app (launch/WebPage)
            v.requestFocus();
            settle(200);
            ((WebPage) Shadow.extract(v)).key(text, replace);
            settle(0);
            return;
        }
        if (!(v instanceof EditText)) throw new IllegalArgumentException(idName + " is no field");
        EditText field = (EditText) v;
        field.requestFocus();
        // the keyboard comes up some frames after the tap: what the focus moved lays out first (a list that held the
        // focus lays out again, taking it back for a moment), then the keys come
        settle(200);
        // the keyboard replaces what was there and types at the cursor a key at a time, as the field's own watchers
        // expect (an "@" typed alone starts a mention)
        InputConnection keys = field.onCreateInputConnection(new EditorInfo());
        if (keys == null) {
            if (replace) field.setText(text);
            else field.append(text);
        } else {
            field.setSelection(field.length());
            if (replace) keys.deleteSurroundingText(field.length(), 0);
            for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1))
                keys.commitText(text.substring(i, text.offsetByCodePoints(i, 1)), 1);
        }
        field.setSelection(field.length());
        settle(0);
    }

    /**
     * A tap on the view. It goes to the nearest view, from the view itself up to its list row, that takes touches: one
     * that reads raw touches gets a real touch at the view's centre, a clickable one its click; the row of a list whose
     * rows take no touches gives the list's item click. A view that nothing above it takes gets a real touch.
     */
    public void click(View v) throws Exception {
        if (underWindow(v)) return;
        View c = v;
        while (!c.isClickable() && touchListener(c) == null && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView)) c = (View) c.getParent();
        if (touchListener(c) == null && c.isClickable()) {
            c.performClick();
        } else if (touchListener(c) == null && c.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) c.getParent();
            int pos = list.getPositionForView(c);
            list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
        } else {
            float[] at = centre(v);
            long t = SystemClock.uptimeMillis();
            touch(v, MotionEvent.ACTION_DOWN, t, at[0], at[1]);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(v, MotionEvent.ACTION_UP, t, at[0], at[1]);
        }
        settle(200);
    }

    /**
     * A finger on the view, as the window manager hands it to the windows above the view's own, top-most first. A
     * touch-modal window (one that takes focus and lets no touch past it: a dialog, a focusable popup) takes the touch
     * wherever it falls, here outside its content (the view lies under it), and decides: a dialog that is cancelable on
     * a touch outside is cancelled, else the touch is lost; a popup closes (or does what the app set). The view gets
     * nothing. A window that lets touches past it but watches those outside it (a popup set outside-touchable, such
     * as an autocomplete field's drop-down) is told of the touch (ACTION_OUTSIDE, it closes) and the touch goes on.
     * Returns whether the view gets nothing.
     */
    private boolean underWindow(View v) throws Exception {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && roots.get(i) != v.getRootView(); i--) {
            View r = roots.get(i);
            if (!r.isShown() || !(r.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            int flags = ((WindowManager.LayoutParams) r.getLayoutParams()).flags;
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                    || !modal && (flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) == 0) continue;
            int[] view = new int[2], window = new int[2];
            v.getLocationOnScreen(view);
            r.getLocationOnScreen(window);
            float x = view[0] + v.getWidth() / 2f - window[0], y = view[1] + v.getHeight() / 2f - window[1];
            // the view is under the window: the finger is outside its content (past a dialog's touch slop too)
            int slop = ViewConfiguration.get(r.getContext()).getScaledWindowTouchSlop();
            if (x >= -slop && x <= r.getWidth() + slop && y >= -slop && y <= r.getHeight() + slop) x = y = -slop - 1;
            long t = SystemClock.uptimeMillis();
            if (!modal) {
                touch(r, MotionEvent.ACTION_OUTSIDE, t, x, y);
                continue;
            }
            touch(r, MotionEvent.ACTION_DOWN, t, x, y);
            touch(r, MotionEvent.ACTION_UP, t, x, y);
            settle(200);
            return true;
        }
        return false;
    }

    private static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** One touch event of a finger that went down at `downTime`, at (x, y) of the view's window. */
    private static void touch(View v, int action, long downTime, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A finger swiped across the view (the top window when null) toward `dir` (left, right, up, down): sideways from
     * the edge it leaves (where drawers come from), up and down over most of its height (lists scroll, pulled down
     * they refresh) or, from a small view, a quarter of the screen (a button dragged up to answer).
     */
    public void swipe(View v, String dir) throws Exception {
        if (v == null) v = topWindow();
        else if (underWindow(v)) return;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float w = v.getWidth(), h = v.getHeight(), x = at[0], y = at[1];
        // a finger moves at least a quarter of the screen: a small view (a button dragged to answer) is dragged off it
        float len = Math.max(h * 0.6f, v.getRootView().getHeight() / 4f);
        float[] from, to;
        switch (dir) {
            case "right": from = new float[] {x + 2, y + h / 2}; to = new float[] {x + w * 0.9f, y + h / 2}; break;
            case "left": from = new float[] {x + w - 2, y + h / 2}; to = new float[] {x + w * 0.1f, y + h / 2}; break;
            case "up": from = new float[] {x + w / 2, y + h * 0.8f}; to = new float[] {x + w / 2, from[1] - len}; break;
            case "down": from = new float[] {x + w / 2, y + h * 0.2f}; to = new float[] {x + w / 2, from[1] + len}; break;
            default: throw new IllegalArgumentException("swipe left, right, up or down");
        }
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, from[0], from[1]);
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            touch(v, MotionEvent.ACTION_MOVE, t, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, t, to[0], to[1]);
        settle(500);
    }

    /**
     * A flick of the list or scroll view (when null: the first on the screen, top-most window first) to its top or
     * its end; the list scrolls there as under a finger, and paging lists see it scroll.
     */
    public void scroll(View v, boolean toEnd) throws Exception {
        if (v == null) v = pick(Phone::scrolls, "no list on the screen");
        if (v instanceof AbsListView) {
            ((AbsListView) v).smoothScrollToPosition(toEnd ? ((AbsListView) v).getCount() - 1 : 0);
        } else if (v instanceof RecyclerView) {
            RecyclerView.Adapter<?> a = ((RecyclerView) v).getAdapter();
            ((RecyclerView) v).smoothScrollToPosition(toEnd && a != null ? Math.max(0, a.getItemCount() - 1) : 0);
        } else if (v instanceof ScrollView) {
            ((ScrollView) v).fullScroll(toEnd ? View.FOCUS_DOWN : View.FOCUS_UP);
        } else if (v instanceof NestedScrollView) {
            ((NestedScrollView) v).fullScroll(toEnd ? View.FOCUS_DOWN : View.FOCUS_UP);
        } else {
            throw new IllegalArgumentException("not a list: " + v.getClass().getSimpleName());
        }
        settle(1000);
    }

    private static boolean scrolls(View v) {
        return v instanceof AbsListView || v instanceof RecyclerView || v instanceof ScrollView || v instanceof NestedScrollView;
    }

    /**
     * The keyboard's Enter key on the field (when null: the focused one): the field's action (Search, Done, Send,
     * Next...) as the keyboard offers it, or, where the field takes line breaks, the Enter key itself.
     */
    public void enter(View v) throws Exception {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && v == null; i--) v = roots.get(i).isShown() ? roots.get(i).findFocus() : null;
        if (!(v instanceof TextView)) throw new IllegalArgumentException("no field has the focus");
        v.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection ic = v.onCreateInputConnection(info);
        if (ic != null && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            ic.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        } else {
            v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
        settle(200);
    }

    /**
     * What the screen shows: each shown view of each window (none scrolled or paged out of it) with its id name, `@N`
     * for a control that has neither id nor text, its text (line breaks as \n), an empty field's hint in (), a content
     * description in [], the picture an image shows in <>, `checked` for a ticked box, radio button or switch; then the
     * toasts on show.
     */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        List<View> controls = unnamed();
        for (View root : roots()) {
            if (!root.isShown()) continue;
            sb.append("== window ").append(root.getClass().getSimpleName()).append('\n');
            dump(root, 0, sb, controls);
        }
        List<Toast> toasts = shadowApp.getShownToasts();
        for (int i = 0; i < toastTimes.size() && i < toasts.size(); i++) {
            Toast t = toasts.get(i);
            if (shadowOf(t).isCancelled() || SystemClock.uptimeMillis() - toastTimes.get(i) > (t.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) continue;
            sb.append("== toast");
            if (t.getView() == null) sb.append(" \"").append(shown(ReflectionHelpers.getField(shadowOf(t), "text"))).append("\"\n");
            else dump(t.getView(), 0, sb.append('\n'), controls);
        }
        return sb.toString();
    }

    private static String shown(Object text) {
        return String.valueOf(text).replace("\n", "\\n");
    }

    private static void dump(View v, int depth, StringBuilder sb, List<View> controls) {
        if (v.getVisibility() != View.VISIBLE || offScreen(v)) return;
        String id = null;
        if (v.getId() != View.NO_ID) {
            id = String.valueOf(v.getId());
            if (v.getId() >>> 24 != 0) { // a resource id (one made in code has no package byte)
                try {
                    id = v.getResources().getResourceEntryName(v.getId());
                    if ("android".equals(v.getResources().getResourcePackageName(v.getId()))) id = "android:" + id;
                } catch (Exception e) {
                    // an id outside the resources: its number
                }
            }
        }
        int n = controls.indexOf(v) + 1;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        CharSequence hint = v instanceof TextView && ((TextView) v).length() == 0 ? ((TextView) v).getHint() : null;
        if (v instanceof WebView) { // a page's editable block, as a field
            text = ((WebPage) Shadow.extract(v)).text(false);
            hint = ((WebPage) Shadow.extract(v)).text(true);
        }
        CharSequence desc = v.getContentDescription();
        String image = v instanceof ImageView ? image((ImageView) v) : null;
        if (id != null || n > 0 || (text != null && text.length() > 0) || hint != null || desc != null || image != null) {
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (n > 0) sb.append(" @").append(n);
            if (text != null && text.length() > 0) sb.append(" \"").append(shown(text)).append('"');
            if (hint != null) sb.append(" (").append(shown(hint)).append(')');
            if (desc != null) sb.append(" [").append(shown(desc)).append(']');
            if (image != null) sb.append(" <").append(image).append('>');
            if (v instanceof Checkable && ((Checkable) v).isChecked()) sb.append(" checked");
            sb.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth, sb, controls);
        }
    }

    /** The name of the picture an image view shows (as the screen shows an icon), or null. */
    private static String image(ImageView v) {
        try {
            int res = ReflectionHelpers.getField(v, "mResource");
            Object d = v.getDrawable() == null ? null : Shadow.extract(v.getDrawable());
            if (res == 0 && d instanceof ShadowDrawable) res = ((ShadowDrawable) d).getCreatedFromResId();
            return res == 0 ? null : v.getResources().getResourceEntryName(res);
        } catch (Exception e) { // a picture that no resource made (a bitmap drawable without a bitmap)
            return null;
        }
    }

    /**
     * Holds a touch on the view past the tap timeout and then the long-press timeout (a list first takes the touch as
     * a tap on the row, then as a long press), then settles.
     */
    public void longPress(View v) throws Exception {
        if (underWindow(v)) return;
        float[] at = centre(v);
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, at[0], at[1]);
        advance(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        touch(v, MotionEvent.ACTION_UP, t, at[0], at[1]);
        settle(300);
    }

    // ---- the phone's clock and windows

    /** Wall time up to which the phone's clock (the main looper's) has run. */
    private long clockWall = System.currentTimeMillis();
    /** The window that has the focus (and the keys): the top-most one that takes focus. */
    private View focusedWindow;
    /** What the display draws into. */
    private Bitmap frame;
    /** When each toast of ShadowApplication.getShownToasts() came up, on the phone's clock. */
    private final List<Long> toastTimes = new ArrayList<>();

    /**
     * Time passes on the phone as on the wall: the main looper's clock moves on by the wall time since the last tick,
     * running what falls due on the way (delayed posts, animations); then the display draws the windows that changed,
     * the window manager gives the focus to the top-most window that takes it, and the toasts that came up are noted.
     */
    private void tick() {
        // at most half a second a tick: where frames take longer to run than the time they stand for, the phone lags
        // (as a busy one does) instead of falling ever further behind
        long now = System.currentTimeMillis(), passed = Math.min(Math.max(0, now - clockWall), 500);
        clockWall = now;
        ShadowLooper.idleMainLooper(passed, TimeUnit.MILLISECONDS);
        View top = null;
        for (View r : roots()) {
            if (r.isShown() && r.isDirty() && r.getWidth() > 0 && r.getHeight() > 0) draw(r);
            if (r.isShown() && r.getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) r.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) top = r;
        }
        if (top != focusedWindow) {
            if (focusedWindow != null && focusedWindow.getViewRootImpl() != null) windowFocus(focusedWindow, false);
            if (top != null) windowFocus(top, true);
            focusedWindow = top;
            ShadowLooper.idleMainLooper();
        }
        while (toastTimes.size() < shadowApp.getShownToasts().size()) toastTimes.add(SystemClock.uptimeMillis());
    }

    /**
     * The display draws a window that changed, as each frame does on a phone (where scrolls and drawers move on). The
     * frame's time is set first, as the window's ViewRootImpl does: view animations (a pulled-down refresh spinner's)
     * step by it and end, else they stay at their first frame and what waits for their end never runs.
     */
    private void draw(View root) {
        if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(frame));
    }

    private static void windowFocus(View root, boolean focus) {
        ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(focus);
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
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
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
