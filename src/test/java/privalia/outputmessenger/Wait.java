package privalia.outputmessenger;

import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;
import privalia.outputmessenger.launch.Phone;

/**
 * The tests' one wait: the app works on its own threads (network, database) and posts to the main looper, so a
 * test waits for what it expects to see, with a deadline, while the phone runs on (its main looper and clock).
 */
public final class Wait {
    /** At most this long: a slow, busy machine needs it; a passing test waits only as long as the app takes. */
    public static final long DEADLINE = 30_000;

    private Wait() {
    }

    /**
     * Runs the phone until `look` gives a value (neither null nor false; a look that throws, as for a view not shown
     * yet, counts as none) and returns it; past the deadline prints the screen and fails, naming `what`.
     */
    public static <T> T until(Phone phone, String what, Callable<T> look) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        while (true) {
            Exception failed = null;
            T t = null;
            try {
                t = look.call();
            } catch (Exception e) {
                failed = e;
            }
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            if (System.currentTimeMillis() > end) {
                System.out.println(phone.screen());
                throw new AssertionError("waited " + DEADLINE / 1000 + " s in vain for " + what, failed);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // the phone's clock runs on as the wall clock does
            phone.settle(100);
        }
    }

    /** The shown view with this text, once it shows. */
    public static View text(Phone phone, String text) throws Exception {
        return until(phone, "text " + text, () -> phone.findText(text));
    }

    /** Waits for the user list that sign-in ends with (the app signs in on its own thread). */
    public static void signedIn(Phone phone) throws Exception {
        text(phone, "Recent");
    }

    /** The shown view with exactly this text in the top-most window (a popup, a new screen), or null: the screens under it may show it too. */
    public static View onTop(String text) {
        List<View> roots = Phone.roots();
        ArrayList<View> found = new ArrayList<>();
        roots.get(roots.size() - 1).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    /** The shown view with this id name, once it shows. */
    public static View id(Phone phone, String idName) throws Exception {
        return until(phone, "view " + idName, () -> phone.find(idName));
    }
}
