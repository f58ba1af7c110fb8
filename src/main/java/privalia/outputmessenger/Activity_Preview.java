package privalia.outputmessenger;

import android.os.Bundle;

/**
 * Preview of the files about to be sent in a chat, started for a result
 * (ParentActivity.REQUSTCODE_CONFIRMATION). It hosts Fragment_Preview and gives it the launching
 * intent's extras as arguments (the file paths and the title). On Send the fragment sets the
 * RESULT_OK result with the files' JSON descriptions, and the screen closes.
 */
public class Activity_Preview extends FragmentHostActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostFragment("PREVIEW", Fragment_Preview::new, getIntent().getExtras());
    }
}
