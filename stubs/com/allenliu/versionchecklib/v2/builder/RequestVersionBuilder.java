/* Stand-in for the update checker's request (see AllenVersionChecker). */
package com.allenliu.versionchecklib.v2.builder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RequestVersionBuilder {
    private String requestUrl;
    private RequestVersionListener listener;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public RequestVersionBuilder request(RequestVersionListener listener) {
        this.listener = listener;
        return this;
    }

    /** GETs the URL off the main thread; the listener hears the body or the error on the main thread. */
    public void executeMission(Context context) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        final String result = new String(body.toByteArray(), StandardCharsets.UTF_8);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The UIData the listener returns is dropped here; in the library
                                // a non-null one opens its update dialog and null means no update.
                                listener.onRequestVersionSuccess(result);
                            }
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestVersionFailure(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }
}
