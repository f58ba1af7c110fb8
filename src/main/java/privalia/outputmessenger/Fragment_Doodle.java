/*
 * Provides a scribble pad: a drawing layer over an optional background photo, a top bar with
 * accept, discard and undo, and a bottom bar for stroke width, background photo, colour and
 * eraser. onCreate prepares the clear-canvas confirmation, the menu strings and a "ForceClose"
 * receiver kept until onDestroy. onCreateView builds both bars before the drawing area, whose
 * layout rules use their ids. Accepting runs AsyncSave, which renders photo and strokes to a PNG,
 * returns its path as the activity result and closes through the ActivityCallback. Gallery and
 * camera intents go out through the callback, and setCanvasPhoto or removePhoto take the chosen
 * image back.
 */
package privalia.outputmessenger;

import FlowLayout.FlowView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import callbacks.ActivityCallback;

import com.privalia.srimaxutility.Util;

import dialogbox.MessageBox;

import doodle.BitmapFileLoader;
import doodle.ColorPicker;
import doodle.FingerPaint;
import doodle.StrokePopup;

import general.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import panel.IconView;
import panel.Navigationbar;
import com.privalia.srimaxutility.popup.Popup.OnPopupListClickListener;
import panel.ParentLayout;
import com.privalia.srimaxutility.popup.Popup;

public class Fragment_Doodle extends Fragment implements OnClickListener
{
    /**
     * View ids set on the bars and icons so RelativeLayout rules can place views relative to them;
     * ID_NAVBAR and ID_BOTTOMBAR bound the drawing area.
     */
    private final short ID_NAVBAR=1;

    private final short ID_ACCEPT=2;

    private final short ID_DISCARD=3;

    private final short ID_BOTTOMBAR=4;

    private final short ID_UNDO=5;

    /**
     * English defaults, replaced with string resources in onCreate before any dialog is built.
     */
    private String TAKE_PHOTO="Take a Photo";

    private String GALLERY="Photo Gallery";

    private String REMOVE_PHOTO="Remove Photo";

    private MyApplication app=null;

    private ActivityCallback callback=null;

    private Resources resources=null;

    private LayoutParams params=null;

    private Activity activity=null;

    private ParentLayout parentlayout=null;

    private Receiver receiver=null;

    private MessageBox msgbox=null;

    private int defaultColor;

    /**
     * Set once a background photo loads and cleared when it is removed; it decides whether the
     * photo dialog offers a third, remove entry.
     */
    private boolean enableRemove=false;

    /**
     * The file the camera is told to write to. It is kept between capturePhoto and setCanvasPhoto,
     * which deletes it once the image has loaded.
     */
    private File file_camera=null;

    /************************************* UI COMPONENTS ********************************/
    private Navigationbar navbar=null;

    private IconView icon_accept=null,icon_discard=null,icon_undo=null;

    private LinearLayout bottombar=null;

    private FrameLayout myDrawingLayout=null;

    private ImageView canvasPhoto=null;

    private FingerPaint drawview=null;

    private ColorPicker colorPicker=null;

    /************************************ CONSTRUCTOR FUNCTION ***********************/

    public Fragment_Doodle()
    {
    }

    /************************************ LIFECYCLE FUNCTIONS *************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity=getActivity();
        callback=(ActivityCallback)activity;
        app=(MyApplication)activity.getApplication();
        resources=getResources();

        msgbox=new MessageBox(activity);
        // Discarding asks first, and the OK button only clears the drawing; it does not close the
        // pad.
        msgbox.setMessage(MessageBox.messageboxString(resources.getString(R.string.clear_canvas)));
        msgbox.hideTitleView();
        msgbox.setCancelButton(resources.getString(R.string.cancel),null);
        msgbox.setOkbutton(resources.getString(R.string.clear),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which)
            {
                clearCanvas();
            }
        });

        receiver=new Receiver();
        IntentFilter intent=new IntentFilter();
        intent.addAction("ForceClose");
        // Registered in onCreate and unregistered in onDestroy, so a "ForceClose" broadcast closes
        // the pad for the fragment's whole life, not just while its view exists.
        Util.registerMyReceiver(activity,receiver,intent);

        // The same accent colour seeds both the colour swatch in the bottom bar and the initial
        // paint colour.
        defaultColor=resources.getColor(R.color.colorAccent);
        TAKE_PHOTO=resources.getString(R.string.take_photo);
        GALLERY=resources.getString(R.string.photos);
        REMOVE_PHOTO=resources.getString(R.string.remove_photo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        // The bars are built before the drawing area because its layout rules refer to their ids.
        parentlayout=new ParentLayout(activity);
        initNavigationbar();
        initBottombar();
        initDrawingView();
        return(parentlayout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }

    /************************************ MY OWN FUNCTION ****************************/

