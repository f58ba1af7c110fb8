/*
 * Shows a wallpaper preview fragment below a toolbar with a fixed title. start forwards the theme
 * ordinal under the key ActivityWallPaper uses and launches for a result, so the caller receives
 * whatever result is set here. onCreate does not read the theme itself.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import appearance.WallPaperTheme;

import com.privalia.srimaxutility.BaseActivity;

import general.IntentCode;

public class ActivityWallPaperPreview extends BaseActivity {

    public static void start(Activity activity, WallPaperTheme wallPaperTheme) {

        Intent intent = new Intent(activity, ActivityWallPaperPreview.class);

        intent.putExtra(ActivityWallPaper.KEY_WALLPAPER_THEME, wallPaperTheme.ordinal());

        // The caller's onActivityResult receives this request code; ActivityWallPaper finishes on
        // RESULT_OK whatever code arrives.
        activity.startActivityForResult(intent, IntentCode.REQUEST_CODE_WALLPAPER_PREVIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.layout_activity_toolbar);
        toolbar.setTitle(getResources().getString(R.string.wallpaper_preview));


        FragmentManager fragmentManager = getSupportFragmentManager();

        // A fragment restored after recreation is found by this tag and reused, so only the first
        // creation adds one.
        FragmentWallPaperPreview fragmentWallPaperPreview = (FragmentWallPaperPreview) fragmentManager.findFragmentByTag("OUM_TAG_WALLPAPER_PREVIEW");

        if (fragmentWallPaperPreview == null) {

            fragmentWallPaperPreview = new FragmentWallPaperPreview();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_activity_framelayout, fragmentWallPaperPreview, "OUM_TAG_WALLPAPER_PREVIEW");
            fragmentTransaction.commit();
        }
    }
}
