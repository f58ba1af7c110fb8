package com.privalia.chiplibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The recipients field: typed names complete from the adapter's contacts and become chips. Text
 * that matches no contact (by exact name or e-mail) makes no chip.
 */
public class ContactsCompletionView extends TokenCompleteTextView<SimpleContact> {

    public ContactsCompletionView(Context context) {
        super(context);
        allowDuplicates(false);
    }

    @Override
    protected View getViewForObject(SimpleContact contact) {
        float density = getResources().getDisplayMetrics().density;
        TextView chip = new TextView(getContext());
        chip.setText(contact.getName());
        chip.setTextColor(Color.BLACK);
        chip.setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(12 * density);
        background.setColor(0xffe0e0e0);
        chip.setBackground(background);
        chip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return chip;
    }

    @Override
    protected SimpleContact defaultObject(String completionText) {
        ListAdapter adapter = getAdapter();
        if (adapter == null) return null;
        String text = completionText.trim();
        for (int i = 0; i < adapter.getCount(); i++) {
            SimpleContact contact = (SimpleContact) adapter.getItem(i);
            if (contact.getName().equalsIgnoreCase(text) || contact.getEmail().equalsIgnoreCase(text)) return contact;
        }
        return null;
    }
}
