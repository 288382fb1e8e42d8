package com.beldario.appid1467.callbacks;

/**
 * What the billing helper and the offer ask of the map screen; all return void, so callers get no confirmation back.
 */
public interface MapController {

    void pauseTracking();

    void startPurchase(int delay);

    void hideAds();

    void closePremiumOffer();

    void onPremiumActivated();

    void refreshMap();
}
