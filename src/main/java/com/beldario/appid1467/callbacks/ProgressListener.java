package com.beldario.appid1467.callbacks;

public interface ProgressListener {

    /**
     * The int is the delay that BillingHelper.startPurchase takes.
     */
    void startPurchase(int delay);

    void dismissPopUp(boolean closedByUser);
}
