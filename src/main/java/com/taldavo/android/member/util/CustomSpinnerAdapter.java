/*
 * Backs a spinner with a list of strings that only grows at its end, each row showing its item in
 * the text1 view of form_filter_dropdown.
 */
package com.taldavo.android.member.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldavo.android.member.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over plain strings, drawn like the other form spinners.
 */
public class CustomSpinnerAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<String> items = new ArrayList<>();

    public CustomSpinnerAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addItem(String item) {
        // Duplicates are kept; the notify makes an attached spinner redraw.
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items are only appended, so an item's position, and with it its id, never changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. BaseAdapter's drop-down rows also come from
        // getView, so the open list uses this same layout.
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.form_filter_dropdown, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(items.get(position));
        return view;
    }
}
