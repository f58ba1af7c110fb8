/*
 * Shows the members of one group chat in a padded layout, built in code, with a count label above
 * a list. onActivityCreated resolves the chat from the intent's chat id, trying the application's
 * chats, then its rooms, then a temporary group chat it holds. fillData then puts the member count
 * in the label and the members in the adapter. Tapping a row does nothing.
 */
package privalia.outputmessenger;

import adapters.GroupUsersAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chats.Chat;
import chats.GroupChat;

import panel.ParentLayout;

/**
 * Lists the members of the group chat named by the intent extra "privalia.outputmessenger.chatid".
 * The member count is shown above the list.
 */
public class Fragment_Participants extends Fragment
		implements AdapterView.OnItemClickListener  {
	private ParentLayout parentLayout = null;
	private Resources res = null;
	private Activity activity;
	private short value_10;
	private GroupChat grpchat = null;
	private MyApplication myApplication = null;
	private RelativeLayout.LayoutParams params = null;
	private TextView txtview_count = null;
	private ListView listview = null;
	private GroupUsersAdapter adapter_groupusers = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		myApplication = (MyApplication) activity.getApplication();
		res = getResources();
		// Truncated to whole pixels and reused as padding, margin and list spacing.
		value_10 = (short) res.getDimension(R.dimen.value_10);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentLayout = new ParentLayout(activity);
		parentLayout.setPadding(value_10, value_10, value_10, value_10);
		initializeLabel();
		initializeListView(inflater);
		return parentLayout;
	}
	
	private void initializeLabel()
    {
        params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The start margin and the left margin are both set to the same value.
        params.setMarginStart(value_10);
        params.leftMargin = value_10;
        txtview_count = new TextView(activity);
        txtview_count.setId(R.id.id_2);
        txtview_count.setLayoutParams(params);
        txtview_count.setTextColor(Color.BLACK);
        // This later call wins, so the label uses colorPrimary rather than black.
        txtview_count.setTextColor(ContextCompat.getColor(activity,R.color.colorPrimary));
        txtview_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        parentLayout.addView(txtview_count);
    }

    private void initializeListView(LayoutInflater inflater) {
        params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the list under the count label, which has id id_2.
        params.addRule(RelativeLayout.BELOW, R.id.id_2);
        params.topMargin = value_10;
        listview = (ListView) inflater.inflate(R.layout.listview,null);
        listview.setLayoutParams(params);
        listview.setOnItemClickListener(this);
        // Both gradient stops use the same colour, so the divider is a solid line one pixel high.
        int color[] = new int[2];
        color[0] = Color.parseColor("#e0e0e0");
        color[1] = Color.parseColor("#e0e0e0");
        GradientDrawable gradientDrawable = new GradientDrawable
                (GradientDrawable.Orientation.RIGHT_LEFT, color);
        listview.setDivider(gradientDrawable);
        listview.setDividerHeight(1);
        adapter_groupusers = new GroupUsersAdapter(activity);
        listview.setAdapter(adapter_groupusers);
        parentLayout.addView(listview);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Intent extra = activity.getIntent();
		String frienduserid = extra.getStringExtra("privalia.outputmessenger.chatid");
		if (frienduserid != null) {
			Chat chat = myApplication.getChat(frienduserid);
			if (chat != null) {
				// Any chat found here is cast to GroupChat, and a chat of any other type throws
				// ClassCastException.
				grpchat = (GroupChat) chat;
			} else {
				grpchat = myApplication.getRoom(frienduserid);
			}
			if (grpchat == null) {
				grpchat = (GroupChat) myApplication.getTempGChat();
				// The temporary chat is taken only once: it is cleared right after being read, so
				// a second lookup falls through to null.
				myApplication.setTempGChat(null);
			}
		}
		// fillData dereferences grpchat, so it is called only when one of the lookups above has
		// produced a group chat.
		if (grpchat != null) {
			fillData();
		}
	}

    private void fillData(){
        // For example, a group of 5 users shows "5 " followed by the participants string.
        txtview_count.setText((int) grpchat.getGroupUserCount()+" "
                +res.getString(R.string.participants));
        adapter_groupusers.setItems(grpchat.getUsersCollection());
        adapter_groupusers.notifyDataSetChanged();
    }

	/**
	 * Left empty, so tapping a member has no effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

	}
}
