package com.beldario.appid1467.expansion;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1467.R;
import com.beldario.appid1467.database.AddressVirtualTable;
import com.beldario.appid1467.database.EasySearchHistoryTable;
import com.beldario.appid1467.database.MarkersTable;
import com.beldario.appid1467.database.MarkersVirtualTable;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.map_module.search.AddressItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * The search results of the map screen, also used to pick a route end: the list is shown, and
 * takes taps while active. The search finds the points (markers_virtual) and the addresses
 * (addr_search_virtual) of the map's database that hold the query's words, the last one as the
 * beginning of a word; what it finds is shown in the list, or else the "no result" text, and as points on the map.
 */
public class SearchHelper {
    private static final String[] POINT_COLUMNS = {"name", "latitude", "longitude", "server_id"};
    private static final String[] ADDRESS_COLUMNS = {"address", "latitude", "longitude"};

    private final ListView results;
    private final TextView noResult;
    private ItemizedLayer pointLayer;

    public SearchHelper(ListView results, TextView noResult) {
        this.results = results;
        this.noResult = noResult;
        noResult.setText(R.string.search_no_result);
    }

    public void setShown(boolean shown) {
        results.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setActive(boolean active) {
        results.setEnabled(active);
    }

    /**
     * The points, then the addresses, the query finds in the map's database: rows of "name",
     * "latitude", "longitude" and the point's "server_id" or the address's "address". The points'
     * full-text table is filled from markers on the first search in a database.
     */
    public SparseArray<HashMap<String, String>> find(String query) {
        SparseArray<HashMap<String, String>> found = new SparseArray<>();
        Context context = results.getContext();
        String dbName = new Settings().getDbFileName(context, "SearchHelper");
        File db = Settings.isDbPath(dbName) ? new File(dbName) : context.getDatabasePath(dbName);
        if (query.isEmpty() || !db.exists()) {
            return found;
        }
        String[] words = {query + "*"};

        MarkersVirtualTable points = new MarkersVirtualTable(context, db.getPath());
        if (!points.isTableExistsWithoutCreating()) {
            points.createTable();
            points.insertDataToVirtualTable();
        }
        addRows(found, points.select(POINT_COLUMNS, "name MATCH ?", words));
        points.closeDatabase();

        AddressVirtualTable addresses = new AddressVirtualTable(context, db.getPath());
        SparseArray<HashMap<String, String>> rows = addresses.select(ADDRESS_COLUMNS, "address MATCH ?", words);
        addresses.closeDatabase();
        for (int i = 0; i < rows.size(); i++) {
            rows.valueAt(i).put("name", rows.valueAt(i).get("address"));
        }
        addRows(found, rows);
        return found;
    }

    /** The points of the catalog's category mapId (its markers), in the rows find gives. */
    public SparseArray<HashMap<String, String>> findInMap(String mapId) {
        Context context = results.getContext();
        MarkersTable points = new MarkersTable(context, new Settings().getDbFileName(context, "SearchHelper"));
        SparseArray<HashMap<String, String>> found = points.select(POINT_COLUMNS, "map_id=?", new String[]{mapId});
        points.closeDatabase();
        return found;
    }

    /** Adds the addresses a geocoder found to the found rows. */
    public void addAddresses(SparseArray<HashMap<String, String>> found, ArrayList<AddressItem> addresses) {
        for (AddressItem item : addresses) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", item.getAddress());
            row.put("address", item.getAddress());
            row.put("latitude", String.valueOf(item.getLatitude()));
            row.put("longitude", String.valueOf(item.getLongitude()));
            found.put(found.size(), row);
        }
    }

    /** Lists the found rows by name, or shows the "no result" text, and puts them on the map. */
    public void showResults(SparseArray<HashMap<String, String>> found, Map map) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            names.add(found.valueAt(i).get("name"));
        }
        results.setAdapter(new ArrayAdapter<>(results.getContext(), android.R.layout.simple_list_item_1, names));
        results.setVisibility(found.size() > 0 ? View.VISIBLE : View.GONE);
        noResult.setVisibility(found.size() > 0 ? View.GONE : View.VISIBLE);

        removePointLayer();
        if (map == null || found.size() == 0) {
            return;
        }
        pointLayer = new ItemizedLayer(map, new MarkerSymbol(AndroidGraphics.drawableToBitmap(
                results.getResources().getDrawable(R.drawable.search_point)), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
        for (int i = 0; i < found.size(); i++) {
            HashMap<String, String> row = found.valueAt(i);
            pointLayer.addItem(new MarkerItem(row.get("name"), "", new GeoPoint(
                    Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")))));
        }
        map.layers().add(pointLayer);
    }

    /** Takes the found points off the map. */
    public void removePointLayer() {
        if (pointLayer != null) {
            pointLayer.map().layers().remove(pointLayer);
            pointLayer = null;
        }
    }

    /** Stores the point in the search history, which lists the newest first; once per point. */
    public void addToHistory(HashMap<String, String> point) {
        EasySearchHistoryTable history = new EasySearchHistoryTable(results.getContext());
        history.createTableIfNotExists();
        history.delete("server_id=?", new String[]{point.get("server_id")});
        ContentValues values = new ContentValues();
        values.put("name", point.get("name"));
        values.put("address", point.containsKey("address") ? point.get("address") : "");
        values.put("server_id", point.get("server_id"));
        values.put("latitude", point.get("latitude"));
        values.put("longitude", point.get("longitude"));
        values.put("map_id", "");
        history.insert(values);
        history.closeDatabase();
    }

    private static void addRows(SparseArray<HashMap<String, String>> found, SparseArray<HashMap<String, String>> rows) {
        for (int i = 0; i < rows.size(); i++) {
            found.put(found.size(), rows.valueAt(i));
        }
    }
}
