/*
 * Lists every stored mail from the database adapter in a ViewSwitcher, which shows the list when
 * mails exist and its other child when the query returns none. QueryMail loads the cursor off the
 * main thread and swaps it into the adapter. It runs on first display, on refresh(), and on each
 * RefreshMail broadcast, which the mail view sends after marking a mail read or deleting one.
 * Tapping a row opens the mail screen through the host's ActivityListener with the row id as an
 * extra. The receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package privalia.outputmessenger;

import adapters.MailsAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import callbacks.ActivityListener;

import database.DataBaseAdapter;

public class Fragment_Mails extends FragmentPage implements AdapterView.OnItemClickListener{

	private MyApplication app = null ;
	private Activity activity = null ;
	
	private ActivityListener activitylistener = null ;
	
	private DataBaseAdapter dbAdapter = null ;
	
	private ViewSwitcher switcher = null ;
	/**
	 * Cursor backing the list. Each new query result closes the previous cursor, and onDestroyView
	 * closes the last one.
	 */
	private Cursor cursor_mails = null ;
	private QueryMail query_mail = null ;
	private Receivers receiver = null ;
	private Intent intent = null ;
	private ListView listview = null; 
	private MailsAdapter adapter = null ;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.activitylistener = (ActivityListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so fields such as the cursor survive while the
		// view and receiver are rebuilt.
		setRetainInstance(true);
		this.app = (MyApplication)activity.getApplication();
		this.dbAdapter = app.getDataBaseAdapter();
		this.receiver = new Receivers();
		// One Intent is reused for every click, and putExtra overwrites the id each time.
		this.intent = new Intent(activity , Activity_Mail.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.switcher = (ViewSwitcher) inflater.inflate(R.layout.switchers , null);
		listview = (ListView) switcher.findViewById(R.id.switchers_lstview);
		
		this.listview.setOnItemClickListener(this);
		registerreceiver();
		
		return this.switcher;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.adapter = new MailsAdapter(activity, null);
		this.listview.setAdapter(this.adapter);
		
		refresh();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterreceiver();
		if(this.cursor_mails != null) this.cursor_mails.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared only after onDestroyView has already used it to unregister the receiver.
		this.activity = null ;
	}

	protected void registerreceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("RefreshMail");
		this.app.registerMyReceiver(activity , this.receiver, filter);
	}

	@Override
	protected void unregisterreceiver() {
		activity.unregisterReceiver(this.receiver);
	}

	private class Receivers extends BroadcastReceiver{

		private String action = null ;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			this.action = intent.getAction();
			// Each broadcast starts a new QueryMail, since an AsyncTask runs only once.
			if(action.equalsIgnoreCase("RefreshMail")){
				query_mail = new QueryMail();
				query_mail.execute();
			}
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the adapter's row id, which the mail view reads back as the mail to load.
		this.intent.putExtra("privalia.outputmessenger.mailid", id);
		this.activitylistener.open(this.intent);
	}
	
	@Override
	protected void refresh() {
		this.query_mail = new QueryMail();
		this.query_mail.execute();
	}
	
	@Override
	protected void refresh(String text) {
		// Requires a completed query, since cursor_mails stays null until QueryMail finishes.
		this.cursor_mails.close();
		this.cursor_mails = this.adapter.runQueryOnBackgroundThread(text);
		this.adapter.changeCursor(this.cursor_mails);
	}
	
	private class QueryMail extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... params) {
			return dbAdapter.getAllMails();
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			if(cursor_mails != null){
				cursor_mails.close();
			}
			
			// With no rows, the empty cursor is kept only so it can be closed later. The adapter
			// does not receive it, and the switcher moves off the list.
			if(cursor.getCount() == 0){
				cursor_mails = cursor;
				if(switcher.getCurrentView() == listview){
					switcher.showNext();
				}
			}else{
				cursor_mails = cursor;
				adapter.changeCursor(cursor_mails);
				// Brings the list back if an earlier empty result had switched away from it.
				if(switcher.getCurrentView() != listview){
					switcher.showNext();
				}
			}
		}
		
	}
	
}
