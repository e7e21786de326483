/*
 * Supplies a fixed three-row RecyclerView list for the directions picker. Each position's title is
 * paired with the icon at the same index. The row count comes from TITLES, so both arrays must
 * keep the same length and order.
 */
package com.beldario.appid1028.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1028.R;

/**
 * The three choices of the directions picker for a route start or end, in the positions
 * GetDirectionFragment acts on: 0 my location, 1 search, 2 favourites.
 */
public class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.Holder> {

    private static final int[] TITLES = {R.string.screens_my_location, R.string.screens_search, R.string.screens_favorites};
    /**
     * Indexed in step with TITLES; a shorter array would throw on bind.
     */
    private static final int[] ICONS = {android.R.drawable.ic_menu_mylocation, R.drawable.ic_search_black_24dp,
            android.R.drawable.btn_star_big_on};

    private final Context context;

    public DirectionsAdapter(Context context) {
        this.context = context;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final ImageView icon;

        Holder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.standart_listview_item_text);
            icon = (ImageView) view.findViewById(R.id.standart_listview_item_icon);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.standart_listview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(TITLES[position]);
        holder.icon.setImageResource(ICONS[position]);
        // Set visible on every bind, so a recycled holder always shows its icon.
        holder.icon.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return TITLES.length;
    }
}
