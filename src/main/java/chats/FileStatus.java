package chats;

/**
 * State of a file transfer. The ordinal is stored in the filestatus column of the messages table.
 */
public enum FileStatus {
    None, Waiting, Local, Sending, Receiving, Successful, Canceled, Denied, Error, RemoteServerNotConnected;

    public static FileStatus fromValue(short value) {
        FileStatus[] states = values();
        if (value < 0 || value >= states.length) {
            return None;
        }
        return states[value];
    }
}
