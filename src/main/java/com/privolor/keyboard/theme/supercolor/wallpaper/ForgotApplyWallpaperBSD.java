/*
 * Shows a bottom sheet that reminds the user to apply a paired live wallpaper, playing its preview
 * video in a child player fragment and offering apply and close actions. Arguments from
 * newInstance are read in onCreateView before bindViews, so the button and message text follow
 * nextScreen. Tapping apply finishes the flow, applies a package that is already downloaded, or
 * starts a download. The download's state callbacks drive a progress bar and, on zip success,
 * apply automatically while the sheet is still active. Applying may wait for camera permission,
 * then dismisses the sheet and posts a delayed preview event; each dismissal posts a
 * DialogDissmisedEvent carrying downloadCompleted.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import bus.AppBus;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import util.ErrorLogger;
import common.TextUtil;

import config.AppConfig;
import config.ServerUrls;

import content.InstalledPackages;

import permissions.CameraPermission;

import silver.luxury.watch.wallpaper.live.keyboard.R;

/**
 * View fields stay null until bindViews runs inside onCreateView, so the show and hide helpers
 * must not be called before then.
 */
public class ForgotApplyWallpaperBSD extends BottomSheetDialogFragment {

    /**
     * WALLPAPER_DETAIL makes the apply button read "next" and only finish the flow;
     * WALLPAPER_APPLY, the default, applies or downloads.
     */
    public enum NextScreen {WALLPAPER_APPLY, WALLPAPER_DETAIL}

    private String shortName;
    private TextView applyButton;
    private TextView percentageText;
    private TextView downloadingText;
    private View closeButton;
    private View closeIcon;
    private View downloadParent;
    private ProgressBar progressBar;
    private NextScreen nextScreen = NextScreen.WALLPAPER_APPLY;
    /**
     * Decides whether the close button, the close icon and back press post Main.ExitAppEvent or
     * just close the sheet.
     */
    private boolean exitOnDismiss = true;
    /**
     * Becomes true only on the zip_success download state and is reported by onDismiss.
     */
    private boolean downloadCompleted = false;
    /**
     * Sent as the "case" parameter of every analytics event.
     */
    private String eventParamCase = "";
    private FirebaseAnalytics firebaseAnalytics;
    private MainViewModel mainViewModel;
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    /**
     * An empty value means not loaded yet, so getThemeType asks AppConfig again on each call until
     * it returns something non-empty.
     */
    private String themeType = "";
    /**
     * Kept as fields so one close listener serves both the close button and the close icon.
     */
    private final View.OnClickListener applyClickListener = (v) -> onApplyClicked(v);
    private final View.OnClickListener closeListener = (v) -> onCloseClicked(v);

    /**
     * Values go into the arguments Bundle so they survive fragment recreation; the keys must match
     * the ones onCreateView reads.
     */
    public static ForgotApplyWallpaperBSD newInstance(String shortName, NextScreen nextScreen,
                                                      boolean exitOnDismiss, String eventParamCase) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        args.putSerializable("next_screen", nextScreen);
        args.putBoolean("exit_on_dismiss", exitOnDismiss);
        args.putString("event_param_case", eventParamCase);
        ForgotApplyWallpaperBSD fragment = new ForgotApplyWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Without a dialog window there is nothing to animate, so the method stops after the super
        // call.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        // set animation when show or de-show Bottom Sheet
        getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        // Scoped to the activity, so the exit-popup flag cleared in finishFlow is shared with the
        // host screen; getActivity must not be null here.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bsd_wallpaper_forgot_apply, container);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // We don't need a default background
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // No title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        Bundle args = getArguments();
        if (args != null) {
            shortName = args.getString("shortname");
            // Without this key nextScreen keeps its WALLPAPER_APPLY default rather than being set
            // to null.
            if (args.containsKey("next_screen")) {
                nextScreen = (NextScreen) args.getSerializable("next_screen");
            }
            exitOnDismiss = args.getBoolean("exit_on_dismiss", true);
            eventParamCase = args.getString("event_param_case", "");
        }

