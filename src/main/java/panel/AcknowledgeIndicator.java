package panel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Badge of a chat list row counting the messages that still wait for this user's
 * acknowledgement: an orange pill with the count.
 */
public class AcknowledgeIndicator extends MessageIndicator {

    public AcknowledgeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgeColor = Color.parseColor("#fffb8c00");
        setYouMessage(true);
    }

    public void setMessagecount(String count) {
        messagecount = count;
    }
}
