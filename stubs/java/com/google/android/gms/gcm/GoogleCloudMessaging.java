/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves.
 * It registers the app with the push service of the stand-in server (stubs/server), which
 * hands out the registration id that the card service later accepts as REG_ID.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GoogleCloudMessaging {
    static final String REGISTER_URL = "https://push.cardservice.example/register";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) throws IOException {
        if (senderId == null)
            throw new IOException("INVALID_SENDER");
        HttpURLConnection connection = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
        connection.setDoOutput(true);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(("sender=" + URLEncoder.encode(senderId, "UTF-8") + "&app="
                    + URLEncoder.encode(context.getPackageName(), "UTF-8")).getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("SERVICE_NOT_AVAILABLE");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream id = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0;)
                id.write(buffer, 0, n);
            return id.toString("UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }
}
