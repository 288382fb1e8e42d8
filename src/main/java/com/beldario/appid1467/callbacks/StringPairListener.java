/*
 * Receives a name paired with a region id, both as strings.
 */
package com.beldario.appid1467.callbacks;

public interface StringPairListener {

    void onPairReceived(String name, String regionId);
}
