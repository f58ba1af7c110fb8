/*
 * Builds, entirely in code, a form for composing a wall post whose tabs switch it between a plain
 * message, an announcement, a poll and an award. Switching tabs tears down the previous type's
 * extra controls and inserts the new type's controls at fixed positions inside the shared input
 * column. Posting runs validation, fills the shared Post instance from the form and sends it, then
 * swaps the form for a spinner. hideLoader brings the form back with everything it held, because
 * the form views stay referenced in fields while the spinner is shown. Attachments build up in one
 * list that feeds both the thumbnail strip and the post.
 */
package views;

import adapters.NewPostAttachmentAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privalia.chiplibrary.ContactsCompletionView;
import com.privalia.chiplibrary.FilterAdapter;
import com.privalia.chiplibrary.SimpleContact;
import com.privalia.mediapicker.MediaChooser;
import com.privalia.mediapicker.Utilities.MediaChooserConstants;
import com.privalia.mediapicker.activity.HomeScreenMediaChooser;
import com.privalia.outputwall.Fragment_Wall;
import com.privalia.outputwall.R;
import com.tokenautocomplete.TokenCompleteTextView;

import config.OutputWallConfig;

import database.DatabaseAdapter;
import database.models.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import popup.AwardPicker;
import popup.Popup;
import popup.onPopupItemClickListener;

import com.privalia.srimaxutility.ActivityUtil;
import util.Award;

/**
 * Acts as the listener for both its tabs and its main buttons, so onTabSelected and onClick tell
 * events apart by the tab's content description or by comparing the view with the stored fields.
 */
