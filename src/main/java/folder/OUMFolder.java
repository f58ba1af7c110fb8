/*
 * Process-wide singleton that maps a user id to a directory under a root path. Callers must first
 * call initialize with the application, then setupFolderForUserId, then setupRootPath.
 * setupRootPath returns false until a user id is set. On success it builds the FolderUser whose
 * folders receivedFileFolder and thumbnailFolder return.
 */
package folder;

import java.io.File;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.StatusApplication;

public class OUMFolder {
    private static OUMFolder folderInstance;
    private String userDirectory;
    private MyApplication myApplication;
    private FolderUser folderLoggedInUser;
    private String fullPath;



    public static void initialize(StatusApplication app){
        // Each call replaces the previous instance; the app must actually be a MyApplication, or
        // the cast throws ClassCastException.
        folderInstance = new OUMFolder((MyApplication)app);
    }

    public static OUMFolder getInstance(){
        return folderInstance;
    }

    private OUMFolder(MyApplication app){
        this.myApplication = app;
    }

    public boolean setupRootPath(String rootPath){
        if (userDirectory == null)
            return false;
        // For root "R" and user id "2", fullPath is "R/Users/DBBB" on a system using "/" as the
        // separator.
        fullPath = rootPath + File.separator + userDirectory;
        File outmessfolder = new File(fullPath);
        if (!outmessfolder.exists())
            outmessfolder.mkdirs();

        folderLoggedInUser =  new FolderUser(myApplication, outmessfolder);
        return true;
    }

    public void setupFolderForUserId(String userId){
        userDirectory = "Users/" + generateStringFromUserid(userId);
    }

    /**
     * Encodes a numeric user id (multiplied by 1000) as letters, each digit
     * mapped to a character starting at 'B'. Non-numeric ids are returned unchanged.
     * @param userid
     * @return
     */
    private String generateStringFromUserid(String userid){
        try {
            int x = Integer.parseInt(userid);
            // For ids above 2147483 the int product wraps around. A resulting minus sign then maps
            // to 'A', since getNumericValue returns -1 for it.
            x = x * 1000;
            StringBuilder sbuilder = new StringBuilder();
            for(char c: String.valueOf(x).toCharArray())
                sbuilder.append((char)(Character.getNumericValue(c) + 66));
            return sbuilder.toString();
        }catch (NumberFormatException nfe){
            return userid;
        }
    }

    public File receivedFileFolder(){
        // This throws NullPointerException if setupRootPath has not yet succeeded.
        return folderLoggedInUser.folderReceivedFile;
    }


    public File thumbnailFolder(){
        return folderLoggedInUser.folderThumbnail;
    }
}
