/*
 * Holds final references to the twelve views of the navigator layout, set once in the constructor
 * so that code holding the holder reaches each view through a field.
 */
package com.beldario.appid1467.holder;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of the navigator layout, in the order NavigatorFragment passes them.
 */
public class NavigatorViewHolder {

    public final Button go;
    public final Button cancel;
    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    /** navigator_total_distance: the whole route, shown before navigation starts. */
    public final TextView totalDistance;
    public final TextView nextHintDistance;
    public final TextView nextHintText;
    public final ProgressBar nextHintLoader;
    public final LinearLayout navigatorRoot;
    public final LinearLayout reloadRoot;
    public final ImageView hintIcon;
    /** navigator_info_distance: the distance left while navigating. */
    public final TextView infoDistance;

    /**
     * The views are matched by position only, and several share a type (four TextViews, three
     * LinearLayouts), so swapping two arguments of the same type still compiles but wires the
     * wrong view to a field.
     */
    public NavigatorViewHolder(Button go, Button cancel, LinearLayout prepareRoot, FrameLayout hintsRoot,
                               TextView totalDistance, TextView nextHintDistance, TextView nextHintText,
                               ProgressBar nextHintLoader, LinearLayout navigatorRoot, LinearLayout reloadRoot,
                               ImageView hintIcon, TextView infoDistance) {
        // Plain assignments with no null checks, so a view passed as null stays null in its field.
        this.go = go;
        this.cancel = cancel;
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistance = totalDistance;
        this.nextHintDistance = nextHintDistance;
        this.nextHintText = nextHintText;
        this.nextHintLoader = nextHintLoader;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.infoDistance = infoDistance;
    }
}
