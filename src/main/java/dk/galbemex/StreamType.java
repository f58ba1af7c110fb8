/*
 * Defines stream type codes as distinct single-bit flags apart from the zero STREAMTYPE_NONE, so
 * they can be combined with bitwise OR. For example, VOICE | DESKTOP gives 0x0011.
 */
package dk.galbemex;

public interface StreamType {
    static final int STREAMTYPE_NONE            = 0;
    static final int STREAMTYPE_VOICE           = 0x0001;
    static final int STREAMTYPE_VIDEOCAPTURE    = 0x0002;
    static final int STREAMTYPE_MEDIAFILE_AUDIO = 0x0004;
    static final int STREAMTYPE_MEDIAFILE_VIDEO = 0x0008;
    static final int STREAMTYPE_DESKTOP         = 0x0010;
    static final int STREAMTYPE_DESKTOPINPUT    = 0x0020;
    static final int STREAMTYPE_CHANNELMSG      = 0x0040;
}
