/*
 * Shows a grid of solid colors and applies the picked one as the chat wallpaper. A pick arrives
 * either from the adapter's callback or from a toolbar menu item, and both go through
 * colorSelected. colorSelected saves the color code, sends two broadcasts so listeners can update
 * the wallpaper and the appearance preview, then asks the host activity to close.
 */
package privalia.outputmessenger;

import adapters.SolidColorAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ActivityListener;

import general.OUMWallPaper;

import panel.AutoGridLayoutManager;
import panel.ParentLayout;

public class Fragment_SolidColor extends Fragment implements Toolbar.OnMenuItemClickListener
{
    /*-----------Fragment-----------*/
    private Activity activity=null;
    private MyApplication application=null;
    private ParentLayout parentLayout=null;
    private ActivityListener activityListener=null;

    /*---------RecyclerView-------- */
    private RecyclerView recyclerView=null;
    private SolidColorAdapter adapter=null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity=getActivity();
        application=(MyApplication) activity.getApplication();
        // The cast throws ClassCastException if the host activity does not implement
        // ActivityListener.
        activityListener= (ActivityListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        parentLayout= new ParentLayout(activity);
        recyclerView= new RecyclerView(activity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new AutoGridLayoutManager(activity, 500));
        // -1 by -1 is MATCH_PARENT in both directions, so the grid fills the layout.
        parentLayout.addView(recyclerView, -1, -1);
        return parentLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView, so recyclerView already exists when the adapter is
        // set.
        adapter= new SolidColorAdapter(activity);
        adapter.setSolidColorCallback(colorCode -> colorSelected(colorCode));
        recyclerView.setAdapter(adapter);
    }

    private void colorSelected(int colorCode)
    {
        // The color is saved before the broadcasts go out, and closing the screen comes last.
        OUMWallPaper.getInstance().saveColorCode(colorCode);
        application.sendBroadcast(new Intent("update Chat WallPaper"));
        application.sendBroadcast(new Intent("chatAppearanceUpdatePreview"));
        activityListener.close();
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any menu item applies the adapter's current selection; returning true marks the click as
        // handled.
        colorSelected(adapter.getSelectedColorCode());
        return true;
    }

    /**
     * Implemented by the lambda in onActivityCreated, which forwards each color code to
     * colorSelected.
     */
    public interface SolidColorCallback{
        void colorSelected(int colorCode);
    }
}
