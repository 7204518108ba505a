/*
 * Callers start the service with doStartDownload or doStartDownloadWithFullUrl. Each start command
 * runs on its own thread: it downloads the zip into the cache dir, unzips it and deletes the zip.
 * Progress goes out as app-private broadcasts carrying package_name, package_status and
 * package_progress. A DownloadStateHandler passes only its own package's broadcasts to its
 * listener. It must exist before the download starts to hear download_started, and it needs an
 * unregister when done.
 */
package com.privolor.livewallpaper.inappcontent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;
import java.io.IOException;

import common.TextUtil;
import util.ErrorLogger;

/**
 * Downloads a live wallpaper package's zip and unzips it into &lt;appsDir&gt;/&lt;packageName&gt;/,
 * broadcasting each state (package_status) to the package's DownloadStateHandler.
 */
public class DownloadPackageService extends Service {

    private static final String ACTION_DOWNLOAD_STATE = "com.privolor.livewallpaper.DOWNLOAD_STATE";
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_APPS_DIR = "apps_dir";

    public static void doStartDownloadWithFullUrl(Context context, String packageName, String url,
                                                  String appsDir, Bundle extras) {
        Intent intent = new Intent(context, DownloadPackageService.class)
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_APPS_DIR, appsDir);
        // Caller extras are added after the three keys, so an extra with the same key replaces
        // them.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    /** The zip is &lt;baseUrl&gt;&lt;packageName&gt;.zip. */
    public static void doStartDownload(Context context, String packageName, String baseUrl,
                                       String appsDir, Bundle extras) {
        // For example, base "packs/" and package "foo" give "packs/foofoo"; no, they give
        // "packs/foo.zip". baseUrl must therefore end with its separator.
        doStartDownloadWithFullUrl(context, packageName, baseUrl + packageName + ".zip", appsDir, extras);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the network and zip work move to a new thread
        // for each start, and two starts run side by side.
        new Thread(() -> {
            download(intent.getStringExtra(EXTRA_PACKAGE_NAME), intent.getStringExtra(EXTRA_URL),
                    intent.getStringExtra(EXTRA_APPS_DIR));
            // stopSelf(startId) stops the service only when startId is the latest start it has
            // received.
            stopSelf(startId);
        }).start();
        // Not sticky: if the process is killed, the start intent is not redelivered.
        return START_NOT_STICKY;
    }

    private void download(String packageName, String url, String appsDir) {
        // An empty URL sends no_download and touches no files.
        if (TextUtil.isEmpty(url)) {
            broadcast(packageName, "no_download", 0);
            return;
        }
        broadcast(packageName, "download_started", 0);
        // The zip sits in the cache dir, named after the package, and is deleted in the finally
        // block.
        File zip = new File(getCacheDir(), packageName + ".zip");
        try {
            // Progress broadcasts come from the download thread, one for each whole-percent gain.
            AppDiskManagerBase.download(url, zip, percent -> broadcast(packageName, "download_progress", percent));
            broadcast(packageName, "download_success", 100);
            // Extracts into <appsDir>/<packageName>. download_success has already been sent at
            // this point, so a failing unzip is followed by download_error.
            AppDiskManagerBase.unzip(zip, new File(appsDir, packageName));
            broadcast(packageName, "zip_success", 100);
        } catch (IOException e) {
            ErrorLogger.logError(e);
            broadcast(packageName, "download_error", 0);
        } finally {
            // Runs after both success and failure, so only the unzipped folder remains.
            zip.delete();
        }
    }

    private void broadcast(String packageName, String status, int progress) {
        // setPackage limits delivery of the broadcast to this app.
        sendBroadcast(new Intent(ACTION_DOWNLOAD_STATE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra("package_status", status)
                .putExtra("package_progress", progress));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hears the states of one package's download from the moment it is made until unregister. */
    public static class DownloadStateHandler extends BroadcastReceiver {

        public interface Listener {
            void onStateChanged(Bundle state);
        }

        private final String packageName;
        private final Listener listener;

        public DownloadStateHandler(Context context, String packageName, Listener listener) {
            this.packageName = packageName;
            this.listener = listener;
            IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_STATE);
            // Android 13 and later take an export flag. Not exported fits here, as only this app
            // sends the action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every handler hears every state broadcast; this name check drops other packages'
            // states.
            if (packageName.equals(intent.getStringExtra(EXTRA_PACKAGE_NAME))) {
                listener.onStateChanged(intent.getExtras());
            }
        }

        public void unregister(Context context) {
            // The constructor registers the handler at once, so each handler needs exactly one
            // unregister call.
            context.unregisterReceiver(this);
        }
    }
}
