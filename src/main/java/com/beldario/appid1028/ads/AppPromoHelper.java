/*
 * Holds the app's own promotion data and the actions that open it. getAppList builds three
 * AppEntry records from string, drawable and color values. openInStore and openLink start
 * ACTION_VIEW intents, with a web fallback or a toast when no handler exists. canShowAds combines
 * the premium flag with a network check.
 */
package com.beldario.appid1028.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.start.AppEntry;

import java.util.ArrayList;

public class AppPromoHelper {

	/**
	 * Function returns ArrayList with our applications.
	 * @param context
	 * @return list of application too show in app
	 */
	public ArrayList<AppEntry> getAppList(Context context){
		// A new list is built on each call, so callers may shuffle or edit it freely. Titles and
		// descriptions are resolved through the given context, so they follow its current locale.
		ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
		//default
		apps.add(new AppEntry(context.getString(R.string.trip_planner),
				context.getString(R.string.trip_planner),
				"com.beldario.tripplanner", 0, R.drawable.trip_planner_icon, R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));
		apps.add(new AppEntry(context.getString(R.string.city_guides),
				context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app),
				"com.beldario.cityguides", 0, R.drawable.guides_icon, R.drawable.guide_no_bg, Color.parseColor("#f4574b")));
		apps.add(new AppEntry(context.getString(R.string.offline_maps),
				context.getString(R.string.get_all_offline_world_maps),
				"com.beldario.appid1028", 5, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#006756")));
		return apps;
	}

	public void openInStore(Context context, String appPackage) {
		try {
			// The market: scheme is tried first. If no activity can handle it, the same package id
			// is opened as a Play Store web URL instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackage)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
		}
	}

	public void openLink(Context context, String url) {
		try {
			// Any exception from parsing or starting the intent is turned into a long toast, so a
			// bad URL never reaches the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(url)));
		} catch (Exception e) {
			Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks if Admob ads can be displayed
	 * @param context
	 * @return could we show ad or not
	 */
	public boolean canShowAds(Context context){
		Helper h = new Helper(context);
		boolean netstatus = h.isInternetAvailable();
		// Ads are allowed only when the user is not premium and the helper reports an internet
		// connection; either condition alone returns false.
		return (!Prefs.isPremium() && netstatus);
	}
	
	

}
