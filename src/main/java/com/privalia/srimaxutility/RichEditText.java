package com.privalia.srimaxutility;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import java.io.File;

/**
 * An edit box that also takes images (stickers, GIFs) inserted from the keyboard. Each image is
 * copied into the app's cache and its path handed to the KeyBoardInputCallbackListener; text
 * content is inserted as usual.
 */
public class RichEditText extends AppCompatEditText {

    private static final String[] MIME_TYPES = {"image/gif", "image/png", "image/jpeg", "image/webp"};

    public interface KeyBoardInputCallbackListener {
        void selectedSticker(String path);
    }

    private KeyBoardInputCallbackListener keyBoardInputCallbackListener = null;

    public RichEditText(Context context) {
        super(context);
        listenToContent();
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenToContent();
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listenToContent();
    }

    public void setKeyBoardInputCallbackListener(KeyBoardInputCallbackListener listener) {
        this.keyBoardInputCallbackListener = listener;
    }

    private void listenToContent() {
        ViewCompat.setOnReceiveContentListener(this, MIME_TYPES, (view, payload) -> {
            Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(item -> item.getUri() != null);
            ContentInfoCompat uriContent = split.first;
            if (uriContent != null) {
                ClipData clip = uriContent.getClip();
                for (int i = 0; i < clip.getItemCount(); i++)
                    receiveImage(clip.getItemAt(i).getUri(), clip.getDescription().getMimeType(0));
            }
            return split.second;
        });
    }

    private void receiveImage(Uri uri, String mimeType) {
        if (keyBoardInputCallbackListener == null)
            return;
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String name = "sticker_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext);
        String dir = getContext().getCacheDir().getPath() + File.separator + "stickers";
        keyBoardInputCallbackListener.selectedSticker(FileUtil.parseFile(getContext(), uri, name, dir));
    }
}
