/*
 * Declares public preference key names for settings screens; otherwise it adds nothing to
 * InterstitialBaseActivity, and onCreate only calls the superclass.
 */
package com.beldario.appid1467.activities;

import android.os.Bundle;

public abstract class SettingsBaseActivity extends InterstitialBaseActivity{
  public static String SAVED_PATH_JSON_KEY = "saved_path_json";
  public static String IS_TLKIT_ON_KEY = "is_tlkit_on";
  public static String IS_TRACKER_NEW_AB_CHECKED_KEY = "is_tracker_new_ab_checked";
  public static String IS_TRACKER_FIRST_ON_KEY = "is_tracker_first_on";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
