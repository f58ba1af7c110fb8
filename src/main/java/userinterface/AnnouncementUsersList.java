/*
 * Shows a dialog that lists the users named in one announcement id, one row per user with an oval
 * avatar and a name. show() puts the id into the arguments bundle. onCreateView builds a loading
 * view and a list in code, and onViewCreated starts AsyncFillList, which queries the users on a
 * worker thread. On the main thread it then either dismisses the dialog when no row matched, or
 * switches to the list and attaches a cursor adapter whose cursor is released again in
 * onDestroyView.
 */
package userinterface;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.makeramen.roundedimageview.RoundedImageView;
import com.privalia.outputdesklib.views.LoadingView;

import database.DataBaseAdapter;
import database.messengermodel.User;

import panel.ParentLayout;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * Dialog listing the users behind one announcement id. The id arrives in the arguments bundle
 * under the "privalia.outputmessenger.jabberid" key.
 */
public class AnnouncementUsersList extends DialogFragment {

    /**
     * Set in onCreate from the hosting activity; the background query and the row holder reach the
     * database adapter and the avatars through it.
     */
    private MyApplication application = null;
    private Activity activity = null;
    private Resources resources = null;
    private ParentLayout parentLayout = null;
    /**
     * Reused for both children in onCreateView, so a new object is created before each use.
     */
    private RelativeLayout.LayoutParams params = null;
    private LoadingView loadingView = null;
    private ListView listView = null;

    /**
     * Pixel size of an avatar, read in onCreate; the row holder compares each bitmap's height
     * against it when choosing a scale type. The cast through short drops any fractional part, so
     * 45.5 becomes 45.
     */
    private int avatar_height = 0;

    /**
     * The activity must be an AppCompatActivity, because the cast below is what gives access to
     * the support fragment manager.
     */
    public static void show(Activity activity, String jabberID){
        Bundle bundle = new Bundle();
        bundle.putString("privalia.outputmessenger.jabberid", jabberID);

        AnnouncementUsersList dialogFragment = new AnnouncementUsersList();
        dialogFragment.setArguments(bundle);
        FragmentManager fragmentManager = ((AppCompatActivity)activity).getSupportFragmentManager();
        dialogFragment.show(fragmentManager, "OUM_ANNOUNCEMENTUSERS");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled here, before onCreateView runs, because view building reads activity and
        // resources.
        activity = getActivity();
        application = (MyApplication)activity.getApplication();
        resources = getResources();

        avatar_height = (short) resources.getDimension(R.dimen.photo_size_45);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both children go into one parent, and only one of them is visible at a time:
        // showLoadingview and showListView swap between them.
        parentLayout = new ParentLayout(activity);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (short) resources.getDimension(R.dimen.value_15);
        params.bottomMargin = (short) resources.getDimension(R.dimen.value_15);
        loadingView = new LoadingView(activity);
        loadingView.setLayoutParams(params);
        loadingView.showLoadingProgress();
        parentLayout.addView(loadingView);

        // A fresh params object is needed here because the previous one now belongs to the loading
        // view.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listView = new ListView(activity);
        listView.setLayoutParams(params);

        int color = ContextCompat.getColor(activity, com.privalia.outputobo.R.color.util_divider_color);
        // Two equal colours give a solid divider, which the next lines place between rows at one
        // pixel high.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{color, color});
        listView.setDivider(gradientDrawable);
        listView.setDividerHeight(1);
        parentLayout.addView(listView);

        return parentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loading view stays up until the query returns; if no id is present, no query starts
        // and it remains showing.
        showLoadingview();
        String jabberid = getArguments().getString("privalia.outputmessenger.jabberid");
        if(jabberid!=null){
            AsyncFillList asyncFillList = new AsyncFillList();
            asyncFillList.execute(jabberid);
        }

    }

