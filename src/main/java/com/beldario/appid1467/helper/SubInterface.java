package com.beldario.appid1467.helper;

/**
 * What each sub screen of the map sets up: its left menu and its action bar title.
 */
public interface SubInterface {

    void loadLeftMenu();

    void setActionBarTitle();
}
