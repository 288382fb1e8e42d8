package com.beldario.appid1467.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round button over the map (zoom in and out, directions, my position); its size and its
 * symbol come from the layout.
 */
public class BigCircleView extends TextView {

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        circle.setStroke(1, Color.GRAY);
        setBackground(circle);
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setClickable(true);
    }
}
