package com.privalia.tallario.backend;

/**
 * Told when a binding made through TeamTalkConnection reaches TeamTalkService or loses it.
 */
public interface TeamTalkConnectionListener {

    void onServiceConnected(TeamTalkService teamTalkService);

    void onServiceDisconnected(TeamTalkService teamTalkService);
}
