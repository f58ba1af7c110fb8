/*
 * Finds all views of one leave approval card once: the requester's avatar, name and request text,
 * a leave type marker and label, duration, date, reason, a command text and image, and approve and
 * decline buttons. Every field is public, so the code filling the card sets text, colours and
 * button listeners directly.
 */
package viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class LeaveApprovalItemHolder {

    public ImageView imgViewAvatar;
    /**
     * Several fields are declared per line; each is still its own public reference.
     */
    public TextView txtViewName,txtViewRequest;
    /**
     * Only a plain View is kept for the type marker, so only generic View properties such as
     * background or visibility are set through it.
     */
    public View viewTypeIndicator;
    public TextView txtViewType,txtViewDuration,
    txtViewDate,txtViewReason,txtViewCommand;
    public ImageView imgViewCommand;
    /**
     * The two buttons are kept so callers can attach click handlers per card.
     */
    public Button btnApprove,btnDecline;

    /**
     * If any id is missing from root, that field stays null and later use throws.
     */
    public LeaveApprovalItemHolder(View root) {
        this.imgViewAvatar = root.findViewById(R.id.layout_leave_approval_item_imgview_avatar);
        this.txtViewName = root.findViewById(R.id.layout_leave_approval_item_txtview_name);
        this.txtViewRequest = root.findViewById(R.id.layout_leave_approval_item_txtview_request);
        this.viewTypeIndicator = root.findViewById(R.id.layout_leave_approval_item_view_leavetypecolor);
        this.txtViewType = root.findViewById(R.id.layout_leave_approval_item_txtview_leavetype);
        this.txtViewDuration = root.findViewById(R.id.layout_leave_approval_item_txtview_duration);
        this.txtViewDate = root.findViewById(R.id.layout_leave_approval_item_txtview_date);
        this.txtViewReason = root.findViewById(R.id.layout_leave_approval_item_txtview_reason);
        this.txtViewCommand = root.findViewById(R.id.layout_leave_approval_item_txtview_command);
        this.imgViewCommand = root.findViewById(R.id.layout_approval_item_imgview_command);
        this.btnApprove = root.findViewById(R.id.layout_leave_approval_item_button_approval);
        this.btnDecline = root.findViewById(R.id.layout_leave_approval_item_button_decline);
    }
}
