/*
 * Builds a seven-column grid of emoji text cells for one EmojiType and reports each tap to a
 * listener. The constructor creates a RelativeLayout that holds a RecyclerView and takes a copy of
 * the type's emoji array. The adapter reads that array field on every count and bind. Calling
 * refresh swaps in a new array and redraws the grid. Each tap passes the emoji bound to that cell,
 * together with this grid's type, to the current listener.
 */
package com.privalia.srimaxutility.emoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.srimaxutility.R;
import com.privalia.srimaxutility.emoji.model.EmojiType;

public class EmojiGridView {
    private Activity myActivity;
    private int padding;
    private EmojiType emojiType;
    private Emojicon[] emojiCons;

    private RelativeLayout rootLayout = null;
    private RecyclerView recyclerView = null;
    private MyEmojiAdapter emojiAdapter;
    private EmojiView.EmojiListener emojiListener;

    public EmojiGridView(Context context, EmojiType emojiType, EmojiView.EmojiListener emojiListener) {
        // The cast requires the context to be an Activity; passing any other Context throws
        // ClassCastException here.
        this.myActivity = (Activity) context;
        // getDimension returns pixels, so the padding is resolved once and reused on all four
        // sides of every cell.
        this.padding = (int) this.myActivity.getResources().getDimension(R.dimen.value_util_8);
        this.emojiType = emojiType;

        // The listener is only read when a cell is tapped, so it can be replaced at any time
        // through setEmojiListener.
        setEmojiListener(emojiListener);
        
        rootLayout = new RelativeLayout(myActivity);
        recyclerView = new RecyclerView(myActivity);
        recyclerView.setId(R.id.util_emoji_recycler_view);
        recyclerView.setHasFixedSize(true);
        // Seven cells per row; for example, 20 emojis fill three rows, and the last row holds six.
        recyclerView.setLayoutManager(new GridLayoutManager(myActivity, 7));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        rootLayout.addView(recyclerView, -1, -2);

        // The grid keeps this array, so later changes to the type's list show only after refresh.
        emojiCons = this.emojiType.getEmojiCons();

        emojiAdapter = new MyEmojiAdapter();
        recyclerView.setAdapter(emojiAdapter);
    }

    protected void setEmojiListener(EmojiView.EmojiListener emojiListener){
        this.emojiListener = emojiListener;
    }

    protected View getView(){
        return rootLayout;
    }

    protected void refresh() {
        // The array is re-read before notifying so that getItemCount and bind see the new list;
        // notifyDataSetChanged then rebinds every visible cell.
        emojiCons = this.emojiType.getEmojiCons();
        emojiAdapter.notifyDataSetChanged();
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
                // The click listener is set once per holder, while bind only changes emojicon, so
                // after recycling a tap reports whichever emoji is currently bound.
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
                emojiListener.selectedEmoji(emojicon, emojiType);
            }
        }
    }
}
