/*
 * Resets the SDK's static fields and sets up the device a test needs, then offers helpers to
 * launch the example activity and deliver GCM payloads. freshStart must run first in each test.
 * push then drives the receiver and the intent service on Robolectric's main looper and waits for
 * the service's worker to stop.
 */
package com.lorvinix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The host's parts that a test plays: Google Play services installed, the app's launcher activity,
 * and push messages delivered as Android delivers them. Each test starts the SDK afresh.
 */
final class Host {

    private Host() {
    }

    /**
     * Clears the SDK's static state, which outlives a test, and returns the push service stand-in
     * with no requests recorded.
     */
    static PushService freshStart() throws Exception {
        for (Class<?> type : new Class<?>[]{LorviNixInternal.class, PWAlertManager.class, WakeLocker.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // Only non-final statics are reset. long fields get 0 because Field.set cannot
                    // put null into a primitive, and other fields go back to null.
                    field.set(null, field.getType() == long.class ? (Object) 0L : null);
                }
            }
        }
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // GooglePlayServicesUtil counts Play services as present when this package is installed.
        packageManager.installPackage(playServices);

        ComponentName launcher = new ComponentName(application, ExampleHostActivity.class);
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher entry lets the SDK find the app's main activity, which MessageJobsTest
        // expects a notification tap to open.
        packageManager.addIntentFilterForActivity(launcher, filter);

        PushService pushService = PushService.start();
        // clear drops requests left from earlier tests, so takeRequest sees only this test's
        // reports.
        pushService.clear();
        return pushService;
    }

    static ExampleHostActivity launch() {
        // setup runs create, start and resume, so the launch and its start report happen inside
        // this call.
        return Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    /**
     * A GCM message as Android delivers it: the ordered RECEIVE broadcast reaches the manifest's
     * receiver, which starts GcmIntentService, whose worker thread handles the intent.
     */
    static void push(Bundle payload) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(application.getPackageName())
                .putExtras(payload);
        application.sendOrderedBroadcast(broadcast, null);
        // Idling the main looper runs the receiver, which only records the service start; the
        // service is built by hand below from that recorded intent.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<GcmIntentService> service =
                Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // Waits up to 100 times 100 ms, ten seconds in all, for the worker to call stopSelf, and
        // goes on regardless after that.
        for (int waited = 0; !shadowOf(service.get()).isStoppedBySelf() && waited < 100; waited++) {
            Thread.sleep(100);
        }
        // A second idle runs anything posted back to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bundle payload(String... keysAndValues) {
        Bundle payload = new Bundle();
        // Keys and values alternate, so payload("alert", "Hi") gives a bundle holding alert=Hi; an
        // odd count throws at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return payload;
    }
}
