package com.privolor.keyboard.data;

import android.content.Context;

import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;

/** The app's config, as the server sends it (config.json) and Main saves it. */
public class ConfigResponse {

    public String theme_type;
    public PairedLW pairedLW;

    /** The live wallpaper that comes with this theme. */
    public static class PairedLW {
        public String short_name;
        public String preview_video;
        public String resource;
    }

    /**
     * Main downloads to this path and load reads from it, so both must keep using it.
     */
    public static File getFile(Context context) {
        return new File(context.getFilesDir(), "config.json");
    }

    /** The saved config, or null when none is saved or it can't be read. */
    public static ConfigResponse load(Context context) {
        // Reads whatever is on disk now; the download that Main starts may still be running.
        return AppDiskManagerBase.readJson(getFile(context), ConfigResponse.class);
    }
}
