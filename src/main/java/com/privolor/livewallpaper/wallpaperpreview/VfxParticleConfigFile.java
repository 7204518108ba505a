/*
 * Reads the particle config of an effect unzipped under vfx/<type>/<title>. It falls back to
 * VfxParticleConfig.EMPTY, so callers never get null.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;

import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;

import effects.VfxParticleConfig;
import vfx.VfxDownloader;

public final class VfxParticleConfigFile {

    private VfxParticleConfigFile() {
    }

    /** The config.json of a downloaded effect, or EMPTY when it can't be read. */
    public static VfxParticleConfig readVfxParticleConfig(Context context, String title, String type) {
        File dir = VfxDownloader.getDir(context, "vfx" + File.separator + type + File.separator + title);
        VfxParticleConfig config = AppDiskManagerBase.readJson(new File(dir, "config.json"), VfxParticleConfig.class);
        // EMPTY covers a missing folder, a missing file and unreadable JSON alike.
        return config != null ? config : VfxParticleConfig.EMPTY;
    }
}
