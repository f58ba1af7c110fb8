/*
 * Holds one-letter role codes for admin, manager and user.
 */
package general;

public interface Role {
    String ADMIN = "A";
    String MANAGER = "M";
    String USER = "U";
}
