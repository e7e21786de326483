/*
 * Shows, hides and resizes the one view that holds the catalogue. Visibility switches between
 * VISIBLE and GONE. Expanding sets the layout height to MATCH_PARENT, and collapsing sets it back
 * to the fixed peek height given at construction.
 */
package com.beldario.appid1028.tools;

import android.view.View;
import android.view.ViewGroup;

/**
 * The panel over the lower part of the map that holds the catalogue. Collapsed it takes its
 * peek height, expanded the whole height of its parent.
 */
public class MapPanel {

    private final View panel;
    private final int peekHeight;

    public MapPanel(View panel, int peekHeight) {
        this.panel = panel;
        this.peekHeight = peekHeight;
    }

    public void setPanelVisible(boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPanelExpanded(boolean expanded) {
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        params.height = expanded ? ViewGroup.LayoutParams.MATCH_PARENT : peekHeight;
        panel.setLayoutParams(params);
    }
}
