/*
 * Plays an animated GIF from a file path passed as an intent extra. The toolbar menu shares that
 * same file. The path goes from open into the intent, and onCreate reads it back for both the
 * share action and the GifImageView, which is given the file and started at once.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.gifloader.GifImageView;

import java.io.File;

//Gif Player Activity Implementation
public class ActivityGifPlayer extends BaseActivity
{
    private Toolbar toolbar;

    public static void open(Activity myActivity, @NonNull String filePath)
    {
        Intent intent = new Intent(myActivity, ActivityGifPlayer.class);
        intent.putExtra("privalia.outputmessenger.filepath", filePath);
        myActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_gif_player);

        // The extra key must match the one used in open.
        String filePath = getIntent().getStringExtra("privalia.outputmessenger.filepath");

        toolbar = (Toolbar)findViewById(R.id.layout_gif_player_toolbar);
        toolbar.inflateMenu(R.menu.menu_gif_player);
        // The listener does not check which item was tapped, so any item in the inflated menu
        // shares the file.
        toolbar.setOnMenuItemClickListener(menuItem ->
        {
            boolean success = FileUtil.shareFile(this, new File(filePath), getResources().getString(R.string.share_file));
            // shareFile returning false is reported as a missing file; the listener still returns
            // true to mark the click consumed.
            if (!success)
                showAlertMessage("File not Found!");

            return true;
        });

        GifImageView imgView = (GifImageView)findViewById(R.id.layout_gifimageview);
        // setFile comes before play, so playback starts with the file from the intent already set.
        imgView.setFile(new File(filePath));
        imgView.play();
    }

    private void showAlertMessage(String message)
    {
        ActivityUtil.showDialog(this, message, getResources().getString(R.string.ok));
    }
}
