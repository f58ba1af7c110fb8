/*
 * Hosts Fragment_SolidColor under a toolbar titled with the solidcolor string, applying the app
 * locale through LocaleHelper in attachBaseContext. The fragment is looked up by its tag before
 * one is created, so recreating the activity reuses the existing fragment. Of the ActivityListener
 * callbacks, close finishes the activity and getChatService returns null.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

import xmpp.OutputMessengerChatService;

public class Activity_SolidColor extends BaseActivity implements ActivityListener {

    private Resources resources=null;
    private Toolbar toolbar=null;

    private Fragment_SolidColor fragment_solidColor=null;

    /**
     * Launches this activity from the given activity with a plain explicit intent.
     */
    public static void start(Activity activity){
        activity.startActivity(new Intent(activity,Activity_SolidColor.class));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity);
        resources=getResources();

        // Sets the toolbar height to navigationbar_height, a value taken from resources.
        RelativeLayout.LayoutParams _params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (short)getResources().getDimension(R.dimen.navigationbar_height));
        toolbar=(Toolbar)findViewById(R.id.layout_activity_toolbar);
        toolbar.setLayoutParams(_params);
        toolbar.setTitle(resources.getString(R.string.solidcolor));

        FragmentManager manager=getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment, so it is looked
        // up by "OUM_SOLIDCOLOR" first and added to the frame layout only when absent.
        fragment_solidColor=(Fragment_SolidColor)manager.findFragmentByTag("OUM_SOLIDCOLOR");
        if(fragment_solidColor==null){
            fragment_solidColor=new Fragment_SolidColor();
            FragmentTransaction transaction=manager.beginTransaction();
            transaction.add(R.id.layout_activity_framelayout,fragment_solidColor,"OUM_SOLIDCOLOR");
            transaction.commit();
        }
    }

    @Override
    public void showUserInfo(Bundle bundle, int chatwindow) {

    }

    @Override
    public void open(Intent intent) {

    }

    @Override
    public void open(Intent intent, short requestCode) {

    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void closeActiveFragment() {

    }

    @Override
    public OutputMessengerChatService getChatService() {
        return null;
    }

    @Override
    public void showFragment(Fragment _fragment, boolean add_replace_to_stack, int what) {

    }
}
