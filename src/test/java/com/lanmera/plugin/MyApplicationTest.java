/*
 * Checks the plug-in's start the way a host performs it: the application object from the manifest,
 * the process lifecycle provider, then one activity brought to the foreground. Afterwards the
 * manager singleton exists and the preferences hold the open count and the app open ad settings
 * read from the bundled configuration.
 */
package com.lanmera.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.lanmera.plugin.openad.AppOpenManager;
import com.lanmera.plugin.util.PreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start as the host does it: MyApplication from the manifest, the lifecycle-process provider,
 * then the first activity coming to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void firstForegroundStartReadsBundledConfig() {
        // Sends log lines to standard output, so the plug-in's own logging appears in the test
        // run.
        ShadowLog.stream = System.out;
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Installing this provider before any activity starts lets ProcessLifecycleOwner see the
        // foreground move and pass it to the manager.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Robolectric.buildActivity(Activity.class).setup();

        assertNotNull(AppOpenManager.Instance);
        // One foreground start was counted, so the counter reads 1.
        assertEquals(1, PreUtil.getInt(app, "count_open_game_app", 0));
        assertEquals(0, PreUtil.getInt(app, "app_open_ad_orentation", -1));
        assertEquals(2, PreUtil.getInt(app, "app_open_ad_at_open", -1));
        assertEquals(1, PreUtil.getInt(app, "app_open_ad_is_showfirst", -1));
        assertEquals(30, PreUtil.getInt(app, "app_open_ad_deltime", -1));
        assertTrue(PreUtil.getString(app, "app_open_ad_id", "").matches("ca-app-pub-\\d+/\\d+"));
    }
}
