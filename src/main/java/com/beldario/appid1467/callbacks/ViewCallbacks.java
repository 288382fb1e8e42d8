/*
 * Lets a panel report dismissal, expansion or collapse, and take visibility, enabled state and
 * title.
 */
package com.beldario.appid1467.callbacks;

public interface ViewCallbacks {

    void onDismiss();

    void setVisible(boolean visible);

    void onExpand();

    void onCollapse();

    void setEnabled(boolean enabled);

    void setTitle(String title);

    void refreshView();
}
