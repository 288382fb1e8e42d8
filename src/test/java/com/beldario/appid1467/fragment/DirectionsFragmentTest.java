/*
 * Robolectric test for the picker in the directions fragment, hosted by RoutingHostActivity, which
 * records each host call as a string. Adding the fragment should restore the saved start and end
 * points, and each picker row, chosen with showPicker for the start (true) or end (false), calls
 * the matching host option with that flag.
 */
package com.beldario.appid1467.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.beldario.appid1467.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectionsFragmentTest {

    @Test
    public void pickerPositionsCallTheHostsOptionsForTheEndBeingPicked() {
        RoutingHostActivity host = Robolectric.buildActivity(RoutingHostActivity.class).setup().get();
        DirectionsFragment fragment = new DirectionsFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView rv = fragment.getView().findViewById(R.id.get_directions_drawer_rv);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the fragment restores the saved start and end points.
        assertEquals(Arrays.asList("loadStartDirection", "loadEndDirection"), host.calls);
        // The two restore calls from opening are cleared so that the list below holds only the
        // picker's calls.
        host.calls.clear();

        fragment.showPicker(true);
        tap(rv, 0);
        fragment.showPicker(false);
        tap(rv, 1);
        fragment.showPicker(true);
        tap(rv, 2);

        // Rows 0 and 1 close the directions fragment after their call, and row 2, the catalog,
        // does not; each call carries the flag given to showPicker.
        assertEquals(Arrays.asList("setMyLocationPoint true", "closeDirectionFragment", "openFavoriteList false", "closeDirectionFragment",
                "openCatalog true"), host.calls);
    }

    /**
     * Sends a down and an up 50 ms apart, 5 px inside the row's top-left corner; position is a
     * child index, so the row must already be laid out.
     */
    private static void tap(RecyclerView rv, int position) {
        View row = rv.getChildAt(position);
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long time = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
