/*
 * A broadcast receiver that handles the action com.beldario.supermap.downloadfinished. It
 * refreshes a DownloadMapActivity the same way a finished unzip in UnZipHelper does: toolbar, then
 * map status, then onMapReady. Other actions are only logged.
 */
package com.beldario.appid1028.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1028.activities.DownloadMapActivity;

public class UnzipReceiver extends BroadcastReceiver {

	
	static final String TAG = "UnzipReceiver";

	Activity activity;

	/**
	 * This constructor leaves activity null, so the instanceof test fails and a matching broadcast
	 * does nothing.
	 */
	public UnzipReceiver() {
	}

	public UnzipReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "action = " + action);
			if (action
					.equals("com.beldario.supermap.downloadfinished")) {
				if (activity instanceof DownloadMapActivity) {
					DownloadMapActivity downloadMapActivity = (DownloadMapActivity) activity;
					downloadMapActivity.updateDownloadToolbar();
					downloadMapActivity.updateMapStatus(downloadMapActivity.getMapStatus());
					downloadMapActivity.onMapReady();
				}
			}
	}
}
