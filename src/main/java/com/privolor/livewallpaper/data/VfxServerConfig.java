/*
 * Gson target for the server's effect lists, split into overlay and touch effects.
 */
package com.privolor.livewallpaper.data;

import java.util.ArrayList;
import java.util.List;

/** The effects that the server offers (vfx/config.json). */
public class VfxServerConfig {

    /**
     * Empty by default, so a config that lacks a key gives an empty list rather than null.
     */
    private List<VfxServerEffect> overlay = new ArrayList<>();
    private List<VfxServerEffect> touch = new ArrayList<>();

    public List<VfxServerEffect> getOverlayVfxEffects() {
        return overlay;
    }

    public List<VfxServerEffect> getTouchVfxEffects() {
        return touch;
    }
}
