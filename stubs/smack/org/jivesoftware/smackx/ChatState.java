// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx;

/** Chat states (http://jabber.org/protocol/chatstates). */
public enum ChatState {
    active, composing, paused, inactive, gone
}
