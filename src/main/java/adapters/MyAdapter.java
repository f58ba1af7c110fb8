package adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chats.ChatType;

import database.messengermodel.MyGroup;

import general.UserFormatUtils;

import java.util.ArrayList;

import leave.LeaveWhen;

import org.jivesoftware.smack.packet.Presence;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.UserViewHolder;

/**
 * The "My" page: the user's own groups (MyGroup collection) with their members, people as well
 * as group chats and rooms. refresh() takes a fresh copy of the collection.
 */
public class MyAdapter extends BaseExpandableListAdapter {

    private static final int TYPE_USER = 0, TYPE_ROOM = 1;

    private final MyApplication app;
    private final LayoutInflater inflater;
    private final UserFormatUtils userFormatUtils;
    private final int value50;
    private final ArrayList<MyGroup> groups = new ArrayList<>();

    public MyAdapter(Activity activity) {
        app = (MyApplication) activity.getApplicationContext();
        inflater = LayoutInflater.from(activity);
        userFormatUtils = UserFormatUtils.getInstance(activity);
        value50 = (int) activity.getResources().getDimension(R.dimen.value_50);
    }

    public void refresh() {
        groups.clear();
        groups.addAll(MyGroup.myGroupMap().values());
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getMemberList().size();
    }

    @Override
    public MyGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public MyGroup.MyGroupMember getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getMemberList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).servergroupid;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition) instanceof MyGroup.MyGroupRoomMember ? TYPE_ROOM : TYPE_USER;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_group, parent, false);
            GroupHolder holder = new GroupHolder();
            holder.title = convertView.findViewById(R.id.layout_group_name);
            convertView.setTag(holder);
        }
        GroupHolder holder = (GroupHolder) convertView.getTag();
        holder.myGroup = getGroup(groupPosition);
        holder.title.setText(holder.myGroup.customgroupname + " (" + holder.myGroup.getMemberList().size() + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        MyGroup.MyGroupMember member = getChild(groupPosition, childPosition);
        if (member instanceof MyGroup.MyGroupRoomMember) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_child, parent, false);
                ChildRoomHolder holder = new ChildRoomHolder();
                holder.name = convertView.findViewById(R.id.layout_child_name);
                holder.icon = convertView.findViewById(R.id.layout_child_icon);
                convertView.setTag(holder);
            }
            ChildRoomHolder holder = (ChildRoomHolder) convertView.getTag();
            holder.member = member;
            holder.roomMember = (MyGroup.MyGroupRoomMember) member;
            holder.name.setText(member.displayname + " (" + holder.roomMember.usercount + ")");
            holder.icon.setImageResource(member.chatType == ChatType.ROOM ? R.drawable.icon_chatroom : R.drawable.icon_gc);
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_user, parent, false);
                convertView.setTag(new ChildHolder(convertView));
            }
            ChildHolder holder = (ChildHolder) convertView.getTag();
            holder.member = member;
            holder.show((MyGroup.MyGroupUserMember) member);
        }
        return convertView;
    }

    public static class GroupHolder {
        public MyGroup myGroup = null;
        TextView title = null;
    }

    /** A member row; member is the person, group chat or room it shows. */
    public class ChildHolder {
        public MyGroup.MyGroupMember member = null;
        private UserRow row = null;

        ChildHolder() {
        }

        ChildHolder(View root) {
            row = new UserRow(root);
        }

        void show(MyGroup.MyGroupUserMember user) {
            row.show(user);
        }
    }

    /** A group chat or room row. */
    public class ChildRoomHolder extends ChildHolder {
        public MyGroup.MyGroupRoomMember roomMember = null;
        TextView name = null;
        ImageView icon = null;
    }

    private class UserRow extends UserViewHolder {
        UserRow(View root) {
            super(root);
        }

        void show(MyGroup.MyGroupUserMember member) {
            boolean online = member.presenceType == Presence.Type.available.ordinal();
            boolean mobile = userFormatUtils.isMobileMode(member.modename);
            txtview_name.setText(member.displayname);
            txtview_psnlmsg.setText(member.personalMessage);
            Bitmap avatar = app.getAvatar(member.userid);
            imgview_avatar.setImageBitmap(avatar);
            if (avatar != null) imgview_avatar.setScaleType(app.getScaleType(avatar.getHeight(), value50));
            if (online)
                imgview_status.setImageBitmap(mobile ? userFormatUtils.getUserMobileOnline()
                        : (member.modename == null || member.modename.isEmpty()) ? userFormatUtils.getOnlineBitmap() : userFormatUtils.getStatusBitmap());
            else
                imgview_status.setImageBitmap(mobile ? userFormatUtils.getUserMobileOffline() : userFormatUtils.getOfflineBitmap());
            viewNid.setVisibility(online && member.presenceNid != 0 ? View.VISIBLE : View.GONE);
            if (online && member.presenceNid != 0) imgview_nid.setImageBitmap(userFormatUtils.getNidBitmap(member.presenceNid));
            viewLeave.setVisibility(member.leaveWhen == LeaveWhen.Today || member.leaveWhen == LeaveWhen.Tomorrow ? View.VISIBLE : View.GONE);
            imgViewTClient.setVisibility(member.tClient ? View.VISIBLE : View.GONE);
        }
    }
}
