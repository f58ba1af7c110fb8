/*
 * Shows a thumbnail for each attachment file path in a list, with a remove button on each row.
 * refresh swaps in a new path list and redraws every row. Each ViewHolder remembers the path it
 * was last bound to, and a tap on its remove icon deletes that path from the shared list and
 * animates only that row away. Because the list from refresh is kept by reference, removals also
 * change the caller's list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.privalia.outputwall.R;

import java.io.File;
import java.util.ArrayList;

public class NewPostAttachmentAdapter extends RecyclerView.Adapter<NewPostAttachmentAdapter.ViewHolder>
{
    private Context mContext                                    = null;
    private ArrayList<String> filePaths                         = null;
    private LayoutInflater inflater                             = null;
    private int thumbSize;

    public NewPostAttachmentAdapter(Context context)
    {
        this.mContext           = context;
        // Starts with an empty list so getItemCount returns 0 before the first refresh.
        filePaths               = new ArrayList<String>(0);
        inflater                = LayoutInflater.from(mContext);
        // getDimension returns pixels as a float, and the cast truncates it to the width used to
        // scale thumbnails.
        thumbSize               = (int) mContext.getResources().getDimension(R.dimen.wall_post_thumb_size);
    }

    public void refresh(ArrayList<String> filePaths)
    {
        // The list is stored, not copied, so removals made in onClick show up in the caller's
        // list.
        this.filePaths = filePaths;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view                           = inflater.inflate(R.layout.layout_newpostattachment, parent, false);
        return new NewPostAttachmentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.bindView(position);
    }

    @Override
    public int getItemCount()
    {
        return filePaths.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView imageView_thumb   = null;
        private ImageView imageView_remove  = null;
        private String filepath             = null;

        public ViewHolder(View view)
        {
            super(view);
            imageView_thumb         = view.findViewById(R.id.layout_newpostattachment_postimage);
            imageView_remove        = view.findViewById(R.id.layout_newpostattachment_remove);
            imageView_remove.setOnClickListener(this);
        }
        public void bindView(int position)
        {
            // The path is saved, not the position, because removals shift the positions of the
            // rows after it.
            this.filepath       = filePaths.get(position);
            AQuery aQuery       = new AQuery(mContext);
            aQuery.id(imageView_thumb);
            // AQuery loads the local file into imageView_thumb, keeps it in its memory cache and
            // downsamples it toward thumbSize.
            aQuery.image(new File(filepath), true, thumbSize, new BitmapAjaxCallback());
        }

        @Override
        public void onClick(View v)
        {
            // The current index is looked up by path so it is correct after earlier removals;
            // indexOf returns -1 when the path is already gone, which makes the tap a no-op.
            short position      = (short) filePaths.indexOf(filepath);
            if (position < 0)
                return;
            // remove(Object) deletes the first equal string, the same entry indexOf found, so the
            // notified position matches even with duplicate paths.
            filePaths.remove(filepath);
            notifyItemRemoved(position);
        }
    }

}
