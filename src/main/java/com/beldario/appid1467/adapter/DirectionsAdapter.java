/*
 * Lists three fixed labels for the directions picker, one row per OPTIONS entry.
 */
package com.beldario.appid1467.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1467.R;

/**
 * The three point options of the directions picker. Their positions are the ones
 * DirectionsFragment hands on: 0 my location, 1 a favourite, 2 a point from the history.
 */
public class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.OptionHolder> {

    /**
     * The index order is the contract: position 0 is my location, 1 is a favourite, 2 is history,
     * so reordering this array changes what each tap means.
     */
    private static final int[] OPTIONS = {R.string.directions_my_location, R.string.directions_favorites, R.string.history};

    private final LayoutInflater inflater;

    public DirectionsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the platform's one-line list layout, which is why the holder looks up
        // android.R.id.text1.
        return new OptionHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        // onBindViewHolder only gets positions below getItemCount, so the index stays within the
        // three entries.
        holder.text.setText(OPTIONS[position]);
    }

    @Override
    public int getItemCount() {
        return OPTIONS.length;
    }

    public static class OptionHolder extends RecyclerView.ViewHolder {
        final TextView text;

        OptionHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
