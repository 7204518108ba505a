package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import effects.VfxParticleConfig;
import util.ErrorLogger;
import vfx.VfxDownloader;

public final class VfxParticleConfigFile {

    private VfxParticleConfigFile() {
    }

    /** The config.json of a downloaded effect, or EMPTY when it can't be read. */
    public static VfxParticleConfig readVfxParticleConfig(Context context, String title, String type) {
        File dir = VfxDownloader.getDir(context, "vfx" + File.separator + type + File.separator + title);
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "config.json")), StandardCharsets.UTF_8)) {
            VfxParticleConfig config = new Gson().fromJson(reader, VfxParticleConfig.class);
            return config != null ? config : VfxParticleConfig.EMPTY;
        } catch (IOException | JsonParseException e) {
            ErrorLogger.logError(e);
            return VfxParticleConfig.EMPTY;
        }
    }
}
