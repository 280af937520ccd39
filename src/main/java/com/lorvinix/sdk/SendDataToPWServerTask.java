/*
 * Posts params[1] as a form body to the URL in params[0] on a background thread, then reads the
 * status and body and logs them. InvokeUrlTask also reuses readAnswer for its GET.
 */
package com.lorvinix.sdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a session report to the push service. Executed with the URL and the form-encoded
 * parameters; the answer is only logged, and a failure is logged, not thrown.
 */
class SendDataToPWServerTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        PWUtils.log("Sending data to " + params[0] + ": " + params[1]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, which otherwise refuses a stream for
            // writing the body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(params[1].getBytes(StandardCharsets.UTF_8));
            // The body stream is closed before getResponseCode, which is the call that completes
            // and sends the request.
            outputStream.close();
            PWUtils.log("Server answered: " + connection.getResponseCode() + " " + readAnswer(connection));
            connection.disconnect();
        } catch (Exception e) {
            PWUtils.log("Sending data to the server failed.");
            PWUtils.log(e);
        }
        return null;
    }

    /**
     * The body of the answer, or of the error answer when the status is not a success.
     */
    static String readAnswer(HttpURLConnection connection) throws IOException {
        StringBuilder answer = new StringBuilder();
        // Statuses of 400 and above read the error stream, since getInputStream throws for them; a
        // 404 still yields its body text.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(),
                StandardCharsets.UTF_8));
        // Lines are appended with no separator, so an answer of "ok\ndone" is logged as "okdone".
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            answer.append(line);
        }
        reader.close();
        return answer.toString();
    }
}
