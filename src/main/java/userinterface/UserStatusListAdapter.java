/*
 * Renders `UserStatus` entries as list rows, each one styled text line built in
 * `ViewHolder.bindView`. The line holds the update date, five spaces and the status. The status is
 * coloured by whether it is the online text, the offline text or anything else. An optional prefix
 * at the start can carry a network icon. Each row view stores its holder as its tag, so recycled
 * views skip the lookup.
 */
package userinterface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import general.UserFormatUtils;

import java.util.List;

import model.UserStatus;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

class UserStatusListAdapter extends BaseAdapter {

	private MyApplication myApplication = null;
	private Resources resources = null;
	private List<UserStatus> list_status = null;
	private Context myContext = null;
	private LayoutInflater inflater = null;
	private UserFormatUtils userFormatUtils = null;
	private boolean displayNetworkName = false;

	public UserStatusListAdapter(Context context, List<UserStatus> list_status, boolean displayNetworkName) {
		this.myContext = context;
		myApplication = (MyApplication) context.getApplicationContext();
		resources = myContext.getResources();
		this.list_status = list_status;
		inflater = LayoutInflater.from(myContext);
		userFormatUtils = UserFormatUtils.getInstance();
		this.displayNetworkName = displayNetworkName;
	}

	@Override
	public int getCount() {
		return list_status.size();
	}

	@Override
	public UserStatus getItem(int position) {
		return list_status.get(position);
	}

	/**
	 * Row ids are just positions, so they are stable only while the list is unchanged.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row view creates a holder, and the holder tags itself onto the view. A recycled
		// view gets its holder back from that tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.layout_userstatus_row, parent, false);
			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.bindView(position);

		return convertView;
	}

	private class ViewHolder {
		private TextView txtview;
		private SpannableStringBuilder spnmsg = null;
		private String finalString = null;
		private Bitmap bmp_nid = null;
		/**
		 * Five spaces between date and status. The first three prefix characters are covered by
		 * the icon image, and two more spaces follow.
		 */
		private String space = "     ";
		private String networkid_icon_space = "   ";

		private ViewHolder(View convertView) {
			txtview = (TextView) convertView.findViewById(R.id.layout_userstatus_row_txtview);
			convertView.setTag(this);
		}

		protected void bindView(int position) {
			UserStatus userStatus = getItem(position);

			finalString = userStatus.updatedDate + space + userStatus.status;
			// The prefix is also added when network names are shown but this entry has none. Such
			// text then starts at the same offset as rows that carry an icon.
			if(!userStatus.networkName.isEmpty() || displayNetworkName) {
				finalString = networkid_icon_space + "  " + finalString;
			}

			spnmsg = new SpannableStringBuilder();
			spnmsg.append(finalString);

			// Example: date "10:00" and status "Away" give "10:00     Away". Here `startIndex` is
			// 10 and the span covers 10 to 14. With the five-character prefix, the span covers 15
			// to 19.
			int startIndex = finalString.indexOf(userStatus.status);
			if (userStatus.status.equals(UserFormatUtils.TXT_ENG_ONLINE)) {
				spnmsg.setSpan(userFormatUtils.online_foregroundcolorspan, startIndex, startIndex + userStatus.status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (userStatus.status.equals(UserFormatUtils.TXT_ENG_OFFLINE)) {
				spnmsg.setSpan(userFormatUtils.offline_foregroundcolorspan, startIndex, startIndex + userStatus.status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spnmsg.setSpan(userFormatUtils.status_foregroundcolorspan, startIndex, startIndex + userStatus.status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (!userStatus.networkName.isEmpty()) {
				// In night mode the white icon variant is used so it stays visible on a dark
				// background.
				if(myApplication.isNightMode(resources)) {
					bmp_nid = userFormatUtils.getNidBitmapWhite(userStatus.networkid);
				} else {
					bmp_nid = userFormatUtils.getNidBitmap(userStatus.networkid);
				}
				// The image replaces only the three characters of `networkid_icon_space`, leaving
				// two spaces before the date.
				spnmsg.setSpan(new ImageSpan(myContext, bmp_nid, ImageSpan.ALIGN_BASELINE), 0, networkid_icon_space.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			txtview.setText(spnmsg, TextView.BufferType.SPANNABLE);
		}
	}

}
