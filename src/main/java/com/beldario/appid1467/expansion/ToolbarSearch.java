package com.beldario.appid1467.expansion;

import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1467.R;

/**
 * The search in the map screen's toolbar: activated while the catalog or the search is open, and
 * titled by what the catalog lists (categories or the search history). Its field takes the query;
 * the keyboard's search key, like the search action beside it, runs the search.
 */
public class ToolbarSearch {
    private final Toolbar toolbar;
    private final EditText field;

    /** Gets the query when the keyboard's search key is pressed. */
    public interface OnSearchListener {
        void onSearch(String query);
    }

    public ToolbarSearch(Toolbar toolbar) {
        this.toolbar = toolbar;
        field = new EditText(toolbar.getContext());
        field.setId(R.id.toolbar_search_text);
        field.setHint(R.string.search);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbar.addView(field, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setActive(boolean active) {
        toolbar.setActivated(active);
    }

    public void setCatalogMode(boolean catalogMode) {
        toolbar.setTitle(catalogMode ? R.string.directory : R.string.history);
    }

    /** The query typed, without the spaces around it. */
    public String getText() {
        return field.getText().toString().trim();
    }

    public void setText(String text) {
        field.setText(text);
    }

    public void setOnSearchListener(final OnSearchListener listener) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                listener.onSearch(getText());
                return true;
            }
        });
    }
}
