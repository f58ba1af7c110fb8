/*
 * Stand-in for the zip helper library ir.mahdi.mzip, which no package registry reachable here
 * serves. Written from this app's caller (Fragment_HtmlNotes: ZipArchive.zip(source, zipFile,
 * password)). Compression is java.util.zip's Deflater and CRC32; with a password the entries are
 * encrypted with the traditional PKWARE scheme of the ZIP format (ZipCrypto), which
 * java.util.zip cannot write. (ir.mahdi.mzip.R is made by aapt from the app's resources.)
 */
package ir.mahdi.mzip.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ZipArchive {

    /**
     * Writes the file or folder at targetPath (a folder with everything under it, its name kept as
     * the top entry) into a new zip file at destinationFilePath. A non-empty password encrypts each
     * entry.
     */
    public static void zip(String targetPath, String destinationFilePath, String password) throws IOException {
        File source = new File(targetPath);
        if (!source.exists()) {
            throw new IOException("not found: " + targetPath);
        }
        List<File> files = new ArrayList<>();
        collect(source, files);
        byte[] pwd = password == null || password.isEmpty() ? null : password.getBytes(StandardCharsets.UTF_8);
        String base = source.getAbsoluteFile().getParent();
        List<byte[]> central = new ArrayList<>();
        File dest = new File(destinationFilePath);
        try (RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
            out.setLength(0);
            for (File f : files) {
                String name = relativeName(f, base);
                central.add(writeEntry(out, f, name, pwd));
            }
            long cdStart = out.getFilePointer();
            for (byte[] c : central) {
                out.write(c);
            }
            long cdSize = out.getFilePointer() - cdStart;
            LE end = new LE();
            end.u32(0x06054b50).u16(0).u16(0).u16(central.size()).u16(central.size())
                    .u32(cdSize).u32(cdStart).u16(0);
            out.write(end.bytes());
        }
    }

    private static void collect(File f, List<File> out) {
        out.add(f);
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    collect(c, out);
                }
            }
        }
    }

    private static String relativeName(File f, String base) {
        String path = f.getAbsolutePath();
        String name = base != null && path.startsWith(base) ? path.substring(base.length()) : f.getName();
        name = name.replace(File.separatorChar, '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return f.isDirectory() ? name + "/" : name;
    }

    /** Writes one local header and its data; returns the matching central directory record. */
    private static byte[] writeEntry(RandomAccessFile out, File f, String name, byte[] pwd) throws IOException {
        boolean dir = f.isDirectory();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        long crc = 0;
        long size = 0;
        if (!dir) {
            CRC32 c = new CRC32();
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    c.update(buf, 0, n);
                    size += n;
                }
            }
            crc = c.getValue();
        }
        boolean encrypted = pwd != null && !dir;
        int flags = (1 << 11) | (encrypted ? 1 : 0); // bit 11: UTF-8 name; bit 0: encrypted
        int method = dir ? 0 : 8;
        long dosTime = dosTime(f.lastModified());
        long offset = out.getFilePointer();
        LE local = new LE();
        local.u32(0x04034b50).u16(20).u16(flags).u16(method).u32(dosTime).u32(crc).u32(0).u32(size)
                .u16(nameBytes.length).u16(0);
        out.write(local.bytes());
        out.write(nameBytes);

        long dataStart = out.getFilePointer();
        if (!dir) {
            OutputStream sink = new RafStream(out);
            if (encrypted) {
                ZipCrypto crypto = new ZipCrypto(pwd);
                sink = crypto.stream(sink);
                byte[] header = new byte[12];
                new SecureRandom().nextBytes(header);
                header[11] = (byte) (crc >>> 24); // lets a reader check the password
                sink.write(header);
            }
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            try (InputStream in = new FileInputStream(f);
                 DeflaterOutputStream z = new DeflaterOutputStream(sink, deflater)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    z.write(buf, 0, n);
                }
            } finally {
                deflater.end();
            }
        }
        long end = out.getFilePointer();
        long compressed = end - dataStart;
        out.seek(offset + 18);
        out.write(new LE().u32(compressed).bytes());
        out.seek(end);

        LE cd = new LE();
        cd.u32(0x02014b50).u16(20).u16(20).u16(flags).u16(method).u32(dosTime).u32(crc).u32(compressed)
                .u32(size).u16(nameBytes.length).u16(0).u16(0).u16(0).u16(0).u32(dir ? 0x10 : 0).u32(offset);
        byte[] head = cd.bytes();
        byte[] record = new byte[head.length + nameBytes.length];
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(nameBytes, 0, record, head.length, nameBytes.length);
        return record;
    }

    private static long dosTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = Math.max(1980, c.get(Calendar.YEAR));
        return ((long) (year - 1980) << 25) | ((long) (c.get(Calendar.MONTH) + 1) << 21)
                | ((long) c.get(Calendar.DAY_OF_MONTH) << 16) | ((long) c.get(Calendar.HOUR_OF_DAY) << 11)
                | ((long) c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    }

    /** Little-endian field writer for the ZIP records. */
    private static final class LE {
        private final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();

        LE u16(int v) {
            buf.write(v & 0xff);
            buf.write((v >>> 8) & 0xff);
            return this;
        }

        LE u32(long v) {
            u16((int) (v & 0xffff));
            return u16((int) ((v >>> 16) & 0xffff));
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    /** Writes at the file's current position; close() leaves the file open. */
    private static final class RafStream extends OutputStream {
        private final RandomAccessFile raf;

        RafStream(RandomAccessFile raf) {
            this.raf = raf;
        }

        @Override
        public void write(int b) throws IOException {
            raf.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            raf.write(b, off, len);
        }
    }

    /** The traditional PKWARE encryption: three keys driven by the password and the plain bytes. */
    private static final class ZipCrypto {
        private static final int[] CRC_TABLE = new int[256];

        static {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                CRC_TABLE[n] = c;
            }
        }

        private int key0 = 0x12345678;
        private int key1 = 0x23456789;
        private int key2 = 0x34567890;

        ZipCrypto(byte[] password) {
            for (byte b : password) {
                updateKeys(b & 0xff);
            }
        }

        private static int crc(int crc, int b) {
            return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
        }

        private void updateKeys(int b) {
            key0 = crc(key0, b);
            key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
            key2 = crc(key2, key1 >>> 24);
        }

        private int encrypt(int plain) {
            int t = (key2 | 2) & 0xffff;
            int stream = ((t * (t ^ 1)) >>> 8) & 0xff;
            updateKeys(plain);
            return plain ^ stream;
        }

        OutputStream stream(OutputStream out) {
            return new FilterOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    out.write(encrypt(b & 0xff));
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    byte[] enc = new byte[len];
                    for (int i = 0; i < len; i++) {
                        enc[i] = (byte) encrypt(b[off + i] & 0xff);
                    }
                    out.write(enc, 0, len);
                }
            };
        }
    }
}
