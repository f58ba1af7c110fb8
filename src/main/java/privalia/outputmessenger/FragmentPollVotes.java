package privalia.outputmessenger;

import adapters.PollVotesAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import model.Poll;
import model.PollVote;

/**
 * Who voted for what in the poll ActivityPollVotes was opened with: one group per option, in the
 * poll's order, each listing its voters with their avatar and the time of the vote.
 */
public class FragmentPollVotes extends Fragment
{
    private Activity activity = null;
    private MyApplication app = null;
    private Poll poll = null;
    private ExpandableListView listView = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        app = (MyApplication) activity.getApplication();
        poll = ActivityPollVotes.poll;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        LinearLayout parentLayout = new LinearLayout(activity);
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        if(poll != null)
            toolbar.setTitle(poll.question);
        parentLayout.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        listView = new ExpandableListView(activity);
        listView.setGroupIndicator(null);
        parentLayout.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1f));
        return parentLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The poll comes through ActivityPollVotes' static field, which is empty after the process
        // was restarted.
        if(poll == null)
        {
            activity.finish();
            return;
        }
        new AsyncLoadVotes().execute();
    }

    /** Groups the votes by option and looks up each voter's name and avatar. */
    private class AsyncLoadVotes extends AsyncTask<Void, Void, LinkedHashMap<String, ArrayList<PollVote>>>
    {
        @Override
        protected LinkedHashMap<String, ArrayList<PollVote>> doInBackground(Void... voids)
        {
            DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
            LinkedHashMap<String, ArrayList<PollVote>> mapVotes = new LinkedHashMap<>();
            for(int index = 0; index < poll.listOptions.size(); index++)
            {
                ArrayList<PollVote> votes = poll.getVote(index);
                if(votes == null)
                    votes = new ArrayList<>();
                for(PollVote vote : votes)
                    describe(dbAdapter, vote);
                // Numbered, so two options with the same text stay two groups.
                mapVotes.put((index + 1) + ". " + poll.getOptionAtIndex(index) + " (" + votes.size() + ")", votes);
            }
            return mapVotes;
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, ArrayList<PollVote>> mapVotes)
        {
            if(!isAdded())
                return;
            listView.setAdapter(new PollVotesAdapter(activity, mapVotes));
            for(int i = 0; i < mapVotes.size(); i++)
                listView.expandGroup(i);
        }
    }

    /**
     * Votes in single chats carry the voter's user id, votes in groups the display name; the
     * other is looked up. Avatars are cached under the user id.
     */
    private void describe(DataBaseAdapter dbAdapter, PollVote vote)
    {
        String userid = vote.userId.isEmpty() ? dbAdapter.getUserId(vote.name) : vote.userId;
        if(vote.name.isEmpty() && userid != null)
        {
            String name = dbAdapter.getNameFromUserid(userid);
            if(name != null)
                vote.setName(name);
        }
        if(userid != null)
        {
            Bitmap avatar = app.getBitmapFromMemCache(userid);
            if(avatar != null)
                vote.setAvatar(avatar);
        }
        if(!vote.date.isEmpty())
        {
            try
            {
                vote.setReadableDate(app.getFormattedDate(Long.parseLong(vote.date)));
            }
            catch(NumberFormatException e)
            {
                vote.setReadableDate("");
            }
        }
    }
}
