/*
 * Shows notes from a database Cursor in a RecyclerView, using an inner CursorAdapter only to hold
 * the cursor, inflate rows and run the filter query. onBindViewHolder moves the cursor to the row,
 * reads title, description, messageid and star, and shortens long descriptions, caching the result
 * by messageid. With no search text both fields get a single colour; otherwise words matching the
 * search text are highlighted. changeCursor clears the search, excuteQueryOnBackground sets it and
 * swaps in the filtered cursor, and both clear the description cache. Each row container is tagged
 * with its messageid for the shared click listener.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import database.DataBaseAdapter;

import general.UserFormatUtils;
import general.Util;

import java.util.HashMap;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder>
{
    /**
     * Longest description shown; longer ones are cut to this many characters.
     */
    private final short MAX_CHAR                                = 250;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        protected View container                                = null;
        protected TextView txtview_title                        = null;
        protected TextView txtview_description                  = null;
        protected ImageView imgViewStar                         = null;

        public ViewHolder(View view)
        {
            super(view);
        }
    }

    private DataBaseAdapter dbAdapter                   = null;
    private CursorAdapter cursorAdapter                 = null;
    private Context mContext                            = null;
    /**
     * Cache of shortened descriptions keyed by messageid, so a 400-character description is cut to
     * its first 250 characters once per cursor; it is cleared whenever the cursor changes.
     */
    private HashMap<String, String> descriptions        = null;
    private View.OnClickListener itemClickListener      = null;
    /**
     * An empty string means no search and plain colouring; searchText_lwr is only read when this
     * is non-empty, and excuteQueryOnBackground sets both together.
     */
    private String searchText                           = "";
    private String searchText_lwr                       = null;
    private UserFormatUtils userFormatUtils             = null;
    private Bitmap bitmapStar;
    private int colorcode_title, colorcode_description;

    public NotesAdapter(Context context, Cursor cursor)
    {
        this.mContext               = context;
        this.dbAdapter              = ((MyApplication) mContext.getApplicationContext()).getDataBaseAdapter();
        descriptions                = new HashMap<>();

        // Flags 0 registers no content observer, so the adapter only sees new data when a cursor
        // is swapped in through changeCursor or excuteQueryOnBackground.
        cursorAdapter               = new CursorAdapter(mContext, cursor, 0)
        {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent)
            {
                return LayoutInflater.from(context).inflate(R.layout. layout_notes, parent, false);
            }

            // Left empty because onBindViewHolder fills the row itself after calling this.
            @Override
            public void bindView(View view, Context context, Cursor cursor)
            {

            }
        };

        // runQueryOnBackgroundThread calls this provider, so the search text becomes a
        // dbAdapter.filterNotes query.
        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence value)
            {
                return dbAdapter.filterNotes(value.toString());
            }
        });

        userFormatUtils             = UserFormatUtils.getInstance(context);
        colorcode_title             = ContextCompat.getColor(mContext, com.privalia.outputobo.R.color.util_textReadableColor);
        colorcode_description       = ContextCompat.getColor(mContext, com.privalia.outputobo.R.color.util_detailTextColor);
        bitmapStar                  = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_notes_star);
    }

    @Override
    public NotesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflation goes through the CursorAdapter's newView, which ignores the cursor.
        View view                           = cursorAdapter.newView(mContext, cursorAdapter.getCursor(), parent);
        NotesAdapter.ViewHolder holder      = new NotesAdapter.ViewHolder(view);
        holder.container                    = view.findViewById(R.id.layout_notes_container);
        holder.txtview_title                = view.findViewById(R.id.layout_notes_title);
        holder.txtview_description          = view.findViewById(R.id.layout_notes_description);
        holder.imgViewStar                  = view.findViewById(R.id.layout_notes_imageView_star);
        holder.imgViewStar.setScaleType(ImageView.ScaleType.CENTER);
        holder.imgViewStar.setImageBitmap(bitmapStar);
        holder.container.setBackgroundResource(R.drawable.ripple_listitem_effect);
        // The listener is read when the holder is created, so setOnNotesItemClickListener has to
        // be called before rows are created or those rows keep the old value.
        holder.container.setOnClickListener(itemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(NotesAdapter.ViewHolder holder, int position)
    {
        Cursor cursor       = cursorAdapter.getCursor();
        // Every read below uses the cursor's current row, so the cursor has to be moved to this
        // position first.
        cursor.moveToPosition(position);
        cursorAdapter.bindView(holder.itemView, mContext, cursor);

        String title        = cursor.getString(cursor.getColumnIndex("title"));
        String description  = cursor.getString(cursor.getColumnIndex("description"));
        String id           = cursor.getString(cursor.getColumnIndex("messageid"));

        /* Take only 250 characters if length is more than 250. */
        if(description.length() > MAX_CHAR)
        {
            // Reuses the cut text for this messageid; the cache only holds descriptions that were
            // over MAX_CHAR.
            if(descriptions.containsKey(id))
            {
                description         = descriptions.get(id);
            }
            else
            {
                description             = description.substring(0, MAX_CHAR);
                descriptions.put(id, description);
            }
        }

        if(searchText.isEmpty())
        {
            holder.txtview_description.setText(getDescriptionText(description));
            holder.txtview_title.setText(getTitleText(title));
        }
        else
        {
            // HTML is stripped before highlighting so match offsets are counted on the visible
            // text; in the plain branch getDescriptionText does the stripping.
            SpannableStringBuilder ssb_description = highlightSearchText(Util.stripHtml(description), getDescriptionColorCode());
            holder.txtview_description.setText(ssb_description);
            SpannableStringBuilder ssb_title = highlightSearchText(title, getTitleColorCode());
            holder.txtview_title.setText(ssb_title);
        }

        // A star value of 0 hides the icon with INVISIBLE, which keeps its layout space so row
        // text does not shift.
        if(cursor.getShort(cursor.getColumnIndex("star")) == 0)
        {
            holder.imgViewStar.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.imgViewStar.setVisibility(View.VISIBLE);
        }

        // The messageid tag lets the click listener tell which note was tapped.
        holder.container.setTag(id);
    }

    @Override
    public int getItemCount()
    {
        return cursorAdapter.getCount();
    }

    public void changeCursor(Cursor cursor)
    {
        // Clearing the search makes the next binds use plain colouring.
        searchText          = "";
        searchText_lwr      = "";
        descriptions.clear();
        cursorAdapter.changeCursor(cursor);
        notifyDataSetChanged();
    }

    public void setOnNotesItemClickListener(View.OnClickListener listener)
    {
        this.itemClickListener      = listener;
    }

    public void excuteQueryOnBackground(String constraint)
    {
        searchText          = constraint;
        // Lowercased once here, and each word of the text is lowercased during matching, so the
        // prefix test ignores case.
        searchText_lwr      = searchText.toLowerCase();
        descriptions.clear();
        // runQueryOnBackgroundThread runs the filter provider on the calling thread, and
        // changeCursor closes the previous cursor.
        cursorAdapter.changeCursor(cursorAdapter.runQueryOnBackgroundThread(constraint));
        notifyDataSetChanged();

    }

    private int getDescriptionColorCode()
    {
        return colorcode_description;
    }

    private int getTitleColorCode()
    {
        return colorcode_title;
    }

    /**
     * A new span is created on each call because one span object can mark only one range in a
     * Spannable.
     */
    private ForegroundColorSpan descriptionColorCode()
    {
        return new ForegroundColorSpan(colorcode_description);
    }

    private ForegroundColorSpan titleColorCode()
    {
        return new ForegroundColorSpan(colorcode_title);
    }

    /**
     * Strips HTML and colours the whole remaining text with the description colour.
     */
    private SpannableStringBuilder getDescriptionText(String text)
    {
        text                        = Util.stripHtml(text);
        SpannableStringBuilder ssb  = new SpannableStringBuilder(text);
        ssb.setSpan(descriptionColorCode(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private SpannableStringBuilder getTitleText(String text)
    {
         SpannableStringBuilder ssb = new SpannableStringBuilder(text);
         ssb.setSpan(titleColorCode(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Rebuilds text word by word, joined by single spaces, tracking the builder length in
     * startIndex. For "Team meeting" with search "me", "Team" has no match and is coloured 0..4; "
     * meeting" matches, so " me" (4..7, leading space included) is highlighted and bold and 7..12
     * gets nonHighlightColor.
     */
    private SpannableStringBuilder highlightSearchText(String text, int nonHighlightColor)
    {
        /*
         *  Highlight the matching prefix of every word that starts with one of the search words.
         */
        SpannableStringBuilder ssb          = new SpannableStringBuilder();
        short startIndex                    = 0;
        short SEARCH_LEN                    = 0;

        String[] search                     = searchText_lwr.split(" ");
        String[] name                       = text.split(" ");

        // The label lets a matched word skip the plain append below and move to the next word.
        searchLoop: for(short j = 0, k = 0; j < name.length; j++)
        {
            String words            = name[j];
            String wordslwr         = words.toLowerCase();
            String str              = "";
            {
                for(k = 0; k < search.length; k++)
                {
                    str             = search[k];
                    // The first search word, in order, that is a prefix of this word decides the
                    // highlighted length.
                    if(wordslwr.startsWith(str))
                    {
                        // split removed the spaces, so every word after the first gets one back,
                        // and the highlighted length counts it.
                        if(j != 0)
                        {
                            words       = " " + words;
                            SEARCH_LEN  = (short) (str.length() + 1);
                        }
                        else
                        {
                            SEARCH_LEN      = (short) str.length();
                        }
                        ssb.append(words);
                        ssb.setSpan(userFormatUtils.highlightColorSpan(), startIndex, startIndex + SEARCH_LEN, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + SEARCH_LEN, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        startIndex += SEARCH_LEN;
                        // The rest of the word after the highlighted prefix gets the normal
                        // colour.
                        ssb.setSpan(new ForegroundColorSpan(nonHighlightColor), startIndex, startIndex + words.length() - SEARCH_LEN, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        startIndex += words.length() - SEARCH_LEN;
                        continue searchLoop;
                    }
                }
            }
            // An unmatched word is appended with its restored space and coloured entirely in
            // nonHighlightColor.
            if(j != 0)
            {
                words           = " " + words;
            }
            ssb.append(words);
            SEARCH_LEN          = (short) words.length();
            ssb.setSpan(new ForegroundColorSpan(nonHighlightColor), startIndex, startIndex + SEARCH_LEN, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex += SEARCH_LEN;
        }

        return ssb;
    }
}
