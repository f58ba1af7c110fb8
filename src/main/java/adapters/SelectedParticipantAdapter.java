/*
 * Shows the participants picked so far as a horizontal row of chips, each with an avatar, a name
 * and a remove button. The owner supplies two parallel lists through setParticipants: user ids,
 * and the names at the same indexes. The position set by setLastAddedPosition is animated when it
 * is bound. A tap on either the avatar or the close icon reports that row's user id to the
 * listener, which is expected to update the lists.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import privalia.outputmessenger.Fragment_NewGroup;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

//Selected Participants RecyclerView Adapter
public class SelectedParticipantAdapter extends RecyclerView.Adapter<SelectedParticipantAdapter.ViewHolder> {

    private MyApplication application = null;
    private LayoutInflater inflater = null;
    private ArrayList<String> selectedParticipants = null;
    private ArrayList<String> names = null;
    /**
     * A value of -1 means no row is marked as newly added.
     */
    private int lastAddedPosition = -1;
    private Fragment_NewGroup.MyGroupParticipantListener myGroupParticipantListener = null;
    private Context myContext = null;

    public SelectedParticipantAdapter(Context context) {
        myContext = context;
        application = (MyApplication) myContext.getApplicationContext();
        inflater = LayoutInflater.from(myContext);
        // Starting with an empty list keeps getItemCount at 0 before setParticipants. Names stay
        // null until then.
        selectedParticipants = new ArrayList<>();
    }

    public void setParticipants(ArrayList<String> selectedParticipants, ArrayList<String> names) {
        // Both lists are kept by reference. names must have an entry at every index of
        // selectedParticipants, because bindView reads both by position.
        this.selectedParticipants = selectedParticipants;
        this.names = names;
        this.notifyDataSetChanged();
    }

    public void setParticipantListener(Fragment_NewGroup.MyGroupParticipantListener listener) {
        this.myGroupParticipantListener = listener;
    }

    public void setLastAddedPosition(int lastAddedPosition) {
        // No refresh is triggered here; the value takes effect the next time that position is
        // bound.
        this.lastAddedPosition = lastAddedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_messenger_selected_participant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        // The item count comes from the id list alone, so a shorter names list fails in bindView.
        return selectedParticipants.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imgview_avatar = null;
        private ImageView imgview_remove = null;
        private TextView txtview_name = null;
        private Bitmap bmp_avatar = null;
        private String userid;
        private int position;
        private View parentView;

        public ViewHolder(View itemView) {
            super(itemView);
            parentView = itemView;
            imgview_avatar = itemView.findViewById(R.id.layout_messenger_selected_participant_imgview_avatar);
            imgview_remove = itemView.findViewById(R.id.layout_messenger_selected_participant_imgview_close);
            txtview_name = itemView.findViewById(R.id.layout_messenger_selected_participant_txtview_name);
            imgview_avatar.setOnClickListener(this);
            imgview_remove.setOnClickListener(this);
        }

        protected void bindView(int position) {
            // The position and userid are stored so onClick knows which participant this row
            // currently shows.
            this.position = position;
            userid = selectedParticipants.get(this.position);
            bmp_avatar = application.getAvatar(userid);
            imgview_avatar.setImageBitmap(bmp_avatar);
            // The avatar bitmap must not be null, because its height chooses the scale type.
            imgview_avatar.setScaleType(application.getScaleType(bmp_avatar.getHeight()));
            txtview_name.setText(names.get(this.position));
            //Animation to indicate last selected participant.
            if (lastAddedPosition == this.position) {
                // The row is made transparent before the 200 ms zoom-in plays. This repeats on
                // every bind of that position until setLastAddedPosition changes it.
                itemView.setAlpha(0);
                YoYo.with(Techniques.ZoomIn).duration(200).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(new AccelerateDecelerateInterpolator()).playOn(parentView);
            }
        }

        @Override
        public void onClick(View v) {
            // Both the avatar and the close icon remove the participant. setParticipantListener
            // must have been called before any click.
            myGroupParticipantListener.participantRemoved(userid);
        }
    }
}
