/*
 * Shows the user's own groups as an always-expanded list with swipe-to-refresh. Tapping a member
 * opens a chat with them, caching a GroupChat first when the member is a room. Long-pressing a
 * group header opens a menu to create, edit, chat with, add to or announce to the group. A
 * RefreshUserList broadcast reloads the adapter, and each refresh re-expands all groups half a
 * second later. Scroll state is mirrored into a shared FileTransfer flag.
 */
package privalia.outputmessenger;

import adapters.ChoiceDetailAdapter;
import adapters.MyAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callbacks.ActivityListener;

import chats.ChatType;
import chats.GroupChat;

import com.privalia.srimaxutility.ActivityUtil;

import database.messengermodel.MyGroup;

import dialogbox.ListBox;

import dialogboxInterface.OnItemClickListener;

import java.util.LinkedHashMap;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class Fragment_My extends FragmentPage implements ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    /**
     * Fixed view id given to the swipe layout.
     */
    private final short ID_SWIPEREFRESHID = 2;
    private Activity activity = null;
    private ActivityListener listener = null;
    private ExpandableListView userlist = null;
    private MyAdapter myAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, which is why onCreateView reads the
        // activity again each time.
        setRetainInstance(true);
        activity = getActivity();
        app = (MyApplication) activity.getApplication();
        // The host must implement ActivityListener, otherwise this cast throws ClassCastException.
        listener = (ActivityListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A retained instance is reattached to a new activity, so take the current one here.
        activity = getActivity();
        listener = (ActivityListener) activity;

        // The swipe layout is the root view, and its refresh callback goes to this fragment.
        lst_swipeView = new SwipeRefreshLayout(activity);
        lst_swipeView.setId(ID_SWIPEREFRESHID);
        lst_swipeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lst_swipeView.setOnRefreshListener(this);

        // The list has to exist before it can be added to the swipe layout.
        initExpandableList(inflater);
        lst_swipeView.addView(userlist);

        IntentFilter filter = new IntentFilter();
        filter.addAction("RefreshUserList");
        // Paired with unregisterreceiver in onDestroyView, so updates arrive only while the view
        // exists.
        app.registerMyReceiver(activity, receiver, filter);

        return lst_swipeView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh needs myAdapter, which initExpandableList created in onCreateView.
        refresh();
        swipeColorTheme();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterreceiver();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            // Only RefreshUserList is handled; any other action is ignored.
            switch (action) {
                case "RefreshUserList":
                    refresh();
                    break;
            }
        }
    };

    @Override
    protected void refresh() {
        myAdapter.refresh();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                expandAllGroups();
            }
        }, 500);
    }

    @Override
    protected void refresh(String searchKey) {

    }

    @Override
    protected void unregisterreceiver() {
        // Exceptions are swallowed, so unregistering a receiver that is not registered does not
        // crash.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only idle and touch-scroll change the flag; a fling keeps the value set by the touch
        // scroll before it.
        if (scrollState == SCROLL_STATE_IDLE) {
            FileTransfer.isTouching = false;
        } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            FileTransfer.isTouching = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only group headers react; long-pressing a child does nothing. Returning false reports
        // the event as not consumed.
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            MyAdapter.GroupHolder holder = (MyAdapter.GroupHolder) view.getTag();
            showOption(holder.myGroup);
        }
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Single chats open by jabber id, while rooms are cached first through createRoomIfNot.
        // Any other chat type leaves chatId null and opens nothing, but the click is still
        // reported as handled.
        MyAdapter.ChildHolder childHolder = (MyAdapter.ChildHolder) v.getTag();
        String chatId = null;
        switch (childHolder.member.chatType) {
            case SINGLE_CHAT: {
                chatId = childHolder.member.jabberid;
                break;
            }
            case ROOM: {
                chatId = childHolder.member.jabberid;
                // A ROOM child's holder must be a ChildRoomHolder, which carries the photo key and
                // the remote server id.
                MyAdapter.ChildRoomHolder roomHolder = (MyAdapter.ChildRoomHolder) childHolder;
                createRoomIfNot(childHolder.member.jabberid, childHolder.member.displayname, roomHolder.roomMember.photoKey, roomHolder.roomMember.remoteServerId);
                break;
            }
        }
        if (chatId != null) {
            openChat(chatId);
        }
        return true;
    }

    /** Caches a GroupChat for the room, as the room list does, unless one exists already. */
    private void createRoomIfNot(String roomKey, String roomName, String photoKey, String remoteServerId) {
        if (!app.rooms.containsKey(roomKey)) {
            GroupChat gchat;
            // With the service running, the room gets a MultiUserChat on the live connection;
            // otherwise it is built without one.
            if (app.isServiceRunning()) {
                gchat = new GroupChat(app, roomKey, true, new MultiUserChat(app.client.getConnection(), roomKey), remoteServerId);
            } else {
                gchat = new GroupChat(app, roomKey, true, remoteServerId);
            }
            gchat.setName(roomName);
            app.rooms.put(roomKey, gchat);
            gchat.setPhotoKey(photoKey);
        }
    }

    private void openChat(String chatId) {
        // The extra key matches the one Fragment_Media reads from its host intent.
        Intent intent = new Intent(activity, Activity_Chat.class);
        intent.putExtra("privalia.outputmessenger.jabberid", chatId);
        listener.open(intent);
    }

    private void expandAllGroups() {
        // The group count is read once before the loop and stored as a short.
        for (short i = 0, groupCount = (short) myAdapter.getGroupCount(); i < groupCount; i++) {
            userlist.expandGroup(i);
        }
    }

    private void showOption(final MyGroup myGroup) {
        final ListBox lstbox = new ListBox(activity, false, false);
        lstbox.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onListItemClick(AdapterView<?> a, View view, int position, long id) {
                // Positions follow the insertion order of the LinkedHashMap built below: 0 new
                // group, 1 edit, 2 group chat, 3 add participant, 4 announcement. Any change to
                // those entries must be mirrored in these cases.
                switch (position) {
                    case 0: {
                        Activity_NewGroup.start(activity, -1, Activity_NewGroup.GroupOperation.NEW);
                        break;
                    }
                    case 1: {
                        Activity_NewGroup.start(activity, myGroup.servergroupid, Activity_NewGroup.GroupOperation.EDIT);
                        break;
                    }
                    case 2: {
                        openGroupChat(myGroup);
                        break;
                    }
                    case 3: {
                        Activity_NewGroup.start(activity, myGroup.servergroupid, Activity_NewGroup.GroupOperation.ADD_PARTICIPANT);
                        break;
                    }
                    case 4: {
                        Activity_Announcement.start(activity, myGroup.getMemberAsJson());
                        break;
                    }
                }
                lstbox.dismiss();
            }
        });

        Resources resources = getResources();
        // LinkedHashMap keeps insertion order, which fixes the list positions. If two labels
        // resolved to the same string, the later put would overwrite that entry's icon and leave
        // four rows, shifting every position after it.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        map.put(resources.getString(R.string.new_group), R.drawable.icon_circle_new_gray);
        map.put(resources.getString(R.string.edit_group), R.drawable.icon_messenger_edit);
        map.put(resources.getString(R.string.groupchat), R.drawable.icon_gc_min);
        map.put(resources.getString(R.string.add_participant), R.drawable.icon_messenger_add_user_dark);
        map.put(resources.getString(R.string.announcement), R.drawable.icon_announcement_min);

        lstbox.setListAdapter(new ChoiceDetailAdapter(activity, map));
        lstbox.show();
    }

    private void openGroupChat(final MyGroup myGroup) {
        // Needs an authenticated client; otherwise only a toast is shown.
        if (!app.client.isAuthenticated()) {
            ActivityUtil.showToastMessageAsCenter(activity, getResources().getString(R.string.not_connected_to_server));
            return;
        }
        // A fresh room key gives a new group chat each time. It is named after the group and
        // stored as the temporary group chat before the chat screen opens.
        final GroupChat groupChat = app.newGroupChat(app.getRoomKey());
        groupChat.setName(myGroup.customgroupname);
        groupChat.saveName();
        app.setTempGChat(groupChat);
        openChat(groupChat.getChatId());
        // The chat is joined on a background thread and the invites are sent 1 s later. Only
        // SINGLE_CHAT members are invited. If the sleep is interrupted, the invites are sent early.
        new Thread(new Runnable() {
            @Override
            public void run() {
                groupChat.join(app.MyDisplayName);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                for (MyGroup.MyGroupMember member : myGroup.getMemberList()) {
                    if (member.chatType == ChatType.SINGLE_CHAT) {
                        groupChat.invite(member.jabberid);
                    }
                }
            }
        }).start();
    }

    private void initExpandableList(LayoutInflater inflater) {
        userlist = (ExpandableListView) inflater.inflate(R.layout.omexpandablelistview, null);
        // A cache colour hint of 0 is transparent, which turns off the list's solid-colour scroll
        // cache.
        userlist.setCacheColorHint(0);

        userlist.setGroupIndicator(null);
        Resources resources = getResources();
        // Both gradient stops use the same colour, so the divider is solid and 1 px high between
        // groups and between children.
        int colorDivider = Color.parseColor(resources.getString(R.string.util_divider_color));
        int[] colors = {colorDivider, colorDivider};
        GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        userlist.setDivider(divider);
        userlist.setDividerHeight(1);
        userlist.setChildDivider(divider);
        userlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming group clicks stops groups from collapsing, so together with
                // expandAllGroups they stay open.
                return true;
            }
        });
        userlist.setOnChildClickListener(this);
        userlist.setOnScrollListener(this);
        userlist.setOnItemLongClickListener(this);
        myAdapter = new MyAdapter(activity);
        userlist.setAdapter(myAdapter);
    }

}
