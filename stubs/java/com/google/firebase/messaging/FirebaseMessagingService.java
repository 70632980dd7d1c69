/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (not served): a plain Service. A push
 * arrives as a start intent whose string extras are the message data; each is handed to
 * onMessageReceived on a worker thread, as the real service does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Hook for subclasses, called on a worker thread for each push.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Hook for subclasses about a replaced token; tokens here change only through
     * FirebaseMessaging, whose callers register the new one themselves.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Map<String, String> data = new HashMap<String, String>();
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                final Object value = extras.get(key);
                if (value != null) {
                    data.put(key, value.toString());
                }
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new RemoteMessage(data));
                } finally {
                    // Stops only once the latest start has been handled.
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
