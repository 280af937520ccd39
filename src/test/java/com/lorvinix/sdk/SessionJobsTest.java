/*
 * Checks the session reports the SDK posts: registration on launch, the start, read and end
 * requests with their form bodies, what is rejected or withheld, and which device values need
 * which permission. Each test starts from Host.freshStart and inspects the requests PushService
 * recorded, plus the registration preferences.
 */
package com.lorvinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private static final String ID = ExampleHostActivity.GOOGLE_PROJECT_ID;
    private static final String KEY = ExampleHostActivity.APP_KEY;
    private static final String[] TAGS = ExampleHostActivity.TAGS;

    private PushService pushService;
    private Application application;

    @Before
    public void setUp() throws Exception {
        pushService = Host.freshStart();
        application = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchRegistersOnceAndStartsTheSession() throws Exception {
        Host.launch();

        PushService.Request start = pushService.takeRequest();
        assertEquals("POST", start.method);
        // The path carries the app key, then the registration id, then the session type. The
        // registration id is the project ID and a colon followed by 36 hex digits and dashes.
        assertTrue(start.path, start.path.matches(
                "/token/EXAMPLE-APP-KEY/123456789012:[-0-9a-f]{36}/start"));
        // Device values are encoded as name%3Avalue; sdkversion 35 is tied to the API level these
        // tests run at.
        String deviceValues = "&v2=brand%3A" + Build.BRAND + "&v3=manufacturer%3A" + Build.MANUFACTURER
                + "&v4=model%3A" + Build.MODEL + "&v5=sdkversion%3A35&v6=lang%3A" + Locale.getDefault();
        // Tags lose their spaces, other spaces become underscores, and e and did stay empty
        // without the account and phone permissions.
        assertTrue(start.body, start.body.matches("tk=\\w+&ver=130&e=&aid=\\w*&did=&v0=premiumuser&v1=level3"
                + deviceValues.replace(" ", "_")));

        Host.launch();
        PushService.Request secondStart = pushService.takeRequest();
        // The second launch reuses the stored registration, so the path is unchanged.
        assertEquals(start.path, secondStart.path);
    }

    @Test
    public void launchAndHandleSessionRejectOtherTypesAndSendNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Types are case sensitive: Start is rejected like stop and null, by every launch overload
        // and by handleSession.
        for (String type : new String[]{null, "Start", "stop"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> LorviNix.launchLorviNix(activity, ID, KEY, TAGS, type));
            assertThrows(IllegalArgumentException.class, () -> LorviNix.launchLorviNix(activity, ID, KEY, TAGS,
                    type, LorviNix.GEOLOCATION_PROCESSING_MODE.OFF));
            assertThrows(IllegalArgumentException.class, () -> LorviNix.launchLorviNix(activity, ID, KEY, TAGS,
                    type, LorviNix.GEOLOCATION_PROCESSING_MODE.OFF, LorviNix.MESSAGE_PROCESSING_MODE.SHOW));
            assertThrows(IllegalArgumentException.class, () -> LorviNix.handleSession(TAGS, type));
        }
        assertNull(pushService.takeRequestIfAny());
    }

    @Test
    public void failedRegistrationSendsAndStoresNothingAndTheNextLaunchRegisters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty project ID makes registration fail, so no start is sent and no registration_id
        // is stored.
        LorviNix.launchLorviNix(activity, "", KEY, TAGS, "start");
        assertNull(pushService.takeRequestIfAny());
        assertFalse(preferences().contains("registration_id"));

        Host.launch();
        assertTrue(pushService.takeRequest().path.endsWith("/start"));
        // The stored id begins with the project ID and a colon.
        assertTrue(preferences().getString("registration_id", "").startsWith(ID + ":"));
    }

    @Test
    public void aRegistrationIdStoredByAnotherAppVersionIsReplaced() throws Exception {
        // A stored appVersion of 129 differs from the ver=130 that is sent, so the old id is
        // dropped and a new one is registered.
        preferences().edit().putString("registration_id", "OLD-REGISTRATION-ID-0123456789")
                .putInt("appVersion", 129).commit();
        Host.launch();
        String path = pushService.takeRequest().path;
        assertTrue(path, path.startsWith("/token/" + KEY + "/" + ID + ":"));
    }

    @Test
    public void withoutPlayServicesOrANetworkNothingIsSent() throws Exception {
        // Without the Play services package, the launch shows the error dialog and sends nothing.
        shadowOf(application.getPackageManager()).deletePackage("com.google.android.gms");
        Host.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(pushService.takeRequestIfAny());

        Host.freshStart();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // With no active network, the launch sends nothing either.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.launch();
        assertNull(pushService.takeRequestIfAny());
    }

    @Test
    public void sessionReportsSendReadAndEndWithTheWholeSecondsOnce() throws Exception {
        // A read before any start sends nothing.
        LorviNix.handleSession(TAGS, "read");
        assertNull(pushService.takeRequestIfAny());

        Host.launch();
        String start = pushService.takeRequest().path;

        LorviNix.handleSession(TAGS, "read");
        PushService.Request read = pushService.takeRequest();
        assertEquals(start.replace("/start", "/read"), read.path);
        // read carries the same tags and device values as start.
        assertTrue(read.body, read.body.contains("&v0=premiumuser&v1=level3&v2=brand%3A"));

        // After 1.5 s the end report's time is 1: whole seconds, cut down rather than rounded.
        Thread.sleep(1500);
        LorviNix.handleSession(TAGS, "end");
        PushService.Request end = pushService.takeRequest();
        assertEquals(start.replace("/start", "/end"), end.path);
        assertTrue(end.body, end.body.contains("&time=1&aid="));

        LorviNix.handleSession(TAGS, "end");
        // A second end has no time, so the start time counts for one end only.
        assertFalse(pushService.takeRequest().body.contains("time="));
    }

    /**
     * Stands for the geocoding service, which Robolectric's own Geocoder shadow answers per instance.
     */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Any coordinates give the same single address, so country and city are fixed for the
         * test.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryName("United States");
            address.setLocality("New York");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderAnswer.class)
    public void locationAccountAndDeviceIdAreSentOnlyWithTheirPermissions() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        LocationManager locationManager = application.getSystemService(LocationManager.class);
        // The same location is set for every provider, so the test does not depend on which one
        // the SDK asks.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setLastKnownLocation(provider, location);
        }
        shadowOf(AccountManager.get(application)).addAccount(new Account("host+news@example.com", "com.google"));
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        LorviNix.launchLorviNix(activity, ID, KEY, TAGS, "start", LorviNix.GEOLOCATION_PROCESSING_MODE.ON);
        String body = pushService.takeRequest().body;
        assertTrue(body, body.startsWith("tk=YOUR_API_TOKEN&ver=130&e=&aid="));
        // With fine location alone the body still ends at v6, so country and city wait for the
        // coarse permission granted below; lang is en_US, the test locale.
        assertTrue(body, body.contains("&did=&v0=") && body.endsWith("&v6=lang%3Aen_US"));

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        // Tags containing & and = are percent-encoded as values, giving rock%26roll and level%3D3.
        LorviNix.handleSession(new String[]{"rock&roll", "level=3"}, "read", LorviNix.GEOLOCATION_PROCESSING_MODE.ON);
        body = pushService.takeRequest().body;
        // With GET_ACCOUNTS the encoded account name fills e, and READ_PHONE_STATE fills did.
        assertTrue(body, body.startsWith("tk=YOUR_API_TOKEN&ver=130&e=host%2Bnews%40example.com&aid="));
        assertTrue(body, body.contains("&did=356938035643809&v0=rock%26roll&v1=level%3D3&"));
        // Country and city from the geocoder follow as v7 and v8, with spaces turned to
        // underscores.
        assertTrue(body, body.endsWith("&v6=lang%3Aen_US&v7=country%3AUnited_States&v8=city%3ANew_York"));
    }

    private SharedPreferences preferences() {
        // Reads the SDK's own preference file, where registration_id and appVersion are stored.
        return application.getSharedPreferences(LorviNixInternal.GCM_SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
    }
}
