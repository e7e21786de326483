/*
 * Holds the already found views of the navigator panel in public final fields, so callers read
 * them directly instead of looking them up again; the class does no work of its own.
 */
package com.beldario.appid1028.holder;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of the turn-by-turn panel (layout navigator), found once by NavigatorFragment.
 */
public class NavigatorViews {

    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    public final TextView totalDistance;
    public final TextView nextHintDistance;
    public final TextView nextHintText;
    public final ProgressBar nextHintLoader;
    public final LinearLayout navigatorRoot;
    public final LinearLayout reloadRoot;
    public final ImageView hintIcon;
    public final TextView infoDistance;

    /**
     * Each field is assigned once here and, being final, always points to the view passed in. A
     * caller that inflates the layout again needs a new holder.
     */
    public NavigatorViews(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                          TextView totalDistance, TextView nextHintDistance, TextView nextHintText,
                          ProgressBar nextHintLoader, LinearLayout navigatorRoot, LinearLayout reloadRoot,
                          ImageView hintIcon, TextView infoDistance) {
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.nextHintDistance = nextHintDistance;
        this.nextHintText = nextHintText;
        this.nextHintLoader = nextHintLoader;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
