package com.lorvinix.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Collects utility methods regarding mobile connection to the Internet and Google Play functionalities.
 */
class ConnectionDetector {

    /**
     * Activity which called the SDK
     */
    private Activity activity;
    /**
     * Application context of the caller activity
     */
    private Context context;

    /**
     * Creates a ConnectionDetector with the active activity
     *
     * @param activity the activity which have called the SDK
     */
    ConnectionDetector(Activity activity) {
        this.activity = activity;
        // System services are looked up through the application context; the activity itself is
        // kept only as the owner of the Play Services error dialog.
        context = activity.getApplicationContext();
    }

    /**
     * Check internet connectivity
     *
     * @return boolean true if internet connection is available on the device
     */
    boolean isInternetConnectionAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when the device has no active network, e.g. in airplane mode, which counts as not
        // connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            PWUtils.log("Internet connection is available on the mobile device");
            return true;
        } else {
            PWUtils.log("The mobile device is not connected to the internet");
            return false;
        }
    }

    /**
     * Check whether the current API version of Google Play Services Client Library is compatible with the minimum
     * version it requires, using isGooglePlayServicesAvailable(android.content.Context).
     *
     * @return true if Google Play Services are available and the version of Google Play Services is up to date on
     * this device.
     */
    boolean isGooglePlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false, even when the user is shown a dialog to
        // resolve it. The caller has to check again after the user acts.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
                // Only recoverable errors, such as an outdated or disabled Play Services app, get
                // a dialog. Other errors are only logged.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                PWUtils.log("This mobile device is not supported for Google Play Service");
            }
            return false;
        } else {
            PWUtils.log("Google Play services are available on the mobile deivce");
            return true;
        }
    }
}
