package callbacks;

/**
 * Implemented by the main activity; the side menu of the list screen calls it for each entry.
 */
public interface MenuCallback {
    void showMyProfile();
    void showAbout();
    void showAnnouncement();
    void showSettings();
    void showMyActivity();
    void signout();
    void exit();
}