    private void closeScribblePad()
    {
        callback.close();
    }

    private void clearCanvas()
    {
        drawview.clearCanvas();
    }

    private void saveDoodle()
    {
        // Saving and closing continue in AsyncSave; this call returns at once.
        new AsyncSave().execute();
    }

    private void showStrokeSelectionPopup(View v)
    {
        StrokePopup pop=new StrokePopup(activity);
        // The popup starts at the current width, and each selection is applied straight to the
        // paint.
        pop.setProgress(drawview.getStrokeWidth());
        pop.show(v);
        pop.setStrokeSelectedListener(new StrokePopup.OnStrokeSelectedListener()
        {
            @Override
            public void onStrokeSelected(int progress)
            {
                drawview.setPaintStrokeWidth(progress);
            }
        });
    }

    private void showColorPicker(final View v)
    {
        // The picker is built once and reused. Its listener keeps the view from the first call,
        // which is the colour item, and repaints that swatch as well as the brush.
        if(colorPicker==null)
        {
            colorPicker=new ColorPicker(activity);
            colorPicker.setOnPopupListClickListener(new OnPopupListClickListener()
            {
                @Override
                public void onPopupItemClick(Popup parent,short itempos,String itemId)
                {
                    parent.dismiss();
                    FlowView item=(FlowView)v;
                    // The picker itself maps the popup position to a colour.
                    int color=colorPicker.pickedColor(itempos);
                    item.setImageBackgroundColor(color);
                    drawview.setPaintcolor(color);
                }
            });
        }
        colorPicker.showWithDelay(v,200);
    }

    private void toggerEraser(View v)
    {
        FlowView item=(FlowView)v;
        // The icon shows the state being switched to: the activated eraser icon when erasing turns
        // on, and the plain one when it turns off.
        boolean hueraser=drawview.isErase();
        if(hueraser)
            item.setImageResource(R.drawable.icon_doodle_eraser);
        else
            item.setImageResource(R.drawable.icon_doodle_eraser_activate);
        drawview.setErase(hueraser==false);
    }

    private void openGallery()
    {
        Intent i=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back through the host activity under GALLERY_REQUESTCODE.
        callback.open(i,Activity_Doodle.GALLERY_REQUESTCODE);
    }

    private void capturePhoto()
    {
        Intent camera=app.getCameraIntent();
        // With EXTRA_OUTPUT and write permission on the URI, the camera app writes the full image
        // into this file instead of returning a thumbnail.
        file_camera=new File(app.getPicturePath(),Media.getMediaName(Media.MediaType.IMAGE));
        Uri imagePath=app.fileUri(file_camera);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        camera.putExtra(MediaStore.EXTRA_OUTPUT,imagePath);
        callback.open(camera,Activity_Doodle.CAMERA_REQUESTCODE);
    }

