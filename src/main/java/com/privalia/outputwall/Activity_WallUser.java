package com.privalia.outputwall;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.privalia.srimaxutility.BaseActivity;

/**
 * One user's wall, opened from a post's header: extras "com.privalia.outputwall.userid" and
 * "com.privalia.outputwall.displayname" (the title).
 */
public class Activity_WallUser extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        layout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.wall_value_50)));

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.wall_id_4);
        layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(layout);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getIntent().getStringExtra("com.privalia.outputwall.displayname"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // After a re-creation the fragment manager has brought the fragment back already.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("com.privalia.outputwall.userid", getIntent().getStringExtra("com.privalia.outputwall.userid"));
            Fragment_WallUser fragment = new Fragment_WallUser();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.wall_id_4, fragment, "OUMWALLUSER").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
