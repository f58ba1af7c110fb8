/*
 * Pages through media attachments, one Fragment_MediaViewer per string in the JSON array; the page
 * count equals the array length.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.privalia.outputwall.Fragment_MediaViewer;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaPagerAdapter extends FragmentStatePagerAdapter
{
    private JSONArray       attachments      = null;

    public MediaPagerAdapter(FragmentManager fm, JSONArray array)
    {
        super(fm);
        attachments = array;
    }

    @Override
    public Fragment getItem(int position)
    {
        try
        {
            // If the entry cannot be read as a string, the exception is swallowed and null is
            // returned.
            return Fragment_MediaViewer.newInstance(attachments.getString(position));
        }
        catch (JSONException e)
        {
        }

        return null;
    }

    @Override
    public int getCount()
    {
        return attachments.length();
    }
}