        // Falls back to an empty string when no config or paired wallpaper is stored, and the
        // player fragment still gets that empty value.
        String previewVideo = getPreviewVideo();
        ExoPlayerFragment fragment = ExoPlayerFragment.newInstance(previewVideo, getMediaType());
        // replace with a fixed tag means a recreated view swaps in a fresh player instead of
        // stacking a second one.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.wallpaper_forgot_video, fragment, "ExoPlayerFragment")
                .commit();
        // Must follow the argument reading, because bindViews picks its texts from nextScreen.
        bindViews(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting state: both buttons visible and the progress area gone, then the "show"
        // analytics action is logged.
        showApplyViews();
        hideDownloadProgress();
        sendFirebaseEvent("Popup_Exit", "show");
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, including the one applyWallpaper triggers, so listeners learn
        // whether a download finished.
        AppBus.getInstance().post(new DialogDissmisedEvent(downloadCompleted, shortName));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CameraPermission.REQUEST_CODE:
                // An empty result array makes the request do nothing at all: no apply and no
                // toast.
                if (grantResults.length > 0) {
                    boolean isGranted = true;
                    // A single denied entry is enough to refuse, and the loop stops at the first
                    // one.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            break;
                        }
                    }

                    if (isGranted) {

                        applyWallpaper();
                    } else {
                        Toast.makeText(getContext(), "Camera permission is required for this wallpaper", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Callers have already confirmed the package is downloaded. The wallpaper's package name is
     * always "com.privolor.livewallpaper." followed by shortName.
     */
    private void applyWallpaper() {

        Context context = requireContext();
        String packageName = "com.privolor.livewallpaper." + shortName;
        // If the wallpaper is not listed yet, the installed-apps list is refreshed once and the
        // lookup is retried; it can still be null afterwards.
        LiveWallpaper liveWallpaper = AppManager.getInstance(context).getAppByPackageName(packageName);
        if (liveWallpaper == null) {
            InstalledAppRepository.get().setContext(context);
            InstalledAppRepository.get().fetchInstalledApps("on apply package");
            liveWallpaper = AppManager.getInstance(context).getAppByPackageName(packageName);
        }

        // Camera wallpapers stop here until permission is granted. The result comes back through
        // onRequestPermissionsResult with CameraPermission.REQUEST_CODE.
        if (liveWallpaper != null && liveWallpaper.isTypeCamera() && !CameraPermission.isGranted(getContext())) {

            CameraPermission.request(this);
            return;
        }

        // Bound to the main looper, so the delayed post does not need the fragment or its view to
        // still exist.
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs even when no LiveWallpaper was found; only the preview event depends on the lookup.
        AppConfig.onApplyWallpaper(context);
        if (isAdded()) {
            // dismissAllowingStateLoss does not throw when the activity has already saved its
            // state, as can happen when a download callback leads here.
            dismissAllowingStateLoss();
        }
        finishFlow();
        // With no wallpaper found, the sheet is still closed but no preview event is posted.
        if (liveWallpaper == null) {
            return;
        }
        // The preview event is posted 200 ms later on the main looper, after the sheet has been
        // torn down. It does not depend on the fragment, which is why showPreviewScreen is
        // static.
        handler.postDelayed(() -> showPreviewScreen(packageName), 200);
    }

    /**
     * Created on first use and reused by every later analytics call.
     */
    private FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        return firebaseAnalytics;
    }

    private String getMediaType() {
        return "wallpaper";
    }

    private String getThemeType() {
        if (TextUtil.isEmpty(themeType)) {
            themeType = AppConfig.getThemeType(getContext());
        }
        return themeType;
    }

    /**
     * Reads the stored config each time it is called; the result is the paired wallpaper's
     * preview_video or an empty string.
     */
    private String getPreviewVideo() {

        String previewVideo = "";
        ConfigResponse configResponse = ConfigResponse.load(getContext());
        if (configResponse != null && configResponse.pairedLW != null) {
            previewVideo = configResponse.pairedLW.preview_video;
        }
        return previewVideo;
    }

    private void hideApplyViews() {
        // INVISIBLE keeps the buttons' space in the layout, unlike the GONE used for the progress
        // area.
        applyButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void hideDownloadProgress() {
        downloadParent.setVisibility(View.GONE);
    }

    private boolean isPackageNone() {
        // An empty name or the literal "none" is treated as having no package, so apply just
        // finishes the flow.
        return TextUtil.isEmpty(shortName) || "none".equals(shortName);
    }

    private static void showPreviewScreen(String packageName) {

        // Built with showPreviewScreen(true) and posted on the app bus; whoever subscribes opens
        // the preview.
        OnApplyPackage event = OnApplyPackage.newBuilder().packageName(packageName).showPreviewScreen(true).build();
        AppBus.getInstance().post(event);
    }

    private void onApplyClicked(View v) {
        sendFirebaseEvent("Popup_Exit", "click_apply");
        // Checks run in order: the detail screen finishes first, then a missing package finishes,
        // then a downloaded package is applied, and only otherwise does a download start.
        if (NextScreen.WALLPAPER_DETAIL.equals(nextScreen)) {
            finishFlow();
        } else if (isPackageNone()) {
            finishFlow();
        } else if (InstalledPackages.isDownloaded(getContext(), shortName)) {
            applyWallpaper();
        } else {
            startDownload();
        }
    }

    private void onCloseClicked(View v) {
        if (isAdded()) {
            // The exit event is posted only when the earlier check passes and exitOnDismiss is
            // set. Otherwise the close tap just closes the sheet.
            if (exitOnDismiss) {
                AppBus.getInstance().post(new Main.ExitAppEvent());
            } else {
                finishFlow();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press follows the same rule as the close buttons: post an exit event when
        // exitOnDismiss is set, otherwise close normally.
        Dialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme) {
            @Override
            public void onBackPressed() {
                if (exitOnDismiss) {
                    AppBus.getInstance().post(new Main.ExitAppEvent());
                } else {
                    super.onBackPressed();
                }
            }
        };

        // The design_bottom_sheet view can be looked up only once the dialog is shown, so
        // configuration waits for the show listener.
        dialog.setOnShowListener(di -> configureBottomSheet(di));
        return dialog;
    }

    private static void configureBottomSheet(DialogInterface di) {

        BottomSheetDialog dialog = (BottomSheetDialog) di;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The height uses the whole display from system resources, so on a 2000 px tall screen the
        // peek height is 1700 px.
        int bsdHeight = (int) (0.85F * Resources.getSystem().getDisplayMetrics().heightPixels);
        // With collapsing skipped and the state set to expanded, the sheet opens fully and never
        // rests half open.
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setFitToContents(true);
        bottomSheetBehavior.setPeekHeight(bsdHeight);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onDownloadStateChanged(Bundle b) {
        // Keys and status strings come from the download service's broadcast Bundle.
        String packageStatus = b.getString("package_status");
        boolean isDuplicate = b.getBoolean("package_duplicate", false);
        switch (packageStatus) {
            case "download_progress":
                int progress = b.getInt("package_progress");
                setDownloadProgress(progress);
                break;
            case "download_started":
                Log.d("ForgotApplyWallpaperBSD", "mDownloadStateHandler - STARTED");
                break;
            case "download_success":
                // A finished download is not the end; the sheet waits for zip_success before
                // treating the package as ready.
                break;
            case "zip_success":

                setDownloadProgress(100);
                // This flag is set before applying dismisses the sheet, so onDismiss reports the
                // completed download.
                downloadCompleted = true;
                showDownloadComplete();
                // Unregisters after success so no further state changes reach this sheet.
                downloadStateHandler.unregister(getContext());
                break;
            case "download_error":
                downloadStateHandler.unregister(getContext());
                // A retry registers a new handler, and the buttons come back to start it.
                downloadStateHandler = null;
                // After an error the buttons reappear and the progress area hides, so another
                // apply tap calls startDownload again.
                showApplyViews();
                hideDownloadProgress();
                break;
            case "no_download":
                // Only unregisters and leaves the views as they are.
                downloadStateHandler.unregister(getContext());
                break;
        }
    }

    private void finishFlow() {
        // The exit-popup flag is cleared even when the fragment is no longer added and dismiss is
        // skipped.
        mainViewModel.setExitPopupShowing(false);
        if (isAdded()) {
            dismiss();
        }
    }

    private void sendFirebaseEvent(String event, String action) {
        // Any exception, such as one from a detached context, is logged and reported but not
        // rethrown, so analytics never breaks the tap handlers.
        try {
            Bundle params = new Bundle();
            params.putString("type", getThemeType());
            params.putString("action", action);
            params.putString("case", eventParamCase);
            getFirebaseAnalytics(getContext()).logEvent(event, params);

        } catch (Exception e) {
            Log.e("ForgotApplyWallpaperBSD", "sendFirebaseEvent", e);
            ErrorLogger.logError(e);
        }
    }

    /**
     * Updates the text and buttons first, so if auto-apply is skipped the user can still tap apply
     * on the now downloaded package.
     */
    private void showDownloadComplete() {
        downloadingText.setText(R.string.download_complete);
        showApplyViews();
        hideDownloadProgress();
        sendFirebaseEvent("Popup_Exit", "show_preview");
        Activity activity = getActivity();
        // Auto-apply needs a live activity and a sheet that is visible and not being removed;
        // otherwise applyWallpaper, which needs a context, is not called.
        boolean isActiveFlow = activity != null && !activity.isDestroyed() && isVisible() && !isRemoving();
        if (isActiveFlow) {
            applyWallpaper();
        }
    }

    private void setDownloadProgress(int progress) {
        // For a progress of 42 the bar is set to 42 and the label reads "42%".
        String progressText = progress + "%";
        progressBar.setProgress(progress);
        percentageText.setText(progressText);
    }

    private void bindViews(View root) {
        boolean isShowDetail = NextScreen.WALLPAPER_DETAIL.equals(nextScreen);
        applyButton = root.findViewById(R.id.wallpaper_forgot_btn_apply);
        // The button text follows nextScreen: "next" for the detail screen, the apply text
        // otherwise.
        applyButton.setText(isShowDetail ? R.string.next : R.string.remind_lw_btn_apply);
        applyButton.setOnClickListener(applyClickListener);

        closeButton = root.findViewById(R.id.wallpaper_forgot_btn_close);
        closeButton.setOnClickListener(closeListener);

        closeIcon = root.findViewById(R.id.close);
        closeIcon.setOnClickListener(closeListener);

        downloadParent = root.findViewById(R.id.wallpaper_forgot_download_parent);
        progressBar = root.findViewById(com.mopub.mobileads.R.id.progress_bar);

        downloadingText = root.findViewById(R.id.downloadingTheme);
        percentageText = root.findViewById(R.id.percentage);

        // The message is picked by the same nextScreen check as the button text.
        String msg = getString(isShowDetail ? R.string.remind_lw_message_detail : R.string.remind_lw_message_apply);
        msg = "       " + msg;
        TextView textView = root.findViewById(R.id.wallpaper_forgot_text);
        textView.setText(msg);
    }

    private void showApplyViews() {
        applyButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void showDownloadProgress() {
        downloadParent.setVisibility(View.VISIBLE);
    }

    private void startDownload() {

        // Hiding the buttons while downloading keeps a second tap from starting another download.
        hideApplyViews();
        showDownloadProgress();
        String packageName = "com.privolor.livewallpaper." + shortName;
        // One handler is kept per sheet, so repeated downloads reuse it rather than registering
        // again. Only a failed download drops it.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), packageName, b -> onDownloadStateChanged(b));
        }

        ConfigResponse configResponse = ConfigResponse.load(getContext());
        // With a paired wallpaper in the config, the full URL is the resource prefix plus its
        // resource path; otherwise the service gets the base URL plus "res/". Both paths download
        // into the downloadedThemes/ directory.
        if (configResponse != null && configResponse.pairedLW != null) {
            String url = ServerUrls.getResourceUrlPrefix(getContext()) + configResponse.pairedLW.resource;
            DownloadPackageService.doStartDownloadWithFullUrl(getContext(), packageName, url, AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        } else {
            DownloadPackageService.doStartDownload(getContext(), packageName, ServerUrls.getBaseUrl() + "res/", AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        }
    }
}
