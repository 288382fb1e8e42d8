/* Stand-in for the Google Mobile Ads SDK's AdSize (not served by Maven Central): a width and height. */
package com.google.android.gms.ads;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
