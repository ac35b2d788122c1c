/*
 * Fans activity events out to registered PluginActivityListener objects. Whoever owns the activity
 * calls the matching method here, and each listener receives the call in registration order.
 * GetInstance returns a lazily created shared instance, though the public constructor also allows
 * separate managers with their own lists.
 */
package com.minelor.GamePlatformSdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PluginActivityManager {
    private static PluginActivityManager _instance = null;

    private List<PluginActivityListener> _listeners;
    private static final String TAG = "PluginActivityManager";

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static PluginActivityManager GetInstance() {
        if (_instance == null) {
            _instance = new PluginActivityManager();
        }

        return _instance;
    }

    public PluginActivityManager() {
        _listeners = new ArrayList<PluginActivityListener>();
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice per event.
     * RemoveListener drops only the first occurrence.
     */
    public void AddListener(PluginActivityListener listener) {
        _listeners.add(listener);
    }

    public void RemoveListener(PluginActivityListener listener) {
        _listeners.remove(listener);
    }

    public void OnCreate(Bundle savedInstanceState) {
        // The loop bound is reread on every pass. A listener added during dispatch is therefore
        // also called in that pass. A listener removed during dispatch shifts later entries down,
        // so the next one can be skipped.
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnCreate(savedInstanceState);
        }
    }

    public void OnPause() {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnPause();
        }
    }

    public void OnResume() {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnResume();
        }
    }

    public void OnRestart() {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnRestart();
        }
    }

    public void OnBackPressed() {
        Log.d(TAG, "OnBackPressed listener size=" + _listeners.size());
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnBackPressed();
        }
    }

    public void OnNewIntent(Intent newIntent) {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnNewIntent(newIntent);
        }
    }

    public void OnStop() {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnStop();
        }
    }

    public void OnDestroy() {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnDestroy();
        }
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnActivityResult(requestCode, resultCode, data);
        }
    }

    public void OnConfigurationChanged(Configuration newConfig) {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).OnConfigurationChanged(newConfig);
        }
    }
}
