/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * A user logged in on the voice server: its id, nickname, account name and the channel it is in
 * (0 = none).
 */
package dk.galbemex;

public class User {
    public int nUserID;
    public String szNickname = "";
    public String szUsername = "";
    public int nChannelID;

    public User() {
    }
}
