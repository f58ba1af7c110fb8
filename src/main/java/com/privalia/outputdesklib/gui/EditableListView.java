package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputdesklib.R;
import com.privalia.srimaxutility.ActivityUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dimmed full-screen panel that lists text items (tags, followers) with a field to add one and a
 * remove mark on each. The subclass sends the change; the list is refreshed when the server's
 * answer arrives.
 */
public abstract class EditableListView extends FrameLayout {
    private final ArrayList<String> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private final EditText editText;
    private final ProgressBar progressBar;
    private final TextView txtview_empty;

    protected EditableListView(Context context, String title, String hint) {
        super(context);
        int margin = (int) getResources().getDimension(R.dimen.value_util_5);
        int marginLR = (int) getResources().getDimension(R.dimen.value_util_20);
        int marginTB = (int) getResources().getDimension(R.dimen.value_util_40);
        setPadding(marginLR, marginTB, marginLR, marginTB);
        setBackgroundColor(ContextCompat.getColor(context, R.color.desk_color_dim));
        // Taps on the dimmed border must not reach the views underneath.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(ContextCompat.getColor(context, R.color.desk_color_dialogbg));
        panel.setPadding(margin, margin, margin, margin);
        addView(panel, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        TextView txtview_title = new TextView(context);
        txtview_title.setText(title);
        txtview_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txtview_title.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
        txtview_title.setPadding(margin, margin, margin, margin);
        panel.addView(txtview_title);

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputRow.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button btn_add = new Button(context);
        btn_add.setText("Add");
        btn_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addTyped();
            }
        });
        inputRow.addView(btn_add);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        int size = (int) getResources().getDimension(R.dimen.value_util_25);
        inputRow.addView(progressBar, new LinearLayout.LayoutParams(size, size));
        panel.addView(inputRow);

        txtview_empty = new TextView(context);
        txtview_empty.setText("None");
        txtview_empty.setTextColor(Color.GRAY);
        txtview_empty.setPadding(margin, margin, margin, margin);
        panel.addView(txtview_empty);

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        panel.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Sends the addition of a valid, new item.
     */
    protected abstract void add(String item);

    protected abstract void remove(String item);

    /**
     * Returns an error text for an item that cannot be added, or null.
     */
    protected String validate(String item) {
        return null;
    }

    private void addTyped() {
        String item = editText.getText().toString().trim();
        if (item.isEmpty())
            return;
        String error = items.contains(item) ? "'" + item + "' is already there" : validate(item);
        if (error != null) {
            ActivityUtil.showToastMessage(getContext(), error);
            return;
        }
        setBusy(true);
        add(item);
    }

    protected ArrayList<String> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Shows the items of a JSON array text; unreadable text shows an empty list.
     */
    protected void setItems(String json) {
        items.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                items.add(array.getString(i));
        } catch (JSONException e) {
            // An empty or unreadable list shows as empty.
        }
        txtview_empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * A finished change also clears the field.
     */
    protected void changeDone(String json) {
        setBusy(false);
        editText.setText("");
        setItems(json);
    }

    protected void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    protected static JSONArray toJsonArray(ArrayList<String> list) {
        JSONArray array = new JSONArray();
        for (String item : list)
            array.put(item);
        return array;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            int padding = (int) context.getResources().getDimension(R.dimen.value_util_8);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            final String item = items.get(position);
            TextView text = new TextView(context);
            text.setText(item);
            text.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView removeMark = new TextView(context);
            removeMark.setText("\u2715");
            removeMark.setTextColor(Color.GRAY);
            removeMark.setPadding(padding, 0, padding, 0);
            removeMark.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBusy(true);
                    remove(item);
                }
            });
            row.addView(removeMark);
            return row;
        }
    }
}
