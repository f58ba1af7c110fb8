package privalia.outputmessenger;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Seen by" of one message in a room: who has seen it and when. The list is asked from the server
 * (cmd 126, XmppClient.requestSeenUsers) when the dialog opens; the reply arrives as the
 * "MessageSeenUsers" broadcast with the message id and, under KEY_SEEN_USERS, the reply body: a
 * JSON array of {"UserId", "Name", "SeenDate"} with the date in GMT.
 */
public class MessageSeenFragment extends DialogFragment
{
    public static final String KEY_SEEN_USERS = "privalia.outputmessenger.seenusers";

    private static final String KEY_CHAT_ID = "privalia.outputmessenger.jabberid";
    private static final String KEY_MESSAGE_ID = "privalia.outputmessenger.messageid";
    private static final String KEY_MESSAGE_TIME = "privalia.outputmessenger.messageTime";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private MyApplication app = null;
    private String messageId = null;
    private final ArrayList<String[]> seenUsers = new ArrayList<>();
    private SeenAdapter adapter = null;
    private ProgressBar progressBar = null;
    private TextView txtViewInfo = null;
    private boolean received = false;

    public static void show(AppCompatActivity activity, String chatId, String messageId, long messageTime)
    {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CHAT_ID, chatId);
        bundle.putString(KEY_MESSAGE_ID, messageId);
        bundle.putLong(KEY_MESSAGE_TIME, messageTime);
        MessageSeenFragment fragment = new MessageSeenFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "OUM_TAG_MESSAGE_SEEN");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MyApplication) requireActivity().getApplication();
        messageId = requireArguments().getString(KEY_MESSAGE_ID);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Context context = requireActivity();
        FrameLayout layout = new FrameLayout(context);
        int padding = (int) getResources().getDimension(R.dimen.value_10);
        layout.setPadding(padding, padding, padding, padding);

        ListView listView = new ListView(context);
        adapter = new SeenAdapter();
        listView.setAdapter(adapter);
        layout.addView(listView, -1, -2);

        txtViewInfo = new TextView(context);
        txtViewInfo.setGravity(Gravity.CENTER);
        txtViewInfo.setVisibility(View.GONE);
        layout.addView(txtViewInfo, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        progressBar = new ProgressBar(context);
        layout.addView(progressBar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        return new AlertDialog.Builder(context)
                .setTitle("Seen by")
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter("MessageSeenUsers");
        app.registerMyReceiver(requireActivity(), receiver, filter);
        if(!received)
            request();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            requireActivity().unregisterReceiver(receiver);
        }
        catch(Exception ignored) {}
    }

    /**
     * The request blocks until the reply or the 20 s timeout, so it runs on its own thread. A
     * timeout broadcasts nothing; the dialog then says so.
     */
    private void request()
    {
        if(app.client == null || !app.client.isAuthenticated())
        {
            showInfo(getResources().getString(R.string.not_connected_to_server));
            return;
        }
        Bundle arguments = requireArguments();
        final String chatId = arguments.getString(KEY_CHAT_ID);
        final String syncDate = Util.LocalToGmt(new Date(arguments.getLong(KEY_MESSAGE_TIME)), DATE_FORMAT);
        progressBar.setVisibility(View.VISIBLE);
        new Thread()
        {
            @Override
            public void run()
            {
                app.client.requestSeenUsers(chatId, messageId, syncDate);
                progressBar.post(() -> {
                    if(!received && isAdded())
                        showInfo(getResources().getString(R.string.something_happened_please_try_again));
                });
            }
        }.start();
    }

    private void showInfo(String text)
    {
        progressBar.setVisibility(View.GONE);
        txtViewInfo.setText(text);
        txtViewInfo.setVisibility(View.VISIBLE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(messageId == null || !messageId.equals(intent.getStringExtra("privalia.outputmessenger.messageid")))
                return;
            received = true;
            progressBar.setVisibility(View.GONE);
            fill(intent.getStringExtra(KEY_SEEN_USERS));
        }
    };

    /** Rows of name and local seen time; a user the reply gives without a name is looked up. */
    private void fill(String body)
    {
        // The reply may come after the request thread already reported none.
        txtViewInfo.setVisibility(View.GONE);
        seenUsers.clear();
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        try
        {
            JSONArray array = new JSONArray(body == null || body.isEmpty() ? "[]" : body);
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject user = array.getJSONObject(i);
                String name = user.optString("Name", "");
                if(name.isEmpty())
                {
                    String found = dbAdapter.getNameFromUserid(user.optString("UserId", ""));
                    name = found == null ? user.optString("UserId", "") : found;
                }
                long seen = Util.millisFromString(user.optString("SeenDate", ""), DATE_FORMAT);
                seenUsers.add(new String[]{name, seen == 0 ? "" : app.getFormattedDate(seen)});
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        if(seenUsers.isEmpty())
            showInfo("Not seen yet");
    }

    /** One layout_message_seen row per user: the name, then a tick and the time. */
    private class SeenAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return seenUsers.size();
        }

        @Override
        public String[] getItem(int position)
        {
            return seenUsers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_seen, parent, false);
            String[] user = getItem(position);
            ((TextView) convertView.findViewById(R.id.layout_message_seen_tvSeen)).setText(user[0]);
            // As in the single-chat read receipt: the image span replaces the first space.
            SpannableStringBuilder time = new SpannableStringBuilder("  " + user[1]);
            Drawable drawable = ContextCompat.getDrawable(parent.getContext(), R.drawable.icon_recent_msg_displayed);
            if(drawable != null)
            {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                time.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            ((TextView) convertView.findViewById(R.id.layout_message_seen_tvTimeWithTick)).setText(time);
            return convertView;
        }
    }
}
