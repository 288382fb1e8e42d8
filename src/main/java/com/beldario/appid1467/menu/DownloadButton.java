package com.beldario.appid1467.menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.LifecycleCallbacks;

import java.io.File;

/**
 * The offline map's download button. As "startDownload" a click asks the host to start
 * (LifecycleCallbacks.startDownload); as "cancel" it asks the host to cancel (cancelDownload) and
 * turns back to "startDownload".
 */
public class DownloadButton extends Button {

    private LifecycleCallbacks callbacks;
    private String type = "startDownload";
    private int slot;
    private boolean obbExists;
    private boolean mapExists;

    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackGround(int color) {
        setBackgroundColor(color);
    }

    public void setOnMapDownload(LifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * "startDownload" or "cancel", for the download of the type (slot); the flags say whether
     * the map is in an expansion file (it is then installed from there) or already in place (it
     * is then opened).
     */
    public void setType(String type, int slot, boolean obbExists, boolean mapExists) {
        this.type = type;
        this.slot = slot;
        this.obbExists = obbExists;
        this.mapExists = mapExists;
        if (type.equals("cancel")) {
            setText(R.string.download_button_cancel);
        } else if (mapExists) {
            setText(R.string.download_button_open);
        } else if (obbExists) {
            setText(R.string.download_button_install);
        } else {
            setText(R.string.download_button_download);
        }
    }

    /**
     * Wires the click to the callbacks given to setOnMapDownload (the host activity, whose map
     * folder is mapFolder).
     */
    public void setMyOnClickListener(Activity activity, File mapFolder) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("cancel")) {
                    callbacks.cancelDownload();
                    setType("startDownload", slot, obbExists, mapExists);
                } else {
                    callbacks.startDownload();
                }
            }
        });
    }
}