public class NewPostLayout implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    private Activity activity = null;
    private RelativeLayout parentLayout = null;
    private RelativeLayout childview = null;
    private RelativeLayout.LayoutParams params = null;
    private Resources resources = null;
    /**
     * Pixel sizes read from dimension resources and cast to short, so fractional pixels are
     * dropped, for example 10.5 becomes 10; they are used for every padding and margin below.
     */
    private short value_5;
    private short value_10;
    private TabLayout tabLayout = null;
    private LinearLayout inputView = null;
    private EditText editText_subject = null;
    private EditText editText_message = null;
    private ImageView imgview_attachment = null;
    private RecyclerView recyclerView = null;
    private NewPostAttachmentAdapter newPostAttachmentAdapter = null;
    private NewPostCallback newPostCallback = null;
    private Button button_post = null;
    private Button button_discard = null;
    private CheckBox cbox_announcement = null;
    private RelativeLayout layout_options = null;
    private LinearLayout layout_polloptions = null;
    private CheckBox cbox_allowmultiple = null;
    private CheckBox cbox_showresults = null;
    private RelativeLayout awardLayout = null;
    private ViewSwitcher switcher = null;
    private ImageView imgview_award = null;
    private ContactsCompletionView contactsCompletionView = null;
    private FilterAdapter filterAdapter = null;
    /**
     * The award choice outlives tab switches because removeAward does not reset it, so returning
     * to the award tab shows the last pick; it starts as the crown award.
     */
    private Award selectedAward = Award.awardCrown();
    /**
     * Attachment paths gathered across every media-chooser round; duplicates are kept, and this
     * same list is handed to the post when publishing.
     */
    private ArrayList<String> files = new ArrayList<>();

    public NewPostLayout(Activity activity){
        this.activity = activity;
        resources = activity.getResources();
        value_5 = (short) resources.getDimension(R.dimen.wall_value_5);
        value_10 = (short) resources.getDimension(R.dimen.wall_value_10);
        // The media chooser is set to images only, with no camera or video view, before any
        // attachment click can open it.
        MediaChooser.showOnlyImageTab();
        MediaChooser.showCameraVideoView(false);
        initializeLayout();
    }

    /**
     * Returns the root container; the caller has to attach it to a view hierarchy.
     */
    public RelativeLayout getLayout(){
        return parentLayout;
    }

    private void initializeLayout(){
        // The params field is reused as scratch by several builders and by showLoader, so it holds
        // no lasting state.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        parentLayout = new RelativeLayout(activity);
        parentLayout.setId(R.id.wall_id_6);
        parentLayout.setLayoutParams(params);
        parentLayout.setPadding(value_10, value_5, value_10, 0);

        childview = new RelativeLayout(activity);
        childview.setId(R.id.wall_id_7);
        childview.setLayoutParams(params);
        childview.setBackgroundColor(ContextCompat.getColor(activity, R.color.wall_post_bgcolor));
        parentLayout.addView(childview);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tabLayout = new TabLayout(activity);
        tabLayout.setId(R.id.wall_id_8);
        tabLayout.setLayoutParams(params);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        childview.addView(tabLayout);

        // Each tab's content description holds its type code (M, A, P or W). Code reads that code
        // rather than the tab position, because positions shift when the announcement tab is
        // absent: poll sits at index 1 without it and index 2 with it.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.selector_tab_message, activity.getTheme()));
        tab.setContentDescription("M");
        tabLayout.addTab(tab);

        // Only users whose configured role is "A" get the announcement tab, so "A" posts can only
        // come from them.
        if (OutputWallConfig.getInstance().user_role.equals("A")){
            tab = tabLayout.newTab();
            tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.selector_tab_announcement, activity.getTheme()));
            tab.setContentDescription("A");
            tabLayout.addTab(tab);
        }

        tab = tabLayout.newTab();
        tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.selector_tab_poll, activity.getTheme()));
        tab.setContentDescription("P");
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.selector_tab_award, activity.getTheme()));
        tab.setContentDescription("W");
        tabLayout.addTab(tab);

        // Selects the message tab before the listener is registered, so onTabSelected does not run
        // during construction. This is fine because message mode adds no extra controls.
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(this);

        initializeDefaultInputView(childview);
    }

    private void initializeDefaultInputView(RelativeLayout parent){
        // The input column is placed below the tab bar through the tab layout's id, which is why
        // the tab bar has to keep that id.
        params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.wall_id_8);

        inputView = new LinearLayout(activity);
        inputView.setId(R.id.wall_id_9);
        inputView.setOrientation(LinearLayout.VERTICAL);
        inputView.setLayoutParams(params);
        inputView.setPadding(value_5, value_5, value_5, value_5);
        // The column's starting children are subject, message, attachment button, attachment strip
        // and footer, at indices 0 to 4. The show methods insert at fixed indices that assume this
        // order.
        parent.addView(inputView);

        // Define Editfield params
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Add post subject edittext field
        editText_subject = new EditText(activity);
        editText_subject.setLayoutParams(editParams);
        editText_subject.setId(R.id.wall_id_10);
        editText_subject.setSingleLine();
        editText_subject.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText_subject.setHint(resources.getString(R.string.subject));
        inputView.addView(editText_subject);

        // Add post message edittext field
        editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText_message = new EditText(activity);
        editText_message.setId(R.id.wall_id_11);
        editText_message.setLayoutParams(editParams);
        editText_message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText_message.setHint(resources.getString(R.string.message));
        inputView.addView(editText_message);

        // Layout Params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = value_5;
        layoutParams.setMarginStart(value_5);

        // Add attachment view
        imgview_attachment = new ImageView(activity);
        imgview_attachment.setId(R.id.wall_id_12);
        imgview_attachment.setLayoutParams(layoutParams);
        imgview_attachment.setPadding(value_10, value_10, value_10, value_10);
        imgview_attachment.setBackgroundResource(R.drawable.wall_ripplebutton);
        imgview_attachment.setImageResource(R.drawable.icon_post_new_attachment);
        imgview_attachment.setOnClickListener(this);
        inputView.addView(imgview_attachment);

        // Adding file attachment view
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = value_5;
        layoutParams.setMarginStart(value_5);
        recyclerView = new RecyclerView(activity);
        recyclerView.setId(R.id.wall_id_13);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setHasFixedSize(true);
        // Thumbnails scroll horizontally; setHasFixedSize tells the list that content changes will
        // not alter its own size.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        newPostAttachmentAdapter = new NewPostAttachmentAdapter(activity);
        recyclerView.setAdapter(newPostAttachmentAdapter);
        inputView.addView(recyclerView);

        // Add footer view
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = value_5;
        // Inflated with no parent, so the footer gets its layout params set explicitly below
        // instead of from the XML root.
        LinearLayout footer = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.layout_newpost_footer, null);
        footer.setLayoutParams(footerParams);
        inputView.addView(footer);

        // fetch references to the footer buttons
        button_post = footer.findViewById(R.id.layout_newpost_footer_post);
        button_post.setOnClickListener(this);
        button_discard = footer.findViewById(R.id.layout_newpost_footer_discard);
        button_discard.setOnClickListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each branch first removes the other types' controls, so at most one type's extras are in
        // the column at a time and the insertion indices in the show methods stay valid.
        // Reselecting the current tab does nothing, so its controls are not added twice.
        String type = tab.getContentDescription().toString();
        if (type.equals("M")){
            removeAnnouncementView();
            removePollView();
            removeAward();
        }else if (type.equals("A")){
            removePollView();
            removeAward();
            showAnnouncementView();
        } else if(type.equals("P")){
            removeAnnouncementView();
            removeAward();
            showPollView();
        } else if (type.equals("W")){
            removeAnnouncementView();
            removePollView();
            showAward();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View view) {
        // Discard relies on setNewPostCallback having been called first; with no callback set,
        // this line throws a NullPointerException.
        if (view == button_discard){
            newPostCallback.discardPost();
            ActivityUtil.hideKeyboard(activity);
        }else if (view == button_post){
            publishPost();
            ActivityUtil.hideKeyboard(activity);
        } else if (view == imgview_attachment){
            // The chooser's static selection counter is reset before each launch so that
            // selections from an earlier round are not counted again.
            MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
            HomeScreenMediaChooser.startMediaChooser(activity, false);
        }
    }

    private void showAnnouncementView(){
        // Layout Params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = value_5;

        cbox_announcement = new CheckBox(activity);
        cbox_announcement.setLayoutParams(layoutParams);
        cbox_announcement.setText(resources.getString(R.string.acknowledgement));
        // Index 2 puts the acknowledgement checkbox right below the message field and above the
        // attachment button.
        inputView.addView(cbox_announcement, 2);
    }

    /**
     * Nulling the field after removal is what lets later calls skip it, and it is also why
     * publishing an announcement needs this tab to still be selected.
     */
    private void removeAnnouncementView(){
        if (cbox_announcement != null){
            inputView.removeView(cbox_announcement);
            cbox_announcement = null;
        }
    }

    /**
     * Inserts at indices 2, 3 and 4, so the two checkboxes and then the options panel sit between
     * the message field and the attachment button. The poll starts with no option rows; the user
     * adds them with the plus button.
     */
    private void showPollView(){
        // Layout Params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = value_5;

        cbox_allowmultiple = new CheckBox(activity);
        cbox_allowmultiple.setLayoutParams(layoutParams);
        cbox_allowmultiple.setText(resources.getString(R.string.allow_multiple_choice));
        inputView.addView(cbox_allowmultiple, 2);

        cbox_showresults = new CheckBox(activity);
        cbox_showresults.setLayoutParams(layoutParams);
        cbox_showresults.setText(resources.getString(R.string.show_results_after_vote));
        inputView.addView(cbox_showresults, 3);

        // Add layout to hold poll options and add view
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.topMargin = value_5;
        layout_options = new RelativeLayout(activity);
        layout_options.setLayoutParams(relativeParams);
        layout_options.setPadding(value_5, value_5, value_5, value_5);
        layout_options.setBackgroundColor(ContextCompat.getColor(activity, R.color.wall_pollcolor));
        inputView.addView(layout_options, 4);

        // Add option heading title.
        RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView optiontitle = new TextView(activity);
        optiontitle.setLayoutParams(textparams);
        optiontitle.setTextColor(ContextCompat.getColor(activity, R.color.wall_black));
        // This id anchors the plus button and the option list within layout_options. The award
        // view reuses the same id, which works because poll and award controls are never shown
        // together.
        optiontitle.setId(R.id.wall_id_2);
        optiontitle.setText(resources.getString(R.string.your_options));
        layout_options.addView(optiontitle);

        // Add Options add button
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.RIGHT_OF, R.id.wall_id_2);
        layoutParams1.addRule(RelativeLayout.END_OF, R.id.wall_id_2);
        layoutParams1.leftMargin = value_5;
        layoutParams1.setMarginStart(value_5);
        ImageView option_add = new ImageView(activity);
        option_add.setLayoutParams(layoutParams1);
        option_add.setBackgroundResource(R.drawable.wall_ripplebutton);
        option_add.setImageResource(R.drawable.icon_polloptions_add);
        option_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPollOptions();
            }
        });
        layout_options.addView(option_add);


        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.addRule(RelativeLayout.BELOW, R.id.wall_id_2);
        linearParams.topMargin = value_5;
        layout_polloptions = new LinearLayout(activity);
        layout_polloptions.setOrientation(LinearLayout.VERTICAL);
        layout_polloptions.setLayoutParams(linearParams);
        layout_polloptions.setPadding(value_5, value_5, value_5, value_5);
        layout_options.addView(layout_polloptions);

    }

    /**
     * Each tap adds one empty option row at the end, focuses it and asks for the soft keyboard, so
     * the user can type straight away.
     */
    private void addPollOptions(){
        PollOption pollOption = getPollOptions();
        layout_polloptions.addView(pollOption);
        pollOption.getEditText().requestFocus();
        showKeyboard(pollOption.getEditText());
    }

    private PollOption getPollOptions(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        PollOption pollOption = new PollOption(activity);
        pollOption.setLayoutParams(layoutParams);
        pollOption.setPadding(value_5, value_5, value_5, value_5);
        // Every row shares the same remove listener, which locates the row through the clicked
        // view's parent.
        pollOption.setCloseListener(pollOptionRemoveListener);
        return pollOption;
    }

    private View.OnClickListener pollOptionRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removal assumes the close control sits directly inside the row that was added to
            // layout_polloptions; the parent is cast to RelativeLayout and removed from that list.
            RelativeLayout relativeLayout = (RelativeLayout) view.getParent();
            layout_polloptions.removeView(relativeLayout);
        }
    };

    /**
     * Removes both checkboxes and the options panel; any option rows inside the panel go with it,
     * so leaving the poll tab and coming back starts over with no options.
     */
    private void removePollView(){
        if (cbox_allowmultiple != null){
            inputView.removeView(cbox_allowmultiple);
            cbox_allowmultiple = null;
        }
        if (cbox_showresults != null){
            inputView.removeView(cbox_showresults);
            cbox_showresults = null;
        }
        if (layout_options != null){
            inputView.removeView(layout_options);
            layout_options = null;
        }
    }

    private void showAward(){
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        awardLayout = new RelativeLayout(activity);
        awardLayout.setLayoutParams(relativeParams);
        awardLayout.setPadding(value_5, value_5, value_5, value_5);
        // Index 0 places the award row above the subject field.
        inputView.addView(awardLayout, 0);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgview_award = new ImageView(activity);
        imgview_award.setLayoutParams(imageParams);
        imgview_award.setId(R.id.wall_id_2);
        imgview_award.setPadding(value_5, value_5, value_5, value_5);
        imgview_award.setBackgroundResource(R.drawable.wall_ripplebutton);
        // Starts with the previously chosen award's icon; tapping it opens the picker, which
        // updates both selectedAward and this icon.
        imgview_award.setImageResource(selectedAward.getAwardDrawable());
        imgview_award.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAwardPicker();
            }
        });
        awardLayout.addView(imgview_award);

        RelativeLayout.LayoutParams switcherParma = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        switcherParma.addRule(RelativeLayout.RIGHT_OF, R.id.wall_id_2);
        switcherParma.addRule(RelativeLayout.END_OF, R.id.wall_id_2);
        // The switcher's first child, the progress bar, is visible at first; the recipient field
        // replaces it once the users are loaded.
        switcher = new ViewSwitcher(activity);
        switcher.setLayoutParams(switcherParma);

        // Add Progressbar view
        short size = (short) resources.getDimension(R.dimen.wall_value_50);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        switcher.addView(progressBar, size, size);

        // Add Autocompletetextview
        contactsCompletionView = new ContactsCompletionView(activity);
        contactsCompletionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contactsCompletionView.setHint(resources.getString(R.string.type_recipient));
        // The token callbacks are empty. Recipients are read straight from getObjects() when
        // validating and publishing.
        contactsCompletionView.setTokenListener(new TokenCompleteTextView.TokenListener<SimpleContact>() {
            @Override
            public void onTokenAdded(SimpleContact simpleContact) {

            }

            @Override
            public void onTokenRemoved(SimpleContact simpleContact) {

            }
        });
        contactsCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        switcher.addView(contactsCompletionView);
        awardLayout.addView(switcher);
        // Each visit to the award tab starts a new background load of all users from the local
        // database.
        new AsyncLoadUsers().execute();
    }

    /**
     * Only the row is removed and nulled; switcher, the recipient field and the award icon fields
     * still point at the detached views until showAward sets them again.
     */
    private void removeAward(){
        if (awardLayout != null){
            inputView.removeView(awardLayout);
            awardLayout = null;
        }
    }

    private void showAwardPicker(){
        final AwardPicker awardPicker = new AwardPicker(activity);
        awardPicker.setOnPopupListClickListener(new onPopupItemClickListener() {
            @Override
            public void onPopupItemClick(Popup popup, short index, String value) {
                popup.dismiss();
                selectedAward = awardPicker.getAward(index);
                imgview_award.setImageResource(selectedAward.getAwardDrawable());
            }
        });
        awardPicker.show(imgview_award);
    }

    /**
     * Display keyboard
     */
    private void showKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as implicit rather than a forced show of the keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Reads the user list off the main thread, then on the main thread builds the filter adapter,
     * hands it to the recipient field and flips the switcher from spinner to field.
     */
    private class AsyncLoadUsers extends AsyncTask<Void, Void, Void>{

        private ArrayList<SimpleContact> contacts = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the database read happens in the background; view work waits for onPostExecute,
            // which runs on the UI thread.
            loadContacts();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            filterAdapter = new FilterAdapter(activity, R.layout.item_contact, contacts);
            contactsCompletionView.setAdapter(filterAdapter);
            // showNext() is called only when the field is not already showing, so a second
            // completion cannot flip back to the spinner.
            if (switcher.getCurrentView() != contactsCompletionView){
                switcher.showNext();
            }
        }

        private void loadContacts(){
            contacts = new ArrayList<>();
            // The requested column order fixes the getString indices below: 0 is first name, 1 is
            // email, 2 is user id.
            Cursor cursor = DatabaseAdapter.getInstance().getAllUser(new String[]{"first_name", "email", "user_id"});
            // With no users, contacts stays empty and the cursor is still closed, so the adapter
            // is built from an empty list.
            if (cursor.moveToFirst()){
                do {
                    // The first two columns go to the contact constructor together with a zero;
                    // the user id is set separately because that is what publishing joins into the
                    // recipient list.
                    SimpleContact contact = new SimpleContact(0, cursor.getString(0), cursor.getString(1));
                    contact.setUserid(cursor.getString(2));
                    contacts.add(contact);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Add file collection to post layout.
     */
    public void addAttachments(final ArrayList<String> collection) {
        files.addAll(collection);
        newPostAttachmentAdapter.refresh(files);
    }

    /**
     * Setter for new post callback.
     */
    public void setNewPostCallback(NewPostCallback newPostCallback) {
        this.newPostCallback = newPostCallback;
    }

    /**
     * Get selected post type
     */
    private String getPostType(){
        return (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getContentDescription();
    }

    /**
     * Validate the post content.
     */
    private boolean validatePostContent() {

        // Fetch the post type.
        String post_type = getPostType();

        // Check for message empty.
        if (editText_message.getText().toString().isEmpty()){
            ActivityUtil.showToast(activity, "Message is empty!");
            return false;
        }

        // Validate content for Award post.
        if (post_type.equals("W")){
            // Award posts need at least one recipient token; that guarantee is what lets
            // publishPost read contacts.get(0) without checking.
            boolean status = !contactsCompletionView.getObjects().isEmpty();
            if (!status){
                ActivityUtil.showToast(activity, "Recipient is required!");
            }
            return status;
        }

        // Validate content for Poll post.
        if (post_type.equals("P")){
            // Polls need at least two option rows, and then every row must have text; for example,
            // three rows where the middle one is blank fail in validatePollOptions.
            if (layout_polloptions.getChildCount() < 2){
                ActivityUtil.showToast(activity, "Need two options!");
                return false;
            }else {
                return validatePollOptions();
            }
        }
        return true;
    }

    /**
     * Validate the poll options
     */
    private boolean validatePollOptions(){
        // Every child of layout_polloptions is cast to PollOption; only addPollOptions adds
        // children there.
        short pollViewCount = (short) layout_polloptions.getChildCount();
        for (short i = 0; i < pollViewCount; i ++){
            PollOption pollOption = (PollOption) layout_polloptions.getChildAt(i);
            if (pollOption.isEmpty()){
                ActivityUtil.showToast(activity, "No Option provided!");
                return false;
            }
        }
        return true;
    }

    /**
     * Method to publish post
     */
    private void publishPost() {

        // validate the post content.
        if (!validatePostContent()){
            return;
        }

        // Fetch single instance of Post.
        Post post = Post.getInstance();

        // Fetch the post subject
        post.post_subject = this.editText_subject.getText().toString();

        // Fetch the post message
        post.post_message = editText_message.getText().toString();

        // Fetch the post type
        post.post_type = getPostType();


        if (post.post_type.equals("W")){
            // Fill the content with award code.
            post.post_content = selectedAward.awardString();

            // Fetch the selected contacts
            List<SimpleContact> contacts = contactsCompletionView.getObjects();
            // Recipient user ids are joined with commas in token order, for example tokens with
            // ids 4, 9 and 12 give "4,9,12".
            String mUserID = contacts.get(0).getUserid();
            for (short i = 1; i < contacts.size(); i ++){
                mUserID = mUserID + "," + contacts.get(i).getUserid();
            }
            post.post_input = mUserID;
        }else if (post.post_type.equals("P")){
            // Options are numbered from 1 in display order. Two rows "Yes" and "No", with only
            // show-results checked, give answers
            // [{"id":"1","answer":"Yes"},{"id":"2","answer":"No"}], multiple_choice "0" and
            // result_after_vote "1".
            try {
                JSONArray pollOptionsArray = new JSONArray();
                for (short i = 0; i < layout_polloptions.getChildCount(); i ++){
                    PollOption pollOption = (PollOption) layout_polloptions.getChildAt(i);
                    JSONObject element = new JSONObject();
                    element.put("id", "" + (i + 1));
                    element.put("answer", pollOption.getText());
                    pollOptionsArray.put(element);
                }
                JSONObject content = new JSONObject();
                content.put("answers", pollOptionsArray);
                content.put("multiple_choice", cbox_allowmultiple.isChecked() ? "1" : "0");
                content.put("result_after_vote", cbox_showresults.isChecked() ? "1" : "0");
                post.post_content = content.toString();
            }catch (JSONException e){
                ActivityUtil.showToast(activity, "Please verify poll content and try again!");
            }
        }else if (post.post_type.equals("A")){
            try {
                JSONObject content = new JSONObject();
                // The flag is stored as the string "1" or "0" rather than a boolean, the same
                // convention the poll flags use.
                content.put("ack_required", cbox_announcement.isChecked() ? "1" : "0");
                post.post_content = content.toString();
            } catch (JSONException e) {
                ActivityUtil.showToast(activity, "Please try gain!");
            }
        }

        // Set file collection for the post.
        post.setFilecollection(files);

        // Set the broadcast for a published post.
        post.setBroadCast(Fragment_Wall.BROADCAST_POST_PUBLISHED);

        // Call for post.
        post.send();

        // Show loading layout.
        showLoader();
    }

    /**
     * Show loading layout
     */
    private void showLoader(){
        // Removing all children keeps the form views alive in their fields, so hideLoader can put
        // them back with their text, options and attachments unchanged.
        childview.removeAllViews();
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(params);
        childview.addView(progressBar);
    }

    /**
     * Shows the form again in place of the loading layout, with what it held (publishing failed).
     */
    public void hideLoader(){
        // The tab bar and input column are added back in their original order, with the tab
        // selection and all extra controls they had when the spinner replaced them.
        childview.removeAllViews();
        childview.addView(tabLayout);
        childview.addView(inputView);
    }

    /**
     * Callback for new post view.
     */
    public interface NewPostCallback{
        /**
         * Called when the user discards the post; the keyboard is hidden after the callback
         * returns.
         */
        void discardPost();
    }
}
