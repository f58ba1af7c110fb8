/*
 * Shows a full-screen preview of the wallpaper bitmap held by the OUMWallPaper singleton, with a
 * bottom bar carrying a "Set WallPaper" button that commits the preview. onCreate reads the theme
 * from the hosting activity's intent and fetches the singleton. onCreateView builds the whole view
 * tree in code and keeps the ImageView in a field. onActivityCreated and onConfigurationChanged
 * both hand the current orientation to fillWallPaper, which shows the matching preview bitmap.
 * Tapping the button saves the preview, reports RESULT_OK and finishes the activity.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import appearance.WallPaperTheme;

import general.OUMWallPaper;

public class FragmentWallPaperPreview extends Fragment {

    private Activity activity = null;
    private Resources resources = null;
    /**
     * Assigned in onCreateView and read by fillWallPaper, so fillWallPaper must not run before the
     * view is created.
     */
    private ImageView imgView = null;
    private WallPaperTheme theme = null;
    private OUMWallPaper oumWallPaper = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();

        //Receive the WallPaperTheme passed from the ActivityWallPaper
        theme = WallPaperTheme.fromInt(activity.getIntent().getIntExtra(ActivityWallPaper.KEY_WALLPAPER_THEME, WallPaperTheme.Light.ordinal()));
        oumWallPaper = OUMWallPaper.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The corner radius value cir_10 is read from value_util_5.
        final int v_10      = (int)resources.getDimension(R.dimen.value_util_10),
                cir_10      = (int)resources.getDimension(R.dimen.value_util_5 ),
                pad_15      = (int)resources.getDimension(R.dimen.value_util_15);

        FrameLayout mainLayout = new FrameLayout(activity);

        imgView = new ImageView(activity);
        // MATRIX with no matrix set draws the bitmap unscaled from the top-left corner, so the
        // bitmap chosen per orientation is shown at its own size.
        imgView.setScaleType(ImageView.ScaleType.MATRIX);
        // -1 is MATCH_PARENT for both width and height.
        mainLayout.addView(imgView, -1, -1);

        //Create FrameLayout to set the background color for the "Set WallPaper" button
        FrameLayout.LayoutParams frmpr = new FrameLayout.LayoutParams(-1, (int)resources.getDimension(R.dimen.value_util_80));
        // The bar is a later child of the FrameLayout, so it is drawn over the bottom of the
        // image.
        frmpr.gravity = Gravity.BOTTOM;
        FrameLayout frmlayout = new FrameLayout(activity);
        frmlayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dim_background_2));
        mainLayout.addView(frmlayout, frmpr);

        // -2 is WRAP_CONTENT, and CENTER places the button in the middle of the bar.
        FrameLayout.LayoutParams txtSetWP_prms = new FrameLayout.LayoutParams(-2, -2);
        txtSetWP_prms.gravity = Gravity.CENTER;
        final int color = ContextCompat.getColor(activity, R.color.traparent_white);

        //Create TextView, Apply the properties to the TextView and add to the FrameLayout
        TextView txtview = new TextView(activity);
        txtview.setLayoutParams(txtSetWP_prms);
        txtview.setTypeface(null, Typeface.BOLD);
        txtview.setTextColor(color);
        txtview.setPadding(pad_15, pad_15, pad_15, pad_15);
        txtview.setText(resources.getString(R.string.set_wallpaper));
        txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        txtview.setOnClickListener(v -> savePreview());
        frmlayout.addView(txtview);

        // The border is translucent white for the Dark theme and translucent light grey for any
        // other theme.
        final int clr_fill = (theme == WallPaperTheme.Dark)? Color.parseColor("#aaffffff") :
                Color.parseColor("#aaDDDDDD");

        //Create GradientDrawable.
        GradientDrawable gd = new GradientDrawable();
        //Apply the border color to the "Set WallPaper" button.
        gd.setStroke((int)resources.getDimension(R.dimen.value_util_2), clr_fill);
        // Eight values give an x and y radius for each of the four corners; all are equal, so
        // every corner is rounded alike.
        gd.setCornerRadii(new float[] {cir_10, cir_10, cir_10, cir_10, cir_10, cir_10, cir_10, cir_10});

        //Apply Drawable to the "Set WallPaper"
        txtview.setBackground(gd);
        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so imgView exists when the first bitmap is set.
        fillWallPaper(resources.getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //newConfig parameter also provides the device orientation property.
        fillWallPaper(newConfig.orientation);
    }

    private void fillWallPaper(final int orientation) {
        // Any orientation other than landscape, including undefined, gets the portrait preview.
        Bitmap bmp = (orientation == Configuration.ORIENTATION_LANDSCAPE)? oumWallPaper.getBitmapLandScapePreview() : oumWallPaper.getBitmapPreview();
        imgView.setImageBitmap(bmp);
    }

    //Save the WallPaper chosen.
    private void savePreview() {
        //Save the choosen wallpaper.
        OUMWallPaper.getInstance().savePreview();

        //Set the request status and return to the calling activity.
        activity.setResult(Activity.RESULT_OK);
        // setResult comes before finish so the caller receives RESULT_OK.
        activity.finish();
    }

}
