package com.beldario.appid1467.start;

/**
 * The link between the start screen's set-up (StartInitActivity) and its menu loading
 * (StartJsonActivity): once the menu is loaded, the database check follows.
 */
public abstract class StartBaseActivity extends StartInitActivity {

    /** Loads the central menu into jsonData, then calls onMenuLoaded. */
    protected abstract void loadMainMenu();

    /** The menu is loaded, or known to be unavailable (jsonData null): check the database. */
    protected void onMenuLoaded() {
        checkDbUpdate();
    }
}
