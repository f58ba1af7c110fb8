/*
 * Shows a fixed palette of solid colours in a RecyclerView and marks the chosen swatch. Tapping a
 * swatch stores its index, rebinds every item so that only that swatch shows the selected marker,
 * and reports the colour to the Fragment_SolidColor callback. getSelectedColorCode returns the
 * stored colour, or -1 while nothing has been picked.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import privalia.outputmessenger.Fragment_SolidColor;
import privalia.outputmessenger.R;

public class SolidColorAdapter extends RecyclerView.Adapter<SolidColorAdapter.ViewHolder>
{
    private LayoutInflater inflater = null;
    private Context mContext = null;
    private ArrayList<Integer> list_colorcode = null;
    /**
     * -1 means no swatch has been picked yet; there is no setter, so only a tap changes it.
     */
    private int selectedIndex = -1;
    private Fragment_SolidColor.SolidColorCallback solidColorCallback = null;

    public SolidColorAdapter(Context context)
    {
        this.mContext = context;
        this.inflater = LayoutInflater.from(this.mContext);
        // The list holds 24 entries, and item positions index straight into it.
        this.list_colorcode = new ArrayList<>();

        this.list_colorcode.add(0xFF1B2022);
        this.list_colorcode.add(0xFF2A1C2E);
        this.list_colorcode.add(0xFF871D38);
        this.list_colorcode.add(0xFF594448);
        this.list_colorcode.add(0xFF477373);
        this.list_colorcode.add(0xFF4B5764);
        this.list_colorcode.add(0xFF58B5C9);
        this.list_colorcode.add(0xFF5BCCCF);
        this.list_colorcode.add(0xFFB3E0E1);
        this.list_colorcode.add(0xFFA5D2C3);
        this.list_colorcode.add(0xFF6FC49B);
        this.list_colorcode.add(0xFFFEEC9F);
        this.list_colorcode.add(0xFFFA3D5D);
        this.list_colorcode.add(0xFFFD5C5D);
        this.list_colorcode.add(0xFFFD8F90);
        this.list_colorcode.add(0xFFD76343);
        this.list_colorcode.add(0xFFFECC8C);
        this.list_colorcode.add(0xFFE2DCA8);
        this.list_colorcode.add(0xFFCBD5B6);
        this.list_colorcode.add(0xFFE4E4CC);
        this.list_colorcode.add(0xFFC4D5E9);
        this.list_colorcode.add(0xFFD0CAEE);
        this.list_colorcode.add(0xFFC7C7C7);
        this.list_colorcode.add(0xFFE9EEEF);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = this.inflater.inflate(R.layout.layout_messenger_solidcoloritem, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.bindView(position);
    }

    @Override
    public int getItemCount()
    {
        return this.list_colorcode.size();
    }

    /**
     * Returns the colour at the selected index, or the -1 sentinel itself when nothing is
     * selected.
     */
    public int getSelectedColorCode()
    {
        if(this.selectedIndex != -1)
        {
            return this.list_colorcode.get(this.selectedIndex);
        }

        return this.selectedIndex;
    }

    /**
     * Must be set before the first tap, because onClick calls the callback without a null check.
     */
    public void setSolidColorCallback(Fragment_SolidColor.SolidColorCallback solidColorCallback)
    {
        this.solidColorCallback = solidColorCallback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private View view = null;
        private ImageView imgview_selected = null;
        /**
         * The position is stored at bind time so that onClick knows which colour was tapped.
         */
        private int position;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.view = itemView.findViewById(R.id.layout_messenger_solidcoloritem_view);
            this.imgview_selected = (ImageView) itemView.findViewById(R.id.layout_messenger_solidcoloritem_selectedview);

            // Only the swatch view takes clicks, not the whole item.
            this.view.setOnClickListener(this);
        }

        protected void bindView(int position)
        {
            this.position = position;
            this.view.setBackgroundColor(SolidColorAdapter.this.list_colorcode.get(this.position));

            // Recycled holders may still show the marker from an earlier item, so it is set on
            // every bind.
            if(SolidColorAdapter.this.selectedIndex == this.position)
            {
                this.imgview_selected.setVisibility(View.VISIBLE);
            }
            else
                this.imgview_selected.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view)
        {
            SolidColorAdapter.this.selectedIndex = this.position;
            // Rebinds every item, because the previously selected swatch also has to hide its
            // marker.
            SolidColorAdapter.this.notifyDataSetChanged();
            SolidColorAdapter.this.solidColorCallback.colorSelected(SolidColorAdapter.this.list_colorcode.get(this.position));
        }
    }
}
