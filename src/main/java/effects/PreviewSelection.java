package effects;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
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
        File file = new File(dirPath, FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                PreviewSelection selection = new Gson().fromJson(reader, PreviewSelection.class);
                if (selection != null) {
                    return selection;
                }
            } catch (IOException | JsonParseException e) {
                ErrorLogger.logError(e);
            }
        }
        return new PreviewSelection();
    }

    public void save(String dirPath) {
        File dir = new File(dirPath);
        dir.mkdirs();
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
