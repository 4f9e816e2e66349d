/*
 * Shows an app-open ad each time the app process comes to the foreground, subject to rules stored
 * in preferences. The constructor counts app launches and hooks into both the process lifecycle
 * and the activity callbacks; the activity callbacks only track the current activity, which the
 * preference reads and the ad display use. On each process start, onStart seeds the rules from a
 * bundled asset once, then showAdIfAvailable asks checkConditionShow whether showing is allowed,
 * shows a preloaded ad if one is ready, and otherwise calls fetchAd to preload one for a later
 * start. After an ad is dismissed or fails to show, it is dropped and a new one is fetched.
 */
package com.lanmera.plugin.openad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lanmera.plugin.util.PreUtil;

import java.io.DataInputStream;
import java.io.InputStream;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static handle to the most recently constructed manager, set in the constructor.
     */
    public static AppOpenManager Instance;
    private final Application mPluginApp;
    private final static String TAG = "mysdk";
    private Activity currentActivity;
    /**
     * Loaded ad waiting to be shown; null means none is ready, which is what isAdAvailable tests.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * True while a load is in flight; tLoadAppOpenAd records when it started so fetchAd can ignore
     * a flag that has stayed set for 15 seconds or more.
     */
    private boolean isLoaddingAppOpenAd = false;
    /**
     * Static, so it is shared by every instance; set once the ad is on screen and cleared on
     * dismissal.
     */
    private static boolean isShowingAd = false;
    /**
     * Marks the first foreground start since construction, so the showfirst rule applies to that
     * start only.
     */
    private static boolean isFirstOpenofturn = true;
    /**
     * Time of the last show in seconds since the epoch; starting at 0 lets the first delay check
     * pass.
     */
    private long timeShow = 0;
    private long tLoadAppOpenAd = 0;

    /**
     * Registering here makes onStart run on each later foreground start. The launch counter
     * persists across runs, so after the third construction count_open_game_app holds 3.
     */
    public AppOpenManager(Application app) {
        Instance = this;
        mPluginApp = app;
        mPluginApp.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        int c = PreUtil.getInt(mPluginApp, "count_open_game_app", 0);
        c++;
        PreUtil.setInt(mPluginApp, "count_open_game_app", c);
        isFirstOpenofturn = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Config is seeded before the check so checkConditionShow reads the asset values instead
        // of its defaults on the first start.
        readDefaultConfig();
        showAdIfAvailable();
        // Cleared after every start so later starts in the same process are never treated as the
        // first.
        isFirstOpenofturn = false;
    }

    private static void log(String s) {
        Log.d(TAG, s);
    }

    private void readDefaultConfig() {
        DataInputStream dataInputStream = null;
        try {
            // -100 means the rules were never stored; once the asset values are saved, later
            // starts skip the asset.
            int cf = PreUtil.getInt(currentActivity, "app_open_ad_at_open", -100);
            if (cf == -100) {
                InputStream inputStream = mPluginApp.getAssets().open("appopenad.dat");
                dataInputStream = new DataInputStream(inputStream);
                // The asset holds four single-byte settings followed by the ad unit id as the
                // remaining bytes; available() is taken before any read, so a 24-byte asset gives
                // a 20-byte id.
                int totalSize = dataInputStream.available();
                byte orientation = dataInputStream.readByte();
                byte showAtOpen = dataInputStream.readByte();
                byte showFirst = dataInputStream.readByte();
                byte delay = dataInputStream.readByte();
                byte[] stringBuffer = new byte[totalSize - 4];
                dataInputStream.read(stringBuffer, 0, stringBuffer.length);
                String adid = new String(stringBuffer);
                PreUtil.setInt(mPluginApp, "app_open_ad_orentation", orientation);
                PreUtil.setInt(mPluginApp, "app_open_ad_at_open", showAtOpen);
                PreUtil.setInt(mPluginApp, "app_open_ad_is_showfirst", showFirst);
                PreUtil.setInt(mPluginApp, "app_open_ad_deltime", delay);
                PreUtil.setString(mPluginApp, "app_open_ad_id", adid);
                log("readDefaultConfig oren=" + orientation + ", showat=" + showAtOpen + ", showfirst=" + showFirst + ", del=" + delay + ", adid=" + adid);
            }
        } catch (Exception ex) {
            // A failure before the values are stored leaves app_open_ad_at_open unset, so the next
            // start reads the asset again.
            log("open ad read default ex=" + ex.toString());
        } finally {
            try {
                if (dataInputStream != null) dataInputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts loading an ad unless one is already held or a load began under 15 seconds ago; an
     * empty stored ad unit id does nothing. The callback either stores the ad or just clears the
     * loading flag, so a failed load is retried only on the next call.
     */
    public void fetchAd() {
        log("open ad fetchAd 1");
        if (isAdAvailable()) {
            return;
        }
        log("open ad fetchAd 2");

        String adid = PreUtil.getString(mPluginApp, "app_open_ad_id", "");
        log("open ad fetchAd id=" + adid + ", isLoaddingAppOpenAd=" + isLoaddingAppOpenAd);
        long cur = System.currentTimeMillis();
        // Example: a load started at t=0 and still pending blocks calls until t=15000 ms; after
        // that a new load starts even though the flag is still set.
        if (isLoaddingAppOpenAd && (cur - tLoadAppOpenAd < 15000)) {
            return;
        }

        if (adid != null && adid.length() > 0) {
            isLoaddingAppOpenAd = true;
            AppOpenAd.AppOpenAdLoadCallback loadCallback =
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAppOpenAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoaddingAppOpenAd = false;
                            log("open ad fetchAd ok");
                        }

                        @Override
                        public void onAppOpenAdFailedToLoad(int errorCode) {
                            isLoaddingAppOpenAd = false;
                            log("open ad fetchAd fail1=" + errorCode);
                        }

                        @Override
                        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                            isLoaddingAppOpenAd = false;
                            log("open ad fetchAd fail=" + loadAdError.toString());
                        }

                    };
            AdRequest request = getAdRequest();
            // Orientation byte 0 from the asset selects portrait; any other value selects
            // landscape.
            if (PreUtil.getInt(mPluginApp, "app_open_ad_orentation", 0) == 0) {
                AppOpenAd.load(mPluginApp, adid, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
                log("open ad fetchAd portrait");
            } else {
                AppOpenAd.load(mPluginApp, adid, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE, loadCallback);
                log("open ad fetchAd lanscape");
            }

            tLoadAppOpenAd = System.currentTimeMillis();
        }
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    ///-1 is config not show
    //0 not allow show
    //1 show
    private int checkConditionShow() {
        // Applies three rules in order, with defaults when keys are missing: launch count c must
        // reach cf, the first start after construction is blocked when showfirst is 0, and more
        // than dl seconds must have passed since the last show. Example with defaults cf=2, dl=30:
        // on the first launch c=1 gives -1; after a show at 1000 s, a start at 1025 s gives 0 and
        // one at 1031 s gives 1.
        try {
            int c = PreUtil.getInt(currentActivity, "count_open_game_app", 1);
            int cf = PreUtil.getInt(currentActivity, "app_open_ad_at_open", 2);
            int sf = PreUtil.getInt(currentActivity, "app_open_ad_is_showfirst", 1);
            int dl = PreUtil.getInt(currentActivity, "app_open_ad_deltime", 30);
            if (c < cf) {
                log("open ad checkConditionShow show at count < cf, c=" + c + ", cf=" + cf);
                // The first-start flag is consumed here too, so a launch that fails the count rule
                // cannot hit the showfirst rule later in the same process.
                isFirstOpenofturn = false;
                return -1;
            }
            if (isFirstOpenofturn) {
                isFirstOpenofturn = false;
                if (sf == 0) {
                    log("open ad checkConditionShow not show fist");
                    return 0;
                }
            }
            long l = System.currentTimeMillis();
            // Whole seconds with an inclusive bound, so exactly dl seconds after a show still
            // blocks.
            if (l / 1000 - timeShow <= dl) {
                log("open ad checkConditionShow not allow deltime cf=" + dl);
                return 0;
            }
            log("open ad checkConditionShow ok");
            return 1;
        } catch (Exception ex) {
            log("open ad checkConditionShow ex=" + ex.toString());
        }

        // Exceptions end here as 0, which still lets the caller fetch.
        return 0;
    }

    /**
     * Shows only when the rules give 1, no ad is on screen and one is loaded. Fetching follows
     * every outcome except -1 and an actual show, so launches under the count threshold never load
     * ads, and a shown ad triggers its own fetch from the dismiss or failure callbacks.
     */
    public void showAdIfAvailable() {
        boolean isshow = false;
        log("open ad showAdIfAvailable");
        int condition = checkConditionShow();
        if (condition > 0) {
            if (!isShowingAd && isAdAvailable()) {
                log("open ad showAdIfAvailable show");
                isshow = true;
                // The delay clock starts when show is requested, not when the ad appears.
                timeShow = System.currentTimeMillis() / 1000;
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // The ad must be cleared before fetchAd, which returns early while
                                // an ad is still held.
                                appOpenAd = null;
                                isShowingAd = false;
                                fetchAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                // A failed ad is not retried: it is dropped and a new one fetched.
                                appOpenAd = null;
                                fetchAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                isShowingAd = true;
                            }
                        };

                // Displayed over the activity recorded by the lifecycle callbacks.
                appOpenAd.show(currentActivity, fullScreenContentCallback);

            } else {
                if (isShowingAd) {
                    log("open ad showAdIfAvailable is ads showing");
                } else {
                    log("open ad showAdIfAvailable is ads no avaiable");
                }
            }
        }
        if (condition >= 0 && !isshow) {
            fetchAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both started and resumed update the field, so it follows whichever activity is in front.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
