/*
 * A Fragment version of the emoji grid, showing the EmojiType whose int code is passed in its
 * arguments under KEY_EMOJI_TYPE. Lifecycle order matters: onCreate stores the activity and
 * padding, and onCreateView builds the grid and registers a broadcast receiver. Then onViewCreated
 * resolves the type and attaches the adapter, and onDestroyView unregisters the receiver. Refresh
 * broadcasts carry a type code, and only the fragment showing that type reloads its array. Taps
 * are reported with this fragment's type to a listener that must be set beforehand.
 */
package com.privalia.srimaxutility.emoji;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.srimaxutility.R;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.emoji.model.EmojiType;

@Deprecated
public class FragmentEmoji extends Fragment{
    /**
     * This key is used both for the fragment argument and for the broadcast extra; its value is an
     * int passed to EmojiType.fromInt.
     */
    public static String KEY_EMOJI_TYPE = "com.privalia.srimaxutility.emojiType";

    private Activity myActivity;
    private int padding;
    private EmojiType emojiType;
    private Emojicon[] emojiCons;

    private RelativeLayout rootLayout = null;
    private RecyclerView recyclerView = null;
    private MyEmojiAdapter emojiAdapter;
    private EmojiView.EmojiListener emojiListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.myActivity = getActivity();
        // The activity is captured here, so the fragment must be attached by onCreate; the later
        // lifecycle methods rely on myActivity.
        this.padding = (int) myActivity.getResources().getDimension(R.dimen.value_util_8);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new RelativeLayout(getActivity());
        recyclerView = new RecyclerView(myActivity);
        recyclerView.setId(R.id.util_emoji_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(myActivity, 7));
        rootLayout.addView(recyclerView, -1, -2);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("util_refresh_emoji_keyboard");
        // The receiver lives as long as the view: it is registered here and unregistered in
        // onDestroyView.
        Util.registerMyReceiver(myActivity, mReceiver, intentFilter);

        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must be non-null; if the key is absent, getInt returns 0, which goes to
        // fromInt like any other code.
        emojiType = EmojiType.fromInt(getArguments().getInt(KEY_EMOJI_TYPE));
        emojiCons = emojiType.getEmojiCons();

        emojiAdapter = new MyEmojiAdapter();
        // The adapter is attached only after emojiCons is set, because getItemCount reads its
        // length.
        recyclerView.setAdapter(emojiAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Any exception from unregistering, such as for a receiver that was never registered,
            // is caught, so view teardown continues.
            myActivity.unregisterReceiver(mReceiver);
        }
        catch (Exception e){}
    }

    protected void setEmojiListener(EmojiView.EmojiListener emojiListener){
        this.emojiListener = emojiListener;
    }

    private void refresh(EmojiType emojiType) {
        // Every registered fragment receives the broadcast; this identity check on the enum lets
        // only the one showing the named type reload and redraw.
        if (emojiType == this.emojiType) {
            emojiCons = this.emojiType.getEmojiCons();
            emojiAdapter.notifyDataSetChanged();
        }
    }

    private class MyEmojiAdapter extends RecyclerView.Adapter<MyEmojiAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(newTextView());
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // The count reads the outer field on each call, so it follows the array swapped in by
            // refresh.
            return emojiCons.length;
        }

        private TextView newTextView() {
            TextView textView = new TextView(myActivity);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(25);
            textView.setTextColor(Color.BLACK);
            return textView;
        }

        private class ViewHolder extends RecyclerView.ViewHolder{
            private Emojicon emojicon;
            private TextView txtView;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                txtView = (TextView) itemView;
                // The ripple background gives tap feedback; the click listener is set once per
                // holder and reads whatever emojicon bind last stored.
                txtView.setBackgroundResource(R.drawable.util_ripple_small);
                txtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClicked();
                    }
                });
            }
            public void bind(int index){
                emojicon = emojiCons[index];
                txtView.setText(emojicon.emoji);
            }

            private void itemClicked(){
                // emojiListener must already be set through setEmojiListener, or the first tap
                // throws NullPointerException.
                emojiListener.selectedEmoji(emojicon, emojiType);
            }
        }
    }
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only the refresh action, so that case is the one that acts.
            switch (action) {
                case "util_refresh_emoji_keyboard":
                    // A broadcast without the extra yields 0, which is resolved by fromInt like
                    // any other code before refresh compares it.
                    refresh(EmojiType.fromInt(intent.getIntExtra(KEY_EMOJI_TYPE, 0)));
                    break;
            }
        }
    };
}
