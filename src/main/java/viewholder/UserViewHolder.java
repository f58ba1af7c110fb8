/*
 * Cursor-bound holder for a user row: it finds the name, text, avatar, status, nid and leave views
 * once, fixes two text sizes, and on bind turns the current cursor row into a User kept in the
 * public user field.
 */
package viewholder;

import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import database.messengermodel.User;

import privalia.outputmessenger.R;

public class UserViewHolder extends ViewHolder {

    public User user = null;
    /**
     * Fields are protected, so subclasses and classes in this package fill them.
     */
    protected TextView txtview_name, txtview_group;
    protected ImageView imgview_avatar;
    protected ImageView imgview_status;
    protected ImageView imgview_nid;
    protected TextView txtview_psnlmsg;
    protected FrameLayout viewNid;
    protected FrameLayout viewLeave;
    protected ImageView imgViewLeave;
    protected ImageView imgViewTClient;

    public UserViewHolder(View root) {
        super(root);
        txtview_name =  root.findViewById(R.id.layout_user_name);
        // txtview_group and txtview_psnlmsg are found by the same id, so both fields refer to one
        // view and text set through either replaces the other's.
        txtview_group = root.findViewById(R.id.layout_user_psnlmsg);
        imgview_avatar = root.findViewById(R.id.layout_user_icon);
        imgview_status = root.findViewById(R.id.layout_user_statusicon);
        imgview_nid = root.findViewById(R.id.layout_user_nidicon);
        txtview_psnlmsg = root.findViewById(R.id.layout_user_psnlmsg);
        viewNid = root.findViewById(R.id.layout_user_view_nid);
        viewLeave = root.findViewById(R.id.layout_user_view_leave);
        imgViewLeave = root.findViewById(R.id.layout_user_img_view_leave);
        imgViewTClient = root.findViewById(R.id.layout_user_imgView_remoteUser);
        // Sizes are in sp, so they scale with the user's font setting: 16 for the name, 14 for the
        // personal message line.
        txtview_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        txtview_psnlmsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    @Override
    public void bindView(final Cursor cursor) {
        // A new User is built from the cursor's current row on each bind.
        user =new User(cursor);
    }
}
