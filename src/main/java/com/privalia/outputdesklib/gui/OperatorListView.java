/*
 * Builds, entirely in code, a full-screen dimmed overlay that lets the user reassign a ticket to
 * another operator. The constructor sets padding and colours, then initializeControl lays out a
 * title, an info line, a button bar pinned to the bottom and a list filling the space between.
 * fillData then writes the current assignee into the title and loads every operator from the
 * database into the list. Tapping a row marks it selected in the adapter, and the change button
 * posts the assignee request through Util.postRunnable, then hands the outcome back through
 * activityCallback.executeInUITherad to close the loading alert and the overlay. The hosting
 * Context must implement ActivityCallback.
 */
package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.adapter.OperatorListAdapter;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.callback.DialogViewCallback;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.database.models.TicketOperator;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

public class OperatorListView extends FrameLayout
implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * These ids let the RelativeLayout rules in initializeControl refer to sibling views, so they
     * must stay distinct within childLayout.
     */
    private final int ID_LABEL = R.id.util_id_2;
    private final int ID_INFO  = R.id.util_id_3;
    private final int ID_LISTVIEW = R.id.util_id_4;
    private final int ID_BUTTON_CONTAINER = R.id.util_id_5;
    private final int ID_BUTTON_CHANGE = R.id.util_id_6;

    private Context myContext = null;
    private Resources resources = null;
    private DialogViewCallback dialogViewCallback = null;
    private ActivityCallback activityCallback = null;

    /**
     * Opaque white until the constructor replaces it with the readable text colour resource.
     */
    private int colorTxt = 0xffffffff;
    /**
     * Spacing in pixels, used as padding for childLayout and as the gap between its children.
     */
    private short margin = 0;

    private Ticket ticket = null;

    private RelativeLayout childLayout = null;
    private RelativeLayout.LayoutParams params = null;

    private TextView txtview_title = null;
    private TextView txtview_info = null;
    private ListView listView = null;
    private OperatorListAdapter adapter = null;

    private Button btn_cancel = null;
    private Button btn_change = null;

    public OperatorListView(Context ctx, final Ticket ticket, final DialogViewCallback dialogViewCallback) {
        super(ctx);

        myContext = ctx;
        resources = myContext.getResources();

        this.ticket = ticket;
        this.dialogViewCallback = dialogViewCallback;
        // The cast throws ClassCastException unless the context implements ActivityCallback, so
        // this view can only be built from such a host.
        activityCallback = (ActivityCallback)ctx;
        colorTxt = ContextCompat.getColor(myContext, R.color.util_textReadableColor);
        // getDimension returns pixels as a float, and the short cast drops any fraction.
        margin = (short)resources.getDimension(R.dimen.value_util_5);

        short marginLR = (short)resources.getDimension(R.dimen.value_util_20);
        short marginTB = (short)resources.getDimension(R.dimen.value_util_40);
        setPadding(marginLR,marginTB,marginLR, marginTB);
        setBackgroundColor(ContextCompat.getColor(ctx, R.color.desk_color_dim));

        // Consume clicks so they don't reach the views underneath
        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        childLayout = new RelativeLayout(myContext);
        childLayout.setBackgroundColor(ContextCompat.getColor(myContext, R.color.desk_color_dialogbg));
        childLayout.setPadding(margin, margin, margin, margin);
        // -1 is MATCH_PARENT for both sides, so the dialog panel fills the overlay inside its
        // padding.
        addView(childLayout, -1, -1);
        // initializeControl must run before fillData, which writes into txtview_title and listView
        // and would find them null otherwise.
        initializeControl();
        fillData();
    }

    private void initializeControl() {
        // A fresh LayoutParams is made before each child, because each view keeps the object it
        // was handed; -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        params = new RelativeLayout.LayoutParams(-1, -2);
        params.topMargin = margin;

        txtview_title = new TextView(myContext);
        txtview_title.setLayoutParams(params);
        txtview_title.setId(ID_LABEL);
        txtview_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txtview_title.setTextColor(colorTxt);
        childLayout.addView(txtview_title);

        params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.BELOW, ID_LABEL);
        params.topMargin = margin;
        txtview_info = new TextView(myContext);
        txtview_info.setLayoutParams(params);
        txtview_info.setId(ID_INFO);
        txtview_info.setText(resources.getString(R.string.desk_select_operator_to_change));
        childLayout.addView(txtview_info);

        // The button bar has a fixed height and sits at the bottom, leaving the list to take
        // whatever height remains.
        short btnContainerHeight = (short)resources.getDimension(R.dimen.value_util_50);
        params = new RelativeLayout.LayoutParams(-1, btnContainerHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout buttonContainer = new RelativeLayout(myContext);
        buttonContainer.setLayoutParams(params);
        buttonContainer.setId(ID_BUTTON_CONTAINER);
        childLayout.addView(buttonContainer);

        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn_change = new Button(myContext);
        btn_change.setLayoutParams(params);
        btn_change.setId(ID_BUTTON_CHANGE);
        btn_change.setTextColor(Color.WHITE);
        btn_change.setText(resources.getString(R.string.desk_change));
        btn_change.setOnClickListener(this);
        ViewCompat.setBackgroundTintList(btn_change, ContextCompat.getColorStateList(myContext, R.color.desk_color_green));
        buttonContainer.addView(btn_change);

        params = new RelativeLayout.LayoutParams(-2, -2);
        // Cancel sits left of the change button with a gap of margin, so both buttons end up at
        // the right edge of the bar.
        params.addRule(RelativeLayout.LEFT_OF, ID_BUTTON_CHANGE);
        params.rightMargin = margin;
        btn_cancel = new Button(myContext);
        btn_cancel.setLayoutParams(params);
        btn_cancel.setText(resources.getString(R.string.desk_cancel));
        btn_cancel.setOnClickListener(this);
        buttonContainer.addView(btn_cancel);

        // Although the height is MATCH_PARENT, the BELOW and ABOVE rules confine the list between
        // the info line and the button bar, so a long list scrolls instead of covering the
        // buttons.
        params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(RelativeLayout.BELOW, ID_INFO);
        params.addRule(RelativeLayout.ABOVE, ID_BUTTON_CONTAINER);
        params.topMargin = margin;
        listView = new ListView(myContext);
        listView.setLayoutParams(params);
        listView.setId(ID_LISTVIEW);
        listView.setOnItemClickListener(this);
        childLayout.addView(listView);
    }

    /**
     * The title reads "prefix assignee". With an 11-character prefix and a 5-character name,
     * length is 12 and remlen 5: the 0.7 size span covers 0 to 11 (the prefix without the space),
     * and the colour and italic spans cover 12 to 17.
     */
    private void fillData()  {
        final String prefix = resources.getString(R.string.desk_assignedto);
        String assignedto = TicketOperator.getNameFromOperatorId(ticket.assignee);
        // A null name is replaced so the append and length calls below do not fail.
        if(assignedto == null)
            assignedto = "";
        // One is added to skip the space appended after the prefix.
        final short length = (short)(prefix.length() + 1);
        final short remlen = (short)assignedto.length();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(prefix + " ");
        ssb.append(assignedto);
        ssb.setSpan(new RelativeSizeSpan(0.7f), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(myContext, R.color.colorAccent)), length,length + remlen,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.ITALIC), length, length + remlen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtview_title.setText(ssb);

        // The adapter holds the selection state that onClick reads back later.
        adapter = new OperatorListAdapter(myContext, DatabaseAdapter.getInstance().getAllOperator());
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; the overlay's own click listener is a separate object, so
        // only the two buttons reach this method.
        if(btn_cancel == v)
            dialogViewCallback.dismissView();
        else if(btn_change == v) {
            // The selection is read before posting and kept final so the runnable sees this value
            // even if the user taps another row meanwhile.
            final String selectedOperatorid = adapter.getSelectedOperatorId();
            if(selectedOperatorid == null || selectedOperatorid.isEmpty())
                ActivityUtil.showToastMessage(myContext, resources.getString(R.string.desk_select_operator));
            else {
                // The loading alert is shown before the work is posted, and the nested runnable is
                // what closes it.
                activityCallback.showLoadingAletView();

                Util.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        final boolean sent = OutputDeskHandler.getInstance().sendTicketAssignee(ticket, selectedOperatorid);

                        activityCallback.executeInUITherad(new Runnable() {
                            @Override
                            public void run() {
                                // Both the alert and the overlay close whether or not the send
                                // worked; only success shows a toast.
                                activityCallback.dismissLoadingAlertView();
                                dialogViewCallback.dismissView();

                                if (sent){
                                    final String assignedTo = TicketOperator.getNameFromOperatorId(selectedOperatorid);
                                    ActivityUtil.showToastMessage(myContext, resources.getString(R.string.desk_ticket_assigned_to) + " " + assignedTo);
                                }
                            }
                        });
                    }
                }, Util.DEFALUT_EXCUTION_DELAY);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row view is handed over rather than the position, so the adapter marks
        // selection on the view itself.
        adapter.setItemSelected(view);
    }
}
