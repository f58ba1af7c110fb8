// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.packet;

/** Told when an asynchronously loaded vCard has arrived. */
public interface VCardListener {
    void vCardreceived(VCard vCard);
}
