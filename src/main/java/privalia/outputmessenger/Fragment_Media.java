/*
 * Shows a chat's shared media on a tabbed screen, with one tab each for All, Photos, Videos,
 * Audio, Documents and Links. The outer fragment reads the chat id from the host activity's intent
 * and resolves it with getChat. If a chat is found, it fills a pager with one TabFragment per
 * kind; if not, it shows a dialog that closes the activity. Each TabFragment queries the database
 * adapter for its kind's messages and shows them through a single- or group-message adapter. It
 * swaps in a fresh cursor whenever a refresh broadcast arrives. Selecting messages opens a reduced
 * action menu whose visible items are set by position.
 */
package privalia.outputmessenger;

import adapters.GroupMessageAdapter;
import adapters.MessageHistoryAdapter;
import adapters.SingleMessageAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import chats.Chat;
import chats.DataInfo;
import chats.FileInfo;

import com.google.android.material.tabs.TabLayout;
import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import general.EditMessageListener;

import java.util.ArrayList;
import java.util.List;

import panel.ParentLayout;

import userinterface.PinnedHeaderListView;

public class Fragment_Media extends Fragment {
    private MyApplication myApplication;
    private Activity myActivity = null;
    private Resources myResources = null;
    private Toolbar toolbar = null;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    /**
     * Chat id taken from the host intent; it is also handed to each tab, so every tab queries the
     * same chat.
     */
    private String jabberid = null;
    /**
     * Null when getChat finds nothing, in which case fillData shows the not-found dialog instead
     * of tabs.
     */
    private Chat chatObj = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = getActivity();
        myApplication = (MyApplication) myActivity.getApplication();
        myResources = myActivity.getResources();
        jabberid = myActivity.getIntent().getStringExtra("privalia.outputmessenger.jabberid");
        chatObj = Fragment_Media.getChat(myApplication, jabberid);

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_media, container, false);
        toolbar = v.findViewById(R.id.layout_media_toolbar);
        tabLayout = v.findViewById(R.id.layout_media_tabLayout);
        viewPager = v.findViewById(R.id.layout_media_viewPager);
        toolbar.setTitleTextColor(Color.WHITE);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillData();
    }

    private void fillData(){
        if(chatObj == null){
            // Pressing the button and cancelling the dialog both finish the activity, so the user
            // never stays on an empty media screen.
            ActivityUtil.showDialog(myActivity, "Media not found.", myResources.getString(R.string.info), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    myActivity.finish();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    myActivity.finish();
                }
            });
            // Skips building the tabs; the toolbar is left without a chat title.
            return;
        }
        toolbar.setTitle(chatObj.getName());
        // The child fragment manager ties the tab fragments to this fragment's lifecycle rather
        // than to the activity's.
        TabAdapter adapter = new TabAdapter(getChildFragmentManager());
        // Tabs appear in the order they are added here, and each title is the enum constant's
        // name, for example "Photos".
        adapter.addFragment(TabFragment.newInstance(jabberid, MediaType.All), MediaType.All.name());
        adapter.addFragment(TabFragment.newInstance(jabberid, MediaType.Photos), MediaType.Photos.name());
        adapter.addFragment(TabFragment.newInstance(jabberid, MediaType.Videos), MediaType.Videos.name());
        adapter.addFragment(TabFragment.newInstance(jabberid, MediaType.Audio), MediaType.Audio.name());
        adapter.addFragment(TabFragment.newInstance(jabberid, MediaType.Documents), MediaType.Documents.name());
        adapter.addFragment(TabFragment.newInstance(jabberid, MediaType.Links), MediaType.Links.name());
        viewPager.setAdapter(adapter);
        // setupWithViewPager takes the tab labels from getPageTitle, so each title must be added
        // in step with its fragment.
        tabLayout.setupWithViewPager(viewPager);
    }
    /**
     * Pager adapter over two parallel lists: position i yields the i-th fragment and the i-th
     * title. The lists stay aligned only because both are filled through addFragment.
     */
    class TabAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public TabAdapter(FragmentManager manager){
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title){
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }

    /**
     * Looks up the id as a one-to-one chat first, then as a room, then falls back to the app's
     * temporary chat. It returns null only when all three lookups are null, so an id unknown as
     * both chat and room still yields the temporary chat.
     */
    protected static Chat getChat(MyApplication app, String jabberId){
        Chat obj = app.getChat(jabberId);
        if(obj == null)
            obj = app.getRoom(jabberId);
        if(obj == null)
            obj = app.getTempChat();
        return obj;
    }

    /**
     * Constant order matters: tabs store ordinal() in their arguments and map it back through
     * values(). Reordering the constants would change which kind a saved ordinal restores to.
     */
    private enum MediaType{
        All, Photos, Videos, Audio, Documents, Links
    }

    /**
     * One tab's message list, filtered by media kind. It reuses ChatFragment's message adapter and
     * action menu, overrides the menu setup so only the chosen positions appear, and leaves
     * several hooks empty.
     */
    public static class TabFragment extends ChatFragment implements EditMessageListener {
        protected static String KEY_JABBER_ID = "jabberId";
        protected static String KEY_MEDIA_TYPE = "mediaType";
        private RelativeLayout parentLayout = null;
        private PinnedHeaderListView listView = null;
        private TextView txtViewNoFiles = null;
        private String jabberid = null;
        private MediaType mediaType = null;
        private DataBaseAdapter dbAdapter = null;

        /**
         * Stores the id and the kind's ordinal in the arguments so the pager can recreate the
         * fragment from saved state; Videos, for example, is stored as 2.
         */
        public static TabFragment newInstance(String jabberId, MediaType mediaType){
            TabFragment obj = new TabFragment();
            Bundle arg = new Bundle();
            arg.putString(KEY_JABBER_ID, jabberId);
            arg.putInt(KEY_MEDIA_TYPE, mediaType.ordinal());
            obj.setArguments(arg);
            return obj;
        }
        /**
         * Both actions call refresh(false), so neither of them jumps the list to the last item.
         */
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            private String action = null;
            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();
                if(action.equals("Message Refresh")){
                    refresh(false);
                }else if(action.equals("Message Refresh not Scroll")){
                    refresh(false);
                }
            }
        };

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = getActivity();
            resources = activity.getResources();
            app = (MyApplication) activity.getApplication();
            dbAdapter = app.getDataBaseAdapter();
            Bundle arg = getArguments();
            jabberid = arg.getString(KEY_JABBER_ID);
            mediaType = MediaType.values()[arg.getInt(KEY_MEDIA_TYPE)];
            chat = Fragment_Media.getChat(app, jabberid);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The view tree is built in code: a ParentLayout holding the list, with a centred
            // empty-state text laid over it.
            parentLayout = new ParentLayout(activity);
            parentLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.chathistorybgcolor));
            listView = (PinnedHeaderListView) LayoutInflater.from(activity).inflate(R.layout.listview_pull_to_refresh, container, false);
            listView.setDividerHeight(0);
            // Normal transcript mode makes the list follow new rows at the bottom only when the
            // last row is already visible.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            // The pinned header is as wide as the list and as tall as the header_size dimension,
            // truncated to a short.
            ViewGroup.LayoutParams pinnedHeaderTextViewLayOut = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (short) activity.getResources().getDimension(R.dimen.header_size));
            View view = inflater.inflate(R.layout.header, null);
            view.setLayoutParams(pinnedHeaderTextViewLayOut);
            listView.setPinnedHeaderView(view);
            parentLayout.addView(listView);

            RelativeLayout.LayoutParams layoutLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            txtViewNoFiles = new TextView(activity);
            txtViewNoFiles.setLayoutParams(layoutLayoutParams);
            parentLayout.addView(txtViewNoFiles);
            IntentFilter filter = new IntentFilter();
            filter.addAction("Message Refresh");
            filter.addAction("Message Refresh not Scroll");
            // Registered here and unregistered in onDestroyView, so refresh broadcasts reach the
            // tab only while its view exists.
            app.registerMyReceiver(activity, receiver, filter);

            return parentLayout;
        }
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Uses the group adapter for rooms and the single-message adapter for one-to-one and
            // announcement chats.
            if(!chat.isSingleChat() && !chat.isAnnouncement())
                adapter_msg = new GroupMessageAdapter(activity, null, false);
            else
                adapter_msg = new SingleMessageAdapter(activity, null, false);
            // The adapter must be fully set up before refresh(true), which calls changeCursor and
            // getCount on adapter_msg.
            adapter_msg.restrictReaction();
            adapter_msg.setGeneralListener(this);
            adapter_msg.msgCallback = this;
            listView.setAdapter(adapter_msg);
            adapter_msg.setChat(chat);
            refresh(true);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            try{
                // Any exception is swallowed, so a receiver that is not registered with this
                // activity does not break view teardown.
                activity.unregisterReceiver(receiver);
            }catch(Exception ignored){}
        }

        /**
         * Loads the current kind's messages into the adapter and toggles the empty text. With
         * scrollToLast set, a non-empty result selects the position equal to the adapter count,
         * which is the end of the list. An empty result never scrolls.
         */
        private void refresh(boolean scrollToLast){
            Cursor cursor = null;
            String emptyText = null;
            switch (mediaType){
                case All:
                    cursor = dbAdapter.getMessagesWithDistinctMessageIdAllFiles(jabberid);
                    emptyText = resources.getString(R.string.no_files);
                    break;
                case Photos:
                    cursor = dbAdapter.getMessagesWithDistinctMessageIdPhotos(jabberid);
                    emptyText = resources.getString(R.string.no_photos);
                    break;
                case Videos:
                    cursor = dbAdapter.getMessagesWithDistinctMessageIdVideos(jabberid);
                    emptyText = resources.getString(R.string.no_videos);
                    break;
                case Audio:
                    cursor = dbAdapter.getMessagesWithDistinctMessageIdAudios(jabberid);
                    emptyText = resources.getString(R.string.no_audio);
                    break;
                case Documents:
                    cursor = dbAdapter.getMessagesWithDistinctMessageIdDocuments(jabberid);
                    emptyText = resources.getString(R.string.no_documents);
                    break;
                case Links:
                    cursor = dbAdapter.getMessagesWithDistinctMessageIdLinks(jabberid);
                    emptyText = resources.getString(R.string.no_links);
                    break;
            }
            // The new cursor replaces the adapter's current one, and the count check below reads
            // that new cursor.
            adapter_msg.changeCursor(cursor);
            if(cursor.getCount() == 0){
                txtViewNoFiles.setVisibility(View.VISIBLE);
                txtViewNoFiles.setText(emptyText);
            }else {
                // INVISIBLE rather than GONE hides the text while keeping its place in the layout.
                txtViewNoFiles.setVisibility(View.INVISIBLE);
                if(scrollToLast){
                    listView.setSelection(adapter_msg.getCount());
                }
            }
        }

        /**
         * Shared menu setup for every selection kind. Of positions 0 to 12, positions 1, 5, 6 and
         * 9 are always shown, 10 and 12 follow isSupportSeenMenu and isSupportInfo, and the rest
         * are hidden. The menu must hold at least 13 items.
         */
        private void showCopyAndShareActionMenu(){
            action_menu.getItem(0).setVisible(false);
            action_menu.getItem(1).setVisible(true);
            action_menu.getItem(2).setVisible(false);
            action_menu.getItem(3).setVisible(false);
            action_menu.getItem(4).setVisible(false);
            action_menu.getItem(5).setVisible(true);
            action_menu.getItem(6).setVisible(true);
            action_menu.getItem(7).setVisible(false);
            action_menu.getItem(8).setVisible(false);
            action_menu.getItem(9).setVisible(true);
            action_menu.getItem(10).setVisible(isSupportSeenMenu());
            action_menu.getItem(11).setVisible(false);
            action_menu.getItem(12).setVisible(isSupportInfo());
        }
        @Override
        public void showAllActionMenu() {
            showCopyAndShareActionMenu();
        }

        @Override
        public void showCopyActionMenu() {
            showCopyAndShareActionMenu();
        }

        @Override
        public void showCopyAndRemoveActionMenu() {
            showCopyAndShareActionMenu();
        }

        @Override
        public PinnedHeaderListView getMessageHistoryListView() {
            return listView;
        }

        @Override
        public void showFileOptions(boolean isFileExists) { }

        @Override
        public void swipeToReply(DataInfo dataInfo) { }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if(id == R.id.menu_messagetoolbar_copy){
                adapter_msg.copySelectedMessage();
            }
            else if(id == R.id.menu_messagetoolbar_saveasnotes){
                makeNote(adapter_msg.getSelectedMessages());
            }
            else if(id == R.id.menu_messagetoolbar_share){
                if(adapter_msg.identifyMessageSelection() == MessageHistoryAdapter.MessageSelection.Message_Only)
                    shareTextMessage(adapter_msg.getSelectedMessages());
                else
                    shareFile(adapter_msg.getSelectedFiles());
            }
            else if(id == R.id.menu_messagetoolbar_copycaption){
                adapter_msg.copyMessage(((FileInfo) adapter_msg.getDataInfoIfOnlyOne()).fdescription);
            }
            else if(id == R.id.menu_messagetoolbar_createastask){
                makeTask(adapter_msg.getDataInfoIfOnlyOne().castToMessageInfo());
            }
            hideMessageActionMenu();
            return true;
        }

        @Override
        public void showAll() {

        }

        @Override
        public void showCopyOnly() {

        }

        @Override
        public void showCopyAndRemove() {
        }

        @Override
        public void showFileActionMenu(){
            boolean isFileExists = ((FileInfo)adapter_msg.getDataInfoIfOnlyOne()).isFdescriptionValid();
            action_menu.getItem(0).setVisible(false);
            action_menu.getItem(1).setVisible(false);
            action_menu.getItem(2).setVisible(false);
            action_menu.getItem(3).setVisible(false);
            action_menu.getItem(4).setVisible(false);
            action_menu.getItem(5).setVisible(true);
            action_menu.getItem(6).setVisible(false);
            action_menu.getItem(7).setVisible(false);
            action_menu.getItem(8).setVisible(isFileExists);
            action_menu.getItem(9).setVisible(false);
            action_menu.getItem(10).setVisible(false);
            action_menu.getItem(11).setVisible(false);
        }

//----------------------------------------- No Need --------------------------------------------
        @Override
        public void openChat(String jabberId) { }

        /**
         * Empty, so the tab never forces a scroll to the end.
         */
        @Override
        protected void setEnableForceSCrollToEnd(boolean enableForceScrollToEnd) {
        }

        @Override
        protected RelativeLayout getBottomInsetView() {
            // This layout has no bottom inset view, so null is returned.
            return null;
        }
    }
}
