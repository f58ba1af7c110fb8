package privalia.outputmessenger;

import android.os.Bundle;

/**
 * Edits one sent message (chat screen, Edit action). It hosts Fragment_Edit and gives it the
 * launching intent's extras as arguments: the chat's jabber id, the message and its id, and the
 * quoted parent of a reply. The screen closes when the fragment closes itself.
 */
public class ActivityEdit extends FragmentHostActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostFragment("EDIT", Fragment_Edit::new, getIntent().getExtras());
    }
}
