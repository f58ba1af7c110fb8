/*
 * Lists the outcomes of an operation and turns each one into user-facing text taken from string
 * resources.
 */
package general;

import android.content.res.Resources;

import privalia.outputmessenger.R;

public enum Returnresult {
    None, Success, NotConnectedToServer, SomeOther;

    public String stringValue(Resources resource) {
        switch (this) {
            case NotConnectedToServer:
                return resource.getString(R.string.not_connected_to_server);
            case SomeOther:
                return resource.getString(R.string.something_happened_please_try_again);
            // These outcomes show no message, so the resources are not read for them.
            case None:
            case Success:
            default:
                return "";
        }
    }
}
