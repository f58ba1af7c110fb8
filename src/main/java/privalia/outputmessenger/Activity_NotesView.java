package privalia.outputmessenger;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

/**
 * Phone screen of one note (Activity_list.showNotes). It hosts Fragment_NotesView, which reads the
 * note id ("privalia.outputmessenger.notesmessageid") from this activity's intent.
 */
public class Activity_NotesView extends BaseActivity
{
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        // A restored fragment is found under the tag, so recreation adds no second copy.
        Fragment_NotesView fragment = (Fragment_NotesView) fm.findFragmentByTag("OUMNOTES_VIEW");
        if(fragment == null)
        {
            fragment = new Fragment_NotesView();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "OUMNOTES_VIEW");
            ft.commit();
        }
    }
}
