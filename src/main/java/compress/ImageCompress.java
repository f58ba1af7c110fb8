/*
 * Shrinks an image file to fit within 900 by 1024 pixels while keeping its aspect ratio, rotates
 * it by its EXIF orientation, and writes it to the directory from MyApplication.getSentPath under
 * the name FileUtil.getFileNameFromPath gives for the input. compressImage reads the bounds first,
 * works out the target size, chooses a sampling factor with calculateInSampleSize, decodes at that
 * reduced size and draws the result scaled onto a bitmap of the exact target size. When decoding,
 * allocation or writing fails, it returns the input path, so the caller still has a usable file.
 * The output is JPEG or PNG according to FileType.isJpg on the given file name.
 */
package compress;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.privalia.srimaxutility.FileUtil;

import general.FileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import privalia.outputmessenger.MyApplication;

public class ImageCompress {

    private MyApplication myApplication;

    public ImageCompress(MyApplication myApplication){
        this.myApplication = myApplication;
    }

    public String compressImage(String imagePath,String fileName) {
        String outpath = imagePath; // by default return same file
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels. A zero
        // height leaves a zero-sized target, which createBitmap rejects, so the input path is returned.
        options.inJustDecodeBounds = true;
        Bitmap scaledBitmap;
        Bitmap bmp = null;
        BitmapFactory.decodeFile(imagePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        try {

            float imgRatio = (float) actualWidth / actualHeight;
            // 900/1024 is about 0.879; images wider than this ratio are limited by width, and
            // narrower ones by height.
            float maxRatio = 900f / 1024f;
            float maxHeight = 1024f;
            float maxWidth = 900f;

            // Example: a 4000x3000 image has a ratio of 1.33, above 0.879, so it is scaled by
            // 900/4000 to 900x675. A 3000x4000 image has a ratio of 0.75, so it is scaled by
            // 1024/4000 to 768x1024. Images already within both limits keep their size.
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;

                }
            }
        }catch (ArithmeticException e){
            return outpath;
        }

        // Here options still holds the full-size bounds, so the factor is worked out from the
        // original dimensions.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        // A 16 KB scratch buffer for the decoder to use.
        options.inTempStorage = new byte[16 * 1024];

        try {
            bmp = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            return outpath;
        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            return outpath;
        }catch (IllegalArgumentException e){
            return outpath;
        }
        // After the full decode, outWidth and outHeight hold the sampled bitmap's size, so these
        // ratios close the gap to the exact target; for example, a 1000x750 decode scaled to
        // 900x675 gives 0.9 on both axes.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is placed centred on the target, and the matrix scales it about that centre,
        // so it fills the target bitmap.
        canvas.drawBitmap(bmp, middleX - (float) (bmp.getWidth() / 2), middleY - (float) (bmp.getHeight() / 2), new Paint(
                Paint.FILTER_BITMAP_FLAG));

        try {
                ExifInterface exif = new ExifInterface(imagePath);
                // A missing tag reads as 0, which matches no branch, so the matrix stays the
                // identity and the image is not rotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
            // With a 90 or 270 degree rotation the width and height swap, so a 900x675 image comes
            // out as 675x900.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        outpath = getCompressFilePath(imagePath);
        // The try-with-resources block closes the stream on both the success path and the error
        // path.
        try (FileOutputStream out = new FileOutputStream(outpath)) {
            if(FileType.isJpg(fileName)){
                // Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }else {
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return imagePath;
        }
        return outpath;
    }

    private String getCompressFilePath(String mainPath){
        return myApplication.getSentPath()+ File.separator+ FileUtil.getFileNameFromPath(mainPath);
    }

    private String getFilename(String ext) {
        return myApplication.getSentPath()+ File.separator + System.currentTimeMillis() +"."+ext;
    }

    private String getRealPathFromURI(String contentURI) {
        Uri contentUri = Uri.parse(contentURI);
        Cursor cursor = myApplication.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * Returns the decode sampling factor: first the rounded ratio of actual to required size on
     * the axis that needs less shrinking, then raised until the sampled pixel count is at most
     * twice the required count. Example: 4000x3000 to 900x675 rounds 4.44 on both axes to 4, and
     * 12,000,000/16 = 750,000 is below the cap of 1,215,000, so the result is 4.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final float totalPixels = options.outWidth * options.outHeight;

        // The cap of twice the target area allows a decode somewhat larger than the target, which
        // the canvas then scales down.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

            final int halfHeight = Math.round((float) options.outHeight / (float) reqHeight);
            final int halfWidth = Math.round((float) options.outWidth / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;

        }

        // The loop only adds to the factor, so the result is never below 1 and never below the
        // rounded ratio chosen above.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }
}
