package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.privalia.outputdesklib.callback.FragmentCallback;
import com.privalia.outputdesklib.common.CommandState;
import com.privalia.outputdesklib.model.CannedResponse;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;

/**
 * Picks a canned response for an email reply. The list is asked for when it is not there yet; the
 * picked response's text is fetched when missing, and the activity then finishes with the
 * response id as its result.
 */
public class Fragment_Desk_CannedResponse extends Fragment implements FragmentCallback, AdapterView.OnItemClickListener {
    static final int CMD_CANNED_RESPONSE_LIST = 10;

    private Activity activity = null;
    private OutputDesk outputDesk = null;
    private ViewSwitcher viewSwitcher = null;
    private LoadingView loadingView = null;
    private ListView listView = null;
    private ArrayList<CannedResponse> responses = new ArrayList<>();
    /**
     * Id of the picked response whose text is being fetched, or null.
     */
    private String pendingId = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("desk_cannedresponse_list".equals(action)) {
                refresh();
            } else if ("desk_cannedresponse_detail".equals(action)) {
                String id = intent.getStringExtra("com.privalia.outputdesklib.gui.cannedid");
                if (id != null && id.equals(pendingId))
                    picked(id);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        outputDesk = OutputDesk.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.layout_toolbar, layout, false);
        toolbar.setTitle("Canned Responses");
        layout.addView(toolbar);

        viewSwitcher = new ViewSwitcher(activity);
        loadingView = new LoadingView(activity);
        viewSwitcher.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView = new ListView(activity);
        listView.setOnItemClickListener(this);
        viewSwitcher.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(viewSwitcher, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        IntentFilter filter = new IntentFilter();
        filter.addAction("desk_cannedresponse_list");
        filter.addAction("desk_cannedresponse_detail");
        Util.registerMyReceiver(activity, receiver, filter);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadingView.showLoadingProgress();
        if (CannedResponse.getAll().isEmpty()
                && outputDesk.isCommandActive(CMD_CANNED_RESPONSE_LIST) != CommandState.Requested.ordinal())
            OutputDeskHandler.getInstance().requestCannedResponseList();
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * An empty list stays on the loading view while the list is being asked for.
     */
    private void refresh() {
        responses = CannedResponse.getAll();
        ArrayList<String> titles = new ArrayList<>();
        for (CannedResponse response : responses)
            titles.add(response.title);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        if (!responses.isEmpty()) {
            if (viewSwitcher.getCurrentView() != listView)
                viewSwitcher.showNext();
        } else if (outputDesk.isCommandActive(CMD_CANNED_RESPONSE_LIST) != CommandState.Requested.ordinal()) {
            loadingView.showInfo("No canned responses");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (pendingId != null || position >= responses.size())
            return;
        CannedResponse response = responses.get(position);
        if (!response.resonse_description.isEmpty()) {
            picked(response.id);
            return;
        }
        pendingId = response.id;
        if (viewSwitcher.getCurrentView() != loadingView)
            viewSwitcher.showNext();
        loadingView.showLoadingProgress();
        OutputDeskHandler.getInstance().requestCannedResponseDetail(response.id);
    }

    private void picked(String id) {
        pendingId = null;
        Intent data = new Intent();
        data.putExtra("com.privalia.outputdesklib.gui.cannedid", id);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
