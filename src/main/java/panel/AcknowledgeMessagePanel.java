package panel;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.popup.Popup;

import adapters.AcknowledgeMessageAdapter;
import chats.Chat;
import privalia.outputmessenger.R;

/**
 * Popup over a chat listing the messages of that chat that ask for acknowledgement; each row
 * has a button that sends the acknowledgement (AcknowledgeMessageAdapter). The chat screen feeds
 * it the current rows with refresh and closes it when none remain.
 */
public class AcknowledgeMessagePanel extends Popup {

    private final AcknowledgeMessageAdapter adapter;

    public AcknowledgeMessagePanel(Activity activity, Chat chat) {
        super(activity);
        int padding = (int) resources.getDimension(R.dimen.value_10);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setText("Acknowledge messages");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        title.setPadding(padding, padding, padding, padding);
        root.addView(title);

        adapter = new AcknowledgeMessageAdapter(activity, null);
        adapter.setChat(chat);
        ListView listview = new ListView(activity);
        listview.setAdapter(adapter);
        root.addView(listview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mWindow.setContentView(root);
        mWindow.setWidth((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f));
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Shows the given message rows (message, time, messageid columns); the old cursor is closed. */
    public void refresh(Cursor messages) {
        adapter.changeCursor(messages);
    }
}
