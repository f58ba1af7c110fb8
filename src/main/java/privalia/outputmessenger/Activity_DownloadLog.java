/*
 * Shows the chat-history download screen: a toolbar with an up button above Fragment_DownloadLog,
 * which is added to a frame container. The toolbar's up item, the back key and the fragment's
 * close callback all lead to closeActivity. That method reads download progress from the
 * DownloadHistory singleton and, while a download is running, shows a dialog instead of finishing
 * at once. The download state therefore lives in that singleton, not in this activity.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityCallback;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

import com.privalia.srimaxutility.ActivityUtil;

import xmpp.DownloadHistory;

public class Activity_DownloadLog extends BaseActivity implements ActivityCallback
{
    private RelativeLayout relativeLayout = null;
    private Resources resources = null;
    private FrameLayout frameLayout = null;
    private Toolbar toolbar = null;
    private Fragment_DownloadLog fragment_downloadLog = null;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context is replaced by LocaleHelper.onAttach's result, so the toolbar title and
        // dialog strings resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity);
        resources = getResources();
        toolbar = (Toolbar)findViewById(R.id.layout_activity_toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleTheme);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(resources.getString(R.string.download_chat_history));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        frameLayout = (FrameLayout)findViewById(R.id.layout_activity_framelayout);
        FragmentManager manager = getSupportFragmentManager();
        // The fragment restored under the "DOWNLOADLOG" tag is reused on recreation, so it is not
        // added twice.
        fragment_downloadLog = (Fragment_DownloadLog)manager.findFragmentByTag("DOWNLOADLOG");
        if(fragment_downloadLog == null)
        {
            fragment_downloadLog = new Fragment_DownloadLog();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.layout_activity_framelayout, fragment_downloadLog, "DOWNLOADLOG");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
            closeActivity();
        // Every menu item is reported as handled, but only the up button acts.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = super.onKeyDown(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is routed through the same download check as the up button.
            closeActivity();
            return false;
        }
        return handled;
    }

    private void closeActivity()
    {
        DownloadHistory downloadHistory = DownloadHistory.getInstance();
        if(downloadHistory.isDownloading())
        {
            // While a download is in progress, the user gets a dialog with two buttons. One
            // button's listener is null; the other finishes the activity.
            ActivityUtil.showConfirmationDialog2(this, resources.getString(R.string.downloading_chat_history), resources.getString(R.string.info), resources.getString(R.string.ok), resources.getString(R.string.run_in_background), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else
            this.finish();
    }

    @Override
    public void open(Intent intent, int requestCode) {

    }

    @Override
    public void close() {
        // Fragment-initiated closing takes the same download check as the up button and the back
        // key.
        closeActivity();
    }

    @Override
    public void open(Intent intent) {

    }
}
