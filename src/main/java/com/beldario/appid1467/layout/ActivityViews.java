/*
 * Keeps final references to the twenty views of the map screen, handed to the constructor once so
 * that later code reads them through fields instead of looking each one up again. The fields are
 * never reassigned, but the views they point to stay mutable.
 */
package com.beldario.appid1467.layout;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1467.views.BigCircleView;
import com.beldario.appid1467.views.SmallCircleView;

/**
 * The views of the map screen (layout drawer_n_activity), looked up once.
 */
public class ActivityViews {
    /**
     * plusButton, minusButton, circleButton and myPositionButton all share the BigCircleView type,
     * as compassButton and threeDButton share SmallCircleView.
     */
    public final BigCircleView plusButton;
    public final BigCircleView minusButton;
    public final BigCircleView circleButton;
    public final BigCircleView myPositionButton;
    public final SmallCircleView compassButton;
    public final SmallCircleView threeDButton;
    public final CardView relationsCard;
    public final Button relationsBackButton;
    public final LinearLayout bigCircles;
    public final TextView licenseText;
    /**
     * Six fields are FrameLayouts: mapContainer, compassContainer, poiContainer, threeDContainer,
     * mapFrameContainer and adsContainer.
     */
    public final FrameLayout mapContainer;
    public final FrameLayout compassContainer;
    public final FrameLayout poiContainer;
    public final FrameLayout threeDContainer;
    public final Toolbar toolbar;
    public final CoordinatorLayout mapMain;
    public final FrameLayout mapFrameContainer;
    public final ListView resultContainer;
    public final TextView noSearchResult;
    public final FrameLayout adsContainer;

    /**
     * Arguments are matched by position only. With six FrameLayouts, four BigCircleViews and
     * several TextViews among the twenty, swapping two arguments of the same type compiles without
     * complaint but points a field at the wrong view, so the call site must follow this exact
     * order.
     */
    public ActivityViews(BigCircleView plusButton, BigCircleView minusButton, BigCircleView circleButton,
                         BigCircleView myPositionButton, SmallCircleView compassButton, SmallCircleView threeDButton,
                         CardView relationsCard, Button relationsBackButton, LinearLayout bigCircles,
                         TextView licenseText, FrameLayout mapContainer, FrameLayout compassContainer,
                         FrameLayout poiContainer, FrameLayout threeDContainer, Toolbar toolbar,
                         CoordinatorLayout mapMain, FrameLayout mapFrameContainer, ListView resultContainer,
                         TextView noSearchResult, FrameLayout adsContainer) {
        // Plain assignments with no null checks; a view passed as null stays null in its field.
        this.plusButton = plusButton;
        this.minusButton = minusButton;
        this.circleButton = circleButton;
        this.myPositionButton = myPositionButton;
        this.compassButton = compassButton;
        this.threeDButton = threeDButton;
        this.relationsCard = relationsCard;
        this.relationsBackButton = relationsBackButton;
        this.bigCircles = bigCircles;
        this.licenseText = licenseText;
        this.mapContainer = mapContainer;
        this.compassContainer = compassContainer;
        this.poiContainer = poiContainer;
        this.threeDContainer = threeDContainer;
        this.toolbar = toolbar;
        this.mapMain = mapMain;
        this.mapFrameContainer = mapFrameContainer;
        this.resultContainer = resultContainer;
        this.noSearchResult = noSearchResult;
        this.adsContainer = adsContainer;
    }
}
