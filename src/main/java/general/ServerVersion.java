/*
 * Holds server version numbers as dotted strings, and declaration order is not numeric order, so
 * ForwardFileSupport "1.6.5" sits after "1.9.33" and position says nothing about age.
 */
package general;

public interface ServerVersion {
    String VERSION_1_5_0 = "1.5.0";
    String VERSION_1_6_10 = "1.6.10";
    String VERSION_1_9_17 = "1.9.17";
    String VERSION_1_9_18 = "1.9.18";
    String VERSION_1_9_22 = "1.9.22";
    String VERSION_1_9_33 = "1.9.33";
    String ForwardFileSupport = "1.6.5";
    String VERSION_1_9_40 = "1.9.40";
    String VERSION_2_0_0 = "2.0.0";
    String VERSION_2_0_11 = "2.0.11";
    String VERSION_2_0_17 = "2.0.17";
    String VERSION_2_0_25 = "2.0.25";
    String VERSION_2_0_30 = "2.0.30";
    String VERSION_2_0_32 = "2.0.32";
    String VERSION_2_0_33 = "2.0.33";
}
