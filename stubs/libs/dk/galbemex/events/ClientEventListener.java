/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * One listener interface per client event; an app dispatches the events it takes from
 * TeamTalkBase.getMessage to the listeners it holds.
 */
package dk.galbemex.events;

import dk.galbemex.Channel;
import dk.galbemex.User;
import dk.galbemex.UserAccount;

public interface ClientEventListener {

    interface OnConnectSuccessListener {
        void onConnectSuccess();
    }

    interface OnConnectFailedListener {
        void onConnectFailed();
    }

    interface OnConnectionLostListener {
        void onConnectionLost();
    }

    interface OnMaxPayloadUpdateListener {
        void onMaxPayloadUpdate(int maxPayload);
    }

    interface OnCmdMyselfLoggedInListener {
        void onCmdMyselfLoggedIn(int myUserId, UserAccount userAccount);
    }

    interface OnCmdUserLoggedOutListener {
        void onCmdUserLoggedOut(User user);
    }

    interface OnCmdUserJoinedChannelListener {
        void onCmdUserJoinedChannel(User user);
    }

    interface OnCmdUserLeftChannelListener {
        void onCmdUserLeftChannel(int channelId, User user);
    }

    interface OnCmdChannelNewListener {
        void onCmdChannelNew(Channel channel);
    }
}
