package com.privalia.srimaxutility;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A local file offered as an attachment or listed in the received files, with its thumbnail.
 */
public class OUMFile {

    public File file;
    public String filepath;
    public String filename;
    /**
     * Lower-case extension without the dot.
     */
    public String ext;
    public Bitmap bmp = null;

    public OUMFile(String filepath) {
        this(new File(filepath));
    }

    public OUMFile(File file) {
        this.file = file;
        this.filepath = file.getAbsolutePath();
        this.filename = file.getName();
        this.ext = Util.getExtension(filename);
    }

    public boolean isPhoto() {
        return AttachmentType.isPhoto(ext);
    }

    public boolean isGif() {
        return "gif".equals(ext);
    }

    public String sizeStringFormat() {
        return Util.fileSizeStringFormat(file.length());
    }

    public boolean delete() {
        return file.delete();
    }
}
