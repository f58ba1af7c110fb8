/*
 * Shows a dialog with one card per device of a user, and lets the user clear a device's stored
 * credentials. show() opens it only when compareToCurrentVersion returns -1 for the given version
 * string; otherwise it shows an info message. onCreateView registers a receiver for the
 * "DeviceProfileReceived" broadcast, and onViewCreated sends the request over the client
 * connection. When the broadcast arrives, showDeviceList switches the ViewSwitcher to the list and
 * reloads listDevices from DeviceInfo. The receiver is unregistered in onDestroyView.
 */
package userinterface;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.Util;

import general.DeviceInfo;
import general.Result;

import java.util.ArrayList;
import java.util.Date;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import viewholder.DeviceProfileHolder;

import xmpp.DeviceProfileListener;

public class DeviceProfileView extends DialogFragment {

    private MyApplication myApplication = null;
    private Activity myActivity = null;
    private Resources resources = null;
    /**
     * Created from the activity in onCreate; the adapter uses it to inflate row views.
     */
    private LayoutInflater inflater = null;
    private ViewSwitcher viewSwitcher = null;
    private RecyclerView recyclerView = null;
    private DeviceProfileAdapter deviceAdapter = null;

    /**
     * Empty until the broadcast arrives. showDeviceList replaces the whole list, and the adapter
     * reads its size and items from this field.
     */
    private ArrayList<DeviceInfo> listDevices = new ArrayList<>();

