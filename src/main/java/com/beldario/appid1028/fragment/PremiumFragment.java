/*
 * One page of the premium feature carousel that ProFragment's pager adapter creates. It reads the
 * "position" argument and sets the icon and text for positions 0 to 3. Any other position keeps
 * the layout's own icon and text.
 */
package com.beldario.appid1028.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.helper.LogUtils;

public class PremiumFragment extends Fragment {

    private ImageView iconView;
    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.premium_fragment, container, false);
        iconView = (ImageView) root.findViewById(R.id.premium_fragment_iv);
        textView = (TextView) root.findViewById(R.id.premium_fragment_tv);

        Bundle bundle = getArguments();
        // The bundle must be non-null; a missing "position" key reads as 0 and shows the first
        // page's content.
        int position = bundle.getInt("position");
        // The four branches match the four pages that ProFragment's adapter reports in getCount.
        if (position == 0) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
            textView.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        } else if (position == 1) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
            textView.setText(getString(R.string.offline_routing));
        } else if (position == 2) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            textView.setText(getString(R.string.offline_address_search));
        } else if (position == 3) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
            textView.setText(getString(R.string.no_ads));
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.debug("PremiumFragment", "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.debug("PremiumFragment", "onViewStateRestored");
    }
}
