/*
 * Base activity that routes the results of file choosers, the camera, the gallery, the crop
 * screen, ringtone pickers, the scribble pad, the drive picker and the wallpaper picker into the
 * chat fragment, the profile avatar or the database. onActivityResult dispatches on the request
 * code. Attachments become local paths passed to fragment_chat.openPreview. Confirmed selections
 * are optionally compressed and saved on a background thread, then sent with app.sendfiles.
 * Profile photos are copied to a temp file, cropped, then applied by newAvatar. A layout listener,
 * attached once through attachKeyboardListeners and removed in onDestroy, broadcasts hide and show
 * requests for the bottom navigation bar as the soft keyboard opens and closes.
 */
package privalia.outputmessenger;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.FileUtil;

import compress.ImageCompress;

import general.FileType;
import general.FileUtils;
import general.IntentCode;
import general.Info;
import general.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

import preview.PreviewInfo;

import com.privalia.srimaxutility.ActivityUtil;

import xmpp.MyInfo;
import xmpp.OutputMessengerChatService;

public abstract class ParentActivity extends BaseActivity {

    /**
     * Dereferenced without null checks in the keyboard listener, result handling and orientation
     * changes, so a subclass must assign it before any of these run.
     */
    protected MyApplication app = null;
    protected FragmentManager manager = null;
    protected ChatFragment fragment_chat = null;
    protected OutputMessengerChatService chatservice = null;
    protected Fragment_UserInfo fragment_userinfo = null;
    /**
     * Shared by showUserInfo and showFragment; showUserInfo sets it back to null after committing,
     * while showFragment leaves the committed transaction in the field.
     */
    protected FragmentTransaction transaction = null;
    protected Intent intent_service = null;
    /**
     * Orientation from the previous configuration change; the starting value of -1 matches no
     * orientation, so the first landscape or portrait change always updates the chat background.
     */
    private int lastOrientation = -1;

    /**
     * Scratch list reused by the single-file and multi-file paths; each of them clears it before
     * filling it and handing it to the chat fragment.
     */
    private ArrayList<String> filepaths = new ArrayList<String>();
    /**
     * Name of the intermediate image in the profile crop flow; getTempFile creates it in the
     * picture directory and deleteTempFile removes it once newAvatar finishes.
     */
    private final String TEMP_PHOTO_FILE = "tempPhoto.png";
    private ViewGroup rootLayout;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Request code of the confirmation screen, whose path list is saved by
     * saveFileFromIntentWithPreview.
     */
    public static short REQUSTCODE_CONFIRMATION = 61;
    private boolean keyvisible = false;
    /**
     * Keeps attachKeyboardListeners from registering the listener twice, and tells onDestroy that
     * rootLayout was set and the listener needs removing.
     */
    private boolean keyboardListenersAttached = false;

    protected void showFragment(Fragment fragment, int containerId, boolean addtoBack) {
    }

