package panel;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Root view of the screens that build their view tree in code. Children are placed by
 * RelativeLayout rules; the root fills its parent unless the caller sets other layout params,
 * and it takes the touches its children leave so they do not reach the screen below.
 */
public class ParentLayout extends RelativeLayout {

    public ParentLayout(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
    }
}
