/*
 * Shows comment rows from a database cursor, binding each one to a Comment model and to a
 * ViewHolder that handles taps on like, the liker list and delete. newView inflates a row and tags
 * it with a ViewHolder. bindView runs for every row shown: it reads the current cursor row into
 * the Comment from Comment.getInstance() and hands it to the holder. A like tap swaps the button
 * for a spinner until a later bind finds the id gone from Comment.containsInLikeCollection. A
 * PostCallback must be set before the like count is tapped, and the delete icon only appears after
 * showDeleteIcon() is called on a bound holder.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import backend.AvatarLoader;

import callback.PostCallback;

import com.privalia.outputwall.R;

import database.models.Comment;

import com.privalia.srimaxutility.ActivityUtil;
import util.WallUtils;

public class CommentAdapter extends CursorAdapter {
    private LayoutInflater inflater = null;
    private PostCallback postCallback = null;

    public CommentAdapter(Context context) {
        // With no cursor and no auto-requery, the list stays empty until a cursor is given to the
        // adapter.
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
    }

    public void setPostCallback(PostCallback postCallback) {
        this.postCallback = postCallback;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_comment, parent, false);
        // bindView casts this tag back, so every view that reaches bindView must have come through
        // newView.
        initializeView(view);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Each bind refills the Comment from the cursor's current row and stores it on the holder,
        // so click handlers act on the comment last bound to this row.
        Comment comment = Comment.getInstance();
        comment.bind(cursor);
        viewHolder.comment = comment;

        viewHolder.bindView(view);
    }

    private void initializeView(View view) {
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
    }

    /**
     * Holds the row's widgets and the comment last bound to it, and is the click listener for the
     * like button, the like count and the delete icon.
     */
    public class ViewHolder implements View.OnClickListener {
        private Comment comment = null;
        private AvatarLoader avatarLoader = null;
        protected TextView txtview_name = null;
        protected TextView txtview_message = null;
        protected TextView txtview_time = null;
        protected TextView txtview_like = null;
        protected TextView txtview_likecount = null;
        protected ImageView imgview_avatar = null;
        private ProgressBar progressBar = null;
        private ImageView  imgview_delete = null;

        public ViewHolder(View view) {
            txtview_name = (TextView) view.findViewById(R.id.layout_comment_name);

            txtview_message = (TextView) view.findViewById(R.id.layout_comment_message);
            txtview_time = (TextView) view.findViewById(R.id.layout_comment_time);

            txtview_like = (TextView) view.findViewById(R.id.layout_comment_like);
            progressBar = (ProgressBar) view.findViewById(R.id.layout_comment_progressbar);

            imgview_delete = (ImageView) view.findViewById(R.id.layout_comment_delete);
            txtview_message.setAutoLinkMask(Linkify.WEB_URLS);
            imgview_delete.setOnClickListener(this);
            txtview_like.setBackgroundResource(R.drawable.wall_ripplebutton);
            txtview_like.setOnClickListener(this);

            txtview_likecount = (TextView) view.findViewById(R.id.layout_comment_likecount);
            txtview_likecount.setBackgroundResource(R.drawable.wall_ripplecircle);
            txtview_likecount.setTextColor(Color.WHITE);
            txtview_likecount.setGravity(Gravity.CENTER);
            txtview_likecount.setOnClickListener(this);

            imgview_avatar = (ImageView) view.findViewById(R.id.layout_comment_avatar);
            avatarLoader = AvatarLoader.getInstance();

            // Rows start with the like button visible and the spinner hidden.
            showProgress(false);
        }

        public void bindView(View view) {
            // While a like or unlike for this comment is still pending, the spinner replaces the
            // button; otherwise the label shows the current state, "Unlike" when already liked.
            if (Comment.containsInLikeCollection(comment.comment_id)) {
                showProgress(true);
            } else {
                showProgress(false);

                if (comment.is_liked) {
                    txtview_like.setText("Unlike");
                } else {
                    txtview_like.setText("Like");
                }
            }

            // A count of 0 hides the badge; a count of 3 shows it with the text "3".
            if (comment.like_count == 0) {
                txtview_likecount.setVisibility(View.GONE);
            } else {
                txtview_likecount.setVisibility(View.VISIBLE);
                txtview_likecount.setText("" + comment.like_count);
            }


            txtview_name.setText(comment.name);

            txtview_message.setText(WallUtils.fromHtmlToSpanned(comment.message));
            txtview_time.setText(WallUtils.dayAgo(comment.getCreatedDate()));

            avatarLoader.displayAvatar(comment.created_by, comment.name, imgview_avatar);

            // Rebinding always hides the delete icon, so a recycled row never keeps it shown for
            // an earlier comment.
            showDeleteIcon(false);
        }

        private void showDeleteIcon(boolean visible) {
            imgview_delete.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            if (txtview_like == view) {
                if (comment.is_liked) {
                    comment.unlike();
                } else {
                    comment.like();
                }

                // The spinner stays until the row is bound again with the id no longer pending.
                showProgress(true);
            } else if (txtview_likecount == view) {
                // Needs the callback from setPostCallback; it receives the comment's liked field.
                postCallback.showUsers(comment.liked);
            } else if (imgview_delete == view) {
                deleteComment();
            }
        }

        private void showProgress(boolean flag) {
            if (flag) {
                progressBar.setVisibility(View.VISIBLE);
                txtview_like.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                txtview_like.setVisibility(View.VISIBLE);
            }
        }

        private void deleteComment() {
            // Hides the icon first so it is gone while the confirmation dialog is open.
            showDeleteIcon(false);

            String title = "Delete this comment?";
            String positive = "DELETE";
            String negative = "CANCEL";
            DialogInterface.OnClickListener positive_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The request is sent only from the positive button; cancelling leaves the
                    // comment untouched.
                    comment.deleterequest();
                }
            };

            // mContext is the context that CursorAdapter holds.
            ActivityUtil.showConfirmationDialog(mContext, title, null, positive, negative, positive_listener);
        }

        public void showDeleteIcon() {
            // The icon is shown only when the comment grants delete permission; otherwise nothing
            // changes.
            if (comment.permissionToDelete()) {
                showDeleteIcon(true);
            }
        }
    }
}
