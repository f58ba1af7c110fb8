/*
 * Shows the user's recent chats in a list, and a ViewSwitcher swaps that list for a centred "no
 * chats" label when app.chatusers is empty. onCreate builds long-lived state once, because the
 * instance is retained. onCreateView rebuilds the views and registers a receiver for
 * "ChatListRefresh", which onDestroyView unregisters. refresh runs on every resume, on each
 * broadcast unless a non-empty search is active, and after each choice in the long-press dialog. A
 * tap opens the chat activity for the row's jabber id, while a long press stores that id for the
 * close and close-all actions.
 */
package privalia.outputmessenger;

import adapters.ChatUsersAdapter;
import adapters.ChoiceAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callbacks.ActivityListener;

import chats.Chat;
import chats.GroupChat;

import dialogbox.ListBox;

import dialogboxInterface.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Chats extends FragmentPage implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener
{
    private Resources resources=null;

    private Activity activity=null;

    private RelativeLayout.LayoutParams params=null;

    private ChatUsersAdapter adapter=null;

    private RefreshReceiver receiver=null;

    private Intent intent_chat=null;

    private ActivityListener activitylistener=null;

    private String selected_jabberid=null;

    private ViewSwitcher switcher=null;

    private TextView txtview=null;

    private ListView lstview=null;

    private ListBox lstbox=null;

    private ArrayList<String> options=null;

    private ChoiceAdapter opt_adapter=null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes means onCreate runs once while
        // onCreateView runs again for each new activity, which is why onCreateView re-reads the
        // activity and the listener.
        setRetainInstance(true);
        activity=getActivity();
        activitylistener=(ActivityListener)activity;
        app=(MyApplication)activity.getApplication();
        resources=app.getResources();
        receiver=new RefreshReceiver();
        // One intent is reused for every tap; onItemClick overwrites its jabber id extra before
        // each open.
        intent_chat=new Intent(activity,Activity_Chat.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        super.onCreateView(inflater,container,savedInstanceState);
        // Re-read here because a retained fragment can be attached to a new activity after
        // onCreate has already run.
        activity=getActivity();
        activitylistener=(ActivityListener)activity;

        IntentFilter intent=new IntentFilter();
        intent.addAction("ChatListRefresh");
        // Registered with the view and unregistered in onDestroyView, so broadcasts reach the list
        // only while it exists.
        app.registerMyReceiver(activity,receiver,intent);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        switcher=new ViewSwitcher(activity);
        switcher.setLayoutParams(params);

        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        txtview=new TextView(activity);
        txtview.setLayoutParams(params);
        txtview.setGravity(Gravity.CENTER);
        txtview.setTextColor(Color.GRAY);
        txtview.setText(resources.getString(R.string.no_chats));
        // The label is the switcher's first child and the list wrapper, added by initListView, is
        // its second; refresh depends on this order.
        switcher.addView(txtview);

        initListView(inflater);
        initListBox();
        return switcher;
    }

    @Override
    public void onActivityCreated(Bundle container)
    {
        super.onActivityCreated(container);
        swipeColorTheme();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unregisterreceiver();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void refresh()
    {
        try
        {
            adapter.refresh();
            // With exactly two children, showNext and showPrevious both flip to the other view:
            // from the list at index 1, showNext wraps to the label at index 0, and from the
            // label, showPrevious wraps to the list. So each branch only has to check the current
            // view.
            if(app.chatusers.size()==0)
            {
                if(switcher.getCurrentView()!=txtview)
                    switcher.showNext();
            }
            else
            {
                if(switcher.getCurrentView()!=lst_swipeView)
                    switcher.showPrevious();
            }
        }
        catch(Exception ex)
        {
            // Errors are printed and the switcher is left as it was.
            ex.printStackTrace();
        }
    }

    @Override
    protected void refresh(String search)
    {
        // Filters the adapter only; the switch between label and list is not re-evaluated here.
        adapter.refresh(search);
    }

    @Override
    protected void unregisterreceiver()
    {
        try
        {
            // Android throws IllegalArgumentException for a receiver that is not registered with
            // this context; it is swallowed so view teardown does not fail on it.
            activity.unregisterReceiver(receiver);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id)
    {
        // The row's jabber id is carried as a view tag keyed by the text view id, and the chat
        // activity receives it as the "privalia.outputmessenger.jabberid" extra.
        intent_chat.putExtra("privalia.outputmessenger.jabberid",(String)view.getTag(R.id.layout_chatusers_txtview));
        activitylistener.open(intent_chat);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
    {
        selected_jabberid=(String)view.getTag(R.id.layout_chatusers_txtview);
        showChatOptions();
        // Returning true consumes the long press so the ordinary click does not also open the
        // chat.
        return(true);
    }

    private void closeChat()
    {
        // A missing chat is skipped, but the listener is still asked to close.
        Chat chat=app.getChat(selected_jabberid);
        if(chat!=null)
        {
            // Group chats are only removed from the recent list, while one-to-one chats are left.
            if(chat.isRoom())
                ((GroupChat)chat).deleteOnlyInRecent();
            else
                chat.leaveChat();
        }
        activitylistener.close();
    }

    private void clearAll()
    {
        // The keys are copied to an array first so the loop does not walk the live key set while
        // chats are being closed.
        Object jabberids[]=app.chatusers.keySet().toArray();
        Chat chat;
        for(Object jabberid:jabberids)
        {
            chat=app.chatusers.get(jabberid);
            if(chat.isRoom())
                ((GroupChat)chat).deleteOnlyInRecent();
            else
                chat.leaveChat();
        }
    }

    private void showChatOptions()
    {
        List<String> items=new ArrayList<String>();
        items.add(resources.getString(R.string.close));
        items.add(resources.getString(R.string.closeall));
        // The item order fixes the switch below: position 0 closes the selected chat and position
        // 1 closes all of them.
        CharSequence itemsArr[]=(CharSequence[])items.toArray(new String[items.size()]);
        AlertDialog.Builder builder=new AlertDialog.Builder(app.getMyDialogTheme(activity));
        builder.setItems(itemsArr,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int pos)
            {
                switch(pos)
                {
                    case 0:
                        closeChat();
                        break;
                    case 1:
                        clearAll();
                        break;
                }
                // The list is refreshed after either choice, so the switcher shows the label once
                // every chat is gone.
                refresh();
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    private void initListView(LayoutInflater inflater)
    {
        params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lstview=(ListView)inflater.inflate(R.layout.listview,null);
        lstview.setLayoutParams(params);
        lstview.setOnItemClickListener(this);
        lstview.setOnItemLongClickListener(this);
        // Both gradient stops use the same colour, so the divider is a solid line one pixel high.
        int listdividercolor[]={Color.parseColor(activity.getResources().getString(R.string.util_divider_color)),Color.parseColor(activity.getResources().getString(R.string.util_divider_color))};
        GradientDrawable drawable=new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,listdividercolor);
        lstview.setDivider(drawable);
        lstview.setDividerHeight(1);

        adapter=new ChatUsersAdapter(app,activity);
        lstview.setAdapter(adapter);

        // Wrapping the list in a SwipeRefreshLayout adds pull-to-refresh. This wrapper, not the
        // ListView, is what refresh compares against the switcher's current view.
        lst_swipeView=new SwipeRefreshLayout(activity);
        lst_swipeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        lst_swipeView.setOnRefreshListener(this);
        lst_swipeView.addView(lstview);
        switcher.addView(lst_swipeView);
    }

    private void initListBox()
    {
        // Holds the same two options as the AlertDialog in showChatOptions; listener_options
        // handles them.
        lstbox=new ListBox(activity,false,false);
        lstbox.setOnItemClickListener(listener_options);
        options=new ArrayList<String>();
        options.add(resources.getString(R.string.close));
        options.add(resources.getString(R.string.closeall));
        opt_adapter=new ChoiceAdapter(activity,options);
        lstbox.setListAdapter(opt_adapter);
    }

    private OnItemClickListener listener_options=new OnItemClickListener()
    {
        private Chat chat=null;

        @Override
        public void onListItemClick(AdapterView<?> parent,View view,int position,long id)
        {
            lstbox.dismiss();
            switch(position)
            {
                case 0:
                    // Locking chatusers keeps the lookup and the close of the selected chat
                    // together against other code synchronizing on the same map.
                    synchronized(app.chatusers)
                    {
                        chat=app.chatusers.get(selected_jabberid);
                        if(chat.isRoom())
                            ((GroupChat)chat).deleteOnlyInRecent();
                        else
                            chat.leaveChat();
                        // Cleared so the listener does not keep the closed chat referenced between
                        // clicks.
                        chat=null;
                        activitylistener.close();
                    }
                    break;
                case 1:
                    Object jabberids[]=app.chatusers.keySet().toArray();
                    for(Object jabberid:jabberids)
                    {
                        chat=app.chatusers.get(jabberid);
                        if(chat.isRoom())
                            ((GroupChat)chat).deleteOnlyInRecent();
                        else
                            chat.leaveChat();
                    }
                    break;
            }
            app.sendUnReadWindowBroadcast();
        }
    };

    /**************************************************** INNER CLASSES *******************************************************/

    private class RefreshReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            // While a non-empty search is shown, a broadcast is ignored so the filtered list is
            // not replaced by the full one, since refresh() reloads without a filter.
            if(isSearchEnable())
            {
                if(!getSearchName().isEmpty())
                    return;
            }
            refresh();
        }
    }

}
