/*
 * Shows each string in the application-wide emotionUnicode list as a centered, black, 25sp
 * TextView and stores that string as the view's tag. The list is taken from MyApplication when the
 * adapter is built and kept by reference, so each redraw shows whatever the shared list holds at
 * that time.
 */
package emotion;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class EmotionAdapter extends BaseAdapter {

    private short      padding;
    private Context    context;
    private ArrayList<String> emotionunicodes = null;

    public EmotionAdapter(Context context) {
        this.context = context;
        padding = (short) context.getResources().getDimension(R.dimen.emotion_padding);
        // The cast throws ClassCastException if the application object is not a MyApplication.
        emotionunicodes = ((MyApplication) context.getApplicationContext()).emotionUnicode;
    }

    @Override
    public int getCount() {
        // The size is read on every call, so changes to the shared list appear after
        // notifyDataSetChanged.
        return emotionunicodes.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not follow an entry when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only creates a view when none is recycled; a recycled view is cast to TextView.
        if (convertView == null)
            convertView = newTextView();
        String unicode = emotionunicodes.get(position);
        ((TextView) convertView).setText(unicode);
        // The tag holds the string so a click handler can read it from the clicked view.
        convertView.setTag(unicode);
        return convertView;
    }

    private ImageView newImageView() {
        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        imgView.setPadding(padding, padding, padding, padding);
        return imgView;
    }

    private TextView newTextView() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(25);
        view.setTextColor(Color.BLACK);
        return view;
    }
}
