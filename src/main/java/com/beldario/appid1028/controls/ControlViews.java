/*
 * Holds the map screen's buttons, cards, containers and lists in one object so they can be handed
 * around together. The class has no logic: every field is final and is set once by the
 * constructor.
 */
package com.beldario.appid1028.controls;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1028.views.BigCircleView;
import com.beldario.appid1028.views.SmallCircleView;

/**
 * The map screen's control views, looked up once by BaseMapActivity.
 */
public class ControlViews {
    /**
     * The fields are public and final, so callers read the views directly and each reference stays
     * fixed for the life of this object.
     */
    public final BigCircleView zoomPlus, zoomMinus, routeButton, myPosition;
    public final SmallCircleView compass, button3D;
    public final CardView relationsCard;
    public final Button relationsBack;
    public final LinearLayout bigCircles;
    public final TextView licenseText;
    public final FrameLayout container, compassContainer, container3D;
    public final Toolbar toolbar;
    public final FrameLayout mapFrameContainer;
    public final ListView resultsList;
    public final TextView noResults;
    public final FrameLayout adsContainer;

    /**
     * Stores each argument unchanged in the field of the same name and checks nothing. A view
     * absent from the layout therefore arrives here as a null field.
     */
    public ControlViews(BigCircleView zoomPlus, BigCircleView zoomMinus, BigCircleView routeButton, BigCircleView myPosition,
                        SmallCircleView compass, SmallCircleView button3D, CardView relationsCard, Button relationsBack,
                        LinearLayout bigCircles, TextView licenseText, FrameLayout container, FrameLayout compassContainer,
                        FrameLayout container3D, Toolbar toolbar, CoordinatorLayout coordinatorLayout,
                        FrameLayout mapFrameContainer, ListView resultsList, TextView noResults, FrameLayout adsContainer) {
        this.zoomPlus = zoomPlus;
        this.zoomMinus = zoomMinus;
        this.routeButton = routeButton;
        this.myPosition = myPosition;
        this.compass = compass;
        this.button3D = button3D;
        this.relationsCard = relationsCard;
        this.relationsBack = relationsBack;
        this.bigCircles = bigCircles;
        this.licenseText = licenseText;
        this.container = container;
        this.compassContainer = compassContainer;
        this.container3D = container3D;
        this.toolbar = toolbar;
        this.mapFrameContainer = mapFrameContainer;
        this.resultsList = resultsList;
        this.noResults = noResults;
        this.adsContainer = adsContainer;
    }
}
