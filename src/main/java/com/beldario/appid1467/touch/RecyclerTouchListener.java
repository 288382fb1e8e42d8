/*
 * Turns touches on a RecyclerView into item click and long-press callbacks. A GestureDetector
 * built in the constructor sees each intercepted event; a tap makes onInterceptTouchEvent report a
 * click on the child under the finger, while a long press is reported from the detector's own
 * callback.
 */
package com.beldario.appid1467.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    GestureDetector gestureDetector;
    private ItemClickListener itemListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener itemListener) {
        this.itemListener = itemListener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true when the finger
                // lifts.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && itemListener != null) {
                    itemListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuit evaluation, the detector only sees events that land on a child
        // while a listener is set.
        if (child != null && itemListener != null && gestureDetector.onTouchEvent(e)) {
            itemListener.onItemClick(child, rv.getChildAdapterPosition(child));
            // Returning true claims the gesture, so the RecyclerView does not handle it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
