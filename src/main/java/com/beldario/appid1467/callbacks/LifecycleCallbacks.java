package com.beldario.appid1467.callbacks;

/**
 * What the map download button asks of its host, with no arguments; this interface fixes no call order.
 */
public interface LifecycleCallbacks {

    void checkDownloadButton();

    void startDownload();

    void cancelDownload();
}
