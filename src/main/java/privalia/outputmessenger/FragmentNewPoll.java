package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import chats.Chat;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Result;

import model.Poll;

import userinterface.PollOptionInputView;

/**
 * Composes a poll for the chat ActivityNewPoll was opened for: a question, the options and whether
 * several may be chosen. There is always one empty option row at the end; typing into it adds the
 * next one. Send posts the poll to the chat and closes the screen.
 */
public class FragmentNewPoll extends Fragment implements PollOptionInputView.Listener
{
    /** A poll offers a choice, so it needs at least two options. */
    private static final int MIN_OPTIONS = 2;

    private Activity activity = null;
    private Resources resources = null;
    private Chat chat = null;
    private EditText editTextQuestion = null;
    private LinearLayout layoutOptions = null;
    private CheckBox checkBoxMultiple = null;
    private AppCompatButton buttonSend = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        chat = ActivityNewPoll.chat;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        int padding = (int) resources.getDimension(R.dimen.value_10);
        LinearLayout parentLayout = new LinearLayout(activity);
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(resources.getString(R.string.new_poll));
        parentLayout.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scrollView = new ScrollView(activity);
        parentLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content, -1, -2);

        editTextQuestion = new EditText(activity);
        editTextQuestion.setHint("Question");
        editTextQuestion.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.addView(editTextQuestion, -1, -2);

        TextView textViewOptions = new TextView(activity);
        textViewOptions.setText(resources.getString(R.string.your_options));
        textViewOptions.setPadding(0, padding, 0, 0);
        content.addView(textViewOptions, -1, -2);

        layoutOptions = new LinearLayout(activity);
        layoutOptions.setOrientation(LinearLayout.VERTICAL);
        content.addView(layoutOptions, -1, -2);
        for(int i = 0; i < MIN_OPTIONS; i++)
            addOptionView();

        checkBoxMultiple = new CheckBox(activity);
        checkBoxMultiple.setText(resources.getString(R.string.allow_multiple_choice));
        content.addView(checkBoxMultiple, -1, -2);

        buttonSend = new AppCompatButton(activity);
        buttonSend.setText(resources.getString(R.string.send));
        buttonSend.setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(buttonSend, ContextCompat.getColorStateList(activity, R.color.green));
        buttonSend.setOnClickListener(v -> send());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.setMargins(padding, padding, padding, padding);
        parentLayout.addView(buttonSend, buttonParams);
        return parentLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The chat comes through ActivityNewPoll's static field, which is empty after the process
        // was restarted.
        if(chat == null)
            activity.finish();
    }

    private void addOptionView()
    {
        layoutOptions.addView(new PollOptionInputView(activity, this), -1, -2);
    }

    /** Typing into the last row adds a new empty row below it. */
    @Override
    public void optionViewTextChanged(PollOptionInputView optionInputView)
    {
        if(layoutOptions.indexOfChild(optionInputView) == layoutOptions.getChildCount() - 1)
            addOptionView();
    }

    /**
     * When a row takes focus, empty rows left behind elsewhere are removed. The focused row and
     * the last row stay, and so do the first MIN_OPTIONS rows.
     */
    @Override
    public void removeEmptyOptionView(PollOptionInputView optionInputView)
    {
        for(int i = layoutOptions.getChildCount() - 2; i >= MIN_OPTIONS; i--)
        {
            PollOptionInputView row = (PollOptionInputView) layoutOptions.getChildAt(i);
            if(row != optionInputView && row.isEmpty())
                layoutOptions.removeViewAt(i);
        }
    }

    private void send()
    {
        Poll poll = new Poll();
        poll.question = editTextQuestion.getText().toString().trim();
        for(int i = 0; i < layoutOptions.getChildCount(); i++)
        {
            String option = ((PollOptionInputView) layoutOptions.getChildAt(i)).getText();
            if(!option.isEmpty())
                poll.addOption(option);
        }
        poll.isMultiAnswer = checkBoxMultiple.isChecked();

        if(poll.question.isEmpty())
        {
            ActivityUtil.showToastMessageAsCenter(activity, "Enter the question");
            return;
        }
        if(poll.listOptions.size() < MIN_OPTIONS)
        {
            ActivityUtil.showToastMessageAsCenter(activity, "Enter at least " + MIN_OPTIONS + " options");
            return;
        }
        buttonSend.setEnabled(false);
        ActivityUtil.hideKeyboard(activity);
        new AsyncSendPoll().execute(poll);
    }

    /** Sending is network work, so it runs off the main thread. */
    private class AsyncSendPoll extends AsyncTask<Poll, Void, Result>
    {
        @Override
        protected Result doInBackground(Poll... polls)
        {
            return chat.sendPoll(polls[0]);
        }

        @Override
        protected void onPostExecute(Result result)
        {
            if(result.isError())
            {
                buttonSend.setEnabled(true);
                ActivityUtil.showErrorToast(activity, result);
                return;
            }
            // A single chat stores the sent poll locally; the open chat reloads to show it.
            activity.sendBroadcast(new Intent("Message Refresh"));
            activity.finish();
        }
    }
}
