package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The media of one chat (chat menu, Media): Fragment_Media with its All / Photos / Videos /
 * Audio / Documents / Links tabs. The fragment reads the chat's jabber id from this intent.
 */
public class Activity_Media extends FragmentHostActivity
{
    public static void open(Activity activity, String jabberid)
    {
        Intent intent = new Intent(activity, Activity_Media.class);
        intent.putExtra("privalia.outputmessenger.jabberid", jabberid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostFragment("OUM_TAG_MEDIA", Fragment_Media::new, null);
    }
}
