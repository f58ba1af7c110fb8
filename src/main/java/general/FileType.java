package general;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Kinds of files by extension. Each test takes an extension ("jpg") or a file name or path
 * ("a/b.JPG"); case does not matter.
 */
public class FileType {

    private static String ext(String nameOrExtension) {
        if (nameOrExtension == null) {
            return "";
        }
        int dot = nameOrExtension.lastIndexOf('.');
        String ext = dot >= 0 ? nameOrExtension.substring(dot + 1) : nameOrExtension;
        return ext.toLowerCase(Locale.ENGLISH);
    }

    private static boolean is(String nameOrExtension, String... extensions) {
        String ext = ext(nameOrExtension);
        for (String e : extensions) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    public static boolean isJpg(String s) {
        return is(s, "jpg", "jpeg");
    }

    public static boolean isPng(String s) {
        return is(s, "png");
    }

    public static boolean isGif(String s) {
        return is(s, "gif");
    }

    /** Still images shown in the photo viewer. */
    public static boolean isPhoto(String s) {
        return is(s, "jpg", "jpeg", "png", "bmp", "webp", "heic");
    }

    public static boolean isPdf(String s) {
        return is(s, "pdf");
    }

    public static boolean isDoc(String s) {
        return is(s, "doc", "docx", "odt", "rtf");
    }

    public static boolean isSheet(String s) {
        return is(s, "xls", "xlsx", "ods", "csv");
    }

    public static boolean isZip(String s) {
        return is(s, "zip", "rar", "7z", "tar", "gz");
    }

    public static boolean isApk(String s) {
        return is(s, "apk");
    }

    public static boolean isTextFile(String s) {
        return is(s, "txt", "log");
    }

    public static boolean isVcf(String s) {
        return is(s, "vcf");
    }

    /** The last part of a path. */
    public static String fileNameFromPath(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /** A word for the kind of file, shown where the file itself is not. */
    public static String typeString(Context context, String path) {
        if (isGif(path)) return "GIF";
        if (isPhoto(path)) return "Photo";
        if (isPdf(path)) return "PDF";
        if (isDoc(path)) return "Document";
        if (isSheet(path)) return "Spreadsheet";
        if (isZip(path)) return "Archive";
        if (isApk(path)) return "App";
        if (isTextFile(path)) return "Text";
        if (isVcf(path)) return "Contact";
        return "File";
    }
}
