package privalia.outputmessenger.launch;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's microphone and camera recorder: Robolectric's MediaRecorder writes no file, so on stop this one writes
 * a silent but valid recording (MPEG-4 with AAC, as long as the recording ran) to the output file. The camera's
 * videos (Device) are written here too: an MPEG-4 file with one black H.264 frame.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (getOutputPath() == null) return;
        try (OutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(silence(Math.max(1000, SystemClock.uptimeMillis() - started)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An .m4a file of `millis` of silence: AAC-LC, mono, 8 kHz, each frame an empty single-channel element. */
    static byte[] silence(long millis) {
        int frames = (int) Math.min(millis * 8 / 1024 + 1, 8000);
        byte[] data = new byte[frames * 4];
        for (int i = 0; i < frames; i++) System.arraycopy(new byte[] {0x01, 0x40, 0x20, 0x07}, 0, data, i * 4, 4);
        byte[] esds = box("esds", ints(0), bytes(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x15, 0x88, 6, 1, 2));
        byte[] entry = box("mp4a", bytes(0, 0, 0, 0, 0, 0), shorts(1), ints(0, 0), shorts(1, 16, 0, 0), ints(8000 << 16), esds);
        return movie("soun", entry, 8000, frames, 1024, new int[] {4}, data, 0, 0);
    }

    /** An .mp4 file of one black 64x48 frame (H.264 baseline, the frame's macroblocks sent uncompressed) lasting a second. */
    static byte[] video() {
        Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(0).u(1, 0).ue(3).ue(2).u(1, 1).u(1, 1).u(1, 0).u(1, 0).trail();
        Bits pps = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0).trail();
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0);
        for (int mb = 0; mb < 12; mb++) {
            slice.ue(25).align();
            for (int i = 0; i < 384; i++) slice.u(8, i < 256 ? 16 : 128);
        }
        byte[] spsNal = nal(0x67, sps.bytes()), ppsNal = nal(0x68, pps.bytes()), idr = nal(0x65, slice.trail().bytes());
        ByteArrayOutputStream avcc = new ByteArrayOutputStream();
        avcc.writeBytes(bytes(1, 66, 0xC0, 10, 0xFF, 0xE1));
        avcc.writeBytes(shorts(spsNal.length));
        avcc.writeBytes(spsNal);
        avcc.writeBytes(bytes(1));
        avcc.writeBytes(shorts(ppsNal.length));
        avcc.writeBytes(ppsNal);
        byte[] entry = box("avc1", bytes(0, 0, 0, 0, 0, 0), shorts(1, 0, 0), ints(0, 0, 0), shorts(64, 48), ints(0x480000, 0x480000, 0),
                shorts(1), new byte[32], shorts(0x18, 0xFFFF), box("avcC", avcc.toByteArray()));
        byte[] sample = new byte[4 + idr.length];
        System.arraycopy(ints(idr.length), 0, sample, 0, 4);
        System.arraycopy(idr, 0, sample, 4, idr.length);
        return movie("vide", entry, 1000, 1, 1000, new int[] {sample.length}, sample, 64, 48);
    }

    /** One track of `count` samples of the sizes given (all the same when one size) in one chunk, then the data. */
    private static byte[] movie(String handler, byte[] entry, int timescale, int count, int delta, int[] sizes, byte[] data, int w, int h) {
        String brands = handler.equals("soun") ? "M4A \0\0\0\0M4A isommp42" : "isom\0\0\0\0isommp42avc1";
        byte[] ftyp = box("ftyp", brands.getBytes(StandardCharsets.US_ASCII));
        int ms = (int) ((long) count * delta * 1000 / timescale);
        int[] unity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] media = concat(handler.equals("soun") ? box("smhd", ints(0, 0)) : box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))));
        for (int pass = 0; pass < 2; pass++) {
            int offset = pass == 0 ? 0 : ftyp.length + moov(handler, entry, timescale, count, delta, sizes, 0, ms, unity, media, w, h).length + 8;
            byte[] moov = moov(handler, entry, timescale, count, delta, sizes, offset, ms, unity, media, w, h);
            if (pass == 1) return concat(ftyp, moov, box("mdat", data));
        }
        throw new AssertionError();
    }

    private static byte[] moov(String handler, byte[] entry, int timescale, int count, int delta, int[] sizes, int offset, int ms,
            int[] unity, byte[] media, int w, int h) {
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, count, delta)), box("stsc", ints(0, 1, 1, count, 1)),
                box("stsz", ints(0, sizes[0], count)), box("stco", ints(0, 1, offset)));
        byte[] minf = box("minf", media, stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, timescale, count * delta), shorts(0x55C4, 0)),
                box("hdlr", ints(0, 0), handler.getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0), "phone\0".getBytes(StandardCharsets.US_ASCII)), minf);
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0), shorts(0, 0, handler.equals("soun") ? 0x100 : 0, 0), ints(unity), ints(w << 16, h << 16));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), shorts(0x100, 0), ints(0, 0), ints(unity), ints(0, 0, 0, 0, 0, 0, 2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** An H.264 bit string: fixed-width and Exp-Golomb fields. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int width, int v) {
            for (int i = width - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }

        Bits trail() {
            return u(1, 1).align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] ints(int... v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) for (int k = 0; k < 4; k++) b[i * 4 + k] = (byte) (v[i] >> (24 - 8 * k));
        return b;
    }

    private static byte[] shorts(int... v) {
        byte[] b = new byte[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            b[i * 2] = (byte) (v[i] >> 8);
            b[i * 2 + 1] = (byte) v[i];
        }
        return b;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** How long an MPEG-4 file of the phone lasts (its movie header), in ms; a second for anything else. */
    static int duration(String source) {
        File f = source.startsWith("content://") ? Storage.file(android.net.Uri.parse(source)) : new File(source.replaceFirst("^file://", ""));
        try {
            byte[] b = f == null || f.length() > (1 << 24) ? new byte[0] : java.nio.file.Files.readAllBytes(f.toPath());
            for (int i = 0; i + 24 <= b.length; i++) {
                if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd' && b[i + 4] == 0) {
                    java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b, i + 16, 8);
                    int scale = h.getInt();
                    return (int) ((h.getInt() & 0xFFFFFFFFL) * 1000 / Math.max(1, scale));
                }
            }
        } catch (IOException e) {
            // not readable: played as a second of sound
        }
        return 1000;
    }

    static void write(File f, byte[] content) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
    }
}
