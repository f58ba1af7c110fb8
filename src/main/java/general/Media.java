/*
 * Answers media questions about a file path and builds file names for new captures. The audio and
 * video checks query the Android MediaStore for a row whose DATA column equals the path; the audio
 * check falls back to an extension test that uses getExtension together with the application's
 * isAudioExtension. Both checks are synchronized on the class, so concurrent calls run one at a
 * time.
 */
package general;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import privalia.outputmessenger.MyApplication;

public class Media {


    public enum MediaType{
        IMAGE,VIDEO,DOODLE,AUDIO
    }

    public synchronized static boolean isAudioFile(MyApplication Mya, String path){
        boolean isAudio = false;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Files.FileColumns.DATA};

            cursor = Mya.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Files.FileColumns.DATA + " = ?", new String[]{path}, null);

            // A null cursor throws here and is caught below, so the method returns false without
            // reaching the extension test.
            isAudio = cursor.getCount() != 0;

            // fall back to the file extension when the media store does not know the file
            if(isAudio == false)
                isAudio = Mya.isAudioExtension(getExtension(path));
            cursor.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return isAudio;
    }

    public synchronized static boolean isVideoFile(MyApplication Mya, String path){
        String[] projection = { MediaStore.Files.FileColumns.DATA };

        Cursor cursor = Mya.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Files.FileColumns.DATA + " = ?", new String[]{path}, null);
        // A null cursor counts as not video, and unlike isAudioFile there is no extension
        // fallback, and exceptions from the query are not caught.
        if (cursor == null)
            return false;

        boolean isVideo = cursor.getCount() != 0;

        cursor.close();

        return isVideo;
    }



    public static String getMediaName(MediaType type){

            @SuppressLint("SimpleDateFormat")
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            String extension = null;
            // The variable holds the whole file name; names have one-second resolution, so two
            // calls with the same type in one second return the same name, and DOODLE shares the
            // IMG_ prefix with IMAGE, differing only by .png.
            switch (type){

                case IMAGE:
                    extension =  "IMG_" + timeStamp + ".jpg";
                    break;
                case VIDEO:
                    extension =  "VID_" + timeStamp + ".mp4";
                    break;
                case DOODLE:
                    extension = "IMG_" + timeStamp + ".png";
                    break;
                case AUDIO:
                    extension = "AUD_" + timeStamp + ".m4a";
                    break;
            }
            return extension;

    }

    public static String getExtension(String path){
        String extension = "";
        if(path == null)
            return extension;

        // Splits on an escaped dot, since a bare dot is a regex for any character:
        // "/music/Song.MP3" gives mp3, while a path with no dot returns the whole path lowercased.
        String[] strings = path.split("\\.");
        extension = strings[strings.length-1].toLowerCase();

        return extension;
    }
}
