package com.beldario.appid1467.helper;

import java.util.Random;

public class BingKeys {
    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    // Picks one of the keys at random to spread requests across them
    public static String getKey(){
        // Both bounds are inclusive, matching three keys; adding a key means widening this range.
        int index = randInt(0,2);

        return keys[index];
    }

    private static int randInt(int min, int max) {
        Random rand = new Random();

        return rand.nextInt((max - min) + 1) + min;
    }
}
