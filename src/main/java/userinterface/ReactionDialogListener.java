package userinterface;

import java.util.ArrayList;

import chats.Chat;

import model.Reaction;

/**
 * Implemented by the reaction history dialog; each reaction tab asks it for the message it
 * shows, the reactions of one emoji, and to redraw the tabs after a reaction is removed.
 */
public interface ReactionDialogListener {
    Chat getChat();

    String getMessageId();

    long getTime();

    ArrayList<Reaction> getReactions(String reaction);

    void updateTabs(Reaction reaction);
}
