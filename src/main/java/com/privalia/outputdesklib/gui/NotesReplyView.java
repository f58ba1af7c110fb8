package com.privalia.outputdesklib.gui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.privalia.outputdesklib.Fragment_Detail;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.callback.ReplyViewCallback;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.ActivityUtil;

/**
 * Slide-up composer of an internal note (plain text). Send hands the text to ReplyViewCallback;
 * the host closes the view when the server confirms the note.
 */
public class NotesReplyView implements Toolbar.OnMenuItemClickListener, Fragment_Detail.FragmentDetailCallback {
    private final Context myContext;
    private final ReplyViewCallback callback;
    private final RelativeLayout relativeLayout;
    private final EditText editText;
    private final LoadingView loadingView;
    private final MenuItem item_send;

    public NotesReplyView(Context context, LayoutInflater inflater, ReplyViewCallback callback) {
        myContext = context;
        this.callback = callback;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = (short) context.getResources().getDimension(R.dimen.value_util_15);
        relativeLayout = (RelativeLayout) inflater.inflate(R.layout.layout_desk_slide_up_notesview, null);
        relativeLayout.setLayoutParams(params);

        Toolbar toolbar = relativeLayout.findViewById(R.id.layout_desk_slide_up_notesview_toolbar);
        toolbar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance);
        toolbar.setTitle("Internal Note");
        item_send = toolbar.getMenu().add("Send");
        item_send.setIcon(R.drawable.icon_desk_send_dark);
        item_send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(this);

        loadingView = relativeLayout.findViewById(R.id.layout_desk_slide_up_notesview_loadingview);
        editText = relativeLayout.findViewById(R.id.layout_desk_slide_up_notesview_edittext);
    }

    public View getParentLayout() {
        return relativeLayout;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == item_send) {
            String content = editText.getText().toString().trim();
            if (content.isEmpty()) {
                ActivityUtil.showToastMessageAsCenter(myContext, "Please type a valid text");
            } else {
                // Hidden so that the note cannot be sent twice while waiting for the server.
                item_send.setVisible(false);
                if (myContext instanceof Activity)
                    ActivityUtil.hideKeyboard((Activity) myContext);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.showLoadingProgress();
                callback.sendNotes(content);
            }
        }
        return true;
    }

    @Override
    public boolean isContentTyped() {
        return !editText.getText().toString().trim().isEmpty();
    }

    @Override
    public String getWarningMessage() {
        return "Discard this internal note?";
    }
}
