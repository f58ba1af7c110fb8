package com.privalia.srimaxutility;

import java.util.Arrays;
import java.util.List;

/**
 * Attachment kinds by file extension (lower case, without the dot), used to pick thumbnails.
 */
public class AttachmentType {

    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp", "heic", "heif");
    private static final List<String> DOC = Arrays.asList("doc", "docx", "odt", "rtf", "txt");
    private static final List<String> SHEET = Arrays.asList("xls", "xlsx", "ods", "csv");
    private static final List<String> ZIP = Arrays.asList("zip", "rar", "7z", "tar", "gz");

    private static boolean in(List<String> list, String ext) {
        return ext != null && list.contains(ext.toLowerCase());
    }

    public static boolean isPhoto(String ext) {
        return in(PHOTO, ext);
    }

    public static boolean isDoc(String ext) {
        return in(DOC, ext);
    }

    public static boolean isPdf(String ext) {
        return "pdf".equalsIgnoreCase(ext);
    }

    public static boolean isSheet(String ext) {
        return in(SHEET, ext);
    }

    public static boolean isZip(String ext) {
        return in(ZIP, ext);
    }
}
