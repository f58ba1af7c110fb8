/*
 * Shows a group chat's members in a RecyclerView, sorted by the resource part of each member key,
 * and lets a user with permission manage them. setItems sorts the given map in place. getItemCount
 * snapshots the map's keys into participants, and each holder's bindView maps its adapter position
 * onto that snapshot. With permission on, position 0 is an add-participants row and position 1 a
 * switch for admin-only messaging, so members start at position 2. Taps, role changes, removals
 * and the switch all go out through the GroupChat.MemberCallback given to the constructor.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import chats.GroupChat;
import chats.MemberInfo;
import chats.Role;

import database.DataBaseAdapter;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.Activity_NewChatRoom;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.SwitchViewHolder;

public class GroupUsersRecyclerAdapter extends RecyclerView.Adapter<GroupUsersRecyclerAdapter.ViewHolder>
{
    /**
     * Adapter position of the add-participants row, used only while permissionAllowed is true.
     * UserViewHolder binds that row with a null memberInfo.
     */
    private final short                      INDEX_ADD_PARTICIPANT = 0;
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     * ITEM_TYPE_SWITCH is used only at position 1, and only with permission.
     */
    private final int                        ITEM_TYPE_USER        = 1, ITEM_TYPE_SWITCH=2;

    private MyApplication                    app                   = null;
    private DataBaseAdapter                  dbAdapter             = null;

    private Context                          myContext             = null;
    private Resources                        resources             = null;

    private LayoutInflater                   inflater              = null;
    /**
     * The member map passed to setItems, reordered in place by sortByComparator. It stays null
     * until setItems runs.
     */
    private LinkedHashMap<String, MemberInfo>             items                 = null;
    /**
     * Scratch list that sortByComparator reuses to sort the map's entries.
     */
    private List<Map.Entry<String, MemberInfo>>               list                  = null;
    /**
     * Keys of items in their sorted order, rebuilt on every getItemCount call.
     * UserViewHolder.bindView indexes into it, so it reflects the map as of the last count.
     */
    private String[]                         participants          = null;
    /**
     * Temporary shared by all holders while an image is bound; only bindView reads it.
     */
    private Bitmap                           bmp                   = null;
    private String txt_admin = null,txt_owner=null, txt_member    = null, txt_role = null;

    private GroupChat.MemberCallback                       memberCallback        = null;
    /**
     * Set by setPermissionAllowed. When true, the list gains the two leading rows and member taps
     * open the role/remove dialog.
     */
    private boolean                          permissionAllowed     = false;
    private String                           room_chatid           = null;
    private UserFormatUtils                  userFormatUtils;
    private int                              forgroundColor;
    /**
     * Initial state of the admin-only switch, read only when an AdminChatHolder is created.
     */
    private boolean                          roomAdminOnlyChat = false;
    public ArrayList<String>                 selectedusers         = null;

    public GroupUsersRecyclerAdapter(Context context, GroupChat.MemberCallback callback, String roomchatid, boolean roomOnlyChat)
    {
        myContext = context;
        memberCallback = callback;
        room_chatid = roomchatid;
        roomAdminOnlyChat = roomOnlyChat;
        // The application context must be a MyApplication; it supplies the database adapter,
        // avatars, scale types and the dialog theme.
        app = (MyApplication) myContext.getApplicationContext();
        dbAdapter = app.getDataBaseAdapter();
        selectedusers = new ArrayList<String>();
        list = new LinkedList<Map.Entry<String, MemberInfo>>();

        userFormatUtils = UserFormatUtils.getInstance(myContext);

        inflater = LayoutInflater.from(myContext);
        resources = myContext.getResources();
        txt_admin = resources.getString(R.string.admin);
        txt_owner = resources.getString(R.string.owner);
        txt_member = resources.getString(R.string.member);
        txt_role = resources.getString(R.string.role);
        // Accent colour used to tint the admin or owner label under a member's name.
        forgroundColor = ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.colorAccent);
    }

    /**
     * Keeps a reference to the caller's map and sorts it, so the caller's own map is reordered
     * too. It does not notify the RecyclerView itself.
     */
    public void setItems(LinkedHashMap<String, MemberInfo> _map)
    {
        items = _map;
        sortByComparator();
    }
    /**
     * LinkedHashMap keeps insertion order, so the entries are sorted in the list and then put back
     * into the cleared map in that order. For example, keys ending in /bob, /Alice and /carl come
     * out as Alice, bob, carl.
     */
    private void sortByComparator()
    {
        list.clear();
        list.addAll(items.entrySet());
        Collections.sort(list, comparator);

        items.clear();
        for (Map.Entry<String, MemberInfo> entry : list)
        {
            items.put(entry.getKey(), entry.getValue());
        }
    }
    /**
     * Orders entries by the resource part of each key (the text after the slash of an XMPP
     * address), ignoring case. name1 and name2 are fields of this single shared comparator
     * instance, not locals.
     */
    private Comparator<Map.Entry<String, MemberInfo>> comparator           = new Comparator<Map.Entry<String, MemberInfo>>()
    {
        private String name1, name2;

        @Override
        public int compare(Map.Entry<String, MemberInfo> object1, Map.Entry<String, MemberInfo> object2)
        {
            name1 = StringUtils.parseResource(object1.getKey());
            name2 = StringUtils.parseResource(object2.getKey());
            return name1.compareToIgnoreCase(name2);
        }
    };

    public void setPermissionAllowed(boolean b)
    {
        permissionAllowed = b;
    }

    /**
     * Looks up by the full participant key, not by the resource name shown in the row.
     */
    public MemberInfo getMember(String particpantId)
    {
        return items.get(particpantId);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType)
    {
        View view = null;

        // User rows are inflated without a parent. The switch row is inflated against the parent
        // without being attached, because RecyclerView attaches it itself.
        if (itemType == ITEM_TYPE_USER)
        {
            view = inflater.inflate(R.layout.layout_addusers, null);
            return new UserViewHolder(view);
        }
        else {
            view = inflater.inflate(R.layout.layout_switch, viewGroup,false);
            return new AdminChatHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewholder, int pos){
        viewholder.bindView(pos);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 1 is the switch only with permission; every other position, including 0 for add
        // participants, is a user row.
        if(permissionAllowed && position == 1)
            return ITEM_TYPE_SWITCH;
        else
            return ITEM_TYPE_USER;
    }

    @Override
    public int getItemCount()
    {
        // Each count refreshes participants from the current map order. With permission there are
        // two extra rows, so 3 members give 5 rows. Before setItems, items is null; the exception
        // is swallowed and the list is empty.
        try {
            participants = items.keySet().toArray(new String[items.size()]);
            if (permissionAllowed)
                return 1 + 1 + items.size(); //added switch view
            return items.size();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Base holder so that onBindViewHolder can hand any row its adapter position through bindView.
     */
    protected abstract class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View view) {
            super(view);
        }
        protected abstract void bindView(int pos);
    }

    /**
     * Row for the admin-only-messages switch. Its label, state and listener are set once at
     * creation, and bindView is empty, so later changes to roomAdminOnlyChat do not reach an
     * existing holder.
     */
    protected class AdminChatHolder extends ViewHolder
    {
        private SwitchViewHolder holder = null;
        public AdminChatHolder(View view)
        {
            super(view);
            holder = new SwitchViewHolder(view);
            holder.txtViewLabel.setText("Admin only can send messages");
            // The state is set before the listener is attached, so this initial setChecked does
            // not call saveAdminOnlyChat.
            holder.switchCompat.setChecked(roomAdminOnlyChat);
            holder.switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                memberCallback.saveAdminOnlyChat(isChecked);
            });
        }
        @Override
        protected void bindView(int pos)
        {
        }
    }

    /**
     * Row for either the add-participants entry or one member. A null memberInfo marks the
     * add-participants row, and onClick relies on that.
     */
    protected class UserViewHolder extends ViewHolder implements View.OnClickListener
    {
        protected TextView          textview_name     = null;
        protected ImageView         imageview_image   = null;
        protected CheckBox          checkbox          = null;
        protected String            particpantId      = null;
        private MemberInfo     memberInfo        = null;
        /**
         * Resource part of the member key, reused in the dialog's Remove entry.
         */
        private String memberName = null;

        private SpannableStringBuilder stringBuilder  = null;

        public UserViewHolder(View view)
        {
            super(view);
            textview_name = (TextView) view.findViewById(R.id.layout_addusers_name);
            imageview_image = (ImageView) view.findViewById(R.id.layout_addusers_icon);
            checkbox = (CheckBox) view.findViewById(R.id.layout_addusers_checkbox);
            // The checkbox from the shared layout is hidden because these rows are not selectable.
            checkbox.setVisibility(View.GONE);
            view.setTag(this);

            view.setBackgroundResource(R.drawable.ripple_listitem_effect);
            view.setOnClickListener(this);
        }

        @Override
        protected void bindView(int pos)
        {
            if (permissionAllowed)
            {
                if (pos == INDEX_ADD_PARTICIPANT)
                {
                    memberInfo = null;
                    String addparticipants = resources.getString(R.string.add_participants);
                    stringBuilder = new SpannableStringBuilder();
                    stringBuilder.append(addparticipants);
                    textview_name.setText(stringBuilder);
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.icon_room_addparticipant);
                    imageview_image.setImageBitmap(bmp);
                    imageview_image.setScaleType(app.getScaleType(bmp.getHeight()));
                    return;
                }
                else
                    pos -=2; //Added switch view
            }
            // Without permission, the adapter position indexes participants directly.
            particpantId = participants[pos];
            memberInfo = items.get(particpantId);
            memberName = StringUtils.parseResource(particpantId);
            stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(memberName);
            textview_name.setText(stringBuilder);

            // Admins and owners get a second line with their role label, sized by
            // userFormatUtils's span and tinted with the accent colour. Plain members show only
            // the name.
            if(memberInfo.role == Role.ADMIN || memberInfo.role == Role.OWNER)
            {
                String adminStatus = (memberInfo.role == Role.ADMIN) ? txt_admin : txt_owner;
                // setText above replaced any earlier content, so these appends add only to this
                // member's name.
                textview_name.append("\n");
                stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(adminStatus);
                stringBuilder.setSpan(userFormatUtils.spn_personalmsg_size, 0, adminStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new ForegroundColorSpan(forgroundColor), 0, adminStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textview_name.append(stringBuilder);
            }

            // The avatar is looked up by the member's userid, and the scale type is chosen from
            // the bitmap's height.
            bmp = app.getAvatar(memberInfo.userid);
            imageview_image.setImageBitmap(bmp);
            imageview_image.setScaleType(app.getScaleType(bmp.getHeight()));
        }

        @Override
        public void onClick(View view)
        {
            // Without permission, taps do nothing.
            if (permissionAllowed)
            {
                if (memberInfo == null)
                {
                    // The context given to the constructor must be an Activity for this cast to
                    // succeed.
                    Activity_NewChatRoom.start((Activity) myContext, room_chatid);
                    return;
                }

                // The current user and the owner cannot be changed from here, so taps on their
                // rows do nothing.
                if (dbAdapter.myuserid.equals(memberInfo.userid))
                    ; // Do nothing;
                else if (memberInfo.role == Role.OWNER)
                    ; // Do nothing;
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(app.getMyDialogTheme(myContext));
                    String[] items = null;
                    String adminText = null;
                    // Final so the dialog listener can read it: true offers promotion to admin,
                    // false offers dismissal.
                    final boolean changeAsAdmin;
                    if (memberInfo.role == Role.ADMIN) {
                        adminText = resources.getString(R.string.dismiss_as_admin);
                        changeAsAdmin = false;
                    } else {
                        adminText = resources.getString(R.string.make_as_group_admin);
                        changeAsAdmin = true;
                    }

                    // Dialog item 0 is the role toggle and item 1 removes the member; the switch
                    // below relies on this order.
                    items = new String[] {adminText, "Remove " + memberName};
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int position)
                        {
                            switch (position)
                            {
                                case 0://make as admin and dismiss as admin
                                    // Admins are set back to MEMBER; anyone else becomes ADMIN.
                                    if (changeAsAdmin)
                                        memberCallback.saveRole(memberInfo, Role.ADMIN);
                                    else
                                        memberCallback.saveRole(memberInfo, Role.MEMBER);
                                    break;
                                case 1://delete
                                    memberCallback.removeMember(memberInfo);
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }
}
