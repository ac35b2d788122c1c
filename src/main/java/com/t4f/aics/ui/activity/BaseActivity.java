package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.t4f.aics.ui.dialog.LoadingDialog;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;

/**
 * Base of the SDK's screens: the content view comes from the layout named by getViewName(), views,
 * strings and layouts are looked up by name, and a loading indicator shows until hideLoading().
 */
public abstract class BaseActivity extends Activity {
    private LoadingDialog loadingDialog;
    private BroadcastReceiver gameNameReceiver;

    protected abstract String getViewName();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId(getViewName()));
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        initView();
    }

    public View findViewById(String name) {
        return findViewById(ResourceUtil.getId(this, name));
    }

    public String getString(String name) {
        return getString(ResourceUtil.getStringId(this, name));
    }

    public int getLayoutId(String name) {
        return ResourceUtil.getLayoutId(this, name);
    }

    /** The chat's background; a see-through one lets the game show behind it. */
    protected void loadBackgroundImage(ViewGroup root, boolean seeThrough) {
        root.setBackgroundColor(getResources().getColor(ResourceUtil.get(this, "t4f_aics_background", "color"), null));
        root.getBackground().setAlpha(seeThrough ? 200 : 255);
    }

    /** The title shows the app's name, then the game's name once the server has sent it. */
    protected void setAppNameTitle() {
        TextView title = (TextView) findViewById("t4f_aics_title");
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        gameNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!TextUtils.isEmpty(ConstantUtil.gameNameFromServer)) {
                    title.setText(ConstantUtil.gameNameFromServer);
                }
            }
        };
        IntentFilter filter = new IntentFilter("t4f_aics_game_name_update");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(gameNameReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gameNameReceiver, filter);
        }
        gameNameReceiver.onReceive(this, null);
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        if (gameNameReceiver != null) {
            unregisterReceiver(gameNameReceiver);
        }
        super.onDestroy();
    }
}
