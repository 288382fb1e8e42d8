/*
 * Manages a bottom-sheet info window fragment for map markers, kept under the tag
 * "InfoWindowActivity" in the map frame container and created in onCreate only when none exists.
 * Opening a marker prepares the map, hides the fragment, fills it, expands it, then resets the
 * tracker and requests data for the marker's server id in the persisted language. The sheet state
 * and marker are saved on onSaveInstanceState and shown again one second after restore unless the
 * sheet was hidden. Back hides an open sheet before anything else. Renames go through
 * EditPointActivity with request code 647 and are written to UserTable. A connectivity receiver
 * calls updateNetworkState from onCreate until onDestroy.
 */
package com.beldario.appid1467.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.EventSender;
import com.beldario.appid1467.callbacks.MarkerController;
import com.beldario.appid1467.database.UserTable;
import com.beldario.appid1467.fragment.InfoWindowFragment;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.objects.Marker;

import java.util.HashMap;

public abstract class MarkerInfoActivity extends PopUpBaseActivity implements EventSender, MarkerController {
  private BroadcastReceiver receiver;
  protected SparseArray<HashMap<String, String>> markerSets;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fragment already restored by the fragment manager is found by its tag and reused, so a
    // second one is not added on recreation.
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      LogUtils.debug("InfoWindowActivity", "Create fragment");

