// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

/** A group (department) a roster entry belongs to. */
public class RosterGroup {
    private final String name;

    RosterGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
