/*
 * Shows a removable list of file attachments, each row giving the file name, the formatted size
 * and a remove icon. setFiles stores the caller's list itself rather than a copy, so removals made
 * here change that list too, and changes made elsewhere need refresh before they show. Tapping
 * remove deletes that file and animates its row out. Once the list is empty, the recycler view
 * given to setRecyclerView is asked to lay out again.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privalia.srimaxutility.OUMFile;

import java.util.ArrayList;

import privalia.outputmessenger.R;

public class AnnouncementAttachmentAdapter extends RecyclerView.Adapter<AnnouncementAttachmentAdapter.ViewHolder>
{
    private LayoutInflater inflater = null;
    private ArrayList<OUMFile> files = null;
    private RecyclerView recyclerView = null;
    private Context myContext;

    public AnnouncementAttachmentAdapter(Context context) {
        myContext = context;

        this.files = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    public void setFiles(ArrayList<OUMFile> files)
    {
        this.files = files;
    }

    public void setRecyclerView(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return (new ViewHolder(inflater.inflate(R.layout.layout_messenger_announcemnt_attachment, parent, false)));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView txtview_name = null;
        private TextView txtview_size = null;
        private ImageView imgview_remove = null;
        private OUMFile oumFile = null;

        public ViewHolder(View itemView)
        {
            super(itemView);

            txtview_name = (TextView) itemView.findViewById(R.id.layout_messenger_announcement_attachment_txtview_fname);
            txtview_size = (TextView) itemView.findViewById(R.id.layout_messenger_announcement_attachment_txtview_fsize);

            imgview_remove = (ImageView) itemView.findViewById(R.id.layout_messenger_announcement_attachment_imgview_remove);
            imgview_remove.setOnClickListener(this);
        }

        protected void bind(int position)
        {
            // The file object is kept so that the click handler can look up its current index.
            // After earlier removals, that index can differ from the position bound here.
            oumFile = files.get(position);

            txtview_name.setText(oumFile.filename);
            txtview_size.setText(oumFile.sizeStringFormat());
        }

        @Override
        public void onClick(View view)
        {
            // indexOf matches by the file object's equals. A negative result means the file is
            // already gone, for example after a double tap, so nothing is removed.
            int currentposition = files.indexOf(oumFile);
            if(currentposition < 0) return;

            files.remove(currentposition);
            // Only the removed row is notified, so the rows below shift up with animation instead
            // of being fully rebound.
            notifyItemRemoved(currentposition);

            // When the last file goes, the recycler view is asked to measure again so that a
            // wrap-content list can shrink. setRecyclerView must have been called before this
            // point.
            if(files.size() == 0)
            {
                recyclerView.requestLayout();
            }
        }
    }
}
