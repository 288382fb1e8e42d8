package com.beldario.appid1467.callbacks;

public interface PermissionCallbacks {

    void closeRatePrompt();

    void onLowRating();

    /**
     * Only a high mark receives the app's package name, for its store page; the others carry none.
     */
    void onHighRating(String packageName);
}
