/*
 * Declares what a navigator needs from its host: checking a Location against the route, deleting a
 * route, announcing messages and closing the navigator fragment. It also supplies the current
 * GraphHopper InstructionList and Location.
 */
package com.beldario.appid1028.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Navigation event listener callbacks
 *
 */

public interface NavigationListener {

    boolean isOnRoute(Location location);

    void deleteRoute(boolean deleteSearchActive);

    void useMyLocation(boolean isFrom);

    void announce(String message);

    void closeNavigatorFragment();

    boolean isMapReady();

    InstructionList getInstructions();

    Location getLocation();
}
