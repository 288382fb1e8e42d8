package com.beldario.appid1467.expansion;

import android.support.v7.widget.Toolbar;

import com.beldario.appid1467.R;

/**
 * The search in the map screen's toolbar: activated while the catalog or the search is open, and
 * titled by what the catalog lists (categories or the search history).
 */
public class ToolbarSearch {
    private final Toolbar toolbar;

    public ToolbarSearch(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setActive(boolean active) {
        toolbar.setActivated(active);
    }

    public void setCatalogMode(boolean catalogMode) {
        toolbar.setTitle(catalogMode ? R.string.directory : R.string.history);
    }
}
