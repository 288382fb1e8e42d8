package com.beldario.appid1467.callbacks;

public interface PermissionCallbacks {

    void onPermissionGranted();

    void onPermissionDenied();

    /**
     * Only the request hook receives the permission string; grant and deny carry none.
     */
    void onPermissionRequested(String permission);
}
