package userinterface;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import chats.ChatType;

import com.privalia.srimaxutility.ActivityUtil;

import database.messengermodel.MyGroup;

import java.util.ArrayList;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.MyGroupListener;

/**
 * "Add to" dialog of a chat: the user's own groups (My groups), those already holding the chat
 * ticked. Ticking a group adds the chat to it, unticking removes it; the change is sent to the
 * server and the groups are requested again. The argument "privalia.outputmessenger.userid" is
 * the user id of a person or the jabber id of a room.
 */
public class MyGroupList extends DialogFragment {

    private MyApplication app;
    private String memberId;
    private final ArrayList<MyGroup> groups = new ArrayList<>();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        app = (MyApplication) requireActivity().getApplicationContext();
        memberId = requireArguments().getString("privalia.outputmessenger.userid");
        groups.clear();
        groups.addAll(MyGroup.myGroupMap().values());

        ArrayList<String> names = new ArrayList<>();
        for (MyGroup group : groups) names.add(group.customgroupname);

        ListView listview = new ListView(requireActivity());
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listview.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < groups.size(); i++) listview.setItemChecked(i, contains(groups.get(i)));
        listview.setOnItemClickListener((parent, view, position, id) ->
                update(groups.get(position), listview.isItemChecked(position)));

        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.add_to))
                .setView(listview)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static String idOf(MyGroup.MyGroupMember member) {
        return member.chatType == ChatType.SINGLE_CHAT ? member.convertToMyGroupUserMember().userid : member.jabberid;
    }

    private boolean contains(MyGroup group) {
        for (MyGroup.MyGroupMember member : group.getMemberList())
            if (memberId.equals(idOf(member))) return true;
        return false;
    }

    /** Sends the group's member lists with this chat added or removed. */
    private void update(final MyGroup group, final boolean add) {
        if (!app.client.isAuthenticated()) {
            ActivityUtil.showToastMessageAsCenter(requireActivity(), getString(R.string.not_connected_to_server));
            return;
        }
        StringBuilder users = new StringBuilder(), rooms = new StringBuilder();
        for (MyGroup.MyGroupMember member : group.getMemberList()) {
            String id = idOf(member);
            if (id.equals(memberId)) continue;
            if (member.chatType == ChatType.SINGLE_CHAT) append(users, id);
            else if (member.chatType == ChatType.ROOM) append(rooms, id);
        }
        // a room is named by its jabber id, a person by the user id alone
        if (add) append(memberId.contains("@") ? rooms : users, memberId);

        final String singleChatUsers = users.toString(), roomUsers = rooms.toString();
        new Thread(() -> {
            if (MyGroup.editGroup(app.client.getConnection(), group.servergroupid, group.customgroupname, group.favorite, singleChatUsers, roomUsers))
                MyGroupListener.request(app, app.client.getConnection());
        }).start();
    }

    private static void append(StringBuilder list, String id) {
        if (list.length() > 0) list.append(',');
        list.append(id);
    }
}
