package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.GroupCallback;

import chats.ChatType;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;

import database.messengermodel.MyGroup;

import general.LocaleHelper;

import java.util.ArrayList;

import xmpp.MyGroupListener;

/**
 * The user's own groups ("My" tab): a new group, adding participants to a group, or editing one
 * (rename, remove members, delete). New and add show Fragment_NewGroup, the participant picker,
 * which hands the picked user ids back through GroupCallback; the group is then saved on the
 * server (cmd 105; id 0 creates) and the group list is requested again. Edit shows
 * Fragment_EditGroup, which saves by itself; tapping the title renames the group.
 */
public class Activity_NewGroup extends BaseActivity implements GroupCallback
{
    public enum GroupOperation
    {
        NEW, EDIT, ADD_PARTICIPANT
    }

    private static final String KEY_GROUPID = "privalia.outputmessenger.servergroupid";
    private static final String KEY_OPERATION = "privalia.outputmessenger.groupoperation";

    private MyApplication application = null;
    private Resources resources = null;
    private Toolbar toolbar = null;
    private GroupOperation operation = null;
    private MyGroup myGroup = null;
    private Fragment_Group fragment_group = null;
    private EditText editText = null;

    /** A new group. */
    public static void start(Activity activity)
    {
        start(activity, -1, GroupOperation.NEW);
    }

    /** servergroupid names the group to edit or to add to; it is not used for a new group. */
    public static void start(Activity activity, int servergroupid, GroupOperation operation)
    {
        Intent intent = new Intent(activity, Activity_NewGroup.class);
        intent.putExtra(KEY_GROUPID, servergroupid);
        intent.putExtra(KEY_OPERATION, operation.ordinal());
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplication();
        resources = getResources();
        operation = GroupOperation.values()[getIntent().getIntExtra(KEY_OPERATION, GroupOperation.NEW.ordinal())];
        if(operation != GroupOperation.NEW)
        {
            myGroup = MyGroup.getMyGroup(getIntent().getIntExtra(KEY_GROUPID, -1));
            // The group list was reloaded and this group is gone.
            if(myGroup == null)
            {
                finish();
                return;
            }
        }

        setContentView(R.layout.layout_activity);
        toolbar = (Toolbar) findViewById(R.id.layout_activity_toolbar);
        ViewGroup rootView = (ViewGroup) findViewById(R.id.layout_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment_group = (Fragment_Group) fragmentManager.findFragmentByTag("OUM_MYGROUP");
        if(fragment_group == null)
        {
            fragment_group = operation == GroupOperation.EDIT ? new Fragment_EditGroup() : new Fragment_NewGroup();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_activity_framelayout, fragment_group, "OUM_MYGROUP");
            fragmentTransaction.commit();
        }
        // Plain fields of the fragment, so a restored fragment gets them again too.
        fragment_group.setRootView(rootView);
        if(myGroup != null)
            fragment_group.setMyGroup(myGroup);

        if(operation == GroupOperation.EDIT)
        {
            toolbar.setTitle(myGroup.customgroupname);
            toolbar.setSubtitle(resources.getString(R.string.edit_group));
            toolbar.setOnClickListener(v -> showInput(fragment_group.getGroupName()));
        }
        else
        {
            initSearch((Fragment_NewGroup) fragment_group);
            if(operation == GroupOperation.ADD_PARTICIPANT)
            {
                toolbar.setTitle(myGroup.customgroupname);
                toolbar.setSubtitle(resources.getString(R.string.add_participant));
            }
            else
            {
                toolbar.setSubtitle(resources.getString(R.string.add_participants));
                updateToolbarTitle(fragment_group.getGroupName());
                toolbar.setOnClickListener(v -> showInput(fragment_group.getGroupName()));
                // A new group needs a name first.
                if(savedInstanceState == null)
                    showInput("");
            }
        }
    }

