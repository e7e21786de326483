/*
 * Premium purchase screen with a title, a pager of four PremiumFragment pages, a buy button
 * showing the price from Prefs, and a cancel button. The host must implement NavigationCallbacks,
 * cast in onAttach. The "position" argument sets the pager page on every onResume and is passed to
 * setZoomLevel when buy is pressed. Cancel calls showVoiceAlert on the host.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.NavigationCallbacks;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Prefs;

public class ProFragment extends Fragment implements View.OnClickListener {

    private ViewPager pager;
    private NavigationCallbacks listener;
    /**
     * Disposed in onDestroy, tying whatever it holds to the fragment's lifetime.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Inner class, so it can be built with this fragment's child fragment manager in onCreateView.
     */
    private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

        public PremiumPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new page is built on every call, with the position as its only argument.
            Fragment fragment = new PremiumFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages, matching the positions 0 to 3 that PremiumFragment handles.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Parcelable saveState() {
            // Returning an empty bundle and ignoring it in restoreState means the adapter keeps no
            // page state across re-creation, and pages are built again through getItem.
            return new Bundle();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * The same position is the page opened in onResume and the value passed to setZoomLevel on
     * buy.
     */
    public static ProFragment newInstance(int position) {
        ProFragment proFragment = new ProFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        proFragment.setArguments(args);
        return proFragment;
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.debug("ProFragment", "onAttach");
        super.onAttach(context);
        try {
            this.listener = (NavigationCallbacks) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("ProFragment", "onCreateView");
        View root = inflater.inflate(R.layout.premium, container, false);

        TextView tv = (TextView) root.findViewById(R.id.premium_title);
        tv.setText(String.format("%s PRO", getString(R.string.app_name)));
        // The title is hidden only on a non-tablet in landscape; tablets, and phones in portrait,
        // show it.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet && !isPortrait()) {
            tv.setVisibility(View.GONE);
        }

        pager = (ViewPager) root.findViewById(R.id.premium_view_pager);

        // Pages are added through this fragment's child fragment manager, so they go with it.
        PremiumPagerAdapter adapter = new PremiumPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The adapter's page count is fixed, so this only asks the pager to redraw from it.
        adapter.notifyDataSetChanged();

        Button mButtonBuy = (Button) root.findViewById(R.id.premium_buy);
        // For example "Buy (price)", with the price text taken from Prefs as it is.
        mButtonBuy.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
        mButtonBuy.setOnClickListener(this);

        Button cancel = (Button) root.findViewById(R.id.premium_cancel);
        cancel.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so a page the user swiped to is replaced by the argument's
        // page after leaving and returning.
        int position = getArguments().getInt("position");
        LogUtils.debug("ProFragment", "position: " + position);
        pager.setCurrentItem(position);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.premium_buy:
                if (listener != null) {
                    // This uses the argument's position, not the page the pager shows now.
                    int position = getArguments().getInt("position");
                    LogUtils.debug("ProFragment", "buy position: " + position);
                    listener.setZoomLevel(position);
                }
                break;
            case R.id.premium_cancel:
                if (listener != null) {
                    listener.showVoiceAlert();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disposables.dispose();
    }
}
