/*
 * Decides, 500 ms after each resume, whether to put a rating prompt or a pop-up fragment over the
 * map container, each added to the back stack with the map overlay turned on. onCreate builds both
 * fragments and increments the stored screen counter. checkAndShowPopUp shows the rating prompt
 * when no rating has been recorded, the counter is a multiple of 7, the device is online and the
 * map is ready. Otherwise it shows the pop-up if the user has not disabled it, the device is
 * online, offline map access is 0 and the pop-up is not added. Closing either one updates network
 * state, hides the map hint when the pop-up file exists and pops the back stack.
 */
package com.beldario.appid1467.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.PermissionCallbacks;
import com.beldario.appid1467.callbacks.ProgressListener;
import com.beldario.appid1467.fragment.SetMarkFragment;
import com.beldario.appid1467.fragment.SinglePopUpFragment;

import java.io.File;

public abstract class PopUpBaseActivity extends MapBaseActivity implements
    ProgressListener, PermissionCallbacks {
  /**
   * When this stored boolean is true, showPopUp never opens the pop-up.
   */
  public static String POP_UP_DONT_SHOW_KEY = "is_pop_up_dont_show";

  private Fragment popUpFragment;
  private SetMarkFragment setMarkFragment;

  private int isNeedAskRateApp;
  private int subActivityCounter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setMarkFragment = SetMarkFragment.newInstance(backgroundColor);
    popUpFragment = SinglePopUpFragment.newInstance(backgroundColor);
    // Shares the "sub_activity_counter" key with AdSubActivity, which increments it too.
    subActivityCounter = preferencesManager.loadIntPreferences("sub_activity_counter");
    // Read once per creation, so a rating given now takes effect on the next creation.
    isNeedAskRateApp = preferencesManager.loadIntPreferences("is_need_ask_rate_app");
    subActivityCounter++;
    preferencesManager.saveIntPreferences("sub_activity_counter", subActivityCounter);
  }

  @Override
  protected void onResume() {
      super.onResume();
      Log.d("PopUpActivity", "onResume");
    // Setting the inherited popUpShown flag makes checkAndShowPopUp return early.
    if (isPopUpSuppressed()) {
        popUpShown = true;
    }
    new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndShowPopUp();
            }
          }, 500);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (popUpFragment != null && popUpFragment.isVisible()) {
      // Closing on pause passes false, so the back stack is popped without a "popup_close" event.
      dismissPopUp(false);
    }
  }


  private void checkAndShowPopUp() {
      // A pop-up or prompt already shown in this activity, or either inherited check failing,
      // stops both paths.
      if (popUpShown ||
              !canShowPopUp() ||
              !isPopUpEnabled()) {
        return;
      }
      // every 7th launch asks for a rating instead of showing the pop-up
      if (isNeedAskRateApp == 0 && (subActivityCounter % 7 == 0)
              && helper.isInternetAvailable()
              && mapController.isReady()) {
          Log.d("PopUpActivity", "openSetMarkFragment");
          openSetMarkFragment();
      }
      else {
          showPopUp();
      }

  }

    private void showPopUp() {
        Log.d("PopUpActivity", "showPopUpActivity");

        boolean isPopUpDontShow = preferencesManager.loadBooleanPreferences(POP_UP_DONT_SHOW_KEY);
        boolean isOnline = helper.isInternetAvailable();
        int offlineMapAccess = preferencesManager.loadIntPreferences("offline_map_access");
        if (!isPopUpDontShow && !popUpShown
                && isOnline
                && offlineMapAccess == 0
                && popUpFragment != null
                && !popUpFragment.isAdded()) {
            // The flag is set before the transaction, so later resumes do not open the pop-up
            // again.
            popUpShown = true;
            openPopUpFragment();
        }

    }

    private void openSetMarkFragment() {
        // The event is logged before the guard, even if the fragment is already added.
        firebaseUtil.logEvent("openSetMarkFragment", new Bundle());

        if (setMarkFragment == null || setMarkFragment.isAdded()) {
            return;
        }
        try {
            popUpShown = true;
            mapController.setOverlayVisible(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.map_frame_container, setMarkFragment);
            transaction.addToBackStack(null);

            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("PopUpActivity", "" + e.getMessage());
            closeRatePrompt();
        }
    }

    private void openPopUpFragment() {
        firebaseUtil.logEvent("popup_open", new Bundle());
        mapController.setOverlayVisible(true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.map_frame_container, popUpFragment);
        transaction.addToBackStack(null);

        transaction.commitAllowingStateLoss();
    }

  @Override
  public void dismissPopUp(boolean closedByUser) {
    // The back stack is always popped; "popup_close" is logged only when closedByUser is true.
    closePopUp();
    if (closedByUser) {
      firebaseUtil.logEvent("popup_close", new Bundle());
    }
    fragmentManager.popBackStack();
  }

  private void closePopUp() {
      dismissPopUpState();
      String popUpPath = getPopUpPath();
      if (new File(popUpPath).exists()) {
          mapController.setHintVisible(false);
      }
  }

  @Override
  public void onBackPressed() {
      // The "popup_close" event is logged here, and removal of the fragment is left to
      // super.onBackPressed.
      if (popUpFragment != null && popUpFragment.isVisible()) {
        firebaseUtil.logEvent("popup_close", new Bundle());
        closePopUp();
      }
      super.onBackPressed();
  }

  /**
   * Same steps as closePopUp, plus an explicit back-stack pop.
   */
  @Override
  public void closeRatePrompt() {
      dismissPopUpState();
      String popUpPath = getPopUpPath();
      if (new File(popUpPath).exists()) {
          mapController.setHintVisible(false);
      }
    fragmentManager.popBackStack();
  }

  @Override
  public void onLowRating() {
    closeRatePrompt();
    // Saving 1 stops the rating prompt from being chosen on later creations.
    preferencesManager.saveIntPreferences("is_need_ask_rate_app", 1);
    super.onLowRating();
  }

  @Override
  public void onHighRating(String packageName) {
    closeRatePrompt();
    preferencesManager.saveIntPreferences("is_need_ask_rate_app", 1);
    try {
      // If no app can handle the market link, the Play Store web page opens instead.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (android.content.ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
    }
  }

    /**
     * Closing a pop-up or prompt only refreshes network state here.
     */
    private void dismissPopUpState(){
        updateNetworkState();
    }

}
