package compat;

import android.view.WindowManager;

/** Callers check for Android P, where the cutout mode came in. */
public final class DisplayCutoutHelper {

    private DisplayCutoutHelper() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        // Only valid on Android P or later; the field is absent before P.
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
