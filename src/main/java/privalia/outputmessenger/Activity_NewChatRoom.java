/*
 * Drives a screen that either creates a new chat room or adds people to an existing one, depending
 * on whether the launching intent carries a room jabberid. onCreate wires a toolbar search box
 * into Fragment_NewGroup, which is also held as fragment_group and stores the room name. In create
 * mode a dialog asks for that name before anything else. The selected user ids arrive through
 * newGroup, the GroupCallback entry point, which checks the connection and validates the input. It
 * then runs a background task that either creates the room through RoomHandler or saves the
 * members into the existing GroupChat, covering the screen with a loading overlay until the result
 * closes the activity.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.GroupCallback;

import chats.GroupChat;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.LoadingTransparentAlertView;

import database.DataBaseAdapter;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

import xmpp.rooms.RoomHandler;

public class Activity_NewChatRoom extends BaseActivity implements GroupCallback
{
    /**
     * Longest room name accepted after trimming; a 31-character name is refused with an info
     * dialog, and the toolbar title and stored group name stay as they were.
     */
    protected final static short MAX_CHARS=30;
    private MyApplication application=null;
    private Resources resources=null;
    private Fragment_NewGroup fragment_newGroup =null;
    private Toolbar toolbar=null;
    private MenuItem searchItem=null;
    private EditText editText=null;
    private ViewGroup rootView=null;
    /**
     * Null selects create mode; a value selects add-participants mode for that room, and both
     * modes branch on it in onCreate and newGroup.
     */
    private String jabberid=null;
    /**
     * Refers to the same object as fragment_newGroup once onCreate has run, and is the single
     * place the current room name is read from and written to.
     */
    private Fragment_Group fragment_group=null;
    public static void start(Activity activity)
    {
        activity.startActivity(new Intent(activity,Activity_NewChatRoom.class));
    }
    /**
     * The extra key must match the one read back in onCreate, or the activity opens in create
     * mode.
     */
    public static void start(Activity activity,String jabberid)
    {
        Intent intent=new Intent(activity,Activity_NewChatRoom.class);
        intent.putExtra("privalia.outputmessenger.jabberid",jabberid);
        activity.startActivity(intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resources=getResources();
        application=((MyApplication)getApplication());
        jabberid=getIntent().getStringExtra("privalia.outputmessenger.jabberid");
        setContentView(R.layout.layout_activity);
        // The toolbar height comes from a dimension resource, cast to short before it is used as a
        // pixel size.
        RelativeLayout.LayoutParams layoutParams_toolbar=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(short)getResources().getDimension(R.dimen.value_70));
        toolbar=(Toolbar)findViewById(R.id.layout_activity_toolbar);
        toolbar.setLayoutParams(layoutParams_toolbar);
        toolbar.inflateMenu(R.menu.menu_oum_newgroup);
        rootView=findViewById(R.id.layout_activity);
        // Relies on the search action being the first item of the inflated menu.
        searchItem=toolbar.getMenu().getItem(0);
        SearchView searchView=(SearchView)searchItem.getActionView();
        searchView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        searchView.setQueryHint(resources.getString(R.string.search_user));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query) {return false;}
            @Override
            public boolean onQueryTextChange(String newText)
            {
              // Every keystroke is forwarded so the fragment can filter its user list; returning
              // false from submit leaves submission to SearchView's default handling.
              fragment_newGroup.searchUser(newText);
              return true;
            }
        });
        FragmentManager fragmentManager=getSupportFragmentManager();
        // Looking the fragment up by tag reuses the instance the FragmentManager restores after
        // recreation; the search view and root view are passed only to a freshly created fragment.
        fragment_newGroup=(Fragment_NewGroup)fragmentManager.findFragmentByTag("OUM_NEWGROUP");
        if(fragment_newGroup ==null)
        {
            fragment_newGroup =new Fragment_NewGroup();
            fragment_newGroup.searchView=searchView;
            fragment_newGroup.setRootView(findViewById(R.id.layout_activity));
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout_activity_framelayout, fragment_newGroup,"OUM_NEWGROUP");
            fragmentTransaction.commit();
        }
        fragment_group= fragment_newGroup;
        if(jabberid !=null)
        {
            // In add mode the room's existing name is stored as the group name, so validate passes
            // without asking the user for one.
            GroupChat room=application.getRoom(jabberid);
            toolbar.setTitle(room.getName());
            toolbar.setSubtitle(resources.getString(R.string.add_room_participants));
            fragment_group.setGroupName(room.getName());
        }
        else
        {
            // In create mode the name prompt opens at once with an empty field, and tapping the
            // toolbar reopens it prefilled with the current name.
            showInput("");
            toolbar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showInput(fragment_group.getGroupName());
                }
            });
            toolbar.setSubtitle(resources.getString(R.string.add_room_participants));
        }
    }

    /**
     * An empty name shows the "enter the name" hint as the title, so the toolbar is never left
     * blank.
     */
    private void updateToolbarTitle(String text)
    {
        if(text.isEmpty())
            toolbar.setTitle(resources.getString(R.string.enter_the_name));
        else
            toolbar.setTitle(text);
    }
    /**
     * Each call builds a new dialog and replaces the editText field, so the OK handler always
     * reads the field of the dialog just shown.
     */
    private void showInput(final String roomName)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(application.getMyDialogTheme(this));
        builder.setTitle(resources.getString(R.string.room_name));
        builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The local variable shadows the parameter and is trimmed, so "  Team  " is
                // checked and stored as "Team" (4 characters).
                String roomName=editText.getText().toString().trim();
                if(roomName.length()>Activity_NewChatRoom.MAX_CHARS)
                {
                        ActivityUtil.showDialog(Activity_NewChatRoom.this,resources.getString(R.string.character_30_only_allowed),resources.getString(R.string.info),resources.getString(R.string.ok),null,null);
                        return;
                }
                // An empty entry is accepted here: the title falls back to the hint and the stored
                // name becomes empty, which validate rejects later.
                updateToolbarTitle(roomName);
                fragment_group.setGroupName(roomName);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling with the back key closes the activity only while no name has been
                // stored, so dismissing the first prompt in create mode leaves the screen.
                if(fragment_group.getGroupName().isEmpty())
                    finish();
            }
        });
        short value5=(short)resources.getDimension(R.dimen.value_5);
        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout frameLayout=new FrameLayout(this);
        frameLayout.setPadding(value5,value5,value5,value5);
        editText=new EditText(this);
        editText.setHint(resources.getString(R.string.enter_the_name));
        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setText(roomName);
        frameLayout.addView(editText,layoutParams);
        builder.setView(frameLayout);
        AlertDialog alertDialog=builder.create();
        // Taps outside the dialog are ignored, so only the back key reaches the cancel listener
        // above.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    /**
     * The overlay is added on top of the root layout and is not removed here; every outcome of
     * both tasks finishes the activity or shows a dialog that does.
     */
    private void showLoadingView()
    {
        LoadingTransparentAlertView loadingAlert = new LoadingTransparentAlertView(this);
        rootView.addView(loadingAlert, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    @Override
    public void newGroup(ArrayList<String> participants)
    {
        // Connection is checked before validation; when not authenticated, both dismissing and
        // cancelling the info dialog finish the activity.
        if(application.client.isAuthenticated())
        {
            if(validate(participants.size()))
            {
                // Without a room jabberid a new room is created, otherwise participants are added to it
                if (jabberid==null)
                    new AsyncNewRoom().execute(participants);
                else
                    new AsyncNewParticipant().execute(participants);
            }
        }
        else
            ActivityUtil.showDialog(this, resources.getString(R.string.not_connected_to_server), resources.getString(R.string.info), resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    finish();
                }
            });
    }
    /**
     * The name is checked before the count, so an empty name with zero participants shows only the
     * empty-name toast.
     */
    private boolean validate(int participants)
    {
        if(fragment_group.getGroupName().isEmpty())
        {
            ActivityUtil.showToast(Activity_NewChatRoom.this,resources.getString(R.string.room_name_is_empty));
            return false;
        }
        if(participants==0)
        {
            ActivityUtil.showToast(Activity_NewChatRoom.this,resources.getString(R.string.minimum_one_participant_required));
            return false;
        }
        return true;
    }
    /**
     * Creates a room named after fragment_group with the current user as owner and the selected
     * users as members, reporting success as a Boolean.
     */
    private class AsyncNewRoom extends AsyncTask<ArrayList<String>,Void,Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            showLoadingView();
        }
        @Override
        protected Boolean doInBackground(ArrayList<String>... params)
        {
            DataBaseAdapter dataBaseAdapter =application.getDataBaseAdapter();
            ArrayList<String> selectedUsers=new ArrayList<>();
            // Each selected user id is looked up for its jabberid and stripped to the bare address
            // with Smack's parseBareAddress, for example "user@host/res" becomes "user@host".
            for(String userid:params[0])
               selectedUsers.add(StringUtils.parseBareAddress(dataBaseAdapter.getJabberid(userid)));
            RoomHandler roomHandler=new RoomHandler(application,application.client.getConnection());
            // A fresh room id is generated and checked against the chosen name; if the check fails
            // the task returns false and the generic error dialog appears.
            String roomid=roomHandler.newRoomId();
            if(roomHandler.isRoomAvailable(roomid,fragment_group.getGroupName()))
                return roomHandler.createRoom(roomid,fragment_group.getGroupName(),StringUtils.parseBareAddress(application.client.getUser()),selectedUsers);
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            // On success an info dialog says the room will appear under the rooms tab; either
            // dismissing or cancelling it finishes the activity, just like the failure dialog.
            if(result==Boolean.TRUE)
            {
                ActivityUtil.showDialog(Activity_NewChatRoom.this,resources.getString(R.string.new_chat_room_will_be_displayed_under_rooms_tab),resources.getString(R.string.info),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                });
            }
            else
                ActivityUtil.showDialog(Activity_NewChatRoom.this,resources.getString(R.string.something_happened_please_try_again),resources.getString(R.string.info),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                finish();
                            }
                        });
        }
    }
    /**
     * Adds the selected users to the room named by jabberid by resolving their jabberids in one
     * database query and saving them on the GroupChat.
     */
    private class AsyncNewParticipant extends AsyncTask<ArrayList<String>,Void,Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            showLoadingView();
        }
        @Override
        protected Boolean doInBackground(ArrayList<String>... params)
        {
            DataBaseAdapter dataBaseAdapter =application.getDataBaseAdapter();
            ArrayList<String> selectedUsers=new ArrayList<>();
            ArrayList<String> listOfParticipants=params[0];
            String[] values=listOfParticipants.toArray(new String[listOfParticipants.size()]);
            // One placeholder per id is generated and the ids are passed as selection arguments,
            // so three ids give an IN clause with three bound values.
            String selection = "userid in (" + dataBaseAdapter.makePlaceHolder((short)values.length) + ")";
            Cursor cursor=dataBaseAdapter.getUsers(new String[]{"jabberid"}, selection, values);
            // An empty cursor adds no one, and saveMember is then called with an empty list.
            if(cursor.moveToFirst())
            {
                do {
                    selectedUsers.add(StringUtils.parseBareAddress(cursor.getString(0)));
                }while (cursor.moveToNext());
            }
            // The cursor is closed before the room call so it is released whatever saveMember
            // returns.
            cursor.close();
            GroupChat room=application.getRoom(jabberid);
            return room.saveMember(selectedUsers);
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result==Boolean.TRUE)
            {
                GroupChat room = application.getRoom(jabberid);
                // On success a centred toast names the room and the activity closes without
                // waiting for any user action.
                ActivityUtil.showToastMessageAsCenter(Activity_NewChatRoom.this, "New participants added to " + room.getName());
                finish();
            }
            else
                ActivityUtil.showDialog(Activity_NewChatRoom.this,resources.getString(R.string.something_happened_please_try_again),resources.getString(R.string.info),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                finish();
                            }
                        });
        }
    }
}
