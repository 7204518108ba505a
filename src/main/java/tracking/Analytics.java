/*
 * Wraps one FirebaseAnalytics instance and sends preview events, each with one or two string
 * parameters packed into a Bundle.
 */
package tracking;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** The preview's Firebase events. */
public class Analytics {

    private final FirebaseAnalytics firebaseAnalytics;

    public Analytics(Context context) {
        // getInstance returns the app-wide analytics object for this context.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logOpened(String wallpaperKey) {
        log("vfx_preview_opened", "wallpaper", wallpaperKey);
    }

    public void logSelected(String title) {
        log("vfx_selected", "effect", title);
    }

    public void logUnlocked(String title) {
        log("vfx_unlocked", "effect", title);
    }

    /**
     * This event carries both effect names, so it builds its own Bundle instead of using log.
     */
    public void logApplied(String overlayName, String touchName) {
        Bundle params = new Bundle();
        params.putString("overlay", overlayName);
        params.putString("touch", touchName);
        firebaseAnalytics.logEvent("vfx_applied", params);
    }

    /**
     * Sends event with one string parameter named key.
     */
    private void log(String event, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        firebaseAnalytics.logEvent(event, params);
    }
}
