package preview.draganddrop;

import android.app.Activity;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;

import general.Info;

/**
 * Set on the preview screen's root: when a thumbnail starts being dragged it asks the screen to
 * show the "Remove" drop target, and to hide it again when the drag ends.
 */
public class MyDragVisibleListener implements View.OnDragListener {

    private final Activity activity;

    public MyDragVisibleListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                activity.sendBroadcast(new Intent(Info.BROADCAST_PREVIEW_TRANSPARENT_VISIBLE).setPackage(activity.getPackageName()));
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                activity.sendBroadcast(new Intent(Info.BROADCAST_PREVIEW_TRANSPARENT_HIDE).setPackage(activity.getPackageName()));
                return true;
            default:
                return true;
        }
    }
}
