/*
 * Robolectric tests for the wallpaper preview, opened by installing a package and posting
 * OnApplyPackage on AppBus. They read the effect lists through reflection on the fragment's
 * private overlayItems and touchItems fields, pick effects by clicking list rows, and check the
 * particle names held by the child renderer fragment. Setting server.url to an offline path makes
 * config or effect downloads fail, and reset turns off the ad-failure switch and the frame pause
 * after each test.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment;
import com.privolor.livewallpaper.wallpaperpreview.EffectItem;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.RewardedAdService;
import bus.AppBus;
import config.AppConfig;
import effects.PreviewSelection;
import prefs.Prefs;
import silver.luxury.watch.wallpaper.live.keyboard.R;

/** The preview, opened from Main as the exit sheet opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends AppTestBase {

    private WallpaperPreviewFragment preview;
    private View view;
    private LibgdxPreviewFragment renderer;

    @After
    public void reset() {
        // Both switches are static, so they are turned off after every test.
        RewardedAdService.setFailing(false);
        ShadowChoreographer.setPaused(false);
    }

    /** Animations then advance with the clock that idle moves, instead of running to their end at once. */
    private static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private void open(String packageName) throws Exception {
        installPackage(packageName);
        AppConfig.onApplyWallpaper(context);
        // Posting OnApplyPackage with showPreviewScreen makes Main show the preview in its
        // container.
        AppBus.getInstance().post(OnApplyPackage.newBuilder().packageName(packageName).showPreviewScreen(true).build());
        idle(100);
        preview = (WallpaperPreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        view = preview.requireView();
        // The renderer is a child fragment inside the preview.
        renderer = (LibgdxPreviewFragment) preview.getChildFragmentManager().findFragmentById(R.id.wp_preview_renderer);
    }

    private void openWithEffects() throws Exception {
        open(PACKAGE);
        // Waits for the overlay list to fill from the server, then gives the looper 1100 ms more
        // before any row is clicked.
        waitFor(() -> list(R.id.rvOverlayVFX).getAdapter().getItemCount() > 0);
        idle(1100);
    }

    private RecyclerView list(int id) {
        return view.findViewById(id);
    }

    private List<EffectItem> items(String field) throws Exception {
        // The lists are private, so reflection reads them; a renamed field makes getDeclaredField
        // throw NoSuchFieldException.
        Field f = WallpaperPreviewFragment.class.getDeclaredField(field);
        f.setAccessible(true);
        return (List<EffectItem>) f.get(preview);
    }

    private List<String> titles(String field) throws Exception {
        List<String> titles = new ArrayList<>();
        for (EffectItem item : items(field)) {
            titles.add(item.effect.getTitle());
        }
        return titles;
    }

    private void pick(int listId, int position) {
        // 10 ms of looper time first lets pending layout give the row a view holder;
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        idle(10);
        list(listId).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private int sheetState() {
        // 500 ms lets the sheet's state change settle before it is read.
        idle(500);
        return BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet_vfx_list)).getState();
    }

    @Test
    public void opensWithTheRendererAndTheServersEffectsAndTheSavedSelection() throws Exception {
        // A selection saved in the package folder before opening must mark its rows selected.
        PreviewSelection saved = new PreviewSelection();
        saved.overlayTitle = "snow";
        saved.touchTitle = "none";
        saved.save(packageDir(PACKAGE).getPath());
        openWithEffects();
        assertTrue(renderer.isAdded());
        // Each list starts with none, followed by the server's effects in order.
        assertEquals(Arrays.asList("none", "sparkles", "snow"), titles("overlayItems"));
        assertEquals(Arrays.asList("none", "fire"), titles("touchItems"));
        assertTrue(items("overlayItems").get(2).selected);
        // snow is selected and still locked.
        assertTrue(items("overlayItems").get(2).locked);
        assertTrue(items("touchItems").get(0).selected);
    }

    @Test
    public void aCameraPackagePlaysItsHint() throws Exception {
        // With frames paused the hint animation follows idle's clock, so 2600 ms decides what is
        // visible.
        pauseFrames();
        open("com.privolor.livewallpaper.camerawatch");
        idle(2600);
        assertEquals(View.VISIBLE, view.findViewById(R.id.wp_preview_hint_camera_bg).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.wp_preview_hint_camera_text).getVisibility());
    }

    @Test
    public void anUnreachableConfigHidesTheEffects() throws Exception {
        // An offline path on the same server makes the config request fail.
        System.setProperty("server.url", server.baseUrl() + "offline/");
        open(PACKAGE);
        waitFor(() -> view.findViewById(R.id.effects_switcher).getVisibility() == View.GONE);
        assertEquals(View.GONE, view.findViewById(R.id.bottom_sheet_vfx_list).getVisibility());
    }

    @Test
    public void panelButtonsSwitchListsAndTheSheet() throws Exception {
        openWithEffects();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals(View.VISIBLE, list(R.id.rvOverlayVFX).getVisibility());
        click(view, R.id.btn_vfx_touch);
        assertEquals(View.VISIBLE, list(R.id.rvTouchVFX).getVisibility());
        assertEquals(View.GONE, list(R.id.rvOverlayVFX).getVisibility());
        // Pressing the touch button again hides the sheet.
        click(view, R.id.btn_vfx_touch);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        // The dimension toggle opens and hides the sheet in turn.
        click(view, R.id.vfx_dimension_toggle);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        click(view, R.id.vfx_dimension_toggle);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
    }

    @Test
    public void aFreeEffectIsDownloadedOnceThenGivenToTheRendererEvenWhilePaused() throws Exception {
        openWithEffects();
        pick(R.id.rvOverlayVFX, 1);
        // A free effect not yet downloaded shows loading until its files arrive.
        assertTrue(items("overlayItems").get(1).loading);
        // Pausing Main checks that the particles still reach the renderer while paused.
        controller.pause();
        waitFor(() -> "sparkles".equals(renderer.backgroundParticles.name));
        controller.resume();
        assertTrue(new File(context.getFilesDir(), "vfx/overlay/sparkles/config.json").isFile());
        assertFalse(items("overlayItems").get(1).loading);
        // Row 0, none, clears the particles; re-picking sparkles is checked at once, with no wait,
        // since its files are already on disk.
        pick(R.id.rvOverlayVFX, 0);
        assertEquals("", renderer.backgroundParticles.name);
        pick(R.id.rvOverlayVFX, 1);
        assertEquals("sparkles", renderer.backgroundParticles.name);
    }

    @Test
    public void aFailedDownloadShowsTheToast() throws Exception {
        openWithEffects();
        // Switching server.url after the lists load makes only the effect download fail.
        System.setProperty("server.url", server.baseUrl() + "offline/");
        pick(R.id.rvOverlayVFX, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error downloading resources. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(items("overlayItems").get(1).loading);
        assertEquals("", renderer.backgroundParticles.name);
    }

    private void askToUnlockSnow() {
        // Row 2, snow, is locked, so picking it opens the unlock dialog; the positive button
        // accepts watching the video.
        pick(R.id.rvOverlayVFX, 2);
        idle(10);
        DialogFragment dialog = (DialogFragment) preview.getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog");
        ((AlertDialog) dialog.requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void aWatchedVideoUnlocksTheEffectOnResume() throws Exception {
        openWithEffects();
        askToUnlockSnow();
        // Watching alone does not unlock; the renderer stays empty until Main resumes.
        assertEquals("", renderer.backgroundParticles.name);
        controller.pause().resume();
        waitFor(() -> "snow".equals(renderer.backgroundParticles.name));
        assertFalse(items("overlayItems").get(2).locked);
    }

    @Test
    public void anAdErrorUnlocksTheEffectAtOnce() throws Exception {
        // With the ad service set to fail, the effect unlocks without a resume.
        RewardedAdService.setFailing(true);
        openWithEffects();
        askToUnlockSnow();
        waitFor(() -> "snow".equals(renderer.backgroundParticles.name));
    }

    @Test
    public void applySavesTheSelectionAndMainAppliesThePackage() throws Exception {
        openWithEffects();
        pick(R.id.rvOverlayVFX, 1);
        waitFor(() -> "sparkles".equals(renderer.backgroundParticles.name));
        // Apply saves the picks in the package folder, stores the package as chosen wallpaper and
        // opens the system live wallpaper chooser.
        click(view, R.id.apply_button);
        PreviewSelection saved = PreviewSelection.load(packageDir(PACKAGE).getPath());
        assertEquals("sparkles", saved.overlayTitle);
        // The untouched touch list saves its none row.
        assertEquals("none", saved.touchTitle);
        assertEquals(PACKAGE, context.getSharedPreferences("app_config", 0).getString("chosen_wallpaper", null));
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void backReturnsToTheScreenBefore() throws Exception {
        open(PACKAGE);
        click(view, R.id.wp_preview_back);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_container));
    }

    @Test
    public void theFirstTouchEffectPlaysTheSwipeHintOnceAndATouchStopsIt() throws Exception {
        openWithEffects();
        click(view, R.id.btn_vfx_touch);
        // Paused after the panel switch so the hint animation follows idle's clock.
        pauseFrames();
        pick(R.id.rvTouchVFX, 1);
        waitFor(() -> "fire".equals(renderer.touchParticle.name));
        ImageView hint = view.findViewById(R.id.wp_preview_hint_camera_tap);
        idle(1000);
        // The hint is a frame animation set as the image view's background.
        AnimationDrawable animation = (AnimationDrawable) hint.getBackground();
        assertTrue(animation.isRunning());
        long now = SystemClock.uptimeMillis();
        // A touch down on the renderer's view must stop the hint.
        renderer.requireView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(10);
        assertFalse(animation.isRunning());
        // After 5 s the hint is recorded as shown in Prefs.
        idle(5000);
        assertTrue(Prefs.isSwipeHintShown(context));
        ShadowChoreographer.setPaused(false);
        pick(R.id.rvTouchVFX, 0);
        pick(R.id.rvTouchVFX, 1);
        idle(700);
        // The hint plays only once, so a second pick of a touch effect leaves no background.
        assertNull(hint.getBackground());
    }
}
