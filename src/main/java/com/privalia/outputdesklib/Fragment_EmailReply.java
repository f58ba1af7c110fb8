/*
 * Builds a reply screen for a support ticket entirely in code: a toolbar with send and attach
 * actions sits above a ViewSwitcher that flips between the editor (a horizontal attachment strip
 * over a text box) and a loading view. The ticket id, entity id, timestamp and prior status come
 * from the host activity's intent. Sending goes through a popup of four status choices, then an
 * AsyncTask that builds and sends a TicketMessage off the main thread. A broadcast receiver,
 * registered while the view exists, updates the loading text and finishes the activity when a
 * matching ticket or message id is announced.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputdesklib.adapter.EmailAttachmentAdapter;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.callback.EmailReplyCallback;
import com.privalia.outputdesklib.callback.FragmentCallback;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.popup.Popup;
import com.privalia.srimaxutility.popup.PopupListView;

import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public class Fragment_EmailReply extends Fragment implements Toolbar.OnMenuItemClickListener, Popup.OnPopupListClickListener, EmailReplyCallback, FragmentCallback {

    private String ticketid;
    private String entityid;
    /**
     * Read from the c_updatedon intent extra and copied unchanged into each sent message's snd_rt.
     */
    private String rt;
    /**
     * Status the ticket had when the screen opened; AsyncSave compares the chosen status against
     * it.
     */
    private String oldstatus;
    private final String PHOTOS="Photos";
    private final String ATTACHFILE="Attach file";
    /**
     * Public so other code can reuse this text, for example as an info message in the progress
     * broadcast.
     */
    public static final String INFO_UPLOAD_ATTACHMENTS="Uploading Attachments";

    private Activity activity=null;
    private RelativeLayout parentlayout=null;
    /**
     * One shared LayoutParams slot that each initialize method overwrites before use, so no view
     * keeps params meant for another.
     */
    private RelativeLayout.LayoutParams params=null;
    private Resources resources=null;
    private Toolbar toolbar=null;
    /**
     * Id of the last message built by AsyncSave; the close broadcast finishes the activity only
     * when it carries this same id.
     */
    private String cmsgid=null;
    private ViewSwitcher viewSwitcher=null;
    private LoadingView loadingView=null;
    private ScrollView scrollView=null;
    private EditText editText=null;
    private RecyclerView recyclerView=null;
    private EmailAttachmentAdapter attachmentAdapter=null;
    /**
     * Created in onCreate, before any view exists, so initializeEditbox can hand this same list to
     * the adapter.
     */
    private ArrayList<DeskFile> attachments=null;
    private PopupListView popup_send=null;
    /**
     * The two popups are kept only so onPopupItemClick can tell, by identity, which one raised a
     * click.
     */
    private PopupListView popup_attachment=null;

   @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and used by every later step, so the fragment must be
        // attached before onCreate runs.
        this.activity=this.getActivity();
        this.resources=this.activity.getResources();
        this.attachments=new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: the toolbar must be added first, because the switcher is placed below the
        // toolbar's id util_id_2.
        this.parentlayout=new RelativeLayout(this.activity);
        this.initializeToolbar(inflater);
        this.initializeViewSwitcher();

        IntentFilter filter=new IntentFilter();
        filter.addAction("desk_emailreply_ticket");
        filter.addAction("desk_emailreply_infomessage");
        filter.addAction("desk_emailreply_close");
        // Registered for the whole life of the view and paired with the unregister call in
        // onDestroyView.
        Util.registerMyReceiver(this.activity,this.receiver,filter);

        return this.parentlayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

       // Extras are read here, after the view exists, so ticketid is null until this point; the
       // ticket broadcast depends on it.
       Intent intent=this.activity.getIntent();
       this.ticketid=intent.getStringExtra("com.privalia.outputdesklib.ticketid");
       this.entityid=intent.getStringExtra("com.privalia.outputdesklib.ticketentityid");
       this.rt=intent.getStringExtra("com.privalia.outputdesklib.c_updatedon");
       this.oldstatus=intent.getStringExtra("com.privalia.outputdesklib.ticketstatus");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception from unregistering is ignored, for example when the receiver is not
        // registered.
        try { this.activity.unregisterReceiver(this.receiver);}catch (Exception e) {}
    }

    @Override
    public void onPopupItemClick(Popup popup, short index, String item) {

        if(popup==this.popup_send) {
            // Map the chosen submit option to a ticket status code
            String ticketstatus="O";

            // Indexes follow the order in which showSubmitOptions adds its four items, so Open,
            // Progress, Pending and Closed map to O, P, H and C.
            switch (index) {

                case 0: {
                    ticketstatus="O";
                    break;
                }
                case 1: {
                    ticketstatus="P";

                    break;
                }
                case 2: {
                    ticketstatus="H";

                    break;
                }
                case 3: {

                    ticketstatus="C";
                    break;
                }
            }

            // The editor text is captured now on the main thread; the task then swaps to the
            // loading view and sends.
            new AsyncSave(this.editText.getText().toString(),ticketstatus).execute();
        }
        else if(popup==this.popup_attachment) {

            // Matches on item text, so these constants must equal the keys added in
            // showAttachment.
            switch (item) {

                case PHOTOS:
                    this.showMultiPhotoPicker();
                    break;
                case ATTACHFILE:
                    this.openDefaultPicker();
                    break;

            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            switch (action) {

                case "desk_emailreply_close": {
                    String msgid = intent.getStringExtra("com.privalia.outputlib.ticket_cmsgid");
                    // The null checks keep a broadcast from finishing the screen before any
                    // message has been built here.
                    if(cmsgid!=null && msgid!=null && cmsgid.equals(msgid))
                        activity.finish();

                    break;
                }

                case "desk_emailreply_ticket": {
                    String tktid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    // Finishes the activity when the broadcast names the ticket being replied to;
                    // ticketid must already be set by onActivityCreated.
                    if(ticketid.equals(tktid))
                        activity.finish();

                    break;
                }
                case "desk_emailreply_infomessage": {
                    showProgressText(intent.getStringExtra("com.privalia.outputdesklib.infomessage"));
                    break;
                }
            }
        }
    };

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int itemId=item.getItemId();

        if(itemId==R.id.menu_desk_emailreply_send) {

            // The status popup opens only when the editor holds text; otherwise isvalid shows a
            // toast.
            if(this.isvalid())
                this.showSubmitOptions();
        }
        else if(itemId==R.id.menu_desk_emailreply_attachment) {
            this.showAttachment();
        }

        // Returns true for every item, so the click counts as handled even for ids not matched
        // above.
        return true;
    }

    private void showSubmitOptions() {

        // The popup is anchored to the send item's view, looked up in the activity's view tree.
        View anchor=this.activity.findViewById(R.id.menu_desk_emailreply_send);
        PopupListView popup=new PopupListView(this.activity,null);
        popup.setOnPopupListClickListener(this);

        // LinkedHashMap keeps insertion order, which fixes the index-to-status mapping in
        // onPopupItemClick.
        LinkedHashMap<String,Integer> items=new LinkedHashMap<>();

        items.put("Submit as Open",0);
        items.put("Submit as Progress",0);
        items.put("Submit as Pending",0);
        items.put("Submit as Closed",0);

        popup.setItems(items);
        popup.hideIconView();
        popup.show(anchor);

        this.popup_send=popup;
    }

    private void showAttachment() {

        // This popup is anchored to the send item too, not to the attachment item.
        View anchor=this.activity.findViewById(R.id.menu_desk_emailreply_send);
        PopupListView popup=new PopupListView(this.activity,null);
        popup.setOnPopupListClickListener(this);

        LinkedHashMap<String,Integer> items=new LinkedHashMap<>();

        items.put(PHOTOS,0);
        items.put(ATTACHFILE,0);

        popup.setItems(items);
        popup.hideIconView();
        popup.show(anchor);

        this.popup_attachment=popup;

    }

    @Override
    public void updateLayout() {

        this.recyclerView.requestLayout();
    }

    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {

        // Returns true only when the editor is empty; otherwise it shows the discard dialog and
        // returns false.
        if(!this.editText.getText().toString().isEmpty()) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ((ActivityCallback)activity).deskClose();
                }
            };
            ActivityUtil.showConfirmationDialog(this.activity, "Discard Email?", null, "DISCARD", "CANCEL", listener);
            return false;
        }
        else
            return true;
    }

    private boolean isvalid() {

        if(this.editText.getText().toString().isEmpty()) {

            ActivityUtil.showToastMessage(this.activity,"Message is empty!");
            return false;
        }
        else
            return true;
    }

    private class AsyncSave extends AsyncTask<Object, Integer, Boolean> {

        private String content=null;
        private String tstatus=null;

        public AsyncSave(String content, String tstatus) {
            this.content = content;
            this.tstatus = tstatus;
        }

        @Override
        protected void onPreExecute() {
            showLoadingView();
            showProgressText("Sending . . .");
        }

        @Override
        protected Boolean doInBackground(Object[] params) {

            TicketMessage message=new TicketMessage(ticketid,entityid);
            message.cmsgid= Util.randomMessageid();
            message.src="E";
            message.content=this.content;
            // The timestamp is formatted in GMT using an ISO-style pattern with milliseconds and a
            // literal Z.
            message.postedon=Util.localToGMT("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            message.isOp=true;
            message.snd_cc_array=new JSONArray();

            // Stored before sending so a close broadcast carrying this id can finish the activity.
            cmsgid=message.cmsgid;
            // Sends an empty status when the choice matches the old one. Example: old "O" with
            // Submit as Open gives "", while Submit as Closed gives "C".
            tstatus=oldstatus.equals(tstatus)?"":tstatus;
            message.snd_status=tstatus;
            message.snd_rt=rt;

            // Files are attached only when at least one was added, so a text-only reply has no
            // files collection set.
            if(attachments!=null && attachments.size()!=0)
                message.setFilesCollection(attachments);

            message.send();

            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }

    private void showMultiPhotoPicker() {

        // Started on the activity, not the fragment, so results for request codes 2000 and 502
        // reach the activity's onActivityResult.
        Intent intent=new Intent(this.activity,AlbumSelectActivity.class);

        intent.putExtra("limit",5);
       this.activity.startActivityForResult(intent,2000);
    }

    private void openDefaultPicker() {

        // Any MIME type is allowed, and CATEGORY_OPENABLE limits the picker to content that can be
        // opened as a stream.
        Intent intent =new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        this.activity.startActivityForResult(intent,502);
    }

    protected void refreshAttachement(ArrayList<DeskFile> fileArray) {
        // Appends to the list handed to the adapter in initializeEditbox, then asks the adapter to
        // redraw.
        this.attachments.addAll(fileArray);
        this.attachmentAdapter.notifyDataSetChanged();
    }
    protected void refreshAttachement(DeskFile file) {
        this.attachments.add(file);
        this.attachmentAdapter.notifyDataSetChanged();
    }

    private void showLoadingView() {

        // The switcher holds two children, the scroll view at index 0 and the loading view at
        // index 1, so showNext toggles between them; the check prevents toggling back.
        if(this.viewSwitcher.getCurrentView()!=this.loadingView)
            this.viewSwitcher.showNext();

        Menu menu = this.toolbar.getMenu();
        // Hides the first two toolbar items so no second send or attach can start while loading
        // shows.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
    }

    private void showEditView() {

        // Same guard as showLoadingView in reverse; the toolbar items hidden there are not shown
        // again here.
        if(this.viewSwitcher.getCurrentView()!=this.scrollView)
            this.viewSwitcher.showNext();
    }

    private void showProgressText(String infomsg) {
        this.loadingView.setProgressText(infomsg);

    }

    private void initializeToolbar(LayoutInflater inflater) {

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The inflated toolbar gets the fixed id util_id_2 so the switcher can sit below it.
        this.toolbar=(Toolbar)inflater.inflate(R.layout.layout_toolbar,null);
        this.toolbar.setLayoutParams(this.params);
        this.toolbar.setId(R.id.util_id_2);
        this.toolbar.inflateMenu(R.menu.menu_desk_emailreply);
        this.toolbar.setOnMenuItemClickListener(this);
        this.toolbar.setTitle("Email Reply");

        this.parentlayout.addView(this.toolbar);
    }

    private void initializeViewSwitcher() {

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.params.addRule(RelativeLayout.BELOW,R.id.util_id_2);

        this.viewSwitcher=new ViewSwitcher(this.activity);
        this.viewSwitcher.setLayoutParams(this.params);

        // Must run before the loading view is added so the scroll view becomes child 0, which the
        // show methods expect.
        this.initializeEditbox();

        this.loadingView=new LoadingView(this.activity);
        this.viewSwitcher.addView(this.loadingView);

        this.parentlayout.addView(this.viewSwitcher);
    }

    private void initializeEditbox() {

        // Padding from a dimension resource, cast to short and applied evenly on all four sides of
        // the inner layout.
        short pad=(short)this.resources.getDimension(R.dimen.value_util_10);

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        this.scrollView=new ScrollView(this.activity);
        this.scrollView.setLayoutParams(this.params);
        // Fill viewport stretches the inner layout to the scroll view's height, so the editor
        // fills the screen even when short.
        this.scrollView.setFillViewport(true);

        this.viewSwitcher.addView(this.scrollView);

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout layout=new RelativeLayout(this.activity);
        layout.setLayoutParams(this.params);
        layout.setPadding(pad,pad,pad,pad);

        this.scrollView.addView(layout);

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        this.recyclerView=new RecyclerView(this.activity);
        // Fixed size tells the RecyclerView that adapter changes don't change its own size;
        // updateLayout asks for a new layout explicitly.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutParams(this.params);
        // Attachments scroll horizontally in a single row above the editor.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity,RecyclerView.HORIZONTAL,false));
        this.recyclerView.setId(R.id.util_id_3);

        this.attachmentAdapter=new EmailAttachmentAdapter(this.activity);
        this.attachmentAdapter.setAttachments(this.attachments);
        this.attachmentAdapter.replyCallback=this;
        this.recyclerView.setAdapter(this.attachmentAdapter);

        layout.addView(this.recyclerView);

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Places the editor under the attachment strip by the strip's id util_id_3.
        this.params.addRule(RelativeLayout.BELOW,R.id.util_id_3);

        this.editText=new EditText(this.activity);
        this.editText.setLayoutParams(this.params);
        this.editText.setId(R.id.util_id_4);
        this.editText.setGravity(Gravity.TOP);
        this.editText.setHint("Compose Email");

        layout.addView(this.editText);

    }



}
