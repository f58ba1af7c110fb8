package com.privalia.srimaxutility;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL in the background and tells the user the outcome with a toast.
 * Built with a message only, it is run as execute(url, fileName) and the file ends up in the
 * public Downloads folder. Built with a title, file name and path, it is run as execute(url) and
 * the file is written to that path.
 */
public class AsyncDownload extends AsyncTask<String, Integer, Result> {

    private static final int TIMEOUT_MS = 30000;

    private final Context context;
    private final String message;
    private String fileName;
    private final String destPath;

    public AsyncDownload(Context context, String message) {
        this.context = context.getApplicationContext();
        this.message = message;
        this.destPath = null;
    }

    public AsyncDownload(Context context, String title, String fileName, String destPath) {
        this.context = context.getApplicationContext();
        this.message = title + ": downloading " + fileName;
        this.fileName = fileName;
        this.destPath = destPath;
    }

    @Override
    protected void onPreExecute() {
        ActivityUtil.showToastMessage(context, message);
    }

    @Override
    protected Result doInBackground(String... params) {
        String url = params[0];
        try {
            if (destPath != null) {
                File dest = new File(destPath);
                if (dest.getParentFile() != null)
                    dest.getParentFile().mkdirs();
                download(url, dest);
                FileUtil.scanFile(context, dest.getAbsolutePath());
                return new Result.Success<>("Saved to " + dest.getParent());
            }
            fileName = params[1];
            File temp = new File(context.getCacheDir(), new File(fileName).getName());
            download(url, temp);
            Result result = FileUtil.copyToDownloadDirectory(context, temp.getAbsolutePath(), fileName);
            temp.delete();
            return result;
        } catch (IOException e) {
            return new Result.Error(e);
        }
    }

    private static void download(String url, File dest) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("Download failed (HTTP " + code + ")");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } catch (IOException e) {
                dest.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result.isSuccess())
            ActivityUtil.showToastMessage(context, fileName + " - " + result.getData());
        else
            ActivityUtil.showErrorToast(context, result);
    }
}
