package vfx;

import com.privolor.livewallpaper.helper.SimpleDialog;

import io.reactivex.functions.Consumer;

/** Asks whether to watch a rewarded video to unlock an effect. */
public class UnlockWithVideoDialog extends SimpleDialog {

    public static UnlockWithVideoDialog newInstance(int messageRes, Consumer<Result> resultHandler) {
        // The message and result handler reach the dialog through withMessage, not through the
        // constructor.
        return withMessage(new UnlockWithVideoDialog(), messageRes, resultHandler);
    }
}
