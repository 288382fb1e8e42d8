package com.beldario.appid1467.callbacks;

public interface ProgressListener {

    /**
     * The int parameter is named timeout; this interface fixes no unit for it.
     */
    void startLocationUpdates(int timeout);

    void setLoading(boolean loading);
}
