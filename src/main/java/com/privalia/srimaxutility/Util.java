/*
 * Static helpers for an Android app: network and permission checks, SDK level tests, date
 * conversion between GMT text and device time with short relative labels, bitmap decoding,
 * scaling, drawing and saving, file name handling, HTML and span styling, clipboard, insets,
 * ripple backgrounds and receiver registration. Most methods stand alone. A few form chains: GMT
 * parsing hands its millis to the today/yesterday formatter, random names build on one random
 * string helper, unique file naming builds on the extension helpers, and word highlighting builds
 * on two private span helpers. The only shared state is the random generator with its character
 * table, plus a public delay value.
 */
package com.privalia.srimaxutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Util {

    /**
     * Delay in milliseconds, one second. It is public and not final, so any caller can change it
     * for every other user of the class.
     */
    public static int DEFALUT_EXCUTION_DELAY = 1 * 1000;


    /**
     * True only when the connectivity service exists and the active network reports the CONNECTED
     * state; a network that is still connecting, or no active network at all, gives false.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }

        return false;
    }


    /**
     * The prefix "android_" followed by five characters from randomString, 13 characters in all.
     */
    public static String randomMessageid() {
        return "android_" + randomString(5);
    }

    /**
     * Returns null for a length below 1. Each character is drawn on its own from numbersAndLetters
     * through the shared randGen. That table lists the digits twice, so a digit is more likely
     * than any single letter. Nothing checks for uniqueness, so two calls can return the same
     * string.
     */
    public static String randomString(int length) {
        if (length < 1) {
            return null;
        }

        // Create a char buffer to put random letters and numbers in.
        char[] randBuffer = new char[length];
        for (int i = 0; i < randBuffer.length; i++) {
            randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
        }
        return new String(randBuffer);
    }

    /**
     * Five random characters plus ".jpg". The name is not checked against existing files; makeFile
     * is the helper that does that.
     */
    public static String randomImageName() {

        return randomString(5) + ".jpg";
    }

    /**
     * Parses dateStr with the fromFormat pattern, reads the text as GMT and returns epoch
     * milliseconds. Any parse failure, including a null dateStr, returns 0, which cannot be told
     * apart from the epoch itself. An invalid pattern throws from the SimpleDateFormat
     * constructor, which sits outside the try.
     */
    public static long millisFromString(String dateStr, String fromFormat) {
        SimpleDateFormat format = new SimpleDateFormat(fromFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            Date date = format.parse(dateStr);
            return date.getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reads dateStr as GMT text in fromFormat, then passes its millis to getTimeFormat, which
     * labels the instant in the device time zone as today, yesterday or a full date. Returns ""
     * when parsing fails.
     */
    public static String GmtToLocal(String dateStr, String fromFormat, String toFormat) {
        SimpleDateFormat format = new SimpleDateFormat(fromFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = format.parse(dateStr);
        } catch (Exception ex) {
            return "";
        }

        return getTimeFormat(date.getTime());

    }

    /**
     * Parses GMT text the same way as GmtToLocal, but writes the result with the toFormat pattern.
     * The second SimpleDateFormat keeps the default time zone, so the text shows local time.
     * Returns "" on a parse failure.
     */
    public static String GmtToLocal2(String dateStr, String fromFormat, String toFormat) {
        SimpleDateFormat format = new SimpleDateFormat(fromFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = format.parse(dateStr);
        } catch (Exception ex) {
            return "";
        }

        SimpleDateFormat fmt = new SimpleDateFormat(toFormat);
        return fmt.format(date);
    }

    /**
     * The Date is an instant, so only the text is shifted: fields are written as GMT, with the
     * default locale.
     */
    public static String LocalToGmt(Date date, String toFormat) {
        SimpleDateFormat format = new SimpleDateFormat(toFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /**
     * Month and day names are written with Locale.ENGLISH; the time fields use GMT.
     */
    public static String LocalToGmt(Date date, String toFormat, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(toFormat, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }


    /**
     * Takes the moment of the call and formats it in GMT with the default locale.
     */
    public static String localToGMT(String toFormat) { // "yyyy-MM-dd HH:mm:ss"
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(toFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }


    /**
     * Labels an instant in the device time zone. An instant that falls today gives only the clock
     * time, one on the previous calendar day gives "Yesterday " plus the clock time, and anything
     * else gives month name, day, year and time. An instant later than today takes the full-date
     * branch. In Android DateFormat, "aa" writes the AM/PM marker.
     */
    public static String getTimeFormat(long milliSeconds) {

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(milliSeconds);

        Calendar endDate = Calendar.getInstance();

        if (DateUtils.isToday(milliSeconds)) {
            return "" + DateFormat.format("h:mm aa", startDate);

        } else if (isYesterday(milliSeconds)) {
            return "Yesterday " + DateFormat.format("h:mm aa", startDate);

        } else {
            return DateFormat.format("MMM dd yyyy, h:mm aa", startDate).toString();
        }

    }

    /**
     * Same as getTimeFormat, except that the full-date branch puts the day before the month name.
     */
    public static String getTimeFormat2(long milliSeconds) {

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(milliSeconds);

        Calendar endDate = Calendar.getInstance();

        if (DateUtils.isToday(milliSeconds)) {
            return "" + DateFormat.format("h:mm aa", startDate);

        } else if (isYesterday(milliSeconds)) {
            return "Yesterday " + DateFormat.format("h:mm aa", startDate);

        } else {
            return DateFormat.format("dd MMM yyyy, h:mm aa", startDate).toString();
        }

    }

    /**
     * Same as getTimeFormat, except that an instant falling today is prefixed with "Today ".
     */
    public static String getTimeFormat3(long milliSeconds) {

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(milliSeconds);

        Calendar endDate = Calendar.getInstance();

        if (DateUtils.isToday(milliSeconds)) {
            return "Today " + DateFormat.format("h:mm aa", startDate);

        } else if (isYesterday(milliSeconds)) {
            return "Yesterday " + DateFormat.format("h:mm aa", startDate);

        } else {
            return DateFormat.format("MMM dd yyyy, h:mm aa", startDate).toString();
        }

    }

    /**
     * Moves a copy of now back one calendar day with Calendar.add, then compares year, month and
     * day of month in the default zone. Month and year edges therefore roll over: on the first of
     * a month, the previous day is the last day of the month before. The time of day is ignored on
     * both sides.
     */
    public static boolean isYesterday(long milliSeconds) {

        Calendar today = Calendar.getInstance();
        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(milliSeconds);
        today.add(Calendar.DATE, -1);
        if (today.get(Calendar.YEAR) == nextDate.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == nextDate.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == nextDate
                .get(Calendar.DAY_OF_MONTH)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Decodes in two passes. The first pass reads only the image size; the second decodes pixels
     * with a power-of-two sample size. The loop halves both sides while each half would still be
     * at least requiredSize. Example: a 4000x3000 image with requiredSize 700 goes to 2000x1500,
     * then 1000x750, then stops because 500 < 700, giving scale 4 and a bitmap of about 1000x750.
     * A missing file returns null without a trace; other I/O errors print one and return null.
     */
    public static Bitmap decodeFile(File f, int requiredSize) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
            // allocating pixels, and its return value is not a usable bitmap.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            Bitmap temp = BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The first stream has already been consumed, so the file is opened again for the real
            // decode.
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();

            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes at full size with no sampling. The try-with-resources closes the stream, and any
     * failure or data BitmapFactory cannot read gives null.
     */
    public static Bitmap decodeFile(File f) {

        try (FileInputStream stream = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(stream);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Scales each axis on its own, so the aspect ratio changes unless the new size keeps it:
     * 200x100 to 50x50 scales width by 0.25 and height by 0.5. The filter flag is false, so no
     * bilinear smoothing is applied. The input bitmap is recycled, so the caller must not draw or
     * reuse bm afterwards.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap and set it back
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return bitmap;
    }

    /**
     * Takes the text after the last dot and lower-cases it: "Photo.JPG" gives "jpg" and "a.tar.gz"
     * gives "gz". A name with no dot comes back whole, lower-cased, and null gives "".
     */
    public static String getExtension(String filename) {
        if (filename == null)
            return "";

        String output = "";
        // split takes a regex, hence the escaped dot. Trailing empty pieces are dropped, so
        // "name." yields "name".
        String[] split = filename.split("\\.");
        output = split[split.length - 1].toLowerCase();

        return output;
    }

    /**
     * Cuts at the last dot only when the first dot is past index 0, so ".hidden" stays whole while
     * "a.b.c" becomes "a.b". Case is kept, and a null str throws.
     */
    public static String stripExtension(String str) {

        if (str.indexOf(".") > 0)
            str = str.substring(0, str.lastIndexOf("."));
        return str;
    }

    /**
     * Writes bmp as a JPEG at quality 100 to the file baseName inside path, replacing any file
     * with that name, and returns its absolute path. Returns null on an I/O error, such as a
     * directory that does not exist.
     */
    public static String saveBmptoPath(Bitmap bmp, String path, String baseName) {

        File localFile = new File(path, baseName);
        try {
            FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, localFileOutputStream);
            localFileOutputStream.flush();
            localFileOutputStream.close();
            return localFile.getAbsolutePath();
        } catch (IOException e1) {

        }
        return null;
    }


    /**
     * Parses the file's path text as it stands and adds no scheme, so an absolute path gives a Uri
     * whose scheme is null.
     */
    public static Uri uriFromFile(File file) {
        return Uri.parse(file.toString());
    }

    /**
     * Parses s as HTML with flag 0, the legacy mode, and keeps only the text: tags are dropped and
     * entities such as &amp; become characters. The two-argument fromHtml exists from API 24.
     */
    public static String stripHtml(String s) {
        return Html.fromHtml(s, 0).toString();
    }


    /**
     * Escapes HTML special characters with TextUtils.htmlEncode, then writes each newline as CR
     * LF. If encoding throws, for example on null, the input is returned unchanged.
     */
    public static String encodeHtml(String message) {
        try {
            message = TextUtils.htmlEncode(message).replace("\n", "\r\n");

        } catch (Exception ex) {

        }
        return message;
    }

    /**
     * Uses the same parsing as stripHtml but keeps the styling spans.
     */
    public static Spanned htmlText(String message) {
        return Html.fromHtml(message, 0);
    }

    /**
     * Removes only trailing newlines and spaces: "hi \n\n" gives "hi", but "hi\r\n" gives "hi\r"
     * because the loop stops at the carriage return. Leading whitespace and tabs are kept. The
     * text must not be empty, since the first charAt would read index -1. A string made only of
     * spaces and newlines comes back empty.
     */
    public static String trimNewline(String text) {
        char lastChar = text.charAt(text.length() - 1);
        while (lastChar == '\n' || lastChar == ' ') {
            text = text.substring(0, text.length() - 1);
            if (text.isEmpty())
                break;
            lastChar = text.charAt(text.length() - 1);
        }
        return text;
    }

    /**
     * Starts a new thread on every call and runs the runnable on it after the delay, so any view
     * work inside the runnable must be posted to the main thread. A delay of 0 or less runs it at
     * once. An interrupt during the sleep ends the wait early, and the runnable still runs.
     */
    public static void postRunnable(final Runnable runnable, final long delay) {
        new Thread() {
            public void run() {
                try {

                    if (delay > 0)
                        sleep(delay);

                } catch (InterruptedException e) {
                }

                runnable.run();
            }
        }.start();

    }

    /**
     * TIRAMISU is API level 33; the clipboard flag and the notification permission check depend on
     * this test.
     */
    public static boolean isAndroid13AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * S is API 31, the level from which canScheduleAlarm asks AlarmManager.
     */
    public static boolean isAndroid12AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Strictly above Q (API 29), so it is true from API 30; isAndroid10AndAbove is the inclusive
     * form.
     */
    public static boolean isAndroidAbove10() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * Inclusive: true on API 29 and on every level below it.
     */
    public static boolean isAndroid10AndBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid7AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroid8AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Strictly below N (API 24); it is the complement of isAndroid7AndAbove.
     */
    public static boolean isAndroidBelow7() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean isAndroid9AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAndroid10AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid5AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAndroid6AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * UPSIDE_DOWN_CAKE is API 34, the level from which registerMyReceiver passes an export flag.
     */
    public static boolean isAndroid14AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isAndroid15AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * Inclusive of API 34, so it overlaps isAndroid14AndAbove on that one level.
     */
    public static boolean isAndroid14AndBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * Installs the insets listener on icRoot, replacing any listener set before. On each dispatch
     * it overwrites all four paddings with the system bar sizes, so padding set in layout XML is
     * lost. The insets are returned unconsumed, so child views still receive them.
     */
    public static void applySystemInsets(View icRoot) {
        ViewCompat.setOnApplyWindowInsetsListener(icRoot, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });
    }

    /**
     * Works like applySystemInsets, but the top padding is forced to 0, so content reaches up
     * under the status bar.
     */
    public static void applySystemInsetsWithNoTop(View icRoot) {
        ViewCompat.setOnApplyWindowInsetsListener(icRoot, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return windowInsets;
        });
    }


    /**
     * Replaces the current primary clip with textToCopy as plain text, under the label
     * "clipboard".
     */
    public static void copyTextToClipboard(Context context, String textToCopy) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Create a new clip
        ClipData clip = ClipData.newPlainText("clipboard", textToCopy);

        // Add sensitive flag if Android version >= 13
        if (Util.isAndroid13AndAbove()) {
            // ClipDescription.setExtras only exists from API 33, which is why the flag is set
            // inside this check.
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }

        // Set the clip to the clipboard
        clipboard.setPrimaryClip(clip);
    }


    /**
     * Picks the unit from the byte count: 0 gives "", under 1024 gives bytes, under 1024 whole KB
     * gives KB, and anything larger gives MB, always with two decimals. bytes / 1024 is long
     * division done before the float assignment, so value holds whole kilobytes. Example: 3145728
     * bytes gives value 3072, which is not below 1024, so megaByte is 3.0 and the result is "3.00
     * MB". String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String fileSizeStringFormat(long bytes) {

        float value = 0.00f;

        if (bytes == 0)
            return "";

        value = bytes / 1024;
        float megaByte = value / 1024;

        if (bytes < 1024)
            return String.format("%.2f", (float) bytes) + " BYTE";
        else if (value < 1024)
            return String.format("%.2f", value) + " KB";
        else
            return String.format("%.2f", megaByte) + " MB";
    }


    /**
     * Makes a new Random on each call. Red and green fall in 0..199 and blue in 0..254, at full
     * opacity.
     */
    public static int randomColorCode() {
        Random generator = new Random();
        int r = generator.nextInt(200);
        int g = generator.nextInt(200);
        int b = generator.nextInt(255);

        return Color.argb(0xff, r, g, b);
    }


    /**
     * Fills a width x height ARGB bitmap with color and draws text on it in white at 65 px,
     * centred both ways. The horizontal offset is half the free width: a width of 200 with text
     * measuring 80 gives left 60. Text wider than the bitmap gets a negative left and is clipped
     * on both sides.
     */
    public static Bitmap createImage(int width, int height, int color, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect rect = new Rect(0, 0, width, height);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        paint.setTextSize(65);

        RectF bounds = new RectF(rect);
        bounds.right = paint.measureText(text, 0, text.length());
        // Ascent is negative, so descent minus ascent is the full line height used for vertical
        // centring.
        bounds.bottom = paint.descent() - paint.ascent();
        bounds.left += (rect.width() - bounds.right) / 2.0f;
        bounds.top += (rect.height() - bounds.bottom) / 2.0f;

        paint.setColor(Color.WHITE);
        // Subtracting ascent moves from the top of the centred box down to the baseline, which is
        // the y that drawText expects.
        canvas.drawText(text, bounds.left, bounds.top - paint.ascent(), paint);

        return bitmap;
    }

    /**
     * Opens the uri argument as a plain file path and decodes in two passes like decodeFile, but
     * with separate width and height targets. The loop stops as soon as halving again would put
     * either side under its target. Example: 4000x3000 with targets 500x500 tries scales 1 and 2,
     * then at 4 finds 3000/4/2 = 375 < 500 and stops, decoding about 1000x750. Any exception,
     * including a missing file, gives null.
     */
    public static Bitmap getPreviewImage(int reqWidth, int reqHeight, String uri) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream stream1 = new FileInputStream(new File(uri))) {
                BitmapFactory.decodeStream(stream1, null, options);
            }

            int scale = 1;
            while (true) {
                if (options.outWidth / scale / 2 < reqWidth || options.outHeight / scale / 2 < reqHeight)
                    break;
                scale *= 2;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            Bitmap bitmap;
            try (FileInputStream stream2 = new FileInputStream(new File(uri))) {
                bitmap = BitmapFactory.decodeStream(stream2, null, options2);
            }

            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * True only for a non-null path that exists; a directory counts as well as a file.
     */
    public static boolean validPath(String path) {
        if (path == null)
            return false;

        File file = new File(path);
        if (!file.exists())
            return false;

        return true;
    }


    /**
     * Returns a File in path whose name was free when checked; the file itself is not created. On
     * a clash it inserts a counter before the extension: if "Photo.JPG" exists it tries
     * "Photo(1).jpg", then "Photo(2).jpg", and so on, with the extension lower-cased by
     * getExtension. A name that stripExtension leaves unchanged, such as "notes" or ".hidden",
     * gets the counter at the end, as in "notes(1)".
     */
    public static File makeFile(String path, String file) {

        File outFile = new File(path, file);

        String storeFileName = stripExtension(file);
        String extension = getExtension(file);
        short count = 1;
        while (outFile.exists()) {
            String newfile = storeFileName + "(" + count + ")" + (storeFileName.equals(file) ? "" : "." + extension);
            outFile = new File(path, newfile);
            count++;
        }

        return outFile;
    }

    /**
     * Compares only the scheme-specific part against that of the contacts vCard content URI. The
     * scheme itself is not checked, and any longer path under that prefix matches.
     */
    public static boolean isContactUri(Uri uri) {
        return uri.getSchemeSpecificPart().startsWith(ContactsContract.Contacts.CONTENT_VCARD_URI.getSchemeSpecificPart());
    }

    /**
     * Returns an empty s unchanged and otherwise drops the final char; a null s throws.
     */
    public static String removeLastChar(String s) {
        if (s.length() == 0)
            return s;

        return s.substring(0, s.length() - 1);
    }


    /**
     * The ten digits appear twice and each letter case once, 72 characters in all; randomString
     * indexes into this table.
     */
    private static char[] numbersAndLetters = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * A single generator shared by every randomString call.
     */
    private static Random randGen = new Random();

    /**
     * Turns the gap between now and the given instant into a short label. Both instants are
     * formatted to whole seconds and parsed back, which drops their milliseconds. The gap is
     * absolute, so a future instant is labelled like a past one. Under 24 hours the label is whole
     * hours, else whole minutes, else "now": 90 minutes gives "1h ago". Days 1 to 29 give days,
     * then come month labels in 29-day steps (100 days gives "3Mth ago"), then "1 year ago" up to
     * 720 days.
     */
    public static String dayAgo(long milliSeconds) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        String givenDateAndTime = sdf.format(calendar.getTime());

        Date d1 = null;
        Date d2 = null;
        try {
            d1 = sdf.parse(currentDateandTime);
            d2 = sdf.parse(givenDateAndTime);
            long diff = Math.abs(d1.getTime() - d2.getTime());
            // 24*60*60*1000 is 86,400,000 and still fits in an int, so the constant does not
            // overflow before the long division.
            long diffDays = diff / (24 * 60 * 60 * 1000);
            long diffHours = diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
            long diffMinutes = diff % (60 * 60 * 1000) / (60 * 1000);
            long diffSeconds = diff % (60 * 1000) / 1000;
            long diffMiliSeconds = diff % (1000) / 1;
            String msg = "";

            if (diffDays == 0) {
                if (diffHours != 0) {
                    msg = String.valueOf(diffHours) + "h ago";
                    return msg;
                } else if (diffMinutes != 0) {
                    msg = String.valueOf(diffMinutes) + "m ago";
                    return msg;
                } else if (diffSeconds < (long) 0) {
                    return "0 s";
                } else {
                    return "now";
                }
            } else if (diffDays <= 29) {
                msg = String.valueOf(diffDays) + "d ago";
                return msg;
            } else if (diffDays > 29 && diffDays <= 58) {
                return "1Mth ago";
            } else if (diffDays > 58 && diffDays <= 87) {
                return "2Mth ago";
            } else if (diffDays > 87 && diffDays <= 116) {
                return "3Mth ago";
            } else if (diffDays > 116 && diffDays <= 145) {
                return "4Mth ago";
            } else if (diffDays > 145 && diffDays <= 174) {
                return "5Mth ago";
            } else if (diffDays > 174 && diffDays <= 203) {
                return "6Mth ago";
            } else if (diffDays > 203 && diffDays <= 232) {
                return "7Mth ago";
            } else if (diffDays > 232 && diffDays <= 261) {
                return "8Mth ago";
            } else if (diffDays > 261 && diffDays <= 290) {
                return "9Mth ago";
            } else if (diffDays > 290 && diffDays <= 319) {
                return "10Mth ago";
            } else if (diffDays > 319 && diffDays <= 348) {
                return "11Mth ago";
            } else if (diffDays > 348 && diffDays <= 360) {
                return "12Mth ago";
            } else if (diffDays > 360 && diffDays <= 720) {
                return "1 year ago";
            } else if (diffDays > 720) {
                // Past 720 days the label is the calendar date of the instant, month first, in the
                // device zone.
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(milliSeconds);
                return "" + sdf1.format(calendar1.getTime());
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only when parsing throws, because every diffDays value returns somewhere in the
        // chain above.
        return "now";
    }


    /**
     * Colours all of mainText with mainTextColor, then colours and bolds each case-insensitive
     * match of textToHighlight that starts the text or directly follows a space or newline;
     * matches inside a word are left alone. highlightColorID goes straight into
     * ForegroundColorSpan, so it must be a colour value. Example: "Hello hello" with "HE" styles
     * characters 0-1 and 6-7. Both strings must be non-empty, because setSpan rejects a
     * zero-length SPAN_EXCLUSIVE_EXCLUSIVE span.
     */
    public static SpannableStringBuilder highlightword(String mainText, String textToHighlight, int highlightColorID, int mainTextColor) {
        SpannableStringBuilder spanRange = new SpannableStringBuilder(mainText);

        spanRange.setSpan(new ForegroundColorSpan(mainTextColor), 0, mainText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Both strings are lowered with the same per-char rule, so indexes found in text are valid
        // in spanRange.
        String text = toLowerCaseSameLength(mainText);
        textToHighlight = toLowerCaseSameLength(textToHighlight);

        if (text.startsWith(textToHighlight)) {
            spanRange.setSpan(new ForegroundColorSpan(highlightColorID), 0, textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRange.setSpan(new StyleSpan(Typeface.BOLD), 0, textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // One pass finds matches after a space and the other after a newline. These spans are set
        // after the base colour span, so where they overlap their colour is applied last.
        setForgroundSpan(spanRange, text, textToHighlight, " " + textToHighlight, highlightColorID);
        setForgroundSpan(spanRange, text, textToHighlight, "\n" + textToHighlight, highlightColorID);

        return spanRange;
    }

    /**
     * Lower-cases char by char, so every index still fits the original text: a dotted capital I
     * gives one "i", not the two chars String.toLowerCase makes of it.
     */
    private static String toLowerCaseSameLength(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /**
     * The match starts one character after the space or newline that splitKey carries. That is why
     * each span begins at index + 1. A match at index 0 is a leading space or newline and is
     * styled here as well.
     */
    private static void setForgroundSpan(SpannableStringBuilder spanRange, String text, String textToHighlight, String splitKey, int highlightColorID) {
        int index = text.indexOf(splitKey);
        while (index >= 0) {
            spanRange.setSpan(new ForegroundColorSpan(highlightColorID), index + 1, index + 1 + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanRange.setSpan(new StyleSpan(Typeface.BOLD), index + 1, index + 1 + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the whole splitKey, so a match that overlaps the previous
            // one is skipped.
            index = text.indexOf(splitKey, index + splitKey.length());
        }


    }

    /**
     * Returns the absolute gap in whole 24-hour periods, not calendar days: 36 hours gives 1, and
     * two instants on consecutive dates an hour apart give 0. The short cast keeps only the low 16
     * bits, so gaps past 32767 days wrap.
     */
    public static short numberOfDays(long date1, long date2) {

        long daysDiff=0;
        if (date1>date2)
            daysDiff= date1 - date2;
        else
            daysDiff= date2 - date1;

        return (short) (daysDiff / (24 * 60 * 60 * 1000));
    }

    /**
     * Returns the absolute gap truncated to whole minutes: 119999 ms gives 1.
     */
    public static int numberOfminutes(long date1, long date2) {

        long daysDiff=0;
        if (date1>date2)
            daysDiff= date1 - date2;
        else
            daysDiff= date2 - date1;

        return (int) ((daysDiff/1000)/60);
    }

    /**
     * Returns the absolute gap truncated to whole seconds: 1999 ms gives 1.
     */
    public static long numberOfSeconds(long date1, long date2) {

        long daysDiff=0;
        if (date1>date2)
            daysDiff= date1 - date2;
        else
            daysDiff= date2 - date1;

        return (daysDiff/1000);
    }

    /**
     * Converts seconds to milliseconds. The 1000L literal makes the product a long, so a count
     * such as 3,000,000 seconds does not overflow int.
     */
    public static long timeInterval(int interval) {
        return interval * 1000L;
    }


    /**
     * Resolves the theme's windowBackground, following references, and returns it only when it
     * ends as a colour literal. A drawable or any other type falls back to white.
     */
    @SuppressLint({"NewApi", "Recycle", "ResourceType"})
    public static int getThemeBackgroundColor(Activity activity) {
        TypedValue ta = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, ta, true);

        if (ta.type >= TypedValue.TYPE_FIRST_COLOR_INT && ta.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return ta.data;
        }

        return Color.WHITE;
    }

    /**
     * The ripple colour comes from the state list, and the content layer is a plain fill of
     * normalColor. With no mask layer, the ripple is masked by that content.
     */
    public static RippleDrawable getPressedColorRippleDrawable(int normalColor, int pressedColor) {
        return new RippleDrawable(getPressedColorSelector(normalColor, pressedColor), getColorDrawableFromColor(normalColor), null);
    }

    /**
     * State specs are tried in order and the first match wins. The empty spec matches every state,
     * so it must stay last. Pressed, focused and activated all map to pressedColor.
     */
    private static ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
        return new ColorStateList(
                new int[][]
                        {
                                new int[]{android.R.attr.state_pressed}, // pressed
                                new int[]{android.R.attr.state_focused}, // focused
                                new int[]{android.R.attr.state_activated}, // activated
                                new int[]{}, // default
                        },
                new int[]
                        {
                                pressedColor,
                                pressedColor,
                                pressedColor,
                                normalColor
                        }
        );
    }

    private static ColorDrawable getColorDrawableFromColor(int color) {
        return new ColorDrawable(color);
    }

    /**
     * Settings.canDrawOverlays, available from API 23, tells whether this app may draw over other
     * apps.
     */
    public static boolean isDrawOnOtherApp(Activity activity) {

        boolean canDrawOverlays = Settings.canDrawOverlays(activity);
        if (!canDrawOverlays)
            return false;

        return true;
    }

    /**
     * Opens the system screen for this package's draw-over-apps permission. Nothing is returned,
     * so a grant is only seen by calling isDrawOnOtherApp again.
     */
    public static void openDrawer(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * From API 31 it asks AlarmManager whether exact alarms are allowed. Earlier levels have no
     * such check, so it returns true.
     */
    public static boolean canScheduleAlarm(Context context) {
        if (isAndroid12AndAbove()) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return am.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33, and below that level the method
     * returns true. It checks only the permission, not whether notifications are turned off in
     * settings.
     */
    public static boolean isNotificationPermissionEnabled(Context context) {
        if (isAndroid13AndAbove()) {
            // Android 13 and above
            return ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * Returns an id from View.generateViewId, which does not clash with ids generated by the build
     * tools.
     */
    public static int getViewId() {
        return View.generateViewId();
    }

    /**
     * From API 34 an export flag is passed, and RECEIVER_EXPORTED lets broadcasts from other apps
     * reach the receiver. Earlier levels use the two-argument call. Unregistering remains the
     * caller's job, on the same context.
     */
    public static void registerMyReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Util.isAndroid14AndAbove()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

    }

    /**
     * Reads the system haptic-feedback setting. A missing value counts as 0, so only an explicit 1
     * gives true.
     */
    public static boolean isVibrationEnabled(@NonNull Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }
}
