package privalia.outputmessenger.launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Not a test (its name matches no Surefire include): RunApp runs it, so that the app starts inside Robolectric
 * as a person would use it. It prints what the screen shows after each step and reads commands from standard input
 * (while it waits for one, the phone runs on):
 *   type ID TEXT | typeon ID TEXT (keyed in after what the field holds) | click ID [N]
 *   | tap TEXT (a view, list row, menu or popup item, or a link inside a text, by its text) | menu ID (options menu)
 *   longclick ID | longtap TEXT | swipe left|right|up|down [ID] | scroll top|end [ID] | enter [ID]
 *   back | wait SECONDS | shot FILE.png | show | quit
 * ID: an id name (android:NAME for Android's own), the number of an id made in code, or @N (the N-th control the
 * screen shows with neither id nor text). TEXT: as the screen shows it, in quotes to keep edge spaces; \n a line break.
 * For the phone's system and devices (Device): allow | deny (the permission dialog) | put HOSTFILE [FOLDER] | files
 *   | pick FILE... | photo | video | cancel (the system's pickers and camera) | location LAT LON | notifications
 *   | notification N [ACTION [TEXT]] | home | app | time [+MINUTES] | share TEXT | sharefile FILE... | broadcast ACTION
 *   [KEY=VALUE...] | write FILE TEXT (another app writes into a file)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        System.setOut(counted(FileDescriptor.out));
        System.setErr(counted(FileDescriptor.err));
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        phone.device.out = System.out;
        phone.device.setClock();
        phone.settle(500);
        System.out.print(phone.screen());
        // the console reads its commands on a thread of its own: while it waits for one, the phone runs on
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        String line;
        prompt();
        while ((line = next(phone, lines)) != END) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "type": phone.type(w[1], w.length > 2 ? text(w[2]) : ""); break;
                    case "typeon": phone.type(w[1], w.length > 2 ? text(w[2]) : "", false); break;
                    case "click": phone.click(w.length > 2 ? phone.find(w[1], Integer.parseInt(w[2])) : phone.find(w[1])); break;
                    case "tap": phone.tap(text(line.trim().substring(3).trim())); break;
                    case "longclick": phone.longPress(phone.find(w[1])); break;
                    case "longtap": phone.longPress(phone.findText(text(line.trim().substring(7).trim()))); break;
                    case "swipe": phone.swipe(w.length > 2 ? phone.find(w[2]) : null, w[1]); break;
                    case "scroll": phone.scroll(w.length > 2 ? phone.find(w[2]) : null, w[1].equals("end")); break;
                    case "enter": phone.enter(w.length > 1 ? phone.find(w[1]) : null); break;
                    case "menu": {
                        Activity a = phone.top();
                        a.onOptionsItemSelected(new RoboMenuItem(a.getResources().getIdentifier(w[1], "id", a.getPackageName())));
                        phone.settle(200);
                        break;
                    }
                    case "back": phone.back(); break;
                    case "wait": phone.settle((long) (Double.parseDouble(w[1]) * 1000)); break;
                    case "shot": shot(w[1]); break;
                    case "show": case "": phone.settle(0); break;
                    case "quit": return;
                    case "allow": phone.device.permit(true); break;
                    case "deny": phone.device.permit(false); break;
                    case "put": phone.device.put(w[1], w.length > 2 ? w[2] : null); break;
                    case "files": System.out.print(phone.device.files()); break;
                    case "pick": phone.device.pick(line.trim().substring(4).trim().split("\\s+")); break;
                    case "photo": phone.device.capture(false); break;
                    case "video": phone.device.capture(true); break;
                    case "cancel": phone.device.cancel(); break;
                    case "location": phone.device.locate(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "notifications": System.out.print(phone.device.shade()); break;
                    case "notification": {
                        String[] a = line.trim().split("\\s+", 4);
                        phone.device.tapNotification(Integer.parseInt(a[1]), a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null);
                        break;
                    }
                    case "home": phone.device.home(); break;
                    case "app": phone.device.resume(); break;
                    case "time": System.out.print(phone.device.time(w.length > 1 ? Double.parseDouble(w[1].replace("+", "")) : 0)); break;
                    case "share": phone.device.share(line.trim().substring(5).trim()); break;
                    case "sharefile": phone.device.share(null, line.trim().substring(9).trim().split("\\s+")); break;
                    case "broadcast": phone.device.broadcast(w[1], w.length > 2 ? w[2].split("\\s+") : new String[0]); break;
                    case "write": phone.device.write(w[1], w.length > 2 ? w[2] : ""); break;
                    default: System.out.println("commands: type ID TEXT | typeon ID TEXT | click ID [N] | tap TEXT | longclick ID | longtap TEXT"
                            + " | swipe left|right|up|down [ID] | scroll top|end [ID] | enter [ID] | menu ID | back | wait S | shot FILE | show | quit");
                        System.out.println("phone: allow | deny | put HOSTFILE [FOLDER] | files | pick FILE... | photo | video | cancel | location LAT LON"
                                + " | notifications | notification N [ACTION [TEXT]] | home | app | time [+MIN] | share TEXT | sharefile FILE..."
                                + " | broadcast ACTION [K=V...] | write FILE TEXT");
                }
                if (!w[0].equals("shot")) System.out.print(phone.screen());
            } catch (Exception | Error e) {
                System.out.println("error: " + e);
            }
            prompt();
        }
    }

    /** The end of the input (its own instance, told apart from any line typed). */
    private static final String END = new String("");
    /** What standard output and error have written, counted, to know whether the prompt is the last thing shown. */
    private static final AtomicLong written = new AtomicLong();
    private static long prompted = -1;

    /**
     * The next line typed (END at the end of the input). While none is there the phone runs on as it does on its own:
     * its main looper and clock, its services, what it tells ("[phone] ..." lines as they come); after what the phone
     * or the app printed meanwhile, the prompt is shown again.
     */
    private static String next(Phone phone, BlockingQueue<String> lines) throws InterruptedException {
        String line;
        while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
            try {
                phone.settle(0);
            } catch (Exception | Error e) {
                System.out.println("error: " + e);
            }
            if (written.get() != prompted && lines.isEmpty()) prompt();
        }
        return line;
    }

    private static void prompt() {
        System.out.print("> ");
        System.out.flush();
        System.err.flush();
        prompted = written.get();
    }

    /** Counts what goes out (standard output and error: the console's, the phone's and the app's lines). */
    private static PrintStream counted(FileDescriptor fd) {
        return new PrintStream(new FilterOutputStream(new FileOutputStream(fd)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written.incrementAndGet();
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written.incrementAndGet();
            }
        }, true);
    }

    /** A text as the screen shows it: quotes around it keep its edge spaces, \n is a line break. */
    private static String text(String s) {
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s.replace("\\n", "\n");
    }

    private static void shot(String path) throws Exception {
        List<View> roots = Phone.roots();
        View root = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
