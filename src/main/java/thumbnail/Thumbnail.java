package thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import folder.OUMFolder;

import general.FileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import privalia.outputmessenger.R;

/**
 * Small pictures of received and sent files: photos are scaled down and kept in the user's
 * thumbnail folder under getThumbName of the file name; PDFs show their first page.
 */
public class Thumbnail {
    private static final String PREFIX = "thumb_";

    public static String getThumbName(String fileName) {
        return PREFIX + fileName + ".png";
    }

    private static int thumbSize(Context context) {
        return (int) context.getResources().getDimension(R.dimen.thumbsize);
    }

    /** Decodes a photo no smaller than size x size, as few pixels as that allows. */
    private static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Builds the thumbnail of a photo, stores it and returns it; null for files that are not
     * photos or cannot be read.
     */
    public static Bitmap saveThumbnail(Context context, String path, String fileName) {
        if (!FileType.isPhoto(path) && !FileType.isGif(path)) {
            return null;
        }
        int size = thumbSize(context);
        Bitmap source = decodeSampled(path, size, size);
        if (source == null) {
            return null;
        }
        Bitmap thumb = ThumbnailUtils.extractThumbnail(source, size, size);
        File folder = OUMFolder.getInstance().thumbnailFolder();
        if (folder != null) {
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, getThumbName(fileName)))) {
                thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // the thumbnail is still shown, only not kept
            }
        }
        return thumb;
    }

    /** The first page of a PDF on white; null when it cannot be rendered. */
    public static Bitmap savePdfThumbnail(File file) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() == 0) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A photo scaled to the screen for the send preview; null for other files. */
    public static Bitmap getPreviewImage(Context context, String path) {
        if (!FileType.isPhoto(path) && !FileType.isGif(path)) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return decodeSampled(path, metrics.widthPixels, metrics.heightPixels);
    }
}
