package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.callback.EmailReplyCallback;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdesklib.util.DeskBitmapUtil;
import com.privalia.srimaxutility.AttachmentType;
import com.privalia.srimaxutility.BitmapUtil;

import java.util.ArrayList;

/**
 * The files picked for an email reply, each as a thumbnail (or type icon) with its name and a mark
 * to take it out again.
 */
public class EmailAttachmentAdapter extends RecyclerView.Adapter<EmailAttachmentAdapter.AttachmentHolder> {
    public EmailReplyCallback replyCallback = null;
    private final Context myContext;
    private final int size;
    private ArrayList<DeskFile> attachments = new ArrayList<>();

    public EmailAttachmentAdapter(Context context) {
        myContext = context;
        size = (int) context.getResources().getDimension(R.dimen.value_util_120);
    }

    /**
     * The list is shared, not copied: removals here change the caller's list.
     */
    public void setAttachments(ArrayList<DeskFile> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AttachmentHolder(myContext, size);
    }

    @Override
    public void onBindViewHolder(AttachmentHolder holder, int position) {
        DeskFile deskFile = attachments.get(position);
        holder.name.setText(deskFile.name);
        holder.image.setImageBitmap(thumbnail(deskFile));
    }

    private Bitmap thumbnail(DeskFile deskFile) {
        DeskBitmapUtil bitmapUtil = DeskBitmapUtil.getInstance();
        if (AttachmentType.isPhoto(deskFile.ext)) {
            Bitmap thumb = BitmapUtil.getThumb(deskFile.path, size, size);
            if (thumb != null)
                return thumb;
        }
        if (AttachmentType.isPdf(deskFile.ext))
            return bitmapUtil.bitmap_pdf;
        if (AttachmentType.isDoc(deskFile.ext))
            return bitmapUtil.bitmap_doc;
        if (AttachmentType.isSheet(deskFile.ext))
            return bitmapUtil.bitmap_sheet;
        if (AttachmentType.isZip(deskFile.ext))
            return bitmapUtil.bitmap_zip;
        return bitmapUtil.bitmap_file;
    }

    private void remove(int position) {
        if (position < 0 || position >= attachments.size())
            return;
        attachments.remove(position);
        notifyItemRemoved(position);
        if (replyCallback != null)
            replyCallback.updateLayout();
    }

    class AttachmentHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name;

        AttachmentHolder(Context context, int size) {
            super(new LinearLayout(context));
            LinearLayout layout = (LinearLayout) itemView;
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = size / 20;
            layout.setPadding(padding, padding, padding, padding);

            FrameLayout frame = new FrameLayout(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, new FrameLayout.LayoutParams(size, size));
            TextView removeMark = new TextView(context);
            removeMark.setText("\u2715");
            removeMark.setTextColor(Color.WHITE);
            removeMark.setBackgroundColor(Color.parseColor("#80000000"));
            removeMark.setPadding(padding * 2, padding, padding * 2, padding);
            removeMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(getAdapterPosition());
                }
            });
            frame.addView(removeMark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            layout.addView(frame);

            name = new TextView(context);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            name.setMaxWidth(size);
            layout.addView(name);
        }
    }
}
