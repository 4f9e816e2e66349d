/*
 * Exercises GameUtil's static helpers against a resumed activity. Vibration is checked through the
 * vibrator shadow while the main looper clock is moved forward, and the app open ad request is
 * checked with no manager present.
 */
package com.lanmera.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.lanmera.plugin.openad.AppOpenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
    private Activity activity;
    private ShadowVibrator vibrator;

    @Before
    public void startGameActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void positiveTypeVibratesOnceForTheGivenTime() {
        // A positive first argument gives one vibration lasting the second argument, 200 ms; by
        // 300 ms it has ended.
        GameUtil.vibrate(activity, 100, 200);
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
        idle(Duration.ofMillis(300));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void negativeTypePulsesAgain70MillisecondsAfterTheFirstEnds() {
        // A negative type gives a 200 ms pulse, then a 70 ms gap: at 260 ms (200 + 60) it is still
        // off, and at 270 ms a second 200 ms pulse runs.
        GameUtil.vibrate(activity, -1, 200);
        idle(Duration.ofMillis(260));
        assertFalse(vibrator.isVibrating());
        idle(Duration.ofMillis(10));
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void showAppOpenAdWithoutManagerDoesNothing() {
        // With the singleton cleared, the call must neither throw nor create a manager.
        AppOpenManager.Instance = null;
        GameUtil.showAppOpenAd();
        assertNull(AppOpenManager.Instance);
    }

    /**
     * Moves the main looper's clock forward and runs the tasks due by then, which is how the timed
     * steps of a vibration are reached.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