    private void showLoadingview(){
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void showListView(){
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the adapter's current cursor, so the query result is released
        // together with the view.
        if(listView != null && listView.getAdapter() instanceof CursorAdapter)
            ((CursorAdapter) listView.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    /**
     * Runs the user query off the main thread and hands the resulting cursor to onPostExecute on
     * the main thread.
     */
    private class AsyncFillList extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... strings) {
            DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
            // Keeps only the text before the first '@' and splits it on ';'. For example,
            // "a;b;c@host" becomes "a;b;c" and then the three ids "a", "b", "c".
            String[] jabberids = strings[0].split("@")[0].split(";");

            // Builds one placeholder per id so the ids are passed as selection arguments; the
            // count is narrowed to short for makePlaceHolder.
            String selection = "userid in ("+dataBaseAdapter.makePlaceHolder((short)jabberids.length)+")";
            return dataBaseAdapter.getUsers(null, selection, jabberids);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // When no user matched, no adapter will take over the cursor, so it is closed here and
            // the dialog goes away instead of showing an empty list.
            if(cursor.getCount()==0){
                cursor.close();
                dismiss();
                return;
            }
            showListView();
            // From here on the adapter owns the cursor, and onDestroyView closes it.
            AnnouncementUsersAdapter adapter = new AnnouncementUsersAdapter(activity, cursor);
            listView.setAdapter(adapter);
        }

    }

    /**
     * Turns each cursor row into a User and shows that user's name and avatar in a row built in
     * code.
     */
    private class AnnouncementUsersAdapter extends CursorAdapter {

        private Context myContext = null;

        public AnnouncementUsersAdapter(Context context, Cursor cursor) {
            // Passing false turns off automatic requery, so the rows reflect the cursor as it was
            // delivered.
            super(context, cursor, false);
            myContext = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Builds a new row tree; CursorAdapter then calls bindView to fill it with the current
            // row's data.
            return createView();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.bindObject(new User(cursor));
        }

        private View createView(){

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The same value sets the row padding and the text's gap from the avatar.
            int padding_5 = (short) resources.getDimension(R.dimen.value_5);

            RelativeLayout relativeLayout = new RelativeLayout(activity);
            relativeLayout.setLayoutParams(layoutParams);
            relativeLayout.setPadding(padding_5, padding_5, padding_5, padding_5);

            int avatar_height = (short) resources.getDimension(R.dimen.photo_size_45);

            layoutParams = new RelativeLayout.LayoutParams(avatar_height, avatar_height);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            RoundedImageView imageView_avatar = new RoundedImageView(activity);
            imageView_avatar.setOval(true);
            imageView_avatar.setLayoutParams(layoutParams);
            // This id is the anchor for the text view's RIGHT_OF rule below.
            imageView_avatar.setId(R.id.id_2);
            relativeLayout.addView(imageView_avatar);

            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_2);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.leftMargin = padding_5;
            TextView txtview = new TextView(activity);
            txtview.setLayoutParams(layoutParams);
            txtview.setTextColor(ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.util_textReadableColor));
            relativeLayout.addView(txtview);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgview_avatar = imageView_avatar;
            viewHolder.txtview = txtview;

            // Storing the holder as the tag lets bindView reach the children of a reused row
            // without searching for them.
            relativeLayout.setTag(viewHolder);
            return relativeLayout;
        }

        private class ViewHolder {

            protected ImageView imgview_avatar = null;
            protected TextView txtview = null;
            private Bitmap bmp_avatar = null;

            /**
             * Shows the user's name, loads the avatar bitmap for the user's id from the
             * application, and picks a scale type from the bitmap's height against avatar_height.
             */
            protected void bindObject(User user) {
                txtview.setText(user.name);
                bmp_avatar = application.getAvatar(user.userid);
                imgview_avatar.setImageBitmap(bmp_avatar);
                imgview_avatar.setScaleType(application.getScaleType(bmp_avatar.getHeight(), avatar_height));
            }

        }

    }

}
