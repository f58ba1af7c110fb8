/*
 * Appends timestamped entries to a fixed text file under external storage through a lazily created
 * single instance. Each writeLog call opens the file in append mode and writes a date line, then a
 * line joining class, method and message. It then closes the file. Any exception is printed and
 * otherwise ignored, so logging never throws to the caller.
 */
package de.nortaria.smack;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WriteLog {

    private static WriteLog writeLog;

    private File logfile;

    private SimpleDateFormat lFormat;

    private WriteLog() {
        lFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", Locale.ENGLISH);
        logfile = new File(Environment.getExternalStorageDirectory() + File.separator + "Output Messenger" + File.separator + "OMlog.txt");
    }

    public static WriteLog getInstance() {
        if (writeLog == null) {
            writeLog = new WriteLog();
        }

        return writeLog;
    }

    public void writeLog(String className, String methodName, String msg) {
        try {
            FileWriter fileWriter = new FileWriter(logfile, true);
            try {
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(lFormat.format(System.currentTimeMillis()) + "\n");
                bufferedWriter.write("Asmack:" + className + " " + methodName + " " + msg + "\n\n");
                // Closing the buffered writer flushes its contents. The finally block still closes
                // the FileWriter if a write throws first.
                bufferedWriter.close();
            } finally {
                fileWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
