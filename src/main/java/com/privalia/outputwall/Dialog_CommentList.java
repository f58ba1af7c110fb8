/*
 * A full-screen dialog that lists one post's comments, with the post id taken from the arguments,
 * through a CommentAdapter fed by a database cursor. A header row with "Show previous comments"
 * asks OutputWallHandler for older comments, using the comment id read from the first row of the
 * latest cursor. A "wall_refresh_comments" broadcast reloads the cursor. When that broadcast is
 * for this post, the list scrolls to the bottom if it was already there, and any error text is
 * shown. New comments are saved and sent on a background task. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, and the adapter's cursor is dropped there too.
 */
package com.privalia.outputwall;

import adapters.CommentAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import backend.OutputWallHandler;

import callback.PostCallback;

import config.OutputWallConfig;

import database.DatabaseAdapter;
import database.models.Comment;

import com.privalia.srimaxutility.ActivityUtil;
import util.WallUtils;

public class Dialog_CommentList extends DialogFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {


    private Activity activity = null;
    private RelativeLayout parentlayout = null;
    private DatabaseAdapter dbAdapter = null;
    private PostCallback postCallback = null;
    /**
     * True while the last row is visible, so incoming refreshes only scroll the list if the user
     * was already at the bottom.
     */
    private boolean scrollEnd = false;
    private FrameLayout frameLayout = null;
    private ListView listView = null;
    private CommentAdapter commentAdapter = null;

    /**
     * commentid is the comment_id of the first row of the latest cursor, used as the anchor when
     * fetching older comments; it stays 0 until a non-empty cursor is loaded.
     */
    private long commentid,postid;

    private TextView textView = null;
    private ProgressBar progressBar = null;
    private Button button_post = null;
    private EditText editText = null;