    /**
     * The keyboard listener is built here but reads rootLayout and app only during layout passes,
     * which reach it only after attachKeyboardListeners has registered it.
     */
    public ParentActivity() {
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {


            // Last keyboard state that was broadcast, so that only transitions produce broadcasts.
            private boolean wasOpened;

            // Minimum gap in dp between the root view and the visible frame for the keyboard to
            // count as open.
            private final int DefaultKeyboardDP = 100;

            // Add the height of the button bar (48dp) to the threshold
            private final int EstimatedKeyboardDP = DefaultKeyboardDP + 48;

            // Reused on every layout pass so that no new Rect is allocated each time.
            private final Rect r = new Rect();

            @Override
            public void onGlobalLayout() {
                // Convert the dp to pixels.
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, rootLayout.getResources().getDisplayMetrics());

                // Conclude whether the keyboard is shown or not.
                rootLayout.getWindowVisibleDisplayFrame(r);
                // A visible frame shorter than the root view by at least the threshold means the
                // keyboard is open. For example, a 2000px root with a 1200px visible frame gives
                // 800px, above the 148dp threshold, which is 444px at density 3.
                int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // An unchanged state sends nothing, so repeated layout passes do not flood
                // receivers with broadcasts.
                if (isShown == wasOpened) {
                    return;
                }

                wasOpened = isShown;
                if (isShown) {
                    app.sendBroadcast(new Intent("HideBottomNavigationbar"));
                } else {
                    app.sendBroadcast(new Intent("ShowBottomNavigationbar"));
                }

            }
        };
    }

    /**
     * Shows a toast and asks for the bottom navigation bar to be hidden; keyboardHeight is not
     * read.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        Toast.makeText(this, "Keyboard show", Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent("HideBottomNavigationbar"));
    }

    protected void onHideKeyboard() {
        Toast.makeText(this, "Keyboard hide", Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent("ShowBottomNavigationbar"));
    }

    /**
     * Only the first call takes effect; later calls keep the first root layout and do not register
     * the listener again.
     */
    protected void attachKeyboardListeners(ViewGroup rootLayout) {
        if (keyboardListenersAttached) {
            return;
        }
        this.rootLayout = rootLayout;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;
    }

    /**
     * If the profile is already visible, it is refilled in place instead of pushing another back
     * stack entry. That path needs the "privalia.outputmessenger.jabberid" string in the bundle.
     */
    protected void showUserInfo(Bundle bundle, int containerId) {
        if (fragment_userinfo.isVisible()) {
            fragment_userinfo.fillData(bundle.getString("privalia.outputmessenger.jabberid"));
        } else {
            fragment_userinfo.setArguments(bundle);
            transaction = manager.beginTransaction();
            // Replaces whatever the container holds and tags the profile fragment "PROFILE" in the
            // fragment manager.
            transaction.replace(containerId, fragment_userinfo, "PROFILE");
            transaction.addToBackStack("View Info");
            transaction.commit();
            transaction = null;
        }
    }

    /**
     * Replaces the container's fragment; only when addtoBack is true can Back restore the previous
     * one.
     */
    protected void showFragment(Fragment fragment, boolean addtoBack, int containerId) {
        transaction = manager.beginTransaction();
        transaction.replace(containerId, fragment);
        if (addtoBack) {
            transaction.addToBackStack("Fragment");
        }
        transaction.commit();
    }

    /**
     * A path rejected by isValidPath leaves the list empty and opens no preview.
     */
    protected void openPreview(String filePath) {
        filepaths.clear();
        if (fragment_chat.isValidPath(filePath)) {
            filepaths.add(filePath);
            fragment_chat.openPreview(filepaths);
        }
    }


    @Override
    protected void onDestroy() {
        // The listener is removed after super.onDestroy so that the view tree no longer holds this
        // activity through the inner listener.
        super.onDestroy();
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * Branches are tested in order and the first matching request code wins; most act only on
     * RESULT_OK, and some also require a non-null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == app.fileChooserRequestCode()) {
            if (RESULT_OK == resultCode) {
                // A chooser that returns several files gives no data Uri and puts them in ClipData
                // instead.
                if (intent.getData() == null) {
                    extractAndSaveFilesFromIntent(intent);
                } else {//single file
                    Uri fileUri = intent.getData();
                    String tmp = app.getMimeTypeFromFileExtension(fileUri);
                    // An unknown MIME type becomes an empty string so that a random file name can
                    // still be generated.
                    if (tmp == null)
                        tmp = "";
                    FileUtils futil = FileUtils.getInstance();
                    // Copies the content Uri into a local file with a random name built from the
                    // MIME type and returns the local path.
                    String filepath = futil.parseFile(fileUri, futil.getRandomFileName(tmp));

                    try {
                        openPreview(filepath);
                    } catch (Exception e) {
                        // Any failure while opening the preview is reported as unsupported
                        // content.
                        ActivityUtil.showToast(this,getResources().getString(R.string.tranfer_content_not_supported));
                    }
                }
            }
        } else if (requestCode == app.mediaRequestCode()) {

            if (RESULT_OK == resultCode) {

                Uri media_uri = null;

                // Prefers the Uri returned by the capture app and falls back to the one the app
                // stored before launching capture when the intent or its data is null.
                if (intent != null) {
                    media_uri = intent.getData();
                    if (media_uri == null) {
                        media_uri = app.getMediaIUri();
                    }
                } else {
                    media_uri = app.getMediaIUri();
                }

                if (media_uri != null) {
                    // Registers the file with the media scanner so it appears in gallery apps.
                    MediaScannerConnection.scanFile(app, new String[]{media_uri.getPath()}, null, null);
                    try {
                        openPreview(app.getFileDetail(media_uri));
                    } catch (Exception e) {
                        // If resolving the path or opening the preview throws, the Uri is only
                        // copied locally and no preview is shown.
                        FileUtils.getInstance().parseFile(media_uri);
                    }
                } else {
                    Toast.makeText(this, "Capture Failed", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                String filepath = app.getTakePhotoPath();
                MediaScannerConnection.scanFile(app, new String[]{filepath}, null, null);
                openPreview(filepath);
            }
        } else if (REQUSTCODE_CONFIRMATION == requestCode) {
            if (resultCode == RESULT_OK) {
                saveFileFromIntentWithPreview(intent);
            }
        } else if (Fragment_UserInfo.CAMERA_CAPTURE == requestCode) {
            if (resultCode == RESULT_OK) {
                // Profile camera shot: copied into the fixed temp file, the original deleted, then
                // the crop screen writes into the profile photo file.
                File temp = new File(app.getTakePhotoPath());
                File saveFile = getTempFile();
                FileUtils futil = FileUtils.getInstance();
                try {
                    futil.copyFile(temp, saveFile);
                    temp.delete();
                    cropImage(saveFile, futil.profilePhoto());
                } catch (IOException ex) {
                    ex.printStackTrace();
                    showMessage("Failed! Please try again");
                }

            }
        } else if (Fragment_UserInfo.GALLERY == requestCode) {
            if (resultCode == RESULT_OK) {

                try {
                    FileUtils futil = FileUtils.getInstance();
                    // The gallery Uri must resolve to a real file path; a null path shows a
                    // warning instead of starting a crop.
                    String filepath = futil.getRealPathFromURI(intent.getData());
                    if (filepath != null) {
                        File temp = new File(filepath);
                        File saveFile = getTempFile();
                        futil.copyFile(temp, saveFile);
                        cropImage(saveFile, futil.profilePhoto());
                    } else
                        com.privalia.srimaxutility.ActivityUtil.showToastMessageAsCenter(this,getResources().getString(R.string.file_warning_msg2));
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("Failed! Please try again");
                }
            }
        } else if (requestCode == Fragment_UserInfo.CROPED_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The crop screen has written the profile photo file, which newAvatar now decodes
                // and applies.
                newAvatar();
            }
        } else if (Fragment_RTSetting.REQUESTCODE_CHAT == requestCode) {
            if (resultCode == RESULT_OK) {
                // The picked ringtone Uri is stored for one-to-one chats; the ringtone picker
                // returns null here when silent is chosen.
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                app.getDataBaseAdapter().update_chaturi(uri);
            }
        } else if (Fragment_RTSetting.REQUESTCODE_GCHAT == requestCode) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                app.getDataBaseAdapter().update_gchaturi(uri);
            }
        } else if (requestCode == app.scribblepadRequestCode()) {
            if (RESULT_OK == resultCode) {

                // The scribble pad returns one path, which is wrapped in a one-item list under the
                // same key so that saveFileFromIntent can read it like a multi-file result.
                String temp = intent.getStringExtra("privalia.outputmessenger.filepath");
                ArrayList<String> filepaths = new ArrayList<>();
                filepaths.add(temp);
                intent = new Intent();
                intent.putStringArrayListExtra("privalia.outputmessenger.filepath", filepaths);
                saveFileFromIntent(intent);

            }
        } else if (ImagePicker.shouldHandle(requestCode, resultCode, intent)) {
            List<Image> images = ImagePicker.getImages(intent);
            ArrayList<String> imageFilepaths = new ArrayList<>();
            for (Image image : images) {
                imageFilepaths.add(image.getPath());
            }
            fragment_chat.openPreview(imageFilepaths);
        }else if (requestCode==IntentCode.REQUEST_CODE_WALLPAPER_PICKER){
            if(RESULT_OK==resultCode && intent!=null){
                FileUtils futil = FileUtils.getInstance();
                // The wallpaper screen opens only for a picked image that resolves to a real file
                // path.
                String realPath = futil.getRealPathFromURI(intent.getData());
                if (realPath != null) {
                    File temp = new File(realPath);
                    Activity_WallPaper.start(this,temp.getAbsolutePath());
                } else
                    ActivityUtil.showToastMessageAsCenter(this,getResources().getString(R.string.file_warning_msg2));
            }
        }else if (requestCode == IntentCode.REQUEST_CODE_PICKER_DRIVE){
            if(RESULT_OK==resultCode && intent!=null){
                // The drive picker returns a name, a path and a modified date as string extras,
                // which are passed unchanged to the chat fragment.
                fragment_chat.shareDriveFile(intent.getStringExtra("com.privalia.outputdrive.driveFileName"),intent.getStringExtra("com.privalia.outputdrive.drivePath"),intent.getStringExtra("com.privalia.outputdrive.modifiedDate"));
            }
        }else if (requestCode == IntentCode.REQUEST_CODE_PICKER_RECEIVED_FILE){
            if(RESULT_OK==resultCode && intent!=null){
                ArrayList<String> imageFilepaths = new ArrayList<>();
                imageFilepaths.add(intent.getStringExtra("privalia.outputmessenger.filepath"));
                fragment_chat.openPreview(imageFilepaths);
            }
        }else if (requestCode == 3010){
            if(RESULT_OK==resultCode && intent!=null){
                extractMultipleFile(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // The background is updated only when the orientation actually changes; on tablets a
        // landscape switch is applied 200 ms later.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE && newOrientation != lastOrientation) {
            if (app.isTablet) {
                // Created on the UI thread, where configuration callbacks run, so the delayed
                // update also runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        updateChatBackground(newOrientation);
                    }
                }, 200);
            } else {
                updateChatBackground(newOrientation);
            }
        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT && newOrientation != lastOrientation)
            updateChatBackground(newOrientation);

        // Recorded on every call, including when nothing was updated.
        lastOrientation = newOrientation;
    }

    private void updateChatBackground(int newOrientation) {
        if (fragment_chat != null)
            fragment_chat.updateChatBackground(newOrientation);
    }

    /**
     * Creates the file if it is absent and leaves an existing one untouched; a creation failure is
     * only logged and the File is returned anyway.
     */
    private File getTempFile() {
        File file = new File(app.getPicturePath(), TEMP_PHOTO_FILE);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    private void deleteTempFile() {
        File file = new File(app.getPicturePath(), TEMP_PHOTO_FILE);
        if (file.exists())
            file.delete();
    }

    /**
     * Builds a square 1:1 crop request of CROPSIZE by CROPSIZE in PNG that writes to the temp file
     * rather than returning bitmap data.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", MyApplication.CROPSIZE);
        intent.putExtra("outputY", MyApplication.CROPSIZE);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);

        intent.putExtra("output", Uri.fromFile(getTempFile()));
        startActivityForResult(intent, Fragment_UserInfo.CROPED_IMAGE);
    }

    /**
     * Crops in place, with the same Uri as input and output; access is granted to the camera
     * package and, through the intent flags, to whichever app handles the crop.
     */
    private void cropImage(File file) {
        Uri uri = app.fileUri(file, this);


        grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intent = new Intent("com.android.camera.action.CROP");


        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", MyApplication.CROPSIZE);
        intent.putExtra("outputY", MyApplication.CROPSIZE);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);

        intent.putExtra("output", uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, Fragment_UserInfo.CROPED_IMAGE);
    }

    /**
     * Crops temp into file. The intent flags cover only the data Uri and not the output Uri passed
     * as an extra, so write access to the output is granted explicitly to every activity that can
     * handle the crop intent.
     */
    private void cropImage(File temp, File file) {
        Uri tempUri = app.fileUri(temp, this);
        Uri uri = app.fileUri(file, this);
        grantUriPermission("com.android.camera", tempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(tempUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", MyApplication.CROPSIZE);
        intent.putExtra("outputY", MyApplication.CROPSIZE);


        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("return-data", false);


        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList)
            grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra("output", uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, Fragment_UserInfo.CROPED_IMAGE);
    }

    /**
     * Any failure in decoding, caching or deleting shows a retry dialog.
     */
    private void newAvatar() {
        try {
            FileUtils futil = FileUtils.getInstance();
            File profileFile = futil.profilePhoto();
            int scale = 1;


            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the image dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(
                    new File(profileFile.getAbsolutePath()))) {
                BitmapFactory.decodeStream(in, null, o);
            }

            final int REQUIRED_SIZE = MyApplication.CROPSIZE;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;

            // Doubles scale while halving once more would keep both sides at least CROPSIZE. With
            // a CROPSIZE of 200, a 1000 by 800 image gives scale 2, then 4 (250 and 200), then
            // stops because 125 is below 200. A failed bounds decode reports -1 sizes, so scale
            // stays 1.
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            Bitmap bitmap;
            try (FileInputStream in = new FileInputStream(
                    new File(profileFile.getAbsolutePath()))) {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }
            // Both target sizes are CROPSIZE, so the order of getResizedBitmap's height and width
            // parameters does not matter here.
            bitmap = getResizedBitmap(bitmap, MyApplication.CROPSIZE, MyApplication.CROPSIZE);
            // Cached under the name part of the user's own jabber id, as returned by
            // StringUtils.parseName, overwriting any entry already there.
            app.forceAddToMemoryCache(StringUtils.parseName(app.getDataBaseAdapter().myjabberid), bitmap);
            MyInfo.setAvatar(bitmap);
            // One Intent object is reused; each sendBroadcast goes out with the action set just
            // before it, so the three actions are sent in this order.
            Intent intent = new Intent();
            intent.setAction("UserInfo_photo");
            sendBroadcast(intent);
            intent.setAction("MyPHOTO");
            sendBroadcast(intent);
            intent.setAction("AvatarChanged");
            sendBroadcast(intent);
            profileFile.delete();
            deleteTempFile();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Failed! Please try again");
        }

    }

    /**
     * Scales to exactly newWidth by newHeight and ignores the aspect ratio; a 250 by 200 bitmap
     * going to 200 by 200 uses factors 0.8 and 1.0, with filtering on.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // RECREATE THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }


    /**
     * Copies each ClipData item into a local file named from its MIME type, keeps the paths
     * accepted by isValidPath, and opens a single preview for all of them; it is reached only when
     * the chooser returned no data Uri.
     */
    private void extractAndSaveFilesFromIntent(final Intent intent) {
        // For multiple file
        ClipData clip = intent.getClipData();
        filepaths.clear();

        Uri uri;
        String tmp;
        short i = 0;


        FileUtils futil = FileUtils.getInstance();

        while (i < clip.getItemCount()) {

            uri = clip.getItemAt(i).getUri();
            tmp = app.getMimeTypeFromFileExtension(uri);
            if (tmp == null) {
                tmp = "";
            }
            String filepath=futil.parseFile(uri, futil.getRandomFileName(tmp));
            if(fragment_chat.isValidPath(filepath)){
                filepaths.add(filepath);
            }

            ++i;
        }

        fragment_chat.openPreview(filepaths,true);


    }

    private void extractMultipleFile(Intent intent){
        ClipData clip = intent.getClipData();
        filepaths.clear();
        Uri uri;
        String filename;
        short i = 0;
        // Without ClipData the count is 1 and the intent's data Uri is used; paths come from
        // app.getFileDetail rather than from a local copy.
        int count = clip != null ? clip.getItemCount() : 1;

        while (i < count) {

            uri = clip != null ? clip.getItemAt(i).getUri() : intent.getData();
            filename = app.getFileDetail(uri);
            if(fragment_chat.isValidPath(filename)){
                filepaths.add(filename);
            }
            ++i;
        }
        fragment_chat.openPreview(filepaths,true);
    }

    /**
     * Reads display names of the picked items through FileUtil.queryName; a name is logged only in
     * the single-Uri case, and nothing is stored or returned.
     */
    private void extractMultipleFileFromLatestPicker(Intent intent){
         // For multiple file
        ClipData clip = intent.getClipData();

        Uri uri;
        String filename;

        if(clip!=null){
            short i = 0;
            while (i < clip.getItemCount()) {
                 uri = clip.getItemAt(i).getUri();
                 filename = FileUtil.queryName(getContentResolver(),uri);
                 ++i;
            }
        }else{
            uri = intent.getData();
            filename = FileUtil.queryName(getContentResolver(),uri);
            Log.v("ParentActivity","File Name: "+filename);
        }

    }

   private void saveFileFromIntent(final Intent intent) {
        // Works off the UI thread. Each path is compressed first when the compress setting is on
        // and the extension is JPG or PNG, then recorded with saveFileInfo; sendfiles runs once,
        // after every path has been recorded.
        new Thread() {
            @Override
            public void run() {
                ImageCompress compress = new ImageCompress(app);
                ArrayList<String> filepaths = intent.getStringArrayListExtra("privalia.outputmessenger.filepath");
                boolean toCompress = app.getDataBaseAdapter().compress;
                String extension;
                for (String filepath : filepaths) {
                    extension = Media.getExtension(filepath);
                    if (toCompress && (FileType.isJpg(extension) || FileType.isPng(extension))) {
                        // compressImage returns the path to save, which replaces the original path
                        // for this file.
                        filepath = compress.compressImage(filepath, extension);
                    }
                    fragment_chat.saveFileInfo(filepath);

                }

                app.sendfiles();
            }
        }.start();
    }


   private void showMessage(final String alertMessage) {
        com.privalia.srimaxutility.ActivityUtil.showDialog(this, alertMessage, getResources().getString(R.string.info), getResources().getString(R.string.ok));
    }

    /**
     * Same flow as saveFileFromIntent, but each path is wrapped in a PreviewInfo, which is what
     * saveFileInfo receives.
     */
    private void saveFileFromIntentWithPreview(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                ImageCompress compress = new ImageCompress(app);
                ArrayList<String> filepaths = intent.getStringArrayListExtra("privalia.outputmessenger.filepath");
                boolean toCompress = app.getDataBaseAdapter().compress;
                for (String filepath : filepaths) {
                    PreviewInfo previewInfo = new PreviewInfo(filepath);
                    String extension = Media.getExtension(previewInfo.filepath);
                    if (toCompress && (FileType.isJpg(extension) || FileType.isPng(extension))) {
                        previewInfo.filepath = compress.compressImage(previewInfo.filepath, extension);
                    }
                    fragment_chat.saveFileInfo(previewInfo);

                }

                app.sendfiles();
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Directories are set up only when the app permission request returns at least two results
        // and the second one was granted.
        if (requestCode == Info.REQUEST_CODE_APPPERMISSION && grantResults.length >= 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            app.initializeDirectories();
        }
    }
}
