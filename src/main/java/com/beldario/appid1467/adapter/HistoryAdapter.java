/*
 * Shows search-history rows as a name over an address in the platform's two-line layout. When the
 * history is empty it still reports one row, which shows a "history is empty" message.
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

import java.util.HashMap;

/**
 * Search-history rows (keys 0..n-1 in list order): the name and the address. An empty history
 * shows one row saying so, which carries no history row.
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final SparseArray<HashMap<String, String>> items;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // With no entries the count is 1, not 0, so the list is never blank; with 4 entries it is
        // 4.
        return items.size() == 0 ? 1 : items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // SparseArray.get returns null for a missing key, so the placeholder row at position 0 of
        // an empty history gives null here.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Both the placeholder and real rows use the same layout, so any recycled view can be
            // reused.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        TextView address = (TextView) convertView.findViewById(android.R.id.text2);
        HashMap<String, String> row = getItem(position);
        // A null row means the placeholder; the address is cleared so a recycled view keeps no old
        // text.
        if (row == null) {
            name.setText(R.string.history_is_empty);
            address.setText("");
        } else {
            name.setText(row.get("name"));
            address.setText(row.get("address"));
        }
        return convertView;
    }
}
