/*
 * Builds a padded, tinted banner in code. It has a pin icon at the left and a close icon at the
 * right, and between them two single-line text rows with a name above the message text. The
 * constructor applies padding and background before `initialize` creates the children, so the
 * resources it reads are already cached in `resources`. Relative rules tie the text rows to the
 * icons' ids, so those ids must stay distinct. After construction, only `setName` and `setText`
 * change what is shown.
 */
package userinterface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

public class PinnedMessageView extends RelativeLayout {
    private Context myContext;
    private Resources resources;
    private View.OnClickListener closeListener;
    private ImageView imgViewPin;
    private TextView txtViewName;
    private TextView txtView;
    public PinnedMessageView(Context context,View.OnClickListener closeListener){
        super(context);
        this.myContext = context;
        resources = myContext.getResources();
        this.closeListener = closeListener;
        // The same dimension pads all four sides; the int cast drops any fractional pixel.
        int pad = (int)resources.getDimension(R.dimen.value_5);
        setPadding(pad,pad,pad,pad);
        setBackgroundColor(ContextCompat.getColor(context, R.color.pinMessageViewBg));
        initialize();
    }

    private void initialize(){
        // One square size serves both icons, so pin and close stay the same width and the text
        // rows get whatever space remains.
        int size = (int)resources.getDimension(com.privalia.outputobo.R.dimen.value_util_30);
        RelativeLayout.LayoutParams layoutParams  = new LayoutParams(size,size);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgViewPin = new ImageView(myContext);
        imgViewPin.setLayoutParams(layoutParams);
        // The text rows refer to this id with RIGHT_OF, so it must be set and must differ from the
        // close icon's id.
        imgViewPin.setId(R.id.pin_msg_imgView);
        imgViewPin.setImageResource(R.drawable.icon_message_pin);
        imgViewPin.setScaleType(ImageView.ScaleType.CENTER);
        addView(imgViewPin);

       // Each child needs its own LayoutParams, because the rules live in the params object and
       // sharing one would merge the icons' rules.
       layoutParams = new RelativeLayout.LayoutParams(size,size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView closeImage = new ImageView(myContext);
        closeImage.setLayoutParams(layoutParams);
        closeImage.setId(R.id.pin_msg_close);
        closeImage.setImageResource(R.drawable.icon_message_unpin);
        closeImage.setScaleType(ImageView.ScaleType.CENTER);
        // The close icon is the only child given a click handler, and it forwards to the listener
        // passed to the constructor.
        closeImage.setOnClickListener(closeListener);
        addView(closeImage);

         // MATCH_PARENT is narrowed by RIGHT_OF and LEFT_OF, so the name fills only the gap
         // between the two icons and ellipsizes at the end.
         layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.pin_msg_imgView);
        layoutParams.addRule(RelativeLayout.LEFT_OF,R.id.pin_msg_close);
        txtViewName = new TextView(myContext);
        txtViewName.setLayoutParams(layoutParams);
        txtViewName.setMaxLines(1);
        txtViewName.setEllipsize(TextUtils.TruncateAt.END);
        txtViewName.setId(R.id.pin_msg_txtView_name);
        txtViewName.setTypeface(Typeface.create(resources.getString(R.string.font_family_medium),Typeface.NORMAL));
        addView(txtViewName);


         layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.pin_msg_imgView);
        layoutParams.addRule(RelativeLayout.LEFT_OF,R.id.pin_msg_close);
        // BELOW stacks the message under the name row, and the right margin keeps its text a few
        // pixels off the close icon.
        layoutParams.addRule(RelativeLayout.BELOW,R.id.pin_msg_txtView_name);
        layoutParams.rightMargin =  (int)resources.getDimension(R.dimen.value_5);
        txtView = new TextView(myContext);
        txtView.setLayoutParams(layoutParams);
        txtView.setId(R.id.pin_msg_txtView);
        txtView.setGravity(Gravity.CENTER_VERTICAL);
        txtView.setMaxLines(1);
        txtView.setTypeface(Typeface.create(resources.getString(R.string.font_family_medium),Typeface.NORMAL));
        txtView.setEllipsize(TextUtils.TruncateAt.END);
        addView(txtView);
    }

    public void setName(String name){
        txtViewName.setText(name);
    }

    public void setText(String text){
        txtView.setText(text);
    }

}
