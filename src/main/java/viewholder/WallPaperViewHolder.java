/*
 * Holds the image view that shows one wallpaper choice.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import privalia.outputmessenger.R;

public class WallPaperViewHolder {
    public ImageView imageViewWallPaper = null;
    public WallPaperViewHolder(View root){
        imageViewWallPaper = root.findViewById(R.id.layout_wallpaper_view_wallpaper_imgview);
    }
}
