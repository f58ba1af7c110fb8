package network;

/**
 * Network and server-connection state shown by the chat list. NETWORK / NO_NETWORK come from the
 * device connectivity; CONNECTING, CONNECTED and FAILED from the messenger connection.
 */
public enum NetworkState {
    NO_NETWORK, NETWORK, CONNECTING, CONNECTED, FAILED
}
