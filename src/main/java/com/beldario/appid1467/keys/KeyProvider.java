/*
 * Supplies an API key as a constant string through getApiKey.
 */
package com.beldario.appid1467.keys;

public class KeyProvider {
    public String getApiKey() {
        return "YOUR_API_KEY";
    }
}
