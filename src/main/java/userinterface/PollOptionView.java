/*
 * Shows one poll answer: a radio-style icon, the option text, a right-aligned vote count, and a
 * horizontal bar below giving this option's share of votes. `initialize` picks the icon drawables,
 * count color and bar tint once, from `ChatTheme` and whether the poll is incoming. `bindVotes`,
 * `addVote` and `removeVote` change `listPollVotes`, but the count and bar are redrawn only by
 * `setMaxProgress` or `updateProgress(boolean)`. Those methods convert the vote count into a
 * percentage of `maxProgress`. A click toggles the checked icon, then forwards to the listener set
 * through `setCheckedListener`.
 */
package userinterface;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import appearance.ChatTheme;

import com.privalia.outputobo.R;

import java.util.ArrayList;

import model.PollVote;

public class PollOptionView extends RelativeLayout implements View.OnClickListener {
    private ImageView imgView;
    private TextView txtViewOption;
    private TextView txtViewCount;
    private ProgressBar progressBar;
    private Context myContext;
    private Resources myResources;
    private int optionIndex;
    private ChatTheme chatTheme;
    private boolean incomingPoll;
    /**
     * Drawable ids chosen in `initialize`; `setChecked` swaps between these two.
     */
    private int radioBtnCircle;
    private int radioBtnTickFilledCircle;
    private boolean checked = false;
    /**
     * A null list means no votes: `removeVote` resets it to null once it empties, and
     * `getVoteCount` returns 0 for null.
     */
    private ArrayList<PollVote> listPollVotes;
    private OnClickListener clickListener;

