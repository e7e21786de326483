package com.beldario.appid1028.callbacks;

/**
 * Paired device callback
 *
 */

public interface PairCallback {

    /**
     * Receives the paired device's name and address as plain strings.
     */
    void handlePair(String name, String address);
}
