/*
 * Sends an event as a category, action and label, or by name alone.
 */
package com.beldario.appid1467.callbacks;

public interface EventSender {

    void sendEvent(String category, String action, String label);

    void sendFirebaseEvent(String eventName);
}
