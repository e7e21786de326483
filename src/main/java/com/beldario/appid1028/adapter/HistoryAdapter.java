/*
 * Adapts a SparseArray of history rows for a ListView using the platform's two-line item. A
 * position is read with valueAt, so rows appear in key order whatever the keys' values are.
 */
package com.beldario.appid1028.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Search history rows (easy_search_history): the name, and the address below it when there is one.
 */
public class HistoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final SparseArray<HashMap<String, String>> entries;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // A null array shows an empty list instead of throwing.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return entries.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, not database keys.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused; every field is reset below, so no old text remains.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HashMap<String, String> entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.get("name"));
        String address = entry.get("address");
        TextView addressView = (TextView) view.findViewById(android.R.id.text2);
        addressView.setText(address);
        // A missing or empty address hides the second line, e.g. for a search result row with no
        // address.
        addressView.setVisibility(address == null || address.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
