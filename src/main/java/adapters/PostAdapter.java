/*
 * Turns cursor rows of wall posts into list rows. Each row's post_type (M, P, W or A) and whether
 * its attachments column is empty choose one of eight view types; newView inflates the matching
 * layout and tags it with a holder, and bindView loads the row into a Post and hands it to that
 * holder. All holders share a base that fills the header, the like and comment footer and the
 * attachment strip, and then add poll options or results, award details, or an acknowledgement
 * footer. Taps go either to the PostCallback set on the adapter or to the Post itself. Each poll's
 * chosen answers are kept in pollChoices across rebinds.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.srimaxutility.AsyncDownload;
import backend.AvatarLoader;

import callback.PostCallback;

import com.privalia.outputwall.Activity_WallUser;
import com.privalia.outputwall.R;

import config.OutputWallConfig;

import database.models.Post;
import database.models.PostAttachments;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privalia.srimaxutility.ActivityUtil;
import util.Award;
import util.WallUtils;

import views.PollResultView;

/**
 * Cursor-backed list adapter built with a null cursor and autoRequery false, so it shows no rows
 * until a cursor is supplied through CursorAdapter's cursor-changing methods.
 */
public class PostAdapter extends CursorAdapter {


    private Resources resources = null;
    private LayoutInflater inflater = null;

    private Context mContext = null;
    private PostCallback postCallback = null;
    /**
     * Pixel size read from wall_value_45 and truncated to a short.
     */
    private short size = 0;


    private OutputWallConfig wallConfig = null;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the adapter; it is
     * used to delay the delete confirmation dialog.
     */
    private Handler handler = null;
    /**
     * When true, tapping a post header opens that poster's wall. It is false until
     * setAllowUserPost is called.
     */
    private boolean allowUserPost = false;
    /** The answers chosen on each poll (post id to answer ids). */
    private final HashMap<Long, ArrayList<String>> pollChoices = new HashMap<>();

    /**
     * Passes a null cursor to CursorAdapter, and reads resources, the inflater and the shared
     * OutputWallConfig once for all holders.
     */
    public PostAdapter(Context context) {
        super(context, null, false);
        mContext = context;

        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        size = (short) context.getResources().getDimension(R.dimen.wall_value_45);
        wallConfig = OutputWallConfig.getInstance();
        handler = new Handler();

    }

    public void setAllowUserPost(boolean f) {
        allowUserPost = f;
    }


    /**
     * Each holder's attachment adapter copies this value when the holder is built, so it should be
     * set before any row is created. Click handlers read the field at tap time.
     */
    public void setPostCallback(PostCallback postCallback) {
        this.postCallback = postCallback;
    }

