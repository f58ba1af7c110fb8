/*
 * Feeds a fixed set of ten award icons to an adapter view, each icon centred in a padded frame.
 * The list is built once in the constructor and never changes, so each position always maps to the
 * same Award, which getItem returns for callers reacting to a pick.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privalia.outputwall.R;

import java.util.ArrayList;

import util.Award;

public class AwardPickerAdapter extends BaseAdapter
{
    private Context mContext = null;

    private short padding;

    private ArrayList<Award> awardList = null;

    public AwardPickerAdapter(Context context)
    {
        mContext = context;
        // The dimension comes back in pixels and is cast to a short, dropping any fraction.
        padding = (short) context.getResources().getDimension(R.dimen.wall_value_10);

        awardList = new ArrayList<Award>();
        awardList.add(Award.awardAward());
        awardList.add(Award.awardCake());
        awardList.add(Award.awardCrown());
        awardList.add(Award.awardDiamond());
        awardList.add(Award.awardGift());
        awardList.add(Award.awardGraduation());
        awardList.add(Award.heartAward());
        awardList.add(Award.awardIdea());
        awardList.add(Award.awardMedal());
        awardList.add(Award.awardStar());
    }

    @Override
    public int getCount()
    {
        return this.awardList.size();
    }

    @Override
    public Award getItem(int position)
    {
        return this.awardList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every item reports id 0, so a pick has to be identified by position or by getItem, not
        // by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A reused view was built by newLayout and already carries a ViewHolder in its tag, so
        // only the image changes.
        View view = convertView;
        if(view == null)
        {
            view = newLayout();
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.imageView.setImageResource(getItem(position).getAwardDrawable());

        return view;
    }

    private View newLayout()
    {
        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centre gravity with wrap-content keeps the icon at its own size in the middle of the
        // padded frame.
        layoutParams.gravity = Gravity.CENTER;

        ImageView imageView = new ImageView(mContext);

        frameLayout.addView(imageView, layoutParams);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = imageView;

        frameLayout.setTag(viewHolder);

        return frameLayout;
    }

    private class ViewHolder
    {
        protected ImageView imageView = null;
    }
}
