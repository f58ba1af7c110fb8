/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * The account a client logged in with, as the voice server reports it.
 */
package dk.galbemex;

public class UserAccount {
    public String szUsername = "";

    public UserAccount() {
    }
}
