/*
 * Hosts the scribble pad (Fragment_Doodle), locked to portrait, and supplies it with background
 * photos. A gallery pick or a camera shot is copied into an application temp file and sent to the
 * system crop action, and once the crop succeeds the cropped file is given to the fragment as its
 * canvas photo. canvasPhoto carries the target file from the moment the crop is launched until its
 * result arrives, so the copy must be made before the crop starts. Back needs two presses within
 * two seconds to exit.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityCallback;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;

import general.FileUtils;
import general.LocaleHelper;

import java.io.File;

public class Activity_Doodle extends BaseActivity implements ActivityCallback
{
    /**
     * Request codes for the three external steps; onActivityResult uses them to tell gallery,
     * camera and crop results apart.
     */
    protected static int GALLERY_REQUESTCODE = 5;
    protected static int CAMERA_REQUESTCODE = 6;
    protected static int CROPIMAGE_REQUESTCODE = 7;

    private MyApplication myApplication = null;
    private FragmentManager manager = null;
    private FragmentTransaction transaction = null;
    private Fragment_Doodle fragment_doodle = null;
    private Resources resources = null;
    /**
     * Temp file holding the photo being cropped. It is set before each crop launch and read when
     * the crop result arrives.
     */
    private File canvasPhoto = null;
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context is replaced by LocaleHelper.onAttach's result so resources resolve
        // through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        myApplication = (MyApplication)getApplication();
        manager = getSupportFragmentManager();
        resources = getResources();
        setContentView(R.layout.doodle);
        // On recreation the fragment restored under the "DOODLE" tag is reused, so no second copy
        // is added to the container.
        fragment_doodle = (Fragment_Doodle)manager.findFragmentByTag("DOODLE");
        if(fragment_doodle == null)
        {
            fragment_doodle = new Fragment_Doodle();
            transaction = manager.beginTransaction();
            transaction.add(R.id.doodle, fragment_doodle, "DOODLE");
            transaction.commit();
        }
    }

    private void cropImage(Uri uri)
    {
        // Unlike the File overload, this version crops from the given URI into a newly allocated
        // temp file, and the original is not written. Both request a square aspect, PNG output and
        // no returned bitmap, with the output size taken from two dimension resources truncated to
        // short.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri,"image/*");
        intent.putExtra("crop","true");
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        intent.putExtra("outputX",(short)resources.getDimension(R.dimen.value_96));
        intent.putExtra("outputY",(short)resources.getDimension(R.dimen.value_120));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("scale", "false");
        intent.putExtra("return-data",false);
        // The crop writes to this file through the output extra; the crop branch of
        // onActivityResult later reads it from canvasPhoto.
        canvasPhoto = myApplication.getTempPhotoFile();
        Context context = getBaseContext();
        Uri targetUri = myApplication.fileUri(canvasPhoto, context);
        // The camera package is granted read and write access explicitly, and the intent also
        // carries the grant flags for whichever app handles the crop.
        context.grantUriPermission("com.android.camera", targetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("output",targetUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CROPIMAGE_REQUESTCODE);
    }

    private void cropImage(File f)
    {
        Context context = getBaseContext();
        // Input and output are the same URI, so the crop overwrites the temp copy in place.
        // Callers therefore always pass a copy, never the user's original.
        Uri uri = myApplication.fileUri(f, context);
        context.grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri,"image/*");
        intent.putExtra("crop","true");
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        intent.putExtra("outputX",(short)resources.getDimension(R.dimen.value_96));
        intent.putExtra("outputY",(short)resources.getDimension(R.dimen.value_120));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("scale", "false");
        intent.putExtra("return-data",false);
        intent.putExtra("output",uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CROPIMAGE_REQUESTCODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GALLERY_REQUESTCODE)
        {
            if(resultCode == RESULT_OK)
            {
                if(data.getData() == null) {
                    ActivityUtil.showToastMessageAsCenter(this, this.getResources().getString(R.string.file_warning_msg2));
                    return;
                }
                FileUtils fileobject = FileUtils.getInstance();
                // The pick is copied into an app temp file first, so the crop never writes over
                // the original. Any failure in copying or starting the crop shows a warning and
                // no crop runs.
                File source = new File(fileobject.getRealPathFromURI(data.getData()));
                canvasPhoto = myApplication.getTempPhotoFile();
                try
                {
                    fileobject.copyFile(source, canvasPhoto);
                    // cropImage runs only after the copy succeeds; a copy failure jumps to the
                    // warning toast.
                    cropImage(canvasPhoto);
                }
                catch(Exception e){
                    ActivityUtil.showToastMessageAsCenter(this, this.getResources().getString(R.string.file_warning_msg2));
                }
            }
        }
        else if(requestCode == CROPIMAGE_REQUESTCODE)
        {
            if(resultCode == RESULT_OK)
                fragment_doodle.setCanvasPhoto(Uri.fromFile(canvasPhoto));
        }
        else if(requestCode == CAMERA_REQUESTCODE)
        {
            if(resultCode == RESULT_OK)
            {
                canvasPhoto = myApplication.getTempPhotoFile();
                try {
                    // The camera wrote to the fragment's own file; that file is copied into a
                    // fresh temp file before cropping, so the crop does not overwrite it.
                    FileUtils.getInstance().copyFile(fragment_doodle.getFile_camera(), canvasPhoto);
                    cropImage(canvasPhoto);
                }
                catch (Exception e){
                    ActivityUtil.showToastMessageAsCenter(this, this.getResources().getString(R.string.file_warning_msg2));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The base handling runs for every key; for keys other than back its answer is returned
        // unchanged.
        boolean handled = super.onKeyDown(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The first back press raises the flag and shows a hint, and a second press while the
            // flag is up is let through. For example, presses at 0s and 1.5s exit, but a press at
            // 2.5s only shows the hint again because the posted task has cleared the flag at 2s.
            if(doubleBackToExitPressedOnce)
                return true;
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, resources.getString(R.string.tap_back_again_to_exit_scribble_pad), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
            return false;
        }
        return handled;
    }

    @Override
    public void open(Intent intent)
    {
        startActivity(intent);
    }

    @Override
    public void open(Intent intent, int requestCode)
    {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void close()
    {
        finish();
    }
}
