package com.privalia.outputdesklib.model;

import com.privalia.srimaxutility.Util;

import java.io.File;

/**
 * A local file picked to go with a reply.
 */
public class DeskFile {
    public final File file;
    public final String path;
    public final String name;
    public final String ext;

    public DeskFile(String path) {
        this.path = path;
        this.file = new File(path);
        this.name = file.getName();
        this.ext = Util.getExtension(name);
    }
}
