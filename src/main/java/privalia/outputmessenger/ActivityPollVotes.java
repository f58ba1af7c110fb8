/*
 * Hosts the poll-votes fragment in a frame layout built in code. The poll is handed over through
 * the public static field set by open, not through the intent, so it is shared by every instance
 * and must be read from there.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import model.Poll;

public class ActivityPollVotes extends AppCompatActivity {


    public static Poll poll = null;


    public static void open(Context context, Poll poll) {

        // Set before startActivity so the value is in place by the time the new activity and its
        // fragment are created.
        ActivityPollVotes.poll = poll;

        Intent intent = new Intent(context, ActivityPollVotes.class);
        context.startActivity(intent);
    }


    private FrameLayout frameLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        frameLayout = new FrameLayout(this);
        // The id lets the transaction target this container and lets a restored fragment reattach
        // to it.
        frameLayout.setId(R.id.activity_pollVotes_frameLayout);
        this.setContentView(frameLayout);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the manager restores the fragment under this tag, so a new one is added
        // only when none is found, avoiding a duplicate.
        FragmentPollVotes fragmentPollVotes = (FragmentPollVotes) fragmentManager.findFragmentByTag("OUM_TAG_POLL_VOTES");

        if (fragmentPollVotes == null) {

            fragmentPollVotes = new FragmentPollVotes();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.activity_pollVotes_frameLayout, fragmentPollVotes, "OUM_TAG_POLL_VOTES");
            fragmentTransaction.commit();
        }
    }
}
