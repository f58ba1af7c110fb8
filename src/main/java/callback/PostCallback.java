package callback;

import android.content.Intent;
import android.widget.ImageView;

/**
 * What the post, comment and attachment lists ask of the screen that shows them.
 */
public interface PostCallback {

    /** Opens the comments of the post with this id. */
    void showComments(long postid);

    /** Lists the users whose ids are in this comma-separated string. */
    void showUsers(String userids);

    /**
     * Opens the image viewer with this intent, the tapped thumbnail being the shared element named
     * after the attachment's file path.
     */
    void showImageViewer(Intent intent, ImageView imageView, String filepath);
}
