/*
 * Shows a wallpaper preview. The activity sets up a toolbar with the wallpaper menu and hosts one
 * Fragment_WallPaper, which also receives the toolbar's menu clicks. Through open(intent,
 * requestCode) it launches other activities for a result. A successful result with request code
 * 3002 carries a Uri that FileUtils resolves to a path, and that path is handed to the fragment's
 * changeWallPaper.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityCallback;

import com.privalia.srimaxutility.BaseActivity;

import general.FileUtils;
import general.LocaleHelper;

import java.io.File;

public class Activity_WallPaper extends BaseActivity implements ActivityCallback {
    private FrameLayout frameLayout = null;
    private Fragment_WallPaper fragment_wallpaper = null;
    private Toolbar toolbar = null;
    private Resources resources = null;

    /**
     * The fragment reads the path from the "privalia.outputmessenger.filepath" extra.
     */
    public static void start(Activity activity, String filePath) {
        Intent intent = new Intent(activity, Activity_WallPaper.class);
        intent.putExtra("privalia.outputmessenger.filepath", filePath);
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the context here, before onCreate, makes every resource lookup in this activity
        // go through the context returned by LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        this.setContentView(R.layout.layout_activity);

        this.resources = this.getResources();

        float value = this.getResources().getDimension(R.dimen.navigationbar_height);

        // getDimension returns pixels as a float and the cast truncates, so 56.7 becomes a height
        // of 56.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (short) value);

        this.toolbar = (Toolbar) this.findViewById(R.id.layout_activity_toolbar);
        this.toolbar.setLayoutParams(params);
        this.toolbar.inflateMenu(R.menu.menu_oum_wallpaper);

        this.frameLayout = (FrameLayout) this.findViewById(R.id.layout_activity_framelayout);

        FragmentManager manager = this.getSupportFragmentManager();

        // On recreation the fragment is found by tag; the title is set only when the fragment is
        // newly added.
        this.fragment_wallpaper = (Fragment_WallPaper) manager.findFragmentByTag("OUM_WALLPAPER");

        if (this.fragment_wallpaper == null) {
            this.fragment_wallpaper = new Fragment_WallPaper();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.layout_activity_framelayout, this.fragment_wallpaper, "OUM_WALLPAPER");
            transaction.commit();
            this.toolbar.setTitle(this.resources.getString(R.string.wallpaper_preview));
        }

        // Set on both paths so a restored fragment also receives menu clicks.
        this.toolbar.setOnMenuItemClickListener(this.fragment_wallpaper);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data for request code 3002 is handled; other results are
        // ignored.
        if (requestCode == 3002 && resultCode == RESULT_OK && data != null) {
            FileUtils fileUtils = FileUtils.getInstance();
            File file;
            String path;
            path = fileUtils.getRealPathFromURI(data.getData());
            file = new File(path);

            if (this.fragment_wallpaper != null) {
                this.fragment_wallpaper.changeWallPaper(file.getAbsolutePath());
            }
        }
    }

    @Override
    public void open(Intent intent) {

    }

    @Override
    public void open(Intent intent, int requestCode) {
        // Started from the activity, so the result comes back to onActivityResult here rather than
        // to the fragment.
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void close() {
        this.finish();
    }
}
