/*
 * Shows poll results as an expandable list, with one group per option (each key of the map) and
 * the votes for that option as its children. The option keys are copied into an array once in the
 * constructor, so group positions follow the map's iteration order at that moment. Child counts
 * and children are read from the map on each call. Both view holder types store themselves as
 * their view's tag so recycled views can be rebound.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Map;

import model.PollVote;

import privalia.outputmessenger.R;

public class PollVotesAdapter extends BaseExpandableListAdapter {
    private Context myContext;
    private String[] options;

    private LayoutInflater inflater;
    private Map<String, ArrayList<PollVote>> mapVotes;

    public PollVotesAdapter(Context context, Map<String, ArrayList<PollVote>> mapVotes){
        this.myContext = context;
        this.mapVotes = mapVotes;
        inflater = LayoutInflater.from(myContext);
        // A fixed copy of the keys: options added to the map later are not counted, while changes
        // to an existing option's vote list still show up.
        options = mapVotes.keySet().toArray(new String[mapVotes.size()]);
    }

    @Override
    public int getGroupCount() {
        return options.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the option's vote list by key; every copied key must still map to a list.
        return mapVotes.get(getGroup(groupPosition))
                .size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return options[groupPosition];
    }

    @Override
    public PollVote getChild(int groupPosition, int childPosition) {
        return mapVotes.get(getGroup(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        VoteGroupViewHolder holder;
        // A null convertView needs a new view and holder; otherwise the holder is read back from
        // the recycled view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_poll_vote_group, parent, false);
            holder = new VoteGroupViewHolder(convertView);
        }else {
            holder = (VoteGroupViewHolder) convertView.getTag();
        }

        holder.bind(getGroup(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        VoteChildViewHolder holder;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_poll_vote_child, parent, false);
            holder = new VoteChildViewHolder(convertView);

        }else {
            holder = (VoteChildViewHolder) convertView.getTag();
        }

        PollVote vote = getChild(groupPosition, childPosition);
        holder.bind(vote);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Vote rows cannot be selected.
        return false;
    }

    private class VoteChildViewHolder{
        private TextView txtViewName;
        private TextView txtViewDate;
        private RoundedImageView roundedImageView;

        VoteChildViewHolder(View view) {
            txtViewName = view.findViewById(R.id.layout_poll_vote_child_txtView_name);
            txtViewDate = view.findViewById(R.id.layout_poll_vote_child_txtView_date);
            roundedImageView = view.findViewById(R.id.layout_poll_vote_child_imgView_avatar);
            view.setTag(this);
        }

        public void bind(PollVote vote){
            txtViewName.setText(vote.name);
            txtViewDate.setText(vote.getReadableDate());
            // The avatar bitmap and readable date both come from the PollVote itself.
            roundedImageView.setImageBitmap(vote.getAvatar());
        }
    }

    private class VoteGroupViewHolder{
        private TextView txtViewName;

        private VoteGroupViewHolder(View view) {
            txtViewName = view.findViewById(R.id.layout_poll_vote_group_name);
            view.setTag(this);
        }

        public void bind(String option){
            txtViewName.setText(option);
        }
    }
}
