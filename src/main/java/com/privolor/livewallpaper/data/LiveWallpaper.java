package com.privolor.livewallpaper.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import util.ErrorLogger;

/** A live wallpaper package unzipped in its own folder; its wallpaper.json tells its type. */
public class LiveWallpaper {

    private static class Info {
        String type;
    }

    private final File dir;
    private final boolean typeCamera;

    public LiveWallpaper(File dir) {
        this.dir = dir;
        Info info = null;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "wallpaper.json")), StandardCharsets.UTF_8)) {
            info = new Gson().fromJson(reader, Info.class);
        } catch (IOException | JsonParseException e) {
            ErrorLogger.logError(e);
        }
        typeCamera = info != null && "camera".equals(info.type);
    }

    public String getPackageName() {
        return dir.getName();
    }

    public boolean isTypeCamera() {
        return typeCamera;
    }
}
