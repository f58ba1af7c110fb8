package callbacks;

/**
 * Implemented by the profile screen; the profile rows ask it to pick a photo, to edit the
 * personal message, or to save the e-mail, mobile and title.
 */
public interface UserInfoCallback {
    void chooseProfileImage();
    void editPersonalMessage();
    void updateEmailAndMobile(String email, String mobile, String title);
}
