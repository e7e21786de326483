/*
 * Lists catalogue rows from a SparseArray in key order. Each row is labelled with the map_name
 * column for the language given at construction, e.g. language "en" reads map_name_en.
 */
package com.beldario.appid1028.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1028.R;

import java.util.HashMap;

/**
 * Catalogue rows (map_list_first / map_list), each showing its map_name_<language>. A null list
 * shows nothing.
 */
public class MapListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final SparseArray<HashMap<String, String>> entries;
    private final String language;

    public MapListAdapter(Context context, SparseArray<HashMap<String, String>> entries, String language) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
        this.language = language;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // Reads by valueAt, so callers pass list positions, not SparseArray keys.
        return entries.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A view is inflated only when there is none to recycle; the text is set on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView text = (TextView) view.findViewById(R.id.standart_listview_item_text);
        // A row without that language's column shows empty text.
        text.setText(getItem(position).get("map_name_" + language));
        return view;
    }
}
