/*
 * Builds the screen for choosing the members of a new or existing group: a horizontal strip of
 * chosen people sits above a list of all users, with an accept button floating over both. Users
 * load off the main thread once the host activity exists, and the list adapter marks people who
 * already belong to the group or room. Adding or removing a person goes through one listener
 * shared by both adapters. That listener updates the parallel id and name lists, animates the
 * strip open or shut, and keeps both views in step. The accept button hands the chosen ids to the
 * activity through GroupCallback.
 */
package privalia.outputmessenger;

import adapters.ParticipantAdapter;
import adapters.SelectedParticipantAdapter;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.GroupCallback;

import chats.GroupChat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import java.util.ArrayList;

import panel.ParentLayout;

public class Fragment_NewGroup extends Fragment_Group implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Used to reach the database adapter and open group rooms by jabber id.
	 */
	private MyApplication application;
	private short value_5;
	private final int ID_RECYCLERVIEW = R.id.id_2;

	private ParentLayout parentLayout = null;
	private Resources resources = null;
	private RelativeLayout.LayoutParams params = null;
	protected SearchView searchView = null;

	private Handler handler = null;
	private GroupCallback groupCallback = null;
	
	private RecyclerView recyclerView = null;
	private SelectedParticipantAdapter selectedParticipantAdapter = null;
	
	private ListView listView = null;
	private ParticipantAdapter participantAdapter = null;
	
	/**
	 * Parallel to selectedUserName: index i in both lists describes the same person, so every add
	 * and remove touches both at the same index.
	 */
	private ArrayList<String> selectedUser = new ArrayList<String>();
	private ArrayList<String> selectedUserName = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		resources = getResources();
		application = (MyApplication) activity.getApplication();
		
		handler = new Handler();
		// The host activity must implement GroupCallback, or this cast throws ClassCastException
		// when the fragment is created.
		groupCallback = (GroupCallback) activity;
		
		value_5 = (short) resources.getDimension(R.dimen.value_5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		parentLayout = new ParentLayout(activity);
		parentLayout.setPadding(value_5, value_5, value_5, value_5);
		
		// The recycler is added before the list because the list is laid out BELOW
		// ID_RECYCLERVIEW. The button comes last so it draws on top.
		initializeRecyclerView();
		initializeList();

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// With r_to_l true the button sits at the bottom left, otherwise at the bottom right; both
		// cases use the same value_15 margin.
		if (resources.getBoolean(R.bool.r_to_l)) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = (short) resources.getDimension(R.dimen.value_15);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = (short) resources.getDimension(R.dimen.value_15);
		}
		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = (short) resources.getDimension(R.dimen.value_15);
		
		FloatingActionButton mbutton = new FloatingActionButton(activity);
		mbutton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.fabbutton)));
		mbutton.setImageResource(R.drawable.icon_accept);
		mbutton.setOnClickListener(this);
		parentLayout.addView(mbutton, params);
		
		return parentLayout;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so selectedParticipantAdapter and listView already exist when
		// onPostExecute uses them.
		new AsyncLoadUsers().execute();
	}

	private class AsyncLoadUsers extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... arg0) {
			DataBaseAdapter dba = application.getDataBaseAdapter();
			return dba.getAllUsers(null, "name");
		}

		@Override
		protected void onPostExecute(Cursor result) {

			// The strip adapter receives the same list objects that the listener later changes,
			// which is why the listener only sends insert and remove notices.
			selectedParticipantAdapter.setParticipants(selectedUser,selectedUserName);
			
			participantAdapter = new ParticipantAdapter(activity, result);
			participantAdapter.setSelectedUser(selectedUser);
			
			// Existing members come from myGroup when it is set. Otherwise they come from the room
			// named by the jabberid intent extra. If neither is present, no users are marked as
			// existing.
			if(myGroup != null){
				participantAdapter.setExisting_userids(myGroup.getUserMemberIds());
			}else{
				String jabberid = activity.getIntent().getStringExtra("privalia.outputmessenger.jabberid");
				if(jabberid != null){
					GroupChat room = application.getRoom(jabberid);
					participantAdapter.setExisting_userids(room.getAllUserAsList());
				}
			}
			
			participantAdapter.setMyParticipantListener(myGroupParticipantListener);
			
			listView.setAdapter(participantAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each row view must carry its ParticipantAdapter.ViewHolder as its tag; the holder
		// decides what a tap does.
		ParticipantAdapter.ViewHolder holder = (ParticipantAdapter.ViewHolder) view.getTag();
		holder.processUserSelection();
	}

	@Override
	public void onClick(View view) {
		ActivityUtil.hideKeyboard(activity);
		groupCallback.newGroup(selectedUser);
	}

	private boolean validate() {
		if (group_name.isEmpty() == true && myGroup == null) {
			ActivityUtil.showToast(activity,resources.getString(R.string.group_name_empty));
			return false;
		} else if (selectedUser.size() == 0) {
			ActivityUtil.showToast(activity,resources.getString(R.string.minimum_one_participant_required));
			return false;
		} else {
			return true;
		}

	}

	protected void searchUser(String query) {
		participantAdapter.setSearchText(query);
		// runQueryOnBackgroundThread is called directly here, so the query runs on the calling
		// thread before changeCursor swaps in the result.
		Cursor cursor = participantAdapter.runQueryOnBackgroundThread(query);
		participantAdapter.changeCursor(cursor);
	}

	private void recyclerViewHeightAnimation(int oldheight,int newheight){
		 // Changes the height from oldheight to newheight over 300 ms. Each frame writes the
		 // height into the layout params and calls requestLayout, which also moves the list below.
		 ValueAnimator recyclerviewValueAnimator = ValueAnimator.ofInt(oldheight, newheight).setDuration(300);

		        recyclerviewValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		            @Override
		            public void onAnimationUpdate(ValueAnimator valueAnimator) {
		                Integer value = (Integer) valueAnimator.getAnimatedValue();
		                recyclerView.getLayoutParams().height = value.intValue();
		                recyclerView.requestLayout();
		            }
		        });
		        
		        AnimatorSet animatorSet = new AnimatorSet();
		        animatorSet.play(recyclerviewValueAnimator);
		        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		        animatorSet.start();
	}
	
	@Override
	protected void setGroupName(String title) {
		group_name = title;
	}
	
	@Override
	protected String getGroupName() {
		return group_name;
	}
	
	private void initializeRecyclerView(){
		recyclerView = new RecyclerView(activity);
		recyclerView.setId(ID_RECYCLERVIEW);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false));
		selectedParticipantAdapter = new SelectedParticipantAdapter(activity);
		selectedParticipantAdapter.setParticipantListener(myGroupParticipantListener);
		recyclerView.setAdapter(selectedParticipantAdapter);
		// Width -1 means MATCH_PARENT and height 0 keeps the strip collapsed until the first
		// participant is added.
		parentLayout.addView(recyclerView,-1,0);
	}
	
	private void initializeList(){
		params = new RelativeLayout.LayoutParams(-1,-1);
		// The list fills the space below the strip, so it shrinks as the strip grows to value_80.
		params.addRule(RelativeLayout.BELOW,ID_RECYCLERVIEW);

		listView = new ListView(activity);
		listView.setLayoutParams(params);
		
		// Both gradient stops use the same color, so the 1 px divider is a flat line.
		int[] colors = {ContextCompat.getColor(activity, R.color.util_divider_color), ContextCompat.getColor(activity, R.color.util_divider_color)};
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		listView.setDivider(gradientDrawable);
		listView.setDividerHeight(1);
		
		listView.setOnItemClickListener(this);
		parentLayout.addView(listView);
	}
	
	public interface MyGroupParticipantListener{
		public void participantAdded(String userid,String username);
		public void participantRemoved(String userid);
	}
	
	private MyGroupParticipantListener myGroupParticipantListener = new MyGroupParticipantListener() {
		
		@Override
		public void participantAdded(String userid, String username) {
			// The first pick opens the strip from 0 to value_80 instead of sending an insert
			// notice. Later picks notify and scroll to the new last index; for example, a second
			// pick makes the size 2, so position 1 is inserted.
			if(selectedUser.size() == 0){
				selectedUser.add(userid);
				selectedUserName.add(username);
				recyclerViewHeightAnimation(0,(int) resources.getDimension(R.dimen.value_80));
			}else{
				selectedUser.add(userid);
				selectedUserName.add(username);
				int position = selectedUser.size() - 1;
				selectedParticipantAdapter.setLastAddedPosition(position);
				selectedParticipantAdapter.notifyItemInserted(position);
				recyclerView.getLayoutManager().scrollToPosition(position);
			}
			
			// After each pick, an open search is cleared so the full user list shows again.
			if(searchView.isIconified() == false)
				searchView.setQuery("", false);
			
		}

		@Override
		public void participantRemoved(String userid) {
			// The index found for the id is used on both parallel lists and on the strip's remove
			// notice.
			int index = selectedUser.indexOf(userid);
			selectedUser.remove(index);
			selectedUserName.remove(index);
			selectedParticipantAdapter.notifyItemRemoved(index);
			
			// Removing the last person collapses the strip back to 0. Otherwise the user list is
			// redrawn against the smaller selection.
			if(selectedUser.size() == 0)
				recyclerViewHeightAnimation((int) resources.getDimension(R.dimen.value_80),0);
			else
				participantAdapter.notifyDataSetChanged();
			
		}
	};
}
