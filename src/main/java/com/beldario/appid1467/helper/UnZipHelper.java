package com.beldario.appid1467.helper;

import android.content.Context;
import android.content.Intent;

import com.beldario.appid1467.map_module.UnZipService;

import java.io.File;

/**
 * Starts unzipping a downloaded offline map zip in UnZipService.
 */
public class UnZipHelper {

    /**
     * @param targetFolder where the zip's entries go; null for the app folder
     * @param finishedAction broadcast sent when done; null for the one the map screen listens to
     */
    public void unzipFile(Context context, File zipFile, String targetFolder, String finishedAction) {
        Intent intent = new Intent(context, UnZipService.class);
        intent.putExtra(UnZipService.EXTRA_ZIP, zipFile.getPath());
        intent.putExtra(UnZipService.EXTRA_TARGET, targetFolder != null ? targetFolder : new Helper(context).getMobotexFolder());
        intent.putExtra(UnZipService.EXTRA_ACTION, finishedAction != null ? finishedAction : UnZipService.ACTION_FINISHED);
        context.startService(intent);
    }
}
