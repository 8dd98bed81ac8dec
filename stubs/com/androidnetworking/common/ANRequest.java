/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: one GET
 * request, sent on a worker thread; the JSON object it answers, or an ANError, reaches the listener
 * on the main thread.
 */
package com.androidnetworking.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ANRequest {
    private final String url;

    private ANRequest(String url) {
        this.url = url;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        new Thread("ANRequest " + url) {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final JSONObject response = new JSONObject(fetch());
                    answer = () -> listener.onResponse(response);
                } catch (IOException e) {
                    answer = () -> listener.onError(new ANError(ANError.CONNECTION_ERROR, e));
                } catch (JSONException e) {
                    answer = () -> listener.onError(new ANError(ANError.PARSE_ERROR, e));
                }
                new Handler(Looper.getMainLooper()).post(answer);
            }
        }.start();
    }

    private String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-2xx reply is reported here as connectionError through an IOException. The
            // library instead reports it as responseFromServerError, carrying the status code and
            // body.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) body.write(chunk, 0, n);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class GetRequestBuilder {
        private final Uri.Builder uri;

        public GetRequestBuilder(String url) {
            uri = Uri.parse(url).buildUpon();
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            uri.appendQueryParameter(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(uri.build().toString());
        }
    }
}
