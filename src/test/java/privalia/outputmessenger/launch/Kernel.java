package privalia.outputmessenger.launch;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The phone's kernel opening a file (libcore's open, as BitmapFactory.decodeFile reads a photo): a file opened for
 * reading only is read, and a missing one is not found. Robolectric's ShadowLinux took the permission bits (0666) for
 * the flags and opened it for writing, which made an empty file where there was none (a photo's thumbnail before its
 * download left an empty file under the photo's name).
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class Kernel extends ShadowLinux {

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) return super.open(path, flags, mode);
        try {
            return new RandomAccessFile(path, "r").getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
    }
}
