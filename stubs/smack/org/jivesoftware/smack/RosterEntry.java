// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

/** One user of the roster with the fork's avatar key, personal message and hidden flag. */
public class RosterEntry {
    private final String user;
    private String name;
    private String photoKey;
    private String personalMessage;
    private String hd;
    private final List<RosterGroup> groups = new ArrayList<>();

    RosterEntry(RosterPacket.Item item) {
        this.user = item.user;
        update(item);
    }

    void update(RosterPacket.Item item) {
        name = item.name;
        photoKey = item.photoKey;
        personalMessage = item.personalMessage;
        hd = item.hd;
        groups.clear();
        for (String g : item.groups) groups.add(new RosterGroup(g));
    }

    /** The user's JID as the server listed it (full JID with resource). */
    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public Collection<RosterGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    /** Version key of the user's avatar. */
    public String getPhotoKey() {
        return photoKey;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    /** "1" when the user is hidden (filtered) for this client. */
    public String getHd() {
        return hd;
    }
}
