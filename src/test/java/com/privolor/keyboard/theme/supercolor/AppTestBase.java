/*
 * Shared Robolectric setup for the app tests: before each test it starts a local content server
 * from stubs/server, builds and starts Main, and waits until a config can be loaded; after each
 * test it tears both down. waitFor and idle drive the main looper so background work and posted UI
 * steps can finish, and helpers click views, find the exit sheet, overwrite the config, and unpack
 * server packages into downloadedThemes/.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.livewallpaper.data.AppDiskManagerBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/** Starts the content server stand-in and Main, as the app starts, with waits for background work. */
public abstract class AppTestBase {

    /**
     * Package name the tests install and expect to be opened; its short name is silverwatch.
     */
    protected static final String PACKAGE = "com.privolor.livewallpaper.silverwatch";

    protected ContentServer server;
    protected ActivityController<Main> controller;
    protected Main main;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        server = ContentServer.start(new File("stubs/server"));
        context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Blocks until ConfigResponse.load returns a config, so tests that read or overwrite it
        // start after it exists.
        waitFor(() -> ConfigResponse.load(context) != null);
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper until condition holds, letting background threads work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus 10 ms of looper time, about 10 s in all, before
        // the timeout assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Moves the clock on in steps of 10 ms, so that each frame sees its own time. */
    protected static void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            // The last step is shorter when millis is not a multiple of 10, e.g. 25 runs 10, 10,
            // 5.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        // Gives the click's posted work 100 ms of looper time.
        idle(100);
    }

    protected ForgotApplyWallpaperBSD sheet() {
        return (ForgotApplyWallpaperBSD) main.getSupportFragmentManager().findFragmentByTag("ForgotApplyWallpaperBSD");
    }

    protected void saveConfig(String shortName, String resource) throws Exception {
        String json = "{\"pairedLW\": {\"short_name\": \"" + shortName + "\", \"resource\": \"" + resource + "\"}}";
        Files.write(ConfigResponse.getFile(context).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    protected File packageDir(String packageName) {
        return new File(AppDiskManagerBase.getAppsDir(context, "downloadedThemes/"), packageName);
    }

    /** Unzips a package of the server into downloadedThemes/, as a finished download leaves it. */
    protected void installPackage(String packageName) throws Exception {
        AppDiskManagerBase.unzip(new File("stubs/server/res/" + packageName + ".zip"), packageDir(packageName));
    }
}
