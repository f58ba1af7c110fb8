/*
 * Wraps an inflated label-with-icon layout so callers can place it and set its text, HTML text,
 * icon, id, click listener and visibility without touching the child views. Container-level calls
 * go to the RelativeLayout root, and text and image calls go to its two children.
 */
package com.privalia.outputdesklib.gui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalia.outputdesklib.R;

public class DeskLabelView {
    private RelativeLayout container = null;
    private TextView textview = null;
    private ImageView imageview = null;

    public DeskLabelView(LayoutInflater inflater) {
        container = (RelativeLayout) inflater.inflate(R.layout.layout_desk_labelwithicon, null);
        textview = (TextView) container.findViewById(R.id.layout_desk_labelwithicon_textview);
        imageview = (ImageView) container.findViewById(R.id.layout_desk_labelwithicon_imageview);
    }

    public RelativeLayout getLayout(){
        return container;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams params){
        container.setLayoutParams(params);
    }

    public void setId(int id) {
        container.setId(id);
    }

    public void setOnClickListener(View.OnClickListener listener){
        container.setOnClickListener(listener);
    }

    public void setMinimumHeight(short height){
        container.setMinimumHeight(height);
    }

    public void setText(String string){
        textview.setText(string);
    }

    /**
     * Html.fromHtml turns the markup into styled text, so tags such as bold render as formatting
     * instead of appearing literally.
     */
    public void setHtmlText(String string){
        textview.setText(Html.fromHtml(string));
    }

    public void setImage(int id){
        imageview.setImageResource(id);
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    /**
     * INVISIBLE and GONE both count as not visible; only VISIBLE returns true.
     */
    public boolean isVisible(){
        if(container.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

}
