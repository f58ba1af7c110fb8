/*
 * Builds the slide-up email reply panel: a toolbar menu, a rich-text editor, a strip of
 * attachments and an optional signature preview. Menu taps drive the flow. Send validates the
 * HTML, hides the menu actions and keyboard, shows the loading view, and 500 ms later passes the
 * message, the attachment list and the signature flag to the ReplyViewCallback. The attachment
 * menu opens a popup that starts a photo or file picker; setAttachments and refreshAttachment feed
 * files into the same list the adapter displays. As a FragmentDetailCallback it reports whether
 * anything has been entered so the host can warn before discarding.
 */
package com.privalia.outputdesklib.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputdesklib.Activity_Desk_CannedResponse;
import com.privalia.outputdesklib.Fragment_Detail;
import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.adapter.EmailAttachmentAdapter;
import com.privalia.outputdesklib.callback.EmailReplyCallback;
import com.privalia.outputdesklib.callback.ReplyViewCallback;
import com.privalia.outputdesklib.model.CannedResponse;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdesklib.util.DeskUtil;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.popup.Popup;
import com.privalia.srimaxutility.popup.PopupListView;

import com.privalia.htmllibrary.RichEditor;

import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EmailReplyView implements Toolbar.OnMenuItemClickListener, Popup.OnPopupListClickListener,
        EmailReplyCallback, Fragment_Detail.FragmentDetailCallback{

    /**
     * These labels serve both as popup item keys in showAttachment and as case labels in
     * onPopupItemClick; being final with literal values makes them constants that a switch
     * accepts.
     */
    private final String PHOTOS = "Photos";
    private final String ATTACHFILE = "Attach File";


    private Context myContext = null;
    private Resources resources = null;
    private ReplyViewCallback callback = null;

    private RelativeLayout relativeLayout = null;
    private Toolbar toolbar = null;
    private EditText editText = null;
    private Handler handler = null;
    private RichEditor richEditor = null;
    private boolean signature_enabled = false;
    private ViewSwitcher viewSwitcher = null;
    private LoadingView loadingView = null;
    private PopupListView popup_attachment = null;
    private TextView txtview_signature = null;
    private RecyclerView recyclerView = null;
    private ArrayList<DeskFile> attachments = null;
    private EmailAttachmentAdapter attachmentAdapter = null;

    private MenuItem item_attachment = null;
    private MenuItem item_cannedresponse = null;
    private MenuItem item_signature = null;


    /**
     * The context is later cast to Activity for hiding the keyboard and starting pickers, so it
     * must be an Activity.
     */
    public EmailReplyView(Context context, LayoutInflater inflater, ReplyViewCallback callback) {
        myContext = context;
        resources = context.getResources();
        attachments = new ArrayList<>();
        this.callback = callback;
        handler = new Handler();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        short topmargin = (short) context.getResources().getDimension(R.dimen.value_util_15);
        params.topMargin = topmargin;
        relativeLayout = (RelativeLayout) inflater.inflate(R.layout.layout_desk_slide_up_view, null);
        relativeLayout.setLayoutParams(params);

        toolbar = relativeLayout.findViewById(R.id.layout_desk_slide_up_view_toolbar);
        toolbar.inflateMenu(R.menu.menu_desk_emailreply);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance);
        toolbar.setTitle(resources.getString(R.string.desk_email_reply));
        Menu menu = toolbar.getMenu();
        // Items are fetched by position, so these three lines depend on the order of entries in
        // the menu resource; reordering that menu changes which item each field holds.
        item_cannedresponse = menu.getItem(0);
        item_attachment = menu.getItem(1);
        item_signature = menu.getItem(2);

        OutputDesk outputDesk = OutputDesk.getInstance();
        // not operator code
        if(!outputDesk.isOperator()) {
            item_cannedresponse.setVisible(false);
            item_signature.setVisible(false);
        }

        viewSwitcher = relativeLayout.findViewById(R.id.layout_desk_slide_up_view_viewswitcher);
        loadingView = relativeLayout.findViewById(R.id.layout_desk_slide_up_view_loadingview);

        recyclerView =  relativeLayout.findViewById(R.id.layout_desk_slide_up_view_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(myContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        attachmentAdapter = new EmailAttachmentAdapter(myContext);
        // The adapter gets the same list object, so additions made later by refreshAttachment show
        // up after notifyDataSetChanged without being set again.
        attachmentAdapter.setAttachments(attachments);
        attachmentAdapter.replyCallback = this;
        recyclerView.setAdapter(attachmentAdapter);

        txtview_signature = relativeLayout.findViewById(R.id.layout_desk_slide_up_view_signature);
        txtview_signature.setVisibility(View.GONE);

        // This runs after the operator check, so a non-empty signature makes the signature item
        // visible again whatever the operator status.
        if(outputDesk.signature.isEmpty()) {
            item_signature.setVisible(false);
        } else {
            txtview_signature.setText(Util.stripHtml(outputDesk.signature));
            item_signature.setVisible(true);
        }

        richEditor = relativeLayout.findViewById(R.id.layout_desk_slide_up_view_htmleditor);
        richEditor.setBackgroundColor(ContextCompat.getColor(myContext, R.color.util_webview_bg));
        richEditor.setPlaceholder(resources.getString(R.string.desk_compose_email));
    }



    // generate the number of columns to keep the number of pixels constant as the screen grows
    public int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float columnWidth = context.getResources().getDimension(R.dimen.value_util_150) / displayMetrics.density;
        int noOfColumns = (int) (dpWidth / columnWidth);
        if(noOfColumns < 2) {
            noOfColumns = 2;
        }
        return noOfColumns;
    }

    public View getParentLayout() {
        return relativeLayout;
    }
    /**
     * Replaces the horizontal strip set in the constructor with a grid whose width in columns
     * follows calculateNoOfColumns.
     */
    public void resetLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(myContext, calculateNoOfColumns(myContext));
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setText(String text) {
        richEditor.setHtml(text);
    }

    /**
     * A canned response replaces the editor content when it is blank, and is appended after two
     * line breaks otherwise. For example, existing "Hi" plus response "Thanks" gives
     * "Hi<br/><br/>Thanks".
     */
    public void setCannedResponse(CannedResponse cresponse) {
        String desc = cresponse.resonse_description;
        String toset = "";
        String html = richEditor.getHtml();
        if(isEmpty(html)) {
            toset = desc;
        } else {
            toset = html + "<br/><br/>" + desc;
        }
        richEditor.setHtml(toset);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_desk_emailreply_attachment) {
            showAttachment();
        } else if(id == R.id.menu_desk_emailreply_send) {
            // The HTML is captured now, so edits made during the 500 ms delay are not sent.
            final String message = richEditor.getHtml();
            if(validate(message)) {
                // Hiding send, canned-response and attachment items keeps a second tap from
                // sending twice while the request is pending.
                item.setVisible(false);
                item_cannedresponse.setVisible(false);
                item_attachment.setVisible(false);
                ActivityUtil.hideKeyboard((Activity)myContext);
                showLoadingView();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        send(message);
                    }
                };
                handler.postDelayed(runnable, 500);
            }
        } else if(id == R.id.menu_desk_emailreply_canned) {
            openCannedResponse();
        } else if(id == R.id.menu_desk_emailreply_signature) {
            showOrHideSignature();
        }
        return true;
    }


    @Override
    public void onPopupItemClick(Popup popup, short i, String s) {
        if(popup == popup_attachment) {
            switch (s) {
                case PHOTOS: {
                    showMultiPhotoPicker();
                    break;
                }
                case ATTACHFILE: {
                    openDefaultPicker();
                    break;
                }
            }
        }
    }

    @Override
    public void updateLayout() {
        recyclerView.requestLayout();
    }

    /**
     * Replaces the list reference, so later refreshAttachment calls add to the caller's list
     * object.
     */
    public void setAttachments(ArrayList<DeskFile> collections) {
        attachments = collections;
        attachmentAdapter.setAttachments(attachments);
        attachmentAdapter.notifyDataSetChanged();
    }

    public void refreshAttachment(ArrayList<DeskFile> deskFiles) {
        attachments.addAll(deskFiles);
        attachmentAdapter.notifyDataSetChanged();
    }

    public void refreshAttachment(DeskFile deskFile) {
        attachments.add(deskFile);
        attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the album picker with a selection limit of 5 and request code 505; the result goes to
     * the hosting Activity's onActivityResult.
     */
    private void showMultiPhotoPicker(){
        Intent i = new Intent(myContext, AlbumSelectActivity.class);
        i.putExtra("limit", 5);
        ((Activity)myContext).startActivityForResult(i, 505);
    }
    private void openDefaultPicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity)myContext).startActivityForResult(intent, 502);
    }

    private void openCannedResponse(){
        Activity_Desk_CannedResponse.startCannedResponce(myContext);
    }

    /**
     * Only the preview and flag change here; the flag is what send passes on, so it decides
     * whether the signature is included.
     */
    private void showOrHideSignature() {
        signature_enabled = !signature_enabled;
        if(signature_enabled) {
            txtview_signature.setVisibility(View.VISIBLE);
        } else {
            txtview_signature.setVisibility(View.GONE);
        }
    }
    private void showAttachment() {
        // The popup is anchored on the send item, and the reference is kept so onPopupItemClick
        // can tell it from other popups.
        View anchorView = toolbar.findViewById(R.id.menu_desk_emailreply_send);
        PopupListView popupListView = new PopupListView(myContext, null);
        popupListView.setOnPopupListClickListener(this);
        LinkedHashMap<String,Integer> hashMap = new LinkedHashMap<>();
        hashMap.put(PHOTOS, 0);
        hashMap.put(ATTACHFILE, 0);
        popupListView.setItems(hashMap);
        popupListView.hideIconView();
        popupListView.show(anchorView);
        popup_attachment = popupListView;
    }

    private void showCannedResponseList() {
        View anchorView = toolbar.findViewById(R.id.menu_desk_emailreply_canned);
    }


    private void showLoadingView() {
        if(viewSwitcher.getCurrentView() != loadingView) {
            viewSwitcher.showNext();
        }
    }

    private boolean validate(String text) {
        if(isEmpty(text)) {
            ActivityUtil.showToastMessageAsCenter(myContext, "Please type a valid text");
            return false;
        }
        return true;
    }

    /**
     * Text counts as empty when it is null or when DeskUtil.jsoup_striphtml leaves an empty
     * string, so markup without text is treated as blank.
     */
    private boolean isEmpty(String text){
        boolean status = false;
        if(text == null) {
            status = true;
        } else {
            String temp = DeskUtil.jsoup_striphtml(text);
            if(temp.isEmpty()) status = true;
        }
        return status;
    }

    private void send(String message) {
        callback.sendEmail(message, getAttachments(), signature_enabled);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller also reach the
     * adapter's data.
     */
    public ArrayList<DeskFile> getAttachments(){
        return attachments;
    }

    public void showProgressText(String message){
        loadingView.setProgressText(message);
    }


    @Override
    public boolean isContentTyped() {
        boolean content = false;
        if (!content) {
            if (!isEmpty(richEditor.getHtml())) {
                content = true;
            }
        }
        if(!content) {
            if(getAttachments().size() > 0) {
                content = true;
            }
        }
        return content;
    }

    @Override
    public String getWarningMessage() {
        return resources.getString(R.string.desk_discard_email_reply);
    }


}
