/*
 * Supplies FragmentWallPaper with the light variant, returning WallPaperHandler's bright wallpaper
 * for a file name and its bright thumbnail.
 */
package privalia.outputmessenger;

import appearance.WallPaperHandler;

import general.Result;

public class FragmentLightWallPaper extends FragmentWallPaper {

    @Override
    protected Result getWallPaper(String fileName) {
        return WallPaperHandler.getInstance().getBrightWallPaper(fileName);
    }

    @Override
    protected Result getThumb() {
        return WallPaperHandler.getInstance().getBrightWallPaperThumb();
    }
}
