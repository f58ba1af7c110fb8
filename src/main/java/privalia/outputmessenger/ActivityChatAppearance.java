package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Chat appearance settings (Settings, or the chat menu). It hosts FragmentChatAppearance. Back is
 * first offered to the fragment, which may hold the screen open while it sends changed settings
 * to the server and then closes it itself.
 */
public class ActivityChatAppearance extends FragmentHostActivity
{
    public static void start(Activity activity)
    {
        activity.startActivity(new Intent(activity, ActivityChatAppearance.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        backHandler = hostFragment("OUM_TAG_CHAT_APPEARANCE", FragmentChatAppearance::new, null);
    }
}
