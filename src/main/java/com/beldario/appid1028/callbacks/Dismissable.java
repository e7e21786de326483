/*
 * Declares a single no-argument dismiss hook for whatever implements it.
 */
package com.beldario.appid1028.callbacks;

/**
 * Dismiss callback
 *
 */

public interface Dismissable {

    void dismiss();
}
