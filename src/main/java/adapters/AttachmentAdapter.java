/*
 * Shows a post's attachments from a JSON array, choosing a photo or video row layout by each
 * attachment's type. Each bind parses the array entry into a PostAttachments, loads photos from a
 * URL built on the configured base path, and keeps the parsed attachment on the holder. Tapping
 * the image opens an image viewer through the post callback, passing the whole array as a string
 * along with the tapped position. The attachments array starts empty and postCallback starts null;
 * both are protected so that others can fill them.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import backend.PostImageLoader;

import callback.PostCallback;

import com.privalia.outputwall.Activity_ImageViewer;
import com.privalia.outputwall.R;

import config.OutputWallConfig;

import database.models.PostAttachments;

import org.json.JSONArray;
import org.json.JSONException;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder>
{
    private LayoutInflater inflater = null;
    private Context mContext;
    private OutputWallConfig outputWallConfig = null;
    private PostImageLoader postImageLoader = null;

    protected PostCallback postCallback = null;
    protected JSONArray attachments = null;

    public AttachmentAdapter(Context context)
    {
        mContext = context;

        this.inflater = LayoutInflater.from(context);

        this.outputWallConfig = OutputWallConfig.getInstance();
        this.postImageLoader = PostImageLoader.getInstance();

        initialize();
    }

    /**
     * This runs from the constructor, so an override in a subclass runs before that subclass's own
     * field initialisers have been applied.
     */
    protected void initialize()
    {
        this.attachments = new JSONArray();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The entry is parsed again on every call, and the type's ordinal becomes the view type
        // that onCreateViewHolder compares with Photo. A JSON error falls back to 0, the ordinal
        // of the first Type constant.
        try
        {
            PostAttachments attachment = new PostAttachments();
            attachment.bind(attachments.getJSONObject(position));

            return attachment.getType().ordinal();
        }
        catch (JSONException e)
        {
            return 0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = null;
        PostAttachments.Type type = null;
        // Every view type that is not Photo's ordinal gets the video layout and the Video type.
        if(viewType == PostAttachments.Type.Photo.ordinal())
        {
            view = inflater.inflate(R.layout.layout_attachment, viewGroup, false);
            type = PostAttachments.Type.Photo;
        }
        else
        {
            view = inflater.inflate(R.layout.layout_attachment_video, viewGroup, false);
            type = PostAttachments.Type.Video;
        }

        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.type = type;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // A JSON error skips the rest of the bind, so the holder keeps the attachment it held
        // before.
        try
        {
            // The position is stored on the image so that the click handler reads the index this
            // recycled row shows now.
            viewHolder.imageView.setTag(position);

            PostAttachments attachment = new PostAttachments();
            attachment.bind(attachments.getJSONObject(position));

            // Only photos have an image requested here.
            if(attachment.isPhoto())
            {
                String url =  outputWallConfig.getUrlPath() + "/output//uploads/1/wall/246/" + attachment.file_path;

                postImageLoader.DisplayImage(url, viewHolder.imageView);
            }

            viewHolder.attachment = attachment;

        } catch (JSONException e) {

        }
    }

    @Override
    public int getItemCount()
    {
        return attachments.length();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected ImageView imageView = null;
        protected PostAttachments attachment = null;
        protected PostAttachments.Type type;

        public ViewHolder(View view)
        {
            super(view);

            this.imageView = (ImageView) view.findViewById(R.id.layout_attachment_postimage);
            this.imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position comes from the Integer tag set in onBindViewHolder and is unboxed here.
            int position = (int) view.getTag();

            Intent intent = new Intent(mContext, Activity_ImageViewer.class);
            intent.putExtra("com.privalia.outputwall.filepaths" , attachments.toString());
            intent.putExtra("com.privalia.outputwall.position" , position);

            // postCallback must be set by the time of a tap. The callback receives the intent, the
            // tapped image view and the attachment's file path.
            postCallback.showImageViewer(intent, imageView, attachment.file_path);
        }
    }
}
