/*
 * A FrameLayout that stacks a zoomable image view under a centred progress spinner. The spinner
 * shows while there is no bitmap and hides once an image is set. setImageBitmap and
 * setImageResource both go through showProgresbar. showProgresbar records the last requested state
 * so that setProgressBarVisibility can apply it again later.
 */
package com.privalia.outputdesklib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.privalia.outputdesklib.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class DeskImageLoadingView extends FrameLayout{

    private ImageViewTouch touchImageView = null;
    private LayoutParams params = null;
    private ProgressBar progressBar = null;
    private boolean progressbarVisiblity = false;


    public DeskImageLoadingView(@NonNull Context context){

        super(context);

        // Inflated with a null root, so any layout params in the XML root are dropped; the size is
        // given explicitly when the view is added below.
        touchImageView = (ImageViewTouch)(LayoutInflater.from(context).inflate(R.layout.deskzoomimageview,null));
        touchImageView.setId(R.id.util_id_2);
        addView(touchImageView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        int progressBarSizeDP = (int)getResources().getDimension(R.dimen.value_util_26);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(context);
        progressBar.setId(R.id.util_id_3);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(false);
        // The spinner starts hidden and not animating, so nothing spins until showProgresbar(true)
        // is called.
        progressBar.setVisibility(View.INVISIBLE);
        addView(progressBar);
    }

    public void setImageBitmap(Bitmap bitmap){

        touchImageView.setImageBitmap(bitmap);
        // A null bitmap counts as still loading, so the spinner is shown instead of being hidden.
        if(bitmap!=null){
            showProgresbar(false);
        }else{
            showProgresbar(true);
        }
    }

    public void setImageResource(int resource) {
        showProgresbar(false);
        touchImageView.setImageResource(resource);
    }

    public void showProgresbar(boolean status){

        // Visibility and the indeterminate animation are switched together, so a hidden spinner
        // never keeps animating; the flag keeps the state for setProgressBarVisibility.
        int progressBad = status?VISIBLE:INVISIBLE;
        progressBar.setVisibility(progressBad);
        progressBar.setIndeterminate(status);
        progressbarVisiblity = status;
    }


    public void setImageTransitionName(String name){
        touchImageView.setTransitionName(name);
    }

    public void setProgressBarVisibility(){
        showProgresbar(progressbarVisiblity);
    }
}
