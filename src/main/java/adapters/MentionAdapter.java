/*
 * Suggests group members for a mention as a filtered list of avatars and names. items holds the
 * full member map, and searchItems holds the subset shown; searchMentions and clearAll rebuild
 * searchItems and notify the list. getCount snapshots searchItems' keys into participants, and
 * getItem, getName and bindView index that snapshot, so a count must come before items are read.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chats.MemberInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class MentionAdapter extends BaseAdapter
{
    private MyApplication                application    = null;
    private LayoutInflater                   inflater       = null;
    private LinkedHashMap<String, MemberInfo>             items          = null, searchItems = null;
    private String[]                         participants   = null;

    public MentionAdapter(Context context)
    {
        application = (MyApplication) context.getApplicationContext();
        inflater = LayoutInflater.from(context);
        items = new LinkedHashMap<String, MemberInfo>();
        searchItems = new LinkedHashMap<String, MemberInfo>();
    }

    /**
     * Keeps the caller's map itself but copies its entries into searchItems, so all members show
     * until a search runs.
     */
    public void setItems(LinkedHashMap<String, MemberInfo> items)
    {
        this.items = items;
        searchItems.clear();
        searchItems.putAll(this.items);
    }

    /**
     * Matches the start of each member's resource name, ignoring case. The key Jo becomes jo and
     * keeps a member key ending in /John, because the whole key is lowercased before its resource
     * part is taken.
     */
    public boolean searchMentions(String key)
    {
        searchItems.clear();
        // Stays true for an empty key. It becomes false once a non-empty search starts and turns
        // true again on the first match.
        boolean empty = true;

        if(key.isEmpty())
            searchItems.putAll(this.items);
        else
        {
            key = key.toLowerCase();
            empty = false;
            for(Map.Entry<String, MemberInfo> entry : items.entrySet())
            {
                String devicename = StringUtils.parseResource(entry.getKey().toLowerCase());
                if(devicename.startsWith(key))
                {
                    searchItems.put(entry.getKey(), entry.getValue());
                    empty = true;
                }
            }
        }

        notifyDataSetChanged();
        return empty; // true when the key is empty or at least one member matches
    }

    /**
     * Hides every suggestion without touching items, so searchMentions with an empty key shows
     * them all again.
     */
    public void clearAll()
    {
        searchItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns only the resource part of the member key at this position, the same text the row
     * shows.
     */
    public String getName(int pos)
    {
        return StringUtils.parseResource(getItem(pos));
    }

    @Override
    public int getCount()
    {
        try {
            // participants is refreshed here from searchItems' current order, and getItem reads
            // from this snapshot.
            participants = searchItems.keySet().toArray(new String[searchItems.size()]);
            return searchItems.size();
        }catch(Exception e){
        }
        return 0;
    }

    @Override
    public String getItem(int pos)
    {
        return participants[pos];
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup arg2)
    {
        ViewHolder viewholder;

        if(view == null)
        {
            view = inflater.inflate(R.layout.layout_mention, null);
            viewholder = new ViewHolder(view);
        }
        else
            viewholder = (ViewHolder) view.getTag();

        viewholder.bindView(pos);
        // Rows are made non-focusable so they do not take focus from other views.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        return view;
    }

    private class ViewHolder
    {
        private TextView      textView      = null;
        private ImageView     imageView     = null;
        private String        groupchatid         = null;
        private Bitmap        bmp           = null;

        public ViewHolder(View view)
        {
            textView = (TextView) view.findViewById(R.id.layout_mention_textview);

            imageView = (ImageView) view.findViewById(R.id.layout_mention_imageview);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            view.setTag(this);
        }

        protected void bindView(int pos)
        {
            groupchatid = getItem(pos);
            // The lookup uses the full items map; every key in searchItems was copied from it.
            MemberInfo memberInfo = items.get(groupchatid);

            bmp = application.getAvatar(memberInfo.userid);
            imageView.setImageBitmap(bmp);

            String devicename = StringUtils.parseResource(groupchatid);
            textView.setText(devicename);
        }
    }
}
