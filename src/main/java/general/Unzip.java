package general;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

    private String _zipFile;
    private String _location;
    public boolean subDirectoryFound = false;

    /**
     * _location is joined to entry names by plain concatenation, so it must end with a separator;
     * otherwise every file entry fails the containment check and is skipped.
     */
    public Unzip(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _dirChecker("");
    }

    /**
     * Returns true when every entry was read without an exception; entries skipped by the
     * containment check still count as success.
     */
    public boolean unzip() {
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    String f = ze.getName();
                    File file = new File(_location + f);
                    // skip entries that would be written outside the target folder
                    if (!file.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
                        zin.closeEntry();
                        continue;
                    }
                    // A slash in the entry name sets subDirectoryFound, and the parent folders are
                    // made before the file is opened.
                    if (f.contains("/")) {
                        File parent = file.getParentFile();
                        parent.mkdirs();
                        subDirectoryFound = true;
                    }

                    // An existing file at the same path is overwritten.
                    FileOutputStream fout = new FileOutputStream(file);
                    // creating byte output stream with
                    // buffer size
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // reading from buffer
                    while ((len = zin.read(buffer)) != -1) {
                        // Each chunk of up to 1024 bytes is written and then cleared, so bos never
                        // holds more than one buffer.
                        bos.write(buffer, 0, len);
                        // writing byte array output stream
                        fout.write(bos.toByteArray());
                        bos.reset();
                    }
                    zin.closeEntry();
                    fout.close();
                    bos.close();
                }

            }
            zin.close();
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        }

    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
