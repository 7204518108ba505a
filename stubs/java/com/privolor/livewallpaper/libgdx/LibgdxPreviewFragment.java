/*
 * Stand-in for the libGDX renderer, which is not part of this project: a plain coloured view
 * that records the particle configs it is given and emits the touches it gets.
 */
package com.privolor.livewallpaper.libgdx;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.wallpaperpreview.LibgdxPreview;

import effects.VfxParticleConfig;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class LibgdxPreviewFragment extends Fragment implements LibgdxPreview {

    private final PublishSubject<MotionEvent> touches = PublishSubject.create();
    public VfxParticleConfig backgroundParticles = VfxParticleConfig.EMPTY;
    public VfxParticleConfig touchParticle = VfxParticleConfig.EMPTY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(requireContext());
        view.setBackgroundColor(Color.rgb(0x30, 0x3F, 0x9F));
        view.setOnTouchListener((v, event) -> {
            touches.onNext(event);
            return true;
        });
        return view;
    }

    @Override
    public Observable<MotionEvent> getTouchEventStream() {
        return touches;
    }

    @Override
    public Fragment fragment() {
        return this;
    }

    @Override
    public void loadBackgroundParticles(VfxParticleConfig config) {
        backgroundParticles = config;
    }

    @Override
    public void loadTouchParticle(VfxParticleConfig config) {
        touchParticle = config;
    }
}
