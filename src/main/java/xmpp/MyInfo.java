/*
 * Holds the signed-in user's own profile (vCard details, nickname and avatar) in a single static
 * instance reached through static methods. With chk false, CreateInstance starts a thread that
 * fills the vCard from the local user table. With chk true, it loads the profile through
 * UserVCard, which calls back into infoReceived and photoReceived. Each update is announced by
 * broadcasting MYNAME or MyPHOTO on one shared Intent. The static accessors dereference the
 * instance, so CreateInstance must have run first.
 */
package xmpp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import database.DataBaseAdapter;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

import privalia.outputmessenger.MyApplication;

import xmpp.vcard.UserVCard;
import xmpp.vcard.UserVCardListener;

public class MyInfo implements UserVCardListener {
	
	private static MyInfo myinfo = null;
	private MyApplication app = null;
	private DataBaseAdapter dbAdapter = null;
	private UserVCard uservcard = null;
	private VCard vcard_info = null;
	private Bitmap myavatar = null;
	private String myjid;
	private Intent intent = null;
	private Thread thread = null;
	private MyInfo(final String myjid, final MyApplication myApplication, final boolean chk) throws Exception {
		this.app = myApplication;
		intent = new Intent();
		this.myjid = myjid;
		dbAdapter = myApplication.getDataBaseAdapter();	
		if(!chk) {
			thread = new Thread(runnable_fetchinfo);
			thread.start();
		}
	}
	
	/**
	 * Once an instance exists, a call with chk false does nothing, not even a jid change. With chk
	 * true the jid is replaced and the profile is reloaded.
	 */
	public static void CreateInstance(final String jid, final MyApplication app, final boolean chk) throws Exception {
		if(MyInfo.isNull()) {
			myinfo = new MyInfo(jid,app,chk);
			if (chk) {
				myinfo.loadInfo();
			}
		} else {
			if(chk) { 
				myinfo.myjid = jid;
				myinfo.loadInfo();
			}
		}
	}
	
	public static boolean isNull() {
		return myinfo == null;
	}
	
	private void loadInfo() throws Exception {
		uservcard = new UserVCard(myjid, app, false);
		uservcard.isMyInfo = true;
		uservcard.setOnUserVCardListener(this);
		uservcard.loadinfo();
	}
    
	private Runnable runnable_fetchinfo =  new Runnable() {
		private Cursor cursor = null;
		@Override
		public void run() {
			// The local part of the jid is the user key. With no matching row, nothing is set and
			// getNickName falls back to the application's display name.
			cursor = dbAdapter.getUserInfo(StringUtils.parseName(myjid));
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				vcard_info = new VCard();
				vcard_info.setNickName(cursor.getString(cursor.getColumnIndex("name")));
				vcard_info.setGroupName(cursor.getString(cursor.getColumnIndex("groupname")));
				vcard_info.setGender(cursor.getString(cursor.getColumnIndex("gender")));
				vcard_info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				vcard_info.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
				vcard_info.setPhotoKey(cursor.getString(cursor.getColumnIndex("photokey")));
				myavatar = app.getBitmapFromMemCache(myjid);
				// One Intent is reused, changing its action between the two broadcasts.
				intent.setAction("MYNAME");
				app.sendBroadcast(intent);
				intent.setAction("MyPHOTO");
				app.sendBroadcast(intent);
			}
			cursor.close();
			cursor = null;
		}
	};
  
	public static String getName() {
		return myinfo.getNickName();
	}
  
	public static Bitmap myavatar() {
		return myinfo.myavatar;
	}
	
	public static void setAvatar(final Bitmap avatar) {
		myinfo.myavatar = avatar;
	}
	
	public static void updateAvatar() {
		myinfo.myavatar = myinfo.app.getBitmapFromMemCache(myinfo.myjid);
	}
	
	private String getNickName() {
		final VCard info = vcard_info;
		// Until a vCard arrives, the name comes from app.MyDisplayName.
		return info == null ? app.MyDisplayName : info.getNickName();
	}
	
	@Override
	public void infoReceived(UserVCard user, String jid) {
		vcard_info = user.getInfoVCard();
		intent.setAction("MYNAME");
		app.sendBroadcast(intent);
	}

	@Override
	public void infofailed(UserVCard user, String jid) {
	}
	
	@Override
	public void photoReceived(UserVCard user, String jid) {
		// The avatar is taken from the memory cache under the jid passed to the callback.
		myavatar = app.getBitmapFromMemCache(jid);
		intent.setAction("MyPHOTO");
		this.app.sendBroadcast(intent);
	}

	@Override
	public void photofailed(UserVCard user, String jid) {
	}

	@Override
	public void infoReceived(VCard info, String jid) {
	}
	
}
