package panel;

import android.content.Context;
import android.widget.ImageView;

import privalia.outputmessenger.R;

/**
 * A tappable icon of the navigation and bottom bars: the image is centred at its own size and
 * the background shows the pressed state.
 */
public class IconView extends ImageView {

    public IconView(Context context, int imageResource) {
        super(context);
        setScaleType(ScaleType.CENTER);
        setBackgroundResource(R.drawable.selector_navbar_views);
        setClickable(true);
        setImage(imageResource);
    }

    /** Replaces the icon, e.g. the send button turning into a microphone. */
    public void setImage(int imageResource) {
        setImageResource(imageResource);
    }
}
