package com.lanmera.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.lanmera.plugin.openad.AppOpenManager;

public class GameUtil {
    final static int REPEAT_PAUSE_MILLISECONDS = 70;
    static int type = 0;

    //Negative type vibrates a second time after the first one ends; type also sets the amplitude (clamped to 1..255)
    public static void vibrate(final Activity act, final int type, final int milliseconds) {
        try {
            // Any exception below, such as a missing vibrator, is swallowed and nothing vibrates.
            final Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(type<0){
                    // The repeat is posted on the main looper and starts milliseconds+70 ms after the
                    // first, so it follows a 70 ms pause. For example, 200 ms gives a second pulse
                    // at 270 ms.
                    new Handler(act.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The second pulse always uses strength 100, whatever type is.
                            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, 100));
                        }
                    }, milliseconds+REPEAT_PAUSE_MILLISECONDS);
                }


                // Strength: a type below 1 (including every negative, repeating type) gives 1,
                // 1..255 is used as is, and anything above gives 255.
                int vibamplitude = VibrationEffect.MAX_AMPLITUDE;
                if (type < 1)
                    vibamplitude = 1;
                else if (type <= VibrationEffect.MAX_AMPLITUDE)
                    vibamplitude = type;
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, vibamplitude));
            } else {
                // Before API 26 only a duration can be set, so type only controls the repeat.
                vibrator.vibrate(milliseconds);
                if(type<0){
                    new Handler(act.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vibrator.vibrate(milliseconds);
                        }
                    }, milliseconds+REPEAT_PAUSE_MILLISECONDS);
                }
            }
        } catch (Exception e) {
        }
    }

    //Cấu hình flag xử lý mở quảng cáo lúc mở app
    public static void configAppOpenAd(final Activity act, int showatopen, int showfirst, int del) {
        Log.d("mysdk", "configAppOpenAd showat="+showatopen+", showfirst="+showfirst+", del="+del);
        PreUtil.setInt(act, "app_open_ad_at_open", showatopen);
        PreUtil.setInt(act, "app_open_ad_is_showfirst", showfirst);
        PreUtil.setInt(act, "app_open_ad_deltime", del);
    }

    public static void showAppOpenAd(){
        try {
            // Does nothing when no AppOpenManager instance exists yet. Any exception is ignored.
            if(AppOpenManager.Instance!=null){
                AppOpenManager.Instance.onStart();
            }
        } catch (Exception e) {}
    }


}
