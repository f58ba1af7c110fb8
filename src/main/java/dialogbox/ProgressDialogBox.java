/*
 * Shows an indeterminate circular spinner with a message to its right, as a plain dialog. The
 * constructor builds the layout through initcontentview and sets it as content straight away. The
 * spinner animation starts at that moment, before the dialog is shown. setMessage can then change
 * the text at any point after construction.
 */
package dialogbox;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import circularprogressview.CircularProgressView;

import privalia.outputmessenger.R;

public class ProgressDialogBox extends ParentDialog
{
    private TextView textview_message=null;
    private CircularProgressView circularProgressView =null;
    private RelativeLayout contentview=null;
    public ProgressDialogBox(Context context)
    {
        super(context);
        initcontentview();
        setContentView(contentview);
    }

    public void setMessage(String message)
    {
        textview_message.setText(message);
    }

    @Override
    protected void initcontentview()
    {
        // Spacing comes from dimension resources truncated to short. The 5 and 15 values pad the
        // message, and the 10 value also offsets the spinner from the left edge.
        short step2a=(short)resources.getDimension(R.dimen.value_5);
        short step4=(short)resources.getDimension(R.dimen.value_10);
        short step6=(short)resources.getDimension(R.dimen.value_15);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentview = new RelativeLayout(context);
        contentview.setLayoutParams(params);
        contentview.setGravity(Gravity.CENTER);
        contentview.setMinimumHeight((short)resources.getDimension(R.dimen.progress_spin_dialog_height));

        {
            short width=(short)resources.getDimension(R.dimen.value_40);
            // The spinner is square, with both sides taken from the same dimension.
            short height=width;
            params = new RelativeLayout.LayoutParams(width,height);
            params.leftMargin=step4;
            circularProgressView = new CircularProgressView(context);
            // The fixed id 2 is what the message's RIGHT_OF rule refers to, so changing one means
            // changing the other.
            circularProgressView.setId(2);
            circularProgressView.setLayoutParams(params);
            circularProgressView.setIndeterminate(true);
            circularProgressView.setThickness((short)resources.getDimension(R.dimen.value_4));
            circularProgressView.setColor(resources.getColor(com.privalia.outputobo.R.color.colorAccent));
            contentview.addView(circularProgressView);
            circularProgressView.startAnimation();
        }
        {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF,2);
            textview_message = new TextView(context);
            textview_message.setLayoutParams(params);
            // The padding order is left, top, right, bottom: a small gap from the spinner and
            // larger space above and below.
            textview_message.setPadding(step2a,step6,step4,step6);
            textview_message.setTextColor(ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_textReadableColor));
            contentview.addView(textview_message);
        }
    }
}
