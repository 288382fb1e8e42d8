package com.beldario.appid1467.expansion;

import android.view.View;
import android.widget.ListView;

/**
 * The search results of the map screen, also used to pick a route end: the list is shown, and
 * takes taps while active.
 */
public class SearchHelper {
    private final ListView results;

    public SearchHelper(ListView results) {
        this.results = results;
    }

    public void setShown(boolean shown) {
        results.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setActive(boolean active) {
        results.setEnabled(active);
    }
}
