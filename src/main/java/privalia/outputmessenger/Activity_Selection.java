/*
 * Shows the selection screen by placing one Fragment_Selection, tagged "SELECTION", in the
 * layout_selection container.
 */
package privalia.outputmessenger;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Activity_Selection extends FragmentActivity
{
	private Fragment_Selection fragment_selection	=	null;
	
	public Activity_Selection(){}

	/**
	 * 						=======	Activity LifeCycle ==========
	 */
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentManager manager	=	null;
		FragmentTransaction transaction	=	null;
		
		setContentView(R.layout.layout_selection);
		
		manager	=	getSupportFragmentManager();
		fragment_selection	=	(Fragment_Selection)manager.findFragmentByTag("SELECTION");
		
		// The manager restores the tagged fragment after recreation, so a new one is added only
		// when none is found, which avoids stacked copies.
		if(fragment_selection	==	null)
		{
			fragment_selection	=	new Fragment_Selection();
			transaction	=	manager.beginTransaction();
			
			transaction.add(R.id.layout_selection, fragment_selection, "SELECTION");
			transaction.commit();
		}
	}
}
