/*
 * Hosts the app's screens and reacts to events from the app bus. It registers itself in onCreate
 * and unregisters in onDestroy, so its @Subscribe methods run only between the two. On back, while
 * no wallpaper is applied, it shows the forgot-to-apply sheet and records that in MainViewModel; a
 * DialogDissmisedEvent clears the flag so a later back can offer it again. OnApplyPackage either
 * opens WallpaperPreviewFragment in main_container or stores the package as chosen and starts the
 * system live wallpaper chooser. onCreate also starts a background download of config.json, which
 * the back path later reads.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;
import com.squareup.otto.Subscribe;

import java.io.IOException;

import bus.AppBus;
import config.AppConfig;
import config.ServerUrls;
import silver.luxury.watch.wallpaper.live.keyboard.R;
import util.ErrorLogger;

/**
 * The app's activity. Back offers the paired live wallpaper once before leaving; applying a
 * package opens its preview or hands it to the system's live wallpaper chooser.
 */
public class Main extends AppCompatActivity {

    /** Closes the app. */
    public static class ExitAppEvent {
    }

    private MainViewModel mainViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        // Registering here and unregistering in onDestroy bound the time in which ExitAppEvent,
        // DialogDissmisedEvent and OnApplyPackage reach this activity.
        AppBus.getInstance().register(this);
        // Runs on each creation, including recreation after a configuration change. Until the
        // download has written the file, ConfigResponse.load returns null.
        fetchConfig(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        AppBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The flag lives in MainViewModel, so it survives configuration changes. While it is set,
        // back falls through to the default behaviour.
        if (!AppConfig.isWallpaperApplied(this) && !mainViewModel.isExitPopupShowing()) {
            ConfigResponse config = ConfigResponse.load(this);
            // Falls back to "none" when the config is missing or has no pairedLW, for example
            // before the first download finishes.
            String shortName = config != null && config.pairedLW != null ? config.pairedLW.short_name : "none";
            ForgotApplyWallpaperBSD.newInstance(shortName, ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, true, "back")
                    .show(getSupportFragmentManager(), "ForgotApplyWallpaperBSD");
            // Set after showing, so a second back while the sheet is open takes the default path
            // instead of stacking another sheet.
            mainViewModel.setExitPopupShowing(true);
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onExitApp(ExitAppEvent event) {
        finish();
    }

    @Subscribe
    public void onDialogDismissed(DialogDissmisedEvent event) {
        // Clearing the flag lets the next back press offer the sheet again.
        mainViewModel.setExitPopupShowing(false);
    }

    @Subscribe
    public void onApplyPackage(OnApplyPackage event) {
        // The preview is added to the back stack, so super.onBackPressed can pop it.
        if (event.showPreviewScreen) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, WallpaperPreviewFragment.newInstance(event.packageName))
                    .addToBackStack(null)
                    .commit();
        } else {
            // Stored before the chooser starts, so the choice is recorded by the time the chooser
            // is shown.
            AppConfig.setChosenWallpaper(this, event.packageName);
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }

    /** Saves the server's config.json where ConfigResponse.load reads it. */
    private static void fetchConfig(Context context) {
        // A plain thread keeps the network call off the main thread. A non-200 answer throws
        // before the file is opened, so an older saved config survives it. Failures are only
        // logged.
        new Thread(() -> {
            try {
                AppDiskManagerBase.download(ServerUrls.getBaseUrl() + "config.json", ConfigResponse.getFile(context), null);
            } catch (IOException e) {
                ErrorLogger.logError(e);
            }
        }).start();
    }
}