    private void initSearch(final Fragment_NewGroup fragment_newGroup)
    {
        toolbar.inflateMenu(R.menu.menu_oum_newgroup);
        SearchView searchView = (SearchView) toolbar.getMenu().getItem(0).getActionView();
        searchView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        searchView.setQueryHint(resources.getString(R.string.search_user));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                fragment_newGroup.searchUser(newText);
                return true;
            }
        });
        fragment_newGroup.searchView = searchView;
    }

    private void updateToolbarTitle(String text)
    {
        toolbar.setTitle(text.isEmpty() ? resources.getString(R.string.enter_the_name) : text);
    }

    /**
     * Asks for the group name. A new group without a name cannot be made, so cancelling then
     * closes the screen. An edited name is saved at once.
     */
    private void showInput(String groupName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(application.getMyDialogTheme(this));
        builder.setTitle(resources.getString(operation == GroupOperation.EDIT ? R.string.edit_group : R.string.new_group));
        builder.setPositiveButton(resources.getString(R.string.ok), (dialog, which) -> {
            String name = editText.getText().toString().trim();
            if(name.length() > Activity_NewChatRoom.MAX_CHARS)
            {
                ActivityUtil.showDialog(this, resources.getString(R.string.character_30_only_allowed), resources.getString(R.string.info), resources.getString(R.string.ok), null, null);
                return;
            }
            if(name.isEmpty() || name.equals(fragment_group.getGroupName()))
                return;
            updateToolbarTitle(name);
            fragment_group.setGroupName(name);
            if(operation == GroupOperation.EDIT)
                ((Fragment_EditGroup) fragment_group).nameUpdated();
        });
        builder.setOnCancelListener(dialog -> {
            if(operation == GroupOperation.NEW && fragment_group.getGroupName().isEmpty())
                finish();
        });
        short value5 = (short) resources.getDimension(R.dimen.value_5);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setPadding(value5, value5, value5, value5);
        editText = new EditText(this);
        editText.setHint(resources.getString(R.string.enter_the_name));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setText(groupName);
        frameLayout.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(frameLayout);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /** The picker's accept button: participants are user ids. */
    @Override
    public void newGroup(ArrayList<String> participants)
    {
        if(!application.client.isAuthenticated())
        {
            showMessageAndFinish(resources.getString(R.string.not_connected_to_server));
            return;
        }
        if(operation == GroupOperation.NEW && fragment_group.getGroupName().isEmpty())
        {
            ActivityUtil.showToast(this, resources.getString(R.string.group_name_empty));
            return;
        }
        if(participants.isEmpty())
        {
            ActivityUtil.showToast(this, resources.getString(R.string.minimum_one_participant_required));
            return;
        }
        fragment_group.showLoadingView();
        new AsyncSaveGroup(new ArrayList<>(participants)).execute();
    }

    private void showMessageAndFinish(String message)
    {
        DialogInterface.OnClickListener close = (dialog, which) -> finish();
        DialogInterface.OnCancelListener cancel = dialog -> finish();
        ActivityUtil.showDialog(this, message, resources.getString(R.string.info), resources.getString(R.string.ok), close, cancel);
    }

    /**
     * Saves the group with its members: a new group under id 0, or the existing group with the
     * picked users added to the users and rooms it already has.
     */
    private class AsyncSaveGroup extends AsyncTask<Void, Void, Boolean>
    {
        private final ArrayList<String> participants;

        AsyncSaveGroup(ArrayList<String> participants)
        {
            this.participants = participants;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            ArrayList<String> users = new ArrayList<>();
            ArrayList<String> rooms = new ArrayList<>();
            int servergroupid = 0;
            String name = fragment_group.getGroupName();
            boolean favorite = false;
            if(myGroup != null)
            {
                servergroupid = myGroup.servergroupid;
                name = myGroup.customgroupname;
                favorite = myGroup.favorite;
                for(MyGroup.MyGroupMember member : myGroup.getMemberList())
                {
                    if(member.chatType == ChatType.SINGLE_CHAT)
                        users.add(member.convertToMyGroupUserMember().userid);
                    else if(member.chatType == ChatType.ROOM)
                        rooms.add(member.jabberid);
                }
            }
            for(String userid : participants)
            {
                if(!users.contains(userid))
                    users.add(userid);
            }
            boolean success = MyGroup.editGroup(application.client.getConnection(), servergroupid, name, favorite, String.join(",", users), String.join(",", rooms));
            if(success)
                MyGroupListener.request(application, application.client.getConnection());
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if(success)
                finish();
            else
                showMessageAndFinish(resources.getString(R.string.something_happened_please_try_again));
        }
    }
}
