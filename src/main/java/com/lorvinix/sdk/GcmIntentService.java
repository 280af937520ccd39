/*
 * Handles incoming Cloud Messaging intents on a worker thread and turns a received data message
 * into either a system notification or an in-app SDK dialog. onHandleIntent sorts the intent by
 * message type, wraps its extras in a PWMessage and informs listeners. It then reads the
 * processing mode from the SDK's shared preferences to decide whether sendNotification runs.
 * sendNotification chooses the display path from LorviNixInternal.getType(): a status bar
 * notification when it is null or "end", otherwise a dialog on the activity held by
 * LorviNixInternal, or a stored pending message when that activity cannot show one. The
 * notification icon and sound come from preferences and app resources.
 */
package com.lorvinix.sdk;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Creates an {@code IntentService}.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PWUtils.log("Handle intent is in progress");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents without extras skip all processing, but they still reach completeWakefulIntent
        // at the end.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                PWUtils.log("Something went wrong with handling the message");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                PWUtils.log("Message deleted.");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                PWUtils.log("Message arrived.");

                // The custom URL callback and the received-message listeners run before the mode
                // check, so they fire in SHOW and IGNORE modes and when no mode is stored.
                LorviNixInternal.notifyCustomURL();
                PWMessage pwMessage = new PWMessage(intent.getExtras());

                LorviNixInternal.notifyMessageReceivedListeners(pwMessage);

                // Only SHOW with a non-null message body leads to sendNotification; IGNORE and an
                // unset (null) mode just log.
                LorviNix.MESSAGE_PROCESSING_MODE messageProcessingMode = getMessageProcessingMode();
                if (messageProcessingMode == LorviNix.MESSAGE_PROCESSING_MODE.SHOW) {
                    PWUtils.log("LorviNix SDK message processing mode: SHOW");
                    if (pwMessage.getMessage() != null) {
                        PWUtils.log("Trying to send notification");
                        sendNotification(pwMessage);
                    }
                } else if (messageProcessingMode == LorviNix.MESSAGE_PROCESSING_MODE.IGNORE) {
                    PWUtils.log("LorviNix SDK message processing mode: IGNORE");
                } else {
                    PWUtils.log("LorviNix SDK message processing mode: null");
                }
            }
        }
        // Reached on every path through the method, including empty extras and non-message types.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /*
    * Builds the notification from the data sent by the server environment
    */
    private void sendNotification(PWMessage pwMessage) {

        PWUtils.log("Notification received.");
        PWUtils.log("Processing notification data.");

        // Lights and vibration are the starting defaults; sound is added below only when the
        // message names one.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(pwMessage.getMessageTitle())
                        .setSmallIcon(getNotificationIcon())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(pwMessage.getMessage()))
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setContentText(pwMessage.getMessage());

        // Use a custom sound if the message names one that exists as a raw resource
        if (pwMessage.getSound() != null) {
            Uri soundUri = getSoundUri(pwMessage.getSound());
            // A sound name with no matching raw resource falls back to the default sound;
            // setDefaults replaces the earlier flags, so lights and vibration are listed again. A
            // message with no sound name gets no sound at all.
            if (soundUri == null) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS);
                PWUtils.log("Sound set to default");
            } else {
                mBuilder.setSound(soundUri);
                PWUtils.log("Sound set to " + soundUri);
            }
        }

        // Opens the launch activity of the app when the notification is tapped
        String packageName = getApplicationContext().getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is updated each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        PWUtils.log("Message built");
        PWUtils.log("Last status: " + LorviNixInternal.getType());

        // A null or "end" type sends the message to the status bar and keeps it as the pending
        // message; any other type shows it inside the app.
        if (LorviNixInternal.getType() == null || LorviNixInternal.getType().equals("end")) {
            // sends a notification that is shown by the operating system
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The millisecond clock cast to int serves as the ID, so a new notification usually
            // gets a fresh ID rather than replacing an earlier one.
            final int NOTIFICATION_ID = (int) System.currentTimeMillis();
            mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
            LorviNixInternal.setPendingMessage(pwMessage);
        } else {

            Activity activity = LorviNixInternal.getActivity();

            // Replace the dialog that is already showing
            if (PWAlertManager.isPWDialogShowing()) {

                // The open SDK dialog is dismissed first, so the new message takes its place
                // instead of stacking on top of it.
                PWUtils.log("Message was showing before");
                PWAlertManager.dismissPWDialog();
                PWAlertManager.showPWMessageWindow(activity, pwMessage);

            } else {

                // Without a live, non-finishing activity, the message is parked as pending instead
                // of shown.
                if (activity != null && !activity.isFinishing()) {

                    PWUtils.log("Showing the newly created alert");
                    PWAlertManager.showPWMessageWindow(activity, pwMessage);

                } else {
                    LorviNixInternal.setPendingMessage(pwMessage);
                }
            }
        }
    }

    /**
     * Returns the custom notification icon stored in the SDK preferences; if there is none, it tries to
     * identify the application icon, but if it is unsuccessful, it returns 0, the standard value.
     *
     * @return The resource ID of the custom notification icon or the
     * application icon or 0 in case of any error occurs during the procedure.
     */
    private int getNotificationIcon() {
        SharedPreferences prefs = getApplicationContext().
                getSharedPreferences(LorviNixInternal.GCM_SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

        // A stored custom icon resource ID takes priority over the application icon.
        if (prefs.contains(LorviNixInternal.PROPERTY_CUSTOM_NOTIFICATION_ICON)) {
            PWUtils.log("Using custom notification icon");
            return prefs.getInt(LorviNixInternal.PROPERTY_CUSTOM_NOTIFICATION_ICON, 0);
        } else {
            PWUtils.log("Custom notification icon not found, using the application icon");
            try {
                String packageName = getApplicationContext().getPackageName();
                ApplicationInfo applicationInfo =
                        getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                PWUtils.log("Application icon is unreachable");
            }
        }
        // Reached only when the application info lookup fails; 0 is the fallback icon value.
        return 0;
    }

    private Uri getSoundUri(String sound) {
        int soundResourceID = getResources()
                .getIdentifier(sound, "raw", getPackageName());

        if (soundResourceID != 0) {
            return Uri.parse("android.resource://"
                    + getApplicationContext().getPackageName()
                    + "/" + soundResourceID);
        } else {
            return null;
        }
    }

    /**
     * Maps the stored boolean to three states: an absent key gives null, true gives SHOW and false
     * gives IGNORE.
     */
    private LorviNix.MESSAGE_PROCESSING_MODE getMessageProcessingMode() {
        SharedPreferences prefs = getApplicationContext().
                getSharedPreferences(LorviNixInternal.GCM_SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);

        if (!prefs.contains(LorviNixInternal.PROPERTY_MESSAGE_PROCESSING_MODE)) {
            return null;
        }

        boolean messageProcessingMode = prefs.getBoolean(LorviNixInternal.PROPERTY_MESSAGE_PROCESSING_MODE, false);

        return (messageProcessingMode) ?
                LorviNix.MESSAGE_PROCESSING_MODE.SHOW : LorviNix.MESSAGE_PROCESSING_MODE.IGNORE;
    }
}
