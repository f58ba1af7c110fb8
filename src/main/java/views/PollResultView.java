/*
 * Shows one poll result row: the answer text across the top, a fixed-size rounded progress bar
 * under it, and the vote count to the bar's right. The ids given to the answer and the bar let the
 * later children anchor to them with RelativeLayout rules. Callers fill the row through the four
 * setters, which pass the answer, count, maximum and progress to the matching child.
 */
package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputwall.R;
import com.privalia.roundedcornerprogressbar.RoundCornerProgressBar;

public class PollResultView extends RelativeLayout {

    private LayoutParams params = null;
    private TextView txtview_answer = null;
    private TextView txtview_count = null;
    private RoundCornerProgressBar roundCornerProgressBar = null;

    public PollResultView(Context context) {
        super(context);

        // The dimension is a float pixel size; the short cast drops any fraction, and the value is
        // reused for padding and every margin below.
        short space = (short) context.getResources().getDimension(R.dimen.wall_value_5);

        // root layout
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(space, space, space, space);

        // answer txt
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = space;
        txtview_answer = new TextView(context);
        txtview_answer.setLayoutParams(params);
        txtview_answer.setTextColor(ContextCompat.getColor(context, R.color.wall_black));
        txtview_answer.setId(R.id.wall_id_2);
        addView(txtview_answer);


        // progressbar
        short progress_height = (short) context.getResources().getDimension(R.dimen.wall_value_20);
        short progress_width = (short) context.getResources().getDimension(R.dimen.wall_value_200);
        params = new LayoutParams(progress_width, progress_height);
        params.addRule(RelativeLayout.BELOW, R.id.wall_id_2);
        params.topMargin = space;
        // Inflated with no parent, so the layout file's root layout attributes are not applied;
        // the size and rules come from the params set on the next line.
        roundCornerProgressBar = (RoundCornerProgressBar) LayoutInflater.from(context).inflate(R.layout.layout_roundedprogressbar, null);
        roundCornerProgressBar.setLayoutParams(params);
        roundCornerProgressBar.setId(R.id.wall_id_3);
        roundCornerProgressBar.setProgress(0);
        addView(roundCornerProgressBar);

        // count txt
        params = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.wall_id_2);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.wall_id_3);
        params.addRule(RelativeLayout.END_OF, R.id.wall_id_3);
        // Twice the usual spacing separates the count from the bar.
        params.leftMargin = space + space;
        txtview_count = new TextView(context);
        txtview_count.setId(R.id.wall_id_4);
        txtview_count.setLayoutParams(params);
        txtview_count.setTextColor(ContextCompat.getColor(context,R.color.wall_black));
        addView(txtview_count);
    }

    public void setAnswer(String text) {
        txtview_answer.setText(text);
    }

    public void setProgress(int progress) {
        roundCornerProgressBar.setProgress(progress);
    }

    public void setMaxProgress(int max) {
        roundCornerProgressBar.setMax(max);
    }

    public void setCount(int count) {
        // Concatenating with an empty string turns the number into its decimal text, for example
        // 12 becomes "12".
        txtview_count.setText(count + "");
    }

}
