/*
 * A RelativeLayout with a centred spinner and a text label below it, both built in code by
 * initialize so that every constructor creates the same children. showLoadingProgress shows the
 * spinner and clears the label; showInfo hides the spinner and shows a message in its place.
 */
package com.privalia.outputdesklib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputdesklib.R;

public class LoadingView extends RelativeLayout{

    private ProgressBar progressBar = null;
    private TextView textView = null;

    public LoadingView(Context context) {
        super(context);
        initialize(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(Context context){

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        progressBar = new ProgressBar(context);
        // This id must be set, because the label's BELOW rule points at it to sit under the
        // spinner.
        progressBar.setId(R.id.util_id_2);
        progressBar.setLayoutParams(params);
        addView(progressBar);


        // A new params object is needed, because reusing the first one would carry
        // CENTER_IN_PARENT over to the label.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(BELOW,R.id.util_id_2);

        textView = new TextView(context);
        textView.setId(R.id.util_id_3);
        textView.setLayoutParams(params);
        textView.setTextColor(ContextCompat.getColor(context,R.color.util_textReadableColor));
        textView.setText("Waiting . . .");
        addView(textView);
    }

    public void showLoadingProgress(){
        progressBar.setVisibility(VISIBLE);
        setProgressText("");
    }

    public void setProgressText(String text){
        textView.setText(text);
    }

    public void showInfo(String text){
        // INVISIBLE rather than GONE keeps the spinner's space, so the label stays where it was.
        progressBar.setVisibility(INVISIBLE);
        setProgressText(text);
    }
}
