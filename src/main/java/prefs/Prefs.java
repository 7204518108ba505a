/*
 * Reads and writes one flag, whether the swipe hint was shown, in the private "prefs" preferences
 * file.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static final String KEY_SWIPE_HINT_SHOWN = "swipe_hint_shown";

    private Prefs() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static boolean isSwipeHintShown(Context context) {
        // Defaults to false, so the hint counts as not yet shown until set.
        return get(context).getBoolean(KEY_SWIPE_HINT_SHOWN, false);
    }

    public static void setSwipeHintShown(Context context, boolean shown) {
        get(context).edit().putBoolean(KEY_SWIPE_HINT_SHOWN, shown).apply();
    }
}
