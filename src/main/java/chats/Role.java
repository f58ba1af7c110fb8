package chats;

/**
 * Role of a member in a group chat or room.
 */
public enum Role {
    NONE, OWNER, ADMIN, MEMBER
}