      // backgroundColor, title, flags, extra and fragmentManager are inherited from the superclass
      // chain and are set before this runs.
      infoWindowFragment = InfoWindowFragment.newInstance(backgroundColor, title, "", flags, extra);
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.add(R.id.map_frame_container, infoWindowFragment,
            "InfoWindowActivity");
      // commitAllowingStateLoss avoids an exception when the activity state has already been
      // saved.
      ft.commitAllowingStateLoss();
    }

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Each connectivity broadcast triggers a network-state update; the receiver is
        // unregistered in onDestroy.
        updateNetworkState();
      }
    };
    registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Subclasses are notified here as the last step of hideInfoWindow.
   */
  @Override
  public abstract void onInfoWindowClosed();

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    restoreInfoWindow(savedInstanceState);
  }

  /**
   * Returns early when there is no bundle, when the saved sheet was hidden, or when no fragment
   * exists; otherwise it re-opens the saved marker through showInfoWindow after 1000 ms.
   */
  private void restoreInfoWindow(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      return;
    }
    // Reads the key written in onSaveInstanceState.
    final int state = savedInstanceState.getInt("infowindow_state");
    // the info window was hidden
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
      return;
    }
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return;
    }
    final Bundle bundle = savedInstanceState;
    (new Handler()).postDelayed(new Runnable() {
      @Override
      public void run() {
        Marker marker = (Marker) bundle.getSerializable("infowindow_marker");
        showInfoWindow(marker);
      }
    }, 1000);
  }

  /**
   * Every lookup goes through the fragment manager by tag; no fragment reference is cached in a
   * field.
   */
  private InfoWindowFragment findInfoWindowFragment() {
    Fragment fragment = fragmentManager.findFragmentByTag("InfoWindowActivity");
    return fragment == null ? null : (InfoWindowFragment) fragment;
  }

  /**
   * Returns true even when no fragment exists and nothing was changed; the name is used for both
   * the marker and the header.
   */
  @Override
  public boolean setMarkerName(String name) {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment != null) {
      infoWindowFragment.setMarkerName(name);
      infoWindowFragment.setHeaderTitle(name);
    }

    return true;
  }


  /**
   * The map controller prepares before the fragment is opened.
   */
  private void showInfoWindow(Marker marker) {
    mapController.prepareInfoWindow();

    openInfoWindowFragment(marker);
  }

  @Override
  public void showInfoWindowProgress() {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment != null) {
      infoWindowFragment.showProgress();
    }
  }

  @Override
  public boolean hideInfoWindowProgress() {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment != null) {
      infoWindowFragment.hideProgress();
    }

    return true;
  }

  /**
   * Opens the info window for a marker built from the given map.
   *
   * @param hm selected marker
   */
    public void openMarkerFromMap(HashMap<String, String> hm) {
        Marker marker;
        // A NullPointerException thrown while building the Marker aborts the open with a long
        // toast, so no info window is shown.
        try {
            marker = new Marker(hm);
        } catch (NullPointerException e) {
            String errorText = "Error. Marker is null.";
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }
        showInfoWindow(marker);
    }

  private void openInfoWindowFragment(Marker marker) {
    // The event is logged even when no fragment is found and nothing opens.
    firebaseUtil.logEvent("openInfoWindowFragment", new Bundle());
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return;
    }

    // The fragment is hidden and moved to the expanded state before tracking starts; that state
    // counts as open in isInfoWindowOpen and onBackPressed.
    setInfoWindowFragmentVisible(false);


    infoWindowFragment.setMarker(marker);
    infoWindowFragment.setState(BottomSheetBehavior.STATE_EXPANDED);

    // The tracker is reset for the marker's server id before the new request is made with the
    // persisted language.
    tracker.reset(marker.getServerId());
    String lang = helper.getPersistLang();
    LogUtils.debug("InfoWindowActivity", "lang: " + lang);
    tracker.request(marker.getServerId(), lang);

  }

  @Override
  public boolean setMarkerSets(SparseArray<HashMap<String, String>> markerSet) {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return false;
    }

    infoWindowFragment.setMarkerSets(markerSet);

    return true;
  }

  @Override
  public boolean setMarkerId(String markerId) {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return false;
    }

    infoWindowFragment.setMarkerId(markerId);
    return true;
  }

  /**
   * Used by onBackPressed to decide whether back hides the sheet or goes to the superclass.
   */
  protected boolean isInfoWindowOpen() {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return false;
    }
    // The expanded and collapsed states mean open.
    return infoWindowFragment.getState() == BottomSheetBehavior.STATE_COLLAPSED
          || infoWindowFragment.getState() == BottomSheetBehavior.STATE_EXPANDED;
  }

  @Override
  public void editMarker(Marker mark) {
    Intent intent = new Intent(this, EditPointActivity.class);
    intent.putExtra("marker", mark);
    // Request code 647 is matched in onActivityResult.
    startActivityForResult(intent, 647);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for request 647 that carries data is handled.
    if (requestCode != 647 || resultCode != RESULT_OK || data == null) {
      return;
    }

    // When no fragment exists, the returned name is not written to the database either.
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return;
    }
    Marker mark = (Marker) data.getSerializableExtra("marker");

    UserTable userTable = new UserTable(this);

    ContentValues values = new ContentValues();
    // Only the name column is updated, in the row whose server_id matches the edited marker.
    values.put("name", mark.getName());

    String selection = "server_id=?";
    String[] selectionArgs = {mark.getServerId()};

    userTable.update(values, selection, selectionArgs);
    // The table is closed right after the single update.
    userTable.closeDatabase();

    infoWindowFragment.setMarkerName(mark.getName());
    // Point layers are refreshed so the map shows the new name.
    refreshPointLayers();

    String message = "Saved";
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void showNoInternetMessage() {
    mapController.showMessage(getString(R.string.no_internet_connection));
  }


  @Override
  public void hideInfoWindow() {

    // The map's info window is reset even when no fragment exists, but onInfoWindowClosed then
    // does not run.
    firebaseUtil.logEvent("hideInfoWindow", new Bundle());
    mapController.resetInfoWindow();
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return;
    }

    // The hidden state is the one that restoreInfoWindow skips. onInfoWindowClosed runs last,
    // after the state and content are reset.
    infoWindowFragment.setState(BottomSheetBehavior.STATE_HIDDEN);
    infoWindowFragment.clearContent();


    onInfoWindowClosed();
  }

  /**
   * Does nothing unless the fragment exists and is currently added.
   */
  protected void closeInfoWindowFragment() {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment == null) {
      return;
    }

    if (infoWindowFragment.isAdded()) {
      // The info window was added without addToBackStack, so it is removed itself.
      fragmentManager.beginTransaction().remove(infoWindowFragment).commitAllowingStateLoss();
    }
  }


  /**
   * Does nothing when no fragment exists.
   */
  private void setInfoWindowFragmentVisible(boolean visible) {
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment != null) {
      infoWindowFragment.setVisible(visible);
    }

  }

  @Override
  public void onBackPressed() {
    // An open sheet takes precedence, so PopUpBaseActivity's back handling runs only when the
    // sheet is closed.
    if (isInfoWindowOpen()) {
      hideInfoWindow();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    unregisterReceiver(receiver);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
    if (infoWindowFragment != null) {
      // These keys are the ones read by restoreInfoWindow; nothing is saved when no fragment
      // exists.
      outState.putInt("infowindow_state", infoWindowFragment.getState());
      outState.putSerializable("infowindow_marker", infoWindowFragment.getMarker());
    }
  }
}
