package com.privolor.livewallpaper.data;

import java.io.File;

/** A live wallpaper package unzipped in its own folder; its wallpaper.json tells its type. */
public class LiveWallpaper {

    private static class Info {
        String type;
    }

    private final File dir;
    private final boolean typeCamera;

    public LiveWallpaper(File dir) {
        this.dir = dir;
        // A missing or unreadable wallpaper.json counts as not camera.
        Info info = AppDiskManagerBase.readJson(new File(dir, "wallpaper.json"), Info.class);
        typeCamera = info != null && "camera".equals(info.type);
    }

    public String getPackageName() {
        // The folder name is the key AppManager looks packages up by.
        return dir.getName();
    }

    public boolean isTypeCamera() {
        return typeCamera;
    }
}
