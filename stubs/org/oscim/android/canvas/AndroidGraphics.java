/* Stand-in for VTM's org.oscim.android.canvas.AndroidGraphics (vtm-android, which needs native GL
 * libraries): only drawableToBitmap, which turns an Android drawable into the VTM bitmap a marker
 * symbol is made of. The bitmap keeps the drawable's pixels; like the stand-in MapView it is never
 * uploaded to a texture, as nothing is drawn. */
package org.oscim.android.canvas;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.oscim.backend.canvas.Bitmap;

import java.io.ByteArrayOutputStream;

public final class AndroidGraphics {

    private AndroidGraphics() {
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new AndroidBitmap(bitmap);
    }

    /** A VTM bitmap over an Android bitmap. */
    static final class AndroidBitmap implements Bitmap {
        private android.graphics.Bitmap bitmap;

        AndroidBitmap(android.graphics.Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }

        @Override
        public void recycle() {
            bitmap.recycle();
        }

        @Override
        public int[] getPixels() {
            int[] pixels = new int[getWidth() * getHeight()];
            bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
            return pixels;
        }

        @Override
        public void eraseColor(int color) {
            bitmap.eraseColor(color);
        }

        @Override
        public void uploadToTexture(boolean replace) {
        }

        @Override
        public boolean isValid() {
            return !bitmap.isRecycled();
        }

        @Override
        public byte[] getPngEncodedData() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }

        @Override
        public void scaleTo(int width, int height) {
            bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
    }
}