    /**
     * post_type must not be null, because callers call equalsIgnoreCase on the returned value.
     */
    private String getPostType(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex("post_type"));
    }

    private String getAttachments(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex("attachments"));
    }


    /**
     * Maps type and attachment presence to a recycling slot: M gives 0 or 4, P gives 1 or 6, W
     * gives 2 or 5, A gives 3 or 7, and any other letter gives 0. For example, "p" with a
     * non-empty attachments string gives 6. A null or empty attachments value counts as none. The
     * slot must agree with the layout newView picks for the same row, or a recycled view would
     * carry the wrong holder class.
     */
    @Override
    public int getItemViewType(int position) {

        Cursor cursor = (Cursor) getItem(position);
        String type = getPostType(cursor);
        String attachments = getAttachments(cursor);
        int result = 0;
        if (type.equalsIgnoreCase("M")) {
            if (attachments == null || attachments.isEmpty()) {
                result = 0;
            } else {
                result = 4;
            }
        }
        else if (type.equalsIgnoreCase("P")) {
            if (attachments == null || attachments.isEmpty()) {
                result = 1;
            } else {
                result = 6;
            }
        }
        else if (type.equalsIgnoreCase("W")) {
            if (attachments == null || attachments.isEmpty()) {
                result = 2;
            } else {
                result = 5;
            }
        }

        else if (type.equalsIgnoreCase("A")) {
            if (attachments == null || attachments.isEmpty()) {
                result = 3;
            } else {
                result = 7;
            }
        }


        return result;
    }

    /**
     * Inflates the layout for the row and attaches its holder as the view tag. The branch tests
     * match getItemViewType, so a view recycled within one slot already has the right holder.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = null;
        String type = getPostType(cursor);
        String attachments = cursor.getString(cursor.getColumnIndex("attachments"));
        if (type.equalsIgnoreCase("M")) {
            if (attachments == null || attachments.isEmpty()) {
                v = inflater.inflate(R.layout.layout_post_message, parent, false);
                initializePostMessage(v);
            } else {
                v = inflater.inflate(R.layout.layout_post_messageattachments, parent, false);
                initializePostMessageAttachment(v);
            }

        } else if (type.equalsIgnoreCase("P")) {
            if (attachments == null || attachments.isEmpty()) {
                v = inflater.inflate(R.layout.layout_post_poll, parent, false);
                initializePostPoll(v);
            } else {
                v = inflater.inflate(R.layout.layout_post_pollattachments, parent, false);
                // Polls that have attachments use their own layout but the same PollViewHolder;
                // the base holder finds the attachment strip by id.
                initializePostPoll(v);
            }
        } else if (type.equalsIgnoreCase("W")) {
            if (attachments == null || attachments.isEmpty()) {
                v = inflater.inflate(R.layout.layout_post_award, parent, false);
                initializePostAward(v);
            } else {
                v = inflater.inflate(R.layout.layout_post_awardattachments, parent, false);
                initializePostAwardAttachment(v);
            }
        } else if (type.equalsIgnoreCase("A")) {
            // this is announcement
            if (attachments == null || attachments.isEmpty()) {
                // Announcements reuse the message layouts; AnnouncementViewHolder restyles them
                // and adds the acknowledgement footer.
                v = inflater.inflate(R.layout.layout_post_message, parent, false);
                initializePostAnnouncement(v);
            } else {
                v = inflater.inflate(R.layout.layout_post_messageattachments, parent, false);
                initializePostAnnouncement(v);
            }
        }


        return v;
    }


    /**
     * Reuses the holder that newView stored in the tag. The Post from Post.getInstance() is bound
     * to the current cursor row and then stored on the holder, which the holder's click handlers
     * read later.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder vh = (ViewHolder) view.getTag();
        Post post = Post.getInstance();
        post.bind(cursor);
        vh.post = post;
        vh.bindView(view);
    }


    private void initializePostMessage(View view) {
        view.setTag(new MessageViewHolder(view));

    }

    private void initializePostPoll(View view) {
        view.setTag(new PollViewHolder(view));

    }

    private void initializePostAward(View view) {
        view.setTag(new AwardViewHolder(view));

    }

    private void initializePostAnnouncement(View view) {
        view.setTag(new AnnouncementViewHolder(view));
    }


    private void initializePostMessageAttachment(View view) {

        view.setTag(new MessageViewHolder(view));
    }

    private void initializePostAwardAttachment(View view) {

        view.setTag(new AwardViewHolder(view));
    }

    private void initializePostPollAttachment(View view) {

    }


    /**
     * Covers slots 0 through 7 returned by getItemViewType; a smaller count would break view
     * recycling.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }


    /**
     * Shared holder for every post type. It is also the click, long-click and popup-menu listener
     * for its own header, like icon, comment icon and like-count area. The constructor expects the
     * header, body and footer ids in every post layout; the attachment recycler is optional.
     */
    private abstract class ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        private View view_header = null;
        private View view_likecountparent = null;

        protected TextView txtview_name = null;
        protected TextView txtview_time = null;
        protected TextView txtview_subject = null;
        protected TextView txtview_message = null;
        protected ImageView imgview_avatar = null;

        protected ImageView imgview_like = null;
        protected ImageView imgview_comment = null;
        protected TextView txtview_comment = null;
        protected TextView txtview_like = null;


        /**
         * Set by the adapter's bindView just before the holder's bindView runs; every handler acts
         * on whatever post is set here at that moment.
         */
        protected Post post = null;

        protected AvatarLoader avatarLoader = null;

        /**
         * Holds one row per attachment that is neither a photo nor a video. It is only found when
         * the layout has the attachment recycler.
         */
        private LinearLayout layout_attachment2 = null;

        private RecyclerView recyclerView = null;
        private AttachmentAdapter attachmentAdapter = null;

        /**
         * Holds two children, the like icon and a progress bar; showNext swaps between them.
         */
        private ViewFlipper flipper = null;
        private ProgressBar progressBar = null;


        public ViewHolder(View v) {

            txtview_name = (TextView) v.findViewById(R.id.layout_header_name);
            imgview_avatar = (ImageView) v.findViewById(R.id.layout_header_avatar);
            txtview_time = (TextView) v.findViewById(R.id.layout_header_time);
            txtview_subject = (TextView) v.findViewById(R.id.layout_body_subject);
            txtview_message = (TextView) v.findViewById(R.id.layout_body_message);

            txtview_comment = (TextView) v.findViewById(R.id.post_footer_commentcount);
            txtview_like = (TextView) v.findViewById(R.id.post_footer_likecount);
            imgview_comment = (ImageView) v.findViewById(R.id.post_footer_comment);
            imgview_like = (ImageView) v.findViewById(R.id.post_footer_like);


            txtview_message.setAutoLinkMask(Linkify.WEB_URLS);

            // The header is the parent of the name view. A long click on it offers deletion, and a
            // click opens the poster's wall when allowed.
            view_header = (View) txtview_name.getParent();
            view_header.setOnLongClickListener(this);
            view_header.setOnClickListener(this);

            view_likecountparent=v.findViewById(R.id.post_footer_likecountparent);
            view_likecountparent.setOnClickListener(this);



            // Centres the like count inside its view.
            txtview_like.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);


            flipper = (ViewFlipper) v.findViewById(R.id.post_footer_likeswitcher);
            progressBar = (ProgressBar) v.findViewById(R.id.post_footer_like_progress);


            imgview_comment.setOnClickListener(this);
            imgview_like.setOnClickListener(this);

            avatarLoader = AvatarLoader.getInstance();

            recyclerView = (RecyclerView) v.findViewById(R.id.layout_attachments_recyclerview);

            // Layouts without attachments have no recycler, so the recycler, layout_attachment2
            // and attachmentAdapter all stay null; bindView checks recyclerView before touching
            // any of them.
            if (recyclerView != null) {

                recyclerView.setHasFixedSize(true);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);

                final short padding = (short) resources.getDimension(R.dimen.wall_value_5);
                layout_attachment2 = (LinearLayout) v.findViewById(R.id.layout_attachmentview2);

                layout_attachment2.setPadding(padding, padding, padding, padding);

                attachmentAdapter = new AttachmentAdapter(mContext);
                // Copies the callback current at construction; a later setPostCallback call does
                // not reach adapters that already exist.
                attachmentAdapter.postCallback = postCallback;
                recyclerView.setAdapter(attachmentAdapter);
            }


            // Night mode is read once per holder, so existing holders keep their link colour if
            // the mode changes later.
            if (wallConfig.isNightMode()) {
                txtview_message.setLinkTextColor(Color.WHITE);
            }

        }


        /**
         * Fills the fields shared by all post types from post. Subclasses call this first and then
         * add their own parts.
         */
        protected void bindView(View v) {

            txtview_name.setText(post.name);
            txtview_subject.setText(post.post_subject);
            txtview_message.setText(post.post_message);
            txtview_time.setText(WallUtils.getFormattedDate(post.getPost_date()));


            if (post.isSubjectEmpty()) {
                txtview_subject.setVisibility(View.GONE);
            } else {
                txtview_subject.setVisibility(View.VISIBLE);
            }

            avatarLoader.displayAvatar(post.post_by, post.name, imgview_avatar);

            // A zero comment count shows an empty label instead of "0"; a zero like count hides
            // the label altogether.
            if (post.comments_count == 0)
                txtview_comment.setText("");
            else
                txtview_comment.setText(post.comments_count + "");

            if (post.like_count == 0)
                txtview_like.setVisibility(View.GONE);
            else {
                txtview_like.setVisibility(View.VISIBLE);
                txtview_like.setText(post.like_count + "");
            }

            if (post.is_liked) {
                imgview_like.setImageResource(R.drawable.icon_wall_liked);
            } else
                imgview_like.setImageResource(R.drawable.icon_wall_like);


            // Post.containsInLike decides whether the flipper shows the progress bar or the like
            // icon, so a recycled row reflects this post and not the one it showed before.
            boolean contains = Post.containsInLike(post.post_id);

            showLikePorgress(contains);


            if (recyclerView != null) {

                // Clears the rows left by the previous post bound to this view; otherwise file
                // rows would pile up on each rebind.
                layout_attachment2.removeAllViews();

                // Photos and videos go to the horizontal recycler, and every other attachment
                // becomes a tappable file-name row. For example, [photo, pdf, video] gives the
                // recycler two items and one text row. If the JSON fails partway, rows already
                // added stay, the rest are skipped, and the recycler does not get the new array.
                try {
                    attachmentAdapter.initialize();
                    attachmentAdapter.notifyDataSetChanged();

                    JSONArray newJarray = new JSONArray();
                    JSONArray oldjArray = new JSONArray(post.attchments);
                    for (short i = 0; i < oldjArray.length(); i++) {
                        JSONObject jsonObject = oldjArray.getJSONObject(i);
                        final PostAttachments postAttachment = new PostAttachments();
                        postAttachment.bind(jsonObject);

                        if (postAttachment.isPhoto() || postAttachment.isVideo()) {

                            newJarray.put(jsonObject);
                        } else {
                            initalizeOtherAttachments(postAttachment);
                        }

                    }

                    // A fresh array is assigned on each bind, so the recycler never mixes items
                    // from two posts.
                    attachmentAdapter.attachments = newJarray;
                    attachmentAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                }
            }

        }


        /**
         * Dispatches on which view was tapped. A header tap does nothing when allowUserPost is
         * false; a like-count tap passes post.liked to the callback.
         */
        @Override
        public void onClick(View v) {

            if (imgview_comment == v) {
                postCallback.showComments(post.post_id);
            } else if (imgview_like == v) {
                if (post.is_liked) {
                    unlikePost();
                } else
                    likePost();
            } else if(view_likecountparent==v){
                postCallback.showUsers(post.liked);
            }
            else if (view_header == v && allowUserPost) {
                //starting new activity
                Intent intent = new Intent(mContext, Activity_WallUser.class);
                // The new activity reads the user id and display name from these extra keys.
                intent.putExtra("com.privalia.outputwall.userid", post.post_by);
                intent.putExtra("com.privalia.outputwall.displayname", post.name);
                mContext.startActivity(intent);

            }
        }


        /**
         * Returns true even when showPopup shows nothing, so a long click never falls through to a
         * normal click.
         */
        @Override
        public boolean onLongClick(View v) {
            showPopup(v);
            return true;
        }

        /**
         * Only the delete item does anything. Its confirmation is posted to run 200 ms later, and
         * any item returns true. mContext is cast to Activity, so the adapter must be built with
         * an Activity context.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (item.getItemId() == R.id.menu_postoptions_delete) {
                //deleting the post
                //asking for confirmation
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // post is read when DELETE is pressed, so the request goes to whatever
                        // post this holder is bound to at that moment.
                        ActivityUtil.showConfirmationDialog((Activity) mContext, "Delete this post?", null, "DELETE", "CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                post.deleterequest();
                            }
                        });

                    }
                }, 200);
            }
            return true;
        }


        /**
         * Flips only when the child on screen is the wrong one. Because showNext cycles between
         * the two children, an unconditional call would undo a correct state.
         */
        private void showLikePorgress(boolean contains) {


            if (contains) {
                if (flipper.getCurrentView() == imgview_like)
                    flipper.showNext();
            } else {
                if (flipper.getCurrentView() == progressBar) {
                    flipper.showNext();
                }
            }

        }


        /**
         * Switches to the progress bar straight away, which assumes the like icon is the child on
         * screen, and then asks the Post to send the like.
         */
        private void likePost() {
            flipper.showNext();
            post.like();
        }

        private void unlikePost() {
            flipper.showNext();
            post.unlike();
        }


        /**
         * The popup appears only when post.permissionToDelete() allows it; for any other post the
         * long click shows nothing.
         */
        private void showPopup(View v) {


            if (post.permissionToDelete()) {
                PopupMenu popupMenu = new PopupMenu(mContext, v);
                popupMenu.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                popupMenu.inflate(R.menu.menu_postoptions);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }

        }


        /**
         * Builds a horizontal row holding an attachment icon and the file name. A tap downloads
         * the file under file_name + "." + file_type; for example, "report" and "pdf" give
         * "report.pdf".
         */
        private void initalizeOtherAttachments(final PostAttachments postAttachment) {


            final short padding = (short) resources.getDimension(R.dimen.wall_value_5);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);


            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);


            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The icon gets a top margin, and the text a left margin, of the same wall_value_5
            // padding.
            params2.topMargin = padding;


            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(params2);
            imageView.setImageResource(R.drawable.icon_post_attachment);
            linearLayout.addView(imageView);


            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params3.gravity = Gravity.CENTER_VERTICAL;
            params3.leftMargin = padding;

            TextView textView = new TextView(mContext);
            textView.setLayoutParams(params3);
            textView.setTextColor(Color.BLACK);
            textView.setText(postAttachment.file_name);


            // The download URL built from encrypt_key is kept in the text view's tag and read back
            // when it is tapped.
            textView.setTag(wallConfig.getAttachmentUrl(postAttachment.encrypt_key));

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String url = (String) v.getTag();


                    AsyncDownload asyncDownload = new AsyncDownload(mContext, "Downloading ....");
                    asyncDownload.execute(url, postAttachment.file_name + "." + postAttachment.file_type);


                }
            });

            linearLayout.addView(textView);

            layout_attachment2.addView(linearLayout);

        }

    }

    /**
     * Adds nothing to the base holder; plain messages and messages with attachments differ only in
     * their layout.
     */
    private class MessageViewHolder extends ViewHolder {

        public MessageViewHolder(View v) {
            super(v);
        }

        @Override
        protected void bindView(View v) {
            super.bindView(v);
        }


    }

    /**
     * Shows a poll: either answer options with a submit button, or vote results once the user has
     * voted. The options and results views are built in code for each bind and added to
     * layout_pollview.
     */
    private class PollViewHolder extends ViewHolder {

        protected TextView txtview_question = null;
        protected Button button_submit = null;

        private LinearLayout layout_pollview = null;
        private ProgressBar pbar_vote = null;
        /**
         * Answer ids selected on the poll bound at the moment. It is replaced on each bind and
         * registered in pollChoices under the post id.
         */
        private ArrayList<String> votedidArray = null;

        private RadioGroup radioGroup = null;
        private LinearLayout checkboxGroup = null;
        private LinearLayout resultLayout = null;


        public PollViewHolder(View v) {
            super(v);
            layout_pollview = (LinearLayout) v.findViewById(R.id.layout_post_pollview);
            txtview_question = (TextView) v.findViewById(R.id.layout_post_poll_question);
            button_submit = (Button) v.findViewById(R.id.layout_post_poll_submit);
            // submitVote is a field initializer, and these run after super() but before the rest
            // of this constructor, so it is already set here.
            button_submit.setOnClickListener(submitVote);

            pbar_vote = (ProgressBar) v.findViewById(R.id.layout_post_pollview_progressbar);
            votedidArray = new ArrayList<>();

        }

        @Override
        protected void bindView(View v) {
            super.bindView(v);

            // The question text comes from post_message and is shown in txtview_question, so the
            // shared message view is hidden.
            txtview_message.setText("");
            txtview_message.setVisibility(View.GONE);

            // Selections are cleared so choices made on a previously bound poll are not submitted
            // for this one. Each poll's choices stay in pollChoices: the same poll bound again (the
            // feed loaded again under it) gets them back below.
            ArrayList<String> kept = pollChoices.containsKey(post.post_id) ? pollChoices.get(post.post_id) : new ArrayList<String>();
            // kept was read before this put replaced the map entry, so the earlier selections
            // survive only in kept until they are ticked again below.
            votedidArray = new ArrayList<>();
            pollChoices.put(post.post_id, votedidArray);

            // Resets to the submit button; the options branch below may switch back to the
            // progress bar.
            showProgress(false);


            txtview_question.setText(post.post_message);


            // Removes the groups built for the previous post so a recycled row does not show
            // another poll's options or results.
            if (checkboxGroup != null) {
                checkboxGroup.removeAllViews();
                layout_pollview.removeView(checkboxGroup);
                checkboxGroup = null;
            }

            if (radioGroup != null) {
                radioGroup.removeAllViews();
                layout_pollview.removeView(radioGroup);
                radioGroup = null;
            }

            if (resultLayout != null) {
                resultLayout.removeAllViews();
                layout_pollview.removeView(resultLayout);
                resultLayout = null;
            }


            //poll content
            if (post.post_input.isEmpty() || post.is_voted == false) {
                //adding answer options
                try {
                    // Options are shown when post_input is empty or the user has not voted.
                    // multiple_choice may be a string, where anything other than "0" means
                    // multiple, or a boolean. A missing key or answers array throws JSONException,
                    // which is caught and leaves no options.
                    JSONObject jsonObject = new JSONObject(post.post_content);

                    boolean b = true;
                    Object object = jsonObject.get("multiple_choice");

                    if (object instanceof String) {
                        b = !jsonObject.getString("multiple_choice").equalsIgnoreCase("0");
                    } else {
                        b = jsonObject.getBoolean("multiple_choice");
                    }

                    if (b) {
                        //checkbox group
                        createCheckboxgroup(jsonObject.getJSONArray("answers"));
                        // Index 1 places the group right after the first child of layout_pollview.
                        layout_pollview.addView(checkboxGroup, 1);
                    } else {
                        //radiogroup
                        createRadioGroup(jsonObject.getJSONArray("answers"));
                        layout_pollview.addView(radioGroup, 1);
                    }
                    // Ticking a kept choice again puts it back in votedidArray.
                    ViewGroup options = b ? checkboxGroup : radioGroup;
                    // Each button's tag is a String answer id, compared with the kept ids using
                    // equals.
                    for (int i = 0; i < options.getChildCount(); i++)
                        if (kept.contains(options.getChildAt(i).getTag()))
                            ((CompoundButton) options.getChildAt(i)).setChecked(true);

                    // A pending vote for this post shows the progress bar instead of the submit
                    // button.
                    boolean contains = Post.containsInVoteCollection(post.post_id);

                    showProgress(contains);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Results replace the whole voting UI, so both the submit button and the progress
                // bar are hidden.
                button_submit.setVisibility(View.GONE);
                pbar_vote.setVisibility(View.GONE);
                try {
                    // creating result view
                    createResultView(new JSONObject(post.post_content).getJSONArray("answers"), post.post_input);
                    layout_pollview.addView(resultLayout, 1);
                } catch (JSONException e) {
                }


            }

        }

        /**
         * Single-choice options with each button tagged with its answer id. The RadioGroup gives
         * its children ids when they are added, and that is what lets the listener find the button
         * from checkedId.
         */
        private void createRadioGroup(JSONArray jArray) throws JSONException {
            short padding = (short) resources.getDimension(R.dimen.wall_value_8);
            radioGroup = new RadioGroup(mContext);
            radioGroup.setOrientation(LinearLayout.VERTICAL);
            radioGroup.setPadding(padding, padding, padding, padding);


            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // A radio group sends its one latest choice.
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    // Keeps at most one id in the list, the latest choice.
                    votedidArray.clear();
                    votedidArray.add(0, (String) radioButton.getTag());


                }
            });

            for (short i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);

                RadioButton radioButton = new RadioButton(mContext);
                radioButton.setTag(jsonObject.getString("id"));
                radioButton.setText(jsonObject.getString("answer"));

                radioGroup.addView(radioButton);
            }
        }

        /**
         * Multiple-choice options in a vertical LinearLayout. Each tick adds its id and each
         * untick removes the first equal id, so the list follows the order in which boxes were
         * ticked.
         */
        private void createCheckboxgroup(JSONArray jArray) throws JSONException {
            short padding = (short) resources.getDimension(R.dimen.wall_value_8);


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            checkboxGroup = new LinearLayout(mContext);
            checkboxGroup.setLayoutParams(params);
            checkboxGroup.setOrientation(LinearLayout.VERTICAL);


            for (short i = 0; i < jArray.length(); i++) {

                JSONObject jsonObject = jArray.getJSONObject(i);
                CheckBox checkBox = new CheckBox(mContext);
                checkBox.setTag(jsonObject.getString("id"));
                checkBox.setText(jsonObject.getString("answer"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            votedidArray.add((String) buttonView.getTag());
                        } else
                            votedidArray.remove((String) buttonView.getTag());
                    }
                });

                checkboxGroup.addView(checkBox);

            }
        }

        /**
         * post_input is a comma-separated list of user_id#answer_id, where answer ids are 1-based
         * positions in answers. For example, "7#2,9#2,4#1" with three answers gives counts [1, 2,
         * 0] and maxProgress 2. Entries without exactly one '#' are skipped. An answer part must
         * be numeric and lie between 1 and the answer count.
         */
        private void createResultView(JSONArray jArray, String result) throws JSONException {

            // getting count from string

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            resultLayout = new LinearLayout(mContext);
            resultLayout.setLayoutParams(params);
            resultLayout.setOrientation(LinearLayout.VERTICAL);


            //user_id#answer_id

            String[] str = result.split(",");
            // Tracks the highest count so the leading answer fills its bar. It stays 0 when no
            // entry is valid.
            short maxProgress = 0;
            short[] answerArray = new short[jArray.length()];

            for (String string : str) {

                String[] strin = string.split("#");
                if (strin.length == 2) {
                    short id = (short) (Short.parseShort(strin[1]) - 1);

                    short count = (short) (answerArray[id] + 1);

                    if (count > maxProgress) {
                        maxProgress = count;
                    }
                    answerArray[id] = count;
                }
            }
            // now ready to populate

            for (short i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                PollResultView view = new PollResultView(mContext);
                view.setAnswer(jsonObject.getString("answer"));
                // Count and progress are both the raw vote count and are scaled against
                // maxProgress.
                view.setCount(answerArray[i]);
                view.setProgress(answerArray[i]);
                view.setMaxProgress(maxProgress);

                resultLayout.addView(view);

            }

        }

        /**
         * An empty selection shows a toast. Otherwise the ids go to pollVote and the progress bar
         * replaces the button until a rebind shows the result.
         */
        private View.OnClickListener submitVote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (votedidArray.size() == 0) {
                    ActivityUtil.showToast(mContext, "Select any one option !");
                } else {
                    post.pollVote(votedidArray);
                    showProgress(true);
                }
            }
        };


        /**
         * true shows the progress bar and hides submit; false does the reverse.
         */
        private void showProgress(boolean f) {
            if (f) {
                button_submit.setVisibility(View.GONE);
                pbar_vote.setVisibility(View.VISIBLE);
            } else {
                button_submit.setVisibility(View.VISIBLE);
                pbar_vote.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows the award image from post.getAward() and a horizontal list of holders parsed from
     * award_username.
     */
    private class AwardViewHolder extends ViewHolder {

        private ImageView imgview_award = null;
        private ImageView imgview_arrow = null;
        private ImageView imgview_awardavatar = null;
        private TextView txtview_awardavatarname = null;

        private RecyclerView recyclerView = null;

        private AwardHolderAdapter awardHolderAdapter = null;


        public AwardViewHolder(View v) {
            super(v);
            imgview_award = (ImageView) v.findViewById(R.id.layout_post_awardview_award);
            imgview_arrow = (ImageView) v.findViewById(R.id.layout_post_awardview_arrow);
            // This field hides the base holder's recyclerView of the same name; the base one is
            // the attachment strip, this one lists the award holders.
            recyclerView = (RecyclerView) v.findViewById(R.id.layout_awardview_recyclerview);


            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            awardHolderAdapter = new AwardHolderAdapter(mContext);

            recyclerView.setAdapter(awardHolderAdapter);

        }

        @Override
        protected void bindView(View v) {
            super.bindView(v);

            //setting award image
            Award award = post.getAward();
            imgview_award.setImageResource(award.getAwardDrawable());

            try {

                // When award_username is not a JSON array, the adapter keeps its previous array
                // and is not notified.
                awardHolderAdapter.awardHolderArray = new JSONArray(post.award_username);
                awardHolderAdapter.notifyDataSetChanged();
            } catch (JSONException e) {

            }

        }


    }

    /**
     * Restyles a message layout with the announcement background and inserts an acknowledgement
     * footer, which holds a count bubble and a switcher between the ack button and an acknowledged
     * view.
     */
    private class AnnouncementViewHolder extends ViewHolder {

        private LinearLayout parentlayout = null;
        private Button button_acknowledge = null;
        private ViewSwitcher switcher_ackfooter = null;
        private ProgressBar progressbar_ackfooter = null;

        private View view_ack = null;
        private View view_acked = null;

        private TextView txtview_ackcount = null;


        public AnnouncementViewHolder(View v) {
            super(v);
            // Announcements use either message layout, so both parent ids are tried.
            parentlayout = (LinearLayout) v.findViewById(R.id.layout_post_message_parent);

            if (parentlayout == null)
                parentlayout = (LinearLayout) v.findViewById(R.id.layout_post_messageattachments_parent);

            parentlayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.wall_announcementbackground));

            // now adding the acknowledgement footer


            RelativeLayout layout_ackfooter = (RelativeLayout) inflater.inflate(R.layout.layout_post_ackfooter, parentlayout, false);
            // Index 2 places the footer after the parent's first two children.
            parentlayout.addView(layout_ackfooter, 2);


            txtview_ackcount = (TextView) layout_ackfooter.findViewById(R.id.layout_post_ackfooter_ackcount);
            txtview_ackcount.setBackgroundResource(R.drawable.wall_ripplecircle);
            txtview_ackcount.setTextColor(Color.WHITE);
            txtview_ackcount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // Tapping the count passes post.ack to the callback's user list.
            txtview_ackcount.setOnClickListener(countClickListener);



            switcher_ackfooter = (ViewSwitcher) layout_ackfooter.findViewById(R.id.layout_post_ackfooter_switcher);

            view_ack = switcher_ackfooter.findViewById(R.id.layout_post_ackfooter_ackview);
            view_acked = switcher_ackfooter.findViewById(R.id.layout_post_ackfooter_ackedview);
            button_acknowledge = (Button) switcher_ackfooter.findViewById(R.id.layout_post_ackfooter_ackbutton);
            button_acknowledge.setOnClickListener(onClickListener);
            progressbar_ackfooter = (ProgressBar) switcher_ackfooter.findViewById(R.id.layout_post_ackfooter_ackprogress);


        }

        @Override
        protected void bindView(View v) {
            super.bindView(v);

            // A zero acknowledgement count hides the bubble.
            if (post.ack_count == 0) {
                txtview_ackcount.setVisibility(View.GONE);
            } else {
                txtview_ackcount.setVisibility(View.VISIBLE);
                txtview_ackcount.setText(post.ack_count + "");
            }


            // An acknowledged post shows the acked view, and empty post_content hides the footer.
            // Otherwise the footer, with the ack button, appears only when ack_required is "1".
            if (post.is_acknowledge) {
                switcher_ackfooter.setVisibility(View.VISIBLE);
                showAckedView();
            } else if (post.post_content.isEmpty()) {
                switcher_ackfooter.setVisibility(View.GONE);
            } else {
                // show button_acknowledge
                switcher_ackfooter.setVisibility(View.GONE);
                // Content that is not valid JSON leaves the footer hidden.
                try {
                    JSONObject jsonObject = new JSONObject(post.post_content);
                    if (jsonObject.has("ack_required") && jsonObject.getString("ack_required").equals("1")) {
                        switcher_ackfooter.setVisibility(View.VISIBLE);
                        showAckView();
                    }
                } catch (JSONException e) {
                }
            }

        }

        /**
         * Sends the acknowledgement and shows progress. The acknowledged view appears only on a
         * later bind where is_acknowledge is true.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post.acknowledge();
                showProgress(true);
            }
        };


        private View.OnClickListener countClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    postCallback.showUsers(post.ack);
            }
        };

        /**
         * The switcher has two children, and showNext toggles between them, so it runs only when
         * the other child is on screen.
         */
        private void showAckedView() {

            if (switcher_ackfooter.getCurrentView() != view_acked) {
                switcher_ackfooter.showNext();
            }
        }

        private void showAckView() {

            if (switcher_ackfooter.getCurrentView() != view_ack) {
                switcher_ackfooter.showNext();
            }

            // A pending acknowledgement for this post keeps the progress bar in place of the
            // button after recycling.
            boolean contains = Post.containsInAck(post.post_id);

            showProgress(contains);
        }

        /**
         * true shows the progress bar in place of the acknowledge button; false shows the button.
         */
        private void showProgress(boolean f) {
            if (f) {
                progressbar_ackfooter.setVisibility(View.VISIBLE);
                button_acknowledge.setVisibility(View.GONE);
            } else {
                progressbar_ackfooter.setVisibility(View.GONE);
                button_acknowledge.setVisibility(View.VISIBLE);
            }
        }
    }


}
