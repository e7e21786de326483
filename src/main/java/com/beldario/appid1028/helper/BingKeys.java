/*
 * Picks one of three Bing Maps keys at random on each call to getKey, spreading requests across
 * the keys.
 */
package com.beldario.appid1028.helper;

import java.util.Random;

/**
 * Randomized Bing maps API keys
 *
 */

public class BingKeys {

    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    static String keys[] = {key1, key2, key3};

    public static String getKey() {

        return keys[randInt(0, 2)];
    }

    private static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt(max - min + 1) + min gives an inclusive range; with 0 and 2 that is nextInt(3),
        // so index 0, 1 or 2, matching the three array entries.
        return rand.nextInt((max - min) + 1) + min;
    }
}
