package com.privalia.outputwall;

import android.database.Cursor;
import android.os.Bundle;

import database.models.Post;

/**
 * The posts of one user (argument "com.privalia.outputwall.userid"), newest first. While it is
 * shown its user is the active user, whose posts the wall handler accepts; scrolling to the end
 * asks for the user's posts older than the oldest one shown.
 */
public class Fragment_WallUser extends Fragment_Wall {

    private static volatile String activeUser = "";

    private String userid = "";
    private volatile boolean loading = false;
    private volatile boolean endReached = false;

    /** The user whose posts are shown; "" when no user's wall is open. */
    public static String getActiveUser() {
        return activeUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userid = getArguments().getString("com.privalia.outputwall.userid", "");
        activeUser = userid;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another user's wall opened over this one may have taken the place.
        activeUser = userid;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activeUser.equals(userid)) {
            activeUser = "";
        }
    }

    @Override
    protected boolean isMainWall() {
        return false;
    }

    @Override
    protected String refreshAction() {
        return "wall_post_user_refresh";
    }

    @Override
    protected Cursor queryPosts() {
        return dbAdapter.getUserPosts(userid);
    }

    @Override
    protected void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        endReached = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                wallHandler.fetchPost(userid, 0);
                loading = false;
            }
        }).start();
    }

    @Override
    protected void reload() {
        startLoading();
    }

    @Override
    protected boolean isLoading() {
        return loading;
    }

    @Override
    protected boolean hasMorePages() {
        return !loading && !endReached;
    }

    /** The page before the oldest stored post; no new post means the user has no older ones. */
    @Override
    protected void fetchMorePosts() {
        long oldest = 0;
        int before = 0;
        Cursor cursor = queryPosts();
        if (cursor.moveToLast()) {
            oldest = cursor.getLong(cursor.getColumnIndex(Post.C_POST_ID));
            before = cursor.getCount();
        }
        cursor.close();
        if (oldest == 0) {
            endReached = true;
            return;
        }
        wallHandler.fetchPost(userid, (int) oldest);
        Cursor after = queryPosts();
        endReached = after.getCount() <= before;
        after.close();
    }
}
