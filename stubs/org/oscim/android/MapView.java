/* Stand-in for VTM's org.oscim.android.MapView (the served vtm-android one is a GLSurfaceView that
 * needs native GL libraries; this class, compiled into the app, takes its place): a plain View holding an org.oscim.map.Map that keeps its position, viewport, layers and events as the
 * library does but draws nothing. Runnables and frames run on the main looper; touches go to the map's input,
 * where its MapEventLayer moves and zooms it. */
package org.oscim.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.map.Map;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapView extends View {

    /** Size used while the view has not been laid out yet. */
    static final int FALLBACK_WIDTH = 480;
    static final int FALLBACK_HEIGHT = 800;

    private final UnrenderedMap map;
    private final AndroidMotionEvent motionEvent = new AndroidMotionEvent();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        map = new UnrenderedMap(this);
        map.syncViewSize();
    }

    public Map map() {
        return map;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0)
            map.updateMap(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.input.fire(null, motionEvent.wrap(event));
        motionEvent.recycle();
        return true;
    }

    /** A Map whose frames only update its position, viewport and listeners. */
    static class UnrenderedMap extends Map {
        private final View view;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final AtomicBoolean framePosted = new AtomicBoolean();
        private boolean inFrame;
        private int viewWidth, viewHeight;

        UnrenderedMap(View view) {
            this.view = view;
        }

        @Override
        public void updateMap() {
            updateMap(true);
        }

        /** Runs a frame now on the main thread, or posts one from other threads or from inside a frame. */
        @Override
        public void updateMap(boolean redraw) {
            if (Looper.myLooper() != Looper.getMainLooper() || inFrame) {
                render();
                return;
            }
            inFrame = true;
            try {
                beginFrame();
                syncViewSize();
                prepareFrame();
                doneFrame(false);
            } finally {
                inFrame = false;
            }
        }

        void syncViewSize() {
            if (viewWidth != getWidth() || viewHeight != getHeight()) {
                viewWidth = getWidth();
                viewHeight = getHeight();
                viewport().setViewSize(viewWidth, viewHeight);
            }
        }

        /** Nothing is drawn; a frame is posted so the map state still advances. */
        @Override
        public void render() {
            if (framePosted.compareAndSet(false, true)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        framePosted.set(false);
                        updateMap(false);
                    }
                });
            }
        }

        @Override
        public boolean post(Runnable action) {
            return handler.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return handler.postDelayed(action, delay);
        }

        @Override
        public int getWidth() {
            return view.getWidth() > 0 ? view.getWidth() : FALLBACK_WIDTH;
        }

        @Override
        public int getHeight() {
            return view.getHeight() > 0 ? view.getHeight() : FALLBACK_HEIGHT;
        }

        @Override
        public int getScreenWidth() {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            return dm.widthPixels > 0 ? dm.widthPixels : FALLBACK_WIDTH;
        }

        @Override
        public int getScreenHeight() {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            return dm.heightPixels > 0 ? dm.heightPixels : FALLBACK_HEIGHT;
        }

        @Override
        public void beginFrame() {
        }

        @Override
        public void doneFrame(boolean needsRedraw) {
        }
    }
}
