/*
 * Two hooks an activity exposes: fetch JSON data and resume.
 */
package com.beldario.appid1467.helper;

public interface ActivityInterface {

    void downloadJSON();
    void onResume();
}
