/*
 * Lets the user remove members from an existing group, rename it through nameUpdated, or delete
 * it, and sends each change to the server. onCreate makes the selectedMemberId list. onCreateView
 * builds the bottom buttons first and then the member list that sits above them. onActivityCreated
 * hands selectedMemberId and the group's members to the adapter, and validate and AsyncEditGroup
 * later read that list to decide which members to drop. Both buttons check that the client is
 * authenticated before any server work. AsyncEditGroup and AsyncDeleteGroup run that work, ask for
 * the group list again on success, and finish the activity whatever the outcome.
 */
package privalia.outputmessenger;

import adapters.EditGroupMemberAdapter;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import chats.ChatType;

import database.messengermodel.MyGroup;

import java.util.ArrayList;

import panel.ParentLayout;

import com.privalia.srimaxutility.ActivityUtil;

import xmpp.MyGroupListener;

/** This fragment is used to edit the details of existing group.
 *
 */
public class Fragment_EditGroup extends Fragment_Group implements AdapterView.OnItemClickListener,View.OnClickListener {

    /** Holds reference to all the necessary resources required for this class. */
    private MyApplication application=null;

    /** Holds reference to the list of all view {@link android.view.View} in this fragment. */
    private ParentLayout parentLayout=null;

    /** Holds reference to the string resources, drawable resources colors. */
    private Resources resources=null;

    /** Holds reference to it's layout params. */
    private RelativeLayout.LayoutParams params=null;

    /** Holds reference to listview. */
    private ListView listView=null;

    /** Holds reference to adapter. This is used to display the members list. */
    private EditGroupMemberAdapter adapter=null;

    /** Holds jid of all selected participants to remove from the group. */
    private ArrayList<String> selectedMemberId=null;

    /** Button to remove selected participants from the group. */
    private AppCompatButton btn_removeusers=null;

    /** Button to delete this group. */
    private AppCompatButton btn_deletegrp=null;

    /** Holds id to all views in this fragment. */
    private final int
        ID_BOTTOMVIEW=R.id.id_2,
        ID_LISTVIEW=R.id.id_3;

