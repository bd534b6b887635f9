/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves.
 * It registers the app with the push service of the stand-in server (stubs/server), which
 * hands out the registration id that the card service later accepts as REG_ID. Like Play
 * services, it then takes the messages sent to that id from the push service and broadcasts each
 * to the app as com.google.android.c2dm.intent.RECEIVE, its data as extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class GoogleCloudMessaging {
    static final String REGISTER_URL = "https://push.cardservice.example/register";
    static final String RECEIVE_URL = "https://push.cardservice.example/receive?id=";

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
            String id = read(connection).trim();
            receive(id);
            return id;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0;)
            data.write(buffer, 0, n);
        return data.toString("UTF-8");
    }

    /** Delivers the id's messages to the app until the push service no longer knows the id. */
    private void receive(final String id) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(RECEIVE_URL + URLEncoder.encode(id, "UTF-8")).openConnection();
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                            return;
                        JSONArray messages = new JSONArray(read(connection));
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.getJSONObject(i);
                            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                            intent.addCategory(context.getPackageName());
                            intent.setPackage(context.getPackageName());
                            for (Iterator<String> keys = message.keys(); keys.hasNext();) {
                                String key = keys.next();
                                intent.putExtra(key, message.getString(key));
                            }
                            context.sendBroadcast(intent);
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the push service is gone
                }
            }
        }, "push delivery");
        thread.setDaemon(true);
        thread.start();
    }
}
