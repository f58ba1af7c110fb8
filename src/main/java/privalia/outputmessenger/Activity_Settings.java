/*
 * Edits user settings on a working copy held in the new_* fields and msg. On a fresh start the
 * copy is read from the DataBaseAdapter and the application; after recreation it is read back from
 * the bundle that onSaveInstanceState wrote under the same key constants. onCreate puts
 * Fragment_Settings into a tablet or phone container. showFragment then swaps other fragments into
 * a given container, and closeActiveFragment pops them. onActivityResult sends the
 * overlay-permission result to fragment_rtSetting and saves a ringtone picked for voice calls.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;
import callbacks.ActivityListener2;

import database.DataBaseAdapter;

import general.Download;
import general.LocaleHelper;
import general.IntentCode;

import xmpp.OutputMessengerChatService;

public class Activity_Settings extends ParentActivity implements ActivityListener,ActivityListener2
{
	/**
	 * FRAGMENT is the back-stack entry name used by showFragment; the other constants are bundle
	 * keys that onCreate and onSaveInstanceState must share.
	 */
	private final String FRAGMENT  = "Fragment";
	private final String OFFLINE  = "Offline";
	private final String VIBRATE  = "Vibrate";
	private final String PERSONALMSG  = "PersonalMsg";
	private final String PUSHNOTIFICATION = "Pushnotification";
	private final String OFFLINEGROUP = "OfflineGroup";
	private final String POPUPALERT	= "PopupAlert";
	private final String CONVERSATIONTONE	=	"Conversationtone";
	private final String COMPRESS	=	"COMPRESS";
	private final String PREVENTAUTODISCONNECT	=	"PREVENTAUTODISCONNECT";
	private final String SHOWMY	=	"ShowMy";
	private final String AUTOBACKUPNOTES	=	"AUTOBACKUPNOTES";
	private final String BACKUPNOTESPASSWORD	=	"BACKUPNOTESPASSWORD";
	private final String PICTURE_IN_PHOTOS	=	"PictureInPhotos";
	
	/**
	 * The new_* flags are the working copy of each setting, kept across recreation through the
	 * bundle.
	 */
	protected Download new_download;
	protected String msg = null;
	protected boolean new_showofflineusers;
	protected boolean new_vibrate;
	protected boolean new_pushnotification;
	protected boolean new_showofflinegroup;
	protected boolean new_popupalert;
	protected boolean new_preventautodisconnect;
	protected boolean new_showmy;
	protected boolean new_autobackupnotes;
	protected boolean new_backupnotespassword;
	protected boolean newShowPictureInPhotos;
	protected boolean new_conversationtone;
	protected boolean new_compress;
	private DataBaseAdapter dbAdapter	=	null;
	
	private Fragment_Settings fragment_settings = null;
	/**
	 * Not assigned in this class, yet onActivityResult calls it for the overlay-permission
	 * request, so it must be set before that result arrives.
	 */
	protected Fragment_RTSetting fragment_rtSetting	=	null;
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context with LocaleHelper makes resources load in the chosen locale
		// before any layout is inflated.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		app	=	(MyApplication)getApplication();
		manager	=	getSupportFragmentManager();
		dbAdapter	=	app.getDataBaseAdapter();
		// A null bundle means a fresh start, so the values come from stored settings; otherwise
		// they come from the bundle so that edits not yet saved survive rotation.
		if(savedInstanceState	==	null)
		{
			msg	=	dbAdapter.personalmsg;
			new_showofflineusers = dbAdapter.showofflineuser;
			new_vibrate	=	dbAdapter.vibrate;
			new_pushnotification	=	dbAdapter.pushnotification;
			new_showofflinegroup	=	dbAdapter.showofflinegroup;
			new_popupalert	=	dbAdapter.popupalert;
			new_conversationtone	=	dbAdapter.conversationtone;
			new_compress	=	dbAdapter.compress;
			new_preventautodisconnect	=	dbAdapter.preventautodisconnect;
			new_showmy	=	dbAdapter.showMy;
			new_autobackupnotes	=	dbAdapter.autobackupnotes;
			new_backupnotespassword	=	dbAdapter.backupnotespassword;
			newShowPictureInPhotos	=	app.pictureInPhotos();
		}
		else
		{
			msg	=	savedInstanceState.getString(PERSONALMSG);
			new_showofflineusers = savedInstanceState.getBoolean(OFFLINE);
			new_vibrate	=	savedInstanceState.getBoolean(VIBRATE);
			new_pushnotification	=	savedInstanceState.getBoolean(PUSHNOTIFICATION);
			new_showofflinegroup	=	savedInstanceState.getBoolean(OFFLINEGROUP);
			new_popupalert	=	savedInstanceState.getBoolean(POPUPALERT);
			new_conversationtone	=	savedInstanceState.getBoolean(CONVERSATIONTONE);
			new_compress	=	savedInstanceState.getBoolean(COMPRESS);
			new_preventautodisconnect	=	savedInstanceState.getBoolean(PREVENTAUTODISCONNECT);
			new_showmy	=	savedInstanceState.getBoolean(SHOWMY);
			new_autobackupnotes	=	savedInstanceState.getBoolean(AUTOBACKUPNOTES);
			new_backupnotespassword	=	savedInstanceState.getBoolean(BACKUPNOTESPASSWORD);
			newShowPictureInPhotos	=	savedInstanceState.getBoolean(PICTURE_IN_PHOTOS);
		}

		setContentView(R.layout.layout_settings);

		/** ====== Loading SettingFragment ====== */
		
		fragment_settings = (Fragment_Settings)manager.findFragmentByTag("SETTINGS");
		if(fragment_settings == null)			
		{
			fragment_settings = new Fragment_Settings();
			transaction = manager.beginTransaction();
			// Tablet and phone layouts give the settings fragment different container ids.
			if(app.isTablet)
				transaction.add(R.id.container_tabsettings,fragment_settings,"SETTINGS");
			else
				transaction.add(R.id.settings_container,fragment_settings,"SETTINGS");
			transaction.commit();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// Each key must match the one read in onCreate; a missing key would be read back as false,
		// or null for the message.
		outState.putString(PERSONALMSG,msg);
		outState.putBoolean(OFFLINE,new_showofflineusers);
		outState.putBoolean(VIBRATE,new_vibrate);
		outState.putBoolean(PUSHNOTIFICATION,new_pushnotification);
		outState.putBoolean(OFFLINEGROUP,new_showofflinegroup);
		outState.putBoolean(POPUPALERT,new_popupalert);
		outState.putBoolean(CONVERSATIONTONE,new_conversationtone);
		outState.putBoolean(COMPRESS,new_compress);
		outState.putBoolean(PREVENTAUTODISCONNECT,new_preventautodisconnect);
		outState.putBoolean(SHOWMY,new_showmy);
		outState.putBoolean(AUTOBACKUPNOTES,new_autobackupnotes);
		outState.putBoolean(BACKUPNOTESPASSWORD,new_backupnotespassword);
		outState.putBoolean(PICTURE_IN_PHOTOS,newShowPictureInPhotos);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void showFragment(Fragment f, int FRAGMENT_TYPE,boolean replace,boolean finishAvtivity,String addToBackStack)
	{
		// The addToBackStack argument is used as the fragment's tag. If a fragment with that tag
		// is already shown, the call does nothing, so repeated taps cannot stack copies.
		Fragment fragment = manager.findFragmentByTag(addToBackStack);
		
		if(fragment != null)	// If fragment is already there 
			return;
		
		try
		{
			transaction = manager.beginTransaction();
			transaction.replace(FRAGMENT_TYPE,f,addToBackStack);
			// replace only decides back-stack handling: when true, the swap is recorded under
			// FRAGMENT so closeActiveFragment's popBackStack can undo it.
			if(replace)
				transaction.addToBackStack(FRAGMENT);
			// commitAllowingStateLoss lets the swap go through even after state has been saved, at
			// the cost that the swap may be lost on restore.
			transaction.commitAllowingStateLoss();
		}
		catch(Exception ex)
		{
			// The failure is logged and dropped, so the caller sees no error and the screen stays
			// as it was.
			Log.e("Activity_Settings", "showFragment failed", ex);
		}
	}
	
	@Override
	public void open(Intent intent)
	{
		startActivity(intent);
	}
	
	@Override
	public void open(Intent intent, short requestCode)
	{
		startActivityForResult(intent,requestCode);
	}

	@Override
	public void closeActiveFragment()
	{
		manager.popBackStack();
	}

	@Override
	public void showFragment(Fragment arg0, boolean arg1, int arg2)
	{
		super.showFragment(arg0,arg1,arg2);
	}

	@Override
	public void close(){}

	@Override
	public void showUserInfo(Bundle bundle, int FRAGMENT){}

	@Override
	public OutputMessengerChatService getChatService()
	{
		return null;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		Uri uri	=	null;
		
		// Handled whatever the resultCode is, because the fragment checks the permission itself
		// again.
		if(requestCode	==	Fragment_RTSetting.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
		{
			fragment_rtSetting.verifyAndUpdatePopupSetting();
			return;
		}
		
		if(requestCode	==	IntentCode.REQUEST_CODE_RINGTONE_PICKER && resultCode	==	RESULT_OK)
		{
			uri	=	(Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The picker returns a null URI when the user chooses silence, so null is stored to
			// clear the ringtone.
			if(uri!=null)
				app.saveToPreference("pref_audio_voicecallringtone", uri.toString());
			else
				app.saveToPreference("pref_audio_voicecallringtone", null);
			
			// Broadcasts the action "Call Ringtone Title" so any receiver registered for it can
			// react to the new choice.
			sendBroadcast(new Intent("Call Ringtone Title"));
		}
	}
}
