package com.privolor.keyboard.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import util.ErrorLogger;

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

    public static File getFile(Context context) {
        return new File(context.getFilesDir(), "config.json");
    }

    /** The saved config, or null when none is saved or it can't be read. */
    public static ConfigResponse load(Context context) {
        File file = getFile(context);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ConfigResponse.class);
        } catch (IOException | JsonParseException e) {
            ErrorLogger.logError(e);
            return null;
        }
    }
}
