/*
 * Stand-in for the vendor's chat wallpaper server (https://wallpaper.example, which cannot be had), reached as a
 * phone reaches it through its HTTPS proxy setting: this is that proxy (CONNECT only: wallpaper.example:443 is
 * joined to the HTTPS server below, any other host is refused with 502) and the HTTPS server of wallpaper.example,
 * whose certificate the phone trusts as a user-installed CA would be trusted (the phone's trust store is made here).
 * It serves what appearance.WallPaperHandler fetches, for phones (/mobile/) and tablets (/tab/): config
 * {"lightversion":n,"darkversion":n}, brightthumb.zip and darkthumb.zip (one PNG thumbnail per wallpaper, named
 * after its colour) and bright/NAME, dark/NAME: the wallpaper itself, a plain image of that colour drawn at the
 * device's size. The "dt" query value (against caches) is ignored. Plain java.* only.
 *
 * Keys: made once with the JDK's keytool into -Dstandin.wallpaper.keys (default <java.io.tmpdir>/standin-wallpaper),
 * kept for later runs as a phone keeps an installed CA: server.p12 (its key) and phone-trust.p12 (the phone's trust
 * store, password "standin"). The phone's settings: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
 * -Djavax.net.ssl.trustStore=<keys>/phone-trust.p12 -Djavax.net.ssl.trustStorePassword=standin.
 * Started with the messenger stand-in (port 14126 when that one has a fixed port; -Dstandin.wallpaper=off leaves it
 * out). Tests: WallpaperServer.start(0) returns the proxy port, WallpaperServer.stop() ends it.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WallpaperServer {
    static final String HOST = "wallpaper.example";
    static final String PASSWORD = "standin";
    static final int VERSION = 1;
    /** The wallpapers of each theme, by colour (RRGGBB); a wallpaper's file name is its colour + ".png". */
    static final String[] LIGHT = {"fff8e1", "e3f2fd", "e8f5e9", "fce4ec", "f3e5f5", "eceff1"};
    static final String[] DARK = {"263238", "1a237e", "004d40", "3e2723", "311b92", "212121"};

    private static volatile WallpaperServer instance;
    private final ServerSocket proxy;
    private final HttpsServer https;

    private WallpaperServer(ServerSocket proxy, HttpsServer https) {
        this.proxy = proxy;
        this.https = https;
    }

    // ---- start / stop -------------------------------------------------------------------------
    /** Starts the proxy on the port (0 = any free port) and the HTTPS server behind it; returns the proxy's port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        HttpsServer h = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        h.setHttpsConfigurator(new HttpsConfigurator(tls()));
        h.createContext("/", WallpaperServer::handle);
        ServerSocket p = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("standin.bind", "0.0.0.0")));
        h.start();
        WallpaperServer w = new WallpaperServer(p, h);
        Thread t = new Thread(w::acceptLoop, "standin-wallpaper-proxy");
        t.setDaemon(true);
        t.start();
        instance = w;
        return p.getLocalPort();
    }

    public static synchronized void stop() {
        WallpaperServer w = instance;
        instance = null;
        if (w == null) return;
        try { w.proxy.close(); } catch (IOException ignored) { }
        w.https.stop(0);
    }

    public static int port() { WallpaperServer w = instance; return w == null ? -1 : w.proxy.getLocalPort(); }

    /** The phone's trust store (the stand-in's certificate), as -Djavax.net.ssl.trustStore takes it. */
    public static String phoneTrustStore() { return keys().resolve("phone-trust.p12").toString(); }

    // ---- keys ---------------------------------------------------------------------------------
    static Path keys() {
        return Paths.get(System.getProperty("standin.wallpaper.keys", Paths.get(System.getProperty("java.io.tmpdir"), "standin-wallpaper").toString()));
    }

    /** The TLS context of wallpaper.example; its key (and the phone's trust store) made first when there is none. */
    private static SSLContext tls() throws IOException {
        Path dir = keys().toAbsolutePath();
        if (!Files.exists(dir.resolve("phone-trust.p12"))) makeKeys(dir);
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** keytool makes the key and its self-signed certificate; the certificate alone goes into the phone's trust store. */
    private static void makeKeys(Path dir) throws IOException {
        Files.createDirectories(dir.getParent());
        Path tmp = Files.createTempDirectory(dir.getParent(), dir.getFileName() + ".new");
        try {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                    "-ext", "san=dns:" + HOST, "-storetype", "PKCS12", "-keystore", tmp.resolve("server.p12").toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(tmp.resolve("server.p12"))) { ks.load(in, PASSWORD.toCharArray()); }
            KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
            trust.load(null, null);
            trust.setCertificateEntry(HOST, ks.getCertificate(HOST));
            try (OutputStream o = Files.newOutputStream(tmp.resolve("phone-trust.p12"))) { trust.store(o, PASSWORD.toCharArray()); }
            // the first stand-in to get here makes them; one that finds them made meanwhile uses those
            Files.move(tmp, dir, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            if (!Files.exists(dir.resolve("phone-trust.p12"))) throw new IOException("no keys for " + HOST, e);
        } finally {
            if (Files.exists(tmp)) try (java.util.stream.Stream<Path> all = Files.walk(tmp)) {
                all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    // ---- the proxy ----------------------------------------------------------------------------
    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket c = proxy.accept();
                Thread t = new Thread(() -> tunnel(c), "standin-wallpaper-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!proxy.isClosed()) e.printStackTrace();
            }
        }
    }

    /** One proxy connection: CONNECT wallpaper.example:443 is joined to the HTTPS server; anything else is refused. */
    private void tunnel(Socket c) {
        try (Socket client = c) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = head(in).split("\r\n", 2)[0].split(" ");
            if (request.length < 2 || !request[0].equals("CONNECT") || !request[1].equalsIgnoreCase(HOST + ":443")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> pump(in, server), "standin-wallpaper-tunnel");
                up.setDaemon(true);
                up.start();
                pump(server.getInputStream(), client);
            }
        } catch (IOException ignored) {
            // the phone went away
        }
    }

    /** The request line and headers, up to the empty line (read byte by byte: what follows is the TLS stream). */
    private static String head(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; sb.length() < 8192 && (b = in.read()) >= 0; ) {
            sb.append((char) b);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) break;
        }
        return sb.toString();
    }

    private static void pump(InputStream in, Socket to) {
        byte[] b = new byte[16384];
        try {
            OutputStream o = to.getOutputStream();
            for (int n; (n = in.read(b)) > 0; ) { o.write(b, 0, n); o.flush(); }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    // ---- wallpaper.example --------------------------------------------------------------------
    /** /{mobile|tab}/config, /{mobile|tab}/{bright|dark}thumb.zip, /{mobile|tab}/{bright|dark}/NAME. */
    private static void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        byte[] body = null;
        String type = "application/octet-stream";
        if ("GET".equals(ex.getRequestMethod()) && p.length >= 3 && (p[1].equals("mobile") || p[1].equals("tab"))) {
            boolean tab = p[1].equals("tab");
            String[] set = p[2].startsWith("bright") ? LIGHT : p[2].startsWith("dark") ? DARK : null;
            if (p.length == 3 && p[2].equals("config")) {
                body = ("{\"lightversion\":" + VERSION + ",\"darkversion\":" + VERSION + "}").getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (p.length == 3 && set != null && p[2].endsWith("thumb.zip")) {
                body = thumbs(set);
                type = "application/zip";
            } else if (p.length == 4 && set != null && (p[2].equals("bright") || p[2].equals("dark"))
                    && p[3].endsWith(".png") && Arrays.asList(set).contains(p[3].substring(0, p[3].length() - 4))) {
                body = png(p[3].substring(0, p[3].length() - 4), tab ? 1280 : 720, tab ? 800 : 1280);
                type = "image/png";
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** A zip of one thumbnail per wallpaper of the theme, each named as its wallpaper. */
    static byte[] thumbs(String[] colours) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (String c : colours) {
                z.putNextEntry(new ZipEntry(c + ".png"));
                z.write(png(c, 150, 150));
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    /** A PNG of one plain colour (RRGGBB). */
    static byte[] png(String colour, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), Integer.parseInt(colour, 16));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
