package com.lanmera.plugin.openad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.lanmera.plugin.util.GameUtil;
import com.lanmera.plugin.util.PreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.Instant;

/**
 * The app open ad as the host and the Unity side drive it: MyApplication has made the manager, the
 * game's activity comes to the foreground, and GameUtil sets the rules and asks for a show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmera.plugin") // the plug-in reads the device's clock
public class AppOpenManagerTest {
    private ActivityController<Activity> controller;

    @Before
    public void createGameActivity() {
        // The device clock shows a real date, as the delay rule compares seconds since the epoch.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-01-01T00:00:00Z").toEpochMilli());
        // Each test sets up the provider again before its activity is created, as the host start
        // does.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(Activity.class).create();
    }

    /** The game goes to the background and its process ends, as before the host starts it anew. */
    @After
    public void endProcess() {
        controller.pause().stop().destroy();
        // One second passes the process lifecycle's stop delay, so the process really reaches the
        // background.
        idle(Duration.ofSeconds(1));
        // ProcessLifecycleOwner is one per process, so the old manager would otherwise still get
        // the next test's events.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(AppOpenManager.Instance);
    }

    @Test
    public void configuredAdIsFetchedShownOnForegroundAndFetchedAgainAfterDismissal() {
        controller.start().resume();
        idle(Duration.ZERO);
        // First open: the count (1) is below "at open" (2) from appopenad.dat, so nothing is fetched.
        assertFalse(AppOpenManager.Instance.isAdAvailable());

        // Lower the rules so the current count meets them; the last argument is the delay in
        // seconds, as the second test uses it.
        GameUtil.configAppOpenAd(controller.get(), 1, 1, 0);
        // With no ad held, a show request only starts a fetch, so no show is logged yet.
        GameUtil.showAppOpenAd();
        // Runs the load the stub posted to the main looper.
        idle(Duration.ZERO);
        assertTrue(AppOpenManager.Instance.isAdAvailable());
        assertEquals(0, shows().length);

        // Back to the foreground: the held ad is shown on the game's activity, and once the user
        // closes it a new one is fetched.
        controller.pause().stop();
        // The stop delay must pass, or the restart would not count as a new foreground.
        idle(Duration.ofSeconds(1));
        controller.restart().resume();
        String[] shows = shows();
        assertEquals(1, shows.length);
        assertTrue(shows[0].startsWith("show portrait ad ca-app-pub-"));
        assertTrue(shows[0].endsWith(" on " + Activity.class.getName()));
        // Runs the posted dismissal, then the load of the next fetch.
        idle(Duration.ZERO);
        assertTrue(AppOpenManager.Instance.isAdAvailable());
        // Two loads: the first fetch and the one started after dismissal.
        assertEquals(2, logs("mysdk", "open ad fetchAd ok").length);
    }

    @Test
    public void showFirstZeroBlocksOnlyTheFirstStartAndDelayBlocksShowsWithinIt() {
        // Configured before the first foreground, so that start sees show-first 0 and is blocked.
        GameUtil.configAppOpenAd(controller.get(), 1, 0, 60);
        controller.start().resume();
        assertEquals(1, logs("mysdk", "open ad checkConditionShow not show fist").length);
        GameUtil.showAppOpenAd();
        // A later request passes, as show-first blocks only the first start.
        assertEquals(1, logs("mysdk", "open ad checkConditionShow ok").length);

        PreUtil.setString(controller.get(), "app_open_ad_id", "ca-app-pub-1/2");
        // The first call fetches and the idle runs its load; the second call shows and starts the
        // 60-second delay.
        GameUtil.showAppOpenAd();
        idle(Duration.ZERO);
        GameUtil.showAppOpenAd();
        idle(Duration.ZERO);
        assertEquals(1, shows().length);
        // Still within 60 seconds, so the delay rule blocks this show.
        GameUtil.showAppOpenAd();
        assertEquals(1, shows().length);
        // Idling moves the device clock 61 seconds, past the 60-second delay.
        idle(Duration.ofSeconds(61));
        GameUtil.showAppOpenAd();
        assertEquals(2, shows().length);
    }

    @Test
    public void orientationOneLoadsLandscapeAndARefusedIdLetsALaterFetchStart() {
        controller.start().resume();
        GameUtil.configAppOpenAd(controller.get(), 1, 1, 0);
        // The stub refuses this id, so the load fails.
        PreUtil.setString(controller.get(), "app_open_ad_id", "no-such-ad-unit");
        GameUtil.showAppOpenAd();
        idle(Duration.ZERO);
        // Nothing is held, but the failed load must not block the next fetch.
        assertFalse(AppOpenManager.Instance.isAdAvailable());

        PreUtil.setString(controller.get(), "app_open_ad_id", "ca-app-pub-1/2");
        // Orientation 1 must map to the SDK's landscape constant, or the stub would log portrait.
        PreUtil.setInt(controller.get(), "app_open_ad_orentation", 1);
        GameUtil.showAppOpenAd();
        idle(Duration.ZERO);
        GameUtil.showAppOpenAd();
        // Exactly one show: the refused id left neither a show nor an ad behind.
        assertArrayEquals(new String[] {"show landscape ad ca-app-pub-1/2 on " + Activity.class.getName()}, shows());
    }

    /**
     * Runs the paused main looper and moves the clock forward by the duration.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * The stub logs one "show" line per shown ad.
     */
    private static String[] shows() {
        return logs("AppOpenAdStub", "show ");
    }

    private static String[] logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
                .toArray(String[]::new);
    }
}
