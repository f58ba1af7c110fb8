package selection;

import chats.ChatType;

/**
 * A chat, room or user offered in the selection list, and whether it is picked.
 */
public class Selection {
    public ChatType chatType = ChatType.NONE;
    public String displayName = "";
    public String jabberid = "";
    public boolean selected = false;
}