    /**
     * Denominator for the bar percentage; it stays 0 until `setMaxProgress` is called.
     */
    private int maxProgress;
    public PollOptionView(Context context,ChatTheme chatTheme,boolean incomingPoll){
        super(context);
        this.myContext = context;
        myResources = myContext.getResources();
        this.chatTheme = chatTheme;
        this.incomingPoll = incomingPoll;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int)myContext.getResources().getDimension(R.dimen.value_util_10);
        setLayoutParams(layoutParams);
        // The whole row, not just the icon, receives clicks.
        setOnClickListener(this);
        initialize();
    }


    private void initialize(){
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        imgView = new ImageView(myContext);
        // The ids are needed so the count, option text and bar can position themselves relative to
        // one another.
        imgView.setId(privalia.outputmessenger.R.id.poll_option_imgView);
        imgView.setLayoutParams(layoutParams);
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imgView);


        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = (int)myResources.getDimension(R.dimen.value_util_5);

        txtViewCount = new TextView(myContext);
        txtViewCount.setId(privalia.outputmessenger.R.id.poll_option_txtView_count);
        txtViewCount.setLayoutParams(layoutParams);
        addView(txtViewCount);


        // Option text fills the space between the icon and the count label.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF,privalia.outputmessenger.R.id.poll_option_imgView);
        layoutParams.addRule(RelativeLayout.LEFT_OF,privalia.outputmessenger.R.id.poll_option_txtView_count);
        layoutParams.leftMargin = (int)myResources.getDimension(R.dimen.value_util_5);
        txtViewOption = new TextView(myContext);
        txtViewOption.setId(privalia.outputmessenger.R.id.poll_option_txtView_option);
        txtViewOption.setLayoutParams(layoutParams);
        txtViewOption.setTextColor(ContextCompat.getColor(myContext, R.color.util_textReadableColor));
        txtViewOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        addView(txtViewOption);



        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // The bar sits under the option text, indented by a left margin.
        layoutParams.addRule(RelativeLayout.BELOW,privalia.outputmessenger.R.id.poll_option_txtView_option);

        layoutParams.leftMargin = (int)myResources.getDimension(R.dimen.value_util_20);
        progressBar = new ProgressBar(myContext,null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(privalia.outputmessenger.R.id.poll_option_progressbar);
        progressBar.setLayoutParams(layoutParams);
        // With max 100, progress values are percentages.
        progressBar.setMax(100);

        addView(progressBar);
        String progressColor = "";
        // The default style takes priority over the incoming/outgoing split. Otherwise a dark text
        // color selects the dark empty circle with the plain tick, and a light one selects the
        // plain circle with the light tick.
        if(chatTheme.defaultStyleEnabled){
            txtViewCount.setTextColor(ContextCompat.getColor(myContext, R.color.util_textReadableColor));
            radioBtnCircle = privalia.outputmessenger.R.drawable.radio_btn_empty_circle;
            radioBtnTickFilledCircle = privalia.outputmessenger.R.drawable.radio_btn_tick;
            progressColor = "#F728CF";

        }else if(incomingPoll){
            txtViewCount.setTextColor(chatTheme.incomingTxtColor);
            if(!chatTheme.isIncomingTxtDarkColor()){
                radioBtnCircle = privalia.outputmessenger.R.drawable.radio_btn_empty_circle;
                radioBtnTickFilledCircle = privalia.outputmessenger.R.drawable.radio_btn_tick_light;
                progressColor = "#f961f5";
            }else{
                radioBtnCircle = privalia.outputmessenger.R.drawable.radio_btn_empty_circle_dark;
                radioBtnTickFilledCircle = privalia.outputmessenger.R.drawable.radio_btn_tick;
                progressColor = "#f615f0";
            }
        }else{
            txtViewCount.setTextColor(chatTheme.outgoingTxtColor);
            if(!chatTheme.isOutgoingTxtDarkColor()){
                radioBtnCircle = privalia.outputmessenger.R.drawable.radio_btn_empty_circle;
                radioBtnTickFilledCircle = privalia.outputmessenger.R.drawable.radio_btn_tick_light;
                progressColor = "#f961f5";
            }else{
                radioBtnCircle = privalia.outputmessenger.R.drawable.radio_btn_empty_circle_dark;
                radioBtnTickFilledCircle = privalia.outputmessenger.R.drawable.radio_btn_tick;
                progressColor = "#f615f0";
            }
        }
        imgView.setImageResource(radioBtnCircle);
        Drawable drawable = progressBar.getProgressDrawable();
        // SRC_IN tints the bar drawable with the chosen color.
        drawable.setColorFilter(Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
    }

    public void setText(String text){
        txtViewOption.setText(text);
    }

    public void setText(SpannableStringBuilder stringBuilder){
        txtViewOption.setText(stringBuilder);
    }

    @Override
    public void onClick(View v) {
        // The state is toggled before forwarding, so the listener already sees the new
        // `isChecked`; a listener must be set before the first click.
        setChecked(!checked);
        clickListener.onClick(v);
    }

    public void setCheckedListener(OnClickListener listener){
        this.clickListener = listener;
    }

    public boolean isChecked(){
        return checked;
    }

    public void setChecked(boolean checked){
        this.checked = checked;
        if(checked){
            imgView.setImageResource(radioBtnTickFilledCircle);
        }else{
            imgView.setImageResource(radioBtnCircle);

        }
    }

    /**
     * The list reference is stored, not copied. Null sets the bar to 0 but leaves the count label
     * and checked state alone.
     */
    public void bindVotes(ArrayList<PollVote> listPollVotes){
        this.listPollVotes = listPollVotes;
        if(listPollVotes == null){
            progressBar.setProgress(0);
            return;
        }
        // The first of the user's own votes checks the row and stops; each earlier vote unchecks
        // it. For example [other, mine] ends checked, and an empty list leaves the state
        // unchanged.
        for(PollVote poll : listPollVotes){
            if(poll.isMy()){
                setChecked(true);
                return;
            }else{
                setChecked(false);
            }
        }


    }


    private void updateUserInterface(int count,boolean animate){
        if(count == 0){
            // A zero count shows a blank label rather than "0".
            txtViewCount.setText("");
        }else{
            txtViewCount.setText(""+count);
        }
        updateProgress(count,animate);
    }

    private void updateProgress(int count, boolean animate){
        // Float division keeps fractions before scaling; for example, 3 votes with maxProgress 12
        // gives 0.25 × 100 = 25. `setMaxProgress` must run first to set the denominator.
        int newProgress = (int)(((float)count/maxProgress) * 100);

        if(animate)
        {
            // The animation runs from the bar's current value to the new one over 500 ms, so
            // repeated updates start from wherever the bar is.
            ValueAnimator progressAnimator = ValueAnimator.ofInt(progressBar.getProgress(), newProgress);

            progressAnimator.setDuration(500);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                int progressAnim;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    progressAnim = (int) animation.getAnimatedValue();
                    progressBar.setProgress(progressAnim);
                }
            });

            progressAnimator.start();
        }else{
            progressBar.setProgress(newProgress);
        }
    }
    /**
     * Stores the total used as the denominator and immediately redraws the count and bar.
     */
    public void setMaxProgress(int progress,boolean animate){
        this.maxProgress = progress;
        updateProgress(animate);
    }

    public void updateProgress(boolean animate){
        // The vote list's size is the count; a null list draws as zero.
        if(listPollVotes != null){
            updateUserInterface(listPollVotes.size(),animate);
        }else{
            updateUserInterface(0,animate);
        }

    }


    public void setOptionIndex(int index){
        this.optionIndex = index;
    }

    public int getOptionIndex(){
        return optionIndex;
    }

    public int getVoteCount(){
        if(listPollVotes == null)
            return 0;
        return listPollVotes.size();
    }

    public void addVote(PollVote pollVote){
        if(listPollVotes == null){
            // The list is created lazily on the first vote, and duplicates are not checked.
            listPollVotes = new ArrayList<>();
        }
        listPollVotes.add(pollVote);
    }

    public void removeVote(PollVote pollVote){
        if(pollVote != null && listPollVotes != null) {
            // `ArrayList.remove(Object)` drops the first element equal to the argument; setting
            // the list to null when empty keeps "no votes" as null.
            listPollVotes.remove(pollVote);
            if (listPollVotes.size() == 0) {
                listPollVotes = null;
            }
        }
    }
}
