/*
 * Shows a list inside an AppCompat alert dialog with a single positive button. The constructor
 * inflates and styles the list and prepares the builder. The dialog is created on the first show
 * and kept, so later show and dismiss calls act on that same instance. Item and button events
 * arrive through this object's own listener methods and are passed on to the caller's optional
 * listeners.
 */
package dialogbox;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import dialogboxInterface.OnClickListener;
import dialogboxInterface.OnItemClickListener;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class ListDialogBox implements DialogInterface.OnClickListener,AdapterView.OnItemClickListener
{
    private AlertDialog.Builder builder=null;
    private AlertDialog dialog=null;
    private ListView listview=null;
    private LayoutInflater inflater=null;
    private Context mycontext=null;

    public ListDialogBox(Context context)
    {
        mycontext=context;
        inflater=LayoutInflater.from(mycontext);
        // Inflated without a parent; builder.setView gives it its place in the dialog.
        listview=(ListView)inflater.inflate(R.layout.listview,null);
        int color_divider=ContextCompat.getColor(mycontext, com.privalia.outputobo.R.color.util_divider_color);
        int[] colors={color_divider,color_divider};
        GradientDrawable divider=new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,colors);
        listview.setDivider(divider);
        listview.setDividerHeight(1);
        listview.setOnItemClickListener(this);

        builder=new AlertDialog.Builder(MyApplication.appInstance.getMyDialogTheme(mycontext));
        builder.setView(listview);
        // The button text is read through the application context's resources, and clicks on this
        // button land in onClick below.
        builder.setPositiveButton(mycontext.getApplicationContext().getResources().getString(R.string.ok),this);
    }

    public void setTitle(String title){
        builder.setTitle(title);
    }

    public void setAdapter(ListAdapter adapter){
        this.listview.setAdapter(adapter);
    };

    private OnItemClickListener itemClicklistener=null;
    public void setOnItemClickListener(OnItemClickListener listener){
        itemClicklistener=listener;
    }

    private OnClickListener listener_buttonclick=null;
    public void setOnClickListener(OnClickListener listener){
        listener_buttonclick=listener;
    }
    public void show(){
        if(dialog==null){
            // Setters that change the builder, such as setTitle, only take effect if called before
            // the first show.
            dialog=builder.create();
        }
        dialog.show();
    }

    public void dismiss(){
        // Does nothing when the dialog was never created or is already hidden.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Fires for the positive button only, since that is the only button given this listener;
        // the alert dialog closes itself on that click.
        if(listener_buttonclick!=null){
            listener_buttonclick.onClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(itemClicklistener != null){
            itemClicklistener.onListItemClick(adapterView,view,i,l);
        }
    }
}
