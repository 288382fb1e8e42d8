package com.beldario.appid1467.callbacks;

public interface LocationCallbacks {

    /**
     * Sets the end point, as a favourite gives it; an empty name labels it by its coordinates.
     */
    void setToPoint(double lat, double lng, String name);

    void openDirectionFragment(boolean loadHistory);

    void openCatalog(boolean categoryMode);

    void setMyLocationPoint(boolean isFrom);

    void openFavoriteList(boolean isFrom);

    void swapDirections();

    void loadStartDirection();

    void loadEndDirection();

    void closeDirectionFragment();

    boolean startRouting();
}
