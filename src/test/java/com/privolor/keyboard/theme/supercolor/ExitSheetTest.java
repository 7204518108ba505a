/*
 * Robolectric tests for the exit sheet that Back on Main opens: its texts and paired video,
 * applying a downloaded or not-yet-downloaded package, a failed download and retry, the cases
 * where apply only closes, closing and leaving the app, dismissal events, and the camera
 * permission path. Tests that check dismissals register this object on AppBus so onDismissed
 * collects each posted DialogDissmisedEvent, and unregister before asserting.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bus.AppBus;
import config.AppConfig;
import permissions.CameraPermission;
import silver.luxury.watch.wallpaper.live.keyboard.R;

/** The start and the exit sheet, opened by Back on Main. */
@RunWith(RobolectricTestRunner.class)
public class ExitSheetTest extends AppTestBase {

    /**
     * JUnit makes a new instance per test, so this list starts empty each time.
     */
    private final List<DialogDissmisedEvent> dismissals = new ArrayList<>();

    @Subscribe
    public void onDismissed(DialogDissmisedEvent event) {
        dismissals.add(event);
    }

    private View openSheet() {
        // 100 ms of looper time lets the sheet's fragment transaction run before its view is read.
        main.onBackPressed();
        idle(100);
        return sheet().requireView();
    }

    private String videoUrl() {
        // The video plays in a child fragment of the sheet; its URL argument shows which preview
        // was chosen.
        ExoPlayerFragment video = (ExoPlayerFragment) sheet().getChildFragmentManager().findFragmentByTag("ExoPlayerFragment");
        return video.requireArguments().getString(ExoPlayerFragment.ARG_URL);
    }

