package callbacks;

import java.util.ArrayList;

/**
 * Implemented by the new-group activity; the participant picker hands it the chosen jabber ids.
 */
public interface GroupCallback {
    void newGroup(ArrayList<String> participants);
}
