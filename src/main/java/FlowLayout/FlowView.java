/*
 * Wraps one centred ImageView in a RelativeLayout so that callers can set its image, background
 * colour and fixed size without reaching the child themselves. The constructor creates the child,
 * and each setter forwards to it.
 */
package FlowLayout;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FlowView extends RelativeLayout
{
    private ImageView imageView = null;

    public FlowView(Context context)
    {
        super(context);

        LayoutParams R = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        R.addRule(RelativeLayout.CENTER_IN_PARENT);


        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);

        this.addView(imageView, R);
    }

    public void setImageResource(int resourceid)
    {
        imageView.setImageResource(resourceid);
    }

    public void setImageViewSize(int width, int height)
    {
        // These fresh params replace the old ones, so the centring rule has to be added again.
        // Without it the image would move to the top-left corner.
        LayoutParams R = new LayoutParams(width, height);
        R.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView.setLayoutParams(R);
    }

    public void setImageBackgroundColor(int color)
    {
        imageView.setBackgroundColor(color);
    }
}
