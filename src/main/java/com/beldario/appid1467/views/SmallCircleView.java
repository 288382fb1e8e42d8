package com.beldario.appid1467.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The smaller round button over the map (compass, 3D).
 */
public class SmallCircleView extends BigCircleView {

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
