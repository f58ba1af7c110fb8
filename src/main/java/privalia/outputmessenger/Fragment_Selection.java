/*
 * Lets the user pick chats, rooms and group members on a screen built entirely in code. The screen
 * has a navigation bar with send and search icons and a hidden search box, a strip listing the
 * chosen names, and an expandable list of groups. PrepareData loads groups, rooms and members from
 * the database and the application's chat map in the background, then installs the adapter on the
 * main thread. Clicks, group-wide select or deselect, and search all act on shared Selection
 * objects and on selectedList, which is keyed by jabberid. onAttach must store activity before
 * onCreate reads it, and the list view must exist before PrepareData finishes.
 */
package privalia.outputmessenger;

import adapters.ChoiceAdapter;
import adapters.SelectionListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chats.Chat;
import chats.ChatType;

import database.DataBaseAdapter;

import dialogbox.ListBox;

import dialogboxInterface.OnItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import selection.Selection;

import userinterface.OMEditBox;

public class Fragment_Selection extends Fragment implements ExpandableListView.OnChildClickListener, View.OnClickListener, TextWatcher, AdapterView.OnItemLongClickListener
{
    /*-----------Fragment-----------*/
    private Activity activity=null;
    private MyApplication myApplication=null;
    private Resources resources=null;
    private Intent extra=null;
    private ParentLayout parentLayout=null;
    private RelativeLayout.LayoutParams params=null;
    private InputMethodManager inputmanager=null;

    /*-----------ListBox------------*/
    private ListBox lstbox=null;
    private ArrayList<String> options=null;
    private ChoiceAdapter opt_adapter=null;
    /**
     * Set by onItemLongClick and read by listener_options after an option is picked, so it holds
     * the group whose header was long-pressed last.
     */
    private String selectedGroupName=null;

    /*-----------Navigationbar-----------*/
    private Navigationbar navigationbar=null;
    private TextView navbarTitle=null;
    private IconView icon_send=null;
    private IconView icon_search=null;
    private IconView icon_selectall=null;
    private OMEditBox editbox_search=null;
    /**
     * Ids that the RelativeLayout rules below refer to; each rule naming one places a view
     * relative to the view given that id, so the values must stay distinct.
     */
    private short  ID_NAVBAR=2, ID_HORIZONTALSCROLLVIEW=3, ID_ICON_SEND=4, ID_ICON_SEARCH=5, ID_SEARCHPANEL=6, ID_ICON_SELECTALL=7;

    /*-----------Top bar of selected member display----*/
    private HorizontalScrollView horizontalScrollView=null;
    private TextView textView_selectedUsers = null;

    /*----------------ExpandableListView------------*/
    private ExpandableListView expandableListView=null;
    private SelectionListAdapter selectionListAdapter=null;
    private List<String> headers=null;
    /**
     * Child lists keyed by header name; PrepareData builds them, and they stay unfiltered because
     * search builds its own filtered copies.
     */
    private HashMap<String, ArrayList<Selection>> listDataChild=null;

    /*-----------Selected items--------------*/
    private LinkedHashMap<String, Selection> selectedList=null;

