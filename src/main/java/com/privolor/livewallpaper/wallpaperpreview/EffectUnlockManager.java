package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.livewallpaper.data.VfxServerEffect;

/** Which locked effects a rewarded video has unlocked. */
public final class EffectUnlockManager {

    private EffectUnlockManager() {
    }

    private static SharedPreferences prefs(Context context) {
        // Keys are effect titles, so two effects with the same title share one unlock.
        return context.getSharedPreferences("vfx_unlocks", Context.MODE_PRIVATE);
    }

    /** True while the server locks the effect and no reward has unlocked it. */
    public static boolean isLocked(Context context, VfxServerEffect effect) {
        // An unlock lasts until the app's data is cleared. An effect the server no longer locks
        // counts as unlocked whatever is stored.
        return effect.isLocked() && !prefs(context).getBoolean(effect.getTitle(), false);
    }

    public static void grantUnlock(Context context, String title) {
        prefs(context).edit().putBoolean(title, true).apply();
    }
}
