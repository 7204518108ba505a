package com.privolor.livewallpaper.wallpaperpreview;

import com.privolor.livewallpaper.data.VfxServerEffect;

/** One cell of an effect list. */
public class EffectItem {

    public boolean selected;
    /** True while the effect still waits for its unlock (see EffectUnlockManager.isUnlocked). */
    public boolean unlocked;
    public boolean loading;
    public boolean none;
    public String iconUrl;
    public VfxServerEffect effect;
}
