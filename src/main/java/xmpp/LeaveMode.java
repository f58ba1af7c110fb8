package xmpp;

/**
 * String constants naming leave-related modes.
 */
public interface LeaveMode {

	public String USERSETTINGS = "USERSETTINGS";
	public String USERLEAVE = "USERLEAVE";
	public String SYNC = "SYNC";
	public String USER_LEAVE_NOTIFY = "USERLEAVENOTIFY";
	public String UPDATE_STATUS_COMMENTS = "UPDATESTATUSCOMMENTS";
	public String USERLEAVES= "USERLEAVES";
	/**
	 * To get notified about Today and Tomorrow leave
	 */
	public String TODAY_TOMO_LEAVE= "TODAYTOMOLEAVES";
}