    private Object screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void runStartedDownload() {
        // Robolectric records started services without running them, so this builds
        // DownloadPackageService from the next recorded Intent and delivers one start command.
        Robolectric.buildService(DownloadPackageService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void mainStartsAndBackShowsTheSheetWithThePairedVideo() {
        View sheet = openSheet();
        // The message is expected after seven leading spaces.
        assertEquals("       " + main.getString(R.string.remind_lw_message_apply),
                ((TextView) sheet.findViewById(R.id.wallpaper_forgot_text)).getText().toString());
        assertEquals("Apply", ((TextView) sheet.findViewById(R.id.wallpaper_forgot_btn_apply)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.wallpaper_forgot_btn_close).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.wallpaper_forgot_download_parent).getVisibility());
        // The URL is the server's base plus res/preview/<short name>.mp4.
        assertEquals(server.baseUrl() + "res/preview/silverwatch.mp4", videoUrl());
    }

    @Test
    public void applyingADownloadedPackageOpensItsPreview() throws Exception {
        // Unzipping beforehand makes the package count as downloaded, so apply needs no download.
        installPackage(PACKAGE);
        click(openSheet(), R.id.wallpaper_forgot_btn_apply);
        idle(200);
        assertTrue(AppConfig.isWallpaperApplied(main));
        assertNull(sheet());
        assertEquals(PACKAGE, ((WallpaperPreviewFragment) screen()).requireArguments().getString("arg_wallpaper_packagename"));
        // Back from the preview leaves the container empty and does not reopen the sheet.
        main.onBackPressed();
        idle(100);
        assertNull(screen());
        assertNull(sheet());
    }

    @Test
    public void applyingAPackageNotDownloadedDownloadsUnzipsAndApplies() throws Exception {
        // Registered before opening so the dismissal after the download is recorded.
        AppBus.getInstance().register(this);
        View sheet = openSheet();
        click(sheet, R.id.wallpaper_forgot_btn_apply);
        // During the download the apply button turns INVISIBLE, not GONE, while the progress area
        // shows.
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.wallpaper_forgot_btn_apply).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.wallpaper_forgot_download_parent).getVisibility());
        runStartedDownload();
        waitFor(() -> screen() instanceof WallpaperPreviewFragment);
        AppBus.getInstance().unregister(this);
        // Read after completion, so the last progress shown must be 100%.
        assertEquals("100%", ((TextView) sheet.findViewById(R.id.percentage)).getText().toString());
        assertTrue(new File(packageDir(PACKAGE), "wallpaper.json").isFile());
        assertTrue(dismissals.get(0).downloadCompleted);
    }

    @Test
    public void aMissingZipEndsInDownloadErrorStopsListeningAndApplyCanRetry() throws Exception {
        // Points the paired resource at missing.zip so the download fails.
        saveConfig("silverwatch", "missing.zip");
        View sheet = openSheet();
        click(sheet, R.id.wallpaper_forgot_btn_apply);
        runStartedDownload();
        // The failure is detected by the download state receiver being unregistered from the
        // application.
        waitFor(() -> shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof DownloadPackageService.DownloadStateHandler));
        assertFalse(packageDir(PACKAGE).exists());
        assertNull(screen());
        // After the error the sheet is back in its first state so apply can be pressed again.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.wallpaper_forgot_btn_apply).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.wallpaper_forgot_btn_close).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.wallpaper_forgot_download_parent).getVisibility());

        // A retry with the real zip on the same sheet must reach the preview.
        saveConfig("silverwatch", PACKAGE + ".zip");
        click(sheet, R.id.wallpaper_forgot_btn_apply);
        runStartedDownload();
        waitFor(() -> screen() instanceof WallpaperPreviewFragment);
    }

    @Test
    public void withoutAPackageOrInDetailModeApplyOnlyCloses() throws Exception {
        // Without a config the sheet has no paired package and an empty video URL.
        ConfigResponse.getFile(context).delete();
        View sheet = openSheet();
        assertEquals("", videoUrl());
        click(sheet, R.id.wallpaper_forgot_btn_apply);
        assertNull(sheet());

        // Shown directly in WALLPAPER_DETAIL mode, where the apply button reads Next.
        ForgotApplyWallpaperBSD.newInstance("silverwatch", ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_DETAIL, false, "detail")
                .show(main.getSupportFragmentManager(), "ForgotApplyWallpaperBSD");
        idle(100);
        TextView apply = sheet().requireView().findViewById(R.id.wallpaper_forgot_btn_apply);
        assertEquals("Next", apply.getText().toString());
        click(sheet().requireView(), R.id.wallpaper_forgot_btn_apply);
        assertNull(sheet());
        // In detail mode apply closes the sheet without starting a download or marking the
        // wallpaper applied.
        assertNull(shadowOf(main).getNextStartedService());
        assertFalse(AppConfig.isWallpaperApplied(main));
    }

    @Test
    public void closeLeavesTheAppUnlessExitOnDismissIsOff() {
        // Both close controls must dismiss a sheet created with the false flag without finishing
        // Main.
        for (int id : new int[]{R.id.wallpaper_forgot_btn_close, R.id.close}) {
            ForgotApplyWallpaperBSD.newInstance("silverwatch", ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, false, "close")
                    .show(main.getSupportFragmentManager(), "ForgotApplyWallpaperBSD");
            idle(100);
            click(sheet().requireView(), id);
            assertNull(sheet());
        }
        assertFalse(main.isFinishing());
        // The sheet opened by Back does finish Main when closed.
        click(openSheet(), R.id.wallpaper_forgot_btn_close);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnTheSheetLeavesTheApp() {
        openSheet();
        // Back on the sheet's own dialog, not on Main.
        sheet().requireDialog().onBackPressed();
        idle(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachDismissalIsPostedAndTheSheetCanShowAgain() {
        AppBus.getInstance().register(this);
        openSheet();
        // A dismissal without a download must still post an event naming the paired short name.
        sheet().dismiss();
        idle(100);
        AppBus.getInstance().unregister(this);
        assertFalse(dismissals.get(0).downloadCompleted);
        assertEquals("silverwatch", dismissals.get(0).shortName);
        // openSheet throws if no sheet is found, so this proves the sheet can show a second time.
        openSheet();
    }

    @Test
    public void aCameraWallpaperNeedsTheCameraPermission() throws Exception {
        String camera = "com.privolor.livewallpaper.camerawatch";
        // The camera package is configured and already installed, so apply goes straight to the
        // permission check.
        saveConfig("camerawatch", camera + ".zip");
        installPackage(camera);
        click(openSheet(), R.id.wallpaper_forgot_btn_apply);
        String[] permissions = {Manifest.permission.CAMERA};
        assertArrayEquals(permissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // A denial shows a toast and leaves the wallpaper not applied.
        sheet().onRequestPermissionsResult(CameraPermission.REQUEST_CODE, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required for this wallpaper", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.isWallpaperApplied(main));

        // Granted on the application shadow too, so CameraPermission.isGranted agrees with the
        // result passed next.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sheet().onRequestPermissionsResult(CameraPermission.REQUEST_CODE, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(300);
        assertTrue(AppConfig.isWallpaperApplied(main));
        assertTrue(screen() instanceof WallpaperPreviewFragment);
    }
}
