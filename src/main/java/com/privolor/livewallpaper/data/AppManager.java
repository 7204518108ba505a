/*
 * A lazily created, process-wide map from package name to LiveWallpaper. InstalledAppRepository
 * fills it, and readers look wallpapers up by name. Every method is synchronized, so a lookup
 * never sees the map while a rescan is only half done.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The live wallpapers known to the app, by package name, as InstalledAppRepository last found them. */
public class AppManager {

    private static AppManager instance;

    private final Map<String, LiveWallpaper> apps = new HashMap<>();

    public static synchronized AppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized LiveWallpaper getAppByPackageName(String packageName) {
        return apps.get(packageName);
    }

    synchronized void setApps(List<LiveWallpaper> wallpapers) {
        // Clearing first drops packages whose folders are gone since the last scan.
        apps.clear();
        for (LiveWallpaper wallpaper : wallpapers) {
            apps.put(wallpaper.getPackageName(), wallpaper);
        }
    }
}
