/*
 * Maps the stored codes "0", "1" and "2" to None, Today and Tomorrow.
 */
package leave;

public enum  LeaveWhen {
    None( "0" ),
    Today( "1"),
    Tomorrow( "2");

    /**
     * Any other string, such as "5", gives None; a null argument throws NullPointerException.
     */
    public static LeaveWhen fromString(String string) {
        if ( string.equals( Today.userValue ) ) {
            return Today;
        }
        if ( string.equals( Tomorrow.userValue ) ) {
            return Tomorrow ;
        }

        return None;
    }

    public boolean isToday() {
        return LeaveWhen.Today == this;
    }
    public boolean isTomorrow() {
        return LeaveWhen.Tomorrow == this;
    }
    public String getUserValue() { return userValue; }

    private final String userValue;
    private LeaveWhen(String usv) {
        userValue = usv;
    }
}
