/*
 * Builds in code a fixed-width row with a square rounded image on the left and a text label beside
 * it, both centered vertically. The constructor sets up all the layout, and callers then load the
 * picture through getRoundedImageView and fill the label with setText.
 */
package views;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.privalia.outputwall.R;

public class AwardHolderView extends RelativeLayout {

    private RoundedImageView roundedImageView = null;
    private TextView textView = null;

    public AwardHolderView(Context context) {
        super(context);
        Resources resources = context.getResources();

        // Dimensions come back as float pixels and are cast to short, so any fraction is dropped,
        // for example 200.6 becomes 200.
        short layoutWidth = (short) resources.getDimension(R.dimen.wall_value_200);
        LayoutParams parentLayoutParams = new LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT);
        setLayoutParams(parentLayoutParams);

        short padding = (short) resources.getDimension(R.dimen.wall_value_5);
        setPadding(padding, padding, padding, padding);

        short size = (short) resources.getDimension(R.dimen.wall_value_40);
        LayoutParams imageViewParams = new LayoutParams(size, size);
        imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);

        roundedImageView = new RoundedImageView(context);
        // The label's RIGHT_OF and END_OF rules point to this id, so the image and the label must
        // keep sharing it.
        roundedImageView.setId(R.id.wall_id_2);
        roundedImageView.setLayoutParams(imageViewParams);
        roundedImageView.setCornerRadius(resources.getDimension(R.dimen.wall_avatar_cornorradious));
        addView(roundedImageView);

        LayoutParams textViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Both RIGHT_OF and END_OF, and both leftMargin and marginStart, are set so the label
        // follows the image with the same gap in left-to-right and right-to-left layouts.
        textViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.wall_id_2);
        textViewParams.addRule(RelativeLayout.END_OF, R.id.wall_id_2);
        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The padding value is reused here as the gap between the image and the text.
        textViewParams.leftMargin = padding;
        textViewParams.setMarginStart(padding);

        textView = new TextView(context);
        textView.setLayoutParams(textViewParams);
        textView.setTextColor(ContextCompat.getColor(context, R.color.wall_black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        addView(textView);
        
    }

    public RoundedImageView getRoundedImageView() {
        return this.roundedImageView;
    }

    public void setText(String text) {
        textView.setText(text);
    }

}
