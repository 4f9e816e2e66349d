/*
 * Drives DeviceUtil with a real activity and a callback that records every answer in a list. Each
 * test therefore checks both the value getCountryCode returns and what reaches the callback. The
 * locale comes from Robolectric qualifiers, the SIM country from the telephony shadow, and
 * permission requests are read back from the activity shadow.
 */
package com.lanmera.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * DeviceUtil as the Unity side uses it: made with the game's activity and a callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    /**
     * The location permissions the class should ask for, in this order; the check compares them as
     * lists, so the order matters.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Filled through answers::add, which fits IFGetCountry because ongetCountry takes one String,
     * so it keeps each callback answer in call order.
     */
    private final List<String> answers = new ArrayList<>();
    private ActivityController<Activity> controller;
    private DeviceUtil deviceUtil;

    @Before
    public void startGameActivity() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        deviceUtil = new DeviceUtil(controller.get(), answers::add);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void trustedLocaleCountryAnswersAtOnce() {
        // A French locale with the flag true answers from the locale at once, with no permission
        // request.
        assertEquals("FR", deviceUtil.getCountryCode(true));
        assertEquals(Collections.singletonList("FR"), answers);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usLocaleFallsToSimCountryThenToLocaleWithoutRequest() {
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE));
        // With a US locale and the flag false, the SIM country is used first and comes back
        // upper-cased ("de" gives "DE"); an empty SIM country falls back to the locale.
        telephony.setSimCountryIso("de");
        assertEquals("DE", deviceUtil.getCountryCode(false));
        telephony.setSimCountryIso("");
        assertEquals("US", deviceUtil.getCountryCode(false));
        assertEquals(Arrays.asList("DE", "US"), answers);
    }

    @Test
    @Config(qualifiers = "vi")
    public void localeWithoutCountryMapsThroughLanguage() {
        // The locale "vi" has no region, so the country comes from the language: "vi" gives "VN".
        assertEquals("VN", deviceUtil.getCountryCode(false));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void locationPermissionIsAskedOnceEverAndAnsweredAfterResume() {
        // Here the call returns "2" instead of a country, asks for the location permissions, and
        // the callback has not yet been called.
        assertEquals("2", deviceUtil.getCountryCode(true));
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));
        assertEquals(0, answers.size());
        // The user denies: the activity resumes and the answer comes from the locale.
        controller.pause().resume();
        assertEquals(Collections.singletonList("US"), answers);

        assertEquals("US", deviceUtil.getCountryCode(true));
        // The same request object means no second request: the permission is asked only once.
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void languageCodeIsTheFirstLocalesLanguage() {
        // Only the language of the first locale is returned, in lower case, with the region
        // dropped.
        assertEquals("de", deviceUtil.getLanguageCode());
    }

    @Test
    public void advertisingIdReachesTheCallbackAndStaysTheSame() throws InterruptedException {
        deviceUtil.getAdsIdentify();
        deviceUtil.getAdsIdentify();
        // Sleeps and runs the main looper for at most 500 rounds of 10 ms, about five seconds,
        // until both answers have arrived.
        for (int i = 0; i < 500 && answers.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, answers.size());
        assertNotNull(answers.get(0));
        // Both calls must give the same id.
        assertEquals(answers.get(0), answers.get(1));
    }
}
