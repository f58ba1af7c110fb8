/*
 * A dialog that lists the users whose ids arrive as a comma-separated string argument. It builds a
 * FrameLayout holding a full-size list and a centred spinner in code. onActivityCreated attaches a
 * WallUsersAdapter and starts AsyncUsers. AsyncUsers splits the ids, drops empty entries and
 * queries the database in the background, then passes the cursor to refresh on the main thread,
 * which hides the spinner.
 */
package com.privalia.outputwall;

import adapters.WallUsersAdapter;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import database.DatabaseAdapter;

import java.util.ArrayList;

public class Dialog_Users extends DialogFragment {
    private ListView listView = null;
    private WallUsersAdapter adapter = null;
    private Bundle bundle = null;
    private ProgressBar progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout activityLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        listView = new ListView(getActivity());
        listView.setLayoutParams(params);
        activityLayout.addView(listView);


        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(getActivity());
        progressBar.setLayoutParams(params);
        // The spinner is added last so it draws above the list, and it stays visible until the
        // first cursor arrives.
        activityLayout.addView(progressBar);

        return activityLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new WallUsersAdapter(getContext());
        listView.setAdapter(adapter);
        bundle = getArguments();
        // The arguments must be present and hold the user-id string, or this call throws.
        new AsyncUsers().execute(bundle.getString("com.privalia.outputwall.userids"));

    }
    @Override
    public void onDestroyView() {
        // The adapter is still null if the view is destroyed before onActivityCreated runs.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private void  refresh(Cursor cursor){
        progressBar.setVisibility(View.GONE);
        adapter.changeCursor(cursor);
    }

    private class AsyncUsers extends AsyncTask<String,Void,Cursor>{

        @Override
        protected Cursor doInBackground(String... strings) {
            DatabaseAdapter dbadapter = DatabaseAdapter.getInstance();
            // split drops trailing empty parts but keeps inner and leading ones; for example,
            // ",12,,34," gives "", "12", "", "34", and the filter below keeps "12" and "34".
            String []users = strings[0].split(",");
            ArrayList<String> newusers = new ArrayList<>();
            for (short i = 0; i < users.length; i++) {
                if (!users[i].isEmpty()) {
                    newusers.add(users[i]);
                }
            }

            // Only non-empty ids are passed to the query, as a String array.
            return dbadapter.getUsers(newusers.toArray(new String[newusers.size()]));
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            refresh(cursor);
        }
    }
}
