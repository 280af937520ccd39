/*
 * Holds the SDK's shared static state and runs launch, device registration and session reporting.
 * A launch stores the activity and app key, stamps the start time, records the message mode and
 * clears any stored icon; then, if internet and Google Play Services are available, it reads a
 * cached registration ID or registers in the background. Either way handleSession builds a URL
 * from the app key, registration ID and type, plus form-encoded parameters, and sends both with
 * SendDataToPWServerTask. All preferences live in one private file, and most helpers need a launch
 * to have set activity first, since getGCMPreferences and calculateParameters read it.
 */
package com.lorvinix.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

class LorviNixInternal {

    /**
     * Name of the preferences file holding the registration ID, app version, message mode and
     * custom icon.
     */
    static final String GCM_SHARED_PREFERENCES_ID = "LKTMsNIpYQV7t1F5";
    static final String PROPERTY_MESSAGE_PROCESSING_MODE = "message_processing_mode";
    static final String PROPERTY_CUSTOM_NOTIFICATION_ICON = "custom_notification_icon";
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Sent as tk in every request, with PWVERSION sent as ver.
     */
    private static final String PPTOKEN = "YOUR_API_TOKEN";
    private static final String PWVERSION = "130";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Shared across calls: registrationID comes from preferences or GCM, type from the last
     * handleSession, and both feed calculateURL.
     */
    private static String registrationID;
    private static String type;
    private static String lorviNixAppKey;

    private static Activity activity;
    /**
     * Milliseconds at the last launch; reset to zero once an "end" session reports its duration,
     * so a second "end" sends no time.
     */
    private static long startTime;
    /**
     * Set by setPendingMessage and shown, then cleared, at the end of the next launch.
     */
    private static PWMessage pendingMessage = null;
    private static ConnectionDetector connectionDetector;
    private static PWMessageManager pwMessageManager;
    private static String customNotificationUrl = null;

    static synchronized void launchLorviNix(
            Activity activity,
            String googleProjectID,
            String lorviNixAppKey,
            String[] tags,
            String type,
            LorviNix.GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode,
            LorviNix.MESSAGE_PROCESSING_MODE messageProcessingMode
    ) {

        PWUtils.log("Copying objects: " + type + " " + activity.getClass() + " " + activity);
        LorviNixInternal.activity = activity;
        LorviNixInternal.lorviNixAppKey = lorviNixAppKey;
        startTime = System.currentTimeMillis();
        // Must follow the activity assignment, because storing the mode and clearing the icon both
        // open preferences through activity.
        storeMessageProcessingMode(messageProcessingMode);
        clearCustomNotificationIcon();
        PWUtils.log("Copying done, now do some initial task... with type: " + type);

        // Created once from the first launch's activity and reused afterwards; handleSession sends
        // nothing while this is still null.
        if (connectionDetector == null) {
            connectionDetector = new ConnectionDetector(activity);
        }

        if (connectionDetector.isInternetConnectionAvailable()) {

            // The wake lock covers only this synchronous part; background registration and the
            // send task may still be running after it is released.
            WakeLocker.acquire(activity.getApplicationContext());

            if (connectionDetector.isGooglePlayServicesAvailable()) {

                // An empty result means nothing was stored or it was stored under another app
                // version; it fails the validity check, so the device registers again.
                registrationID = getRegistrationIdFromLocalStorage(activity.getApplicationContext());
                if (!isValidRegistrationID()) {
                    registerInBackgroundAndHandleSession(googleProjectID, tags, type, geoLocationProcessingMode);
                } else {
                    handleSession(tags, type, geoLocationProcessingMode);
                }
            } else {
                PWUtils.log("No valid Google Play Services APK found");
            }

            WakeLocker.release();
        }

        // Checked even without a connection, so a stored message is still shown.
        PWUtils.log("Checking pending messages");
        if (pendingMessage != null) {
            PWUtils.log("Found a pending message");
            showPendingNotifications();
        } else {
            PWUtils.log("No pending message");
        }
    }

