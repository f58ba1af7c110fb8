/*
 * Lists group members in a picker, sorted by display name, and tracks which ones are ticked in a
 * list of member ids. setMembers copies and sorts the members. getView reuses or creates a
 * ViewHolder that shows the name, an avatar or room icon, and a tick when the member's id is in
 * the selection list. processSelection on a holder toggles that member's id in the same list, so
 * the list given to setList_selected is changed in place and the caller can read it back.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import chats.ChatType;

import database.messengermodel.MyGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.AddParticipantHolder;

public class EditGroupMemberAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<MyGroup.MyGroupMember> members = null;
    private MyApplication application = null;
    private ArrayList<String> list_selected = null;
    /**
     * Pixel size of the 45 photo dimension, cut down to a short, used to choose the avatar scale
     * type.
     */
    private short avatar_height = 0;

    public EditGroupMemberAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.members = new ArrayList<MyGroup.MyGroupMember>();
        this.application = MyApplication.appInstance;
        this.list_selected = new ArrayList<>();
        this.avatar_height = (short) context.getResources().getDimension(R.dimen.photo_size_45);
    }

    public void setList_selected(ArrayList<String> list_selected) {
        // Stores the reference, not a copy, so ticks toggled in processSelection change the
        // caller's list.
        this.list_selected = list_selected;
    }

    public void setMembers(ArrayList<MyGroup.MyGroupMember> members) {
        // The adapter keeps its own list, so later changes to the argument neither add rows nor
        // reorder them.
        this.members.clear();
        this.members.addAll(members);
        Collections.sort(this.members, comparator);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public MyGroup.MyGroupMember getItem(int position) {
        return this.members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are only positions, so they change whenever setMembers reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.layout_add_participant, parent, false);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.bindView(getItem(position));

        return convertView;
    }

    private Comparator<MyGroup.MyGroupMember> comparator = new Comparator<MyGroup.MyGroupMember>() {
        @Override
        public int compare(MyGroup.MyGroupMember member1, MyGroup.MyGroupMember member2) {
            // Case is ignored, so "alice" sorts before "Bob".
            return member1.displayname.compareToIgnoreCase(member2.displayname);
        }
    };

    public class ViewHolder extends AddParticipantHolder {
        private Bitmap bmp_avatar = null;
        private MyGroup.MyGroupMember myGroupMember = null;

        public ViewHolder(View view) {
            super(view);
            view.setTag(this);

            // Each row starts unticked, and bindView then sets the real state.
            imgview_tick.setVisibility(View.INVISIBLE);
        }

        protected void bindView(MyGroup.MyGroupMember myGroupMember) {
            this.myGroupMember = myGroupMember;
            txtview_name.setText(this.myGroupMember.displayname);

            // Single chats show the user's avatar, rooms a fixed icon
            if (this.myGroupMember.chatType == ChatType.SINGLE_CHAT) {
                String userid = this.myGroupMember.convertToMyGroupUserMember().userid;
                bmp_avatar = application.getAvatar(userid);
                imgview_avatar.setImageBitmap(bmp_avatar);
                imgview_avatar.setScaleType(application.getScaleType(bmp_avatar.getHeight(), avatar_height));
            } else if (this.myGroupMember.chatType == ChatType.ROOM) {
                imgview_avatar.setImageResource(R.drawable.icon_chatroom);
            }
            // The tick is set on every bind, so a recycled row never carries the previous member's
            // tick.
            String member_id = getMemberid();
            if (list_selected.contains(member_id)) {
                imgview_tick.setVisibility(View.VISIBLE);
                return;
            }
            imgview_tick.setVisibility(View.INVISIBLE);
        }

        private String getMemberid() {
            String member_id = null;
            // Single-chat members are identified by user id and all others by jabber id, and
            // selection entries must use the same form.
            if (myGroupMember.chatType == ChatType.SINGLE_CHAT) {
                member_id = myGroupMember.convertToMyGroupUserMember().userid;
            } else {
                member_id = myGroupMember.jabberid;
            }

            return member_id;
        }

        /**
         * Toggles the member: an id already present is removed and the tick hidden, otherwise it
         * is added and the tick shown; remove(Object) drops only the first matching entry.
         */
        public void processSelection() {
            String member_id = getMemberid();
            if (list_selected.contains(member_id)) {
                list_selected.remove(member_id);
                imgview_tick.setVisibility(View.INVISIBLE);
            } else {
                list_selected.add(member_id);
                imgview_tick.setVisibility(View.VISIBLE);
            }
        }
    }
}
