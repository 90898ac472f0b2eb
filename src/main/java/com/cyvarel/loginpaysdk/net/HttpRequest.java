/*
 * Sends one URL-encoded form by POST and returns the UTF-8 body as a string. doInBackground builds
 * the form, sends it and reads the answer, storing any IOException as a PicoException in error.
 * onPostExecute then picks onException or onComplete from that field. Each post call makes a new
 * task, since an AsyncTask runs only once.
 */
package com.cyvarel.loginpaysdk.net;

import android.os.AsyncTask;

import com.cyvarel.loginpaysdk.exception.PicoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A form POST off the main thread; the answer or the failure reaches the listener on the main
 * thread.
 */
public class HttpRequest extends AsyncTask<Void, Void, String> {

    /**
     * Applies to connecting and to each read alike.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final Map<String, Object> params;
    private final RequestListener listener;
    private PicoException error;

    private HttpRequest(String url, Map<String, Object> params, RequestListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    /**
     * AsyncTask expects execute to be called on the main thread.
     */
    public static void post(String url, Map<String, Object> params, RequestListener listener) {
        new HttpRequest(url, params, listener).execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are dropped with their key: {a=1, b=null, c=x y} gives a=1&c=x+y.
                // Order follows the map, so a LinkedHashMap keeps the caller's order.
                if (entry.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue().toString(), "utf-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes a failure such as IOException: HTTP 500.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                return answer.toString("UTF-8");
            }
        }
        catch (IOException e) {
            // MalformedURLException is an IOException too, so an empty or bad url ends here and
            // reaches onException.
            error = new PicoException(url + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // error is set only when the background step failed; then response is null and onComplete
        // is not called.
        if (error != null) {
            listener.onException(error);
        }
        else {
            listener.onComplete(response);
        }
    }
}
