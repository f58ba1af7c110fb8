/*
 * Builds a single-note viewer and editor entirely in code: an info label, a spinner, a toolbar and
 * a ViewSwitcher that holds an edit page and a read-only page, all inside a ParentLayout. The note
 * id kept in the activity intent picks the mode in showMode. A blank new Notes is created for an
 * empty id, and any other id is loaded off the main thread by ReadNotes, whose result fillData
 * turns into a page and a set of menu items. The field notes is the one current note shared by
 * every method; text watchers flag it modified, and saveNotes writes the edit fields back into it
 * on pause and before showNotes switches to another id. The views must exist, which onCreateView
 * ensures, before onActivityCreated calls showMode, since every mode touches them.
 */
package privalia.outputmessenger;

import adapters.NotesSharedUserAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import database.DataBaseAdapter;

import dialogbox.ListDialogBox;
import dialogbox.MessageBox;

import notes.Notes;

import panel.ParentLayout;

/**
 * Shows one note from the intent extra "privalia.outputmessenger.notesmessageid". A null id shows
 * the info text, an empty id opens a new note, and any other id loads that note in read or edit
 * mode.
 */
public class Fragment_NotesView extends Fragment
        implements Toolbar.OnMenuItemClickListener {
    private MyApplication myApplication = null;
    private DataBaseAdapter dataBaseAdapter = null;
    private Activity activity = null;
    private Resources res = null;
    private ParentLayout parentLayout = null;
    private RelativeLayout.LayoutParams params = null;
    /**
     * Current note, or null while the info label is shown. It is set by showAddMode and by
     * ReadNotes.onPostExecute, and cleared by showInfoView and showNotes.
     */
    private Notes notes = null;
    /**
     * The activity intent doubles as the store for the current note id. showNotes and showInfoView
     * rewrite its extra, so a later onActivityCreated on the same activity reads the id last
     * shown.
     */
    private Intent extra = null;
    /**
     * Starts with no cursor; ReadNotes hands it the shared-users cursor and onDestroy detaches it.
     */
    private NotesSharedUserAdapter sharedUserAdapter = null;
    private TextView textView_info = null;
    private ProgressBar progressBar = null;
    private Toolbar topbar = null;
    private ViewSwitcher viewSwitcher = null;
    private ScrollView scrollView_editview = null;
    private LinearLayout layout_editview = null;
    private EditText editText_description = null;
    private EditText editText_title = null;
    private ScrollView scrollView_read = null;
    private TextView textView_title = null;
    private TextView textView_description = null;
    /**
     * Positions of the items in R.menu.menu_notesview, used with Menu.getItem(index), so they must
     * follow the item order in that resource.
     */
    private short INDEX_DELETE = 0, INDEX_COPY = 1, INDEX_SHARE = 2, INDEX_USERS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        myApplication = (MyApplication) activity.getApplication();
        res = getResources();
        extra = activity.getIntent();
        dataBaseAdapter = myApplication.getDataBaseAdapter();
        sharedUserAdapter = new NotesSharedUserAdapter(activity, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each init method adds its view to parentLayout; the content view is placed below the
        // view with id id_2, which initTopbar gives to the toolbar.
        this.parentLayout = new ParentLayout(activity);
        initInfo();
        initProgressbar();
        initTopbar();
        initContentView();
        return parentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onCreate because showMode needs the views built in
        // onCreateView.
        String notesId = extra.getStringExtra("privalia.outputmessenger.notesmessageid");
        showMode(notesId);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notesview_delete:
                deleteNotes();
                break;
            case R.id.menu_notesview_copy:
                copyNotesMessage();
                break;
            case R.id.menu_notesview_share:
                shareNotesToOtherApp();
                break;
            case R.id.menu_notesview_users:
                showSharedUsers();
                break;
        }
        // Every item counts as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // saveNotes does nothing when there is no note or the note is read-only.
        saveNotes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sharedUserAdapter.changeCursor(null);
    }

    private void clearNotesObject() {
        notes = null;
    }

    private void notesModified() {
        notes.modified = true;
    }

    /**
     * Fades the toolbar and the switcher out and the spinner in when show is true, and the reverse
     * when it is false, over config_shortAnimTime. Visibility is set before each fade and again
     * when it ends, so the final state holds. Each call replaces the listener on the view's
     * animator, so a newer call's end state wins.
     */
    private void showProgressbar(final boolean show) {
        int shortAnimTime = res
                .getInteger(android.R.integer.config_shortAnimTime);
        topbar.setVisibility(show ? View.GONE : View.VISIBLE);
        topbar.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        topbar.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        viewSwitcher.setVisibility(show ? View.GONE : View.VISIBLE);
        viewSwitcher.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewSwitcher.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar
                                .setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Saves pending edits and drops the current note before anything changes. The id is then
     * stored in the intent, or removed when it is null, and the mode is chosen again. For example,
     * showNotes("") saves the open note and then starts a blank one.
     */
    protected void showNotes(String id) {
        Fragment_NotesView.this.saveNotes();
        Fragment_NotesView.this.clearNotesObject();
        if(id == null)
            extra.removeExtra("privalia.outputmessenger.notesmessageid");
        else
            extra.putExtra("privalia.outputmessenger.notesmessageid", id);
        showMode(id);
    }

    private void closeNotesView() {
        // With isTablet set, the fragment stays and falls back to the info label; otherwise the
        // hosting activity is closed.
        if (myApplication.isTablet)
            showInfoView();
        else
            activity.finish();
    }

    /**
     * For example, null shows the info label, "" starts a new note, and "42" starts
     * ReadNotes("42").
     */
    private void showMode(String id) {
        if (id == null)
            showInfoView();
        else if (id.equalsIgnoreCase(""))
            showAddMode();
        else
            showEditMode(id);
    }

    /**
     * Passing true also makes the spinner visible; callers then use showProgressbar to settle
     * whether the spinner or the content is shown.
     */
    private void showNotesViewVisiblity(boolean show){
        if(show){
            //Show
            topbar.setVisibility(View.VISIBLE);
            viewSwitcher.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textView_info.setVisibility(View.GONE);
        }else{
            //Gone
            textView_info.setVisibility(View.VISIBLE);
            topbar.setVisibility(View.GONE);
            viewSwitcher.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showInfoView() {
        extra.removeExtra("privalia.outputmessenger.notesmessageid");
        showNotesViewVisiblity(false);
        // With notes null, saveNotes and onPause write nothing.
        notes = null;
    }

    private void showEditMode(String id) {
        showNotesViewVisiblity(true);
        showProgressbar(true);
        // The spinner stays until ReadNotes.onPostExecute either hides it or falls back to the
        // info label.
        new ReadNotes(id).execute();
    }

    private void showAddMode() {
        showNotesViewVisiblity(true);
        showProgressbar(false);
        showEditView();
        // Clears both fields without flagging a change, because setEditTextValue suppresses the
        // watchers.
        setEditTextValue("", "");
        Menu menu = topbar.getMenu();
        // An unsaved new note offers copy and share, but not delete or the shared-users list.
        menu.getItem(INDEX_DELETE).setVisible(false);
        menu.getItem(INDEX_COPY).setVisible(true);
        menu.getItem(INDEX_SHARE).setVisible(true);
        menu.getItem(INDEX_USERS).setVisible(false);
        // Created only after the fields are cleared; until then the tags set in setEditTextValue
        // keep the watchers from touching notes.
        notes = new Notes(myApplication);
    }

    /**
     * Only the users and delete items change, driven by one flag; copy and share keep their
     * current visibility.
     */
    private void showShareUserMenu(boolean show) {
        Menu menu = topbar.getMenu();
        menu.getItem(INDEX_USERS).setVisible(show);
        menu.getItem(INDEX_DELETE).setVisible(show);
    }

    private void showDefaultMenu() {
        Menu menu = topbar.getMenu();
        menu.getItem(INDEX_DELETE).setVisible(true);
        menu.getItem(INDEX_COPY).setVisible(true);
        menu.getItem(INDEX_SHARE).setVisible(true);
        menu.getItem(INDEX_USERS).setVisible(false);
    }

    private void showToastInfo(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The switcher has two children, the edit page first and the read page second. showNext
     * toggles between them, so the current child is checked to avoid flipping away from the wanted
     * page.
     */
    private void showReadView() {
        if (viewSwitcher.getCurrentView() != scrollView_read)
            viewSwitcher.showNext();
    }

    private void showEditView() {
        if (viewSwitcher.getCurrentView() != scrollView_editview)
            viewSwitcher.showNext();
    }

    /**
     * A read-only note goes to the read page, and its edit fields are emptied. An editable note
     * goes to the edit page with its text loaded. A shared note shows users and delete only when
     * shareUsers is set; any other note gets the default menu.
     */
    private void fillData() {
        if (notes.readonly) {
            showReadView();
            setEditTextValue("", "");
            textView_title.setText(notes.title);
            textView_description.setText(notes.description);
        } else {
            showEditView();
            setEditTextValue(notes.title, notes.description);
            // Lets the auto-linked web URLs in the description react to taps while it is still
            // editable.
            editText_description.setLinksClickable(true);
            editText_description.setMovementMethod(LinkMovementMethod
                    .getInstance());
        }

        if (notes.isSharedNotes()) {
            if (notes.shareUsers)
                showShareUserMenu(true);
            else
                showShareUserMenu(false);
        }
        else
            showDefaultMenu();
    }

    /**
     * A non-null tag marks the text change as programmatic, so both watchers skip notesModified.
     * Only the null check matters, not the tag's value. Clearing the tags afterwards lets real
     * typing flag the note again.
     */
    private void setEditTextValue(String title, String description) {
        editText_title.setTag("arbitrary value");
        editText_description.setTag("arbitrary value");
        editText_title.setText(title);
        editText_description.setText(description);
        editText_title.setTag(null);
        editText_description.setTag(null);
    }

    /**
     * Copies both edit fields into the current note and asks it to save, but only when there is a
     * note and it is editable.
     */
    private void saveNotes() {
        if (notes != null) {
            if (!notes.readonly) {
                notes.setTitle(editText_title.getText().toString());
                notes.setDescription(editText_description.getText().toString());
                notes.saveNotes();
            }
        }
    }

    private void showSharedUsers() {
        ListDialogBox dialogBox = new ListDialogBox(activity);
        dialogBox.setAdapter(sharedUserAdapter);
        dialogBox.setTitle("Shared Users");
        dialogBox.show();
    }

    private void deleteNotes() {
        MessageBox messageBox = new MessageBox(activity);
        messageBox.setMessage("Delete note?");
        messageBox.setOkbutton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On a tablet, closeNotesView goes through showInfoView, which also clears notes.
                notes.deleteNote();
                closeNotesView();
            }
        });
        messageBox.setCancelButton("Cancel", null);
        messageBox.show();
    }

    private void shareNotesToOtherApp() {
        // Only the description is passed on; the title is left out.
        myApplication.shareMessage(notes.description, activity);
    }

    private void copyNotesMessage() {
        // As with sharing, only the description is copied.
        myApplication.copyTextToClipboard(notes.description);
        showToastInfo("Message copied");
    }

    private void initInfo() {
        // Each init method assigns a fresh LayoutParams to the shared params field, so views set
        // up earlier keep their own instances.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView_info = new TextView(activity);
        textView_info.setText("Select Notes");
        textView_info.setLayoutParams(params);
        // Hidden at first; showNotesViewVisiblity(false) reveals it.
        textView_info.setVisibility(View.GONE);
        parentLayout.addView(textView_info);
    }

    private void initProgressbar() {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(params);
        parentLayout.addView(progressBar);
    }

    private void initTopbar() {
        // The cast to short drops any fractional pixels of the dimension.
        short height = (short) res.getDimension(R.dimen.value_50);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                height);
        topbar = new Toolbar(activity);
        topbar.setLayoutParams(params);
        // Referenced by the BELOW rule in initContentView.
        topbar.setId(R.id.id_2);
        topbar.setBackgroundColor(Color.parseColor("#f9f9f9"));
        topbar.setOnMenuItemClickListener(Fragment_NotesView.this);
        // The item order in this menu must match the INDEX_ constants.
        topbar.inflateMenu(R.menu.menu_notesview);
        parentLayout.addView(topbar);
    }

    private void initContentView() {
        short padding = (short) res.getDimension(R.dimen.value_10);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.id_2);
        viewSwitcher = new ViewSwitcher(activity);
        viewSwitcher.setId(R.id.id_3);
        viewSwitcher.setLayoutParams(params);
        viewSwitcher.setPadding(padding, padding, padding, padding);
        parentLayout.addView(viewSwitcher);

        // The edit page is added first, so it is the switcher's initial child; the read page is
        // added second.
        initEditView();
        initDisplayView();
    }

    private void initEditView() {
        short padding = (short) res.getDimension(R.dimen.value_10);
        scrollView_editview = new ScrollView(activity);
        // fillViewport lets the description field stretch to fill the page even when its text is
        // short.
        scrollView_editview.setFillViewport(true);
        scrollView_editview.setId(R.id.id_4);
        viewSwitcher.addView(scrollView_editview, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout_editview = new LinearLayout(activity);
        layout_editview.setLayoutParams(params);
        layout_editview.setOrientation(LinearLayout.VERTICAL);
        layout_editview.setPadding(padding, padding, padding, padding);
        scrollView_editview.addView(layout_editview);

        // Notes Title EditText
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        editText_title = new EditText(activity);
        editText_title.setLayoutParams(lparams);
        editText_title.setSingleLine(true);
        // Drops the default field background, so the title looks like plain text.
        editText_title.setBackground(null);
        editText_title.setHint("Title");
        editText_title.setTypeface(Typeface.DEFAULT_BOLD);
        editText_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null tag means the change came from the user rather than from
                // setEditTextValue.
                if (editText_title.getTag() == null) {
                    notesModified();
                }
            }
        });
        layout_editview.addView(editText_title);

        // Notes Description EditText
        lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        editText_description = new EditText(activity);
        editText_description.setBackground(null);
        editText_description.setLayoutParams(lparams);
        editText_description.setGravity(Gravity.TOP);
        editText_description.setHint("Description");
        // URLs in the description are linkified as they appear.
        editText_description.setAutoLinkMask(Linkify.WEB_URLS);
        editText_description.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the title watcher: only user edits flag the note.
                if (editText_description.getTag() == null) {
                    notesModified();
                }
            }
        });
        layout_editview.addView(editText_description);
    }

    private void initDisplayView() {
        LinearLayout.LayoutParams layoutParams = null;

        scrollView_read = new ScrollView(activity);
        scrollView_read.setFillViewport(true);
        scrollView_read.setId(R.id.id_5);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView_read.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Notes Title TextView
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView_title = new TextView(activity);
        textView_title.setLayoutParams(layoutParams);
        textView_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView_title.setTypeface(Typeface.DEFAULT_BOLD);
        // Lets the user select and copy text from a read-only note.
        textView_title.setTextIsSelectable(true);
        layout.addView(textView_title);

        // Notes Description Textview
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (short) res.getDimension(R.dimen.value_10);
        textView_description = new TextView(activity);
        textView_description.setLayoutParams(layoutParams);
        textView_description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView_description.setTextIsSelectable(true);
        // Web URLs in the read view are turned into links as well.
        textView_description.setAutoLinkMask(Linkify.WEB_URLS);
        layout.addView(textView_description);

        viewSwitcher.addView(scrollView_read, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Loads a note away from the main thread. doInBackground touches only the database and this
     * task's own fields, and onPostExecute publishes the result to the fragment on the main
     * thread. The result is false when no row matches the id.
     */
    private class ReadNotes extends AsyncTask<Void, Void, Boolean> {
        private String notesid = null;
        private Notes loaded = null;
        private Cursor sharedCursor = null;

        public ReadNotes(String notesid) {
            this.notesid = notesid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
            Cursor c = dataBaseAdapter.getNotes(notesid);
            // moveToFirst is false for an empty cursor, so loaded stays null and the result stays
            // false.
            if (c.moveToFirst()) {
                loaded = new Notes(myApplication, c);
                // Shared notes also fetch the list of shared users and the current user's role for
                // that note.
                if(loaded.isSharedNotes()){
                    sharedCursor = dataBaseAdapter.getEntrySharedUsers(loaded.messageid);
                    String role = dataBaseAdapter.getEntrySharedUserRole(loaded.messageid, dataBaseAdapter.myuserid);
                    loaded.setRole(role);
                }
                result = true;
            }
            // The note cursor is closed in either case; sharedCursor stays open because the
            // adapter will read it.
            c.close();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // sharedCursor is only set when a note was found, so a missing note leaves the adapter
            // unchanged.
            if (sharedCursor != null)
                sharedUserAdapter.changeCursor(sharedCursor);
            if (result) {
                notes = loaded;
                showProgressbar(false);
                fillData();
            } else {
                // No matching row, so the info label is shown and notes is cleared.
                showInfoView();
            }
        }
    }
}
