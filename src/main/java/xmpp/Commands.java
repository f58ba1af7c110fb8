/*
 * Command codes as string constants, each holding the digits at the end of its name, such as
 * CMD_75 with "75". Interface fields are implicitly public, static and final, so implementing
 * classes can use them unqualified.
 */
package xmpp;

public interface Commands {

    String CMD_75 = "75";
    String CMD_22 = "22";
    String CMD_46 = "46";
    String CMD_47 = "47";
    String CMD_98 = "98";
    String CMD_66 = "66";
    String CMD_128 = "128";
    String CMD_120 = "120";
    String CMD_116 = "116";
    String MD_19 = "19";
    String CMD_142 = "142";
    String CMD_141 = "141";
    String CMD_124 = "124";
    String CMD_123 = "123";
    String CMD_115 = "115";
    String CMD_114 = "114";
    String CMD_126 = "126";
    String CMD_125 = "125";
    String CMD_127 = "127";
    String CMD_132 = "132";
    String CMD_131 = "131";
    String CMD_143 = "143";
    String CMD_136 = "136";
    String CMD_135 = "135";
    String CMD_134 = "134";
    String CMD_145 = "145";

    String CMD_138 = "138";
    String CMD_139 = "139";

    String CMD_118 = "118";
    String CMD_117 = "117";
}