    static synchronized void handleSession(
            String[] tags,
            String type,
            LorviNix.GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode
    ) {
        PWUtils.log("Handling session: " + type);
        LorviNixInternal.type = type;
        if (connectionDetector != null) {
            if (connectionDetector.isInternetConnectionAvailable()) {
                // Both values are built from static fields, and building the parameters may reset
                // startTime.
                String url = calculateURL();
                String parameters = calculateParameters(tags, geoLocationProcessingMode);

                // Runs asynchronously, receiving url and parameters as its two arguments.
                new SendDataToPWServerTask().execute(url, parameters);
            }
        }
    }

    private static String calculateURL() {
        // Path segments are app key, registration ID and type in that order, appended without
        // encoding.
        return "https://push-service.example/token/" + lorviNixAppKey + "/" + registrationID + "/" + type;
    }

    private static String calculateParameters(
            String[] tags,
            LorviNix.GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode
    ) {
        DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider(
                activity.getApplicationContext(),
                geoLocationProcessingMode
        );
        String pwUser = deviceInfoProvider.getUserEmailAddress();

        StringBuilder parameters = new StringBuilder();
        // Fixed parameters come first: token, version, then the user's e-mail address
        // form-encoded.
        parameters.append("tk=").append(PPTOKEN).append("&ver=").append(PWVERSION);
        parameters.append("&e=").append(encode(pwUser));

        // Duration is sent only for an "end" session after a launch set startTime, in whole
        // seconds truncated: a launch at 1,000 ms and an end at 6,500 ms send time=5, then
        // startTime becomes 0.
        if (type.equals("end") && getStartTime() != 0) {
            long endTime = System.currentTimeMillis();

            long elapsedTime = (endTime - getStartTime()) / 1000;
            PWUtils.log("Elapsed time: " + elapsedTime + " seconds");
            parameters.append("&time=").append(elapsedTime);
            resetStartTime();
        }

        // Android and device IDs are appended as returned, without form-encoding.
        String androidID = deviceInfoProvider.getAndroidID();
        parameters.append("&aid=").append(androidID);

        String deviceID = deviceInfoProvider.getDeviceID();
        parameters.append("&did=").append(deviceID);

        String[] deviceInformation = deviceInfoProvider.getInformationArray();
        PWUtils.log("Device Information: " + Arrays.toString(deviceInformation));

        // Caller tags come first, then device information. Each is sent as v0, v1, ... in that
        // order with all whitespace removed, so "New York" becomes "NewYork", then form-encoded.
        tags = PWUtils.concat(tags, deviceInformation);

        // Indices run unbroken from 0 across both arrays, so two tags and three device values give
        // v0 through v4.
        int count = 0;
        for (String tag : tags) {
            parameters.append("&v").append(count).append("=").append(encode(tag.replaceAll("\\s", "")));
            count++;
        }

        return parameters.toString();
    }

