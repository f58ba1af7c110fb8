package userinterface;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.privalia.srimaxutility.RichEditText;

/**
 * The chat message box. In group chats (setEnableMention) typing "@" starts a mention: while the
 * word after the "@" is typed the listener gets it (OnMentionStarted) to offer matching members;
 * a space, deleting the "@" or leaving the word ends it (OnMentionFinished). setSelectedMention
 * puts the picked name in place of the typed part. Every text change also reaches the
 * listener's TextWatcher methods.
 */
public class EditTextMentions extends RichEditText implements TextWatcher {

    public interface OnMentionListener extends TextWatcher {
        void OnMentionStarted(String data);

        void OnMentionFinished();
    }

    private OnMentionListener mentionListener = null;
    private boolean enableMention = false;
    /** Index of the "@" of the mention being typed, or -1. */
    private int mentionStart = -1;
    /** Set by beforeTextChanged; the matching onTextChanged call is handled once. */
    private boolean textChangePending = false;

    public EditTextMentions(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public void setMentionListener(OnMentionListener listener) {
        mentionListener = listener;
    }

    public void setEnableMention(boolean enable) {
        enableMention = enable;
        if (!enable) resetAll();
    }

    /** Replaces "@typed" by "@name " and ends the mention. */
    public void setSelectedMention(String name) {
        Editable text = getText();
        int end = getSelectionStart();
        if (text == null || mentionStart < 0 || end < mentionStart) return;
        int start = mentionStart;
        mentionStart = -1;
        String mention = "@" + name + " ";
        text.replace(start, end, mention);
        setSelection(start + mention.length());
    }

    /** Ends the mention being typed, if any. */
    public void resetAll() {
        boolean active = mentionStart >= 0;
        mentionStart = -1;
        if (active && mentionListener != null) mentionListener.OnMentionFinished();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        textChangePending = true;
        if (mentionListener != null) mentionListener.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!textChangePending) return;
        textChangePending = false;
        if (mentionListener != null) mentionListener.onTextChanged(s, start, before, count);
        if (!enableMention) return;
        int cursor = start + count;
        if (mentionStart < 0) {
            // "@" typed at the start or after a space opens a mention
            if (count == 1 && s.charAt(start) == '@' && (start == 0 || Character.isWhitespace(s.charAt(start - 1))))
                mentionStart = start;
        } else if (mentionStart >= s.length() || s.charAt(mentionStart) != '@' || cursor <= mentionStart) {
            resetAll();
            return;
        }
        if (mentionStart < 0) return;
        String typed = s.subSequence(mentionStart + 1, Math.max(mentionStart + 1, Math.min(cursor, s.length()))).toString();
        if (typed.contains(" ") || typed.contains("\n")) resetAll();
        else if (mentionListener != null) mentionListener.OnMentionStarted(typed);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mentionListener != null) mentionListener.afterTextChanged(s);
    }
}
