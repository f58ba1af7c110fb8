/*
 * Shows a dialog with one user's status history, split into tabs by network. `show` opens the
 * dialog only when the server check passes and passes the user's jabber id as an argument. On
 * activity creation the fragment sends a history request over the client connection. A broadcast
 * receiver, registered when the view is built, waits for the matching reply. The reply either
 * closes the dialog with a not-found message, or switches the view and fills one `TabFragment`
 * list per network id that `UserStatus` reports.
 */
package userinterface;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.List;

import model.NetworkName;
import model.UserStatus;

import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.UserStatusHistory;

public class UserStatusHistoryView extends DialogFragment {

	private MyApplication myApplication = null;
	private AppCompatActivity activity = null;
	private ViewSwitcher viewSwitcher = null;
	private Resources resources = null;
	private TabLayout tabLayout = null;
	private ViewPager viewPager = null;
	private LinearLayout layout_tabview = null;

	/**
	 * The dialog opens only when `compareToCurrentVersion("1.9.33")` returns something other than
	 * 1; a result of 1 shows an update notice instead. The jabber id goes into the arguments so
	 * the receiver and the history request can both read it after recreation.
	 */
	public static void show(MyApplication myApplication, AppCompatActivity activity, String jabber_id) {
		if(myApplication.compareToCurrentVersion("1.9.33") !=1) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("privalia.outputmessenger.jabberid", jabber_id);
			UserStatusHistoryView df = new UserStatusHistoryView();
			df.setArguments(bundle);
			df.show(fragmentTransaction, "TAG_USERSTATUS_HISTORY");
		} else{
			ActivityUtil.showDialog(activity, "Please update your Output Messenger Server,latest version only support STATUS history", activity.getResources().getString(R.string.info));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (AppCompatActivity) getActivity();
		myApplication = (MyApplication) activity.getApplication();
		resources = activity.getResources();
	}

	/**
	 * Sizing is done here, once the dialog exists, because its window must be present before
	 * `setLayout` can apply.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// -1 is `MATCH_PARENT`, so on phones the dialog fills the window. Tablets get fixed
			// dimensions from resources.
			int width = -1;
			int height = -1;
			if(myApplication.isTablet) {
				width = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_480);
				height = (int) resources.getDimension(com.privalia.outputobo.R.dimen.value_util_600);
			}
			dialog.getWindow().setLayout(width, height);
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_statushistory_dialogfragment, container, false);
		viewSwitcher = (ViewSwitcher) view.findViewById(R.id.layout_statushistory_dialogfragment_switcher);
		layout_tabview = (LinearLayout) view.findViewById(R.id.layout_statushistory_dialogfragment_tabview);
		tabLayout = (TabLayout) view.findViewById(R.id.layout_statushistory_dialogfragment_tablayout);
		viewPager = (ViewPager) view.findViewById(R.id.layout_statushistory_dialogfragment_viewpager);

		tabLayout.setTabTextColors(UserFormatUtils.COLOR_OFFLINE, ContextCompat.getColor(activity, com.privalia.outputobo.R.color.colorUtilAccent));
		tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(activity, com.privalia.outputobo.R.color.colorUtilAccent));

		// The receiver is registered here and unregistered in `onDestroyView`, so it only receives
		// replies while this view exists.
		IntentFilter filter = new IntentFilter();
		filter.addAction("StatusHistoryRecived");
		Util.registerMyReceiver(activity, receiver, filter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request is sent after the receiver is registered in `onCreateView`, so the reply
		// cannot arrive before anything is listening.
		String jabber_id = getArguments().getString("privalia.outputmessenger.jabberid");
		UserStatusHistory.request(myApplication.client.getConnection(), jabber_id);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering a receiver that is not registered throws. That exception is swallowed so
		// teardown always continues.
		try {
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * `ViewSwitcher` toggles between its two children on each `showNext`. The check keeps a second
	 * reply from flipping back away from the tab view.
	 */
	private void showStatusHistoryView() {
		if(viewSwitcher.getCurrentView() != layout_tabview) {
			viewSwitcher.showNext();
		}
		fillData();
	}

	/**
	 * A new adapter is built on every call, so a repeated reply rebuilds all tabs instead of
	 * appending to the old ones.
	 */
	private void fillData() {
		String[] networkIds = UserStatus.getNetworkIds();
		TabAdapter adapter = new TabAdapter(getChildFragmentManager());

		String pref_iprange_info = myApplication.valueForKeyFromPreference("pref_iprange_info");
		if(pref_iprange_info == null) {
			pref_iprange_info = "";
		}
		try {
			// Parsed only as a check; the result is not used
			new JSONObject(pref_iprange_info);
		} catch (JSONException e) {
		}

		NetworkName network_names = NetworkName.getSharedInstance();
		for(String networkId : networkIds) {
			// Network id "0" gets a single-space title, so its tab shows no visible name. Every
			// other id is looked up through `NetworkName`.
			String name = (networkId.equals("0")) ? " " : network_names.getNetworkname(networkId);
			adapter.addFragment(TabFragment.newInstance(networkId, name), name);
		}
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Static so the fragment manager can recreate it. All its state comes from the argument bundle
	 * set in `newInstance`.
	 */
	public static class TabFragment extends Fragment {

		private ListView listView = null;
		private UserStatusListAdapter adapter = null;

		public static TabFragment newInstance(String networkid, String network_name) {
			TabFragment tab = new TabFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userinterface.userstatushistoryview.networkid", networkid);
			bundle.putString("userinterface.userstatushistoryview.networkname", network_name);
			tab.setArguments(bundle);
			return tab;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			listView = (ListView) inflater.inflate(R.layout.listview, container, false);
			int color = ContextCompat.getColor(getActivity(), R.color.listview_separatorcolor);
			// Both gradient colours are the same, so the 1-pixel divider is a plain line in the
			// separator colour.
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{color, color});
			listView.setDivider(gradientDrawable);
			listView.setDividerHeight(1);
			return listView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			String networkid = getArguments().getString("userinterface.userstatushistoryview.networkid");
			String network_name = getArguments().getString("userinterface.userstatushistoryview.networkname");
			// Only a tab whose title is exactly "All" asks the adapter to reserve space for
			// network names in every row.
			adapter = new UserStatusListAdapter(getActivity(), UserStatus.getStatusForNetwork(networkid), network_name.equals("All"));
			listView.setAdapter(adapter);
		}

	}

	/**
	 * `addFragment` keeps the fragment and title lists the same length, so index `position` in one
	 * always matches the other. `getItem` returns the stored instance rather than creating one.
	 */
	public class TabAdapter extends FragmentStatePagerAdapter {

		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public TabAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		private String action = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			switch (action) {
				// Replies for other users are ignored by comparing the extra with this dialog's
				// own jabber id argument.
				case "StatusHistoryRecived": {
					String jabber_id = intent.getStringExtra("privalia.outputmessenger.jabberid");
					if (jabber_id.equals(getArguments().getString("privalia.outputmessenger.jabberid"))) {
						boolean notfound = intent.getBooleanExtra("userinterface.userstatushistoryview.notfound", false);
						// When nothing is found, the dialog is dismissed before the info dialog is
						// shown, so the two dialogs never appear together.
						if (notfound) {
							dismiss();
							ActivityUtil.showDialog(activity, resources.getString(R.string.status_history_not_found), resources.getString(R.string.info));
						} else {
							showStatusHistoryView();
						}
					} }
			}
		}
	};

}
