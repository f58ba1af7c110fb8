/*
 * Shows one stored mail as a list of its sender name, date, subject and message, loaded from the
 * database adapter on a background task. fillData starts QueryMailInfo for a new id. That task's
 * result fills the shared items list, clears the sender's notification and, for an unread mail,
 * starts UpdateMail. A navigation bar icon opens a popup: Copy puts the message text on the
 * clipboard, and Delete runs DeleteMail and closes the host. Both write tasks broadcast
 * RefreshMail so that mail lists can re-query. onActivityCreated relies on the list view that
 * onCreateView builds, so that order is required.
 */
package privalia.outputmessenger;

import adapters.MailviewAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import panel.IconView;
import panel.Navigationbar;
import com.privalia.srimaxutility.popup.Popup.OnPopupListClickListener;
import panel.ParentLayout;
import com.privalia.srimaxutility.popup.Popup;
import com.privalia.srimaxutility.popup.PopupListView;

public class Fragment_MailView extends Fragment implements View.OnClickListener, OnPopupListClickListener{
	
	private MyApplication app  = null;
	private Resources resources = null;

	private Activity activity = null ;
	private ActivityListener activitylistener = null ;
	
	private DataBaseAdapter dbAdapter = null ;

	private ParentLayout parentlayout = null ;
	private RelativeLayout.LayoutParams params = null ;
	private Intent intent = null;
	
	private QueryMailInfo querymailinfo = null ;
	private DeleteMail mail = null;
	
	private ViewSwitcher switcher = null ;
	private Toast toast = null ;
	
	//Nav bar
		private Navigationbar navbar = null ;
		private final short ID_NAVBAR = 0 + 1  ;
		private final short ID_NAVBAR_OTHERS = ID_NAVBAR + 1;
		private IconView iconview_others = null ;
	private final short ID_LISTVIEW = 2;
	
	/**
	 * Id of the mail on screen, read by QueryMailInfo when it runs. It starts at 0, so fillData(0)
	 * on a fresh fragment loads nothing.
	 */
	private long mail_id  = 0 ;
	private ListView listview = null ;
	private MailviewAdapter adapter = null;
	/**
	 * Once a query succeeds this holds name, date, subject and message at indices 0 to 3. The Copy
	 * action relies on index 3 being the message.
	 */
	private ArrayList<String> items = null ;
	
	private PopupListView popupview = null ;
	/**
	 * Insertion order fixes the popup positions, so Copy is 0 and Delete is 1, matching the cases
	 * in onPopupItemClick.
	 */
	private LinkedHashMap<String, Integer> popupitems = null ;
	private final String DELETE = "Delete";
	private final String COPY = "Copy";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The cast throws ClassCastException if the host does not implement ActivityListener;
		// Delete later calls its close().
		this.activitylistener = (ActivityListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (MyApplication)activity.getApplication();
		this.resources = activity.getResources();
		this.dbAdapter = app.getDataBaseAdapter();
		// Built once with no text and reused; the text is set before each show.
		this.toast = Toast.makeText(activity , null , Toast.LENGTH_SHORT) ;
		this.intent = activity.getIntent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.parentlayout = new ParentLayout(activity);

		// The bar is built first because it reassigns the shared params field; the list's params
		// are created afterwards so they are not overwritten.
		initnavigationbar();
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW , this.ID_NAVBAR);
		
