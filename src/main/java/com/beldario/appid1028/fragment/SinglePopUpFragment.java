/*
 * Shows one promotional entry, picked at random, in a pop-up card. onAttach builds the entry list
 * from AppPromoHelper and appends a premium-purchase entry. onCreateView shuffles that list, shows
 * the first entry's colour, text and big icon, and wires the controls. The host Activity must
 * implement ProgressCallbacks: every close or action-button click reports back through closePopUp,
 * and the action button then runs the action chosen by the entry's actionType. The "don't show
 * again" checkbox writes straight to preferences.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.PreferenceKeys;
import com.beldario.appid1028.callbacks.ProgressCallbacks;
import com.beldario.appid1028.helper.AllInOne;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.IntentChooser;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.ads.AppPromoHelper;
import com.beldario.appid1028.start.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SinglePopUpFragment extends Fragment {

	private MyPreferencesManager preferences;
	private ProgressCallbacks listener;
	private AppPromoHelper promoHelper;
	private ArrayList<AppEntry> popUpItems = new ArrayList<AppEntry>();

	/**
	 * Values put in the argument bundle survive fragment recreation, unlike constructor
	 * parameters.
	 */
	public static SinglePopUpFragment newInstance(int titleColor) {
		SinglePopUpFragment fragment = new SinglePopUpFragment();

		Bundle args = new Bundle();
		args.putInt("titleColor", titleColor);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		Log.d("SinglePopUpFragment", "onAttach");
		super.onAttach(context);
		// The cast fails at attach time if the host does not implement ProgressCallbacks, so the
		// click handlers can use listener without null checks.
		try {
			listener = (ProgressCallbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ProgressCallbacks");
		}

		preferences = new MyPreferencesManager(context);

		promoHelper = new AppPromoHelper();
		// The field is replaced by the helper's list before the premium entry is appended, so the
		// premium entry is always one of the candidates.
		popUpItems = promoHelper.getAppList(context);

		String text = context.getString(R.string.buy_premium_q) + " " + context.getString(R.string.you_get_no_ads_offline_search_offline_routing);
		// Type 4 marks this premium entry. onCreateView relabels the button for it and routes its
		// click to showPremiumPromptLater(3).
		AppEntry item = new AppEntry("Premium", text, "premium", 4, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#1a6856"));
		popUpItems.add(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_pop_up, container, false);

		// The fragment lifecycle runs onAttach before onCreateView, so the list holds at least the
		// premium entry and get(0) has an element. Shuffling in place lets each view creation show
		// a different entry: with three promo apps plus premium, each has a one-in-four chance.
		Collections.shuffle(popUpItems);

		final AppEntry item = popUpItems.get(0);

		FrameLayout bg = (FrameLayout) view.findViewById(R.id.new_popup_bg);
		bg.setBackgroundColor(item.backgroundColor);

		TextView text = (TextView) view.findViewById(R.id.new_popup_text);
		text.setText(item.description);

		ImageView bigIcon = (ImageView) view.findViewById(R.id.new_popup_big_icon);

		bigIcon.setImageResource(item.bigIconRes);

		// Each toggle is saved immediately, so unchecking writes false rather than keeping an
		// earlier true.
		CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.new_popup_chk);
		dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.saveBooleanPreferences(PreferenceKeys.popUpDontShowKey, isChecked);
			}
		});

		ImageView close = (ImageView) view.findViewById(R.id.new_popup_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only calls closePopUp(true) on the host. This fragment does not remove
				// itself.
				listener.closePopUp(true);
			}
		});

		Button button = (Button) view.findViewById(R.id.new_popup_button);
		// Only the label changes for the premium entry; other types keep the layout's default
		// button text.
		if (item.actionType == 4) {
			button.setText(getString(R.string.buy));
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every click calls closePopUp(true) and logs the entry's link first, whatever the
				// type.
				listener.closePopUp(true);

				Map<String, String> params = new HashMap<String, String>();
				params.put("click", item.target);
				FlurryUtil.logEvent("pop up new", params);

				// 0 opens target in the store, 5 calls AllInOne.openInAppStore, 1 passes target to
				// IntentChooser, 2 opens target as a link, and 4 asks the host for the premium
				// prompt. Any other value only closes and logs.
				if (item.actionType == 0) {
					promoHelper.openInStore(getContext(), item.target);
				} else if (item.actionType == 5) {
					AllInOne.openInAppStore("pop_up");
				} else if (item.actionType == 1) {
					new IntentChooser(getContext(), item.target, null, null);
				} else if (item.actionType == 2) {
					promoHelper.openLink(getContext(), item.target);
				} else if (item.actionType == 4) {
					listener.showPremiumPromptLater(3);

					// closePopUp(true) reaches the host a second time on this path, after the
					// premium prompt has been requested.
					listener.closePopUp(true);
				}

			}
		});

		return view;
	}
}
