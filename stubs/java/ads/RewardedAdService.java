/*
 * Stand-in for the rewarded-ad network's SDK, which can't be had here. It loads an "ad" at once
 * (answering on the main thread) and grants the reward as soon as the ad is shown. Only a test's
 * own call to setFailing makes loading fail.
 */
package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class RewardedAdService {

    public interface LoadCallback {
        void onLoaded(RewardedAdService ad);

        void onFailed(String error);
    }

    public interface RewardListener {
        void onRewarded();
    }

    private static boolean failing;

    public static void setFailing(boolean fail) {
        failing = fail;
    }

    public static void load(LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failing) {
                callback.onFailed("no ad to show");
            } else {
                callback.onLoaded(new RewardedAdService());
            }
        });
    }

    public void show(Activity activity, RewardListener listener) {
        listener.onRewarded();
    }
}
