/*
 * Shows the wallpaper choices for one theme in a fragment below a toolbar titled with that theme's
 * readable text. The theme travels as its enum ordinal under KEY_WALLPAPER_THEME, and a missing
 * extra means Light. The activity finishes itself when any launched activity returns RESULT_OK.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import appearance.WallPaperTheme;

import com.privalia.srimaxutility.BaseActivity;

public class ActivityWallPaper extends BaseActivity {

    /**
     * ActivityWallPaperPreview puts the theme under this same key, so both screens must keep using
     * it.
     */
    public static String KEY_WALLPAPER_THEME = "privalia.outputmessenger.wallpapertheme";

    public static void start(Context context) {

        Intent intent = new Intent(context, ActivityWallPaper.class);
        context.startActivity(intent);
    }

    public static void start(Context context, WallPaperTheme wallPaperTheme) {

        Intent intent = new Intent(context, ActivityWallPaper.class);

        // Sends the ordinal, which WallPaperTheme.fromInt turns back into a theme in onCreate, so
        // the two must stay consistent.
        intent.putExtra(KEY_WALLPAPER_THEME, wallPaperTheme.ordinal());

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_activity);

        // start(Context) puts no extra, so the Light ordinal is used as the default.
        WallPaperTheme wallPaperTheme = WallPaperTheme.fromInt(getIntent().getIntExtra(KEY_WALLPAPER_THEME, WallPaperTheme.Light.ordinal()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.layout_activity_toolbar);
        toolbar.setTitle(wallPaperTheme.getUserReadableTxt());

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentWallPaper fragmentWallPaper = null;

        // Dark gets its own case and every other theme falls to the default light fragment; each
        // uses a separate tag so a restored fragment of that theme is not added twice.
        switch (wallPaperTheme) {

            default:

                fragmentWallPaper = (FragmentWallPaper) fragmentManager.findFragmentByTag("OUM_TAG_WALLPAPER_LIGHT");

                if (fragmentWallPaper == null) {

                    addFragment(fragmentManager, new FragmentLightWallPaper(), "OUM_TAG_WALLPAPER_LIGHT");
                }

            break;
            case Dark:

                fragmentWallPaper = (FragmentWallPaper) fragmentManager.findFragmentByTag("OUM_TAG_WALLPAPER_DARK");

                if (fragmentWallPaper == null) {

                    addFragment(fragmentManager, new FragmentDarkWallPaper(), "OUM_TAG_WALLPAPER_DARK");
                }

            break;
        }
    }


    private void addFragment(FragmentManager fragmentManager, FragmentWallPaper fragmentWallPaper,String tag) {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.layout_activity_framelayout, fragmentWallPaper, tag);
        fragmentTransaction.commit();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only the result code is checked, whatever the request code was.
        if (resultCode == Activity.RESULT_OK) {

            finish();
        }
    }
}
