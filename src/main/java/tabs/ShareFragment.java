package tabs;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import to.ToAdapter;

/**
 * A page of the share screen: the users, or the rooms, to share the received files with. A tap
 * picks that chat: the host (ShareListener) takes its jabber id, opens the main screen and
 * closes. refresh(text) keeps the entries with a word starting with the text.
 */
public class ShareFragment extends Fragment {

    public static final int USERS = 0, ROOMS = 1;

    private int type = USERS;
    private ShareListener listener = null;
    private MyApplication app = null;
    private final ArrayList<String[]> all = new ArrayList<>();
    private final ArrayList<String[]> shown = new ArrayList<>();
    private BaseAdapter adapter = null;

    public static ShareFragment newInstance(int type) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        listener = (ShareListener) context;
        app = (MyApplication) context.getApplicationContext();
        type = requireArguments().getInt("type", USERS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = requireActivity();
        ListView listview = new ListView(activity);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public String[] getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = ToAdapter.newRow(activity);
                String[] item = getItem(position);
                ImageView icon = (ImageView) ((ViewGroup) convertView).getChildAt(0);
                Bitmap photo = type == USERS ? app.getBitmapFromMemCache(item[1]) : null;
                if (photo != null) icon.setImageBitmap(photo);
                else icon.setImageResource(type == USERS ? R.drawable.icon_man : R.drawable.icon_chatroom);
                ((TextView) ((ViewGroup) convertView).getChildAt(1)).setText(item[0]);
                return convertView;
            }
        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            listener.setJabberId(shown.get(position)[1]);
            listener.showMainActivity();
            listener.close();
        });
        refresh();
        return listview;
    }

    /** Loads all users or rooms again. */
    public void refresh() {
        if (app == null) return;
        all.clear();
        Cursor cursor = type == USERS
                ? app.getDataBaseAdapter().getAllUsers(new String[]{"name", "jabberid"}, "name")
                : app.getDataBaseAdapter().getAllRooms(new String[]{"name", "key"}, "name");
        try {
            while (cursor.moveToNext()) all.add(new String[]{cursor.getString(0), cursor.getString(1)});
        } finally {
            cursor.close();
        }
        refresh("");
    }

    /** Shows the entries whose name has a word starting with the text ("" shows all). */
    public void refresh(String text) {
        String key = text.toLowerCase(Locale.ROOT);
        shown.clear();
        for (String[] item : all) {
            String name = item[0] == null ? "" : item[0].toLowerCase(Locale.ROOT);
            if (key.isEmpty() || name.startsWith(key) || name.contains(" " + key)) shown.add(item);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
