/*
 * Treats the filter names "My" and "All" as non-projects; every other name counts as a valid
 * project.
 */
package general;

public class CalendarUtil {

 public static final String MY = "My";
    public static final String ALL = "All";


    public static boolean isValidProject(String projectName){
        switch (projectName){
            case MY:
            case ALL:
                return false;
        }
        return true;
    }
}
