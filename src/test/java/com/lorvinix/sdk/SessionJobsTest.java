package com.lorvinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private PushService pushService;

    @Before
    public void setUp() throws Exception {
        pushService = Host.freshStart();
    }

    @Test
    public void launchRegistersOnceAndStartsTheSession() throws Exception {
        Host.launch();

        PushService.Request start = pushService.takeRequest();
        assertEquals("POST", start.method);
        assertTrue(start.path, start.path.matches(
                "/token/EXAMPLE-APP-KEY/123456789012:[-0-9a-f]{36}/start"));
        String deviceValues = "&v2=brand:" + Build.BRAND + "&v3=manufacturer:" + Build.MANUFACTURER
                + "&v4=model:" + Build.MODEL + "&v5=sdkversion:35&v6=lang:" + Locale.getDefault();
        assertTrue(start.body, start.body.matches("tk=\\w+&ver=130&e=&aid=\\w*&did=&v0=premiumuser&v1=level3"
                + deviceValues.replace(" ", "_")));

        Host.launch();
        PushService.Request secondStart = pushService.takeRequest();
        assertEquals(start.path, secondStart.path);
    }
}
