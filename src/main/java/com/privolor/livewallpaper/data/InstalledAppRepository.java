/*
 * A singleton that rebuilds AppManager's contents from the folders under downloadedThemes/, making
 * one LiveWallpaper per subfolder. setContext must run before fetchInstalledApps, because the scan
 * uses the stored context.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Scans downloadedThemes/ for the unzipped packages and hands them to AppManager. */
public class InstalledAppRepository {

    private static final InstalledAppRepository INSTANCE = new InstalledAppRepository();

    private Context context;

    public static InstalledAppRepository get() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /** Scans now, on the calling thread. */
    public void fetchInstalledApps(String reason) {
        Log.d("InstalledAppRepository", "fetchInstalledApps: " + reason);
        List<LiveWallpaper> wallpapers = new ArrayList<>();
        // Only folders count. getAppsDir creates downloadedThemes/ when it is missing, so the
        // first scan finds it empty.
        File[] dirs = AppDiskManagerBase.getAppsDir(context, "downloadedThemes/").listFiles(File::isDirectory);
        // listFiles returns null on an I/O error; the scan then leaves AppManager with an empty
        // map.
        if (dirs != null) {
            for (File dir : dirs) {
                wallpapers.add(new LiveWallpaper(dir));
            }
        }
        AppManager.getInstance(context).setApps(wallpapers);
    }
}
