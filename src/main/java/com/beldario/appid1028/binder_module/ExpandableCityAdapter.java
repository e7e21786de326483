/*
 * Adapts parallel lists to an expandable list. Each group map supplies a "groupName" label, and
 * children.get(g) holds the maps for group g, each with a "cityName" label. Group rows and child
 * rows inflate the same item layout and reuse a recycled view when one is passed in. Group rows
 * also show an icon that reflects whether the group is expanded.
 */
package com.beldario.appid1028.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1028.R;

import java.util.ArrayList;
import java.util.Map;

public class ExpandableCityAdapter extends BaseExpandableListAdapter {

    Context context;
    /**
     * groups and children must stay index-aligned; a group position with no children entry makes
     * getChildrenCount throw.
     */
    ArrayList<Map<String, String>> groups;
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> extras;

    /**
     * Stores the given lists without copying, so the caller's later changes show up after
     * notifyDataSetChanged.
     */
    public ExpandableCityAdapter(Context context, ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> children, ArrayList<Map<String, String>> extras) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.extras = extras;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return children.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return children.get(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions, which is why hasStableIds returns false; child ids repeat
        // across groups.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // Inflates only when there is no recycled view to reuse.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.standart_listview_item, viewGroup, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.standart_listview_item_text);
        textView.setText(groups.get(groupPosition).get("groupName"));

        ImageView imageView = (ImageView) view.findViewById(R.id.standart_listview_item_icon);
        // Set on every call because a recycled row keeps whatever visibility it had before.
        imageView.setVisibility(View.VISIBLE);

        // An expanded group shows the chevron-right drawable and a collapsed group shows the
        // expand-more drawable.
        if (isExpanded) {
            imageView.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            imageView.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.standart_listview_item, viewGroup, false);
        }

        // Only the text is set; the icon keeps the state it was inflated with in the layout.
        TextView text = (TextView) view.findViewById(R.id.standart_listview_item_text);
        text.setText(children.get(groupPosition).get(childPosition).get("cityName"));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be clicked, so child click listeners fire.
        return true;
    }
}
