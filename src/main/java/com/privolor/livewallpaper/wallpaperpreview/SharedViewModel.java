/*
 * Downloads the effects config on the first request and shares it through LiveData. Later calls
 * return the same LiveData without downloading again. Observers get null when the download or the
 * parsing fails.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.VfxServerConfig;

import java.io.File;
import java.io.IOException;

import config.ServerUrls;
import util.ErrorLogger;

/** The server's effects config (vfx/config.json), loaded in the background once; null when it can't be had. */
public class SharedViewModel extends AndroidViewModel {

    private MutableLiveData<VfxServerConfig> configLiveData;

    public SharedViewModel(Application application) {
        super(application);
    }

    public LiveData<VfxServerConfig> getConfigLiveData() {
        if (configLiveData == null) {
            configLiveData = new MutableLiveData<>();
            // postValue is used instead of setValue because this runs on a background thread; the
            // value reaches observers on the main thread.
            new Thread(() -> configLiveData.postValue(loadConfig())).start();
        }
        return configLiveData;
    }

    private VfxServerConfig loadConfig() {
        // Each load overwrites the same cache file.
        File file = new File(getApplication().getCacheDir(), "vfx_config.json");
        try {
            AppDiskManagerBase.download(ServerUrls.getBaseUrl() + "vfx/config.json", file, null);
            // readJson itself returns null on bad JSON, so a parse failure also ends as null.
            return AppDiskManagerBase.readJson(file, VfxServerConfig.class);
        } catch (IOException e) {
            ErrorLogger.logError(e);
            return null;
        }
    }
}
