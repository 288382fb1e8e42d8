package com.beldario.appid1467.callbacks;

/**
 * View lifecycle hooks with no arguments; this interface fixes no call order.
 */
public interface LifecycleCallbacks {

    void onCreateView();

    void onDestroyView();

    void onAttachView();
}
