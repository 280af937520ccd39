/*
 * Public static API of the SDK: each launch and session overload fills in defaults (geolocation
 * OFF, messages SHOW) and checks the type against start, read and end before passing everything to
 * LorviNixInternal, which holds the shared state. Listener and notification-setting calls pass
 * straight through without any check.
 */
package com.lorvinix.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

/**
 * Static entry points. Every call checks the type first, then delegates to LorviNixInternal.
 */
public final class LorviNix {

    /**
     * Chosen per launch or session and handed on to DeviceInfoProvider when the request parameters
     * are built.
     */
    public enum GEOLOCATION_PROCESSING_MODE {
        ON,
        OFF
    }

    /**
     * Stored as a boolean in preferences at launch: SHOW as true, IGNORE as false.
     */
    public enum MESSAGE_PROCESSING_MODE {
        SHOW,
        IGNORE
    }

    private LorviNix() {
    }

    /**
     * Shortest launch form; it chains to the six-argument overload with geolocation OFF, which in
     * turn fills in SHOW for message processing.
     */
    public static synchronized void launchLorviNix(
            Activity mainActivity,
            String googleProjectID,
            String lorviNixAppKey,
            String[] tags,
            String type
    ) {
        validateType(type);
        launchLorviNix(mainActivity, googleProjectID, lorviNixAppKey, tags, type, GEOLOCATION_PROCESSING_MODE.OFF);
    }

    public static synchronized void launchLorviNix(
            Activity mainActivity,
            String googleProjectID,
            String lorviNixAppKey,
            String[] tags,
            String type,
            GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode
    ) {
        validateType(type);
        LorviNixInternal.launchLorviNix(
                mainActivity,
                googleProjectID,
                lorviNixAppKey,
                tags,
                type,
                geoLocationProcessingMode,
                MESSAGE_PROCESSING_MODE.SHOW
        );
    }

    public static synchronized void launchLorviNix(
            Activity mainActivity,
            String googleProjectID,
            String lorviNixAppKey,
            String[] tags,
            String type,
            GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode,
            MESSAGE_PROCESSING_MODE messageProcessingMode
    ) {
        validateType(type);
        LorviNixInternal.launchLorviNix(
                mainActivity,
                googleProjectID,
                lorviNixAppKey,
                tags,
                type,
                geoLocationProcessingMode,
                messageProcessingMode
        );
    }

    /**
     * Reports a session event without relaunching, with geolocation OFF by default; the type ends
     * up in the request URL, and "end" also adds the seconds elapsed since launch.
     */
    public static void handleSession(String[] tags, String type) {
        validateType(type);
        handleSession(tags, type, GEOLOCATION_PROCESSING_MODE.OFF);
    }

    public static void handleSession(
            String[] tags,
            String type,
            GEOLOCATION_PROCESSING_MODE geoLocationProcessingMode
    ) {
        validateType(type);
        LorviNixInternal.handleSession(tags, type, geoLocationProcessingMode);
    }

    /**
     * Listeners join an observer set that LorviNixInternal creates on first use, and each one
     * receives the PWMessage passed to notifyMessageReceivedListeners.
     */
    public static void registerMessageReceivedListener(IMessageReceivedListener listener) {
        LorviNixInternal.addMessageReceivedListener(listener);
    }

    public static void deregisterMessageReceivedListener(IMessageReceivedListener listener) {
        LorviNixInternal.removeMessageReceivedListener(listener);
    }

    /**
     * Stored in preferences, which every launchLorviNix call clears, so set it after launching.
     */
    public static void setCustomNotificationIcon(Integer customNotificationIcon) {
        LorviNixInternal.setCustomNotificationIcon(customNotificationIcon);
    }

    /**
     * Held only in memory rather than preferences, so a launch does not clear it; while set,
     * notifyCustomURL invokes it.
     */
    public static void setCustomNotificationUrl(String customNotificationUrl) {
        LorviNixInternal.setCustomNotificationUrl(customNotificationUrl);
    }

    /**
     * Exact, case-sensitive match, so "Start" or null fail; a failing type is logged and thrown as
     * IllegalArgumentException before any state changes.
     */
    private static void validateType(String type) {
        List<String> validTypes = Arrays.asList("start", "read", "end");
        if (!validTypes.contains(type)) {
            String errorMessage = "Type \"" + type
                    + "\" is not valid! The valid types are one of the following: " + validTypes + ".";
            PWUtils.log(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

}
