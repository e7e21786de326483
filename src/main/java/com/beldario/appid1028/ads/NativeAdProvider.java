/*
 * Supplies one list-row view, which is either a Google native express ad or a card promoting one
 * of the app's own apps. getView reads a saved string preference. When that string is non-empty, a
 * random coin flip picks between the two kinds; otherwise the promo card is used. The promo list
 * is loaded once in the constructor from AppPromoHelper and reshuffled for every card. The ad
 * variant shows a progress bar until the ad either loads or fails.
 */
package com.beldario.appid1028.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid1028.R;
import com.beldario.appid1028.helper.AdmobUtil;
import com.beldario.appid1028.helper.AllInOne;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.IntentChooser;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.AppEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This class could return native list ad or My App view, depending on saved config
 *
 */
public class NativeAdProvider {
    /**
     * Ad unit id applied to the NativeExpressAdView that createNativeAdView builds.
     */
    private final String listAdUnitId = "YOUR_LIST_AD_UNIT_ID";
    private final String gridAdUnitId = "YOUR_GRID_AD_UNIT_ID";
    private final String smallAdUnitId = "YOUR_SMALL_AD_UNIT_ID";
    private final String bigAdUnitId = "YOUR_BIG_AD_UNIT_ID";
    private final String nativeLabel = "Native";
    Context context;
    /**
     * Filled once in the constructor. createMyAppsView shuffles this list in place, so its order
     * changes from one call to the next.
     */
    ArrayList<AppEntry> apps;
    View rootView = null;
    AppPromoHelper appHelper;
    MyPreferencesManager prefs;
    private final String offlineAdUnitId = "YOUR_OFFLINE_AD_UNIT_ID";
    /**
     * Constructor
     * @param context
     */
    public NativeAdProvider(Context context) {
        this.context = context;
        this.prefs = new MyPreferencesManager(context);
        appHelper = new AppPromoHelper();
        apps = appHelper.getAppList(context);
    }

    private View createNativeAdView(LayoutInflater layoutInflater, ViewGroup containers) {
        // The layout is inflated without attaching it to containers, which supplies only layout
        // parameters; the caller adds the returned view.
        View v = layoutInflater.inflate(R.layout.ads_native_list, containers, false);
        FrameLayout nativeAdFrame = (FrameLayout) v.findViewById(R.id.ads_native_list_container);
        NativeExpressAdView nativeView = new NativeExpressAdView(context);
        // getDimension returns pixels; AdSize takes dp, so they are divided by the density. The
        // cast drops the fractional part.
        float density = context.getResources().getDisplayMetrics().density;
        int defaultWidth = (int) (context.getResources().getDimension(R.dimen.native_width) / density);
        int defaultHeight = (int) (context.getResources().getDimension(R.dimen.native_height_small) / density);
        nativeView.setAdSize(new AdSize(defaultWidth, defaultHeight));
        nativeView.setAdUnitId(listAdUnitId);
        nativeView.setBackgroundColor(Color.WHITE);
        nativeAdFrame.addView(nativeView);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.ads_native_pb);

        // Both outcomes only hide the progress bar. A failed ad therefore leaves its empty frame
        // in the row.
        nativeView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);

            }
        });

        // Moves the progress bar to the top of its parent's drawing order.
        progressBar.bringToFront();

        // Loading starts before the view is returned to the caller. The request settings come from
        // AdmobUtil through buildAdRequest.
        nativeView.loadAd(buildAdRequest());
        return v;
    }

    private View createMyAppsView(LayoutInflater layoutInflater, ViewGroup containers) {
        View v = layoutInflater.inflate(R.layout.ads_my_native_list, containers, false);
        // Shuffling and then taking index 0 picks one random entry per card. With an empty list,
        // the inflated layout is returned without its texts or click handler being set.
        Collections.shuffle(apps);
        if (apps.size() > 0) {
            final AppEntry app = apps.get(0);

            ImageView vImageIcon = (ImageView) v.findViewById(R.id.ads_my_native_icon);
            // An iconRes of 0 means no icon resource, so the image view keeps what the layout
            // gives it.
            if (app.iconRes != 0) {
                Picasso.with(context).load(app.iconRes).into(vImageIcon);
            }

            TextView tvTitle = (TextView) v.findViewById(R.id.ads_my_native_title);
            tvTitle.setText(app.title);

            TextView tvSubtitle = (TextView) v.findViewById(R.id.ads_my_native_subtitle);
            tvSubtitle.setText(app.description);

            Button btn = (Button) v.findViewById(R.id.ads_my_native_button);
            // Action type 3 only changes the button label to the show string.
            if (app.actionType == 3){
                btn.setText(context.getString(R.string.show));
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dispatches on actionType. Type 0 opens target as a store package. Type 5
                    // opens the app's store page with the banner_list label. Types 1 and 2 log a
                    // my ads event carrying target, then open it through IntentChooser or as a
                    // link. Any other value does nothing.
                    if (app.actionType == 0) {
                        appHelper.openInStore(context, app.target);
                    } else if (app.actionType == 5) {
                    	AllInOne.openInAppStore("banner_list");
                    } else if (app.actionType == 1) {
                        Map<String, String> items = new HashMap<String, String>();
                        items.put("list", app.target);
                        FlurryUtil.logEvent("my ads", items);
                        new IntentChooser(context, app.target, null, null);
                    } else if (app.actionType == 2) {
                        Map<String, String> items = new HashMap<String, String>();
                        items.put("list", app.target);
                        FlurryUtil.logEvent("my ads", items);
                        appHelper.openLink(context, app.target);
                    }
                }
            });
        }
        return v;
    };

    /**
     * Returns list ad or my app view. Depending on some variables.
     *@param layoutInflater
     * @param containers
     * @return view with ad or my app panel, based on saved config
     */
    public View getView(LayoutInflater layoutInflater, ViewGroup containers) {
        // A non-empty value enables the coin flip, so about half of the rows become ads. An empty
        // value means every row is a promo card.
        String cfg = prefs.loadStringPreferences("admob_number_native_offline");
        if (!cfg.isEmpty()){
            Random r = new Random();
            if (r.nextBoolean()){
                return createNativeAdView(layoutInflater, containers);
            } else {
                return createMyAppsView(layoutInflater, containers);
            }
        } else {
            return createMyAppsView(layoutInflater, containers);
        }
    }

    private AdRequest buildAdRequest() {
        // Every native ad in this class is loaded with the request that AdmobUtil returns.
        return AdmobUtil.getRequest();
    }
}
