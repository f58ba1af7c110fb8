package general;

/**
 * A user group as shown in the contact list: its name and whether the user marked it favourite.
 */
public class GInfo {

    private final String groupName;
    private final boolean favourite;

    public GInfo(String groupName, boolean favourite) {
        this.groupName = groupName;
        this.favourite = favourite;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isFavourite() {
        return favourite;
    }
}
