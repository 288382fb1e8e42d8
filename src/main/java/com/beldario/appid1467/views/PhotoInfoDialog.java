package com.beldario.appid1467.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.beldario.appid1467.R;

/**
 * Who owns a photo of the info window, its license and the link to the original.
 */
public class PhotoInfoDialog extends Dialog {

    public PhotoInfoDialog(Context context, String owner, String license, String original) {
        super(context);
        setTitle(R.string.photo);
        setContentView(R.layout.photo_info_dialog);
        ((TextView) findViewById(R.id.photo_info_owner)).setText(owner);
        ((TextView) findViewById(R.id.photo_info_license)).setText(license);
        ((TextView) findViewById(R.id.photo_info_original)).setText(original);
    }
}
