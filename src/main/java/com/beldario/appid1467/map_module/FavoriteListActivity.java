/*
 * onCreate selects the user-table rows marked favorite or user point, closes the table and shows
 * the rows' names in a plain ListView. Tapping a row puts that row's latitude, longitude and name
 * into the result intent and finishes. The list position is used as the SparseArray key. This
 * works because the names are added in order by points.get(i) for i from 0 to size-1, so position
 * n and key n refer to the same row.
 */
package com.beldario.appid1467.map_module;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.activities.AdSubActivity;
import com.beldario.appid1467.database.UserTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the favourite and user points; the picked one is returned as latitude, longitude and name.
 */
public class FavoriteListActivity extends AdSubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserTable table = new UserTable(this);
        final SparseArray<HashMap<String, String>> points = table.select(UserTable.allUserColumns, "favorite=1 OR user_point=1", null);
        // The rows are already held in the returned maps, so the table can close before the list
        // is built.
        table.closeDatabase();

        List<String> names = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            names.add(points.get(i).get("name"));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> point = points.get(position);
                // Coordinates are stored as strings and parsed into double extras, so "48.1"
                // reaches the caller as 48.1.
                setResult(RESULT_OK, new Intent()
                        .putExtra("latitude", Double.parseDouble(point.get("latitude")))
                        .putExtra("longitude", Double.parseDouble(point.get("longitude")))
                        .putExtra("name", point.get("name")));
                finish();
            }
        });
        setContentView(list);
    }

    @Override
    public void setTag() {
        TAG = "FavoriteListActivity";
    }

    @Override
    public void setActionBarTitle() {
        getSupportActionBar().setTitle(R.string.favorites);
    }
}
