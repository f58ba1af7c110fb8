/*
 * Builds a rich-text note screen entirely in code and switches it between three modes chosen by
 * the note id in the host activity's intent extra: a centred info placeholder when the id is null,
 * a new blank note when it is empty, and an existing note otherwise. Existing notes are read by
 * the ReadNotes task off the main thread and then shown through fillData. Edits are written back
 * by saveNotes on pause, when Done is tapped, and before another note is shown through showNotes;
 * read-only notes are never written. The toolbar menu drives starring, deleting, toggling edit
 * mode, listing shared users, printing and PDF export, and PdfPrint reports the end of an export
 * through pdffinished. onCreate must cache the strings before onCreateView builds the views, and
 * the views must exist before onActivityCreated picks the mode.
 */
package privalia.outputmessenger;

import adapters.NotesSharedUserAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privalia.htmllibrary.RichEditor;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingTransparentAlertView;
import com.privalia.srimaxutility.Result;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dialogbox.ListDialogBox;
import dialogbox.MessageBox;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import notes.Notes;

import panel.ParentLayout;

/**
 * Fragment_HtmlNotes shows a rich editor view for notes.
 *  <p>
 *  In the Intent extra the key "privalia.outputmessenger.notesmessageid" selects the notes to show.
 */
public class Fragment_HtmlNotes extends Fragment implements Toolbar.OnMenuItemClickListener, PdfPrint.PdfPrintListener {

    /**
     * Positions of items in the inflated menu_htmlresource menu, read with getItem(index), so they
     * must match that menu's item order: star, shared users, delete, edit.
     */
    private final short INDEX_STAR = 0;
    private final short INDEX_GROUP = 1;
    private final short INDEX_DELETE = 2;
    private final short INDEX_EDIT = 3;

    private MyApplication myApplication = null;
    private Activity activity = null;
    private Resources resources = null;
    private ParentLayout parentLayout = null;
    private LayoutParams params = null;
    /**
     * The host activity's intent, used as the store for the current note id; showNotes and
     * showInfoView rewrite its extra so it matches what is on screen.
     */
    private Intent extra = null;
    /**
     * The note on screen: null in info mode, a fresh Notes in add mode, and assigned by ReadNotes
     * on its background thread in edit mode. saveNotes does nothing while it is null.
     */
    private Notes notes = null;
    /**
     * Used only by openPrinter to reach PrintManager, so setMyBaseContext must be called before
     * printing.
     */
    private Context myBaseContext = null;
    private LoadingTransparentAlertView loadingTransparentAlertView = null;
    /**
     * Starts with no cursor; ReadNotes hands it the shared-users cursor, and onDestroy releases
     * that cursor again.
     */
    private NotesSharedUserAdapter sharedUserAdapter = null;

    //Views
    private TextView textView_info = null;
    private Toolbar topbar = null;
    private ProgressBar progressBar = null;
    private RelativeLayout contentview = null;
    private ViewSwitcher viewSwitcher = null;
    private EditText editText_title = null;
    private TextView txtview_title = null;
    private RichEditor richEditor = null;

    //Strings
    private String txt_ok = null;
    private String txt_cancel = null;
    private String txt_done = null;
    private String txt_edit = null;
    private String txt_delete_note = null;
    private String txt_delete = null;
    private String txt_shared_users = null;
    private String txt_select_notes = null;
    private String txt_title = null;
    private String txt_description= null;
    /**
     * Set by saveAsPdf before printing starts, then read by pdffinished for the share intent and
     * the toast.
     */
    private String pdfFullPath= null;
    
    //boolean
    private boolean shareEnabled = false;


    /**
     * Cached in initTopbar so fillData and setupStar can swap the star icon without looking it up
     * again.
     */
    private MenuItem menuItemStar = null;
    /**
     * Set after a star change is sent to the server; the next saveNotes then calls synNotes once,
     * when saveNotes reports that no sync is needed, and clears the flag.
     */
    private boolean forceSync = false;

