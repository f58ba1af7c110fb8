package panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.popup.Popup;

import emotion.EmotionAdapter;
import privalia.outputmessenger.R;

/**
 * Popup grid of the emoticons the application offers (MyApplication.emotionUnicode). A tap
 * closes the popup and hands the emoticon's text to the listener as the item.
 */
public class EmotionPanel extends Popup implements AdapterView.OnItemClickListener {

    public EmotionPanel(Context context) {
        super(context);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) resources.getDimension(R.dimen.emoition_column_width_keyboard));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setBackgroundColor(ContextCompat.getColor(context, R.color.chathistorybgcolor));
        grid.setAdapter(new EmotionAdapter(context));
        grid.setOnItemClickListener(this);
        mWindow.setContentView(grid);
        mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mWindow.setHeight((int) resources.getDimension(R.dimen.keyboard_height));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mWindow.dismiss();
        if (popuplist_clicklistener != null)
            popuplist_clicklistener.onPopupItemClick(this, (short) position, (String) view.getTag());
    }
}
