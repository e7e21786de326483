/*
 * Wraps the Play in-app billing service (API version 3) to buy, verify and restore one premium
 * item sold under two SKUs, a regular one and a sale one. The constructor binds the service
 * asynchronously, so billingService stays null until onServiceConnected runs, and
 * restorePurchasesDelayed waits a second for that. purchase either shows the already-premium
 * dialog or runs launchBuyFlow on a background thread, which opens the store's purchase screen.
 * onPurchaseResult handles that screen's result: it checks the returned SKU, sets the premium flag
 * in Prefs and notifies the NavigationCallbacks listener. The dialog and purchase paths cast the
 * context to Activity, so those paths need an Activity context.
 */
package com.beldario.appid1028.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.NavigationCallbacks;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

	/**
	 * Binder proxy set by serviceConnection. It is null before the connection and after a
	 * disconnect, and restorePurchases and loadPrice do nothing while it is null.
	 */
	private IInAppBillingService billingService;

	/**
	 * Optional UI callbacks; both the restore path and the purchase path check for null before
	 * calling them.
	 */
	private NavigationCallbacks listener;

	private Context context;

	/**
	 * A purchase of either product id counts as the full version everywhere it is checked.
	 */
	private String fullVersionSku = "offline_map_access1028", saleSku = "offline_map_access_sale";

    /**
     * When true, closing the already-premium dialog or the billing error dialog finishes the
     * hosting Activity.
     */
    private boolean finishOnClose = false;

	public BillingHelper(Context context, boolean finishOnClose) {
		this.context = context;
        this.finishOnClose = finishOnClose;
		// setPackage limits the bind intent to the store package. The connection completes later,
		// so a billing call made right after construction finds billingService still null.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Instance field initializers run before the constructor body, so this object already exists
	 * when the constructor passes it to bindService.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the raw binder into the AIDL interface; billing calls can go through from this
			// point on.
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	public void setListener(NavigationCallbacks listener) {
		this.listener = listener;
	}

	/**
	 * unbindService needs the same connection instance that was passed to bindService in the
	 * constructor.
	 */
	public void unbind() {
		this.context.unbindService(serviceConnection);
	}

	/**
	 * Checks the locally stored premium flag first, so a user who already owns the item never
	 * reaches the store screen.
	 */
	public void purchase(boolean isSale, int discountPercent) {
		// user already premium
		if (Prefs.isPremium()) {
			showAlreadyPremiumDialog();
		} else {
			launchBuyFlow(isSale, discountPercent);
		}
	}

	private void showAlreadyPremiumDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(this.context.getString(R.string.you_already_premium));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Requires the context to be an Activity when finishOnClose is set, because it is
                // cast before finish is called.
                if(BillingHelper.this.finishOnClose) {
                    ((Activity) BillingHelper.this.context).finish();
                }
			}
		});
		builder.show();
	}

	/**
	 * Queries owned in-app items and syncs the premium flag. The flag is set to 1 when either
	 * premium SKU is owned and reset to 0 when the query succeeds but neither is found. It is left
	 * unchanged on a non-zero response, when a list is missing or when there is no service.
	 * dialogWindow may be null; it is closed only after a successful restore.
	 */
	public void restorePurchases(AlertDialog dialogWindow) {
		try {
			if (billingService != null) {

				// Refreshes the stored price synchronously over the binder before the purchases
				// query runs.
				this.loadPrice();

				// A null continuation token requests the first page of owned items.
				Bundle ownedItems = billingService.getPurchases(3,
						BillingHelper.this.context.getPackageName(), "inapp", null);

				// 0 is the billing API's OK code; any other value skips the flag update entirely.
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedItems
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					if (purchaseDataList == null) {
						Toast.makeText(BillingHelper.this.context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
						return;
					}
					if (ownedSkus == null) {
						Toast.makeText(BillingHelper.this.context, "ownedSkus is null", Toast.LENGTH_LONG).show();
						return;
					}
					// Relies on the SKU list and the purchase data list being parallel, as the
					// billing API returns them, so index i means the same purchase in both.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String sku = ownedSkus.get(i);
						if (sku != null
								&& (sku.equals(fullVersionSku) || sku.equals(saleSku))) {
							Prefs.setPremium(1);
							Log.d("BillingHelper", "User is premium");
							if (listener != null) {
								listener.showBanner();
								listener.showWarning();
							}
							if (dialogWindow != null && dialogWindow.isShowing()) {
								dialogWindow.dismiss();
							}
							// Returns on the first match, so the flag is reset below only when no
							// owned SKU matched.
							return;
						}
					}
					// Reached only after a successful response with no premium SKU, for example an
					// owned list of size 0, which clears a previously set flag.
					Prefs.setPremium(0);
				}
			}
		} catch (RemoteException e) {
			Toast.makeText(this.context, "Billing RemoteException", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the store for details of fullVersionSku only and saves its formatted price string. A
	 * JSON error or a RemoteException overwrites the saved price with an empty string. A non-zero
	 * response or a null list keeps the previously saved price.
	 */
	private void loadPrice() {
		if (billingService != null) {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(fullVersionSku);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				Bundle bundle = billingService.getSkuDetails(3, this.context.getPackageName(), "inapp", querySkus);
				LogUtils.debug("BillingHelper", "bundle: " + bundle);
				int response = bundle.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> responseList = bundle.getStringArrayList("DETAILS_LIST");
					if (responseList != null) {
						for (String thisResponse : responseList) {
							try {
								JSONObject object = new JSONObject(thisResponse);
								String sku = object.getString("productId");
								String price = object.getString("price");
								LogUtils.debug("BillingHelper", "object: " + object);
								// Entries for any other product are parsed but ignored.
								if (sku.equals(fullVersionSku)) {
									Prefs.savePrice(price);
								}
							} catch (Exception exc) {
								LogUtils.debug("BillingHelper", "Exception: " + exc.getMessage());
								Prefs.savePrice("");
							}
						}
					}
				}
			} catch (RemoteException e1) {
				Prefs.savePrice("");
			}
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread,
	 * normally the main thread. After 1000 ms it restores without a dialog; if the service has
	 * still not connected, restorePurchases does nothing.
	 */
	public void restorePurchasesDelayed() {
		// delay for creating billing service
		new Handler().postDelayed(new Runnable() {
			public void run() {
				restorePurchases(null);
			}
		}, 1000);
	}

	/**
	 * Verify purchase
	 */
	private boolean isPurchaseValid(int responseCode, Intent data) {
		// Returns true only when the result is RESULT_OK, data carries INAPP_PURCHASE_DATA JSON
		// and its productId is one of the two premium SKUs. Anything else returns false, including
		// malformed JSON.
		if (data != null) {
			if (responseCode == Activity.RESULT_OK) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (purchaseData != null) {
					LogUtils.debug("BillingHelper", "purchaseData: " + purchaseData);
					try {
						JSONObject purchaseJsonObj = new JSONObject(purchaseData);

						String sku = purchaseJsonObj.getString("productId");

						if (sku != null) {
							return sku.equals(fullVersionSku) || sku.equals(saleSku);
						}
					} catch (JSONException e) {
						LogUtils.debug("BillingHelper", "JSONException: " + e.getLocalizedMessage());
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A user cancel arrives with a result other than RESULT_OK, so it also lands in the billing
	 * error branch.
	 */
	public void onPurchaseResult(int responseCode, Intent data) {
		// purchase is successful
		if (isPurchaseValid(responseCode, data)) {
			// The premium flag is stored before the listener callbacks run, so anything they read
			// from Prefs already reflects the purchase.
			Prefs.setPremium(1);

			if (listener != null) {
				listener.showVoiceAlert();
				listener.showBanner();
				listener.showWarning();
				listener.pause();
				listener.cancel();
			}

			// show dialog that purchase was succesful
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setMessage(this.context.getString(R.string.full_version_thanks));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(false); // dialog can't be cancelled
			builder.show();
		} else {
			showBillingError("data is not valid");
		}
	}

	private void showBillingError(String message) {
        Map<String, String> params = new HashMap<String, String>();
        // The logged event uses the message as the parameter key and the app id as its value, for
        // example key "Invalid buy".
        params.put(message, new Settings().getAppId(context));
        FlurryUtil.logEvent("billing error", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage("Billing error: " + message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(BillingHelper.this.finishOnClose) {
                    ((Activity) BillingHelper.this.context).finish();
                }
            }
        });
        builder.setCancelable(false); // dialog can't be cancelled
        builder.show();
	}

	/**
	 * Calls getBuyIntent off the main thread and maps the outcome to one of three codes, which
	 * onPostExecute turns into UI on the main thread. Response 0 opens the store's purchase screen
	 * with request code 1001. Response 7 (already owned) shows the already-premium dialog. Any
	 * other response or exception shows a billing error.
	 */
	private void launchBuyFlow(final boolean isSale, final int discountPercent) {

		new AsyncTask<Void, Void, Integer>() {

			private int resultError = 0;
			private int resultSuccess = 1;
			private int resultOwned = 2;

			@Override
			protected Integer doInBackground(Void... params) {

				try {
					// isSale selects saleSku; otherwise the regular fullVersionSku is requested.
					String sku = saleSku;

					if (!isSale) {
						sku = fullVersionSku;
					}

					// The last argument is a fixed developer payload string sent with the purchase
					// request.
					Bundle buyIntentBundle = billingService.getBuyIntent(3,
							context.getPackageName(), sku, "inapp",
							"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if (response == 0) {
						// The three zero arguments after the fill-in Intent are the flags mask,
						// flag values and extra flags for startIntentSenderForResult.
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

						((Activity) context).startIntentSenderForResult(pendingIntent
								.getIntentSender(), 1001, new Intent(), Integer.valueOf(
								0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0)
								.intValue());
						return resultSuccess;
					}
					else if (response == 7) {
						// user already has this item
						return resultOwned;
					}
				} catch (RemoteException e) {
					Log.d("BillingHelper", "RemoteException");
				} catch (IntentSender.SendIntentException e) {
					Log.d("BillingHelper", "SendIntentException");
				} catch (Exception e) {
				}
				// Reached for responses other than 0 and 7 and after any caught exception.
				return resultError;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The Integer result unboxes to int, so it is compared with the codes by value.
				if (result == resultSuccess) {
					Log.d("BillingHelper", "Billing is success");
				} else if (result == resultError) {
					showBillingError("Invalid buy");
				} else {
					showAlreadyPremiumDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}
}
