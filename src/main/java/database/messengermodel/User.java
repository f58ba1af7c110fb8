/*
 * Holds one roster contact read from a database row, including presence, group, personal message
 * and a leave setting, and picks the status icon to show for it. Build it with the Cursor
 * constructor: only that path sets the formatting helper that getStatusBitmap needs.
 */
package database.messengermodel;

import android.database.Cursor;
import android.graphics.Bitmap;

import general.UserFormatUtils;

import leave.LeaveWhen;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class User extends Model {
	private UserFormatUtils userFormatUtils = null;
	public String name, jabberid, userid, group, modename, personalmsg;
	public short presencetype;
	public int nid;
	public boolean tClient;

	public LeaveWhen leaveWhen;

	public User()
	{
		name = "";
		jabberid = "";
		userid = "";
		group = "";
		modename = "";
		nid = 0;
		personalmsg = "";
		tClient = false;
	}
	
	public User(Cursor c)
	{
		this();
		userFormatUtils = UserFormatUtils.getInstance();
		bind(c);
	}

	@Override
	public void bind(Cursor c) {
		name = c.getString(c.getColumnIndex("name"));
		jabberid = c.getString(c.getColumnIndex("jabberid"));
		// The user id is the local part of the Jabber id, as split by Smack's
		// StringUtils.parseName.
		userid = StringUtils.parseName(jabberid);
		group = c.getString(c.getColumnIndex("usergroup"));
		nid = c.getInt(c.getColumnIndex("presencenid"));
		presencetype = c.getShort(c.getColumnIndex("presencetype"));
		modename = c.getString(c.getColumnIndex("presencemode"));
		personalmsg = c.getString(c.getColumnIndex("presencestatus"));
		String sLeaveWhen = c.getString(c.getColumnIndex("leaveWhen"));
		leaveWhen = LeaveWhen.fromString(sLeaveWhen);
		// The remoteuser column counts as set only when it holds exactly 1.
		tClient = c.getShort(c.getColumnIndex("remoteuser")) == 1;
	}
	
	public boolean isOnline(){
		// The stored presence type is compared with the ordinal of the Smack available type, so
		// the column must hold enum ordinals.
		if (presencetype == Presence.Type.available.ordinal())
			return true;
		else
			return false;
	}

	@Override
	public void save() {

	}
	
	public Bitmap getStatusBitmap(){
		Bitmap statusbmp;
		
		if (isOnline()){
			// An empty mode while online means plain available. Otherwise the mode must be a
			// Presence.Mode constant name, because valueOf throws IllegalArgumentException for any
			// other string.
			if (modename.isEmpty()) {
				statusbmp = userFormatUtils.getOnlineBitmap();
			}else if (Presence.Mode.mobile == Presence.Mode.valueOf(modename)) {
				statusbmp = userFormatUtils.getUserMobileOnline();
			}else {
				statusbmp = userFormatUtils.getStatusBitmap();
			}
		}else{
			// When offline, the mobile icon is used only for a non-empty mode naming mobile. Every
			// other offline case gets the plain offline icon.
			if (!modename.isEmpty() && Presence.Mode.mobile == Presence.Mode.valueOf(modename)) {
				statusbmp = userFormatUtils.getUserMobileOffline();
			}else {
				statusbmp = userFormatUtils.getOfflineBitmap();
			}
		}
		return statusbmp;
	}
}
