package util;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, which becomes 5.
        return Math.round(DisplayUtils.dpToPx(context, dp));
    }

    /** A name as an analytics key: every character other than a letter, digit or '_' becomes '_'. */
    public static String toKey(String name) {
        // For example "Snow Fall-2" becomes "Snow_Fall_2". Non-ASCII letters also become '_'.
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static void setImmersive(Window window) {
        // Sticky immersive mode: bars swiped in by the user hide again by themselves.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Lays the content out under the status and navigation bars. */
    public static void setTransparentBars(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
