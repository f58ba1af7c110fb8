/*
 * Hosts FragmentNewPoll for the chat passed to open. That chat goes through a public static field,
 * not the intent. The activity also registers itself as the keyboard-insets listener and answers
 * false for every callback.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import chats.Chat;

import com.privalia.srimaxutility.BaseActivity;

public class ActivityNewPoll extends BaseActivity implements BaseActivity.OnApplyKeyboardInsetsListener
{
    /**
     * Static state: set by each open call and not cleared here, so it holds the most recently
     * opened chat even after this activity finishes.
     */
    public static Chat chat;
    private FrameLayout frameLayout = null;

    public static void open(Context context,Chat chat)
    {
        ActivityNewPoll.chat = chat;

        Intent intent = new Intent(context, ActivityNewPoll.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        frameLayout = new FrameLayout(this);
        // This id must match the container id used in ft.add below, or the fragment has nowhere to
        // attach.
        frameLayout.setId(R.id.activity_new_poll_frameLayout);

        // Registered before setContentView, with this activity as the listener.
        setOnApplyKeyboardInsetsListener(this);

        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        // A tag lookup keeps a fragment restored after recreation from being added again.
        FragmentNewPoll fragment = (FragmentNewPoll)fm.findFragmentByTag("OUM_TAG_NEW_POLL");
        if(fragment == null)
        {
            fragment = new FragmentNewPoll();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.activity_new_poll_frameLayout,fragment,"OUM_TAG_NEW_POLL");
            ft.commit();
        }
    }

    @Override
    public boolean onApplyKeyboardInsets(View view, int windowType, int height)
    {
        // Returns false for every view, window type and height.
        return false;
    }
}