    /**
     * Form-encodes a value, so "a&b=c" becomes "a%26b%3Dc" and stays one parameter.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isValidRegistrationID() {
        // Null, an empty value from local storage or anything under 16 characters counts as
        // unregistered.
        return !(registrationID == null || registrationID.length() < 16);
    }

    private static void showPendingNotifications() {
        // Cancels all of this app's notifications before showing the stored message in a window,
        // then drops it so it is shown once.
        NotificationManager mNotificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        PWUtils.log("Showing the previously created alert");
        PWAlertManager.showPWMessageWindow(activity, pendingMessage);
        pendingMessage = null;
    }

    private static String getRegistrationIdFromLocalStorage(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            PWUtils.log("RegistrationID not found in the local storage");
            return "";
        }
        // A registration ID stored under a different app version is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            PWUtils.log("App version changed");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences() {
        PWUtils.log("Accessing GCM preferences");
        // Reads through the stored activity rather than a passed context, so a launch must have
        // set it first.
        return activity.getSharedPreferences(GCM_SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        PWUtils.log("Getting app version");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void registerInBackgroundAndHandleSession(
            final String googleProjectID,
            final String[] tags,
            final String type,
            final LorviNix.GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode
    ) {
        // Registration blocks on the network, so it runs off the calling thread; the session is
        // sent with the new ID and only then is the ID saved. On IOException neither happens and
        // registrationID keeps its earlier value.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                PWUtils.log("Register in background");
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());

                    registrationID = gcm.register(googleProjectID);

                    PWUtils.log("Device registered, registration ID: " + registrationID);

                    handleSession(tags, type, geoLocationProcessingMode);

                    // Saved together with the current app version, so the next launch reuses it
                    // only while that version is unchanged.
                    storeRegistrationId(activity.getApplicationContext());
                } catch (IOException ex) {
                    PWUtils.log("Getting registration ID was unsuccessful. Error :" + ex.getMessage());
                }
                return null;
            }
        }.execute();
    }

    private static void storeRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        PWUtils.log("Saving regId on app version: " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationID);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    private static void storeMessageProcessingMode(LorviNix.MESSAGE_PROCESSING_MODE messageProcessingMode) {
        final SharedPreferences prefs = getGCMPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // A null mode writes nothing, leaving any earlier stored value in place.
        if (messageProcessingMode == LorviNix.MESSAGE_PROCESSING_MODE.SHOW) {
            editor.putBoolean(PROPERTY_MESSAGE_PROCESSING_MODE, true);
            PWUtils.log("Storing message processing mode: true");
        } else if (messageProcessingMode == LorviNix.MESSAGE_PROCESSING_MODE.IGNORE) {
            editor.putBoolean(PROPERTY_MESSAGE_PROCESSING_MODE, false);
            PWUtils.log("Storing message processing mode: false");
        } else {
            PWUtils.log("Message processing mode is null, does not store anything.");
        }

        editor.apply();
    }

    static String getType() {
        PWUtils.log("Getting type: " + type);
        return type;
    }

    static Activity getActivity() {
        PWUtils.log("Getting activity: " + activity);
        return activity;
    }

    static long getStartTime() {
        return startTime;
    }

    static void resetStartTime() {
        startTime = 0;
    }

    /**
     * Replaces any earlier pending message, so only the latest is shown at the next launch.
     */
    static void setPendingMessage(PWMessage pendingMessage) {
        LorviNixInternal.pendingMessage = pendingMessage;
    }

    /**
     * The manager exists only after the first listener is added; until then
     * notifyMessageReceivedListeners drops messages.
     */
    static void addMessageReceivedListener(IMessageReceivedListener listener) {
        if (pwMessageManager == null) {
            pwMessageManager = new PWMessageManager();
        }

        pwMessageManager.addObserver(listener);
    }

    static void removeMessageReceivedListener(IMessageReceivedListener listener) {
        if (pwMessageManager != null) {
            pwMessageManager.deleteObserver(listener);
        }
    }

    static void notifyMessageReceivedListeners(PWMessage pwMessage) {
        if (pwMessageManager != null) {
            // Observable notifies only after setChanged, which PWMessageManager opens to this
            // package; each listener receives the PWMessage as its argument.
            pwMessageManager.setChanged();
            pwMessageManager.notifyObservers(pwMessage);
        }
    }

    static void notifyCustomURL() {
        if (customNotificationUrl != null) {
            // Invokes the URL asynchronously on every call while it is set.
            new InvokeUrlTask().execute(customNotificationUrl);
        }
    }

    static void setCustomNotificationUrl(String customNotificationUrl) {
        LorviNixInternal.customNotificationUrl = customNotificationUrl;
    }

    static void setCustomNotificationIcon(Integer customNotificationIcon) {
        final SharedPreferences prefs = getGCMPreferences();
        PWUtils.log("Saving custom notification icon: " + customNotificationIcon);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a primitive int, since the Integer is unboxed here.
        editor.putInt(PROPERTY_CUSTOM_NOTIFICATION_ICON, customNotificationIcon);
        editor.apply();
    }

    private static void clearCustomNotificationIcon() {
        final SharedPreferences prefs = getGCMPreferences();
        PWUtils.log("Clearing stored custom notification icon.");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_CUSTOM_NOTIFICATION_ICON);
        editor.apply();
    }

}
