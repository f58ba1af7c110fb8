package adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;

import database.DataBaseAdapter;

import general.GInfo;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Presence;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.GroupViewHolder;
import viewholder.UserViewHolder;

/**
 * The contact list: user groups (rows of the groups table) with their users as children. Each
 * group title shows "online/total". The offline users can form a group of their own (the
 * zzzzofflineusers row); then, as while searching or with offline users hidden, the real groups
 * list only their online users. A search (setConstraint + runQueryOnBackgroundThread) keeps the
 * groups and users whose name has a word starting with the text.
 * A child row carries its jabber id as the tag R.id.layout_child_name.
 */
public class UserListAdapter extends CursorTreeAdapter {

    public static final String OFFLINE_GROUP = "zzzzofflineusers";
    private static final short ONLINE = (short) Presence.Type.available.ordinal();
    private static final short OFFLINE = (short) Presence.Type.unavailable.ordinal();

    private final MyApplication app;
    private final DataBaseAdapter dbAdapter;
    private final LayoutInflater inflater;
    private final String txt_offline;
    private final int value50;
    private CharSequence constraint = "";
    private ExpandableListView listview = null;
    /** group name to {online, total} */
    private final HashMap<String, int[]> groupCounts = new HashMap<>();

    public UserListAdapter(Cursor cursor, Activity activity) {
        super(cursor, activity);
        app = (MyApplication) activity.getApplicationContext();
        dbAdapter = app.getDataBaseAdapter();
        inflater = LayoutInflater.from(activity);
        txt_offline = activity.getResources().getString(R.string.offline);
        value50 = (int) activity.getResources().getDimension(R.dimen.value_50);
        updateGroupCount();
    }

    public void setConstraint(CharSequence constraint) {
        this.constraint = constraint == null ? "" : constraint.toString();
    }

    /** The list this adapter feeds; its groups are kept expanded after each refresh. */
    public void setExpandableListView(ExpandableListView listview) {
        this.listview = listview;
    }

    /** Reloads the groups for the current settings and search text. */
    public void refresh() {
        updateGroupCount();
        refresh(runQueryOnBackgroundThread(constraint));
    }

    public void refresh(Cursor cursor) {
        changeCursor(cursor);
        if (listview != null) {
            for (int i = 0, n = getGroupCount(); i < n; i++) listview.expandGroup(i);
        }
    }

    /** Counts again the online and all users of every group, for the group titles. */
    public void updateGroupCount() {
        groupCounts.clear();
        int[] offline = new int[2];
        Cursor cursor = dbAdapter.getAllUsers(new String[]{"usergroup", "presencetype"});
        try {
            while (cursor.moveToNext()) {
                String group = cursor.getString(0);
                int[] counts = groupCounts.get(group);
                if (counts == null) groupCounts.put(group, counts = new int[2]);
                counts[1]++;
                if (cursor.getShort(1) == ONLINE) counts[0]++;
                else if (cursor.getShort(1) == OFFLINE) offline[1]++;
            }
        } finally {
            cursor.close();
        }
        groupCounts.put(OFFLINE_GROUP, offline);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (constraint != null && constraint.length() > 0) return dbAdapter.filter(constraint);
        return dbAdapter.showofflinegroup ? dbAdapter.getGroups(dbAdapter.showofflineuser) : dbAdapter.getAllGroupsFavouriteOrder();
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        String group = groupCursor.getString(groupCursor.getColumnIndexOrThrow("groupname"));
        boolean search = constraint.length() > 0;
        if (OFFLINE_GROUP.equals(group))
            return search ? dbAdapter.getUsers(OFFLINE, constraint) : dbAdapter.getUsers(OFFLINE);
        boolean onlineOnly = search || !dbAdapter.showofflineuser || dbAdapter.showofflinegroup;
        if (onlineOnly)
            return search ? dbAdapter.getUsers(group, ONLINE, constraint) : dbAdapter.getUsers(group, ONLINE);
        return dbAdapter.getUsersFromGroup(group);
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_group, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ((ViewHolder) view.getTag()).bindView(cursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_user, parent, false);
        view.setTag(new UserRow(view));
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        UserRow row = (UserRow) view.getTag();
        row.bindView(cursor);
        view.setTag(R.id.layout_child_name, row.user.jabberid);
    }

    /** A group row; info names the group and tells whether it is a favourite. */
    public class ViewHolder extends GroupViewHolder {
        public GInfo info = null;

        ViewHolder(View root) {
            super(root);
        }

        @Override
        public void bindView(Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("groupname"));
            int favourite = cursor.getColumnIndex("favourite");
            info = new GInfo(name, favourite != -1 && cursor.getShort(favourite) != 0);

            int[] counts = groupCounts.get(name);
            String title = OFFLINE_GROUP.equals(name) ? txt_offline : name;
            if (counts != null)
                title += OFFLINE_GROUP.equals(name) ? " (" + counts[1] + ")" : " (" + counts[0] + "/" + counts[1] + ")";
            txtview_title.setText(title);
        }
    }

    private class UserRow extends UserViewHolder {
        UserRow(View root) {
            super(root);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);
            txtview_name.setText(user.name);
            txtview_psnlmsg.setText(user.personalmsg);
            Bitmap avatar = app.getAvatar(user.userid);
            imgview_avatar.setImageBitmap(avatar);
            if (avatar != null) imgview_avatar.setScaleType(app.getScaleType(avatar.getHeight(), value50));
            imgview_status.setImageBitmap(user.getStatusBitmap());
            viewNid.setVisibility(View.GONE);
            viewLeave.setVisibility(View.GONE);
            imgViewTClient.setVisibility(user.tClient ? View.VISIBLE : View.GONE);
        }
    }
}
