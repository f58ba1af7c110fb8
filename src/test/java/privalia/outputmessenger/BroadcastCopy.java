package privalia.outputmessenger;

import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android parcels a broadcast's Intent when it is sent, so the receivers get it as it was then; Robolectric hands
 * them the sender's own Intent later, on the main looper. The app reuses one Intent for several broadcasts in a row
 * (the personal message goes out as "Personal Message" and then "MYNAME"), so without this copy every receiver
 * saw only the last action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BroadcastCopy extends ShadowContextImpl {
    @Implementation
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
