/*
 * Base for dialogs whose content is built in code. It stores the context and resources, fills
 * shared style values in init and offers a helper that makes the window background transparent.
 * Subclasses build their view in initcontentview and pass it to setContentView themselves.
 */
package dialogbox;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import privalia.outputmessenger.R;

public abstract class ParentDialog extends Dialog
{
    protected int THEME=0;
    protected Context context=null;
    protected Resources resources=null;
    protected int TITLE_BAR_COLOR=0;
    protected int COLOR_SEPARATOR=0;
    protected short FONT_SIZE_TITLE=20;
    protected short FONT_SIZE_MESSAGE=18;
    protected short PADDING_TITLE;
    protected short PADDING_MESSAGE;

    public ParentDialog(Context context){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context=context;
        init();
    }

    /**
     * The no-title feature is requested only when the flag is false; when the flag is true, the
     * window keeps its title feature.
     */
    public ParentDialog(Context context,boolean clear_default_background){
        super(context);
        if(!clear_default_background)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context=context;
        init();
    }

    public ParentDialog(Context context, int theme){
        super(context,theme);
        this.context=context;
        init();
    }

    private void init(){
        resources=context.getResources();
        THEME=R.drawable.dialog_full_holo_light;
        TITLE_BAR_COLOR= Color.parseColor("#e2e2e2");
        COLOR_SEPARATOR=Color.parseColor("#dadada");
        // The pixel dimensions are truncated to short for use as paddings.
        PADDING_TITLE=(short)resources.getDimension(R.dimen.value_15);
        PADDING_MESSAGE=(short)resources.getDimension(R.dimen.value_10);
    }

    private View v=null;
    protected void clearDefaultBackground()
    {
        v = getWindow().getDecorView();
        // Makes the window's decor view transparent so that only the subclass's own background
        // drawable is seen.
        v.setBackgroundResource(android.R.color.transparent);
        v=null;
    }

    protected abstract  void initcontentview();
}
