/*
 * Checks how a received push message is routed. It goes to registered listeners and the custom
 * URL, then becomes a dialog with a read report while the app is in use, a notification when no
 * session runs, or nothing in ignore mode. Each test starts from Host.freshStart, launches the
 * example activity where needed and delivers payloads through Host.push. It then reads the
 * recorded requests, notifications, dialogs and windows.
 */
package com.lorvinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * Only the path /custom is checked, so PushService records this request just like the session
     * reports.
     */
    private static final String CUSTOM_URL = "https://push-service.example/custom";

    private PushService pushService;
    private Application application;
    private ShadowNotificationManager notifications;
    /**
     * Filled in delivery order by listener, which each test registers itself.
     */
    private final List<PWMessage> received = new ArrayList<>();
    private final IMessageReceivedListener listener = new IMessageReceivedListener() {
        @Override
        public void messageReceived(PWMessage pwMessage) {
            received.add(pwMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        pushService = Host.freshStart();
        application = RuntimeEnvironment.getApplication();
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
    }

    /**
     * Launches the example host and takes its "start" report.
     */
    private ActivityController<ExampleHostActivity> launch() throws Exception {
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // Taking the start report here leaves only message-caused requests for the test's own
        // takeRequest calls.
        assertTrue(pushService.takeRequest().path.endsWith("/start"));
        return host;
    }

    @Test
    public void messageReachesRegisteredListenersAndRequestsTheCustomUrl() throws Exception {
        launch();
        List<PWMessage> deregistered = new ArrayList<>();
        IMessageReceivedListener leaving = new IMessageReceivedListener() {
            @Override
            public void messageReceived(PWMessage pwMessage) {
                deregistered.add(pwMessage);
            }
        };
        LorviNix.registerMessageReceivedListener(listener);
        LorviNix.registerMessageReceivedListener(leaving);
        // A listener deregistered before the push must receive nothing, as checked below.
        LorviNix.deregisterMessageReceivedListener(leaving);
        LorviNix.setCustomNotificationUrl(CUSTOM_URL);

        // Keys map to fields: alert, mt, t, u, p, s and V0 to V4. The lowercase v0 is not read, so
        // value0 stays "a".
        Host.push(Host.payload("alert", "Hello", "mt", "Title", "t", "Go", "u", "https://example.com/page",
                "p", "rich", "s", "chime", "V0", "a", "V1", "b", "V2", "c", "V3", "d", "V4", "e", "v0", "skipped"));
        assertEquals(1, received.size());
        PWMessage message = received.get(0);
        assertEquals("Hello|Title|Go|https://example.com/page|rich|chime|a|b|c|d|e",
                String.join("|", message.getMessage(), message.getMessageTitle(), message.getButtonTitle(),
                        message.getUrlText(), message.getRichPush(), message.getSound(), message.getValue0(),
                        message.getValue1(), message.getValue2(), message.getValue3(), message.getValue4()));
        assertTrue(deregistered.isEmpty());
        // The custom URL GET comes before the read report, so request order is part of the check.
        PushService.Request custom = pushService.takeRequest();
        assertEquals("GET /custom", custom.method + " " + custom.path);
        assertTrue(pushService.takeRequest().path.endsWith("/read"));

        Host.push(Host.payload("alert", "Plain"));
        // Without mt and t, the title and button fall back to Message and OK.
        assertEquals("Message OK", received.get(1).getMessageTitle() + " " + received.get(1).getButtonTitle());
        assertEquals("/custom", pushService.takeRequest().path);
        assertTrue(pushService.takeRequest().path.endsWith("/read"));
        // Each shown message gives exactly two requests and no more.
        assertNull(pushService.takeRequestIfAny());
    }

    @Test
    public void deletedMessagesAndSendErrorsAreOnlyLogged() throws Exception {
        launch();
        LorviNix.registerMessageReceivedListener(listener);
        LorviNix.setCustomNotificationUrl(CUSTOM_URL);
        // A message_type of deleted_messages or send_error stops handling before listeners,
        // dialogs, the custom URL and the read report.
        Host.push(Host.payload("message_type", "deleted_messages", "alert", "Gone"));
        Host.push(Host.payload("message_type", "send_error", "alert", "Failed"));
        assertTrue(received.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(pushService.takeRequestIfAny());
    }

    @Test
    public void afterTheSessionEndsAMessageIsNotifiedThenShownOnTheNextLaunch() throws Exception {
        // Pausing and stopping runs onStop, so the session has ended before the push arrives.
        launch().pause().stop();
        assertTrue(pushService.takeRequest().path.endsWith("/end"));
        LorviNix.setCustomNotificationIcon(android.R.drawable.star_on);

        // A sound name with no raw resource falls back to the default sound flag.
        Host.push(Host.payload("alert", "While away", "mt", "News", "s", "no_such_sound"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("While away", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        // Tapping the notification opens the launcher activity registered by Host.freshStart.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ExampleHostActivity.class.getName(), tap.getComponent().getClassName());

        // The relaunch clears the notification, shows the held message as a dialog and sends read
        // after start.
        launch();
        assertEquals(0, notifications.size());
        assertEquals("While away", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(pushService.takeRequest().path.endsWith("/read"));
    }

    @Test
    public void beforeAnySessionAnAlertIsNotifiedWithTheAppIconAndItsRawSound() throws Exception {
        launch();
        // Resetting the statics after the launch leaves no session, as if the app had never
        // started.
        Host.freshStart();
        // The app icon is set so the notification can be seen to use it when no custom icon is
        // set.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;

        // A payload without alert is dropped and notifies nothing.
        Host.push(Host.payload("mt", "No text"));
        assertEquals(0, notifications.size());

        Host.push(Host.payload("alert", "First", "s", "chime"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
        int chime = application.getResources().getIdentifier("chime", "raw", application.getPackageName());
        assertNotEquals(0, chime);
        // A raw sound resolves to an android.resource URI built from the package and the resource
        // id.
        assertEquals(Uri.parse("android.resource://com.lorvinix.sdk/" + chime), notification.sound);
        assertNull(ShadowDialog.getLatestDialog());
        // Before any session there is no dialog and no read report.
        assertNull(pushService.takeRequestIfAny());
    }

    @Test
    public void inUseAPlainAlertIsReplacedByTheNextAndARedirectOpensTheBrowser() throws Exception {
        ExampleHostActivity activity = launch().get();

        Host.push(Host.payload("alert", "First", "mt", "One", "t", "Fine"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("One", shadowOf(first).getTitle().toString());
        assertEquals("Fine", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(pushService.takeRequest().path.endsWith("/read"));

        Host.push(Host.payload("alert", "Second", "u", "https://example.com/offer"));
        AlertDialog redirect = ShadowAlertDialog.getLatestAlertDialog();
        // The new dialog dismisses the first one instead of stacking on it.
        assertFalse(first.isShowing());
        assertEquals("Second", shadowOf(redirect).getMessage().toString());
        assertTrue(pushService.takeRequest().path.endsWith("/read"));
        // Clicking the positive button of a message with u starts an ACTION_VIEW for that URL from
        // the host activity.
        redirect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), browser.getData());
        // While the app is in use, nothing goes to the notification bar.
        assertEquals(0, notifications.size());
    }

    @Test
    public void inUseARichPushLoadsItsPageAndCloses() throws Exception {
        launch();
        // p together with u asks for a rich push, shown as a layout holding a WebView instead of a
        // dialog.
        Host.push(Host.payload("alert", "Rich", "u", "https://example.com/rich", "p", "1"));
        assertTrue(pushService.takeRequest().path.endsWith("/read"));

        // The popup's layout holds the WebView at index 0 and the Close button at index 1.
        ViewGroup popup = richPushPopup();
        WebView webView = (WebView) popup.getChildAt(0);
        assertEquals("https://example.com/rich", shadowOf(webView).getLastLoadedUrl());
        Button close = (Button) popup.getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click and an idle, no window holds a WebView any more.
        assertNull(richPushPopup());
    }

    @Test
    public void whileTheActivityFinishesTheMessageWaitsForTheNextLaunch() throws Exception {
        // A finishing activity gets no dialog, so the message is kept for the next launch instead.
        launch().get().finish();
        Host.push(Host.payload("alert", "Later"));
        assertNull(ShadowDialog.getLatestDialog());

        launch();
        assertEquals("Later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(pushService.takeRequest().path.endsWith("/read"));
    }

    @Test
    public void ignoreModeDeliversToListenersAndTheUrlButShowsNothing() throws Exception {
        ExampleHostActivity activity = launch().get();
        // Launching again on the same activity in IGNORE mode switches message handling and sends
        // a second start report.
        LorviNix.launchLorviNix(activity, ExampleHostActivity.GOOGLE_PROJECT_ID, ExampleHostActivity.APP_KEY,
                ExampleHostActivity.TAGS, "start", LorviNix.GEOLOCATION_PROCESSING_MODE.OFF,
                LorviNix.MESSAGE_PROCESSING_MODE.IGNORE);
        assertTrue(pushService.takeRequest().path.endsWith("/start"));
        LorviNix.registerMessageReceivedListener(listener);
        LorviNix.setCustomNotificationUrl(CUSTOM_URL);

        Host.push(Host.payload("alert", "Quiet", "u", "https://example.com/quiet"));
        assertEquals("Quiet", received.get(0).getMessage());
        assertEquals("/custom", pushService.takeRequest().path);
        // In IGNORE mode no read report follows the custom URL request.
        assertNull(pushService.takeRequestIfAny());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, notifications.size());
    }

    /**
     * The rich push popup's layout among the windows on screen, or null when none shows.
     */
    private static ViewGroup richPushPopup() {
        // Every root view known to WindowManagerGlobal is searched, and the first one containing a
        // WebView wins.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ViewGroup layout = webViewParent(windows.getRootView(name));
            if (layout != null) {
                return layout;
            }
        }
        return null;
    }

    private static ViewGroup webViewParent(View view) {
        if (view instanceof WebView) {
            return (ViewGroup) view.getParent();
        }
        // The loop only runs for view groups, so a leaf that is not a WebView gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = webViewParent(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
