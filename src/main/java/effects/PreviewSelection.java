/*
 * Stores and reads the overlay and touch effect titles picked for one wallpaper as JSON in that
 * wallpaper's folder. load falls back to an empty selection, and the has-methods treat null or
 * blank titles as no pick.
 */
package effects;

import com.google.gson.Gson;
import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import util.ErrorLogger;
import util.StringUtils;

/** The effects picked for a wallpaper, kept as vfx_selection.json in the wallpaper's folder. */
public class PreviewSelection {

    private static final String FILE_NAME = "vfx_selection.json";

    public String overlayTitle;
    public String touchTitle;

    /** What the folder holds, or an empty selection. */
    public static PreviewSelection load(String dirPath) {
        PreviewSelection selection = AppDiskManagerBase.readJson(new File(dirPath, FILE_NAME), PreviewSelection.class);
        // When readJson returns null, both titles stay null, so hasOverlay and hasTouch are false.
        return selection != null ? selection : new PreviewSelection();
    }

    public void save(String dirPath) {
        File dir = new File(dirPath);
        // Creates the wallpaper folder first so the file can be opened for writing.
        dir.mkdirs();
        // Writes UTF-8 and replaces any earlier selection; a write error is logged, not thrown.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, FILE_NAME)), StandardCharsets.UTF_8)) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            ErrorLogger.logError(e);
        }
    }

    public boolean hasOverlay() {
        return StringUtils.isValid(overlayTitle);
    }

    public boolean hasTouch() {
        return StringUtils.isValid(touchTitle);
    }
}
