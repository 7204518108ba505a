package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.data.ConfigResponse;

public final class AppConfig {

    private static final String KEY_WALLPAPER_APPLIED = "wallpaper_applied";
    private static final String KEY_CHOSEN_WALLPAPER = "chosen_wallpaper";

    private AppConfig() {
    }

    private static SharedPreferences prefs(Context context) {
        // Both keys live in the app_config file, and tests read chosen_wallpaper straight from it.
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /** The paired live wallpaper was applied. */
    public static void onApplyWallpaper(Context context) {
        prefs(context).edit().putBoolean(KEY_WALLPAPER_APPLIED, true).apply();
    }

    public static boolean isWallpaperApplied(Context context) {
        // Stays false until onApplyWallpaper runs. No method here clears it.
        return prefs(context).getBoolean(KEY_WALLPAPER_APPLIED, false);
    }

    /** The live wallpaper package that the wallpaper service draws. */
    public static void setChosenWallpaper(Context context, String packageName) {
        prefs(context).edit().putString(KEY_CHOSEN_WALLPAPER, packageName).apply();
    }

    /** The theme type of the saved config, empty until the config is saved. */
    public static String getThemeType(Context context) {
        ConfigResponse config = ConfigResponse.load(context);
        // Both a missing config and a null theme_type give "", so the result is never null.
        return config == null || config.theme_type == null ? "" : config.theme_type;
    }
}
