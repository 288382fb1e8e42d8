/*
 * Builds the catalog list from map rows keyed by list position, and adds a native-ad promo row
 * after the last map when AppPromoProvider allows ads. Two view types keep the promo view out of
 * the map rows' recycled views.
 */
package com.beldario.appid1467.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.ads.AppPromoProvider;
import com.beldario.appid1467.ads.NativeAdViewFactory;

import java.util.HashMap;

/**
 * Catalog rows: one per map row (keys 0..n-1 in list order), showing "map_name_" + language, and
 * for the free version online one promo row at the end, which carries no map row.
 */
public class CatalogAdapter extends BaseAdapter {
    private final Context context;
    private final SparseArray<HashMap<String, String>> items;
    private final String language;
    private final boolean showPromo;
    private final NativeAdViewFactory adViewFactory;

    public CatalogAdapter(Context context, SparseArray<HashMap<String, String>> items, String language) {
        this.context = context;
        this.items = items;
        this.language = language;
        // The promo decision is made once, here, so getCount does not change until the adapter is
        // built again.
        showPromo = new AppPromoProvider().shouldShowAds(context);
        adViewFactory = showPromo ? new NativeAdViewFactory(context) : null;
    }

    private int getRowCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getCount() {
        return getRowCount() + (showPromo ? 1 : 0);
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // The promo position has no key in the SparseArray, so this returns null there; only
        // getView's type 0 branch reads a row.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With three maps and a promo, positions 0 to 2 are type 0 and position 3 is type 1;
        // without a promo there is no type 1 position, so adViewFactory is never needed.
        return position < getRowCount() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (getItemViewType(position) == 1) {
            // The promo view is built again on each call rather than reused from convertView.
            return adViewFactory.createView(inflater, parent);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        // The key takes the language suffix, so a row with no name in that language shows empty
        // text.
        label.setText(getItem(position).get("map_name_" + language));
        return convertView;
    }
}
