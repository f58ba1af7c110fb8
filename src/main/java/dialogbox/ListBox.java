/*
 * Builds a list dialog in code: an optional title bar, a list with one-pixel dividers and an
 * optional single OK button, stacked vertically on the drawable background supplied by
 * ParentDialog. The flags are stored before init runs, so initcontentview sees them when it
 * decides which parts to create. Item taps go to the caller's listener without closing the dialog,
 * while the OK button closes it first and then notifies its own listener.
 */
package dialogbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dialogboxInterface.OnItemClickListener;

import privalia.outputmessenger.R;

/**
 * Acts as the click listener for its own OK button and the item listener for its own list, and
 * relays both to the dialogboxInterface listeners set by the caller.
 */
public class ListBox extends ParentDialog implements View.OnClickListener,AdapterView.OnItemClickListener
{
    private LinearLayout contentview=null;
    private boolean showButton=true;
    private boolean showTitle=true;
    private ListView listview=null;

    public ListBox(Context mcontext)
    {
        super(mcontext);
        init();
    }

    public ListBox(Context mcontext,boolean showbutton, boolean showtitle)
    {
        super(mcontext);
        this.showButton=showbutton;
        this.showTitle=showtitle;
        init();
    }

    /**
     * notitle goes to ParentDialog's second parameter, which requests a title-less window only
     * when that value is false.
     */
    public ListBox(Context mcontext, boolean notitle, boolean showbutton, boolean showtitle)
    {
        super(mcontext,notitle);
        this.showButton=showbutton;
        this.showTitle=showtitle;
        init();
    }

    /**
     * Order matters here. The view tree must exist before setContentView. The decor background is
     * then cleared so the THEME drawable shows instead of the default window frame, and touches
     * outside the dialog cancel it.
     */
    private void init()
    {
        initcontentview();
        setContentView(contentview);
        clearDefaultBackground();
        setCanceledOnTouchOutside(true);
    }

    public void setListTitle(String title)
    {
        // Only usable when the box was built with showTitle true; otherwise textview_title is
        // never created and stays null.
        textview_title.setText(title);
    }

    public void setDialogTitle(String title){
        // Sets the Dialog's own window title, not the custom title bar built in initcontentview.
        setTitle(title);
    }

    public void setListAdapter(ListAdapter adapter)
    {
        listview.setAdapter(adapter);
    };

    private OnItemClickListener listener=null;
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener=listener;
    }

    private dialogboxInterface.OnClickListener listener_buttonclick=null;
    public void setOnClickListener(dialogboxInterface.OnClickListener listener)
    {
        this.listener_buttonclick=listener;
    }

    @Override
    public void onClick(View view)
    {
        // The box is dismissed before the listener runs, and it is still dismissed when no
        // listener is set.
        dismiss();
        if(listener_buttonclick != null)
            listener_buttonclick.onClick();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Item taps leave the dialog open; closing it after a choice is left to the listener.
        if(listener != null)
            listener.onListItemClick(adapterView,view,i,l);
    }

    private LinearLayout titleview=null;
    private LinearLayout _contentview=null;
    private View separator_title=null;
    private LinearLayout buttonsview=null;
    private TextView textview_okbutton=null;
    private TextView textview_title=null;
    @Override
    protected void initcontentview()
    {

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        contentview=new LinearLayout(context);
        contentview.setLayoutParams(params);
        contentview.setOrientation(LinearLayout.VERTICAL);
        contentview.setBackgroundResource(THEME);
        float minimumwidth=resources.getDimension(R.dimen.dialog_minimum_width);
        contentview.setMinimumWidth((short)minimumwidth);

        if(showTitle)
        {
            // The title and button bars get zero height and weight 0.1, against 10 for the list
            // area, so spare height is split 1:100:1. For example, 102 spare pixels give 1 to the
            // title, 100 to the list and 1 to the buttons, and minimum heights keep the bars
            // visible.
            params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.1f);
            titleview=new LinearLayout(context);
            titleview.setLayoutParams(params);
            titleview.setOrientation(LinearLayout.VERTICAL);
            titleview.setBackgroundColor(TITLE_BAR_COLOR);
            float minimumheight=resources.getDimension(R.dimen.dialog_button_height);
            titleview.setMinimumHeight((short)minimumheight);
            contentview.addView(titleview);

            textview_title=new TextView(context);
            textview_title.setTextColor(resources.getColor(R.color.theme_center_color));
            textview_title.setTextSize(FONT_SIZE_TITLE);textview_title.setPadding(PADDING_TITLE,PADDING_TITLE,PADDING_TITLE,PADDING_TITLE);
            titleview.addView(textview_title,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //--_contentview--
        params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,10f);
        _contentview=new LinearLayout(context);
        _contentview.setLayoutParams(params);
        _contentview.setOrientation(LinearLayout.VERTICAL);
        contentview.addView(_contentview);

        if(showTitle)
        {
            // The title separator sits at the top of the list area rather than inside the title
            // bar, and it uses the same colour as the title text.
            separator_title=new View(context);
            separator_title.setBackgroundColor(resources.getColor(R.color.theme_center_color));
            float height=resources.getDimension(R.dimen.dialog_separator_height);
            _contentview.addView(separator_title,ViewGroup.LayoutParams.MATCH_PARENT,(short)height);
        }

        {
            // Inflated with no parent, so the list's size comes from the MATCH_PARENT and
            // WRAP_CONTENT values passed to addView below.
            listview = (ListView) LayoutInflater.from(context).inflate(R.layout.listview,null);
            listview.setOnItemClickListener(this);
            int color_divider = Color.parseColor(resources.getString(com.privalia.outputobo.R.string.util_divider_color));
            int[] colors = {color_divider, color_divider};
            // Both gradient stops use the same colour, so the divider is a flat line, and its
            // height of 1 is in pixels.
            GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            listview.setDivider(divider);
            listview.setDividerHeight(1);
            _contentview.addView(listview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if(showButton)
        {
            params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.1f);
            buttonsview=new LinearLayout(context);
            buttonsview.setLayoutParams(params);
            buttonsview.setOrientation(LinearLayout.VERTICAL);
            contentview.addView(buttonsview);

            View separator_buttons=new View(context);
            separator_buttons.setBackgroundColor(Color.parseColor("#dadada"));
            float height=resources.getDimension(R.dimen.dialog_separator_height);
            buttonsview.addView(separator_buttons,ViewGroup.LayoutParams.MATCH_PARENT,(short)height);

            textview_okbutton=new TextView(context);
            textview_okbutton.setBackgroundResource(R.drawable.dialog_button_selector);
            textview_okbutton.setGravity(Gravity.CENTER);
            // The label is a fixed string rather than a resource, and the click goes to this
            // class's onClick.
            textview_okbutton.setText("OK");
            textview_okbutton.setTextColor(resources.getColor(com.privalia.outputobo.R.color.colorAccent));
            textview_okbutton.setOnClickListener(this);
            float buttonheight=resources.getDimension(R.dimen.dialog_button_height);
            buttonsview.addView(textview_okbutton,ViewGroup.LayoutParams.MATCH_PARENT,(short)buttonheight);
        }
    }
}
