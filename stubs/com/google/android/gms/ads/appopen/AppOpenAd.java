// Stand-in for the Google Mobile Ads SDK's AppOpenAd, an ad service that is not rebuilt here. A load
// answers later on the main looper: an id of the form ca-app-pub-<digits>/<digits> loads an ad,
// any other id fails. Showing logs the ad, reports it shown, then posts its dismissal as a user
// closing it.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;
    private static final String TAG = "AppOpenAdStub";

    private final String adUnitId;
    private final int orientation;

    private AppOpenAd(String adUnitId, int orientation) {
        this.adUnitId = adUnitId;
        this.orientation = orientation;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final int orientation,
                            final AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the real SDK, no ad server is asked; only this pattern decides.
                if (adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
                    callback.onAppOpenAdLoaded(new AppOpenAd(adUnitId, orientation));
                } else {
                    callback.onAppOpenAdFailedToLoad(new LoadAdError(1, "invalid ad unit id " + adUnitId));
                }
            }
        });
    }

    public void show(Activity activity, final FullScreenContentCallback callback) {
        String shape = orientation == APP_OPEN_AD_ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        Log.i(TAG, "show " + shape + " ad " + adUnitId + " on " + activity.getClass().getName());
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(int errorCode) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
