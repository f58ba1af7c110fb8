/*
 * Shows a thumbnail grid for the attachments of one ticket message. Each entry in jsonArray is
 * parsed into an Attachment at bind time. Photos load a remote thumbnail through the shared
 * thumbnail loader, and other files show a fixed icon bitmap for their type. Tapping a thumbnail
 * builds an Intent for the image viewer with the whole array and the tapped position, and hands it
 * to the callback. The constructor sets none of ticketMessage, jsonArray or callback, so they must
 * be assigned before the list is shown or tapped.
 */
package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputdesklib.Activity_Desk_ImageViewer;
import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.callback.TicketMessageCallback;
import com.privalia.outputdesklib.database.models.Attachment;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.loader.ImageLoader;
import com.privalia.outputdesklib.util.DeskApi;
import com.privalia.outputdesklib.util.DeskBitmapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketMessageAttachmentAdapter extends RecyclerView.Adapter<TicketMessageAttachmentAdapter.TMessageAttachmentViewHolder> {

    private LayoutInflater inflater = null;
    protected TicketMessage ticketMessage = null;
    /**
     * One JSON object per attachment; getItemCount returns its length.
     */
    protected JSONArray jsonArray = null;

    private OutputDesk outputDesk = null;
    private ImageLoader imageThumbLoader = null;
    private DeskBitmapUtil bitmapUtil = null;

    private Context myContext;
    /**
     * Receives the viewer Intent together with the tapped view and the file name.
     */
    protected TicketMessageCallback callback;

    public TicketMessageAttachmentAdapter(Context context) {
        myContext = context;
        this.inflater = LayoutInflater.from(context);
        this.outputDesk = OutputDesk.getInstance();
        // Shared instances: one thumbnail loader and one set of preloaded type icons.
        this.imageThumbLoader = ImageLoader.getImageLoaderThumbInstance();
        this.bitmapUtil = DeskBitmapUtil.getInstance();
    }

    @Override
    public int getItemCount() {
        return this.jsonArray.length();
    }

    @Override
    public TMessageAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.layout_desk_image_thumb, parent, false);
        return new TMessageAttachmentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TMessageAttachmentViewHolder holder, int position) {
        try {
            // Stored so a click can tell the viewer which attachment to open first.
            holder.position = position;
            Attachment attachment = new Attachment();
            // If the element at this position is not a JSON object, the exception is caught and
            // the holder is not rebound.
            attachment.bind(jsonArray.getJSONObject(position));
            holder.bindAttachment(attachment);
        } catch (JSONException je) {
        }
    }

    protected class TMessageAttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;

        private ImageView imageView;
        private Attachment attachment = null;

        public TMessageAttachmentViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.layout_desk_image_thumb_imgview);
            imageView.setOnClickListener(this);
        }

        /**
         * Builds the URL from the attachment base URL, the API path, the ticket entity id, a date
         * segment and the file name. The date part before 'T' is split on '-' into year, month and
         * day, and the segment is month, dash, year, so a postedon shaped YYYY-MM-DDT... gives
         * MM-YYYY.
         */
        public void bindObject(JSONObject jsonObject) {
            try {
                String time = ticketMessage.postedon.split("T")[0];
                String[] dateArray = time.split("-");
                //This contains individual terms of year month date From TICKET-POSTED-TIMESTAMP
                String yearMonth = dateArray[1] + "-" + dateArray[0];

                String uri = outputDesk.getAttachmentUrl() + DeskApi.API_ATTACHMENT + ticketMessage.ticket_entityid + "/" + yearMonth + "/" + jsonObject.getString("file");
                imageThumbLoader.DisplayImage(uri, imageView);
            } catch (JSONException je) {
            }
        }

        public void bindAttachment(Attachment attachment) {
            this.attachment = attachment;
            // Photos load asynchronously from a URL built from the message's entity id and posting
            // time. Other files get the first matching type icon, with the generic file icon as
            // the fallback.
            if (this.attachment.isPhoto()) {
                imageThumbLoader.DisplayImage(this.attachment.attachmentUrl(ticketMessage.ticket_entityid, ticketMessage.postedon), imageView);
            } else {
                if (this.attachment.isPdf()) {
                    imageView.setImageBitmap(bitmapUtil.bitmap_pdf);
                } else if (this.attachment.isDoc()) {
                    imageView.setImageBitmap(bitmapUtil.bitmap_doc);
                } else if (this.attachment.isSheet()) {
                    imageView.setImageBitmap(bitmapUtil.bitmap_sheet);
                } else if (this.attachment.isZip()) {
                    imageView.setImageBitmap(bitmapUtil.bitmap_zip);
                } else {
                    imageView.setImageBitmap(bitmapUtil.bitmap_file);
                }
            }
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(myContext, Activity_Desk_ImageViewer.class);
            intent.putExtra("com.privalia.outputdesklib.position", this.position);
            // The full array goes as a JSON string so the viewer can page through every
            // attachment, not only the tapped one.
            intent.putExtra("com.privalia.outputdesklib.files", jsonArray.toString());
            intent.putExtra("com.privalia.outputdesklib.ticketentityid", ticketMessage.ticket_entityid);
            intent.putExtra("com.privalia.outputdesklib.ticketmessagepostedon", ticketMessage.postedon);
            // The attachment and view of this holder's last bind are passed along with the Intent.
            callback.showAttachmentViewer(intent, imageView, attachment.filename);
        }
    }
}
