/*
 * Declares two activity hooks: downloading JSON and an onResume entry point.
 */
package com.beldario.appid1028.helper;

public interface ActivityInterface {

    void downloadJSON();

    void onResume();


}
