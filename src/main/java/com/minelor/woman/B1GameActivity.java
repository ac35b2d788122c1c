/*
 * Hosts the Unity player and publishes itself in the static gameActivity from onCreate until
 * onDestroy, which UIUtil reads to post dialogs. Most lifecycle callbacks call the superclass and
 * then pass the event to the PluginActivityManager singleton. onNewIntent hands push-message
 * intents to Firebase's MessageForwardingService. onCreate also switches the window to full screen
 * on Android 9 and later.
 */
package com.minelor.woman;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.minelor.GamePlatformSdk.PluginActivityManager;
import com.minelor.enginenew.utils.system.DeviceInfo;
import com.unity3d.player.UnityPlayerActivity;

public class B1GameActivity extends UnityPlayerActivity {
    /**
     * Null before onCreate and after onDestroy; code reading it outside that window gets null.
     */
    public static UnityPlayerActivity gameActivity;


    @Override
    protected void onNewIntent(Intent intent) {
        // The plugin manager sees each new intent first and super.onNewIntent is not called; an
        // intent without extras returns early, so getIntent() keeps the previous intent.
        PluginActivityManager.GetInstance().OnNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // The id is looked up under "google.message_id", then "message_id"; when either is
        // present, the extras and data are copied into a RECEIVE-action intent for
        // MessageForwardingService.
        String messageId = extras.getString("google.message_id");
        if (messageId == null) messageId = extras.getString("message_id");
        if (messageId != null) {
            Intent intent2 = new Intent(this, MessageForwardingService.class);
            intent2.setAction("com.google.android.c2dm.intent.RECEIVE");
            intent2.putExtras(intent);
            intent2.setData(intent.getData());
            startService(intent2);
        }

        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set right after super.onCreate and before DeviceInfo.init and the plugin manager's
        // OnCreate, so the static is already non-null while they run.
        gameActivity = this;
        DeviceInfo.init();
        PluginActivityManager.GetInstance().OnCreate(savedInstanceState);

        SetFullScreen();
    }



    /**
     * Acts only on API 28 (P) and up, where layoutInDisplayCutoutMode exists; it hides the status
     * and navigation bars, lays content out beneath them, and lets the window extend into cutouts
     * on the short edges.
     */
    private void SetFullScreen()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.e("SetFullScreen", "Begin--");
            gameActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            gameActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);      //全屏
            gameActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//沉浸模式

            WindowManager.LayoutParams windowParams = gameActivity.getWindow().getAttributes();
            windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            gameActivity.getWindow().setAttributes(windowParams);

            Log.e("SetFullScreen", "End--");
        }
    }

    private void setThirdparty(){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PluginActivityManager.GetInstance().OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PluginActivityManager.GetInstance().OnRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PluginActivityManager.GetInstance().OnBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PluginActivityManager.GetInstance().OnConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginActivityManager.GetInstance().OnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginActivityManager.GetInstance().OnStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginActivityManager.GetInstance().OnResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so later UIUtil calls that read the field see null.
        gameActivity = null;
        PluginActivityManager.GetInstance().OnDestroy();
    }
}