    public static void show(MyApplication application, AppCompatActivity activity, String jabberId){

        // Only a result of -1 opens the dialog; any other result shows the info message instead.
        if(application.compareToCurrentVersion("2.0.11")==-1){
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            Bundle bundle = new Bundle();
            bundle.putString("privalia.outputmessenger.jabberid", jabberId);
            DeviceProfileView deviceProfileView = new DeviceProfileView();
            deviceProfileView.setArguments(bundle);

            // Showing through a transaction commits that transaction as well, so no separate
            // commit is needed.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            deviceProfileView.show(fragmentTransaction , "OUM_TAG_DEVICE_PROFILE");
        }
        else{
            ActivityUtil.showDialog(activity, "Please update your Output Messenger Server, " +
                    "latest version only support Devices", activity.getResources().getString(R.string.info));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myActivity = getActivity();
        myApplication = (MyApplication)myActivity.getApplication();
        resources = myActivity.getResources();

        inflater = LayoutInflater.from(myActivity);

    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, and in that case the
        // window sizing is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // On phones the window fills the screen; on tablets it gets a fixed width and height
            // from dimension resources.
            if(myApplication.isTablet) {
                width = (int)resources.getDimension(com.privalia.outputobo.R.dimen.value_util_480);
                height = (int)resources.getDimension(com.privalia.outputobo.R.dimen.value_util_600);
            }

            dialog.getWindow().setLayout(width, height);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_deviceprofile_dialogfragment, container, false);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.layout_deviceprofile_dialogfragment_viewswitcher);
        recyclerView = (RecyclerView) viewSwitcher.findViewById(R.id.layout_deviceprofile_dialogfragment_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity, RecyclerView.VERTICAL, false));

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DeviceProfileReceived");
        Util.registerMyReceiver(myActivity, receiver, intentFilter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deviceAdapter = new DeviceProfileAdapter();
        recyclerView.setAdapter(deviceAdapter);
        // The return value of the request is not used; the list is filled later, when the
        // DeviceProfileReceived broadcast reaches the receiver.
        DeviceProfileListener.request(myApplication.client.getConnection(), getArguments().getString("privalia.outputmessenger.jabberid"));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterReceiver throws if the receiver is not registered; any exception is swallowed
        // so that view teardown still finishes.
        try {
            myActivity.unregisterReceiver(receiver);
        } catch (Exception ex) {}
    }

    /**
     * Reacts only to the DeviceProfileReceived action, and on it refreshes the list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {

            action = intent.getAction();
            if(action.equals("DeviceProfileReceived"))
                showDeviceList();
        }
    };

    private class DeviceProfileAdapter extends RecyclerView.Adapter<DeviceProfileAdapter.DeviceViewHolder>{

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_device_profile, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            holder.bind(listDevices.get(position));
        }

        @Override
        public int getItemCount() {
            return listDevices.size();
        }

        private class DeviceViewHolder extends RecyclerView.ViewHolder{

            /**
             * The item last passed to bind. The key click handler reads its deviceid and updates
             * its isKeepMeSignedIn, so bind must run before any click.
             */
            private DeviceInfo deviceInfo = null;
            private DeviceProfileHolder holder;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                holder = new DeviceProfileHolder(itemView);

                // Set once per holder; because it reads deviceInfo at click time, it acts on
                // whichever device is bound when the row is recycled.
                holder.imgViewKey.setOnClickListener(v -> {

                    ActivityUtil.showConfirmationDialog(myActivity, "Clear authentication credentials? ", "Info", "Clear",
                            "Cancel", (dialog, which) -> {
                        // Runs inside the confirm callback, using the user id from the fragment
                        // arguments and this row's device id.
                        Result result = MyApplication.appInstance.client.clearAccessKey(getArguments().getString("privalia.outputmessenger.jabberid"), deviceInfo.deviceid);
                        if(result.isError()){
                            // On error the result data carries the exception, and its message is
                            // shown to the user.
                            Exception ex = (Exception) result.getData();
                            ActivityUtil.showDialog(myActivity, ex.getMessage(), "Info");
                        }
                        else {
                            // Updating the model as well as the icon keeps the key hidden when
                            // this row is bound again.
                            deviceInfo.isKeepMeSignedIn = false;
                            holder.imgViewKey.setVisibility(View.GONE);
                        }
                    });

                });
            }

            public void bind(DeviceInfo deviceInfo){

                this.deviceInfo = deviceInfo;

                holder.txtViewDevice.setText(deviceInfo.device);

                // An empty username and an empty hostname give just "@", which hides the host
                // line; "user" and "host" give "user@host".
                String strAuth = deviceInfo.username+"@"+deviceInfo.hostname;
                if(strAuth.equals("@")){
                    holder.txtViewHostName.setVisibility(View.GONE);
                    holder.txtViewHostName.setText("");
                }
                else{
                    holder.txtViewHostName.setVisibility(View.VISIBLE);
                    holder.txtViewHostName.setText(strAuth);
                }

                String strOS = deviceInfo.OS;
                // A processor string is appended only when non-empty: "Linux" and "x64" give
                // "Linux - x64", while an empty processor leaves just "Linux".
                if(!deviceInfo.processor.isEmpty())
                    strOS = strOS+" - "+deviceInfo.processor;

                holder.txtViewOs.setText(strOS);

                if(deviceInfo.isActiveNow) {
                    holder.txtViewActiveNow.setVisibility(View.VISIBLE);
                    holder.txtViewTime.setVisibility(View.GONE);
                }
                else{
                    holder.txtViewActiveNow.setVisibility(View.GONE);

                    // lastLoggedIn is parsed as a UTC timestamp with milliseconds and a literal Z,
                    // converted to local time, and shown as a relative age. When the conversion
                    // yields null, the time line is hidden.
                    final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                    Date date = PrivaliaDateUtils.gmtToLocalDate(deviceInfo.lastLoggedIn, JSON_DATE_FORMAT);

                    if(date!=null) {
                        holder.txtViewTime.setVisibility(View.VISIBLE);
                        holder.txtViewTime.setText(Util.dayAgo(date.getTime()));
                    }
                    else
                        holder.txtViewTime.setVisibility(View.GONE);
                }

                if(deviceInfo.isKeepMeSignedIn)
                    holder.imgViewKey.setVisibility(View.VISIBLE);
                else
                    holder.imgViewKey.setVisibility(View.GONE);

                holder.imgViewDevice.setImageResource(getImageResource(deviceInfo.device));

            }

            /**
             * "Android" and "IOS" share the mobile icon, "OMBro" gets the web icon, and any other
             * value gets the computer icon. The switch matches exact, case-sensitive strings.
             */
            private int getImageResource(String deviceType){
                int res = 0;
                switch (deviceType){
                    case "Android":
                    case "IOS":
                        res = R.drawable.icon_device_mobile;
                        break;
                    case "OMBro":
                        res = R.drawable.icon_device_web;
                        break;
                    default:
                        res = R.drawable.icon_device_computer;
                        break;
                }

                return res;
            }

        }

    }

    /**
     * If the list is not already the ViewSwitcher's current child, showNext advances to it; later
     * broadcasts only reload the data. The list object is replaced as a whole, so the adapter is
     * told that the entire data set changed.
     */
    private void showDeviceList(){

        if(viewSwitcher.getCurrentView()!=recyclerView)
            viewSwitcher.showNext();

        listDevices = DeviceInfo.getDevices();
        deviceAdapter.notifyDataSetChanged();

    }

}
