/*
 * Base class whose lifecycle and activity-event methods all do nothing. Subclasses override only
 * the events they need and register with PluginActivityManager, which relays each call to them.
 */
package com.minelor.GamePlatformSdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class PluginActivityListener {
    public void OnCreate(Bundle savedInstanceState) { }

    public void OnPause() { }

    public void OnResume() { }

    public void OnRestart() { }

    public void OnBackPressed() { }

    public void OnNewIntent(Intent newIntent) { }

    public void OnStop() { }

    public void OnDestroy() { }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) { }
    
    public void OnConfigurationChanged(Configuration newConfig) { }
}
