/*
 * Shows the reactions on one message in a bottom sheet that stays expanded, with one tab for all
 * reactions and one tab for each distinct reaction text, each page listing who reacted.
 * onViewCreated starts a background task that parses the reactions JSON argument into Reaction
 * objects, fills listAll and mapReactions, and then builds the pager tabs in setupAdapter. Each
 * TabFragment reads its list from the dialog through ReactionDialogListener and gets the same list
 * object the dialog holds, so a removal in a page is seen by the dialog. Tapping one's own
 * reaction removes it through the Chat, then updateTabs fixes the lists, titles and pages and
 * sends a "ReactionListRefresh" broadcast that makes every page redraw. The dialog closes once no
 * reactions remain.
 */
package userinterface;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import chats.Chat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dataprovider.DataProvider;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Reaction;

import org.json.JSONArray;
import org.json.JSONException;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.ReactionMessageViewHolder;

/**
 * Bottom sheet that lists the reactions on one message. Tab 0 is "All", and each other tab holds
 * one reaction text. The reactions come as a JSON array in the "privalia.outputmessenger.reactions"
 * argument.
 */
public class ReactionHistoryDialog extends BottomSheetDialogFragment implements ReactionDialogListener {

    /**
     * Key of the "All" entry in mapReactions; it is put first in onCreate, so it stays first in
     * the insertion-ordered map.
     */
    private String TXT_ALL = "All";
    private Context myContext = null;
    private Chat chat = null;
    private Resources resources = null;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;
    private MyPagerAdapter pagerAdapter = null;
    private TabLayoutMediator tabLayoutMediator = null;
    /**
     * Every parsed reaction; this same list object is the value stored under TXT_ALL, so a change
     * through either path is seen by both.
     */
    private ArrayList<Reaction> listAll = null;
    /**
     * Maps reaction text to its reactions in insertion order; this order becomes the tab order, so
     * an index in the key set matches a pager position.
     */
    private LinkedHashMap<String, ArrayList<Reaction>> mapReactions = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.myContext = getActivity();
        this.resources = myContext.getResources();
        this.listAll = new ArrayList<>();
        this.mapReactions = new LinkedHashMap<>();
        // "All" goes in before any parsing, so setupAdapter can treat key 0 as the All tab.
        this.mapReactions.put(TXT_ALL, listAll);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog dialogInner = (BottomSheetDialog) dialog1;
            // Looks up the sheet container by its Material id so its BottomSheetBehavior can be
            // set to expanded and held there by the callback below.
            FrameLayout bottomSheet = dialogInner.findViewById(com.privalia.outputobo.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // keep the sheet expanded instead of letting it be dragged down
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the views are stored here; pages are added later in setupAdapter, once the
        // reactions have been loaded.
        View view = inflater.inflate(R.layout.layout_reaction_bottom_sheet, container, false);
        this.tabLayout = view.findViewById(R.id.layout_reaction_bottom_sheet_tabLayout);
        this.tabLayout.setTabTextColors(UserFormatUtils.COLOR_OFFLINE,
                ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.colorUtilAccent));
        this.tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.colorUtilAccent));
        this.viewPager = view.findViewById(R.id.layout_reaction_bottom_sheet_viewPager);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Parsing runs off the main thread, and onPostExecute then calls setupAdapter, which needs
        // the tabLayout and viewPager set in onCreateView.
        new AsyncLoadReaction().execute();
    }

    /**
     * Reorders mapReactions so "All" stays first and the other keys reverse their first-seen
     * order, then adds one page per key titled with its count. Example: keys All, A, B, C become
     * All, C, B, A, and a tab reads "C(2)" when C has two reactions.
     */
    private void setupAdapter() {
        this.pagerAdapter = new MyPagerAdapter(this);

        // keep "All" first, show the remaining reactions in reverse order
        List<String> listReaction = new ArrayList<>(mapReactions.keySet());
        String firstReaction = listReaction.remove(0);
        Collections.reverse(listReaction);
        listReaction.add(0, firstReaction);

        LinkedHashMap<String, ArrayList<Reaction>> mapTemp = new LinkedHashMap<>();
        for (String reaction : listReaction) {
            mapTemp.put(reaction, mapReactions.get(reaction));
        }
        // The map is refilled rather than replaced because getReactions and indexOfKey read this
        // field; the values are the same list objects, so listAll is still the "All" value.
        mapReactions.clear();
        mapReactions.putAll(mapTemp);

        for (Map.Entry<String, ArrayList<Reaction>> entry : mapReactions.entrySet()) {
            String reaction = entry.getKey();
            pagerAdapter.addFragment(createFragment(reaction), reaction + "(" + entry.getValue().size() + ")");
        }
        viewPager.setAdapter(pagerAdapter);
        // The mediator takes each tab's text from the adapter's title list; updateTabs detaches
        // and reattaches it after the titles change.
        this.tabLayoutMediator = new TabLayoutMediator(this.tabLayout, this.viewPager,
                (tab, position) -> tab.setText(pagerAdapter.getTabTitle(position)));
        tabLayoutMediator.attach();
    }

    /**
     * Sets the listener field directly and passes the reaction key in the arguments; a fragment
     * rebuilt by the system has a null listener and falls back to its parent fragment in
     * onViewCreated.
     */
    private TabFragment createFragment(String reaction) {
        TabFragment tabFragment = new TabFragment();
        tabFragment.reactionDialogListener = this;
        Bundle bundle = new Bundle();
        bundle.putString("privalia.outputmessenger.reaction_key", reaction);
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    /*
     * interface methods
     * */
    @Override
    public Chat getChat() {
        return this.chat;
    }

    @Override
    public ArrayList<Reaction> getReactions(String reaction) {
        // Returns the live list held in the map, so the page and the dialog edit the same data; an
        // unknown key gives null.
        return this.mapReactions.get(reaction);
    }


    @Override
    public String getMessageId() {
        // Read from the dialog's arguments; a missing key gives null here and 0 from getTime.
        return getArguments().getString("privalia.outputmessenger.messagedId");
    }

    @Override
    public long getTime() {
        return getArguments().getLong("privalia.outputmessenger.messageTime");
    }

    /*
     * interface methods end
     * */

    public void setChat(Chat chat) {
        // Stored for getChat; itemClicked calls removeReaction on it, so it must be set before the
        // user taps an own reaction.
        this.chat = chat;
    }

    /**
     * One page: a vertical RecyclerView over the reaction list for one key, redrawn whenever the
     * "ReactionListRefresh" broadcast arrives.
     */
    public static class TabFragment extends Fragment {
        private Activity myActivity = null;
        private RelativeLayout viewParent = null;
        /**
         * Starts empty so getItemCount works before onViewCreated replaces it with the shared
         * list.
         */
        private ArrayList<Reaction> listReaction = new ArrayList<>();
        private LayoutInflater inflater = null;
        private ReactionDialogListener reactionDialogListener = null;
        private RecyclerView recyclerView = null;
        private ReactionAdapter reactionAdapter = null;
        private int readableTextColor = 0;
        /**
         * Only the "ReactionListRefresh" action leads to a redraw; any other action is ignored.
         */
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            private String action = null;

            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();
                switch (action) {
                    case "ReactionListRefresh": {
                        refresh();
                        break;
                    }
                }
            }
        };

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.myActivity = getActivity();
            this.inflater = LayoutInflater.from(myActivity);
            this.readableTextColor = ContextCompat.getColor(myActivity, com.privalia.outputobo.R.color.util_textReadableColor);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            this.viewParent = new RelativeLayout(myActivity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.recyclerView = new RecyclerView(myActivity);
            this.recyclerView.setLayoutParams(layoutParams);
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.VERTICAL, false));
            this.viewParent.addView(recyclerView);
            IntentFilter filter = new IntentFilter();
            filter.addAction("ReactionListRefresh");
            // Registration here is paired with the unregister in onDestroyView, so the page
            // listens only while its view exists.
            Util.registerMyReceiver(myActivity, receiver, filter);
            return viewParent;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            String reaction = getArguments().getString("privalia.outputmessenger.reaction_key");
            // A fragment rebuilt without createFragment has no listener, so the parent fragment,
            // the dialog, is used instead.
            if (this.reactionDialogListener == null) {
                this.reactionDialogListener = (ReactionDialogListener) getParentFragment();
            }
            // Without a reaction key no adapter is set and the page stays empty.
            if (reaction != null) {
                this.listReaction = this.reactionDialogListener.getReactions(reaction);
                this.reactionAdapter = new ReactionAdapter();
                this.recyclerView.setAdapter(this.reactionAdapter);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Any exception from unregistering, such as for a receiver that is not registered, is
            // ignored.
            try {
                myActivity.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }

        private void refresh() {
            // Redraws the whole list, since updateTabs may have removed an item from this page's
            // list from outside the page.
            this.reactionAdapter.notifyDataSetChanged();
        }

        private class ReactionAdapter extends RecyclerView.Adapter<ViewHolder> {

            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ViewHolder(inflater.inflate(R.layout.layout_reaction_message_view, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                holder.bind(listReaction.get(position));
            }

            @Override
            public int getItemCount() {
                return listReaction.size();
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView txtViewRemove = null;
            private Reaction reaction = null;
            private ReactionMessageViewHolder holder = null;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                this.holder = new ReactionMessageViewHolder(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClicked();
                    }
                });
                this.holder.txtViewName.setTextColor(readableTextColor);
                this.holder.txtViewReaction.setTextColor(readableTextColor);
                this.txtViewRemove = this.holder.txtViewRemove;
            }

            public void bind(Reaction reaction) {
                this.reaction = reaction;
                this.holder.txtViewReaction.setText(this.reaction.reaction);
                this.holder.txtViewName.setText(this.reaction.name);
                this.holder.imgViewAvatar.setImageBitmap(this.reaction.bmpAvatar);
                // Only the current user's own reactions show the remove hint; other rows hide it
                // with GONE so it takes no space.
                if (reaction.isMy()) {
                    this.txtViewRemove.setVisibility(View.VISIBLE);
                    this.txtViewRemove.setText("Tap to remove");
                } else {
                    this.txtViewRemove.setText("");
                    this.txtViewRemove.setVisibility(View.GONE);
                }
            }

            /**
             * Rows for other users' reactions do nothing. For an own reaction the Chat removes it
             * by message id and time; on error a toast shows the message and the lists stay as
             * they are.
             */
            private void itemClicked() {
                if (this.reaction.isMy()) {
                    com.privalia.srimaxutility.Result result = reactionDialogListener.getChat().removeReaction(reactionDialogListener.getMessageId(), reactionDialogListener.getTime());
                    if (result.isError()) {
                        ActivityUtil.showToastMessage(myActivity, result.castToError().getError().getMessage());
                    } else {
                        // The index is read before removal, since indexOf would give -1 afterward
                        // and notifyItemRemoved needs the old position.
                        int index = listReaction.indexOf(this.reaction);
                        listReaction.remove(this.reaction);
                        reactionAdapter.notifyItemRemoved(index);
                        // This page has already removed the reaction from its own list; updateTabs
                        // brings the other list, the titles and the pages in line.
                        reactionDialogListener.updateTabs(reaction);
                    }
                }
            }
        }

    }

    /**
     * Holds the built page fragments and their titles in parallel lists that must keep the same
     * order and size.
     */
    private class MyPagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public MyPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        public MyPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @Override
        public long getItemId(int position) {
            // Item ids come from the fragment objects rather than positions, so after
            // removeFragment the remaining pages keep their ids and containsItem reports the
            // removed one as gone.
            return mFragmentList.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            for (Fragment fragment : mFragmentList) {
                if (fragment.hashCode() == itemId) {
                    return true;
                }
            }
            return false;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance rather than a new one, so the listener set in the
            // dialog's createFragment is kept.
            return mFragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragmentList.size();
        }

        public String getTabTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public void removeFragment(int index) {
            mFragmentList.remove(index);
            mFragmentTitleList.remove(index);
        }

        public void updateTitle(ArrayList<String> listTitle) {
            // Replaces every title; the new list must match mFragmentList in order and size, as
            // the dialog's updateTitle builds it from mapReactions.
            mFragmentTitleList.clear();
            mFragmentTitleList.addAll(listTitle);
        }

    }

    /*
     * AsyncTask
     * */

    private class AsyncLoadReaction extends CoroutineAsyncTask<String, Integer, Boolean> {

        /* subclass methods */

        @Override
        public Boolean doInBackground(String[] params) {
            try {
                // Waits 250 ms before parsing; an interrupt or other exception only ends the wait
                // early.
                Thread.sleep(250);
            } catch (Exception e) {
            }
            // Fills listAll and mapReactions in the background; onPostExecute reads them after
            // this returns, and the null result is not used.
            setupReaction();
            return null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setupAdapter();
        }

        /* subclass methods end*/

        private void setupReaction() {
            // Each JSON object becomes a Reaction with a name and avatar. A JSONException stops
            // parsing, keeping the reactions added so far but skipping the reversal below.
            String json = getArguments().getString("privalia.outputmessenger.reactions");
            try {
                JSONArray jsonArray = new JSONArray(json);
                Reaction reaction;
                DataProvider dataProvider = new DataProvider();
                DataBaseAdapter dbAdapter = MyApplication.appInstance.getDataBaseAdapter();
                for (int i = 0; i < jsonArray.length(); i++) {
                    reaction = new Reaction();
                    reaction.bind(jsonArray.getJSONObject(i));
                    reaction.setupMyReaction();
                    // With an empty userId, the avatar comes from the own user id for an own
                    // reaction, or else from the user id looked up by name; otherwise both name
                    // and avatar come from userId.
                    if (reaction.userId.isEmpty()) {
                        reaction.setBmpAvatar(dataProvider.getAvatar(reaction.isMy() ? dbAdapter.myuserid : dbAdapter.getUserId(reaction.name)));
                    } else {
                        reaction.setName(dataProvider.getName(reaction.userId));
                        reaction.setBmpAvatar(dataProvider.getAvatar(reaction.userId));
                    }
                    addToAll(reaction);
                    addToCategory(reaction);
                }
                // Reverses every list, listAll included, so later JSON entries come first: entries
                // a, b, c are shown as c, b, a.
                for (Map.Entry<String, ArrayList<Reaction>> entry : mapReactions.entrySet()) {
                    Collections.reverse(entry.getValue());
                }
            } catch (JSONException e) {
            }
        }

        private void addToAll(Reaction reaction) {
            listAll.add(reaction);
        }

        private void addToCategory(Reaction reaction) {
            // A list is created the first time a reaction text is seen, so key order follows first
            // appearance in the JSON.
            ArrayList<Reaction> reactionList = mapReactions.get(reaction.reaction);
            if (reactionList == null) {
                reactionList = new ArrayList<>();
                mapReactions.put(reaction.reaction, reactionList);
            }
            reactionList.add(reaction);
        }
    }

    /*
     * AsyncTask end
     * */

    /*
     * Interface methods
     * */

    @Override
    public void updateTabs(Reaction reaction) {
        // Called after a page has removed reaction from its own list. If the All tab was selected,
        // that list was listAll, so the category list still holds the reaction and it is removed
        // here; on a category tab the category list has already lost it.
        ArrayList<Reaction> listCreated = mapReactions.get(reaction.reaction);
        int selectedIndex = this.tabLayout.getSelectedTabPosition();
        if (selectedIndex == 0) {
            listCreated.remove(reaction);
        }
        // When the category is empty, its page and key are removed at the same index. Example:
        // All(2), A(1), B(1) with A's only reaction removed becomes All(1), B(1), the mediator is
        // reattached so the tabs take the new titles, and All is selected.
        if (listCreated.size() == 0) {
            // The index must be read before the key is removed from the map, or it would be -1.
            int index = indexOfKey(reaction.reaction);
            this.pagerAdapter.removeFragment(index);
            this.mapReactions.remove(reaction.reaction);
            removeFromAllTab(reaction);
            refreshTabReactions();
            // Every category has emptied too, so the dialog closes instead of showing an empty All
            // tab.
            if (isAllTabEmpty()) {
                dismiss();
            } else {
                updateTitle();
                this.pagerAdapter.notifyItemRemoved(index);
                this.tabLayoutMediator.detach();
                this.tabLayoutMediator.attach();
                this.tabLayout.selectTab(tabLayout.getTabAt(0));
            }
            return;
        }
        // The category still has reactions, so only the counts change: the reaction leaves
        // listAll, and the titles and pages are refreshed.
        removeFromAllTab(reaction);
        updateTitle();
        refreshTabReactions();
        this.pagerAdapter.notifyDataSetChanged();
    }

    private int indexOfKey(String key) {
        // Position of the key in map order, which equals its pager position since setupAdapter
        // built both in the same order; -1 if absent.
        return new ArrayList<>(this.mapReactions.keySet()).indexOf(key);
    }

    private void removeFromAllTab(Reaction reaction) {
        this.listAll.remove(reaction);
    }

    private boolean isAllTabEmpty() {
        return this.listAll.size() == 0;
    }

    /**
     * Rebuilds every title as key plus count in map order, such as "All(3)".
     */
    private void updateTitle() {
        ArrayList<String> listCustom = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Reaction>> entry : this.mapReactions.entrySet()) {
            listCustom.add(entry.getKey() + "(" + entry.getValue().size() + ")");
        }
        pagerAdapter.updateTitle(listCustom);
    }

    private void refreshTabReactions() {
        // Reaches every TabFragment whose receiver is registered, and each redraws its list.
        myContext.sendBroadcast(new Intent("ReactionListRefresh"));
    }

    /*
     * Interface methods end
     * */

}