    /**
     * Must be called before onCreateView, because that is where the adapter receives the callback.
     */
    public void setPostCallback(PostCallback callback){
        postCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dbAdapter= DatabaseAdapter.getInstance();
        Bundle bundle = getArguments();
        // The arguments must be present and hold the post id, or this call throws.
        postid = bundle.getLong("com.privalia.outputwall.postid");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog!=null){
            // Sized here, once the dialog exists, so that it fills the screen instead of wrapping
            // its content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_commentview,container);
        editText = (EditText) view.findViewById(R.id.layout_commentview_edittext);
        button_post = (Button)view.findViewById(R.id.layout_commentview_postbutton);
        button_post.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.layout_commentview_commentslist);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                try{
                    // The adapter count includes the header row, and so does the last visible
                    // position, so they compare like for like. The catch covers cases such as a
                    // null adapter, and scrollEnd then keeps its old value.
                    if (view.getLastVisiblePosition() == view.getAdapter().getCount()-1) {
                        scrollEnd = true;
                    } else {
                        scrollEnd = false;
                    }
                }catch (Exception ex){
                }
            }
        });

        listView.setOnItemLongClickListener(this);

        commentAdapter = new CommentAdapter(getContext());
        commentAdapter.setPostCallback(postCallback);
        listView.setAdapter(commentAdapter);

        // Building the header also creates textView and progressBar, which showProgress uses, so
        // it must run before any refresh.
        initializeHeaderView();
        listView.addHeaderView(frameLayout);

        IntentFilter filter = new IntentFilter();
        filter.addAction("wall_refresh_comments");
        // Paired with the unregister in onDestroyView; the receiver is registered again each time
        // the view is created.
        WallUtils.registerMyReceiver(activity,receiver,filter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load runs here, after the views and the header exist.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Failures to unregister, such as a receiver that was never registered, are ignored.
            activity.unregisterReceiver(receiver);
        }catch (Exception ex){}

        // Passing null makes the adapter let go of its current cursor once the view is gone.
        commentAdapter.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        if(validateContent()){
            OutputWallConfig config = OutputWallConfig.getInstance();
            Comment comment = new Comment();
            comment.name = config.myDisplayName;
            comment.message = editText.getText().toString();
            comment.module_id = postid;
            comment.created_by = config.myuserid;
            comment.comment_id = 0;
            comment.setCreatedDate(System.currentTimeMillis());
            // Saving and sending run in the background; the input is cleared at once, whatever the
            // outcome.
            new AsyncComment().execute(comment);
            editText.setText("");

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only comment rows carry a ViewHolder tag; the header has none, so a long press on it is
        // not consumed.
        CommentAdapter.ViewHolder holder = (CommentAdapter.ViewHolder) view.getTag();
        if(holder == null){
            return false;
        }
        holder.showDeleteIcon();

        return true;
    }

    private boolean validateContent(){

        if(editText.getText().toString().isEmpty()){
            ActivityUtil.showToast(getContext(),"Comment is empty!");
            return false;
        }
        return true;
    }
    private void refresh(){

        showProgress(true);
        // The query runs on the main thread. If it returns no rows, commentid keeps its previous
        // value.
        Cursor cursor = dbAdapter.getComments(postid);
        if(cursor.moveToFirst()){
            Comment comment = new Comment();
            comment.bind(cursor);
            commentid = comment.comment_id;
        }
        showProgress(false);
        commentAdapter.changeCursor(cursor);
    }

    private void scrollToBottom(){
        if(scrollEnd){
            try{
                // Because the header takes position 0, the adapter count is the list position of
                // the last comment. For example, with 3 comments the header is at 0 and the
                // comments at 1 to 3, so setSelection(3) lands on the last comment.
                listView.setSelection(commentAdapter.getCount());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void showProgress(final boolean status){

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // true swaps the link text for the spinner, and false swaps back; the final visibility is
        // set again when each fade ends.
        textView.setVisibility(status ? View.GONE : View.VISIBLE);
        textView.animate().setDuration(shortAnimTime).alpha(
                status ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                textView.setVisibility(status ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(status?View.VISIBLE:View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(status?1:0).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.setVisibility(status?View.VISIBLE:View.GONE);
            }
        });
    }
    /**
     * The spinner stays up until refresh() hides it, and the wall_refresh_comments receiver
     * triggers that refresh.
     */
    private void showPreviousComments(){
        showProgress(true);
        OutputWallHandler handler = OutputWallHandler.getInstance();
        handler.fetchMoreComments(postid,commentid);
    }

    private void initializeHeaderView(){

        int textpadding = (int) getResources().getDimension(R.dimen.wall_value_10);

        //Initialize the frameLayout
        frameLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        //Setup the textview
        textView = new TextView(activity);
        textView.setLayoutParams(params);
        textView.setPadding(textpadding,textpadding,textpadding,textpadding);
        textView.setTextColor(ContextCompat.getColor(activity,R.color.wall_blue));
        textView.setText("Show previous comments");
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPreviousComments();
            }
        });

        frameLayout.addView(textView);

        //Setup the progressbar
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(View.GONE);
        frameLayout.addView(progressBar);
    }

    /**
     * Every matching broadcast reloads the list, but the scroll and the error dialog only happen
     * when the broadcast's post id matches this dialog's post id, which defaults to 0 if absent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {

            action = intent.getAction();

            if(action.equals("wall_refresh_comments")){
                long moduleid = intent.getLongExtra("com.privalia.outputwall.postid",0);
                String errorMsg = intent.getStringExtra("com.privalia.outputwall.errormsg");
                refresh();
                if(postid == moduleid){
                    scrollToBottom();
                    // Both a null and an empty error message are skipped, so no dialog is shown
                    // for them.
                    if(errorMsg!=null){
                        if(!errorMsg.isEmpty()){
                            ActivityUtil.showDialog(getActivity(),errorMsg,"Error");
                        }
                    }
                }
            }
        }
    };

    private class AsyncComment extends AsyncTask<Comment,Void,Void>{

        @Override
        protected Void doInBackground(Comment... comments) {

            Comment comment = comments[0];
            // The comment is saved locally first and then sent, in that order, on this background
            // thread.
            comment.save();
            comment.send();

            return null;
        }
    }
}
