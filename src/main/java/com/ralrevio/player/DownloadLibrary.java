/*
 * Opens the offline downloads screen by delegating straight to OfflineDownloads.
 */
package com.ralrevio.player;

import android.app.Activity;

public final class DownloadLibrary {
    private DownloadLibrary() {}

    public static void open(Activity activity) {
        OfflineDownloads.open(activity);
    }
}
