/*
 * Drives a global search list with three fixed sections (users, rooms, messages). Each section's
 * children are fetched from the database for the current search text. refresh() builds a small
 * in-memory group cursor whose _id values 1 to 3 pick the query in getChildrenCursor. newChildView
 * decides which row layout and holder to use by inspecting the child cursor's columns. Each holder
 * is stored as its view's tag and binds the row, highlighting the search text. Callers set the
 * search string first and then call refresh(); the constructor passes a null cursor, so nothing
 * shows until refresh runs.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import chats.GroupChat;

import database.DataBaseAdapter;

import general.UserFormatUtils;
import general.Util;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.GroupViewHolder;
import viewholder.RoomViewHolder;
import viewholder.SearchMessageHolder;
import viewholder.UserViewHolder;
import viewholder.ViewHolder;

import xmpp.RoomAvatar;

/**
 * Global Search Adapter
 */
public class SearchAdapter extends CursorTreeAdapter {

    private MatrixCursor cursor_group = null;
    private LayoutInflater inflater = null;
    private DataBaseAdapter dbAdapter = null;
    private String searchString = "";
    private UserFormatUtils userFormatUtils = null;
    private MyApplication myApplication = null;
    private RoomAvatar roomAvatar = null;
    private int color_message = 0;
    private String txt_groupchat = null, txt_users = null, txt_messages = null, txt_rooms = null, txt_announcement = null;
    private int txtReadableColor = 0;
    private int value50 = 0;
    private Bitmap bmpLeaveToday = null, bmpLeaveTomorrow = null;