    protected void setCanvasPhoto(Uri file)
    {
        try
        {
            // The bitmap is loaded at the image view's current size, so it relies on the view
            // having been laid out. On failure the error is printed, and the previous photo and
            // enableRemove stay as they were.
            Bitmap bmp=BitmapFileLoader.loadFromUri(file,canvasPhoto.getWidth(),canvasPhoto.getHeight());
            canvasPhoto.setImageBitmap(bmp);
            enableRemove=true;
            // Once its pixels are in memory, the camera file is deleted.
            if(file_camera!=null)
                file_camera.delete();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void removePhoto()
    {
        // Drops the background photo but leaves the strokes.
        canvasPhoto.setImageBitmap(null);
        enableRemove=false;
    }

    protected File getFile_camera()
    {
        return(file_camera);
    }

    /***************************************** LISTENER FUNCTIONS **********************************/
    @Override
    public void onClick(View v)
    {
        // Views are matched by identity against the three navigation bar icons; any other view is
        // ignored.
        if(icon_discard==v)
            msgbox.show();
        else if(icon_accept==v)
            saveDoodle();
        else if(icon_undo==v)
            drawview.undo();
    }

    /******************************************* UI COMPONENTS *************************************/

    private void initNavigationbar()
    {
        navbar=new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);
        navbar.setTitle("Scribble Pad");
        parentlayout.addView(navbar);

        params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // getDimension returns pixels, which are narrowed to short here and for the sizes below.
        params.leftMargin=(short)resources.getDimension(R.dimen.value_5);
        navbar.setTitleLayoutParams(params);

        short buttonwidth=(short)resources.getDimension(R.dimen.navigationbar_buttons_width);
        params=new LayoutParams(buttonwidth,LayoutParams.MATCH_PARENT);
        // The icons chain from the right edge: accept at the far right, discard to its left, and
        // undo to the left of discard.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        icon_accept=new IconView(activity,R.drawable.icon_accept);
        icon_accept.setLayoutParams(params);
        icon_accept.setId(ID_ACCEPT);
        icon_accept.setOnClickListener(this);
        navbar.addView(icon_accept);

        params=new LayoutParams(buttonwidth,LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.LEFT_OF,ID_ACCEPT);
        icon_discard=new IconView(activity,R.drawable.icon_discard_white);
        icon_discard.setLayoutParams(params);
        icon_discard.setId(ID_DISCARD);
        icon_discard.setOnClickListener(this);
        navbar.addView(icon_discard);

        params=new LayoutParams(buttonwidth,LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.LEFT_OF,ID_DISCARD);
        icon_undo=new IconView(activity,R.drawable.icon_doodle_undo);
        icon_undo.setLayoutParams(params);
        icon_undo.setId(ID_UNDO);
        icon_undo.setOnClickListener(this);
        navbar.addView(icon_undo);
    }

    private void initBottombar()
    {
        short heightOfBottombar=(short)resources.getDimension(R.dimen.value_50);
        params=new LayoutParams(LayoutParams.MATCH_PARENT,heightOfBottombar);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottombar=new LinearLayout(activity);
        bottombar.setLayoutParams(params);
        bottombar.setOrientation(LinearLayout.HORIZONTAL);
        bottombar.setId(ID_BOTTOMBAR);
        bottombar.setBackgroundColor(ContextCompat.getColor(activity,R.color.doodle_bottombar_bgcolor));
        parentlayout.addView(bottombar);

        // Each of the four items has width 0 and weight 0.3, so they split the bar equally in the
        // order brush, photo, colour, eraser.
        LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
        params1.weight=0.3f;
        FlowView item=new FlowView(activity);
        item.setLayoutParams(params1);
        item.setBackgroundResource(R.drawable.ripple_button_effect);
        item.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStrokeSelectionPopup(v);
            }
        });
        item.setImageResource(R.drawable.icon_doodle_brush);
        bottombar.addView(item);

        params1=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
        params1.weight=0.3f;
        item=new FlowView(activity);
        item.setLayoutParams(params1);
        item.setImageResource(R.drawable.icon_doodle_pic);
        item.setBackgroundResource(R.drawable.ripple_button_effect);
        item.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowAlertDialogWithListview();
            }
        });
        bottombar.addView(item);

        params1=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
        params1.weight=0.3f;
        item=new FlowView(activity);
        item.setLayoutParams(params1);
        item.setBackgroundResource(R.drawable.ripple_button_effect);
        item.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showColorPicker(v);
            }
        });
        // The colour item shows a square swatch instead of an icon, and showColorPicker later
        // repaints it with the picked colour.
        short size=(short)resources.getDimension(R.dimen.value_26);
        item.setImageViewSize(size,size);
        item.setImageBackgroundColor(defaultColor);
        bottombar.addView(item);

        params1=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
        params1.weight=0.3f;
        item=new FlowView(activity);
        item.setLayoutParams(params1);
        item.setImageResource(R.drawable.icon_doodle_eraser);
        item.setBackgroundResource(R.drawable.ripple_button_effect);
        item.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggerEraser(v);
            }
        });
        bottombar.addView(item);
    }

    private void initDrawingView()
    {
        // INIT MY DRAWING LAYOUT
        params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // The drawing area fills the space between the navigation bar and the bottom bar.
        params.addRule(RelativeLayout.BELOW,ID_NAVBAR);
        params.addRule(RelativeLayout.ABOVE,ID_BOTTOMBAR);
        myDrawingLayout=new FrameLayout(activity);
        myDrawingLayout.setLayoutParams(params);
        parentlayout.addView(myDrawingLayout);

        // INIT CANVAS PHOTO
        canvasPhoto=new ImageView(activity);
        canvasPhoto.setScaleType(ScaleType.FIT_CENTER);
        // Added first, so the photo lies under the drawing layer in the FrameLayout; FIT_CENTER
        // keeps its aspect ratio.
        myDrawingLayout.addView(canvasPhoto,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        // INIT DRAW VIEW
        drawview=new FingerPaint(activity);
        drawview.setLayoutParams(params);
        drawview.setPaintcolor(defaultColor);
        // Passing the size to addView replaces the layout params set just above, so the drawing
        // layer fills the frame like the photo.
        myDrawingLayout.addView(drawview,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void ShowAlertDialogWithListview()
    {
        List<String> items=new ArrayList<String>();
        items.add(GALLERY);
        items.add(TAKE_PHOTO);
        // The remove entry appears only when a photo is loaded, so position 2 in the switch below
        // can occur only then.
        if(enableRemove)
            items.add(REMOVE_PHOTO);
        CharSequence itemsArr[]=(CharSequence[])items.toArray(new String[items.size()]);
        AlertDialog.Builder builder=new AlertDialog.Builder(app.getMyDialogTheme(activity));
        builder.setTitle(resources.getString(R.string.select_canvas_photo));
        builder.setItems(itemsArr,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int pos)
            {
                switch(pos)
                {
                    case 0:
                        openGallery();
                        break;
                    case 1:
                        capturePhoto();
                        break;
                    case 2:
                        removePhoto();
                        break;
                }
            }
        });
        AlertDialog Dialog=builder.create();
        Dialog.show();
    }

    /*********************************************  INNER CLASSES *************************************/

    private class Receiver extends BroadcastReceiver
    {
        private String action=null;

        @Override
        public void onReceive(Context context,Intent intent)
        {
            action=intent.getAction();
            // Only the "ForceClose" action, the one registered in onCreate, closes the pad.
            if(action.equals("ForceClose"))
                closeScribblePad();
        }
    }

    private class AsyncSave extends AsyncTask<Object,Integer,Boolean>
    {
        private Bitmap doodle=null;

        private String fpath=null;

        private ProgressDialog progressDialog=null;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread. The frame's drawing cache captures the photo and the strokes
            // as one bitmap before the background work starts.
            progressDialog=ProgressDialog.show(activity,"","Processing . . .",true);
            myDrawingLayout.setDrawingCacheEnabled(true);
            doodle=myDrawingLayout.getDrawingCache();
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // The file is named by Media for the doodle type and placed in the app's doodle
            // folder.
            File f=new File(app.getDoodlePath(),Media.getMediaName(Media.MediaType.DOODLE));
            try
            {
                FileOutputStream fos=new FileOutputStream(f);
                try
                {
                    // PNG is lossless, so the quality value 90 has no effect.
                    doodle.compress(Bitmap.CompressFormat.PNG,90,fos);
                    fos.flush();
                }
                finally
                {
                    // Closed in finally so a failed compress still releases the stream before the
                    // exception is caught below.
                    fos.close();
                }
                fpath=f.getAbsolutePath();
                // The scan registers the new file with the media store, and its completion
                // callback does nothing.
                MediaScannerConnection.scanFile(app,new String[]{f.getAbsolutePath()},null,new MediaScannerConnection.OnScanCompletedListener()
                {
                    @Override
                    public void onScanCompleted(String path,Uri uri)
                    {
                    }
                });
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return(false);
            }
            // Reports success only when the file was written; a failed write returns false above.
            return(true);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The cache is released and the progress dialog dismissed whether or not the save
            // worked.
            myDrawingLayout.destroyDrawingCache();
            progressDialog.dismiss();
            if(result==true)
            {
                // The caller reads the saved path from the "privalia.outputmessenger.filepath"
                // extra.
                Intent i=new Intent("Doodle");
                i.putExtra("privalia.outputmessenger.filepath",fpath);
                activity.setResult(Activity.RESULT_OK,i);
            }
            // The pad closes in both cases; on failure no result is set here.
            callback.close();
        }
    }
}
