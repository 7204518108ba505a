package com.privolor.livewallpaper.wallpaperpreview;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.VfxServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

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
            new Thread(() -> configLiveData.postValue(loadConfig())).start();
        }
        return configLiveData;
    }

    private VfxServerConfig loadConfig() {
        File file = new File(getApplication().getCacheDir(), "vfx_config.json");
        try {
            AppDiskManagerBase.download(ServerUrls.getBaseUrl() + "vfx/config.json", file, null);
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, VfxServerConfig.class);
            }
        } catch (IOException | JsonParseException e) {
            ErrorLogger.logError(e);
            return null;
        }
    }
}
