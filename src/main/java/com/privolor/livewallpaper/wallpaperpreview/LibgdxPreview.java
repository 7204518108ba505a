package com.privolor.livewallpaper.wallpaperpreview;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import effects.VfxParticleConfig;
import io.reactivex.Observable;

/** The renderer fragment that draws the wallpaper and its effects. */
public interface LibgdxPreview {

    Observable<MotionEvent> getTouchEventStream();

    /**
     * The same object as a Fragment, so a screen can add it.
     */
    Fragment fragment();

    void loadBackgroundParticles(VfxParticleConfig config);

    void loadTouchParticle(VfxParticleConfig config);
}
