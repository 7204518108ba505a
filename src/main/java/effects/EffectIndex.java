package effects;

import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.List;

public final class EffectIndex {

    private EffectIndex() {
    }

    /** The index of the effect titled title, or 0 (the first, "none") when there is none. */
    public static int indexOf(List<VfxServerEffect> effects, String title) {
        for (int i = 0; i < effects.size(); i++) {
            // Calling equals on title tolerates null effect titles, but a null title throws. With
            // duplicate titles the first match wins.
            if (title.equals(effects.get(i).getTitle())) {
                return i;
            }
        }
        return 0;
    }
}
