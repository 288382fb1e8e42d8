/*
 * A single no-argument hook that signals some work has finished.
 */
package com.beldario.appid1467.callbacks;

public interface Callback {

    void onComplete();
}
