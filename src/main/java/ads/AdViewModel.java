package ads;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.ads.AdStatus;

import reward.RewardEvent;

/**
 * Loads and shows rewarded ads. Status and rewards are delivered on the main thread.
 */
public class AdViewModel {

    private final MutableLiveData<AdStatus> adStatus = new MutableLiveData<>();
    private final MutableLiveData<RewardEvent> rewardEarned = new MutableLiveData<>();
    private RewardedAdService loadedAd;

    public LiveData<AdStatus> getAdStatus() {
        return adStatus;
    }

    public LiveData<RewardEvent> getRewardEarned() {
        return rewardEarned;
    }

    public void requestRewardedAd() {
        RewardedAdService.load(new RewardedAdService.LoadCallback() {
            @Override
            public void onLoaded(RewardedAdService ad) {
                // Kept until showAd uses it; a later successful load replaces an ad that was never
                // shown.
                loadedAd = ad;
                adStatus.setValue(AdStatus.READY);
            }

            @Override
            public void onFailed(String error) {
                adStatus.setValue(AdStatus.ERROR);
            }
        });
    }

    /** Shows the loaded ad once; the reward comes when it was watched. */
    public void showAd(Activity activity) {
        // Does nothing before the first successful load, and after the loaded ad was already
        // shown.
        if (loadedAd == null) {
            return;
        }
        loadedAd.show(activity, () -> rewardEarned.setValue(new RewardEvent()));
        // Cleared right after show, so each loaded ad is shown at most once and the next needs
        // requestRewardedAd.
        loadedAd = null;
    }
}
