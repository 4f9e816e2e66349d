/*
 * Works out the device's country as an uppercase code by trying sources in turn: the locale's
 * country unless it is US or GB, then SIM or network data, then the last known location passed
 * through a geocoder, and finally the locale again with a language-to-country fallback. Each
 * result is returned and also passed to the IFGetCountry callback when one is set. When location
 * permission must be requested, getCountryCode returns "2" at once and registers for activity
 * callbacks; onActivityResumed then re-checks the permissions and delivers the answer through the
 * callback. getAdsIdentify separately fetches the advertising id on a background thread and hands
 * it to the same callback.
 */
package com.lanmera.plugin.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered for activity callbacks only while a permission request is pending.
 */
public class DeviceUtil implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = "mysdk";
    private Activity mActivity;
    private IFGetCountry mCb;
    /**
     * 1 while a permission request is pending, so onActivityResumed delivers a result only once
     * per request; 0 otherwise.
     */
    private int statusGetCountrycode = 0;


    public DeviceUtil(Activity act) {
        mActivity = act;
    }

    /**
     * Without a callback, results are only returned, so the answer that follows a permission
     * request is not delivered.
     */
    public DeviceUtil(Activity act, IFGetCountry cb) {
        mActivity = act;
        mCb = cb;
    }

    /**
     * allowrequest lets the method ask for location permission, but only while the persisted
     * counter count_request_per is below 1, so the prompt appears at most once while that
     * preference is kept. The return value is the country code, or "2" when the answer will arrive
     * later through the callback.
     */
    public String getCountryCode(boolean allowrequest) {
        try {
            statusGetCountrycode = 0;
            // Called without language conversion, so a locale with no country gives an empty
            // string and falls through.
            String s = getCountryCodeFromLocale(false);
            // A locale country of US or GB is not trusted at this stage and falls through to the
            // SIM check.
            if (s != null && s.length() > 0 && !(s.toUpperCase().equals("US") || s.toUpperCase().equals("GB"))) {
                if (mCb != null) {
                    mCb.ongetCountry(s);
                }
                return s;
            }
            // Reached when the locale gave nothing or gave US or GB.
            s = getCountryCodeFromTelephony();
            if (s != null && s.length() > 0) {
                if (mCb != null) {
                    mCb.ongetCountry(s);
                }
                return s;
            }
            // From Android M permissions are granted at run time, so this branch may request them;
            // older versions go straight to the location lookup below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int count_request = 0;
                if (allowrequest) {
                    count_request = PreUtil.getInt(mActivity, "count_request_per", 0);
                    if (count_request >= 1) {
                        allowrequest = false;
                    }
                }
                // With no request allowed, the locale with language conversion is the final answer
                // and location is not tried.
                if (!allowrequest) {
                    s = getCountryCodeFromLocale(true);
                    if (mCb != null) {
                        mCb.ongetCountry(s);
                    }
                    return s;
                } else {
                    // The shared lists are rebuilt on each call; permissionsToRequest must keep
                    // its contents until onActivityResumed reads it.
                    permissions.clear();
                    permissionsRejected.clear();
                    permissionsToRequest.clear();
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    for (int i = 0; i < permissions.size(); i++) {
                        if (!hasPermission(permissions.get(i))) {
                            permissionsToRequest.add(permissions.get(i));
                        }
                    }
                    if (permissionsToRequest.size() > 0) {
                        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                        count_request++;
                        PreUtil.setInt(mActivity, "count_request_per", count_request);
                        mActivity.requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
                        // Callbacks are registered only after the request, so the resume that
                        // normally follows the permission dialog produces the delayed answer.
                        mActivity.getApplication().registerActivityLifecycleCallbacks(this);
                        statusGetCountrycode = 1;
                        // "2" is the pending marker; this call makes no callback.
                        return "2";
                    } else {
                        // Both permissions are already granted, so location is tried directly,
                        // then the locale with language conversion.
                        s = getCountryCodeFromLocation();
                        if (s == null || s.length() == 0) {
                            s = getCountryCodeFromLocale(true);
                        }
                        if (mCb != null) {
                            mCb.ongetCountry(s);
                        }
                        return s;
                    }
                }
            }
            // Pre-M path: permissions count as granted, so location is tried with a locale
            // fallback.
            s = getCountryCodeFromLocation();
            if (s == null || s.length() == 0) {
                s = getCountryCodeFromLocale(true);
            }
            if (mCb != null) {
                mCb.ongetCountry(s);
            }
            return s;
        } catch (Exception e) {
            // Any failure falls back to the locale with conversion and still reports through the
            // callback.
            String country = getCountryCodeFromLocale(true);
            if (mCb != null) {
                mCb.ongetCountry(country);
            }
            return country;
        }
    }

    /**
     * Maps a few language codes to a lowercase country code; any other language is returned as is.
     * Example: "VI" becomes "vn", "fr" stays "fr", and null becomes an empty string. Callers
     * uppercase the result.
     */
    private static String getCountryCodeFromLangCode(String lang) {
        try {
            String country;
            if (lang == null) {
                lang = "";
            }
            lang = lang.toLowerCase();
            switch (lang) {
                case "vi": {
                    country = "vn";
                    break;
                }
                case "ca": {
                    country = "ad";
                    break;
                }
                case "ar": {
                    country = "ae";
                    break;
                }
                case "fa":
                case "ps": {
                    country = "af";
                    break;
                }
                case "hy": {
                    country = "am";
                    break;
                }
                case "sq": {
                    country = "al";
                    break;
                }
                case "zh": {
                    country = "cn";
                    break;
                }
                default: {
                    country = lang;
                    break;
                }
            }
            return country;
        } catch (Exception err) {
            return lang;
        }
    }

    /**
     * Language of the first configured locale, lowercased; any failure gives an empty string.
     */
    public String getLanguageCode() {
        String lang;
        try {
            Log.d(TAG, "getLanguageCode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lang = mActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                lang = mActivity.getResources().getConfiguration().locale.getLanguage();
            }
            Log.d(TAG, "getLanguageCode=" + lang);
            lang = lang.toLowerCase();
        } catch (Exception e) {
            Log.d(TAG, "getLanguageCode ex=" + e.toString());
            e.printStackTrace();
            lang = "";
        }
        return lang;
    }

    /**
     * Reads language and country from the first locale. When the country is empty and allowcvt is
     * true, the language is converted instead, so language vi with no country yields "VN"; with
     * allowcvt false an empty country stays empty. Failures give an empty string.
     */
    private String getCountryCodeFromLocale(boolean allowcvt) {
        String countryCode;
        String languageCode = "";
        try {
            Log.d(TAG, "getCountryCode case1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                languageCode = mActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
                countryCode = mActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                languageCode = mActivity.getResources().getConfiguration().locale.getLanguage();
                countryCode = mActivity.getResources().getConfiguration().locale.getCountry();
            }
            if (countryCode == null || (countryCode != null && countryCode.length() == 0)) {
                if (allowcvt) {
                    Log.d(TAG, "getCountryCode case1 lang=" + languageCode);
                    countryCode = getCountryCodeFromLangCode(languageCode);
                }
            }
            Log.d(TAG, "getCountryCode case1=" + countryCode);
            countryCode = countryCode.toUpperCase();
        } catch (Exception e) {
            Log.d(TAG, "getCountryCode case1 ex=" + e.toString());
            e.printStackTrace();
            Log.d(TAG, "getCountryCode case1 1");
            countryCode = "";
        }
        return countryCode;
    }

    /**
     * Tries the SIM country first, then the network country or, on CDMA phones, the home
     * operator's country; a value counts only when it has exactly two characters. Returns an empty
     * string when nothing qualifies or an exception is thrown.
     */
    private String getCountryCodeFromTelephony() {
        try {
            Log.d(TAG, "getCountryCode case2");
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String countryCode = tm.getSimCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    countryCode = countryCode.toUpperCase();
                    Log.d(TAG, "getCountryCode case2=" + countryCode);
                    return countryCode;
                }
                if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    countryCode = getCDMACountryIso();
                } else {
                    countryCode = tm.getNetworkCountryIso();
                }
                if (countryCode != null && countryCode.length() == 2) {
                    countryCode = countryCode.toUpperCase();
                    Log.d(TAG, "getCountryCode case2 1=" + countryCode);
                    return countryCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getCountryCode case2 err=" + e.toString());
        }
        Log.d(TAG, "getCountryCode case2 2");
        return "";
    }

    private String getCountryCodeFromLocation() {
        try {
            Log.d(TAG, "getCountryCode case3");
            // only set before a permission request, so fetch it when permissions were already granted
            if (locationManager == null) {
                locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            }
            // Uses only the cached location from the passive provider, so no new fix is requested
            // and an uncached location gives an empty string. A missing permission or an empty
            // geocoder result is caught below and also gives an empty string.
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                Geocoder gcd = new Geocoder(mActivity, Locale.getDefault());
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                String countryCode = addresses.get(0).getCountryCode();
                countryCode = countryCode.toUpperCase();
                Log.d(TAG, "getCountryCode case3=" + countryCode);
                return countryCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getCountryCode case3 err=" + e.toString());
        }
        Log.d(TAG, "getCountryCode case3 1");
        return "";
    }

    @SuppressLint("PrivateApi")
    private static String getCDMACountryIso() {
        String code;
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; get
            // is static, so the receiver passed to invoke is ignored.
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String s = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
            // The first three digits are taken as the mobile country code and looked up in the
            // table below; any code not listed gives an empty string.
            code = s.substring(0, 3);
            int mcc = Integer.parseInt(code);
            switch (mcc) {
                case 310:
                case 311:
                case 312:
                case 316:
                    code = "US";
                    break;
                case 204:
                    code = "NL";
                    break;
                case 232:
                    code = "AT";
                    break;
                case 330:
                    code = "PR";
                    break;
                case 262:
                    code = "DE";
                    break;
                case 247:
                    code = "LV";
                    break;
                case 255:
                    code = "UA";
                    break;
                case 414:
                    code = "MM";
                    break;
                case 634:
                    code = "SD";
                    break;
                case 434:
                    code = "UZ";
                    break;
                case 455:
                    code = "MO";
                    break;
                case 619:
                    code = "SL";
                    break;
                case 450:
                    code = "KR";
                    break;
                case 460:
                    code = "CN";
                    break;
                case 283:
                    code = "AM";
                    break;
                default:
                    code = "";
            }
        } catch (ClassNotFoundException ignored) {
            return "";
        } catch (NoSuchMethodException ignored) {
            return "";
        } catch (IllegalAccessException ignored) {
            return "";
        } catch (InvocationTargetException ignored) {
            return "";
        } catch (NullPointerException ignored) {
            return "";
        }
        return code;
    }

    /**
     * Request code passed to requestPermissions; the outcome is read here by re-checking
     * permissions in onActivityResumed.
     */
    private static final int ALL_PERMISSIONS_RESULT = 1011;
    /**
     * Set before a permission request, or lazily by getCountryCodeFromLocation.
     */
    LocationManager locationManager;
    private ArrayList<String> permissionsToRequest = new ArrayList<>();
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();

    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

    /**
     * Before Android M permissions are granted at install, so this reports true.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Acts only while a permission request is pending, and unregisters on the first resume either
     * way, so it handles each request once. If every requested permission is now granted, location
     * is tried with a locale fallback; if any was refused, the locale with language conversion is
     * used.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            Log.d(TAG, "onActivityResumed");
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (statusGetCountrycode == 1) {
                statusGetCountrycode = 0;
                // permissionsRejected was cleared in getCountryCode, so it holds only refusals
                // from this request.
                for (String perm : permissionsToRequest) {
                    if (!hasPermission(perm)) {
                        permissionsRejected.add(perm);
                    }
                }
                String result;
                if (permissionsRejected.size() == 0) {
                    Log.d(TAG, "per ok");
                    result = getCountryCodeFromLocation();
                    if (result == null || result.length() == 0) {
                        result = getCountryCodeFromLocale(true);
                    }
                } else {
                    result = getCountryCodeFromLocale(true);
                }
                mCb.ongetCountry(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The callbacks are still removed on failure, and a still-pending request gets the
                // locale with conversion, so the callback does not wait indefinitely.
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            } catch (Exception e1) {
            }
            if (statusGetCountrycode == 1) {
                statusGetCountrycode = 0;
                String result = getCountryCodeFromLocale(true);
                if (mCb != null) {
                    mCb.ongetCountry(result);
                }
            }
        }
    }

    /**
     * Looks up the advertising id on a background thread through Google Play services and passes
     * it to the callback on the main thread. Any failure in the lookup leaves the info null, so
     * the callback receives null.
     */
    public void getAdsIdentify() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String advId = null;
                try {
                    advId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return advId;
            }

            @Override
            protected void onPostExecute(String advId) {
                if (mCb != null) {
                    mCb.ongetCountry(advId);
                }
            }
        }.execute();
    }
}
