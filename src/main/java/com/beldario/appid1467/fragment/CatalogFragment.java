/*
 * Shows a two-level map catalog and a search history in one ListView, and forwards what the user
 * picks to the host activity through NavigationCallbacks. onCreateView loads the history, wires
 * the row and switch handlers, and adds a download footer when no expansion database path is
 * found. It then shows either the history (in directions mode) or the catalog. refreshList reads
 * the top-level table when no parent is selected, or the children of selectedMapFirstId otherwise.
 * The mapItems, historyItems and isMapFirst fields are shared between refreshList and the click
 * handler, so a click is read against the list last loaded.
 */
package com.beldario.appid1467.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.adapter.CatalogAdapter;
import com.beldario.appid1467.adapter.HistoryAdapter;
import com.beldario.appid1467.callbacks.NavigationCallbacks;
import com.beldario.appid1467.database.EasySearchHistoryTable;
import com.beldario.appid1467.database.MapList;
import com.beldario.appid1467.database.MapListFirst;
import com.beldario.appid1467.expansion.OfflineMapHelper;
import com.beldario.appid1467.helper.Helper;
import com.beldario.appid1467.helper.MyPreferencesManager;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.start.StartActivity;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {

  private NavigationCallbacks listener;
  private MyPreferencesManager preferences;
  private ListView listView;
  private SparseArray<HashMap<String, String>> mapItems;
  private String selectedMapFirstId = null;
  private String language = "en";
  private boolean isMapFirst;
  private LinearLayout downloadContainer;
  private Helper helper;
  private LinearLayout upButtonLayout;
  private int topPadding;
  private Switch historySwitch;
  private String appId = "";
  SparseArray<HashMap<String, String>> historyItems;
  private boolean directionsMode = false;
  private boolean startFromCurrent = false;

  public static CatalogFragment newInstance() {
    return new CatalogFragment();
  }

  /**
   * Fails fast with a ClassCastException when the host activity does not implement
   * NavigationCallbacks, since every selection is sent through that listener.
   */
  @Override
  public void onAttach(Context context) {
    Log.d("CatalogFragment", "onAttach");
    super.onAttach(context);
    try {
      listener = (NavigationCallbacks) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement onCatalog");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d("CatalogFragment", "onCreateView");
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    helper = new Helper(getContext());
    language = new Helper(getContext()).getPersistLang();

    View view = inflater.inflate(R.layout.catalog_fragment, container, false);
    LinearLayout layout = (LinearLayout) view.findViewById(R.id.catalog_fragment_container);
    preferences = new MyPreferencesManager(getContext());
    listView = (ListView) view.findViewById(R.id.catalog_fragment_listView);
    layout.setPadding(0, topPadding, 0, 0);
    // History is read once per view creation, newest first, so rows added later show only after
    // the view is rebuilt.
    loadHistory();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // History rules apply when the switch is on, when no catalog rows were ever loaded, or in
        // directions mode. Otherwise the position indexes the catalog rows.
        if (historySwitch.isChecked() || mapItems == null || directionsMode) {
          if (historyItems != null) {
            // SparseArray.get returns null when no entry exists for this position, which is
            // reported below as an empty history.
            HashMap<String, String> currentMapItem = historyItems.get(position);
            if (currentMapItem != null) {
              String mapId = currentMapItem.get("map_id");
              String serverId = currentMapItem.get("server_id");
              String mapName = currentMapItem.get("map_name_" + language);
              Log.d("CatalogFragment", "mapId = " + mapId);
              Log.d("CatalogFragment", "serverId= " + serverId);
              // A row can carry both ids; when it does, the map opens first and the server point
              // is then handled too.
              if (mapId != null && !mapId.isEmpty()) {
                openMap(mapId, mapName);
              }
              if (serverId != null && !serverId.isEmpty()) {
                // In directions mode the point's coordinates are handed to the host as a route
                // end, instead of opening the point.
                if (directionsMode) {
                  String latitude = currentMapItem.get("latitude");
                  String longitude = currentMapItem.get("longitude");
                  String pointName = currentMapItem.get("name");
                  listener.onHistoryPointSelected(latitude, longitude, pointName, startFromCurrent);
                } else {
                  openServerPoint(serverId);
                }
              }
            } else Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
          }
        } else {
          HashMap<String, String> currentMapItem = mapItems.get(position);
          // Rows without list data (such as the download footer) are ignored
          if (currentMapItem != null) {
            String mapId = currentMapItem.get("map_id");
            // The name column follows the stored language; for "en" the key is "map_name_en".
            String mapName = currentMapItem.get("map_name_" + language);
            onMapSelected(mapId, mapName);
          }
        }
      }
    });

    upButtonLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_up_button_layout);
    upButtonLayout.setOnClickListener(this);
    historySwitch = (Switch) view.findViewById(R.id.catalog_fragment_switch);
    historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d("CatalogFragment", "isChecked = " + isChecked);
        // The label names the view the switch leads to: checked shows history and offers a way
        // back to the directory.
        if (isChecked) {
          historySwitch.setText(getString(R.string.directory));
          showHistory();
        } else {
          historySwitch.setText(getString(R.string.history));
          refreshList();
        }
      }
    });

    appId = new Settings().getAppId(getContext());
    String sqliteHashParameter = "sqlite_hash_" + appId;
    preferences.loadStringPreferences(sqliteHashParameter);
    // The anonymous subclass ignores status messages; only the returned path is used, and an empty
    // path means no database file was found.
    String obbDbPath = (new OfflineMapHelper(getContext(), appId, preferences) {
      @Override
      public void updateZipStatus(String message) {

      }
    }).getAPKExpansionFiles("patch");
    Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);
    // The footer must be added before refreshList runs below, so that showDownloadButton finds
    // downloadContainer already set.
    if (obbDbPath.isEmpty()) addDownloadButton();
    // directionsMode must be set before the view is created; the switch is hidden so the user
    // cannot leave the history.
    if (directionsMode) {
      historySwitch.setVisibility(View.GONE);
      showHistory();
    } else {
      historySwitch.setVisibility(View.VISIBLE);
      refreshList();
    }
    return view;
  }

  /**
   * Read when a history point is clicked, so it can change while the view is shown.
   */
  public void setStartFromCurrent(boolean startFromCurrent) {
    this.startFromCurrent = startFromCurrent;
  }

  public void setDirectionsMode(boolean directionsMode) {
    this.directionsMode = directionsMode;
  }

  /**
   * Takes effect on the next refreshList, which then goes back to the top-level list.
   */
  public void resetSelection() {
    selectedMapFirstId = null;
    isMapFirst = false;
  }

  private void loadHistory() {
    EasySearchHistoryTable table = new EasySearchHistoryTable(getContext());
    table.createTableIfNotExists();
    historyItems = table.select(table.ALL_COLUMNS, "_id DESC");
    table.closeDatabase();
  }

  private void showHistory() {
      HistoryAdapter adapter = new HistoryAdapter(getContext(), historyItems);
      listView.setAdapter(adapter);
  }

  /**
   * Example: with no parent selected and language "de", the top-level rows are sorted by
   * map_name_de; after a parent with id "7" is picked, only rows with map_id_first = "7" are
   * shown.
   */
  public void refreshList() {
    String dbFileName = new Settings().getDbFileName(getContext(), "CatalogFragment");
    MapListFirst mapListFirst = new MapListFirst(getContext(), dbFileName);
    Log.d("CatalogFragment", "Is exist: " +
        mapListFirst.isTableExistsWithoutCreating());
    CatalogAdapter catalogAdapter;
    if (mapListFirst.isTableExistsWithoutCreating()) {
      // Root level: the history switch and download footer are shown, the up button is hidden, and
      // isMapFirst makes the next click drill down instead of opening a map.
      if (selectedMapFirstId == null) {
        historySwitch.setVisibility(View.VISIBLE);
        upButtonLayout.setVisibility(View.GONE);
        mapItems = mapListFirst.select(new String[]{"map_id", "map_name_" + language}, "map_name_" + language + " ASC");
        Log.d("CatalogFragment", "mapIdes.size(): " + mapItems.size());
        mapListFirst.closeDatabase();
        isMapFirst = true;
        catalogAdapter = new CatalogAdapter(getContext(), mapItems, language);
        showDownloadButton();
      } else {
        // Child level: the up button is the way back, so the switch and footer are hidden.
        historySwitch.setVisibility(View.GONE);
        upButtonLayout.setVisibility(View.VISIBLE);
        MapList mapList = new MapList(getContext(), dbFileName);
        String selection = "map_id_first=?";
        String[] selectionArgs = new String[]{selectedMapFirstId};
        String orderBy = "map_name_" + language + " ASC";
        mapItems = mapList.select(new String[]{"map_id", "map_name_" + language},
            selection, selectionArgs, orderBy);
        mapList.closeDatabase();
        isMapFirst = false;
        catalogAdapter = new CatalogAdapter(getContext(), mapItems, language);
        hideDownloadButton();
      }
    } else {
      // With no top-level table, the previous mapItems are shown again; if they are still null,
      // clicks fall to the history branch.
      Log.d("CatalogFragment", "mapListFirst is empty: " + mapItems);
      catalogAdapter = new CatalogAdapter(getContext(), mapItems, language);
    }
    listView.setDividerHeight(1);
    listView.setAdapter(catalogAdapter);
  }


  private void hideDownloadButton() {
    if (downloadContainer != null) {
      downloadContainer.setVisibility(View.GONE);
    }
  }

  private void showDownloadButton() {
    if (downloadContainer != null) {
      downloadContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Does nothing when the list view does not exist yet. The footer is a list row, which is why the
   * click handler skips positions that have no data.
   */
  private void addDownloadButton() {
    if (listView != null) {
      Log.d("CatalogFragment", "addDownloadDataButton");
      View footerLayout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
          inflate(R.layout.download_data, listView, false);
      downloadContainer = (LinearLayout) footerLayout.findViewById(R.id.download_data_container);
      Button button = (Button) footerLayout.findViewById(R.id.download_data_btn);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.d("CatalogFragment", "onClick");
          // When there is enough space, the flag is stored and StartActivity is started, before
          // the fragment gives up control.
          if (helper.isHaveFreeSpaceForDb(preferences)) {
            preferences.saveIntPreferences("is_db_need_update", 1);
            Intent intent = new Intent(getContext(), StartActivity.class);
            startActivity(intent);
          } else {
            showNoSpaceError();
          }
        }
      });
      listView.addFooterView(footerLayout);
    }
  }

  private void showNoSpaceError() {
    long dbFileSize = helper.getDbSize(preferences);
    long freeSpaceOnStorage = helper.getTotalSpaceOnStorage();
    // Sizes are bytes cut down to whole megabytes by integer division; 52,428,800 bytes prints as
    // 50 Mb.
    Toast.makeText(getContext(), "Error. No free space." +
        " You have: " + freeSpaceOnStorage / 1024 / 1024 + " " +
        "Mb. You need: " + dbFileSize / 1024 / 1024 + " Mb.", Toast.LENGTH_LONG).show();
  }

  /**
   * A top-level pick only stores its id and reloads the list with its children; a child pick opens
   * the map.
   */
  private void onMapSelected(String mapId, String mapName) {
    Log.d("CatalogFragment", "mapId = " + mapId);
    listener.onCatalogItemSelected();
    if (isMapFirst) {
      selectedMapFirstId = mapId;
      refreshList();
    } else {
      openMap(mapId, mapName);
    }
  }

  private void openMap(String mapId, String mapName) {
    // prepareMapChange runs before the catalog is hidden and the new map is opened.
    listener.prepareMapChange();
    listener.onCatalogItemSelected();
    listener.hideCatalog();
    listener.openMapById(mapId);
    listener.showMapName(true, mapName);
  }

  private void openServerPoint(String serverId) {
    listener.prepareMapChange();
    listener.onCatalogItemSelected();
    listener.hideCatalog();
    listener.openPointByServerId(serverId);
    listener.onCatalogPointOpened();
  }

  /**
   * The up button leads here: the selection is cleared and the list is reloaded at the top level.
   */
  private void resetToRoot() {
    resetSelection();
    refreshList();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.catalog_fragment_up_button_layout) {
      resetToRoot();
    }
  }
}
