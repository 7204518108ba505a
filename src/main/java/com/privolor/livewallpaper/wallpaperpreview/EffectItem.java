package com.privolor.livewallpaper.wallpaperpreview;

import com.privolor.livewallpaper.data.VfxServerEffect;

/** One cell of an effect list. */
public class EffectItem {

    public boolean selected;
    /** See EffectUnlockManager.isLocked. */
    public boolean locked;
    public boolean loading;
    /**
     * Marks the no-effect cell, whose icon is a local drawable rather than iconUrl.
     */
    public boolean none;
    public String iconUrl;
    public VfxServerEffect effect;
}
