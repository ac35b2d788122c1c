package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Firebase's forwarding service (Firebase can't run here). It takes the RECEIVE
 * intent the game activity forwards and logs its action, data and extras.
 */
public class MessageForwardingService extends Service {
    private static final String TAG = "MessageForwardingService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i(TAG, "action: " + intent.getAction() + ", data: " + intent.getData());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Log.i(TAG, key + " = " + extras.get(key));
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
