package com.privalia.chiplibrary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Recipient suggestions: the contacts whose name (any word of it) or e-mail starts with the typed
 * text. Each row is the given layout, a TextView, showing "name (email)".
 */
public class FilterAdapter extends FilteredArrayAdapter<SimpleContact> {

    private final int layoutId;

    public FilterAdapter(Activity activity, int layoutId, ArrayList<SimpleContact> contacts) {
        super(activity, layoutId, contacts);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        SimpleContact contact = getItem(position);
        ((TextView) convertView).setText(contact.getEmail().isEmpty() ? contact.getName() : contact.getName() + " (" + contact.getEmail() + ")");
        return convertView;
    }

    @Override
    protected boolean keepObject(SimpleContact contact, String mask) {
        mask = mask.toLowerCase(Locale.ROOT);
        String name = contact.getName().toLowerCase(Locale.ROOT);
        return name.startsWith(mask) || name.contains(" " + mask) || contact.getEmail().toLowerCase(Locale.ROOT).startsWith(mask);
    }
}
