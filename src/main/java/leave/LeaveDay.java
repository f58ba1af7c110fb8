/*
 * Four string code constants, D1, D2, RD1 and RD2, shared through an interface.
 */
package leave;

public interface LeaveDay {
    public static final String DAY1 = "D1";
    public static final String DAY2 = "D2";
    public static final String R_DAY1 = "RD1";
    public static final String R_DAY2 = "RD2";
}
