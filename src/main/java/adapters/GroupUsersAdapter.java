/*
 * Lists the members of a group chat from a map keyed by occupant address, showing each one's
 * resource name, an owner or admin label, and an avatar. setItems sorts the map entries by
 * resource name and rebuilds the same map in that order, so its iteration order becomes the
 * display order. getCount takes a snapshot of the keys into an array that getItem and bindView
 * index by position. getCount must therefore run before any row is bound, as ListView does.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import chats.MemberInfo;
import chats.Role;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class GroupUsersAdapter extends BaseAdapter {
    private MyApplication app = null;
    private LayoutInflater inflater = null;
    private LinkedHashMap<String, MemberInfo> items = null;
    private List<Map.Entry<String, MemberInfo>> list = null;
    /**
     * Snapshot of the keys, rebuilt on every getCount call; row positions index into it.
     */
    private String[] participants = null;
    private Bitmap bmp = null;
    private Context mycontext = null;
    private String txt_admin = null, txt_owner = null;

    public ArrayList<String> selectedusers = null;
    private UserFormatUtils userFormatUtils = null;

    public GroupUsersAdapter(Context context) {
        this.mycontext = context;
        app = (MyApplication) mycontext.getApplicationContext();
        inflater = LayoutInflater.from(mycontext);
        selectedusers = new ArrayList<String>();
        list = new LinkedList<Map.Entry<String, MemberInfo>>();

        userFormatUtils = UserFormatUtils.getInstance(mycontext);

        Resources resources = mycontext.getResources();
        txt_admin = resources.getString(R.string.admin);
        txt_owner = resources.getString(R.string.owner);
    }

    public void setItems(LinkedHashMap<String, MemberInfo> items) {
        // The caller's map is kept and reordered in place, not copied.
        this.items = items;
        sortByComparator();
    }

    private void sortByComparator() {
        // list is reused between calls, so it is cleared before the entries are copied in.
        list.clear();
        list.addAll(this.items.entrySet());

        Collections.sort(list, comparator);

        // A LinkedHashMap keeps insertion order, so clearing it and putting the sorted entries
        // back leaves the map iterating alphabetically.
        this.items.clear();

        for (Map.Entry<String, MemberInfo> entry : list) {
            this.items.put(entry.getKey(), entry.getValue());
        }
    }

    private Comparator<Map.Entry<String, MemberInfo>> comparator = new Comparator<Map.Entry<String, MemberInfo>>() {
        // Shared across calls of compare; each call overwrites both before using them.
        private String name1;
        private String name2;

        @Override
        public int compare(Map.Entry<String, MemberInfo> entry_1, Map.Entry<String, MemberInfo> entry_2) {
            // Smack's parseResource takes the part after the slash, so "room@conference/alice"
            // compares as "alice", with case ignored.
            name1 = StringUtils.parseResource(entry_1.getKey());
            name2 = StringUtils.parseResource(entry_2.getKey());
            return name1.compareToIgnoreCase(name2);
        }
    };

    @Override
    public int getCount() {
        try {
            // Rebuilding here keeps getItem in step with the map's current key order.
            participants = this.items.keySet().toArray(new String[this.items.size()]);
            return this.items.size();
        } catch (Exception ex) {
            // Any failure, such as a call before setItems while items is still null, reports an
            // empty list.
            return 0;
        }
    }

    @Override
    public String getItem(int i) {
        // Reads the array from the last getCount, so it reflects the map as it was at that call.
        return this.participants[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (null == view) {
            view = inflater.inflate(R.layout.layout_addusers, null);
            viewHolder = new ViewHolder(view);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.bindView(i);
        return view;
    }

    public class ViewHolder {
        protected TextView textview_name = null;
        protected ImageView imageview_image = null;
        protected CheckBox checkbox = null;

        protected String groupchatid = null;
        private SpannableStringBuilder stringBuilder = null;

        public ViewHolder() {
        }

        public ViewHolder(View view) {
            textview_name = (TextView) view.findViewById(R.id.layout_addusers_name);
            imageview_image = (ImageView) view.findViewById(R.id.layout_addusers_icon);
            checkbox = (CheckBox) view.findViewById(R.id.layout_addusers_checkbox);
            // The checkbox is hidden on every row; this list only displays members.
            checkbox.setVisibility(View.GONE);

            view.setTag(this);
        }

        protected void bindView(int postion) {
            groupchatid = getItem(postion);
            MemberInfo memberInfo = items.get(groupchatid);

            // Shows only the resource part of the address, the same value the sort uses.
            String name = StringUtils.parseResource(groupchatid);

            stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(name);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textview_name.setText(stringBuilder);

            // Only owners and admins get a second line, sized from userFormatUtils and coloured
            // with the primary dark colour.
            if (memberInfo.role == Role.ADMIN || memberInfo.role == Role.OWNER) {
                String text = null;
                if (memberInfo.role == Role.ADMIN)
                    text = txt_admin;
                else
                    text = txt_owner;

                // The line break goes in before the label so the label sits under the name.
                textview_name.append("\n");

                stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(text);
                stringBuilder.setSpan(userFormatUtils.spn_personalmsg_size, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mycontext, com.privalia.outputobo.R.color.colorPrimaryDark)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textview_name.append(stringBuilder);
            }

            // The avatar is looked up by the member's user id, not by the occupant address.
            bmp = app.getAvatar(memberInfo.userid);
            imageview_image.setImageBitmap(bmp);
            imageview_image.setScaleType(app.getScaleType(bmp.getHeight()));
        }
    }
}
