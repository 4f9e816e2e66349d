/*
 * Manages app-open ads from the Google Mobile Ads SDK for a Unity host, along with a consent-form
 * flow. The constructor initializes the SDK, registers for activity and process lifecycle events,
 * bumps a launch counter and loads the ad config from preferences or a bundled asset. A screen-off
 * receiver is also registered. Each time the process comes to the foreground, onStart runs
 * checkShowOpenAd, which either shows a cached ad through showAdIfAvailable or hands off to Unity.
 * fetchAd keeps one ad cached. The manager talks to Unity by calling UnityPlayer.UnitySendMessage
 * through reflection, and only once a Unity activity has started.
 */
package mygame.plugin.openad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mygame.plugin.util.PreUtil;
import mygame.plugin.util.TimeUtil;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "mysdk";
    /**
     * Static, so it is shared by every instance: true from onAdShowedFullScreenContent until the
     * ad is dismissed or fails to show.
     */
    private static boolean isShowingAd = false;
    /**
     * True for the first foreground check of the process. checkConditionShow uses it to apply the
     * first-launch rule, and checkShowOpenAd then clears it.
     */
    private static boolean isGameOpen = true;
    public static AppOpenManager Instance;
    private final Application mPluginApp;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    /**
     * Show mode from config. Values 0 and 2 show on each foreground, 4 shows only on the first
     * foreground, 3 prefetches and defers to Unity. Value 2 also asks Unity for a fallback when no
     * ad is cached.
     */
    private int openAdTypeShow = 0;
    /**
     * 0 selects a portrait ad load; any other value selects landscape. fetchAd reads the persisted
     * copy, not this field.
     */
    private int openAdOrien=0;
    /**
     * Epoch seconds of the last show or dismiss. checkConditionShow measures its delay from this
     * value.
     */
    private long timeShow = 0;
    private boolean isLoaddingAppOpenAd = false;
    private boolean isAllowShowOpen = true;
    /**
     * Lets mode 4 try a show only once per process. checkShowOpenAd clears it on the first
     * qualifying pass.
     */
    private boolean isShowFirstOpenAd=true;
    /**
     * Set after the first show, so Unity gets "onFirstAdOpen" once and "onAdOpen" after that.
     */
    private boolean isFirstOpenAdShowed=false;
    public boolean isScrOff=false;
    private BrcScrOffForOpenAd mRcvScrOff=null;
    private String mDataNoti="";
    public Activity unityActivity = null;

    public AppOpenManager(Application myApplication) {
        // Instance is set before readDefaultConfig runs, so a setCfAdOpen call made during
        // construction can already schedule a fetch on this object.
        Instance = this;
        this.mPluginApp = myApplication;
        MobileAds.initialize(
                this.mPluginApp,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });

        this.mPluginApp.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // The counter is incremented before readDefaultConfig, so every show-at comparison sees a
        // count that includes the current launch.
        int countGameOpen = PreUtil.getInt(mPluginApp, "count_game_open", 0);
        PreUtil.setInt(mPluginApp, "count_game_open", countGameOpen+1);
        isGameOpen=true;
        isShowFirstOpenAd=true;
        isFirstOpenAdShowed=false;
        mDataNoti="";
        readDefaultConfig();

        mRcvScrOff = new BrcScrOffForOpenAd();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen-off broadcasts go to a receiver that is unregistered in onActivityDestroyed when
        // a Unity activity is destroyed.
        mPluginApp.registerReceiver(mRcvScrOff, intentFilter);

        long tmem_estime = PreUtil.getLong(this.mPluginApp, "mem_estime", 0);
        // These timestamps are written only when absent (value 0 or lower), so they keep the
        // values from the first run.
        if(tmem_estime<=0) PreUtil.setLong(this.mPluginApp, "mem_estime",SystemClock.elapsedRealtime());
        long tmem_cutime = PreUtil.getLong(this.mPluginApp, "mem_cutime", 0);
        if(tmem_cutime<=0) PreUtil.setLong(this.mPluginApp, "mem_cutime",System.currentTimeMillis());
        getTimeOnline(mPluginApp);
    }

    /**
     * Fetches a web page in the background and parses its HTTP Date header into epoch millis. The
     * result is handed to TimeUtil.setTimeLocal.
     */
    private void getTimeOnline(Context context) {
        new AsyncTask<Void, Void, Long>() {
            protected Long doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                long date = 0;
                try {
                    URL url = new URL("https://www.google.com/");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if(urlConnection.getResponseCode()==200) {
                        String timeStr = urlConnection.getHeaderField("Date");
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                        // The header uses the RFC 1123 layout, for example "Tue, 05 Mar 2024
                        // 10:00:00 GMT". An English locale is needed so that day and month names
                        // parse on devices set to other languages.
                        date = sdf.parse(timeStr).getTime();
                    }
                } catch (Exception e) {
                    Log.d("aaaa", "getTimeOnline er="+e.toString());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Stays 0 on a non-200 response or on any exception.
                return date;
            }

            @Override
            protected void onPostExecute(Long aLong) {
                super.onPostExecute(aLong);
                // The 100 threshold filters out the 0 failure value, so a failed request leaves
                // the stored time untouched.
                if (aLong > 100) {
                    TimeUtil.setTimeLocal(context, aLong);
                    Log.d(TAG, "setTimeLocal time="+aLong);
                }
            }
        }.execute();
    }

    /**
     * Fires when the whole process moves to the foreground, not on each activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // When isScrOff is set, the check is delayed 250 ms and run with isff true. isff only
        // appears in the log line. The flag is cleared either way, so only the next foreground
        // sees the delay.
        if (!isScrOff) checkShowOpenAd(false);
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkShowOpenAd(true);
                }
            }, 250);
        }
        isScrOff = false;
    }
    void checkShowOpenAd(boolean isff){
        String adunitid=PreUtil.getString(mPluginApp, "cf_adopen_id", "");
        log("AppOpenManager checkShowOpenAd typeshow=" + openAdTypeShow+", adunitid="+adunitid+", isff="+isff);
        // Modes 0 and 2 qualify on every foreground, and mode 4 only while isShowFirstOpenAd is
        // true. An ad unit id of 10 characters or fewer is treated as not configured.
        if( (openAdTypeShow==0
                || openAdTypeShow==2
                || (openAdTypeShow==4 && isShowFirstOpenAd)

        ) && adunitid!=null && adunitid.length()>10){
            isShowFirstOpenAd=false;
            // A stored mem_remove_ads of 1 skips the show entirely, including the prefetch that
            // showAdIfAvailable would do.
            if(PreUtil.getInt(mPluginApp, "mem_remove_ads", 0)!=1) showAdIfAvailable(false);
        }
        else{
            // Mode 3 only warms the cache here. Unity decides when to show, and is asked only if
            // no ad is currently on screen.
            if(openAdTypeShow==3) fetchAd();
            if(!isShowingAd) callUnityShowOpenAds();
        }
        // Cleared after showAdIfAvailable has run, so the first-launch rule in checkConditionShow
        // still sees true on the first pass.
        isGameOpen =false;
    }
    private static void log(String msg){
        Log.d(TAG, "AppOpenManager: "+msg);
    }
    /**
     * Loads config from preferences. The value -100 means cf_adopen_at was never stored, and only
     * in that case is the bundled asset parsed and saved. After that, later launches take the
     * preference branch.
     */
    private void readDefaultConfig(){
        DataInputStream dis = null;
        try {
            int opentype = PreUtil.getInt(mPluginApp, "cf_adopen_at", -100);
            if (opentype==-100) {
                byte[] bb = new byte[0];
                int len = 0;
                InputStream inputStream = mPluginApp.getAssets().open("appopenad.dat");
                dis = new DataInputStream(inputStream);
                // The length is taken before reading, so the string part is the whole file minus
                // the 5 leading bytes. A 30-byte asset, for example, gives a 25-byte ad unit id.
                len = dis.available();
                // Five signed single-byte fields come in order: orientation, show type, show-at
                // count, show-first flag and delay.
                openAdOrien = dis.readByte();
                openAdTypeShow = dis.readByte();
                int psat = dis.readByte();
                int psfirst = dis.readByte();
                int psdel = dis.readByte();
                bb = new byte[len-5];
                dis.read(bb, 0, bb.length);
                String strad = new String(bb);
                PreUtil.setInt(mPluginApp, "cf_adopen_oren", openAdOrien);
                // setCfAdOpen persists cf_adopen_at, so this asset branch is skipped on the next
                // construction.
                setCfAdOpen(mPluginApp, openAdTypeShow, psat, psfirst, psdel, strad);

                log("AppOpenManager readDefaultConfig oren="+openAdOrien+", typeshow="+openAdTypeShow+", showat="+psat+", showfirst="+psfirst+", del="+psdel+", adid="+strad);
            }
            else {
                // Defaults are type 2 and orientation 0 when a key is missing.
                openAdTypeShow = PreUtil.getInt(mPluginApp, "cf_adopen_type", 2);
                openAdOrien = PreUtil.getInt(mPluginApp, "cf_adopen_oren", 0);
            }
        }
        catch (Exception ee){
            // Any read or parse error is only logged. The fields keep their initial values of 0.
            log("open ad read default ex="+ee.toString());
        }
        finally {
            try {
                if(dis!=null) dis.close();
            }
            catch (Exception ee){
            }
        }
    }
    /**
     * Static entry point that persists the ad config, stores the ad unit id only when it is longer
     * than 10 characters, and pushes the type to the live instance. It may also trigger a prefetch
     * on the main thread.
     */
    public static void setCfAdOpen(Context ctx, int typeshow, int psat,int psfirst, int psdel,String strad){
        Log.d(TAG, "configAppOpenAd typeshow="+typeshow+", showat="+psat+", showfirst="+psfirst+", del="+psdel);
        int countGameOpen = PreUtil.getInt(ctx, "count_game_open", 1);
        // The old values are read before being overwritten, so the prefetch test compares the new
        // show-at against the previous one.
        int oldShowAt = PreUtil.getInt(ctx, "cf_adopen_at", 2);
        int oldShowFirst = PreUtil.getInt(ctx, "cf_adopen_first", 1);
        PreUtil.setInt(ctx, "cf_adopen_type", typeshow);
        PreUtil.setInt(ctx, "cf_adopen_at", psat);
        PreUtil.setInt(ctx, "cf_adopen_first", psfirst);
        PreUtil.setInt(ctx, "cf_adopen_del", psdel);
        if(strad!=null && strad.length()>10) PreUtil.setString(ctx, "cf_adopen_id", strad);

        if(Instance!=null) {
            Instance.openAdTypeShow = typeshow;
            // A prefetch happens when all of these hold: the type can show; the launch count was
            // below the old threshold, or the first-show flag was 0; the count has reached the new
            // threshold; and showing on first launch is allowed. For example, with count 2, old at
            // 2 (the default), new at 2 and first 1, the test is 2<2 false, so it falls back to
            // oldShowFirst; the default 1 means no fetch.
            if ((typeshow == 0
                    || typeshow == 2
                    || typeshow == 4
            )
                    && ((countGameOpen < oldShowAt) || oldShowFirst == 0)
                    && countGameOpen >= psat
                    && psfirst >= 1
            ) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Instance.fetchAd();
                    }
                });
            }
        }
    }
    /**
     * Keeps at most one cached ad. It does nothing if an ad is already held, a load is in flight,
     * or the ad unit id is 10 characters or shorter.
     */
    public void fetchAd() {
        log("open ad fetchAd 1");
        if (isAdAvailable()) {return;}
        log("open ad fetchAd 2");
        String adunitid = PreUtil.getString(mPluginApp, "cf_adopen_id", "");
        if (isLoaddingAppOpenAd || adunitid==null || adunitid.length()<=10) {
            log("open ad fetchAd id="+adunitid+", isLoaddingAppOpenAd="+isLoaddingAppOpenAd);
            return;
        }
        log("open ad fetchAd id="+adunitid);
        // The in-flight flag is cleared in both load callbacks. A load that never calls back would
        // block all further fetches.
        isLoaddingAppOpenAd = true;
        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        appOpenAd = ad;
                        appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                // Sends Unity a "precision;currency;value" string, with the micros
                                // value multiplied by 1000. For example, 1500 micros is sent as
                                // 1500000.
                                String ar = adValue.getPrecisionType()+";"+adValue.getCurrencyCode()+";"+adValue.getValueMicros()*1000;
                                callUnity("GameAdsHelperBridge","onOpenAdPaidEvent",""+ar);
                            }
                        });
                        isLoaddingAppOpenAd = false;
                        log("open ad fetchAd ok");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        isLoaddingAppOpenAd = false;
                        log("open ad fetchAd fail1="+loadAdError);
                    }
                };
        AdRequest request = getAdRequest();
        int orientation = PreUtil.getInt(mPluginApp, "cf_adopen_oren", 0);
        if (orientation == 0) {
            AppOpenAd.load (
                    this.mPluginApp,
                    adunitid,
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    loadCallback);
            log("open ad fetchAd portrait");
        } else {
            AppOpenAd.load (
                    this.mPluginApp,
                    adunitid,
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE,
                    loadCallback);
            log("open ad fetchAd lanscape");
        }
    }
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
    public boolean isAdAvailable() {
        return appOpenAd != null;
    }
    public void setAllowShowOpen(boolean allowshow){
        isAllowShowOpen=allowshow;
    }

    /**
     * Returns -1 when the launch count has not reached cf_adopen_at, or when that setting is 0 or
     * lower; in that case showAdIfAvailable does not prefetch. Returns 0 when the show is blocked
     * by the first-launch rule or the delay, and 1 when a show is allowed.
     */
    private int checkConditionShow(){
        try {
            int countGameOpen = PreUtil.getInt(currentActivity, "count_game_open", 1);
            int showAt = PreUtil.getInt(currentActivity, "cf_adopen_at", 2);
            int showFirst = PreUtil.getInt(currentActivity, "cf_adopen_first", 1);
            int delay = PreUtil.getInt(currentActivity, "cf_adopen_del", 30);
            if (countGameOpen < showAt || showAt<=0) {
                log("open ad checkConditionShow show at count < cf || showAt <= 0, c="+countGameOpen+", cf="+showAt);
                isGameOpen=false;
                return -1;
            }
            // Only the first check of a process consults cf_adopen_first. It clears isGameOpen, so
            // later checks in the same process skip this rule.
            if(isGameOpen){
                isGameOpen=false;
                if (showFirst == 0){
                    log("open ad checkConditionShow not show fist");
                    return 0;
                }
            }
            // Compares in seconds. With delay 30, timeShow 1000 and now 1025, the gap is 25, which
            // is 30 or less, so it returns 0. Since timeShow starts at 0, the first check of a
            // process passes this test.
            if (System.currentTimeMillis()/1000-timeShow<=delay){
                log("open ad checkConditionShow not allow deltime cf="+delay);
                return 0;
            }
            log("open ad checkConditionShow ok");
            return 1;
        }
        catch (Exception e){
            log("open ad checkConditionShow ex="+e.toString());
            return 0;
        }
    }
    /**
     * Shows the cached ad when conditions allow it (or force is set) and setAllowShowOpen has not
     * disabled showing. Returns whether a show was started.
     */
    public boolean showAdIfAvailable(boolean isforceshow) {
        boolean isShow=false;
        log("open ad showAdIfAvailable isForceShow="+isforceshow+", isAllowShowOpen="+isAllowShowOpen+", isGameOpen="+ isGameOpen+", isFirstOpenAdShowed="+isFirstOpenAdShowed);
        int chkshowone = checkConditionShow();
        if ( (chkshowone>0 || isforceshow) && isAllowShowOpen) {
            if (!isShowingAd && isAdAvailable()) {
                isShow=true;
                log("open ad showAdIfAvailable show");
                // timeShow is stamped at show time and again on dismiss, so the delay counts from
                // when the ad closed.
                timeShow = System.currentTimeMillis()/1000;
                FullScreenContentCallback callback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // A dismissed ad cannot be reused, so it is dropped and a fresh
                                // one is requested right away.
                                appOpenAd = null;
                                isShowingAd = false;
                                timeShow = System.currentTimeMillis()/1000;
                                callUnity("GameAdsHelperBridge","onShowOpenNative","onAdClose");
                                fetchAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                isShowingAd = false;
                                // After a failed show, the ad is dropped without a refetch. The
                                // next showAdIfAvailable call that does not show will fetch.
                                appOpenAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                isShowingAd = true;
                            }
                        };
                if(!isFirstOpenAdShowed)callUnity("GameAdsHelperBridge","onShowOpenNative","onFirstAdOpen");
                else callUnity("GameAdsHelperBridge","onShowOpenNative","onAdOpen");
                isFirstOpenAdShowed=true;
                appOpenAd.setFullScreenContentCallback(callback);
                appOpenAd.show(currentActivity);
            }
            else{
                if(isShowingAd)log("open ad showAdIfAvailable is ads showing");
                else {
                    log("open ad showAdIfAvailable is ads no avaiable");
                    // Only mode 2 asks Unity for a fallback when no ad is cached.
                    if(openAdTypeShow==2) callUnity("GameAdsHelperBridge","showOpenAdsRe","showOpenAds open re");
                }
            }
        }
        // Any outcome other than -1 that did not show an ad refills the cache. A forced call
        // fetches even when the result is -1.
        if((chkshowone>=0 || isforceshow) && !isShow) fetchAd();
        return isShow;
    }
    /**
     * Runs on the UI thread of the current activity. When isFirstimes is true, the show is
     * attempted only if no app-open ad has been shown yet in this process.
     */
    public void showOpenAdOnUiThread(boolean isforce,boolean isFirstimes) {
        try {
            if(currentActivity!=null)
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFirstimes) showAdIfAvailable(isforce);
                        else if(!isFirstOpenAdShowed) showAdIfAvailable(isforce);
                    }
                });
        }
        catch (Exception ee){
            log("open ad showOpenAdOnUiThread ex="+ee.toString());
        }
    }
    /**
     * Asks the Unity bridge object to show its own open ad. It returns true only when the
     * reflective call succeeded, and returns false when no Unity activity has started yet.
     */
    private boolean callUnityShowOpenAds(){
        boolean isRe = false;
        if (unityActivity != null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Method meth = classtype.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
                meth.invoke(null, NameClassBridge, "showOpenAd", "showOpenAds open");
                isRe = true;
            } catch (Exception e) {
            }
        }
        return isRe;
    }
    public static final String NameClassBridge = "GameAdsHelperBridge";
    /**
     * Reflective UnitySendMessage call. It does nothing until a Unity activity has started, and
     * any exception is swallowed, so a missing Unity runtime causes no error.
     */
    public void callUnity(String classname, String funname,String dt){
        if(unityActivity!=null && classname!=null && funname!=null){
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Method meth =classtype.getMethod("UnitySendMessage", new Class[]{String.class,String.class,String.class});
                meth.invoke(null,classname,funname,dt);
            }
            catch (Exception e){
            }
        }
    }

    private ConsentInformation consentInformation;
    /**
     * Requests a consent-status update and then loads and shows the consent form when one is
     * available. Unity receives AndroidCBOnShowCMP "0" whenever no form will appear, and "1" just
     * before the form is shown.
     */
    public void ShowconsentCMP(Activity activity,boolean istest){
        Log.d(TAG, "ShowconsentCMP: test="+istest);
        ConsentRequestParameters params = null;
        if(istest) {
            @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // In test mode, the hex MD5 of ANDROID_ID in upper case is registered as a test
            // device, and an EEA debug geography is forced.
            String dID=MD5(android_id).toUpperCase();
            Log.d(TAG, "ShowconsentCMP: test device="+dID);
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(dID)
                    .build();
            params = new ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build();
        }
        else{
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.d(TAG, "ShowconsentCMP: onConsentInfoUpdateSuccess");
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm(activity);
                        }
                        else{
                            callUnity(NameClassBridge,"AndroidCBOnShowCMP", "0");
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.d(TAG, "ShowconsentCMP: onConsentInfoUpdateFailure="+formError.toString());
                        callUnity(NameClassBridge,"AndroidCBOnShowCMP", "0");
                    }
                });
    }
    /**
     * Hex-encodes the MD5 digest, two characters per byte. For example, byte 0x0A OR 0x100 gives
     * 0x10A, which is "10a", and substring(1,3) keeps "0a", so the leading zero is preserved.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }
    private void loadForm(Activity activity) {
        Log.d(TAG, "ShowconsentCMP: loadForm");
        UserMessagingPlatform.loadConsentForm(
                activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        Log.d(TAG, "ShowconsentCMP: loadForm onConsentFormLoadSuccess status="+consentInformation.getConsentStatus());
                        // The form is shown only when consent status is REQUIRED or UNKNOWN. Any
                        // other status reports "0" to Unity.
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                            || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN
                        ) {
                            Log.d(TAG, "ShowconsentCMP: show");
                            callUnity(NameClassBridge,"AndroidCBOnShowCMP", "1");
                            consentForm.show(
                                    activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            Log.d(TAG, "ShowconsentCMP: onConsentFormDismissed status="+consentInformation.getConsentStatus());
                                            // On obtained consent, the stored IAB TCF consent
                                            // string is sent to Unity. Any other status sends an
                                            // empty string.
                                            if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED){
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                                String consentString = prefs.getString("IABTCF_TCString", "");
                                                int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
                                                Log.d(TAG, "ShowconsentCMP: consentString="+consentString);
                                                Log.d(TAG, "ShowconsentCMP: gdprApplies="+gdprApplies);
                                                callUnity(NameClassBridge,"AndroidCBCMP",consentString);
                                            }
                                            else{
                                                callUnity(NameClassBridge,"AndroidCBCMP","");
                                            }
                                        }
                                    }
                            );
                        }
                        else{
                            callUnity(NameClassBridge,"AndroidCBOnShowCMP", "0");
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.d(TAG, "ShowconsentCMP: loadForm onConsentFormLoadFailure="+formError.toString());
                        callUnity(NameClassBridge,"AndroidCBOnShowCMP", "0");
                    }
                }
        );
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity = activity;
        // Only Unity activities reset mDataNoti, and only an extra called datanoti_game longer
        // than 5 characters is kept.
        if(currentActivity.getClass().getName().contains("UnityPlayerActivity")){
            mDataNoti="";
            Intent intent = currentActivity.getIntent();
            if(intent!=null){
                Bundle b = intent.getExtras();
                if(b!=null){
                    String strdataNoti = b.getString("datanoti_game", "");
                    if(strdataNoti!=null && strdataNoti.length()>5){
                        mDataNoti = strdataNoti;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
        String classname = activity.getClass().getName();
        // The names are matched with contains, so any activity class whose name includes
        // UnityPlayerActivity enables the calls to Unity.
        if(classname.contains("MessagingUnityPlayerActivity") || classname.contains("UnityPlayerActivity")){
            unityActivity=activity;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
        // A stored notification payload is cleared once a Unity activity resumes.
        if(mDataNoti.length()>5){
            if(activity.getClass().getName().contains("UnityPlayerActivity")) {
                mDataNoti="";
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        String classname = activity.getClass().getName();
        if(classname.contains("MessagingUnityPlayerActivity") || classname.contains("UnityPlayerActivity")){
            // The null check after unregistering makes sure the receiver is unregistered only
            // once, even if several Unity activities are destroyed.
            if(mRcvScrOff!=null){
                mPluginApp.unregisterReceiver(mRcvScrOff);
                mRcvScrOff=null;
            }
        }
    }
}
