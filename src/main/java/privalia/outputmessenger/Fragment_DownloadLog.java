/*
 * Runs the chat-history download screen, where the user picks a period from 1 to 60 months and a
 * source, which is one-to-one chat, group chat or a named room. After confirmation and two 500 ms
 * animations, the choice goes to the DownloadHistory singleton after another 500 ms delay.
 * Progress comes back through the uiUpdate callback, which is attached to the singleton in
 * onActivityCreated and detached in onDestroy. Failure statuses arrive as "DownloadRequestStatus"
 * broadcasts to a receiver that is registered in onCreateView and unregistered in onDestroyView.
 * If a download is already running when the view is built, the progress view is shown instead of
 * the button.
 */
package privalia.outputmessenger;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callbacks.ActivityCallback;

import chats.ChatType;

import dataprovider.DataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.privalia.srimaxutility.ActivityUtil;

import xmpp.DownloadHistory;

public class Fragment_DownloadLog extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private MyApplication application = null;
    private Activity activity = null;
    private ActivityCallback activityCallback = null;
    private Resources resources = null;
    //Layout
    private RelativeLayout parentLayout = null;
    private RelativeLayout.LayoutParams params = null;
    //BroadcastReceiver
    private DownloadLogReceiver receiver = null;
    //download button
    private LinearLayout layout_buttoncontainer = null;
    private Spinner spinner = null;
    private Spinner spinnerList = null;
    private Button btn_download = null;
    //download view
    private LinearLayout view2 = null;
    private ProgressBar progressBar = null;
    private TextView txtview = null;

    /**
     * mapRooms maps room display names to room keys, and arrayListNames holds those names in the
     * order shown in spinnerList. The room at spinner position p is therefore arrayListNames.get(p
     * - 2).
     */
    private Map<String,String> mapRooms = null;
    private ArrayList<String> arrayListNames = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        application = (MyApplication) activity.getApplication();
        activityCallback = (ActivityCallback) activity;
        resources = getResources();

        // The receiver is built once per fragment instance but registered on every view creation,
        // so it can be re-registered after the view is rebuilt.
        receiver = new DownloadLogReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        parentLayout = (RelativeLayout) inflater.inflate(R.layout.layout_downloadlog, container,false);
        layout_buttoncontainer = (LinearLayout) parentLayout.findViewById(R.id.layout_downloadlog_buttoncontainer);
        spinner = (Spinner) parentLayout.findViewById(R.id.layout_downloadlog_spinner);
        spinnerList = (Spinner) parentLayout.findViewById(R.id.layout_downloadlog_spinner_list);
        btn_download = (Button) parentLayout.findViewById(R.id.layout_downloadlog_dwnbutton);
        btn_download.setOnClickListener(this);

        view2 = (LinearLayout) parentLayout.findViewById(R.id.layout_downloadlog_pbarcontainer);
        progressBar = (ProgressBar) parentLayout.findViewById(R.id.layout_downloadlog_pbar);
        txtview = (TextView) parentLayout.findViewById(R.id.layout_downloadlog_txtview);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DownloadRequestStatus");
        // Registration happens per view, matched by the unregister in onDestroyView.
        application.registerMyReceiver(activity,receiver,intentFilter);
        return parentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        List<String> listReports = new ArrayList<>();
        // Positions 0 to 4 here are turned back into month counts by the switch in
        // initiateDownload, so the order and values of both must stay in step.
        listReports.add("1 month");listReports.add("3 months");listReports.add("12 months");listReports.add("36 months");listReports.add("60 months");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,listReports);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        List<String> list = new ArrayList<>();
        mapRooms = new DataProvider().getAllRoomNameAndKey();
        arrayListNames = new ArrayList<>(mapRooms.keySet());
        // The two fixed entries take positions 0 and 1, so room names start at position 2;
        // initiateDownload relies on this offset.
        list.add("One To One Chat");
        list.add("Group Chat");
        list.addAll(arrayListNames);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,list);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerList.setAdapter(adapter1);

        DownloadHistory downloadHistory = DownloadHistory.getInstance();
        // The callback is attached before the state check, so a download already in progress sends
        // its progress to this new view.
        downloadHistory.setUiUpdate(uiUpdate);
        // This restores the correct view when the fragment is recreated while the singleton is
        // still downloading.
        if(downloadHistory.isDownloading())
        {
            showProgressView();
        }
        else
        {
            showDownloadButton();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        try
        {
            // Any exception from unregistering is ignored so that view teardown always finishes.
            activity.unregisterReceiver(receiver);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The callback is cleared so the singleton stops calling into this fragment's views once
        // it is destroyed.
        DownloadHistory.getInstance().setUiUpdate(null);
    }

    /**
     * The singleton calls this callback to drive the progress bar, the status text, resetting to
     * the button, and the final message dialog.
     */
    private DownloadHistoryUIUpdate uiUpdate = new DownloadHistoryUIUpdate() {
        @Override
        public void resetUI()
        {
            showDownloadButton();
        }

        @Override
        public void setProgressbarIntermediate(boolean intermediate)
        {
            progressBar.setIndeterminate(intermediate);
        }

        @Override
        public void updateProgressInfo(String info)
        {
            txtview.setText(info);
        }

        @Override
        public void updateProgress(int progress)
        {
            progressBar.setProgress(progress);
        }

        @Override
        public void showMessage(String message)
        {
            try
            {
                DownloadHistory instance = DownloadHistory.getInstance();
                DownloadHistory.DownloadHistoryResponse downloadHistoryResponse = instance.getDownloadHistoryResponse();
                // Only after a successful parse does dismissing the dialog, by its button or by
                // cancelling, close the screen through activityCallback. Any other result shows a
                // plain dialog and leaves the screen open.
                if(downloadHistoryResponse== DownloadHistory.DownloadHistoryResponse.DOWNLOADHISTORY_PARSE_SUCCESSFUL)
                {
                    ActivityUtil.showDialog(activity,message,null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activityCallback.close();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            activityCallback.close();
                        }
                    });
                }
                else
                {
                    ActivityUtil.showDialog(activity,message,null);
                }

            }
            catch (Exception ex){}
        }
    };

    @Override
    public void onClick(View v)
    {
        String s = "";
        // Position 0 is "1 month" and gets the shorter wait notice; every longer period gets the
        // other notice.
        if(spinner.getSelectedItemPosition()==0)
        {
            s = resources.getString(R.string.chat_history_may_take_few_seconds_to_download_for_a_month);
        }
        else
        {
            s = resources.getString(R.string.chat_history_may_take_few_more_seconds_to_download_for_more_than_one_month);
        }
        // Only the positive button starts the download; cancelling leaves the button visible and
        // sends nothing.
        ActivityUtil.showConfirmationDialog(activity,s,null,resources.getString(R.string.download),resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startDownload();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * The progress container is hidden at once, then the button container animates in over 500 ms
     * and is set VISIBLE when the animation ends.
     */
    private void showDownloadButton()
    {
        view2.setVisibility(View.INVISIBLE);
        ActivityUtil.showViewAnimation(layout_buttoncontainer,true, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                layout_buttoncontainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        },500L);
    }
    /**
     * No animation runs here, because this path restores the state of a download that is already
     * running; the bar starts indeterminate.
     */
    private void showProgressView()
    {
        layout_buttoncontainer.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.VISIBLE);
        uiUpdate.setProgressbarIntermediate(true);
    }
    /**
     * Steps run in a chain: the button container animates out for 500 ms, is set INVISIBLE when
     * that ends, and only then does initiateDownload begin.
     */
    private void startDownload()
    {
        ActivityUtil.showViewAnimation(layout_buttoncontainer,false, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {


            }

            @Override
            public void onAnimationEnd(Animator animation) {

                layout_buttoncontainer.setVisibility(View.INVISIBLE);
                initiateDownload();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        },500L);
    }

    /**
     * For example, period position 2 and source position 3 give keyinterval 12 and ChatType.ROOM,
     * with roomKey = mapRooms.get(arrayListNames.get(1)).
     */
    private void initiateDownload()
    {

        ActivityUtil.showViewAnimation(view2,true, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                view2.setVisibility(View.VISIBLE);
                setText("Requesting . . .");
                int keyinterval;

                switch (spinner.getSelectedItemPosition())
                {
                    case 1: keyinterval = 3; break;
                    case 2: keyinterval = 12; break;
                    case 3: keyinterval = 36; break;
                    case 4: keyinterval = 60; break;
                    // Position 0, or any position outside 1 to 4, requests 1 month.
                    default: keyinterval = 1; break;
                }

                ChatType chatType;
                String roomKey = null;
                switch (spinnerList.getSelectedItemPosition())
                {
                    case 0:
                        chatType = ChatType.SINGLE_CHAT;
                        break;
                    case 1:
                        chatType = ChatType.GROUP_CHAT;
                        break;
                    default:
                        chatType = ChatType.ROOM;
                        // Subtracting 2 skips the fixed "One To One Chat" and "Group Chat"
                        // entries; the two single-chat types send a null roomKey.
                        roomKey = mapRooms.get(arrayListNames.get(spinnerList.getSelectedItemPosition()-2));
                        break;
                }
                // These final copies exist because the anonymous Runnable below can only capture
                // final or effectively final locals.
                final int month = keyinterval;
                final String finalRoomKey = roomKey;
                final ChatType finalChatType = chatType;
                // The Handler uses the looper of the thread running this animation callback. The
                // request is sent 500 ms after "Requesting . . ." is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        DownloadHistory.getInstance().requestDownloadHistory(month, finalRoomKey, finalChatType);
                    }
                },500L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        },500L);
    }

    private void setText(String text)
    {
        txtview.setText(text);
    }

    private class DownloadLogReceiver extends BroadcastReceiver
    {
        private String action = null;
        @Override
        public void onReceive(Context context,Intent intent)
        {
            action = intent.getAction();
            if(action.equals("DownloadRequestStatus"))
            {
                // If the status extra is missing, 0 is passed to valuefromInt.
                DownloadHistory.DownloadHistoryResponse response = DownloadHistory.DownloadHistoryResponse.valuefromInt(intent.getIntExtra("xmpp.downloadlogrequeststatus",0));
                validateResponse(response);
            }
        }
    }

    /**
     * Only FAILED and NOT_FOUND are handled here: they show the localized message and bring the
     * button back. Other statuses are ignored, since progress and completion arrive through
     * uiUpdate.
     */
    private void validateResponse(DownloadHistory.DownloadHistoryResponse response)
    {
        switch (response)
        {
            case DOWNLOADHISTORY_FAILED:
            case DOWNLOADHISTORY_NOT_FOUND:
                ActivityUtil.showDialog(activity,DownloadHistory.DownloadHistoryResponse.stringMessagefromValue(resources,response),"");
                showDownloadButton();
                break;
            default:
                break;
        }
    }

    /**
     * The contract DownloadHistory uses to update this screen; setProgressbarIntermediate(true)
     * switches the bar to indeterminate mode.
     */
    public interface DownloadHistoryUIUpdate
    {
        void resetUI();
        void setProgressbarIntermediate(boolean intermediate);
        void updateProgressInfo(String info);
        void updateProgress(int progress);
        void showMessage(String message);
    }
}
