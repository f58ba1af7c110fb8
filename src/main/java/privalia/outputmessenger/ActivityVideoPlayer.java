/*
 * Plays a video file through an ExoPlayer bound to a PlayerView, with toolbar actions to open the
 * file in another app or share it. openVideo passes the path in the intent, and onCreate builds
 * the player, loads the file's URI and starts playback at once. onDestroy releases the player.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.FileUtil;

import java.io.File;

public class ActivityVideoPlayer extends BaseActivity {


    private ExoPlayer player;
    private Toolbar toolbar;

    public static void openVideo(Activity activity, String videoPath) {

        Intent intent = new Intent(activity, ActivityVideoPlayer.class);
        intent.putExtra("privalia.outputmessenger.filepath", videoPath);

        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_video_player);

        String file = getIntent().getStringExtra("privalia.outputmessenger.filepath");

        toolbar = findViewById(R.id.layout_video_player_toolbar);

        toolbar.inflateMenu(R.menu.menu_video_player);
        toolbar.setOnMenuItemClickListener(menuItem -> {

            // Only the open-with item is matched by id; every other item shares the file.
            if (menuItem.getItemId() == R.id.menu_video_player_openwith) {

                openFile(new File(file));
            } else {

                if (!FileUtil.shareFile(ActivityVideoPlayer.this, new File(file), getResources().getString(R.string.share_file))) {

                    showAlertMessage("File not Found!");
                }
            }

            return true;
        });

        PlayerView playerView = findViewById(R.id.layout_video_player_view);

        player = new ExoPlayer.Builder(this).build();

        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(FileUtil.fileUri(this, new File(file)));

        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers an onCreate that failed before the player was built; release frees
        // the player's resources.
        if (player != null)
            player.release();
    }

    private void showAlertMessage(String message) {

        ActivityUtil.showDialog(ActivityVideoPlayer.this, message, getResources().getString(R.string.ok));
    }

    private void openFile(File file) {

        // The authority is the package name plus ".provider" and has to match a FileProvider
        // declared for the app, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(ActivityVideoPlayer.this, getPackageName() + ".provider", file);

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        // Without this flag the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type is derived from the URI's file extension by the application object.
        intent.setDataAndType(uri, MyApplication.appInstance.getMimeTypeFromFileExtension(uri));

        startActivity(intent);
    }

}
