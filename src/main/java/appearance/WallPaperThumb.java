/*
 * Pairs a decoded thumbnail bitmap with the name of the file it was loaded from.
 */
package appearance;

import android.graphics.Bitmap;

public class WallPaperThumb {
    public Bitmap bmpThumb;
    public String id;

    public WallPaperThumb(Bitmap pBmpThumb, String pId) {
        this.bmpThumb = pBmpThumb;
        this.id = pId;
    }
}
