/*
 * Drives the live-wallpaper preview screen: a renderer child fragment loaded by reflection, plus a
 * bottom sheet with two six-column grids of overlay and touch particle effects fetched from a
 * server config. Tapping a grid cell runs a selection handler that does one of three things: asks
 * for a rewarded-video unlock, starts a resource download, or applies the effect to the renderer.
 * The indexes it tried to apply are parked in pendingOverlayIndex and pendingTouchIndex. Reward,
 * ad-status and download callbacks later replay those pending indexes through the same handlers.
 * The apply button saves both chosen titles under the theme's download folder and posts
 * OnApplyPackage on the app bus.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import util.DisplayUtils;
import util.DrawableUtils;
import util.ErrorLogger;
import util.StringUtils;
import util.ViewUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.VfxServerConfig;
import com.privolor.livewallpaper.data.VfxServerEffect;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.SimpleDialog;

import ads.AdViewModel;

import bus.AppBus;

import compat.DisplayCutoutHelper;

import effects.EffectIndex;
import effects.PreviewSelection;
import effects.VfxParticleConfig;

import prefs.Prefs;

import reward.RewardEvent;

import silver.luxury.watch.wallpaper.live.keyboard.R;

import tracking.Analytics;

import vfx.UnlockWithVideoDialog;
import vfx.VfxDownloadState;
import vfx.VfxDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class WallpaperPreviewFragment extends Fragment {

    private static final String TAG = "WallpaperPreviewFrag";
    /**
     * Bundle key read back by getArgWallpaperPackageName and also handed to the renderer fragment
     * built in createLibgdxFragment.
     */
    private static final String ARG_WALLPAPER_PACKAGENAME = "arg_wallpaper_packagename";

    /**
     * Gap in milliseconds after which onVfxDownloadState refreshes lastProgressTimeMillis while a
     * download reports progress.
     */
    private static final long LONG_DOWNLOAD_THRESHOLD_MS = 2500;
    /**
     * Shared by showUnlockVideoDialog and dismissUnlockVideoDialog, so the dialog can be found
     * again in the child fragment manager.
     */
    private static final String UNLOCK_DIALOG_TAG = "UnlockWithVideoDialog";
    /**
     * Distance the camera hint image and text slide through; converted to pixels with the screen
     * density before use.
     */
    private static final float DEFAULT_HINT_OFFSET_DP = 30.0f;

    /**
     * Which effect grid the bottom sheet is showing; toggleOverlayPanel and toggleTouchPanel
     * switch between these, and refreshActiveAdapter uses it to pick the adapter to update.
     */
    private static final int PANEL_NONE = -1;
    private static final int PANEL_OVERLAY = 0;
    private static final int PANEL_TOUCH = 1;

    // ViewModels
    private RewardsViewModel rewardsViewModel;
    /**
     * Scoped to the activity, so it is shared with other fragments there; its config LiveData
     * feeds onConfigLoaded.
     */
    private SharedViewModel sharedViewModel;
    private AdViewModel adViewModel;

    // Disposes subscriptions with the fragment's lifecycle
    private final AndroidLifecycleScopeProvider lifecycleScope =
            AndroidLifecycleScopeProvider.from(this);

    // Bottom sheet behavior
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Hidden as a whole by onConfigLoaded when no server config is available.
     */
    private View bottomSheetContainer;

    // Recycler views
    private RecyclerView overlayRecycler;
    private RecyclerView touchRecycler;

    // Effect lists
    private List<EffectItem> overlayItems = new ArrayList<>();
    /**
     * Rebuilt as new list objects by buildEffectItems, so adapters must be handed the new lists
     * through setItems afterwards.
     */
    private List<EffectItem> touchItems = new ArrayList<>();
    /**
     * Raw server effects; after onConfigLoaded, index 0 of each list is the "no effect" entry,
     * which is why pending indexes above 0 mean a real effect.
     */
    private List<VfxServerEffect> overlayEffects = new ArrayList<>();
    private List<VfxServerEffect> touchEffects = new ArrayList<>();

    // Selected index tracking
    private int overlayIndex = 0;
    /**
     * Indexes into touchEffects and touchItems of the effect currently applied; restored from disk
     * by restoreSavedSelection.
     */
    private int touchIndex = 0;

    // Pending state (awaiting reward/download)
    private int pendingOverlayIndex = 0;
    /**
     * Both pending indexes are written together on each locked or not-yet-downloaded tap. The
     * panel not tapped keeps its current index, so replaying both handlers leaves that side alone.
     */
    private int pendingTouchIndex = 0;

    // UI helpers
    private final int selectedColor = Color.parseColor("#2D2D2D");
    /**
     * Button background for the panel that is not open; selectedColor marks the open one.
     */
    private final int unselectedColor = Color.parseColor("#1E1E1E");

    // UI fields
    private ImageView dimensionToggle;
    private View overlayButton;
    private View touchButton;
    private ImageView overlayStatusView;
    private ImageView touchStatusView;
    private View effectsSwitcher;

    // Internal
    private Analytics analytics;
    /**
     * Derived from the package name by ViewUtils.toKey and only used as the analytics label when
     * the screen opens.
     */
    private String wallpaperKey;
    private String wallpaperPackageName;

    // Hint views
    private View hintBackground;
    private ImageView hintView;
    private View cameraHintBackground;
    private ImageView cameraHintImage;
    private TextView cameraHintText;

    //Hints animations
    private boolean hintShown;
    private RotateAnimation rotateUpAnimation;
    private RotateAnimation rotateDownAnimation;
    private AnimationDrawable hintAnimation;
    /**
     * Slide distance in pixels for the swipe hint, computed once in onCreate from
     * DEFAULT_HINT_OFFSET_DP.
     */
    private float hintOffsetPx;
    /**
     * Zero until computeMaxScale first runs, then cached for every later scale-in or scale-out
     * animator.
     */
    private float maxScale;

    // Subscriptions, touch events and download state
    private Disposable hintDisposable;
    private Observable<MotionEvent> touchEventStream;
    private Disposable streamDisposable;
    /**
     * Set by startEffectDownload and cleared on error or finish, so only one download runs at a
     * time; taps made during a download do not start a second one.
     */
    private boolean isDownloading;
    /**
     * Only read and written in the progress branch of onVfxDownloadState.
     */
    private long lastProgressTimeMillis;
    /**
     * Set when a reward arrives (often while the ad activity covers this screen) and consumed in
     * onResume, so the unlock is applied once the fragment is visible again.
     */
    private boolean needsReload;

    private boolean flag = false;

    /**
     * Observed with the view lifecycle owner in onViewCreated, so config updates stop arriving
     * once the view is destroyed.
     */
    private final Observer<VfxServerConfig> configHandler = config -> {
        onConfigLoaded(config);
    };

    /**
     * Replays the unlock for the last locked effect the user tapped. It returns early unless
     * StringUtils.isValid accepts pendingEffectTitle, so nothing happens if no locked effect was
     * ever tapped. Called from onResume after a reward and from onAdStatusChanged when the ad
     * fails to load.
     */
    private void applyPendingEffect() {

        if (!StringUtils.isValid(pendingEffectTitle)) {
            return;
        }

        onRewardedVideoCompleted(pendingEffectTitle);
        analytics.logUnlocked(pendingEffectTitle);
    }

    /**
     * Starts with no panel open; showDefaultPanel opens the overlay grid once the config arrives.
     */
    private int activePanel = PANEL_NONE;

    /**
     * Plays the one-time swipe hint over the preview. The background scales in while the image and
     * text slide up and fade in (500 ms). The frame animation then runs for twice the duration
     * DrawableUtils.getDuration reports, followed by a 600 ms pause. Image and text slide out (500
     * ms), there is a 300 ms pause, and the background scales back down. When the slide-out ends,
     * the shown flag is stored in Prefs, so playSwipeHintIfNeeded will not start it again.
     */
    private void startSwipeHintAnimation() {

        // Stage0: turn on background showing texts
        Animator showBackground = createScaleInAnimator();
        showBackground.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBackground.setVisibility(View.VISIBLE);
            }
        });

        // Stage0: turn off hint background for text
        Animator hideBackground = createScaleOutAnimator();
        hideBackground.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBackground.setVisibility(View.GONE);
            }
        });

        // Stage1: hint image slides in and out
        Animator textToUpDown = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffsetPx, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
        ).setDuration(500);

        Animator textFromMiddleUpDown = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -hintOffsetPx),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f)
        ).setDuration(500);

        Animator showText = createHintSlideInAnimator();
        Animator hideText = createHintSlideOutAnimator();

        textToUpDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintText.setText(R.string.vfx_hint_swipe_vfx_touch);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraHintImage.setVisibility(View.VISIBLE);
            }
        });

        textFromMiddleUpDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintText.setVisibility(View.GONE);
                cameraHintImage.setVisibility(View.GONE);
                cameraHintImage.setBackgroundResource(0);
                hintShown = true;
                Prefs.setSwipeHintShown(requireContext(), true);
            }
        });


        //Stage1: swipe up the animation
        cameraHintImage.setImageResource(0);
        // The image resource was cleared on the line above so the frame-animation background is
        // what shows. The cast below requires this drawable to be an animation-list.
        cameraHintImage.setBackgroundResource(R.drawable.animation_swipe_hint2);
        hintAnimation = (AnimationDrawable) cameraHintImage.getBackground();
        // The swipe hint frames play twice: this animator only times the pause, while its
        // listeners start and stop the AnimationDrawable.
        Animator swipeAnimation = createDelayAnimator(DrawableUtils.getDuration(hintAnimation) * 2 );
        swipeAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hintAnimation.stop();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                hintAnimation.start();
            }
        });

        // Stage1: group them together
        AnimatorSet textDownToUp = new AnimatorSet();
        // Background, image and text all enter at once, so this stage lasts 500 ms.
        textDownToUp.playTogether(showBackground, textToUpDown, showText);

        //Stage2: hide image and text together
        AnimatorSet textFromUpToDown = new AnimatorSet();
        textFromUpToDown.playTogether(textFromMiddleUpDown, hideText);

        AnimatorSet set = new AnimatorSet();
        // Each stage starts only after the previous one ends. The delay animators are target-less
        // ValueAnimators used as pauses between stages.
        set.playSequentially(
                textDownToUp,

                swipeAnimation,

                createDelayAnimator(600),

                textFromUpToDown,

                createDelayAnimator(300),

                hideBackground
        );
        set.start();
    }

    /**
     * Rebuilds both item lists from the effect lists in order, so item i always describes effect
     * i. The selection flag comes from overlayIndex or touchIndex, and the lock flag is asked of
     * EffectUnlockManager at call time. It must run after restoreSavedSelection so restored
     * indexes are reflected in the flags.
     */
    private void buildEffectItems() {

        Context context = requireContext();

        overlayItems = new ArrayList<>();

        // Starts at -1 because it is incremented before use, so the first effect gets index 0.
        int idx = -1;

        for (VfxServerEffect effect : this.overlayEffects) {

            idx++;

            EffectItem item = new EffectItem();

            item.selected = (this.overlayIndex == idx);

            item.locked = EffectUnlockManager.isLocked(context, effect);

            item.iconUrl = effect.getVfxIconUrl(getContext());

            item.none = effect.isNone();

            item.effect = effect;

            overlayItems.add(item);
        }

        touchItems = new ArrayList<>();

        idx = -1;

        for (VfxServerEffect effect : this.touchEffects) {

            idx++;

            EffectItem item = new EffectItem();

            item.selected = (this.touchIndex == idx);

            item.locked = EffectUnlockManager.isLocked(context, effect);

            item.iconUrl = effect.getVfxIconUrl(getContext());

            item.none = effect.isNone();

            item.effect = effect;

            touchItems.add(item);
        }
    }

    /**
     * Clears the highlight on both panel buttons; used when the sheet is swiped or set hidden.
     */
    private void resetButtonColors() {

        overlayButton.setBackgroundColor(unselectedColor);
        touchButton.setBackgroundColor(unselectedColor);
    }

    /**
     * Persists the chosen overlay and touch titles as a PreviewSelection file inside the theme's
     * download folder, which restoreSavedSelection reads back.
     */
    private void saveSelectedEffects() {

        // Before any config has loaded both lists are empty, and reading index 0 would fail, so
        // nothing is saved.
        if (overlayEffects.isEmpty() || touchEffects.isEmpty()) {

            return;
        }

        VfxServerEffect overlay = overlayEffects.get(overlayIndex);

        VfxServerEffect touch = touchEffects.get(touchIndex);

        PreviewSelection selection = new PreviewSelection();

        selection.overlayTitle = overlay.getTitle();

        selection.touchTitle = touch.getTitle();

        selection.save(getDownloadedThemePath());
    }

    /**
     * Green while an overlay particle config is loaded, grey otherwise. setTouchStatusTint below
     * applies the same rule to the touch indicator.
     */
    private void setOverlayStatusTint(boolean active) {

        int color = active
                ? ContextCompat.getColor(requireContext(), R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(), R.color.grey_800);

        ImageViewCompat.setImageTintList(
                overlayStatusView,
                ColorStateList.valueOf(color)
        );
    }

    private void setTouchStatusTint(boolean active) {

        int color = active
                ? ContextCompat.getColor(requireContext(), R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(), R.color.grey_800);

        ImageViewCompat.setImageTintList(
                touchStatusView,
                ColorStateList.valueOf(color)
        );
    }

    /**
     * Hides the loaders, particle views and delete button found in the layout; none of them are
     * shown again anywhere in this class.
     */
    private void hideParticleViews(View parentView) {

        View bgParticle = parentView.findViewById(R.id.wp_preview_next_particle_bg);
        View touchParticle = parentView.findViewById(R.id.wp_preview_next_particle_touch);
        View bgLoader = parentView.findViewById(R.id.wp_preview_load_bg_particle);
        View touchLoader = parentView.findViewById(R.id.wp_preview_load_touch_particle);
        View deleteBtn = parentView.findViewById(R.id.wp_preview_delete_vfx_dir);

        bgLoader.setVisibility(View.GONE);
        touchLoader.setVisibility(View.GONE);
        bgParticle.setVisibility(View.GONE);
        touchParticle.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
    }

    /**
     * Creates both six-column grids with 5 dp spacing; one decoration instance serves both. The
     * adapters start with the current (usually still empty) item lists and are refilled by
     * onConfigLoaded. Their click streams are subscribed in onResume.
     */
    private void setupRecyclerViews(View parentView) {

        int spacing = ViewUtils.dpToPx(getContext(), 5);

        GridSpacingItemDecoration decoration =
                new GridSpacingItemDecoration(spacing, 6);

        overlayRecycler = parentView.findViewById(R.id.rvOverlayVFX);

        touchRecycler = parentView.findViewById(R.id.rvTouchVFX);

        Context context = getContext();

        GridLayoutManager overlayLayoutManager =
                new GridLayoutManager(context, 6, RecyclerView.VERTICAL, false);

        GridLayoutManager touchLayoutManager =
                new GridLayoutManager(context, 6, RecyclerView.VERTICAL, false);

        overlayRecycler.setLayoutManager(overlayLayoutManager);

        touchRecycler.setLayoutManager(touchLayoutManager);

        overlayRecycler.addItemDecoration(decoration);

        touchRecycler.addItemDecoration(decoration);

        overlayAdapter = new EffectAdapter(context, overlayItems);

        touchAdapter = new EffectAdapter(context, touchItems);

        // These replace the listeners set earlier in onViewCreated; both routes end in the same
        // toggle, so either way a tap opens or closes that panel.
        overlayButton.setOnClickListener(view -> {
            onOverlayPanelClicked(view);
        });

        touchButton.setOnClickListener(view -> {
            onTouchPanelClicked(view);
        });

        overlayRecycler.setAdapter(overlayAdapter);

        touchRecycler.setAdapter(touchAdapter);
    }

    /**
     * Expanded goes to hidden; any other state, including collapsed or settling, goes to expanded.
     */
    private void toggleBottomSheet() {

        boolean expanded = bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;

        if (expanded) {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        } else {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void setBottomSheetExpanded(boolean expanded) {

        if (expanded) {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        } else {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Kept as fields so the same handlers serve adapter click streams, download completion and
     * reward replay. Because Consumer.accept declares Exception, direct callers must catch it.
     */
    private final Consumer<Integer> overlayIndexHandler = index -> onOverlaySelected(index);

    private final Consumer<Integer> touchIndexHandler = index -> onTouchSelected(index);

    private final Consumer<MotionEvent> touchEventHandler = event -> onTouchEvent(event);

    /**
     * Logs errors from the click and touch streams; a stream that errors ends, and onResume
     * subscribes a new one.
     */
    private final Consumer<Throwable> errorHandler = error -> {
        logThrowable(error);
    };

    private final Consumer<VfxDownloadState> vfxStateHandler = state -> {
        onVfxDownloadState(state);
    };

    private final Observer<RewardEvent> rewardHandler = reward -> {
        onRewardEarned(reward);
    };

    private final Observer<AdStatus> adStatusHandler = status -> {
        onAdStatusChanged(status);
    };

    /**
     * Passed into the unlock dialog, which reports the button the user chose through it.
     */
    private final Consumer<SimpleDialog.Result> dialogResultHandler = result -> {
        onDialogResult(result);
    };

    /**
     * Only shown the first time a real touch effect is applied; the Prefs flag is set at the end
     * of the animation.
     */
    private void playSwipeHintIfNeeded() {

        if (!Prefs.isSwipeHintShown(requireContext())) {

            startSwipeHintAnimation();
        }
    }

    /**
     * Step one of the unlock flow. A positive answer reaches onDialogResult, which requests a
     * rewarded ad; onAdStatusChanged then shows it or falls back to applyPendingEffect.
     */
    private void showUnlockVideoDialog() {

        UnlockWithVideoDialog.newInstance(
                R.string.vfx_watch_video_to_unlock,
                dialogResultHandler
        ).show(
                getChildFragmentManager(),
                UNLOCK_DIALOG_TAG
        );
    }

    /**
     * Camera-type wallpapers get a tap tutorial, about 11.3 s in all. After a 2000 ms wait, the
     * background scales in with the double-tap image and text (500 ms), which pulse twice (2000
     * ms). A 600 ms pause and a 500 ms slide-out follow. Then, after 300 ms, the triple-tap image
     * slides in and pulses three times (3000 ms), with another pause and slide-out. Finally the
     * background scales out and the bottom sheet opens.
     */
    private void playCameraHintAnimation() {

        Animator showBackground = createScaleInAnimator();
        showBackground.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBackground.setVisibility(View.VISIBLE);
            }
        });

        Animator hideBackground = createScaleOutAnimator();
        hideBackground.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBackground.setVisibility(View.GONE);
                cameraHintImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
                // Opening the sheet only when the tutorial finishes keeps the effect grids out of
                // the way while it plays.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Same value as hintOffsetPx, recomputed locally.
        float offset = DisplayUtils.dpToPx(requireContext(), DEFAULT_HINT_OFFSET_DP);

        Animator singleTapSlideIn = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, offset, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
        ).setDuration(500);

        singleTapSlideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintImage.setImageResource(R.drawable.img_doubletap);
                cameraHintText.setText(R.string.vfx_camera_hint_double_tap);
                cameraHintImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
            }
        });

        Animator singleTapSlideOut = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -offset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f)
        ).setDuration(500);

        singleTapSlideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
            }
        });

        // Keyframes 1, 0.9, 1, 0.9, 1 make two press pulses over 2000 ms; the triple-tap animator
        // below uses three pulses over 3000 ms.
        ObjectAnimator singleTapAnim = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.9f, 1.0f, 0.9f, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.9f, 1.0f, 0.9f, 1.0f)
        ).setDuration(2000);

        Animator tripleTapSlideIn = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, offset, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
        ).setDuration(500);

        tripleTapSlideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraHintImage.setImageResource(R.drawable.img_tripletap);
                cameraHintText.setText(R.string.vfx_camera_hint_triple_tap);
            }
        });

        ObjectAnimator tripleTapAnim = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.9f, 1.0f, 0.9f, 1.0f, 0.9f, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.9f, 1.0f, 0.9f, 1.0f, 0.9f, 1.0f)
        ).setDuration(3000);

        ObjectAnimator textSlideIn = createHintSlideInAnimator();
        ObjectAnimator textSlideOut = createHintSlideOutAnimator();

        AnimatorSet inAnimator = new AnimatorSet();
        inAnimator.playTogether(singleTapSlideIn, textSlideIn);

        AnimatorSet outAnimator = new AnimatorSet();
        outAnimator.playTogether(singleTapSlideOut, textSlideOut);

        AnimatorSet set0 = new AnimatorSet();
        set0.playTogether(showBackground, inAnimator);

        AnimatorSet set1 = new AnimatorSet();
        set1.playSequentially(
                singleTapAnim,
                createDelayAnimator(600),
                outAnimator
        );

        AnimatorSet set2 = new AnimatorSet();
        set2.playSequentially(
                createDelayAnimator(300),
                tripleTapSlideIn,
                tripleTapAnim,
                createDelayAnimator(600),
                outAnimator
        );

        // The 2000 ms leading delay holds the tutorial back after the view appears before anything
        // is drawn.
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(
                createDelayAnimator(2000),
                set0,
                set1,
                set2,
                createDelayAnimator(300),
                hideBackground
        );
        set.start();
    }

    /**
     * Called only from onTouchEvent when the swipe frame animation is running: touching the
     * preview cuts the hint short. It also disposes hintDisposable if one is set.
     */
    private void stopHintAnimation() {

        hintAnimation.stop();
        hintView.setVisibility(View.GONE);
        hintBackground.setVisibility(View.GONE);

        if (hintDisposable != null && !hintDisposable.isDisposed()) {

            hintDisposable.dispose();
        }
    }

    /**
     * Persists the selection first, then logs both titles, using "none" when an index is outside
     * its list. Finally it posts OnApplyPackage with this wallpaper's package name so a bus
     * subscriber can install it.
     */
    private void applySelectedEffects() {

        saveSelectedEffects();

        String overlayName = "none";

        if (overlayEffects != null && overlayIndex < overlayEffects.size()) {

            overlayName = overlayEffects.get(overlayIndex).getTitle();
        }

        String touchName = "none";

        if (touchEffects != null && touchIndex < touchEffects.size()) {

            touchName = touchEffects.get(touchIndex).getTitle();
        }

        analytics.logApplied(overlayName, touchName);

        AppBus.getInstance().post(
                new OnApplyPackage(wallpaperPackageName)
        );
    }

    /**
     * Clears the loading spinner on the cell that is waiting for a download, but only in the panel
     * that is currently open.
     */
    private void refreshActiveAdapter() {

        if (activePanel == PANEL_OVERLAY) {

            overlayAdapter.setLoading(pendingOverlayIndex, false);

        } else if (activePanel == PANEL_TOUCH) {

            touchAdapter.setLoading(pendingTouchIndex, false);
        }
    }

    private void requestUnlock() {

        showUnlockVideoDialog();
    }

    /**
     * Records the unlock and replays the pending indexes. The overlay or touch index counts only
     * when above 0, since index 0 is the no-effect entry. Example: touchIndex 2 is applied and the
     * user unlocks overlay 3, so the pending values are 3 and 2. Overlay 3 is unlocked and
     * selected. The touch replay with 2 equals touchIndex and returns at once.
     */
    private void onRewardedVideoCompleted(String title) {

        EffectUnlockManager.grantUnlock(requireContext(), title);

        if (pendingOverlayIndex > 0) {

            EffectItem overlayItem = overlayItems.get(pendingOverlayIndex);

            overlayItem.locked = false;

            overlayAdapter.notifyItemChanged(pendingOverlayIndex);

            // The handler may go on to download the effect rather than apply it, if its resources
            // are not on disk yet.
            try {

                overlayIndexHandler.accept(Integer.valueOf(pendingOverlayIndex));

            } catch (Exception error) {

                Log.e(TAG, "onRewardedVideoCompleted", error);
            }
        }

        // This index is usually the side the user did not tap, copied from its current index, so
        // the replay is normally a no-op.
        if (pendingTouchIndex > 0) {

            EffectItem touchItem = touchItems.get(pendingTouchIndex);

            touchItem.locked = false;

            touchAdapter.notifyItemChanged(pendingTouchIndex);

            try {

                touchIndexHandler.accept(Integer.valueOf(pendingTouchIndex));

            } catch (Exception error) {

                Log.e(TAG, "onRewardedVideoCompleted", error);
            }
        }
    }

    /**
     * Looks the dialog up by tag instead of keeping a reference, so the lookup still works if the
     * fragment manager recreated the dialog.
     */
    private void dismissUnlockVideoDialog() {

        Fragment dialogFragment = getChildFragmentManager().findFragmentByTag(UNLOCK_DIALOG_TAG);

        if (dialogFragment instanceof UnlockWithVideoDialog) {

            ((UnlockWithVideoDialog) dialogFragment).dismiss();
        }
    }

    /**
     * Example: package "a.b" resolves to the "downloadedThemes/" apps dir plus "a.b", the folder
     * where the selection file is read and written.
     */
    private String getDownloadedThemePath() {

        Context context = requireContext();

        File baseDir = AppDiskManagerBase.getAppsDir(
                context,
                "downloadedThemes/"
        );

        return new File(baseDir, wallpaperPackageName).getAbsolutePath();
    }

    /**
     * Computed once and cached in maxScale. As a side effect, the hint background's layout size is
     * shrunk to 1 dp, so a scale of four times the longer screen side spans the screen. Example:
     * on a 1080×2400 screen the scale is 2400 × 4 = 9600.
     */
    private float computeMaxScale() {

        if (maxScale == 0f) {

            // Shrink the view to 1dp so that scaling it covers the whole screen
            cameraHintBackground.getLayoutParams().width =
                    (int) DisplayUtils.dpToPx(requireContext(), 1);

            cameraHintBackground.getLayoutParams().height =
                    (int) DisplayUtils.dpToPx(requireContext(), 1);

            DisplayMetrics metrics = DisplayUtils.getMetrics(requireContext());

            float maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);

            maxScale = maxSide * 4f;
        }

        return maxScale;
    }

    private static void logDownloadError(Throwable error) {

        Log.e(TAG, "downloadVfxResources", error);
    }

    /**
     * Entry point for overlay grid taps and replays. An out-of-range index is clamped to 0: with
     * five effects, -1 or 7 become 0. A locked effect starts the unlock flow, and a missing
     * download starts the download with a spinner. Otherwise selection flags are moved to the new
     * cell, the index is stored and the particles are loaded. Tapping the current index does
     * nothing.
     */
    private void onOverlaySelected(Integer index) {

        if (index == overlayIndex) {

            return;
        }

        int safeIndex = (index < 0) ? 0 : index;

        if (safeIndex >= overlayEffects.size()) {

            safeIndex = 0;
        }

        VfxServerEffect effect = overlayEffects.get(safeIndex);

        Context context = requireContext();

        // Both pending indexes are saved here so the reward path can replay the tap after the
        // unlock is granted.
        if (EffectUnlockManager.isLocked(context, effect)) {

            pendingEffectTitle = effect.getTitle();

            pendingOverlayIndex = safeIndex;

            pendingTouchIndex = touchIndex;

            requestUnlock();

            analytics.logSelected(effect.getTitle());

            return;
        }

        // Relative package path the downloader checks for, e.g. "vfx/overlay/Sparks" for a title
        // "Sparks" on a Unix-style separator.
        String vfxPackageName = "vfx" + File.separator + "overlay"
                + File.separator + effect.getTitle();

        // The no-effect entry has nothing to download, so it is always applied directly.
        boolean needsDownload = !effect.isNone()
                && !VfxDownloader.isDownloaded(context, vfxPackageName);

        if (needsDownload) {

            pendingOverlayIndex = safeIndex;

            pendingTouchIndex = touchIndex;

            startEffectDownload(
                    context,
                    effect.getTitle(),
                    "overlay",
                    effect.getVfxResUrl(context)
            );

            if (overlayAdapter != null) {

                overlayAdapter.setLoading(safeIndex, true);
            }

            return;
        }

        // Only flags that differ are rewritten, so at most two items change: the old selection and
        // the new one.
        for (int i = 0; i < overlayItems.size(); i++) {

            EffectItem item = overlayItems.get(i);

            if ((i == safeIndex) != item.selected) {

                item.selected = (i == safeIndex);
            }
        }

        overlayAdapter.notifyDataSetChanged();

        overlayIndex = safeIndex;

        applyOverlayEffect(effect);
    }

    /**
     * Same flow as onOverlaySelected but for the touch grid and the "touch" download folder. After
     * a real touch effect (index above 0) is applied, it also plays the swipe hint the first time.
     */
    private void onTouchSelected(Integer index) {

        if (index == touchIndex) {

            return;
        }

        int safeIndex = (index < 0) ? 0 : index;

        if (safeIndex >= touchEffects.size()) {

            safeIndex = 0;
        }

        VfxServerEffect effect = touchEffects.get(safeIndex);

        Context context = requireContext();

        if (EffectUnlockManager.isLocked(context, effect)) {

            pendingEffectTitle = effect.getTitle();

            pendingTouchIndex = safeIndex;

            pendingOverlayIndex = overlayIndex;

            requestUnlock();

            analytics.logSelected(effect.getTitle());

            return;
        }

        String vfxPackageName = "vfx" + File.separator + "touch"
                + File.separator + effect.getTitle();

        boolean needsDownload = !effect.isNone()
                && !VfxDownloader.isDownloaded(context, vfxPackageName);

        if (needsDownload) {

            pendingTouchIndex = safeIndex;

            pendingOverlayIndex = overlayIndex;

            startEffectDownload(
                    context,
                    effect.getTitle(),
                    "touch",
                    effect.getVfxResUrl(context)
            );

            if (touchAdapter != null) {

                touchAdapter.setLoading(safeIndex, true);
            }

            return;
        }

        for (int i = 0; i < touchItems.size(); i++) {

            EffectItem item = touchItems.get(i);

            if ((i == safeIndex) != item.selected) {

                item.selected = (i == safeIndex);
            }
        }

        touchAdapter.notifyDataSetChanged();

        touchIndex = safeIndex;

        applyTouchEffect(effect);

        if (safeIndex > 0) {

            playSwipeHintIfNeeded();
        }
    }

    /**
     * Receives touch events from the renderer. Its only job is to end the swipe hint early when
     * the user touches while it plays.
     */
    private void onTouchEvent(MotionEvent event) {

        if (hintAnimation != null && hintAnimation.isRunning()) {

            stopHintAnimation();
        }
    }

    private static void logThrowable(Throwable error) {

        Log.e(TAG, "throwableConsumer", error);
    }

    /**
     * Handles each state from the current download. An error shows a toast and clears the busy
     * flag and spinner. A finished download clears them too, then replays both pending indexes, so
     * the effect is applied if its files are now found. Declared to throw because it runs inside a
     * Consumer.
     */
    private void onVfxDownloadState(VfxDownloadState state) throws Exception {

        Log.d(TAG,
                "onReceiveVfxDownloadState - state.progress " + state.progress
                        + " state.success " + state.success);

        // Results arriving after the fragment has been destroyed are dropped, since requireContext
        // would fail then.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {

            return;
        }

        Context context = requireContext();

        // An error does not return here, so the finished and progress checks below still run for
        // the same state object.
        if (state.hasError()) {

            Toast.makeText(
                    context,
                    "Error downloading resources. Please try again.",
                    Toast.LENGTH_LONG
            ).show();

            isDownloading = false;

            refreshActiveAdapter();
        }

        if (state.isFinished()) {

            isDownloading = false;

            refreshActiveAdapter();

            // The replay runs through the normal selection path, so the downloaded effect passes
            // the lock and download checks again before it is applied.
            overlayIndexHandler.accept(Integer.valueOf(pendingOverlayIndex));

            touchIndexHandler.accept(Integer.valueOf(pendingTouchIndex));
        }

        // Example: progress at t=1000 ms and t=4000 ms with the last mark at 0 moves the mark to
        // 4000 only on the second call, since 1000 ≤ 2500 < 4000.
        if (state.isInProgress() && state.progress > 0) {

            long elapsed = System.currentTimeMillis() - lastProgressTimeMillis;

            if (elapsed > LONG_DOWNLOAD_THRESHOLD_MS) {

                lastProgressTimeMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Only sets a flag; the unlock is applied in onResume, after the ad has closed and this
     * fragment resumes.
     */
    private void onRewardEarned(RewardEvent reward) {

        needsReload = true;
    }

    /**
     * Assigned in setupRecyclerViews; onResume subscribes to their click streams and relies on
     * them already existing.
     */
    private EffectAdapter overlayAdapter;
    private EffectAdapter touchAdapter;
    /**
     * Title of the last locked effect the user tapped; applyPendingEffect unlocks it by this
     * title.
     */
    private String pendingEffectTitle;

    /**
     * Stores the package name in the arguments Bundle so it survives fragment recreation.
     */
    public static WallpaperPreviewFragment newInstance(String wallpaperPackageName) {
        Bundle args = new Bundle();
        args.putString(ARG_WALLPAPER_PACKAGENAME, wallpaperPackageName);
        WallpaperPreviewFragment fragment = new WallpaperPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns "" when there are no arguments or the key is missing; a stored null value also
     * becomes "" through the default.
     */
    private String getArgWallpaperPackageName() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return "";
        }
        if (!bundle.containsKey(ARG_WALLPAPER_PACKAGENAME)) {
            return "";
        }
        return bundle.getString(ARG_WALLPAPER_PACKAGENAME, "");
    }

    /**
     * Pressing the open panel's button closes the sheet and clears both highlights. Pressing from
     * any other state highlights overlay, shows only its grid, and expands the sheet if it is not
     * already expanded.
     */
    private void toggleOverlayPanel() {
        if (activePanel == PANEL_OVERLAY) {
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            activePanel = PANEL_NONE;
            setBottomSheetExpanded(false);
        } else {
            activePanel = PANEL_OVERLAY;
            overlayButton.setBackgroundColor(selectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            overlayRecycler.setVisibility(View.VISIBLE);
            touchRecycler.setVisibility(View.GONE);
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Mirror of toggleOverlayPanel for the touch grid.
     */
    private void toggleTouchPanel() {
        if (activePanel == PANEL_TOUCH) {
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            activePanel = PANEL_NONE;
            setBottomSheetExpanded(false);
        } else {
            activePanel = PANEL_TOUCH;
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(selectedColor);
            overlayRecycler.setVisibility(View.GONE);
            touchRecycler.setVisibility(View.VISIBLE);
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Runs before the view exists, so it only sets up analytics, view models, ad observers and
     * values derived from the arguments.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        analytics = new Analytics(requireContext());

        rewardsViewModel = new ViewModelProvider(requireActivity()).get(RewardsViewModel.class);

        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);

        // The ad view model comes from the rewards view model, so both share one rewarded-ad
        // state.
        adViewModel = rewardsViewModel.getAdViewModel();

        // Observed with the fragment itself as owner, so reward and ad callbacks keep arriving
        // between onDestroyView and onDestroy.
        adViewModel.getRewardEarned().observe(this, rewardHandler);

        adViewModel.getAdStatus().observe(this, adStatusHandler);

        wallpaperPackageName = getArgWallpaperPackageName();
        wallpaperKey = ViewUtils.toKey(wallpaperPackageName);

        // Must be set before any hint animator is built, because the slide animators read it.
        hintOffsetPx = DisplayUtils.dpToPx(requireContext(), DEFAULT_HINT_OFFSET_DP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);
    }

    /**
     * Builds the screen. The renderer child is created only on a fresh start, since the child
     * fragment manager restores it after recreation. Views and bottom sheet are then wired, and
     * the config LiveData is observed. Camera-type wallpapers get the tap tutorial.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // On recreation touchEventStream stays null, so onResume has no touch stream to subscribe
        // to.
        if (savedState == null) {
            LibgdxPreview libgdxPreview = createLibgdxFragment(this.wallpaperPackageName);
            if (libgdxPreview != null) {
                Log.d(TAG, "libgdxPreviewFragment created");
                this.touchEventStream = libgdxPreview.getTouchEventStream();

                // The tag is how applyBackgroundParticles and loadTouchParticle find the renderer
                // later; commit is asynchronous, which is why they flush pending transactions
                // first.
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.wp_preview_renderer,
                                libgdxPreview.fragment(),
                                "LibgdxNestableFragment")
                        .commit();
            } else {
                Log.d(TAG, "libgdxPreviewFragment missing");
            }
        }

        View v = view;

        this.overlayButton = v.findViewById(R.id.btn_vfx_overlay);

        this.touchButton = v.findViewById(R.id.btn_vfx_touch);

        this.dimensionToggle = v.findViewById(R.id.vfx_dimension_toggle);

        this.bottomSheetContainer = v.findViewById(R.id.bottom_sheet_vfx_list);

        this.effectsSwitcher = v.findViewById(R.id.effects_switcher);

        View applyButton = v.findViewById(R.id.apply_button);
        View backButton = v.findViewById(R.id.wp_preview_back);

        this.hintView = v.findViewById(R.id.wp_preview_hint);

        this.hintBackground = v.findViewById(R.id.wp_preview_hint_bg);
        this.hintBackground.setVisibility(View.GONE);

        // The sheet starts hidden and is allowed to hide; it opens after the config loads or when
        // the camera tutorial ends.
        this.bottomSheetBehavior = BottomSheetBehavior.from(this.bottomSheetContainer);
        this.bottomSheetBehavior.setHideable(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        applyButton.setOnClickListener(clickedView -> {
            onApplyClicked(clickedView);
        });

        backButton.setOnClickListener(clickedView -> {
            onBackClicked(clickedView);
        });

        this.overlayStatusView = v.findViewById(R.id.overlay_status);
        this.touchStatusView = v.findViewById(R.id.touch_status);

        this.dimensionToggle.setOnClickListener(clickedView -> {
            onDimensionToggleClicked(clickedView);
        });

        this.overlayButton.setOnClickListener(clickedView -> {
            onOverlayButtonClicked(clickedView);
        });

        this.touchButton.setOnClickListener(clickedView -> {
            onTouchButtonClicked(clickedView);
        });

        this.cameraHintBackground = v.findViewById(R.id.wp_preview_hint_camera_bg);
        this.cameraHintImage = v.findViewById(R.id.wp_preview_hint_camera_tap);
        this.cameraHintText = v.findViewById(R.id.wp_preview_hint_camera_text);

        this.cameraHintBackground.setVisibility(View.GONE);
        this.cameraHintImage.setVisibility(View.GONE);
        this.cameraHintText.setVisibility(View.GONE);

        this.rotateUpAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.rotateUpAnimation.setDuration(100);
        this.rotateUpAnimation.setFillAfter(true);

        this.rotateDownAnimation = new RotateAnimation(180f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.rotateDownAnimation.setDuration(100);
        this.rotateDownAnimation.setFillAfter(true);

        // Has to run after the panel buttons are looked up above, because it attaches click
        // listeners to them.
        setupRecyclerViews(view);
        hideParticleViews(view);

        // The config may already be cached in the shared view model, in which case onConfigLoaded
        // runs as soon as the view owner starts.
        this.sharedViewModel.getConfigLiveData().observe(
                getViewLifecycleOwner(),
                configHandler
        );

        this.analytics.logOpened(this.wallpaperKey);

        // Gives the repository the application context rather than the activity, then starts a
        // fetch labelled with this screen's name.
        InstalledAppRepository.get().setContext(getContext().getApplicationContext());
        InstalledAppRepository.get().fetchInstalledApps("Wallpaper Preview");

        AppManager instance = AppManager.getInstance(getContext());
        // Looks up the wallpaper's app entry by package name; the result is dereferenced at once,
        // so a matching entry must exist.
        boolean isAppTypeCameraPackageName = instance.getAppByPackageName(this.wallpaperPackageName).isTypeCamera();
        if (isAppTypeCameraPackageName) {
            this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            playCameraHintAnimation();
        }
    }

    /**
     * Removes the sheet callback added in onResume, and disposes any download subscription so its
     * states stop reaching this view.
     */
    @Override
    public void onDestroyView() {
        bottomSheetBehavior.removeBottomSheetCallback(this.bottomSheetCallback);

        if (streamDisposable != null && !streamDisposable.isDisposed()) {

            streamDisposable.dispose();
        }

        super.onDestroyView();
    }

    /**
     * Undoes the immersive full-screen window setup from onResume before another screen takes the
     * window: layout is again limited to the screen, and cutout mode is set to always on Android P
     * and above.
     */
    @Override
    public void onPause() {

        Window window = getActivity().getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Keeps the layout stable and laid out behind the navigation bar without hiding the bars
        // themselves.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            DisplayCutoutHelper.setLayoutInDisplayCutoutMode(
                    window.getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            );
        }

        super.onPause();
    }

    /**
     * Sets the window to immersive with transparent bars and never draws into the display cutout.
     * Click and touch streams are subscribed here with AutoDispose, whose default lifecycle
     * mapping disposes them in onPause, so each resume makes fresh subscriptions.
     */
    @Override
    public void onResume() {

        super.onResume();

        Window window = getActivity().getWindow();

        ViewUtils.setImmersive(window);

        ViewUtils.setTransparentBars(window);

        // Added on every resume; onDestroyView removes it.
        bottomSheetBehavior.addBottomSheetCallback(this.bottomSheetCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutHelper.setLayoutInDisplayCutoutMode(window.getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
        }
        overlayAdapter.clicks()
                .as(AutoDispose.autoDisposable(lifecycleScope))
                .subscribe(overlayIndexHandler, errorHandler);

        touchAdapter.clicks()
                .as(AutoDispose.autoDisposable(lifecycleScope))
                .subscribe(touchIndexHandler, errorHandler);

        // Null when the renderer could not be created or the view was restored from saved state.
        if (touchEventStream != null) {

            touchEventStream.observeOn(
                            AndroidSchedulers.mainThread()
                    )
                    .as(AutoDispose.autoDisposable(lifecycleScope))
                    .subscribe(touchEventHandler, errorHandler);
        }

        // Cleared before applying, so a later resume does not unlock the same effect a second
        // time.
        if (needsReload) {

            needsReload = false;

            applyPendingEffect();
        }
    }

    /**
     * The no-effect entry loads an empty config, which clears overlay particles in the renderer;
     * otherwise the config is read for this title from the "overlay" folder.
     */
    private void applyOverlayEffect(VfxServerEffect effect) {

        VfxParticleConfig config = VfxParticleConfig.EMPTY;

        if (!effect.isNone()) {

            Context context = requireContext();

            config = VfxParticleConfigFile.readVfxParticleConfig(
                    context,
                    effect.getTitle(),
                    "overlay"
            );
        }

        applyBackgroundParticles(config);
    }

    /**
     * Touch counterpart of applyOverlayEffect, reading from the "touch" folder.
     */
    private void applyTouchEffect(VfxServerEffect effect) {

        VfxParticleConfig config = VfxParticleConfig.EMPTY;

        if (!effect.isNone()) {

            Context context = requireContext();

            config = VfxParticleConfigFile.readVfxParticleConfig(
                    context,
                    effect.getTitle(),
                    "touch"
            );
        }

        loadTouchParticle(config);
    }

    /**
     * A request made while another download runs is dropped without notice. The subscription is
     * kept in streamDisposable so onDestroyView can cancel it, and each state goes to
     * onVfxDownloadState.
     */
    private void startEffectDownload(
            Context context,
            String title,
            String type,
            String resUrl) {

        if (isDownloading) {

            return;
        }

        isDownloading = true;

        streamDisposable = VfxDownloader
                .download(context, title, type, resUrl)
                .subscribe(
                        vfxStateHandler,

                        error -> logDownloadError(error)
                );
    }

    /**
     * Loads the renderer fragment by class name, so this module compiles without it. It returns
     * null when the class is absent, not a Fragment, or does not implement LibgdxPreview, in which
     * case the preview runs without a renderer. Reflection failures go to Log; anything else goes
     * to ErrorLogger.
     */
    private static LibgdxPreview createLibgdxFragment(String wallpaperPackageName) {
        try {
            // Needs a public no-argument constructor; Class.newInstance also rethrows any
            // exception the constructor throws, which the second catch logs.
            Object instance = Class.forName("com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment").newInstance();
            if (instance instanceof Fragment) {
                Fragment fragment = (Fragment) instance;
                Bundle bundle = new Bundle();
                bundle.putString(ARG_WALLPAPER_PACKAGENAME, wallpaperPackageName);
                fragment.setArguments(bundle);
                // Arguments are set before this check, so a fragment that fails it is simply
                // dropped.
                if (fragment instanceof LibgdxPreview) {
                    return (LibgdxPreview) fragment;
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | java.lang.InstantiationException e) {
            Log.e(TAG, "createLibgdxPreviewFragment", e);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return null;
    }

    private void onDimensionToggleClicked(View view) {
        toggleBottomSheet();
    }

    private void onOverlayButtonClicked(View view) {
        toggleOverlayPanel();
    }

    private void onTouchButtonClicked(View view) {
        toggleTouchPanel();
    }

    private void onBackClicked(View view) {
        navigateBack();
    }

    private void onApplyClicked(View view) {
        applySelectedEffects();
    }

    private void onOverlayPanelClicked(View view) {
        toggleOverlayPanel();
    }

    private void onTouchPanelClicked(View view) {
        toggleTouchPanel();
    }

    /**
     * Reads the last saved titles for this wallpaper and maps them back to indexes in the fresh
     * effect lists, turning the status lights green. A title of "none" leaves the index at its
     * current value. Must run after the effect lists are replaced and before buildEffectItems.
     */
    private void restoreSavedSelection() {
        PreviewSelection saved = PreviewSelection.load(getDownloadedThemePath());
        if (saved.hasOverlay() && !saved.overlayTitle.equals("none")) {
            overlayIndex = EffectIndex.indexOf(overlayEffects, saved.overlayTitle);
            setOverlayStatusTint(true);
        }
        if (saved.hasTouch() && !saved.touchTitle.equals("none")) {
            touchIndex = EffectIndex.indexOf(touchEffects, saved.touchTitle);
            setTouchStatusTint(true);
        }
    }

    /**
     * Goes through the activity's back handling, so any back callbacks registered there run too.
     */
    private void navigateBack() {
        ComponentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Shared by overlay selection: it updates the status light from the config name, then hands
     * the config to the renderer if one exists. The light still changes when no renderer is
     * present.
     */
    private void applyBackgroundParticles(VfxParticleConfig config) {
        // Flushes the replace committed in onViewCreated; without it a lookup right after creation
        // could miss the renderer.
        getChildFragmentManager().executePendingTransactions();
        Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag("LibgdxNestableFragment");
        setOverlayStatusTint(!config.name.equals(""));
        if (fragmentByTag instanceof LibgdxPreview) {
            ((LibgdxPreview) fragmentByTag).loadBackgroundParticles(config);
        }
    }

    /**
     * Touch counterpart of applyBackgroundParticles.
     */
    private void loadTouchParticle(VfxParticleConfig config) {
        getChildFragmentManager().executePendingTransactions();
        Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag("LibgdxNestableFragment");
        setTouchStatusTint(!config.name.equals(""));
        if (fragmentByTag instanceof LibgdxPreview) {
            ((LibgdxPreview) fragmentByTag).loadTouchParticle(config);
        }
    }

    /**
     * A null config hides the sheet and panel switcher entirely. Otherwise both effect lists get a
     * leading no-effect entry when the server did not send one first, the saved selection is
     * restored, the items are rebuilt and the adapters are refilled. The overlay panel opens after
     * one second.
     */
    private void onConfigLoaded(VfxServerConfig config) {
        if (config == null) {
            bottomSheetContainer.setVisibility(View.GONE);
            effectsSwitcher.setVisibility(View.GONE);
            return;
        }
        bottomSheetContainer.setVisibility(View.VISIBLE);
        effectsSwitcher.setVisibility(View.VISIBLE);

        overlayEffects = config.getOverlayVfxEffects();
        // Reading element 0 requires the server list to contain at least one effect.
        if (!overlayEffects.get(0).isNone()) {
            overlayEffects.add(0, VfxServerEffect.NONE());
        }

        touchEffects = config.getTouchVfxEffects();
        if (!touchEffects.get(0).isNone()) {
            touchEffects.add(0, VfxServerEffect.NONE());
        }

        restoreSavedSelection();
        buildEffectItems();
        overlayAdapter.setItems(overlayItems);
        touchAdapter.setItems(touchItems);

        // Posted to the main looper 1000 ms later, so it can run after the view is gone;
        // showDefaultPanel then touches the retained view fields.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showDefaultPanel();
        }, 1000L);
    }

    /**
     * Resets activePanel first so toggleOverlayPanel always opens the overlay grid rather than
     * closing it when overlay was already marked active.
     */
    private void showDefaultPanel() {
        activePanel = PANEL_NONE;
        toggleOverlayPanel();
    }

    /**
     * Syncs the toggle icon with the sheet: hidden and collapsed show the extend icon, expanded
     * shows the collapse icon, and dragging or settling leave it unchanged. Hiding also clears
     * both button highlights but keeps activePanel as it was.
     */
    private void onBottomSheetStateChanged(int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
            resetButtonColors();
            return;
        }
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_collapse);
        }
    }

    /**
     * Only the positive button requests an ad; any other result leaves the pending effect locked.
     */
    private void onDialogResult(SimpleDialog.Result dialogResult) {
        if (SimpleDialog.Result.BUTTON_POSITIVE.equals(dialogResult)) {
            adViewModel.requestRewardedAd();
        }
    }

    /**
     * READY closes the unlock dialog and shows the ad; the reward then arrives through
     * rewardHandler. ERROR closes the dialog and unlocks the pending effect anyway. Other statuses
     * are ignored.
     */
    private void onAdStatusChanged(AdStatus status) {
        switch (status) {
            case READY:
                dismissUnlockVideoDialog();
                adViewModel.showAd(getActivity());
                break;
            case ERROR:
                dismissUnlockVideoDialog();
                applyPendingEffect();
                break;
        }
    }

    /**
     * Registered in onResume and removed in onDestroyView; only state changes matter here, slide
     * offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                    onBottomSheetStateChanged(newState);
                }
            };

    /**
     * Grows the hint background from its 1 dp size to cover the screen in 500 ms;
     * createScaleOutAnimator reverses it.
     */
    private ObjectAnimator createScaleInAnimator() {
        float scale = computeMaxScale();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintBackground,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, scale)
        );
        animator.setDuration(500);
        return animator;
    }

    private ObjectAnimator createScaleOutAnimator() {
        float scale = computeMaxScale();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintBackground,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 1.0f)
        );
        animator.setDuration(500);
        return animator;
    }

    /**
     * Animates nothing; its only purpose is to take time inside a sequential AnimatorSet.
     */
    private ValueAnimator createDelayAnimator(long durationMs) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        return animator;
    }

    /**
     * Slides the hint text up by hintOffsetPx to its resting place while fading it in over 500 ms;
     * createHintSlideOutAnimator continues it upward the same distance while fading out.
     */
    private ObjectAnimator createHintSlideInAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffsetPx, 0),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f)
        );
        animator.setDuration(500);
        return animator;
    }

    private ObjectAnimator createHintSlideOutAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -hintOffsetPx),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f)
        );
        animator.setDuration(500);
        return animator;
    }
}
