/*
 * Shows selectable contacts and rooms as an expandable list: headers come from dataHeader, and
 * each header's rows come from the listChildData entry under that header's name. Each row shows an
 * avatar, a name and a tick whose alpha follows Selection.selected. When a search string is set,
 * getChildView calls highLightSearchText, which builds the styled name in the shared spn_name
 * field. getChildView reads that field and then clears it. Callers can read a header's name and
 * position back from its view through the ViewGroupHolder tag, and can toggle a row's tick
 * directly through checkMark.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chats.ChatType;

import com.makeramen.roundedimageview.RoundedImageView;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import selection.Selection;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class SelectionListAdapter extends BaseExpandableListAdapter
{
    /**
     * Used both as the Context for the layout inflater and as the source of cached avatar bitmaps
     * and image scale types.
     */
    private MyApplication myApplication = null;
    private HashMap<String, ArrayList<Selection>> listChildData = null;
    private List<String> dataHeader = null;
    private LinkedHashMap<String, Selection> selectedList = null;
    private String searchString = "";

    private UserFormatUtils userFormatUtils = null;

    public SelectionListAdapter(MyApplication myApplication, List<String> dataHeader, final HashMap<String, ArrayList<Selection>> listChildData)
    {
        this.myApplication = myApplication;
        this.listChildData = listChildData;
        this.dataHeader = dataHeader;

        userFormatUtils = UserFormatUtils.getInstance(this.myApplication);
    }

    /**
     * Shows or hides the tick without a full rebind, by changing alpha rather than visibility. The
     * view must be a child row whose tag is a ViewChildHolder; a header view would fail the cast.
     */
    public void checkMark(View view, final boolean b)
    {
        ViewChildHolder holder = (ViewChildHolder) view.getTag();

        if (b)
        {
            holder.imageView_tick.setAlpha(1.0f);
        } else
        {
            holder.imageView_tick.setAlpha(0.0f);
        }
    }


    /**
     * Replaces both collections together and then redraws. Every header in dataHeader needs a list
     * in listChildData, because getChildrenCount and getChild look rows up by header name.
     */
    public void setData(List<String> dataHeader, final HashMap<String, ArrayList<Selection>> listChildData)
    {
        this.listChildData = listChildData;
        this.dataHeader = dataHeader;

        notifyDataSetChanged();
    }

    public void setSelectedList(LinkedHashMap<String, Selection> selectedList)
    {
        this.selectedList = selectedList;
    }

    /**
     * Reads the position that getGroupView last stored on this header view, so it reflects the
     * row's current binding after recycling. The value is kept as a short.
     */
    public short getGroupPositionFromView(View view)
    {
        return ((ViewGroupHolder) view.getTag()).groupPosition;
    }

    public String getGroupNameFromView(View view)
    {
        return ((ViewGroupHolder) view.getTag()).groupName;
    }


    /**
     * Only affects rows bound after this call; an empty string turns highlighting off.
     */
    public void setSearchString(String value)
    {
        searchString = value;
    }

    @Override
    public int getGroupCount()
    {
        return dataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Looks the row list up by the header name at this position rather than by index.
        return listChildData.get(dataHeader.get(groupPosition)).size();
    }


    @Override
    public Object getGroup(int groupPosition)
    {
        return null;
    }

    @Override
    public Selection getChild(int groupPosition, int childPosition)
    {
        return listChildData.get(dataHeader.get(groupPosition)).get(childPosition);
    }


    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }


    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ViewGroupHolder holder = null;

        // A recycled header view already carries its holder, so it is only inflated and tagged
        // once.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) myApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_group, parent, false);

            holder = new ViewGroupHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.layout_group_name);

            convertView.setTag(holder);
        } else
        {
            holder = (ViewGroupHolder) convertView.getTag();
        }

        // Name and position are rewritten on every bind so that getGroupNameFromView and
        // getGroupPositionFromView match the header now shown.
        holder.groupName = dataHeader.get(groupPosition);
        holder.groupPosition = (short) groupPosition;
        holder.textView.setText(holder.groupName);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ViewChildHolder holder = null;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) myApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, unlike the header layout.
            convertView = inflater.inflate(R.layout.layout_userselection, null);

            holder = new ViewChildHolder();
            convertView.setTag(holder);
            holder.textView_name = (TextView) convertView.findViewById(R.id.layout_userselection_text);
            holder.imageView = (RoundedImageView) convertView.findViewById(R.id.layout_userselection_icon);
            holder.imageView_tick = (ImageView) convertView.findViewById(R.id.layout_userselection_tick);
            // New rows start with the tick hidden; the tick is set again below on every bind.
            holder.imageView_tick.setAlpha(0.0f);

        } else
        {
            holder = (ViewChildHolder) convertView.getTag();
        }

        Selection selection = getChild(groupPosition, childPosition);

        if (searchString.isEmpty())
            holder.textView_name.setText(selection.displayName);
        else
        {
            // Fills the spn_name field as its output. That field is read right after the call and
            // set back to null so that no styled text is kept between rows.
            highLightSearchText(selection.displayName, searchString);

            holder.textView_name.setText(spn_name);

            spn_name = null;
        }

        if (selection.chatType == ChatType.SINGLE_CHAT)
        {
            // The avatar comes from the application's memory cache under the contact's jabberid.
            // The scale type is chosen from the bitmap's height.
            Bitmap bitmap = myApplication.getBitmapFromMemCache(selection.jabberid);
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView.setScaleType(myApplication.getScaleType(bitmap.getHeight()));

        } else if (selection.chatType == ChatType.ROOM)
        {
            holder.imageView.setImageResource(R.drawable.icon_chatroom);
        }


        // Recycled rows keep their old tick alpha, so the tick is always set from the row's own
        // selected flag.
        if (selection.selected)
        {
            holder.imageView_tick.setAlpha(1.0f);
        } else
        {
            holder.imageView_tick.setAlpha(0.0f);
        }

        return convertView;
    }

    /**
     * Scratch state for highLightSearchText, kept in fields rather than locals; all but spn_name
     * are cleared when each call ends.
     */
    private String word = null, word_lwr = null, searchvalue_lwr = null;
    private String[] words = null;
    private short len = 0, i = 0, posx = 0;
    private SpannableStringBuilder spn_name = null;

    /**
     * Splits the name on single spaces and checks each word for a case-insensitive prefix match
     * with the search text. The matched prefix gets a highlight colour and bold, and the rest of
     * the text gets the online colour. Every word after the first is given a leading space, and on
     * a match that space is included in the highlighted range. For example, with "Ana Maria" and
     * "ma", "Ana" gets the online colour over 0..3. The second word becomes " Maria", with
     * highlight and bold over 3..6 (" Ma") and the online colour over 6..9.
     */
    private void highLightSearchText(final String text, final String _srctext)
    {
        words = text.split(" ");
        searchvalue_lwr = _srctext.toLowerCase();

        spn_name = new SpannableStringBuilder();

        posx = 0;

        for (i = 0; i < words.length; i++)
        {
            word = words[i];
            len = (short) 0;
            word_lwr = word.toLowerCase();

            if (word_lwr.startsWith(searchvalue_lwr))
            {
                if (i != 0)
                {
                    word = " " + word;
                    len = (short) (searchvalue_lwr.length() + 1);
                } else
                    len = (short) searchvalue_lwr.length();

                spn_name.append(word);
                spn_name.setSpan(userFormatUtils.highlightColorSpan(), posx, posx + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn_name.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), posx, posx + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // posx tracks the end of the text appended so far, so each span is placed at
                // absolute offsets within spn_name.
                posx += len;

                // wrap gives each range its own span object, since one span instance can only be
                // attached once.
                spn_name.setSpan(CharacterStyle.wrap(userFormatUtils.online_foregroundcolorspan), posx, posx + word.length() - len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                posx += word.length() - len;
            } else
            {
                if (i != 0)
                    word = " " + word;

                spn_name.append(word);

                spn_name.setSpan(CharacterStyle.wrap(userFormatUtils.online_foregroundcolorspan), posx, posx + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                posx += word.length();
            }
        }

        word = null;
        word_lwr = null;
        words = null;
        searchvalue_lwr = null;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Caches a child row's views in its tag so recycled rows skip findViewById.
     */
    private class ViewChildHolder
    {
        private RoundedImageView imageView;
        private TextView textView_name;
        private ImageView imageView_tick;

        ViewChildHolder()
        {
            imageView = null;
            textView_name = null;
            imageView_tick = null;
        }
    }

    private class ViewGroupHolder
    {
        protected String groupName;
        protected short groupPosition;
        protected TextView textView;

        ViewGroupHolder()
        {
            groupName = null;
            textView = null;
        }
    }

}
