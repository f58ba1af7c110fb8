/*
 * Holds the fixed user-facing texts for error alerts, progress labels, confirmations and
 * permission prompts in one place, so every caller shows the same wording. None of the strings has
 * a formatting placeholder, so each is shown exactly as written.
 */
package general;

/**
 * Fields declared in an interface are implicitly public, static and final, so each constant is
 * read as AlertMessage.NAME and can't be reassigned.
 */
public interface AlertMessage {
    String ERROR_ROOM_PROFILE = "Oops! Something went wrong. Please try again.";
    String ERROR_EDIT_MESSAGE = "Sorry, it seems like there was an issue editing your message. Please try again.";
    String EDITING_PERSONAL_MESSAGES_RESTRICTED = "Editing personal messages is currently restricted.";
    String SUCCESSFUL = "Successful";
    String IMAGE_FILE_NOT_RECEIVED_CORRECTLY = "Image file not received correctly.";
    String PINNED_MESSAGE = "Pinned Message";
    String DOWNLOAD_CHATLOG_COMPLETED = "Downloaded Chat History successfully.";
    String UNZIPING = "Unziping . . .";
    String FAILED_TO_UNZIP = "Unzip failed, Please try again!";
    String PARSE_FAILED ="Parse failed, try again!";
    String MEDIA_NOT_FOUND = "Media not found.";
    String LEAVE_NOT_FOUND = "Leave not found";
    String FAILED_DOWNLOAD_LOG = "Download chat log failed, please try again!";
    String INSTALL_NECESSARY_APPLICATION_TO_OPEN = "Please Install necessary application to Open the file.";
    String PARSING = "Parsing . . .";
    String DOWNLOADING = "Downloading . . .";
    String WAITING = "Waiting . . .";
    String READ_ONLY = "Read Only";
    String ADMIN_ONLY_CAN_SEND_MESSAGES = "Admin only can send messages";
    String CLEAR = "Clear";
    String CLEAR_AUTHENTICATION_CREDENTIALS = "Clear authentication credentials? ";
    String RESPONSE_TIME_OUT = "Response TimeOut";
    /**
     * The escaped quotes put the setting name inside double quotes in the displayed text.
     */
    String ENABLE_ALARMS_REMINDER = "Please turn on the \"Alarms and Reminder\" functionality in Output Messenger";
    String ENABLE_DISPLAY_OVER_OTHER_APPS = "Enable 'Display Over Other Apps' Setting for Output Messenger";
    String DISABLE_MESSAGE = "The functionalities you are trying to use are currently disabled on this server. To have them enabled, please reach out to your administrator.";

}
