/*
 * Mutable holder for connection settings, login credentials or an access token, and contact
 * profile fields; every field is public and is read or written directly.
 */
package client;

import com.privalia.outputdesklib.OutputDesk;

public class ClientConfig {
    public String host = null;
    public int portno;
    public String username = null;                                    // Authorization Credentials
    public String password = null;
    public String accesstoken = null;
    public boolean interalTicketingSystem = false;                    // Internal ticketing system
    public String email = "";
    public String mobileno = "";
    public String displayname = "";
    public String company = "";
    public String address = "";
    public String country = "";
    public String website = "";

    /**
     * The token is not stored here; each call fetches the current value from the OutputDesk
     * singleton.
     */
    public String getContactToken() {
        return OutputDesk.getInstance().getContactToken();
    }
}
