/*
 * Ties the SDK to an activity's lifecycle as the tests drive it: creation launches with "start",
 * stopping reports "end", and destruction drops the listener.
 */
package com.lorvinix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The README's example: an app's main activity that starts a session when it is created, listens
 * for push messages and ends the session when it stops.
 */
public class ExampleHostActivity extends Activity {

    static final String GOOGLE_PROJECT_ID = "123456789012";
    static final String APP_KEY = "EXAMPLE-APP-KEY";
    /**
     * Each tag is sent in order as v0, v1; the session tests expect them with spaces dropped, as
     * premiumuser and level3.
     */
    static final String[] TAGS = {"premium user", "level 3"};

    /**
     * Kept in a field so that the same instance can be deregistered in onDestroy.
     */
    private final IMessageReceivedListener listener = new IMessageReceivedListener() {
        @Override
        public void messageReceived(PWMessage pwMessage) {
            Log.i("ExampleHost", "Push message: " + pwMessage.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LorviNix.launchLorviNix(this, GOOGLE_PROJECT_ID, APP_KEY, TAGS, "start");
        LorviNix.registerMessageReceivedListener(listener);
    }

    @Override
    protected void onStop() {
        LorviNix.handleSession(TAGS, "end");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LorviNix.deregisterMessageReceivedListener(listener);
        super.onDestroy();
    }
}
