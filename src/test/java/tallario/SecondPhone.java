package tallario;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import privalia.outputmessenger.launch.Phone;
import privalia.outputmessenger.launch.RunApp;

/**
 * The phone of a second person: the start console (the launcher that build/tools/start.sh runs) in a JVM of its own,
 * as Robolectric runs one app per JVM, driven through its commands on stdin and the screens it prints on stdout.
 */
final class SecondPhone implements AutoCloseable {
    private static final Pattern PROMPT = Pattern.compile("(?m)^> ");

    private final Process process;
    private final Writer in;
    private final StringBuilder out = new StringBuilder();
    private int answered; // the prompts answered so far
    private String screen = "";

    /** Starts the app; its voice calls go to this JVM's voice stand-in (standin.voice.port). */
    SecondPhone() throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Drobolectric.usePreinstrumentedJars=false");
        cmd.add("-Dstandin.voice.port=" + System.getProperty("standin.voice.port"));
        if (System.getProperty("maven.repo.local") != null) cmd.add("-Dmaven.repo.local=" + System.getProperty("maven.repo.local"));
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add(RunApp.class.getName());
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (Reader r = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                for (int n; (n = r.read(buf)) > 0; ) {
                    synchronized (out) {
                        out.append(buf, 0, n);
                        out.notifyAll();
                    }
                }
            } catch (IOException ended) {
            }
        }, "second-phone");
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits (up to `seconds`) for the console's next prompt; returns the screen it printed before it. */
    private String prompt(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (out) {
            while (true) {
                var m = PROMPT.matcher(out);
                int count = 0, last = 0, before = 0;
                while (m.find()) {
                    count++;
                    before = last;
                    last = m.end();
                }
                if (count > answered) {
                    answered = count;
                    screen = out.substring(before, last);
                    return screen;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive()) throw new AssertionError("the second phone did not answer; it printed:\n" + out);
                out.wait(Math.min(left, 500));
            }
        }
    }

    /** Sends one console command; returns the screen printed after it. */
    String send(String command) throws Exception {
        if (answered == 0) prompt(300); // the first screen, once the app has started
        in.write(command + "\n");
        in.flush();
        return prompt(120);
    }

    /** Signs in from the login form against the stand-in server at `port`; returns when the Users tab shows `peer`. */
    void signIn(int port, String user, String password, String peer, Phone here) throws Exception {
        send("type launcher_host 127.0.0.1:" + port);
        send("type launcher_username " + user);
        send("type launcher_password " + password);
        send("click launcher_signin");
        await("\"Users\"", here);
        send("tap Users"); // the user list (the Recent tab shows first)
        await("\"" + peer + "\"", here);
    }

    /** Lets the second phone run ("wait 1") until its screen matches `regex`, while `here` runs too (up to 2 min). */
    String await(String regex, Phone here) throws Exception {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 120_000;
        while (!p.matcher(screen).find()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the second phone never showed " + regex + ":\n" + screen);
            send("wait 1");
            here.settle(100);
        }
        return screen;
    }

    String screen() {
        return screen;
    }

    @Override
    public void close() throws Exception {
        try {
            in.write("quit\n");
            in.flush();
        } catch (IOException gone) {
        }
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
