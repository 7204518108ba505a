/*
 * Static file helpers for downloaded content. getAppsDir makes a folder under the app's files dir,
 * download streams an HTTP response into a file with optional percent callbacks, unzip extracts an
 * archive into a folder, and readJson parses a file with Gson. Callers chain them: download a zip
 * then unzip it, or download JSON then read it. download and unzip do blocking I/O and throw
 * IOException, while readJson logs and returns null instead.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.ErrorLogger;

/** Where downloaded content lives, and how it gets there. */
public class AppDiskManagerBase {

    /** Told the percentage done, each time it grows. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    public static File getAppsDir(Context context, String dirName) {
        File dir = new File(context.getFilesDir(), dirName);
        // The result of mkdirs is ignored; it returns false when the folder already exists, which
        // is the usual case.
        dir.mkdirs();
        return dir;
    }

    /** The JSON of file as type, or null when the file is missing or can't be read. */
    public static <T> T readJson(File file, Class<T> type) {
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Fields that the JSON leaves out keep the values given by the type's no-argument
            // constructor.
            return new Gson().fromJson(reader, type);
        } catch (IOException | JsonParseException e) {
            ErrorLogger.logError(e);
            return null;
        }
    }

    /** Saves what url answers in file; the listener may be null. */
    public static void download(String url, File file, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-200 status throws before the target file is opened, so an existing file is
            // left as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length, and progress is then never reported.
            long total = connection.getContentLengthLong();
            // Creates the target's folder chain before the file is opened.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports only when the whole percent grows; done is a long, so done * 100
                    // cannot overflow an int. For example, with a total of 20000 and reads of
                    // 8192, 8192 and 3616 bytes, the listener gets 40, 81 and 100.
                    if (listener != null && total > 0 && done * 100 / total > percent) {
                        percent = (int) (done * 100 / total);
                        listener.onProgress(percent);
                    }
                }
            }
        } finally {
            // Runs on success and on any exception, so the connection is disconnected either way.
            connection.disconnect();
        }
    }

    public static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entry names keep their folder parts, so the archive's layout is rebuilt under
                // dir.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here too, because an archive need not list a folder
                // entry before that folder's files.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // in.read stops at the end of the current entry, so each file gets only its
                    // own bytes.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
