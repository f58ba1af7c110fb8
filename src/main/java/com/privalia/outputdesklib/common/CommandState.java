package com.privalia.outputdesklib.common;

/**
 * State of a request kept in OutputDesk's active commands. None is ordinal 0, which is also what an
 * absent command reads as.
 */
public enum CommandState {
    None,
    Requested
}
