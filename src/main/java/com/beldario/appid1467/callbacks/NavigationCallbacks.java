package com.beldario.appid1467.callbacks;

/**
 * What the catalog asks of the map screen: open a map or a point picked in it, or hand a history
 * point to the directions.
 */
public interface NavigationCallbacks {

    void prepareMapChange();

    void onCatalogItemSelected();

    void hideCatalog();

    void openMapById(String mapId);

    void showMapName(boolean show, String mapName);

    void openPointByServerId(String serverId);

    void onCatalogPointOpened();

    void onHistoryPointSelected(String latitude, String longitude, String name, boolean isFrom);
}
