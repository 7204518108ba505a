/*
 * Immutable value for one download update, made only through its three factories, which fix the
 * flag combinations: progress with no flags, finished at 100 with success, or failed with an
 * error.
 */
package vfx;

/** One step of an effect's download: its progress, its end, or its error. */
public class VfxDownloadState {

    public final int progress;
    public final boolean success;
    public final Throwable error;

    private VfxDownloadState(int progress, boolean success, Throwable error) {
        this.progress = progress;
        this.success = success;
        this.error = error;
    }

    static VfxDownloadState inProgress(int progress) {
        return new VfxDownloadState(progress, false, null);
    }

    static VfxDownloadState finished() {
        return new VfxDownloadState(100, true, null);
    }

    static VfxDownloadState failed(Throwable error) {
        // A failure resets progress to 0.
        return new VfxDownloadState(0, false, error);
    }

    public boolean hasError() {
        return error != null;
    }

    /** Downloaded and unzipped. */
    public boolean isFinished() {
        return success;
    }

    public boolean isInProgress() {
        // True for every inProgress state; finished and failed states are both excluded.
        return !success && error == null;
    }
}
