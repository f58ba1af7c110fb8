/*
 * Lists award holders from a JSON array of strings, each drawn as an AwardHolderView with a name
 * and an avatar fetched by the shared AvatarLoader. The array is protected and starts empty, so
 * rows appear only after it is filled and the adapter is notified.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import backend.AvatarLoader;

import org.json.JSONArray;
import org.json.JSONException;

import views.AwardHolderView;

public class AwardHolderAdapter extends RecyclerView.Adapter<AwardHolderAdapter.ViewHolder>
{
    protected JSONArray awardHolderArray = null;

    private Context mContext;
    private AvatarLoader avatarLoader = null;

    public AwardHolderAdapter(Context context)
    {
        mContext = context;

        this.awardHolderArray = new JSONArray();
        this.avatarLoader = AvatarLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        AwardHolderView awardHolderView = new AwardHolderView(mContext);

        return new ViewHolder(awardHolderView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        //Format: <id>:<name>
        try
        {
            String string = this.awardHolderArray.getString(position);
            // Example: "42:Team" splits into the id "42" and the name "Team". The name is used as
            // text and, with the id, for the avatar. A name containing a colon is cut at that
            // colon, and an entry with no colon throws the index error caught below.
            String[] splits = string.split(":");
            viewHolder.awardHolderView.setText(splits[1]);
            avatarLoader.displayAvatar(splits[0], splits[1], viewHolder.awardHolderView.getRoundedImageView());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
            // A malformed entry clears both text and image, so a recycled row does not keep
            // another holder's details.
            viewHolder.awardHolderView.setText("");
            viewHolder.awardHolderView.getRoundedImageView().setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount()
    {
        return this.awardHolderArray.length();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder
    {
        protected AwardHolderView awardHolderView = null;

        public ViewHolder(View view)
        {
            super(view);

            awardHolderView = (AwardHolderView) view;
        }
    }
}
