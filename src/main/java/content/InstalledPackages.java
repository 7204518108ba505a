/*
 * Tells whether a wallpaper package is unpacked by checking that its folder exists under the app's
 * downloadedThemes/ directory.
 */
package content;

import android.content.Context;

import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;

public final class InstalledPackages {

    private InstalledPackages() {
    }

    /** The package com.privolor.livewallpaper.&lt;shortName&gt; is unzipped in downloadedThemes/. */
    public static boolean isDownloaded(Context context, String shortName) {
        File appsDir = AppDiskManagerBase.getAppsDir(context, "downloadedThemes/");
        // A plain file with that name counts as not downloaded.
        return new File(appsDir, "com.privolor.livewallpaper." + shortName).isDirectory();
    }
}
