/*
 * A deprecated contact-picking screen with a coloured "Select Contact" title, a tabbed action bar
 * and a collapsible search item in the menu. The activity is both the item's expand/collapse
 * listener and the SearchView's query listener. Collapsing search puts the title back, and Back
 * first closes an open search before leaving. The helpers can open the main list or show a sign-in
 * alert that finishes the screen.
 */
package privalia.outputmessenger;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import database.DataBaseAdapter;

import dialogbox.MessageBox;

@Deprecated
public class Activity_Share extends Activity implements MenuItem.OnActionExpandListener , SearchView.OnQueryTextListener
{
	private MyApplication app	=	null;
	private DataBaseAdapter dbAdapter	=	null;
	private View view	=	null;
	private SearchView sView	=	null;
	private Handler handler	=	null;
	private Intent extra	=	null;
	private MessageBox msgBox	=	null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(Html.fromHtml("<font color='#007fff'>Select Contact </font>"));
		
		app	=	(MyApplication)getApplication();
		dbAdapter	=	app.getDataBaseAdapter();
		handler	=	new Handler();
		extra	=	getIntent();
		
		view	=	new View(this);
		view.setBackgroundColor(Color.WHITE);
		// getActionBar is used on the framework Activity, and tab navigation mode is switched on
		// here.
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuItem item	=	menu.add(0, 1, 0, "Search");
		item.setIcon(R.drawable.ic_action_search);
		// The search item sits in the bar when there is room and folds into an icon when
		// collapsed.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		item.setOnActionExpandListener(this);
		
		sView	=	new SearchView(this);
		sView.setQueryHint("Search User");
		sView.setOnQueryTextListener(this);
		item.setActionView(sView);
		return	true;
	}
	
	@Override
	public void onBackPressed()
	{
		// sView is created in onCreateOptionsMenu, so this relies on the menu existing before Back
		// is pressed. An expanded search view takes the first Back press.
		if(!sView.isIconified())
		{
			sView.onActionViewCollapsed();
			return;
		}
		
		super.onBackPressed();
	}
	
	private void close()
	{
		finish();
	}
	
	@SuppressWarnings("unused")
	private void showMain()
	{
		Intent intent	=	new Intent(this,Activity_list.class);
		// CLEAR_TOP together with NEW_TASK brings an existing Activity_list forward and removes
		// the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@SuppressWarnings("unused")
	private void showAlert()
	{
		msgBox	=	new MessageBox(this);
		msgBox.hideTitleView();
		msgBox.setMessage("You must sign in at least one time in Output messenger.");
		// A touch outside cancels the dialog, and the cancel listener finishes the screen just as
		// the OK button does.
		msgBox.setCanceledOnTouchOutside(true);
		msgBox.setOkbutton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				close();
			}
		});
		
		msgBox.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				close();
			}
		});
		
		msgBox.show();
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		// Puts back the title set in onCreate once the search view closes.
		setTitle(Html.fromHtml("<font color='#007fff'>Select Contact </font>"));
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		// Returning true lets the search item expand.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String str)
	{
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(final String user)
	{
		// Returning false leaves submission to the SearchView's default handling.
		return false;
	}
}
