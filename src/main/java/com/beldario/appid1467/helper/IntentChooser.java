package com.beldario.appid1467.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link through the system chooser, so the user picks the app that shows it.
 */
public class IntentChooser {

    /**
     * Starts the chooser at once.
     *
     * @param link  the address to open
     * @param title the chooser's title, null for the system default
     * @param type  the MIME type of the link's content, null when not known
     */
    public IntentChooser(Context context, String link, String title, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type != null) {
            intent.setDataAndType(Uri.parse(link), type);
        } else {
            intent.setData(Uri.parse(link));
        }
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
