/*
 * Points FragmentWallPaper's two image lookups at WallPaperHandler's dark wallpaper and dark
 * wallpaper thumbnail.
 */
package privalia.outputmessenger;

import appearance.WallPaperHandler;

import general.Result;

public class FragmentDarkWallPaper extends FragmentWallPaper {

    @Override
    protected Result getWallPaper(String path) {
        return WallPaperHandler.getInstance().getDarkWalPaper(path);
    }

    @Override
    protected Result getThumb() {
        return WallPaperHandler.getInstance().getDarkWallPaperThumb();
    }
}