    /**
     * First option selects every user of the long-clicked group, the other one deselects them
     */
    private OnItemClickListener listener_options = new OnItemClickListener() {
        private Chat chat = null;

        @Override
        public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismisses the menu before acting; position 0 is "Select All" as added in
            // initListbox, and every other position deselects.
            lstbox.dismiss();
            if (position != 0) {
                deselectAllUsersInGroup(selectedGroupName);
                return;
            }
            selectAllUsersInGroup(selectedGroupName);
        }
    };

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity= activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so selectedList, across configuration changes; onPostExecute
        // then reapplies the kept selection to freshly loaded entries.
        setRetainInstance(true);
        myApplication= (MyApplication) activity.getApplication();
        resources= activity.getResources();
        extra= activity.getIntent();
        inputmanager= (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Insertion-ordered, so the strip lists names in the order they were picked; keys are
        // jabberids, so a person picked under two groups counts once.
        selectedList= new LinkedHashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        parentLayout= new ParentLayout(activity);
        // Builds the panels before loading data, because onPostExecute of PrepareData sets the
        // adapter on expandableListView and expands its groups.
        initNavigationbar();
        initTopbar();
        initExpandableListView();
        prepareListData();
        initListbox();
        return parentLayout;
    }

    private void refresh()
    {
        // Puts the full, unfiltered header and child lists back into the adapter when the search
        // text becomes empty, then expands every group again because the group set may have
        // changed.
        selectionListAdapter.setData(headers, listDataChild);
        expandAllGroup();
    }

    private void refreshList() {
        // Defers the redraw by 100 ms on the list's message queue, so it runs on the main thread.
        // The rows and the strip are both updated then, which also redraws shared entries shown
        // under other groups.
        expandableListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectionListAdapter.notifyDataSetChanged();
                updateSelectedMemberDisplay();
            }
        },100);
    }

    private void expandAllGroup(){
        // Expands every group by index; tapping cannot collapse a group because the group click
        // listener consumes the click.
        for(int i=0; i<headers.size(); i++)
        {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Building the selected user display
     */
    private void updateSelectedMemberDisplay()
    {
        if(selectedList.isEmpty()){
            // GONE rather than INVISIBLE, so the hidden strip takes no space.
            horizontalScrollView.setVisibility(View.GONE);
            textView_selectedUsers.setText("");
        }
        else
        {
            // Joins display names in selection order with ", " between them; picking A, then B,
            // then C gives "A, B, C".
            StringBuilder stringBuilder = new StringBuilder();
            short lastIndex= (short) (selectedList.size()-1);
            Object[] selected_array= selectedList.values().toArray();
            for(short i = 0; i<=lastIndex; i++)
            {
                stringBuilder.append(((Selection) selected_array[i]).displayName);
                if(i != lastIndex)
                {
                    stringBuilder.append(", ");
                }
            }
            textView_selectedUsers.setText(stringBuilder);
            horizontalScrollView.setVisibility(View.VISIBLE);
        }
    }


    private void showSearchPanel(){
        // Shows the search box at full width to the left of the search icon and hides the title in
        // its place. setText("") also reaches afterTextChanged, which restores the unfiltered
        // list.
        editbox_search.setVisibility(View.VISIBLE);
        editbox_search.setLayoutParams(getShowLayoutParams());
        editbox_search.setText("");
        navbarTitle.setVisibility(View.INVISIBLE);
        showKeyboard();
    }

    private void hideSearchPanel(){
        // Shrinks the box back to wrap-content width before hiding it; clearing the text likewise
        // restores the full list through afterTextChanged.
        editbox_search.setLayoutParams(getHideLayoutParams());
        editbox_search.setText("");
        editbox_search.setVisibility(View.INVISIBLE);
        navbarTitle.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    private RelativeLayout.LayoutParams getHideLayoutParams()
    {
        // Each call returns a new params object; it differs from getShowLayoutParams only in
        // width, wrap-content here and fill-parent there.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, ID_ICON_SEARCH);
        params.leftMargin=((short) resources.getDimension(R.dimen.value_5));
        params.topMargin=((short) resources.getDimension(R.dimen.value_5));
        return params;
    }

    private RelativeLayout.LayoutParams getShowLayoutParams()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, ID_ICON_SEARCH);
        params.leftMargin=((short) resources.getDimension(R.dimen.value_5));
        params.topMargin=((short) resources.getDimension(R.dimen.value_5));
        return params;
    }

    private void showKeyboard(){
        // Focus moves to the search box first so that the soft keyboard opens for it.
        editbox_search.requestFocus();
        inputmanager.showSoftInput(editbox_search, 1);
    }

    private void hideKeyboard(){
        inputmanager.hideSoftInputFromWindow(editbox_search.getWindowToken(), 0);
    }

    private void selectAllUsersInGroup(String groupName)
    {
        // Only entries not yet selected are marked and added, so names already chosen keep their
        // place in the strip. Because entries are shared, the same people also show as selected
        // under other groups. groupName must be a key of listDataChild.
        for(Selection selection: listDataChild.get(groupName))
        {
            if(!selection.selected)
            {
                selection.selected = true;
                selectedList.put(selection.jabberid, selection);
            }
        }
        refreshList();
    }

    private void deselectAllUsersInGroup(String groupName)
    {
        // Mirrors selectAllUsersInGroup: only selected entries are cleared and removed from
        // selectedList by jabberid, so each person is dropped whichever group they were picked
        // from.
        for(Selection selection: listDataChild.get(groupName))
        {
            if(selection.selected)
            {
                selection.selected = false;
                selectedList.remove(selection.jabberid);
            }
        }
        refreshList();
    }

    /*---------------------------PANELS------------------------*/

    private void initNavigationbar(){
        navigationbar= new Navigationbar(activity);
        navigationbar.setId(ID_NAVBAR);
        navigationbar.setTitle("Forward to...");
        parentLayout.addView(navigationbar);

        // The field params is reused for each child view and set to null between them; every view
        // still gets its own new params object.
        params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin=((short)resources.getDimension(R.dimen.value_10));
        navbarTitle=navigationbar.getTitleView();
        navbarTitle.setLayoutParams(params);

        params=null;
        params= new RelativeLayout.LayoutParams(((short) resources.getDimension(R.dimen.navigationbar_buttons_width)), RelativeLayout.LayoutParams.FILL_PARENT);
        // The send icon is pinned to the right edge, the search icon sits to its left, and the
        // search box sits to the left of the search icon, all placed through the ids set here.
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        icon_send= new IconView(activity, Integer.valueOf(R.drawable.icon_send_white));
        icon_send.setLayoutParams(params);
        icon_send.setId(ID_ICON_SEND);
        icon_send.setOnClickListener(this);
        navigationbar.addView(icon_send);

        params=null;
        params= new RelativeLayout.LayoutParams(((short) resources.getDimension(R.dimen.navigationbar_buttons_width)), RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.START_OF, ID_ICON_SEND);
        params.addRule(RelativeLayout.LEFT_OF, ID_ICON_SEND);
        icon_search= new IconView(activity, Integer.valueOf(R.drawable.icon_util_search));
        icon_search.setLayoutParams(params);
        icon_search.setId(ID_ICON_SEARCH);
        icon_search.setOnClickListener(this);
        navigationbar.addView(icon_search);

        params=null;
        editbox_search = new OMEditBox(activity);
        editbox_search.setBackgroundResource(R.drawable.icon_search_editbox);
        editbox_search.setId(ID_SEARCHPANEL);
        editbox_search.setSingleLine(true);
        editbox_search.setTextColor(Color.WHITE);
        editbox_search.setHint("Search user");
        editbox_search.setHintTextColor(resources.getColor(R.color.searchbox_hintcolor));
        editbox_search.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editbox_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The fragment itself watches the text, so every edit runs afterTextChanged and filters
        // the list.
        editbox_search.addTextChangedListener(this);

        // Starts hidden at wrap-content width; onClick on the search icon toggles the box by
        // checking for INVISIBLE.
        editbox_search.setVisibility(View.INVISIBLE);
        editbox_search.setLayoutParams(getHideLayoutParams());
        navigationbar.addView(editbox_search);
    }

    private void initTopbar(){
        short height= (short) resources.getDimension(R.dimen.value_40);
        short padding=(short) resources.getDimension(R.dimen.value_5);

        // The strip sits below the navigation bar at a fixed height and starts GONE;
        // updateSelectedMemberDisplay shows it once anything is selected.
        params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
        horizontalScrollView=new HorizontalScrollView(activity);
        horizontalScrollView.setLayoutParams(params);
        horizontalScrollView.setId(ID_HORIZONTALSCROLLVIEW);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setPadding(padding,padding,padding,padding);
        horizontalScrollView.setVisibility(View.GONE);
        horizontalScrollView.setBackgroundColor(Color.parseColor("#4da5ff"));
        parentLayout.addView(horizontalScrollView);

        params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        textView_selectedUsers= new TextView(activity);
        textView_selectedUsers.setLayoutParams(params);
        // A single line inside a horizontal scroll view, so a long list of names scrolls sideways
        // instead of wrapping.
        textView_selectedUsers.setSingleLine(true);
        textView_selectedUsers.setGravity(Gravity.CENTER_VERTICAL);
        textView_selectedUsers.setTextColor(Color.BLACK);
        textView_selectedUsers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView_selectedUsers.setTextColor(Color.WHITE);
        horizontalScrollView.addView(textView_selectedUsers);
        params=null;
    }

    private void initExpandableListView()
    {
        params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placed below the strip. RelativeLayout follows a GONE anchor's own rule, so while the
        // strip is hidden the list sits right under the navigation bar.
        params.addRule(RelativeLayout.BELOW, ID_HORIZONTALSCROLLVIEW);
        expandableListView= new ExpandableListView(activity);
        expandableListView.setLayoutParams(params);
        // No group indicator arrow. A 1-pixel gray divider, the same color at both ends of the
        // gradient, separates both groups and children.
        expandableListView.setGroupIndicator(null);
        expandableListView.setCacheColorHint(0);
        expandableListView.setBackgroundColor(Color.WHITE);
        int[] colors={Color.parseColor("#e0e0e0"), Color.parseColor("#e0e0e0")};
        GradientDrawable gradientDrawable= new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        expandableListView.setDivider(gradientDrawable);
        expandableListView.setDividerHeight(1);
        expandableListView.setChildDivider(gradientDrawable);
        parentLayout.addView(expandableListView);

        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consumes group clicks so groups stay expanded; headers can still be long-pressed
                // for the select and deselect menu.
                return true;
            }
        });
        expandableListView.setOnItemLongClickListener(this);
    }

    private void prepareListData()
    {
        // Starts loading on a background thread; selectionListAdapter stays null until
        // onPostExecute, which afterTextChanged checks for.
        new PrepareData().execute();
    }

    /*------------------------ListBox---------------------*/

    private void initListbox(){
        // Menu shown on a long press of a group header; the order of options must match the
        // position check in listener_options.
        lstbox=new ListBox(activity, false, false);
        lstbox.setOnItemClickListener(listener_options);
        options= new ArrayList<>();
        options.add("Select All");
        options.add("Deselect All");
        opt_adapter =new ChoiceAdapter(activity, options);
        lstbox.setListAdapter(opt_adapter);
    }

    /*---------------------Class PrepareData--------------------*/

    /**
     * Builds the headers and the child lists for Recents, Rooms and the user groups
     */
    private class PrepareData extends AsyncTask<Object, Void, Boolean>
    {
        /* Most recent message first */
        private Comparator<Chat> comparator= new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // Sorts newest first by comparing times directly. For times 200 and 100, compare
                // returns -1 from the 200 side, so that chat comes first.
                if(o1.messageInfo.getTime() < o2.messageInfo.getTime()){
                    return 1;
                }
                if(o1.messageInfo.getTime() > o2.messageInfo.getTime()){
                    return -1;
                }
                return 0;
            }
        };

        @Override
        protected Boolean doInBackground(Object[] objects)
        {
            ArrayList<Selection> listData;
            ArrayList<String> jabberIDList= new ArrayList<>();
            DataBaseAdapter db= myApplication.getDataBaseAdapter();
            Cursor cursor=null;
            // Chat id passed by the calling activity; it is left out of Recents.
            String restrictedJabberID= extra.getStringExtra("privalia.outputmessenger.retrictedjabberid");
            // Fixed headers come first, so index 0 is Recents and index 1 is Rooms; group names
            // from the database follow in cursor order from index 2.
            headers= new ArrayList<>();
            headers.add("Recents");
            headers.add("Rooms");
            /*Groups*/
            cursor =db.getAllGroups();
            if(cursor.moveToFirst()){
                short colIndex_groupname= (short) cursor.getColumnIndex("groupname");
                do {
                    headers.add(cursor.getString(colIndex_groupname));
                } while (cursor.moveToNext());

            }
            cursor.close();
            jabberIDList.add(restrictedJabberID);
            listDataChild = new HashMap<>();
            // Maps jabberid to its Selection, so rooms and groups reuse the Recents entry for the
            // same chat instead of creating a second one.
            HashMap<String, Selection> listMap= new HashMap<>();

            /*-----------Creating a list for "Recents"--------------------*/
            listData = new ArrayList<>();
            ArrayList<Chat> chatlist= new ArrayList<>();
            chatlist.addAll(myApplication.chatusers.values());
            Collections.sort(chatlist, comparator);
            for(Chat chat: chatlist)
            {
                // Skips chats that are not functioning, announcements, and the restricted chat;
                // the rest keep the newest-first order.
                if(!(chat.isChatFunctioning())) continue;

                if (chat.isAnnouncement())
                    continue;
                if(chat.getChatId().equals(restrictedJabberID)) continue;
                Selection selection= new Selection();
                selection.chatType=chat.getChatType();
                selection.displayName=chat.getName();
                selection.jabberid=chat.getChatId();
                listData.add(selection);
                listMap.put(selection.jabberid, selection);
                jabberIDList.add(chat.getChatId());
            }
            listDataChild.put(headers.get(0), listData);

            //Rooms
            listData= new ArrayList<>();
            // Column 0 is the room name and column 1 its key, which serves as the room's jabberid.
            // A room already in Recents reuses that entry, and rooms are not added to listMap.
            String[] columns= {"name", "key"};
            cursor=db.getAllRooms(columns);
            if (cursor.moveToFirst()){
                do {
                    String jabberid= cursor.getString(1);
                    Selection selection= listMap.get(jabberid);
                    if(selection==null){
                        selection= new Selection();
                        selection.chatType=ChatType.ROOM;
                        selection.displayName= cursor.getString(0);
                        selection.jabberid= cursor.getString(1);
                        jabberIDList.add(selection.jabberid);
                    }
                    listData.add(selection);
                } while (cursor.moveToNext());
            }
            cursor.close();
            listDataChild.put(headers.get(1), listData);

            /*-----------------Creating Lists for other Groups---------*/
            for (short i=2; i<headers.size(); i++) {
                listData = new ArrayList<>();
                cursor = db.getUsersFromGroup(headers.get(i));
                if(cursor.moveToFirst()){
                    do {
                        // Recents entries are shared, and a user who is in several groups but not
                        // in Recents gets one Selection shared by all of those groups.
                        Selection selection= listMap.get(cursor.getString(cursor.getColumnIndex("jabberid")));
                        if(selection==null){
                            selection= new Selection();
                            selection.chatType=ChatType.SINGLE_CHAT;
                            selection.displayName=cursor.getString(cursor.getColumnIndex("name"));
                            selection.jabberid=cursor.getString(cursor.getColumnIndex("jabberid"));
                            listMap.put(selection.jabberid, selection);
                        }
                        listData.add(selection);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                listDataChild.put(headers.get(i), listData);
            }
            jabberIDList.clear();
            listMap.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result){
            // Runs on the main thread after loading. Entries whose jabberid is already in
            // selectedList, kept from before a configuration change, are marked. They also replace
            // the old objects in the map, so later toggles change the same objects the list shows.
            for(ArrayList<Selection> list: listDataChild.values()){
                for(Selection selection: list){
                    if(selectedList.containsKey(selection.jabberid)){
                        selection.selected= true;
                        selectedList.put(selection.jabberid, selection);
                    }
                }
            }
            // The adapter is created only here, once data exists; expanding the groups and
            // updating the strip right after shows any kept selection at once.
            selectionListAdapter= new SelectionListAdapter(myApplication, headers, listDataChild);
            selectionListAdapter.setSelectedList(selectedList);
            expandableListView.setAdapter(selectionListAdapter);
            expandAllGroup();
            updateSelectedMemberDisplay();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // Flips the entry's flag and ticks the tapped row at once through checkMark, then updates
        // selectedList; refreshList later redraws the other rows and the strip.
        Selection selection= selectionListAdapter.getChild(groupPosition, childPosition);
        selection.selected = !(selection.selected);
        Log.v("Fragment_Selection", "OnChildClick "+ selection.selected);
        selectionListAdapter.checkMark(v ,selection.selected);
        if(selection.selected) {
            selectedList.put(selection.jabberid, selection);
        }
        else {
            selectedList.remove(selection.jabberid);
        }
        refreshList();
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Only the search icon acts here, toggling the search panel; a click on the send icon
        // passes through this method with no effect.
        if(icon_send!=v && icon_search==v){
            if(editbox_search.getVisibility()==View.INVISIBLE){
                showSearchPanel();
            }
            else
                hideSearchPanel();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        // Typing can start before PrepareData finishes, and without an adapter there is nothing to
        // filter.
        if(selectionListAdapter==null){
            return;
        }
        // Lower-cased once and handed to the adapter; an empty string puts back the full lists.
        String searchtext= s.toString().toLowerCase();
        selectionListAdapter.setSearchString(searchtext);
        if(searchtext.isEmpty()){
            refresh();
            return;
        }
        // These local headers and listDataChild shadow the fields, so filtering builds new lists
        // and leaves the loaded data intact for refresh.
        List<String> headers= new ArrayList<>();
        ArrayList<Selection> listdata;
        HashMap<String, ArrayList<Selection>> listDataChild= new HashMap<>();
        String name;
        for(Map.Entry<String, ArrayList<Selection>> stringArrayListEntry: this.listDataChild.entrySet()){
            String key= stringArrayListEntry.getKey();
            // Recents is left out of results, so each match shows only under rooms or groups.
            if(key.equals("Recents")){
                continue;
            }

            ArrayList<Selection> listDatachild= stringArrayListEntry.getValue();
            listdata= new ArrayList<>();
            for(Selection selection: listDatachild){
                name = selection.displayName.toLowerCase();
                // Matches a name that starts with the text or has a later word starting with it:
                // "jo" matches "John Smith" and "Ann Jones" but not "Bojo".
                if((name.startsWith(searchtext)) || (name.contains(" "+searchtext))) {
                    listdata.add(selection);
                }
            }
            // Groups with no match are dropped; the remaining headers follow the HashMap's
            // iteration order, not the loaded order.
            if(listdata.size()== 0)
                continue;

            listDataChild.put(key, listdata);
            headers.add(key);
        }
        selectionListAdapter.setData(headers, listDataChild);
        for(short i=0; i<headers.size(); i++){
            expandableListView.expandGroup(i);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Acts only on group headers, as decoded from the packed id; long presses on children do
        // nothing here. It stores the group name for listener_options, then shows the menu.
        if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
            selectedGroupName = selectionListAdapter.getGroupNameFromView(view);
            lstbox.show();
        }
        return false;
    }
}
