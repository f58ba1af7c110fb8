package privalia.outputmessenger;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Forwards a message or file from a chat (CAB Forward). It hosts Fragment_Forwardmessage, which
 * reads the message from this activity's intent and opens the recipient picker (Activity_Adduser,
 * request 35) at once. The picked recipients come back here and are handed to the fragment; when
 * the picker is left without a pick and nobody is chosen yet, there is nothing to forward to and
 * the screen closes.
 */
public class Activity_Forward extends FragmentHostActivity
{
    /** The request code Fragment_Forwardmessage opens the recipient picker with. */
    private static final int REQUEST_RECIPIENTS = 35;

    private Fragment_Forwardmessage fragment_forward = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContainerView();
        // Fragment_Forwardmessage is a framework fragment, so it lives in the framework manager.
        android.app.FragmentManager frameworkManager = getFragmentManager();
        fragment_forward = (Fragment_Forwardmessage) frameworkManager.findFragmentByTag("FORWARD");
        if(fragment_forward == null)
        {
            fragment_forward = new Fragment_Forwardmessage();
            frameworkManager.beginTransaction().add(R.id.util_id_2, fragment_forward, "FORWARD").commit();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_RECIPIENTS)
        {
            if(resultCode == RESULT_OK && data != null)
            {
                // Replaces the recipients with the map picked on the contacts screen.
                HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("privalia.outputmessenger.collections");
                if(map != null)
                    fragment_forward.setToCollections(map);
            }
            if(fragment_forward.isToCollectionEmpty())
                finish();
        }
    }
}
