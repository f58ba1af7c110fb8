package privalia.outputmessenger.launch;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import java.util.Objects;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The phone's notification service: as Android does, an app that cancels a group's summary cancels the group's other
 * notifications with it (Robolectric's manager cancels the one alone).
 */
@Implements(NotificationManager.class)
public class NotificationShade extends ShadowNotificationManager {

    @Override
    @Implementation
    protected void cancel(int id) {
        cancel(null, id);
    }

    @Override
    @Implementation
    protected void cancel(String tag, int id) {
        Notification n = getNotification(tag, id);
        super.cancel(tag, id);
        if (n == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 || n.getGroup() == null) return;
        for (StatusBarNotification o : getActiveNotifications()) {
            if (Objects.equals(n.getGroup(), o.getNotification().getGroup())) super.cancel(o.getTag(), o.getId());
        }
    }
}
