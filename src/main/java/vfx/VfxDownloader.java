package vfx;

import android.content.Context;

import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Downloads an effect's zip and unzips it into vfx/&lt;type&gt;/&lt;title&gt;/ of the app's files. */
public final class VfxDownloader {

    private VfxDownloader() {
    }

    /** The folder of vfxPackageName, such as vfx/overlay/snow. */
    public static File getDir(Context context, String vfxPackageName) {
        // vfxPackageName is a path relative to the app's files folder.
        return new File(context.getFilesDir(), vfxPackageName);
    }

    public static boolean isDownloaded(Context context, String vfxPackageName) {
        return getDir(context, vfxPackageName).isDirectory();
    }

    /** The states arrive on the main thread; a failure arrives as a state with an error. */
    public static Observable<VfxDownloadState> download(Context context, String title, String type, String resUrl) {
        // Built as vfx/type/title so that getDir and isDownloaded find the same folder afterwards.
        File dir = getDir(context, "vfx" + File.separator + type + File.separator + title);
        // The zip goes in the cache folder and is deleted only after a successful unzip.
        File zip = new File(context.getCacheDir(), "vfx_" + type + "_" + title + ".zip");
        return Observable.<VfxDownloadState>create(emitter -> {
            // These are blocking calls, run on the io scheduler. Each reported percent becomes an
            // in-progress state.
            AppDiskManagerBase.download(resUrl, zip, percent -> emitter.onNext(VfxDownloadState.inProgress(percent)));
            AppDiskManagerBase.unzip(zip, dir);
            zip.delete();
            emitter.onNext(VfxDownloadState.finished());
            emitter.onComplete();
        })
                .onErrorReturn(VfxDownloadState::failed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
