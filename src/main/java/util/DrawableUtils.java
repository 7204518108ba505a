package util;

import android.graphics.drawable.AnimationDrawable;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    /** The time one pass over all the frames takes, in milliseconds. */
    public static long getDuration(AnimationDrawable animation) {
        // No frames give 0. The sum counts one pass, whether or not the animation repeats.
        long duration = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            duration += animation.getDuration(i);
        }
        return duration;
    }
}