    /**
     * Global Search Adapter
     *
     * @param context context
     */
    public SearchAdapter(Context context) {
        // No group cursor exists yet; refresh() supplies one.
        super(null, context);
        myApplication = (MyApplication) context.getApplicationContext();
        inflater = LayoutInflater.from(context);
        dbAdapter = myApplication.getDataBaseAdapter();
        userFormatUtils = UserFormatUtils.getInstance(context);
        roomAvatar = RoomAvatar.getSharedInstance();
        // This is the colour for message text outside the highlighted match.
        color_message = ContextCompat.getColor(context, android.R.color.tertiary_text_light);

        Resources resources = context.getResources();
        txt_groupchat = resources.getString(R.string.groupchat);
        txt_users = resources.getString(R.string.users);
        txt_messages = resources.getString(R.string.messages);
        txt_rooms = resources.getString(R.string.rooms);
        txt_announcement = resources.getString(R.string.announcement);
        txtReadableColor = ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_textReadableColor);
        value50 = (int) resources.getDimension(R.dimen.value_50);
        // Both leave icons are decoded once here and shared by every user row, instead of being
        // decoded per bind.
        bmpLeaveToday = BitmapFactory.decodeResource(resources, R.drawable.icon_user_leave_today);
        bmpLeaveTomorrow = BitmapFactory.decodeResource(resources, R.drawable.icon_user_leave_tomorrow);
    }

    private void initiateGroupCursor() {

        // Any previous group cursor is closed before a new one replaces it.
        if (cursor_group != null) {
            cursor_group.close();
        }

        // Column 0 (_id) is read by getChildrenCursor to pick the query, and column 1 (usergroup)
        // is the section title shown by SectionHolder.
        String[] columns = {"_id", "usergroup"};
        cursor_group = new MatrixCursor(columns);

        MatrixCursor.RowBuilder builder = cursor_group.newRow();
        builder.add("_id", 1);
        builder.add("usergroup", txt_users);

        builder = cursor_group.newRow();
        builder.add("_id", 2);
        builder.add("usergroup", txt_rooms);

        builder = cursor_group.newRow();
        builder.add("_id", 3);
        builder.add("usergroup", txt_messages);
    }

    //Refresh main cursor
    public void refresh() {
        initiateGroupCursor();
        changeCursor(cursor_group);
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String getSearchString() {
        return this.searchString;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        // With an empty search, every section gets a null child cursor and so shows no children.
        if (searchString.isEmpty()) return null;

        Cursor cur = null;
        //Quotes are doubled so the search text stays inside the SQL string literal.
        String escaped = searchString.replace("'", "''");
        // start_key matches names that begin with the text, and word_key matches any later word
        // that follows a space. For "an", they match "Anna" and "John Anders".
        String start_key = "'" + escaped + "%'";
        String word_key = "'% " + escaped + "%'";
        String query = "";

        // The group's _id decides the query: 1 for users, 2 for rooms, 3 for messages.
        switch (groupCursor.getInt(0)) {
            case 1:
                query = "name like " + start_key +
                        " or name like " + word_key;
                cur = dbAdapter.getUsers(query, null);
                break;
            case 2:
                query = "name like " + start_key +
                        " or name like " + word_key;
                cur = dbAdapter.getQueryRoom(query);
                break;
            case 3:
                // Messages use bound arguments instead of the quoted literal, so no quote doubling
                // is done here. The three patterns match text at the start of a message, after a
                // space, or at the start of a new line.
                String start = searchString + "%";
                String word = "% " + searchString + "%";
                String line = "%\n" + searchString + "%";
                // Deleted messages are left out, and results come newest first.
                String condition = "deleted = 0" + " and (" +
                        "message like ? or " +
                        "message like ? or " +
                        "message like ?)";
                cur = dbAdapter.getMessages(null, condition, new String[]{start, word, line}, "time desc");
                break;
        }

        return cur;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.layout_group, viewGroup, false);
        v.setTag(new SectionHolder(v));
        return v;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean b) {
        ((ViewHolder) view.getTag()).bindView(cursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
        View v = null;
        // The row type is inferred from the cursor's shape. More than 20 columns means the
        // messages query; otherwise a second column named "name" means rooms, and anything else
        // means users. This relies on the column layouts the database queries return.
        if (cursor.getColumnCount() > 20) {
            v = inflater.inflate(R.layout.layout_searchmessage, viewGroup, false);
            v.setTag(new MessageHolder(v));
        } else {
            String[] colName = cursor.getColumnNames();
            //Room.
            if (colName[1].equals("name")) {
                v = inflater.inflate(R.layout.layout_child, viewGroup, false);
                v.setTag(new RoomHolder(v));
            } else {
                v = inflater.inflate(R.layout.layout_user, viewGroup, false);
                v.setTag(new SearchUserViewHolder(v));
            }
        }
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean b) {
        // An exception in a row's bind is printed and that row is hidden, so it cannot crash
        // the list or show a recycled row's content.
        try {
            // Visibility is reset first, because a recycled view may have been hidden after an
            // earlier failed bind.
            view.setVisibility(View.VISIBLE);
            ((ViewHolder) view.getTag()).bindView(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // The child type is the group position, 0 to 2, which follows the fixed users, rooms,
        // messages order. A recycled view therefore always comes from the same section and has the
        // matching holder.
        return groupPosition;
    }

    @Override
    public int getChildTypeCount() {
        // This must equal the number of distinct values getChildType can return.
        return 3;
    }

    private class SectionHolder extends GroupViewHolder {

        public SectionHolder(View v) {
            super(v);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);
            // Column 1 is the usergroup label set in initiateGroupCursor.
            txtview_title.setText(cursor.getString(1));
        }
    }

    private class MessageHolder extends SearchMessageHolder {

        private String display_message = null;
        private String display_title = null;

        public MessageHolder(View v) {
            super(v);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);

            display_message = message.message;
            // Messages over 100 characters are cut to their first 99 characters; a 150-character
            // message shows 99, and one of exactly 100 is kept whole.
            if (display_message.length() > 100) {
                display_message = message.message.substring(0, 99);
            }

            switch (message.chatType) {
                case SINGLE_CHAT:
                    display_title = message.title;
                    break;
                case ANNOUNCEMENT:
                    // Announcements without a title fall back to the generic announcement label.
                    display_title = message.title != null ? message.title : txt_announcement;
                    break;
                case GROUP_CHAT:
                    display_title = txt_groupchat;
                    break;
                case ROOM:
                    // For rooms, the title is the room's name, or empty if the room is unknown.
                    // The message is prefixed with message.title, giving "title: text".
                    GroupChat room = myApplication.getRoom(message.jabberid);
                    display_title = room != null ? room.getName() : "";
                    display_message = message.title + ": " + display_message;
                    break;
            }

            txtview_name.setText(display_title);
            // The highlight is applied after any truncation or prefixing, so it covers the text as
            // actually shown.
            txtview_message.setText(Util.highlightword(display_message, searchString, userFormatUtils.getHighLightColor(), color_message));
            txtview_date.setText(Util.getTimeFormat(message.time));
        }
    }

    private class SearchUserViewHolder extends UserViewHolder {

        private Bitmap bmpTmp = null;

        public SearchUserViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);

            txtview_name.setText(Util.highlightword(user.name, searchString, userFormatUtils.getHighLightColor(), txtReadableColor));
            txtview_group.setText(user.group);

            // If getAvatar returns null, getHeight throws, and bindChildView catches it and hides
            // the row.
            bmpTmp = myApplication.getAvatar(user.userid);
            imgview_avatar.setImageBitmap(bmpTmp);
            imgview_avatar.setScaleType(myApplication.getScaleType(bmpTmp.getHeight(), value50));
            imgview_status.setImageBitmap(user.getStatusBitmap());

            // The network id icon appears only when the user is online, the app setting is on, and
            // nid is non-zero.
            if (user.isOnline() && myApplication.showIpRangeIcons && user.nid != 0) {
                imgview_nid.setImageBitmap(userFormatUtils.getNidBitmap(user.nid));
                viewNid.setVisibility(View.VISIBLE);
            } else {
                viewNid.setVisibility(View.GONE);
            }

            // Only Today and Tomorrow show a leave icon; every other value hides the leave view.
            switch (user.leaveWhen) {
                case Today:
                    viewLeave.setVisibility(View.VISIBLE);
                    imgViewLeave.setImageBitmap(bmpLeaveToday);
                    break;
                case Tomorrow:
                    viewLeave.setVisibility(View.VISIBLE);
                    imgViewLeave.setImageBitmap(bmpLeaveTomorrow);
                    break;
                default:
                    viewLeave.setVisibility(View.GONE);
                    break;
            }

            if (user.tClient) {
                imgViewTClient.setVisibility(View.VISIBLE);
            } else {
                imgViewTClient.setVisibility(View.GONE);
            }
        }
    }

    private class RoomHolder extends RoomViewHolder {

        public RoomHolder(View v) {
            super(v);
            imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        @Override
        public void bindView(Cursor cursor) {
            super.bindView(cursor);
            txtview_name.setText(Util.highlightword(room.rname, searchString, userFormatUtils.getHighLightColor(), txtReadableColor));
            // The avatar is loaded through the shared RoomAvatar using the room's pkey and rkey.
            roomAvatar.displayImage(imgview, room.pkey, room.rkey);
        }
    }
}