    //Overridden methods.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity=getActivity();
        this.application=(MyApplication) this.activity.getApplication();
        this.resources=this.activity.getResources();
        // Created empty before any view exists, so the adapter and validate always get a non-null
        // list; while it stays empty, validate blocks removal.
        this.selectedMemberId=new ArrayList<String>();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.parentLayout=new ParentLayout(this.activity);
        // Built first so the bottom layout already carries ID_BOTTOMVIEW when the list's ABOVE
        // rule refers to it; it also uses this.params, which is replaced right after.
        this.initBottomView();

        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Without this rule the fill-parent list would cover the button block at the bottom.
        this.params.addRule(RelativeLayout.ABOVE,this.ID_BOTTOMVIEW);
        this.listView=new ListView(this.activity);
        this.listView.setLayoutParams(this.params);
        this.listView.setOnItemClickListener(this);
        // Both gradient stops use the same color, so the divider is a solid line one pixel high.
        GradientDrawable gradientDrawable=new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,new int[]{ContextCompat.getColor(this.activity, R.color.util_divider_color),ContextCompat.getColor(this.activity,R.color.util_divider_color)});
        this.listView.setDivider(gradientDrawable);
        this.listView.setDividerHeight(1);
        this.parentLayout.addView(this.listView);

        return this.parentLayout;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adapter=new EditGroupMemberAdapter(this.activity);
        this.adapter.setList_selected(this.selectedMemberId);
        // myGroup is inherited from Fragment_Group and must already be set when the activity is
        // created, or this dereference throws.
        this.adapter.setMembers(this.myGroup.getMemberList());
        this.listView.setAdapter(this.adapter);
        // A favorite group can't be deleted from this screen; btn_deletegrp is never null here
        // because onCreateView has already run.
        if(this.myGroup.favorite)
            this.btn_deletegrp.setVisibility(View.GONE);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Each row's tag must be the adapter's ViewHolder, or the cast throws; the holder performs
        // the toggle itself.
        EditGroupMemberAdapter.ViewHolder holder=(EditGroupMemberAdapter.ViewHolder) view.getTag();
        holder.processSelection();
    }
    @Override
    public void onClick(View view) {
        // Only the two buttons use this listener, so any click that is not the remove button is
        // handled as delete.
        if(this.btn_removeusers==view){
            // Removal starts only when the client is connected and validate passes; when it is
            // offline, the warning dialog closes the screen instead.
            if(this.application.client.isAuthenticated()){
                if(this.validate())
                    new AsyncEditGroup().execute();
            }
            else
                this.showWarningDialog();
        }
        else{
            if(this.application.client.isAuthenticated()){
                // The delete task starts only from the dialog's button listener, so nothing is
                // sent before the user answers.
                ActivityUtil.showConfirmationDialog(this.activity, this.resources.getString(R.string.delete_group), null, this.resources.getString(R.string.delete), this.resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) { new AsyncDeleteGroup().execute(); }
                });
            }
            else
                this.showWarningDialog();
        }
    }

    /** Validates inputs. Returns true if inputs are valid, false if invalid. */
    private boolean validate(){
        boolean state=true;
        // With nothing selected, a centered toast is shown and false is returned, so onClick
        // starts no edit task.
        if(this.selectedMemberId.size()==0){
            com.privalia.srimaxutility.ActivityUtil.showToastMessageAsCenter(this.activity,this.resources.getString(R.string.select_participant_to_remove));
            state=false;
        }
        return state;
    }

    /** This method must be invoked when user try to change group name. */
    protected void nameUpdated() { new AsyncEditGroup().execute(); }

    /** Shows that the server is not connected and finishes the activity when the dialog is closed. */
    private void showWarningDialog() {
        // Both OK and cancelling the dialog finish the activity, so the user can't stay on this
        // screen while offline.
        com.privalia.srimaxutility.ActivityUtil.showDialog(this.activity, this.resources.getString(R.string.not_connected_to_server), this.resources.getString(R.string.info), this.resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Fragment_EditGroup.this.activity.finish();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Fragment_EditGroup.this.activity.finish();
            }
        });
    }
    /** Sets new group name to this group. */
    @Override
    void setGroupName(String groupName) { this.group_name=groupName; }

    /** Returns the new group name. */
    @Override
    public String getGroupName() { return this.group_name; }
    /** Initialize the bottom layout in this fragment. */
    private void initBottomView(){
        // getDimension returns pixels as a float; the cast to short drops any fraction, so 5.5
        // becomes 5.
        short padding=(short) this.resources.getDimension(R.dimen.value_5);
        this.params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LinearLayout layout=new LinearLayout(this.activity);
        // The list view's ABOVE rule uses this id as its anchor.
        layout.setId(this.ID_BOTTOMVIEW);
        layout.setLayoutParams(this.params);
        layout.setPadding(padding,padding,padding,padding);
        layout.setOrientation(LinearLayout.VERTICAL);
        this.parentLayout.addView(layout);

        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.btn_removeusers=new AppCompatButton(this.activity);
        this.btn_removeusers.setLayoutParams(layoutParams);
        this.btn_removeusers.setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(this.btn_removeusers,ContextCompat.getColorStateList(this.getContext(),R.color.green));
        this.btn_removeusers.setOnClickListener(this);
        this.btn_removeusers.setText(this.resources.getString(R.string.remove_participant));
        layout.addView(this.btn_removeusers);

        layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The padding value is reused as a top margin to keep the two buttons apart.
        layoutParams.topMargin=padding;
        this.btn_deletegrp=new AppCompatButton(this.activity);
        this.btn_deletegrp.setLayoutParams(layoutParams);
        this.btn_deletegrp.setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(this.btn_deletegrp,ContextCompat.getColorStateList(this.getContext(),R.color.red));
        this.btn_deletegrp.setOnClickListener(this);
        this.btn_deletegrp.setText(this.resources.getString(R.string.delete_group_lbl));
        layout.addView(this.btn_deletegrp);
    }
    /**
     * Performs the following:
     * <ul>
     * <li>Sends the remaining members and the group name to the server</li>
     * <li>Requests the group list again on success</li>
     * </ul>
     */
    private class AsyncEditGroup extends AsyncTask<Void,Void,Boolean>{
        @Override
        protected void onPreExecute(){
            Fragment_EditGroup.this.showLoadingView();
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The loop runs over a new list filled from the group's members, not over the list the
            // group returns.
            ArrayList<MyGroup.MyGroupMember> members=new ArrayList<MyGroup.MyGroupMember>();
            members.addAll(Fragment_EditGroup.this.myGroup.getMemberList());
            MyGroup.MyGroupMember member;
            String singleChatUsers="",roomUsers="",temp;
            // For an empty group, size-1 is -1, so the body never runs and both strings stay
            // empty.
            for(short index=0,size=(short) members.size();index<=size-1;index++){
                member=members.get(index);
                temp=member.jabberid;
                // Single-chat members are matched by userid rather than jabberid, so
                // selectedMemberId has to hold the userid for them.
                if(member.chatType==ChatType.SINGLE_CHAT)
                    temp=member.convertToMyGroupUserMember().userid;
                // Only unselected members are kept, each kind in its own comma-joined string; kept
                // single-chat users a then b give "a,b".
                if(!Fragment_EditGroup.this.selectedMemberId.contains(temp))
                    switch (member.chatType){
                        case SINGLE_CHAT:
                            singleChatUsers=singleChatUsers.isEmpty()?singleChatUsers+temp:singleChatUsers+","+temp;
                            break;
                        case ROOM:
                            roomUsers=roomUsers.isEmpty()?roomUsers+temp:roomUsers+","+temp;
                            break;
                    }
            }
            // The server gets the members to keep, not the ones removed, plus the current
            // group_name, so the same call also carries a rename started from nameUpdated.
            boolean success=MyGroup.editGroup(Fragment_EditGroup.this.application.client.getConnection(),Fragment_EditGroup.this.myGroup.servergroupid,Fragment_EditGroup.this.group_name,Fragment_EditGroup.this.myGroup.favorite,singleChatUsers,roomUsers);
            // The group list is requested again on this background thread, and only after a
            // successful edit.
            if(success)
                MyGroupListener.request(Fragment_EditGroup.this.application,Fragment_EditGroup.this.application.client.getConnection());
            return success;
        }
        @Override
        protected void onPostExecute(Boolean value) {
            // The result is not read; the activity closes whether the edit succeeded or failed.
            Fragment_EditGroup.this.activity.finish();
        }
    }

    /** Performs the following:
     * <ul>
     * <li>Deletes this group on the server</li>
     * <li>Requests the group list again on success</li>
     * </ul>
     */
    private class AsyncDeleteGroup extends AsyncTask<Void,Void,Boolean>{
        @Override
        protected void onPreExecute() {
            Fragment_EditGroup.this.showLoadingView();
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The whole group object is passed here, unlike the edit, which sends only the server
            // group id.
            boolean status=MyGroup.deleteGroup(Fragment_EditGroup.this.application.client.getConnection(), Fragment_EditGroup.this.myGroup);
            if(status)
                MyGroupListener.request(Fragment_EditGroup.this.application,Fragment_EditGroup.this.application.client.getConnection());
            return null;
        }
        @Override
        protected void onPostExecute(Boolean value) {
            // Closes the screen whatever the delete returned.
            Fragment_EditGroup.this.activity.finish();
        }
    }
}