		// On tablets the list sits in a ViewSwitcher: child 0 is the list and child 1 is a
		// placeholder shown when no mail is open. The switcher starts on child 0.
		if(app.isTablet){
			this.switcher = new ViewSwitcher(activity);
			this.switcher.setLayoutParams(params);
			initListView(inflater);
			this.switcher.addView(this.listview , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			TextView textview = new TextView(activity);
			textview.setText("Click mail on Inbox");
			textview.setGravity(Gravity.CENTER);
			textview.setTextColor(activity.getResources().getColor(R.color.cray));
			this.switcher.addView(textview , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			this.parentlayout.addView(this.switcher);
		}else{
			initListView(inflater);
			this.parentlayout.addView(this.listview , params);			
		}
		
		initpopuplist();
		
		return this.parentlayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The items list and adapter must exist before fillData, which clears this list and later
		// appends to it.
		this.items = new ArrayList<String>();
		this.adapter = new MailviewAdapter(activity, this.items);
		this.listview.setAdapter(this.adapter);
		
		// An id in the activity intent wins and is removed after use, so a later recreation falls
		// back to the arguments. A missing id defaults to 0, which fillData ignores on a fresh
		// fragment.
		if(this.intent.hasExtra("privalia.outputmessenger.mailid")){
			fillData(this.intent.getLongExtra("privalia.outputmessenger.mailid" , 0));
			this.intent.removeExtra("privalia.outputmessenger.mailid");
		}else{
			fillData(getArguments().getLong("privalia.outputmessenger.mailid" , 0));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mail_id = 0;
	}

	protected void fillData(long id) {
		// Repeated requests for the same id do nothing; fillData(7) called twice starts one query.
		if(this.mail_id != id){
			this.mail_id = id;
			this.items.clear();
			
			if(this.querymailinfo != null){
				// A query for the previous id is cancelled without interrupting it. Its cursor
				// then goes to onCancelled and is closed rather than added to items.
				this.querymailinfo.cancel(false);
			}
			this.querymailinfo = new QueryMailInfo();
			this.querymailinfo.execute();
			if(app.isTablet 
					&& this.switcher.getCurrentView() != this.listview){
				this.switcher.showNext();
			}
		}
	}

	@Override
	public void onClick(View v) {
		this.popupview.show(v);
	}

	@Override
	public void onPopupItemClick(Popup popup, short position, String title) {
		switch(position){
			case 0:
				// Copies only once all four fields are loaded; index 3 is the message.
				if(this.items.size() > 3){
					this.app.setTextToClipboard(this.items.get(3));
					this.toast.setText("Content Copied.");
					this.toast.show();
				}
				break;
			case 1:
				// The delete runs in the background while close() is called at once, so the host
				// does not wait for the database write.
				this.mail = new DeleteMail(mail_id);
				this.mail.delete();
				activitylistener.close();
				break;
		}
	}

	private void initnavigationbar(){
		this.navbar = new Navigationbar(activity);
		this.navbar.setId(this.ID_NAVBAR);
		this.navbar.setTitle("Mail");
		this.parentlayout.addView(this.navbar);
		
		short width = (short) this.resources.getDimension(R.dimen.navigationbar_buttons_width);
		// -1 is MATCH_PARENT, so the icon is as tall as the bar, as wide as the dimension
		// resource, and pinned to the right edge.
		params = new RelativeLayout.LayoutParams(width , -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		iconview_others = new IconView(activity , R.drawable.icon_others) ;
		iconview_others.setLayoutParams(params);
		iconview_others.setId(ID_NAVBAR_OTHERS);
		iconview_others.setOnClickListener(this);
		this.navbar.addView(iconview_others);
	}
	
	private void initpopuplist(){
		this.popupview = new PopupListView(activity, null);
		this.popupview.setOnPopupListClickListener(this);
		
		this.popupitems = new LinkedHashMap<String, Integer>();
		this.popupitems.put(COPY, R.drawable.icon_copy);
		this.popupitems.put(DELETE, R.drawable.icon_discard);
		this.popupview.setItems(popupitems);	
	}
	
	private void initListView(LayoutInflater inflater){
		// Inflated without a parent, so the caller supplies layout params when adding it.
		this.listview = (ListView) inflater.inflate(R.layout.listview_empty, null);
		this.listview.setId(this.ID_LISTVIEW);
		this.listview.setDividerHeight(0);
	}
	
	private class QueryMailInfo extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... params) {
			// mail_id is read when the task runs, not when it was created.
			long id = mail_id;
			return dbAdapter.getMailInfo(id);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// An empty cursor, as for an id with no row, leaves items empty; the cursor is closed
			// either way.
			if(cursor.moveToFirst()){
				items.add(cursor.getString(cursor.getColumnIndex("name")));
				items.add(cursor.getString(cursor.getColumnIndex("date")));
				items.add(cursor.getString(cursor.getColumnIndex("subject")));
				items.add(cursor.getString(cursor.getColumnIndex("message")));
				adapter.notifyDataSetChanged();
				
				// Cancels the notification for this sender, using the id the application maps from
				// the from address.
				int mailid = app.getMailNotificaitonId(cursor.getString(cursor.getColumnIndex("fromaddress")));
				app.nmgr.cancel(mailid);
				
				// Only unread mails trigger a write, so reopening a read mail sends no refresh
				// broadcast.
				if(cursor.getShort(cursor.getColumnIndex("unread")) != 0){
					new UpdateMail(mail_id).execute();
				}
			}
			
			cursor.close();
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			// The result is null when the task was cancelled before its query ran.
			if(cursor != null){
				cursor.close();
			}
		}
		
	}

	private class UpdateMail extends AsyncTask<Void, Void, Void>{

		private Intent intent = null ;
		private ContentValues values = null ;
		private long id ;
	
		public UpdateMail(long id) {
			this.id = id;
			this.values = new ContentValues();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Marks the mail as read. The broadcast after the write lets RefreshMail receivers
			// re-query with the new flag.
			values.put("unread", false);			
			dbAdapter.updateMail(values, this.id);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			this.intent = new Intent("RefreshMail");
			app.sendBroadcast(this.intent);
		}
		
	}
	
	private class DeleteMail extends AsyncTask<Void, Void, Void>{

		private Intent intent = null ;
		private long id;
		
		public DeleteMail(long id) {
			this.id = id;
		}
		
		/**
		 * An AsyncTask can execute only once, so each delete builds a new DeleteMail.
		 */
		protected void delete(){
			this.execute();
		}		
		
		@Override
		protected Void doInBackground(Void... params) {
			dbAdapter.deleteMail(this.id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.intent = new Intent("RefreshMail");
			app.sendBroadcast(this.intent);
			// On tablets, after deletion the placeholder replaces the fields of the deleted mail.
			if(app.isTablet 
					&& switcher.getCurrentView() == listview){
				switcher.showNext();
			}
		}
		
	}
	
}
