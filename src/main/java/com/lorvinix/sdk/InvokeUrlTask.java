/*
 * Fetches the single URL passed as params[0] with a plain GET on a background thread. It logs the
 * status and the body through the readAnswer helper it shares with SendDataToPWServerTask.
 */
package com.lorvinix.sdk;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests the custom notification URL once for a received message and logs the answer.
 */
class InvokeUrlTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        PWUtils.log("Invoking custom URL: " + params[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // getResponseCode is what actually sends the request; openConnection alone does not
            // connect.
            PWUtils.log("Custom URL answered: " + connection.getResponseCode() + " "
                    + SendDataToPWServerTask.readAnswer(connection));
            connection.disconnect();
        } catch (Exception e) {
            PWUtils.log("Invoking the custom URL failed.");
            PWUtils.log(e);
        }
        return null;
    }
}
