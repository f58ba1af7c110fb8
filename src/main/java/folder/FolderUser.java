/*
 * Builds and holds one user's folder layout under a given directory: a received-files folder and a
 * thumbnails folder, named from app string resources and created in the constructor if absent. The
 * thumbnails folder also gets an empty ".nomedia" file, which Android's media scanner treats as a
 * marker to skip that folder. Per-recipient folders are created only when their path is requested.
 */
package folder;

import java.io.File;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class FolderUser {
    private File folderUser;
    protected File folderReceivedFile;
    protected File folderThumbnail;
    private final String FOLDER_NAME_FILES = "files";
    private String recipientFolderName(String userID){
        // For userID "42" this yields "42_files".
        return userID + "_" + FOLDER_NAME_FILES;
    }

    public FolderUser(MyApplication app,File folderUserx){
        folderUser = folderUserx;
        File fileFolder = new File(folderUser,app.getResources().getString(R.string.receivedfiles));
        if (!fileFolder.exists())
            fileFolder.mkdirs();
        folderReceivedFile = fileFolder;

        File thmInbox = new File(folderUser,app.getResources().getString(R.string.thumbnails));
        if (!thmInbox.exists())
            thmInbox.mkdirs();
        createNoMediaFile(thmInbox);
        folderThumbnail = thmInbox;
    }


    /**
     * Any exception from creating the marker file is swallowed, so a failure here never aborts the
     * constructor.
     */
    private void createNoMediaFile(File fileFolder){
        File noFileFolder = new File(fileFolder,".nomedia");
        if (!noFileFolder.exists())
            try {
                noFileFolder.createNewFile();
            } catch (Exception ignore) {

            }
    }


    private String createFolderForRecipientUser(String accountstr){
        File folder = new File(folderUser, recipientFolderName(accountstr));
        if (!folder.exists())
            folder.mkdirs();
        // The folder is created on the first call for an account and reused on later calls.
        return folder.getAbsolutePath();
    }

    public String recipientFolderPath(String accountstr){
        return createFolderForRecipientUser(accountstr);
    }
}
