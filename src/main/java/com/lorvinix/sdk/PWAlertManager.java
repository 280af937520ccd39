package com.lorvinix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PWAlertManager {

    /**
     * Saved reference of the alert dialog for future dismiss.
     */
    static AlertDialog pwDialog;

    /**
     * Generate different types of alert dialogs and popups based on the values of the request from the server
     * environment. Three types of message boxes can be constructed with the SDK:
     * <ul>
     * <li>Simple alert box with a button</li>
     * <li>Dialog or alert box with two buttons for redirection</li>
     * <li>Popup window that is a full HTML content of a URL</li>
     * </ul>
     *
     * @param activity The currently active activity of the application
     * @param pwMessage The PWMessage object which contains the notification to be shown
     */

    static void showPWMessageWindow(Activity activity, PWMessage pwMessage) {

        String url = pwMessage.getUrlText();
        // With no URL a plain alert is shown. With a URL, a rich push popup is shown when rich
        // push data is present, otherwise a redirect dialog.
        if (url == null) {
            showPWAlert(activity, pwMessage);
        } else {
            if (pwMessage.getRichPush() != null) {
                showPWRichPush(activity, pwMessage);
            } else {
                showPWURLRedirect(activity, pwMessage);
            }
        }
        // The dialogs are only posted to the UI thread, so the "read" session is reported before
        // the message is actually on screen.
        LorviNixInternal.handleSession(null, "read", LorviNix.GEOLOCATION_PROCESSING_MODE.OFF);
    }

    private static void showPWAlert(final Activity activity, final PWMessage pwMessage) {
        PWUtils.log("Creating LorviNix Alert Window");
        // Dialogs must be built and shown on the UI thread, whatever thread called this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(pwMessage.getMessageTitle());
                alertDialogBuilder
                        .setMessage(pwMessage.getMessage())
                        .setCancelable(false)
                        .setPositiveButton(pwMessage.getButtonTitle(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        }
                );
                // The previous SDK dialog is dismissed here on the UI thread, just before the new
                // one replaces the reference.
                PWAlertManager.dismissPWDialog();
                pwDialog = alertDialogBuilder.create();
                pwDialog.show();
            }
        });
    }

    private static void showPWURLRedirect(final Activity activity, final PWMessage pwMessage) {
        PWUtils.log("Creating LorviNix URL Redirect Window");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(pwMessage.getMessageTitle());
                alertDialogBuilder
                        .setMessage(pwMessage.getMessage())
                        .setCancelable(true)
                        .setPositiveButton(pwMessage.getButtonTitle(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent browserIntent
                                                = new Intent(Intent.ACTION_VIEW, Uri.parse(pwMessage.getUrlText()));
                                        activity.startActivity(browserIntent);
                                    }
                                }
                        )
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                    }
                                }
                        );
                PWAlertManager.dismissPWDialog();
                pwDialog = alertDialogBuilder.create();
                pwDialog.show();
            }
        });

    }

    private static void showPWRichPush(final Activity activity, final PWMessage pwMessage) {
        PWUtils.log("Creating LorviNix RichPush Window");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RichPushPopup popup = new RichPushPopup(activity, pwMessage.getUrlText());
                popup.show();
            }
        });
    }

    /**
     * Determines if the SDK has a currently active alert dialog.
     *
     * @return True if one of the SDK's alert dialogs is currently shown.
     */
    static boolean isPWDialogShowing() {
        if (pwDialog != null && pwDialog.isShowing()) {
            return true;
        }
        return false;
    }

    static void dismissPWDialog() {
        if (pwDialog != null) {
            pwDialog.dismiss();
            // The reference is cleared so isPWDialogShowing reports false until a new dialog is
            // stored.
            pwDialog = null;
        }
    }
}