    public Fragment_HtmlNotes(){

    }

    /**
     * Caches the activity, application, resources, intent and label strings; the init methods
     * called from onCreateView read these strings, so this must run first.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get Activity
        activity = getActivity();
        myApplication = (MyApplication) activity.getApplication();
        resources = activity.getResources();
        extra = activity.getIntent();

        sharedUserAdapter = new NotesSharedUserAdapter(activity,null);

        txt_ok = resources.getString(R.string.ok);
        txt_cancel = resources.getString(R.string.cancel);
        txt_done = resources.getString(R.string.done);
        txt_edit = resources.getString(R.string.edit);
        txt_delete = resources.getString(R.string.delete);
        txt_delete_note = resources.getString(R.string.delete_note);
        txt_shared_users = resources.getString(R.string.shared_users);
        txt_select_notes = resources.getString(R.string.select_notes);
        txt_title = resources.getString(R.string.title);
        txt_description = resources.getString(R.string.description);

    }

    /**
     * Builds the whole view tree in code. initTopbar gives the toolbar the id R.id.id_2 that
     * initContentView uses to place the content below it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentLayout = new ParentLayout(activity);

        //Intialise Views
        initInfo();
        initTopbar();
        initProgressbar();
        initContentView();

        return parentLayout;

    }

    /**
     * Chooses the mode only now, because showMode changes the visibility and content of the views
     * created in onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showMode(extra.getStringExtra("privalia.outputmessenger.notesmessageid"));

    }

    /**
     * Saving here keeps edits when the user leaves the screen without tapping Done.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveNotes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared users cursor held by the adapter.
        sharedUserAdapter.changeCursor(null);
    }

    /**
     * Returns true for every item, including ids not listed below, so the toolbar treats each
     * click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()){
            case R.id.menu_htmlresource_star:
                setupStar();
                break;
            case R.id.menu_htmlresource_delete:
                deleteNotes();
                break;
            case R.id.menu_htmlresource_edit:
                showEditOrDone(item);
                break;
            case R.id.menu_htmlresource_users:
                showSharedUsers();
                break;
            case R.id.menu_htmlresourece_print:
                openPrinter();
                break;
            case R.id.menu_htmlresourece_saveaspdf:
                saveAsPdf();
                break;
            case R.id.menu_htmlresourece_share:
                shareAsPdf();
                break;
        }


        return true;
    }

    protected void setMyBaseContext(Context context){
        this.myBaseContext = context;
    }

    /**
     * <p>
     *     Print -- final step
     * </p>
     *
     */
    @Override
    public void pdffinished(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingAlertView();
                if(shareEnabled){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_STREAM,myApplication.fileUri(new File(pdfFullPath)));
                    startActivity(Intent.createChooser(intent,getResources().getText(R.string.share_file)));
                }
                ActivityUtil.showToastMessageAsCenter(activity,pdfFullPath);
                shareEnabled = false;

            }
        });

    }

    //************************** Private Function **************************
    private void showEditOrDone(MenuItem item) {
        String title = null;
        if(item.getTitle().toString().equalsIgnoreCase(txt_edit)){
            title = txt_done;
            item.setIcon(R.drawable.icon_notes_done);
            showEditView();
        }else{
            saveNotes();
            title = txt_edit;
            item.setIcon(R.drawable.icon_notes_edit);
            showDisplayView();

        }
        item.setTitle(title);

    }

    /**
     * Only confirming with the delete button removes the note and then closes the view through
     * closeNotesView; cancel does nothing.
     */
    private void deleteNotes(){
        MessageBox mb = new MessageBox(activity);
        mb.setMessage(txt_delete_note+"?");
        mb.setOkbutton(txt_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notes.deleteNote();
                closeNotesView();
            }
        });
        mb.setCancelButton(txt_cancel,null);
        mb.show();

    }

    /**
     * Lists whatever shared-users cursor ReadNotes last gave the adapter.
     */
    private void showSharedUsers(){
        ListDialogBox ldb = new ListDialogBox(activity);
        ldb.setAdapter(sharedUserAdapter);
        ldb.setTitle(txt_shared_users);
        ldb.show();
    }

    /**
     * open printing view
     */
    private void openPrinter(){
        PrintManager printManager = (PrintManager) myBaseContext.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter = richEditor.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " " +notes.title;
        printManager.print(jobName,adapter,new PrintAttributes.Builder().build());

    }

    /**
     * Shows the blocking overlay, then after 1000 ms on this thread's handler builds A4 attributes
     * with a 768x1152 resolution and no margins. The file name is the note title plus ".pdf"; a
     * blank title falls back to app_name + "_" + the notes tab label. The name of the file
     * returned by Util.makeFile is the one passed to PdfPrint, and its full path is kept for
     * pdffinished, which also removes the overlay. Example: title "Plan" asks for "Plan.pdf" in
     * the received-files directory.
     */
    private void saveAsPdf(){
        showLoadingAlertView();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String docuName = getString(R.string.app_name) + " Document";
                PrintAttributes printAttributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf",768,1152))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                File file = new File(myApplication.getReceivedFilePath());
                PdfPrint print = new PdfPrint(printAttributes,Fragment_HtmlNotes.this);
                String documentName = notes.title;
                if(documentName.isEmpty()){
                    documentName = resources.getString(R.string.app_name) + "_" + resources.getString(R.string.bottomtab_notes);
                }
                File targetFile = Util.makeFile(myApplication.getReceivedFilePath(),documentName + ".pdf");
                pdfFullPath = targetFile.getAbsolutePath();
                documentName = targetFile.getName();
                print.print(richEditor.createPrintDocumentAdapter(docuName), file, documentName);
            }
        },1000);
    }

    /**
     * Same export as saveAsPdf; the flag makes pdffinished open the share chooser afterwards.
     */
    private void shareAsPdf(){
        shareEnabled = true;
        saveAsPdf();
    }

    private void saveAsHtml(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    File file = new File(myApplication.getReceivedFilePath(),"test.html");
                    file.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(file);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.append(notes.description);
                    myOutWriter.close();
                    fOut.flush();
                    fOut.close();

                    //compress
                    File target = new File(myApplication.getReceivedFilePath(),"test.zip");
                    new ZipArchive();
                    ZipArchive.zip(file.getAbsolutePath(),target.getPath(),"raga");
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        t.start();

    }

    /**
     * Save current notes and show according to view off passed notesmessageid
     * @param notesmessageid if null set default view as info
     *                       if blank set the view at add new notes
     */
    protected void showNotes(String notesmessageid) {

        saveNotes();
        clearNotesObject();

        if(notesmessageid == null)
            extra.removeExtra("privalia.outputmessenger.notesmessageid");
        else
            extra.putExtra("privalia.outputmessenger.notesmessageid",notesmessageid);

        showMode(notesmessageid);


    }

    /**
     * on tablets show the info view, otherwise finish the activity
     */
    protected void closeNotesView(){
        if(myApplication.isTablet){
            showInfoView();
        }
        else{
            activity.finish();
        }

    }

    /**
     * Note Object for handle current notes for operation like save, readonly
     */
    private void clearNotesObject(){
        // Once this is null, saveNotes skips writing, so callers save first.
        notes = null;
    }

    /**
     * set the view type according to passed messageid
     *
     * @param notesmessageid null - for default info view,
     *                       "" - for add new notes mode,
     *                       otherwise - for edit notes mode
     */
    private void showMode(String notesmessageid) {
        if(notesmessageid == null)
            showInfoView();
        else if(notesmessageid.equalsIgnoreCase(""))
            showAddMode();
        else
            showEditMode(notesmessageid);


    }

    /**
     * Clears both the extra and the note so that a later onPause has nothing to save.
     */
    private void showInfoView(){
        extra.removeExtra("privalia.outputmessenger.notesmessageid");
        showNotesViewVisiblity(false);
        notes = null;
    }

    /**
     * set the view for add mode
     */
    private void showAddMode(){
        showNotesViewVisiblity(true);
        showProgressbar(false);
        if(myApplication.isTablet)
            richEditor.setHtml("");

        notes = new Notes(myApplication);
        showEditView();

        //hide group, edit and delete
        Menu menu = topbar.getMenu();
        menu.getItem(INDEX_GROUP).setVisible(false);
        menu.getItem(INDEX_DELETE).setVisible(false);
        menu.getItem(INDEX_EDIT).setVisible(false);


    }

    /**
     * The progress bar stays visible until ReadNotes finishes and calls fillData.
     */
    private void showEditMode(String notesmessageid){

        showNotesViewVisiblity(true);
        showProgressbar(true);
        new ReadNotes(notesmessageid).execute();

    }

    /**
     * Shows either the note views or the info text; the progress bar is left INVISIBLE rather than
     * GONE in the info state.
     */
    private void showNotesViewVisiblity(boolean visible){
        if(visible) {
            textView_info.setVisibility(View.GONE);
            topbar.setVisibility(View.VISIBLE);
            viewSwitcher.setVisibility(View.VISIBLE);
            richEditor.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        else{
            textView_info.setVisibility(View.VISIBLE);
            topbar.setVisibility(View.GONE);
            viewSwitcher.setVisibility(View.GONE);
            richEditor.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * fill data to view form the Notes Object
     */
    private void fillData() {
        Menu menu = topbar.getMenu();
        MenuItem item_users = menu.getItem(INDEX_GROUP);
        MenuItem item_delete = menu.getItem(INDEX_DELETE);
        MenuItem item_edit = menu.getItem(INDEX_EDIT);

        if(notes.readonly){
            item_edit.setVisible(false);
            item_delete.setVisible(false);
        }else{
            item_edit.setVisible(true);
            item_delete.setVisible(true);
        }

        if(notes.isSharedNotes())
            item_users.setVisible(true);
        else
            item_users.setVisible(false);

        if(notes.isStar())
            menuItemStar.setIcon(R.drawable.icon_notes_star);
        else
            menuItemStar.setIcon(R.drawable.icon_notes_unstar);

        txtview_title.setText(notes.title);
        editText_title.setText(notes.title);
        richEditor.setHtml(notes.description);

        showDisplayView();

    }

    /**
     * The ViewSwitcher has two children and showNext just alternates between them, so it is called
     * only when the title TextView is not already showing. Calling it blindly would flip to the
     * edit field.
     */
    private void showDisplayView(){
        if(viewSwitcher.getCurrentView() != txtview_title)
            viewSwitcher.showNext();

        ActivityUtil.hideKeyboard(activity);

        //set Text
        txtview_title.setText(notes.title);

        richEditor.setContentEditable(false);

    }

    /**
     * Uses the same check as showDisplayView, here to reach the EditText child. The editor becomes
     * editable, takes focus and gets the keyboard; pageDown(true) runs 1000 ms later on the main
     * handler.
     */
    private void showEditView(){
        if(viewSwitcher.getCurrentView() != editText_title)
            viewSwitcher.showNext();

        editText_title.setText(notes.title);

        richEditor.setContentEditable(true);
        richEditor.focusEditor();
        ActivityUtil.showKeyboard(activity,richEditor);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                richEditor.pageDown(true);
            }
        },1000);

    }

    /**
     * While loading, the toolbar and content fade to alpha 0 and the progress bar fades to 1, and
     * the reverse when loading ends. Visibility is set both before the animation and again in
     * onAnimationEnd, so the final state holds however the animation ends.
     */
    private void showProgressbar(final boolean show){
        int shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime);
        topbar.setVisibility(show ? View.GONE : View.VISIBLE);
        topbar.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                topbar.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        contentview.setVisibility(show ? View.GONE : View.VISIBLE);
        contentview.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                contentview.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0 ).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Only an existing, writable note is saved, with the title from the edit field and the
     * editor's HTML. notes.saveNotes() returns whether a sync is needed; when it returns false and
     * forceSync is set, synNotes is called once and the flag cleared. Exceptions are caught here,
     * so callers such as onPause carry on.
     */
    private void saveNotes(){
        try {
            if (notes != null && !notes.readonly) {
                notes.setTitle(editText_title.getText().toString());
                notes.setDescription(richEditor.getHtml());
                boolean needToSychronise = notes.saveNotes();
                if (!needToSychronise) {
                    if (forceSync) {
                        notes.synNotes();
                        forceSync = false;
                    }
                }
            }
        }catch (Exception e){

        }

    }

    /**
     * Loads one note by id off the main thread and applies it on the UI thread. For shared notes
     * it also loads the shared-users cursor and the user's role. Remote-server notes look the role
     * up by remote server id, message id and display name; others look it up by message id and
     * local user id.
     */
    private class ReadNotes extends AsyncTask<Void,Void,Boolean> {
        private String notesid;
        private Cursor sharedCursor = null;

        public ReadNotes(String notesid){
            this.notesid = notesid;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = false;
            DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
            Cursor cursor = dataBaseAdapter.getNotes(notesid);
            if(cursor.moveToFirst()){
                notes = new Notes(myApplication,cursor);
                if(notes.isSharedNotes()) {
                    sharedCursor = dataBaseAdapter.getEntrySharedUsers(notes.messageid);
                    String role = "";
                    if(notes.isRemoteServer())
                        role = dataBaseAdapter.getEntrySharedUserRole(notes.remoteServerId,notes.messageid,myApplication.getMyDisplayName());
                    else
                        role = dataBaseAdapter.getEntrySharedUserRole(notes.messageid,dataBaseAdapter.myuserid);
                    notes.setRole(role);
                }
                result = true;
            }
            // Only the note cursor is closed here; sharedCursor goes on to the adapter, which
            // holds it until it is swapped or cleared in onDestroy.
            cursor.close();

            return result;
        }

        /**
         * The shared-users cursor is handed over even when no note row matched; views are filled
         * and the progress bar hidden only when a row was found.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(sharedCursor != null)
                sharedUserAdapter.changeCursor(sharedCursor);
            if(aBoolean) {
                showProgressbar(false);
                fillData();
            }
        }
    }

    /**
     * Hides the keyboard, then lays a full-size overlay over the fragment. Its empty click
     * listener makes the overlay take the taps, so the controls beneath cannot be used during an
     * export or star sync.
     */
    private void showLoadingAlertView(){
        ActivityUtil.hideKeyboard(activity);
        loadingTransparentAlertView = new LoadingTransparentAlertView(activity);
        loadingTransparentAlertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        parentLayout.addView(loadingTransparentAlertView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    }

    private void dismissLoadingAlertView(){
        if(loadingTransparentAlertView != null)
            parentLayout.removeView(loadingTransparentAlertView);

    }

    /**
     * Without server support for starring, only the update alert is shown. Otherwise the star
     * flips locally and the icon changes at once. Notes that have not been stored yet stop there.
     * For stored notes the change is sent with syncStar on a worker thread behind the overlay, and
     * any error is shown on the UI thread. forceSync is then set, so the next save syncs the note.
     */
    private void setupStar(){
        if(!myApplication.isStarNotesSupport()){
            myApplication.showUpdateServerAlert(activity);
            return;
        }

        boolean isStar = notes.isStar();
        notes.setStar(!isStar);
        if(!isStar)
            menuItemStar.setIcon(R.drawable.icon_notes_star);
        else
            menuItemStar.setIcon(R.drawable.icon_notes_unstar);

        //Return if the item is new
        if(notes.isNew())
            return;

        showLoadingAlertView();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = notes.syncStar();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingAlertView();

                        if(result.isError()){
                            ActivityUtil.showErrorDialog(activity,result,"Info",txt_ok,null);
                        }
                    }
                });

                forceSync = true;
            }
        });

        t.start();
    }


    //******************* Initialise views
    private void initInfo(){
        // The shared params field is given a new LayoutParams in each init method before use, so
        // views never share one object across methods.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        textView_info = new TextView(activity);
        textView_info.setText(txt_select_notes);
        textView_info.setLayoutParams(params);
        textView_info.setVisibility(View.GONE);
        parentLayout.addView(textView_info);
    }

    private void initTopbar(){
        // The toolbar's height comes from a dimension cast to short. Its id anchors the content
        // view below it, and the menu must be inflated before getItem(INDEX_STAR) can find the
        // star item.
        params = new LayoutParams(LayoutParams.MATCH_PARENT,(short)resources.getDimension(R.dimen.value_50));

        topbar = new Toolbar(activity);
        topbar.setLayoutParams(params);
        topbar.setId(R.id.id_2);
        topbar.setBackgroundColor(ContextCompat.getColor(activity,R.color.colorPrimary));
        topbar.setOnMenuItemClickListener(this);
        topbar.inflateMenu(R.menu.menu_htmlresource);

        parentLayout.addView(topbar);

        //Menu Group -- get reference
        menuItemStar = topbar.getMenu().getItem(INDEX_STAR);
    }

    private void initProgressbar(){
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Large, indeterminate and centred in the parent; showProgressbar controls its visibility.
        progressBar = new ProgressBar(activity,null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(params);

        parentLayout.addView(progressBar);
    }

    private void initContentView(){
        // The content view is added to the parent before initTitleView and initRichEditorView add
        // their children to it.
        final short PADDING = (short) resources.getDimension(R.dimen.value_5);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_2);

        contentview = new RelativeLayout(activity);
        contentview.setPadding(PADDING,PADDING,PADDING,PADDING);
        contentview.setLayoutParams(params);

        parentLayout.addView(contentview);
        initTitleView();
        initRichEditorView();

    }

    private void initTitleView(){
        // The ViewSwitcher holds the read-only title first, shown at start, and the editable title
        // second; showDisplayView and showEditView depend on exactly these two children. Both
        // title views use the same LayoutParams object.
        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        viewSwitcher = new ViewSwitcher(activity);
        viewSwitcher.setId(R.id.id_3);
        viewSwitcher.setLayoutParams(params);

        contentview.addView(viewSwitcher);

        //TextView --a
        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        txtview_title = new TextView(activity);
        txtview_title.setLayoutParams(params);
        txtview_title.setTextColor(ContextCompat.getColor(activity,R.color.util_textReadableColor));
        txtview_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        txtview_title.setTypeface(Typeface.DEFAULT_BOLD);

        viewSwitcher.addView(txtview_title);

        //EditText --b
        editText_title = new EditText(activity);
        editText_title.setLayoutParams(params);
        editText_title.setSingleLine(true);
        editText_title.setBackground(null);
        editText_title.setHint(txt_title);
        editText_title.setId(R.id.id_3);
        editText_title.setTypeface(Typeface.DEFAULT_BOLD);
        editText_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        viewSwitcher.addView(editText_title);

    }

    private void initRichEditorView(){
        final int PADDING = (int)resources.getDimension(R.dimen.value_3);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,R.id.id_3);

        // darkModeEnabled is a static field, so it is set before the editor is constructed.
        RichEditor.darkModeEnabled = myApplication.isNightMode();

        richEditor = new RichEditor(activity);
        richEditor.setLayoutParams(params);

        richEditor.setPlaceholder(txt_description);

        contentview.addView(richEditor);

        richEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                // Text changes are only logged; saving reads the HTML from the editor later.
                Log.v("NotesHtml","RichText Editor " + text);
            }

            @Override
            public void onUrlClick(String url) {
                try {
                    if (!url.startsWith("http"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


}
