package com.privalia.outputdesklib.common;

/**
 * How a reply to a ticket goes out: live chat to the visitor, email, or internal note.
 */
public enum ReplyType {
    REPLY_CHAT,
    REPLY_EMAIL,
    REPLY_NOTES
}
