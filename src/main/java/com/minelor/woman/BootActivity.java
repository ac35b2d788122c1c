/*
 * Runs as the launch screen before the Unity game activity. It loads localized texts and the
 * inputs of the OBB path, and asks for runtime permissions where needed. It then stores any push
 * message that opened the app and starts B1GameActivity. Init must run before
 * CheckRuntimePermissions because the OBB path uses versionCode and packName and the permission
 * tips read langDic. If reading the OBB stays denied, a popup offers to close the app or open the
 * settings page, and every choice ends the process.
 */
package com.minelor.woman;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.minelor.GamePlatformExt.FirebaseMessage;
import com.minelor.GamePlatformExt.RuntimePermissionChecker;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.enginenew.utils.system.DebugUtil;
import com.minelor.enginenew.utils.system.PermissionSettingPage;
import com.minelor.enginenew.utils.system.UIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends Activity {

    /**
     * Texts for the device locale from bootLang.json; stays null if the file cannot be parsed or
     * has neither that locale nor "en", and then no permission tip is shown.
     */
    private JSONObject langDic;
    private int versionCode = 0;
    private String packName = "";
    private static final String TAG = "testPermission";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Init();
        // The continuation runs once permissions are settled; it stores a push message from the
        // launch intent before B1GameActivity starts and this activity finishes.
        CheckRuntimePermissions(() -> 
        {
            handleFirebaseMessage(getIntent());
            StartUnityActivity();
        });
    }

    /**
     * Builds the list from device state: READ_EXTERNAL_STORAGE only when the OBB file exists but
     * cannot be opened, POST_NOTIFICATIONS on API 33 and up. Below API 23, or with an empty list,
     * continuationOnSuccess runs at once; otherwise the checker's callbacks decide.
     */
    private void CheckRuntimePermissions(final Runnable continuationOnSuccess)
    {
        int currentAPILevel = Build.VERSION.SDK_INT;
        if (currentAPILevel < Build.VERSION_CODES.M)
        {
            Log.d(TAG, "Runtime permission not supported. Current Android version: " + currentAPILevel);
            continuationOnSuccess.run();
            return;
        }

        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (IsExistObbFile()) {
            if (CanReadObbFile()) {
                Log.d(TAG, "can read obb file");
            } else {
                Log.e(TAG, "cannot read obb file");
                requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        else {
            // A missing OBB file requests no storage permission.
            Log.e(TAG, "cannot find obb file");
        }

        // Android 13 (TIRAMISU) made POST_NOTIFICATIONS a runtime permission.
        if (currentAPILevel >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add("android.permission.POST_NOTIFICATIONS");
        }

        if (requiredPermissions.size() == 0)
        {
            Log.d(TAG, "No need to request extra runtime permission");
            continuationOnSuccess.run();
            return;
        }

        RuntimePermissionChecker permissionChecker = new RuntimePermissionChecker(requiredPermissions, this);
        permissionChecker.check(new RuntimePermissionChecker.IPermissionCheckResult() {
            @Override
            public void OnPermissionOK()
            {
                Log.d(TAG, "All permissions are granted: " + requiredPermissions);
                continuationOnSuccess.run();
            }

            @Override
            public void OnPermissionMissing(String[] lackedPermissions)
            {
                Log.e(TAG, "Missing permissions: " + Arrays.toString(lackedPermissions));
                // Only a missing storage permission gets an explanatory popup first; the request
                // then starts from that popup's callback, so any button or a back-key cancel leads
                // to it.
                if (Arrays.asList(lackedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ShowGrantedPermissionTip(permissionChecker::request);
                } else {
                    permissionChecker.request();
                }
            }

            @Override
            public void OnRequestCompleted(String[] deniedPermissions)
            {
                if (deniedPermissions != null) {
                    Log.e(TAG, "Denied permissions: " + Arrays.toString(deniedPermissions));
                }
                // Only a denied storage permission blocks startup. Example: denied =
                // [POST_NOTIFICATIONS] still runs the continuation, while denied =
                // [READ_EXTERNAL_STORAGE] shows the exit popup.
                if (deniedPermissions != null && Arrays.asList(deniedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ShowDenyPermissionTip();
                }
                else {
                    continuationOnSuccess.run();
                }
            }
        });

    }

    /**
     * finish() removes the boot screen from the back stack, so back from the game does not return
     * here.
     */
    private void StartUnityActivity(){
        Intent intent = new Intent(BootActivity.this, B1GameActivity.class);
        startActivity(intent);
        BootActivity.this.finish();
    }

    /**
     * Finishes this activity and then ends the whole process.
     */
    private void KillApp()
    {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void Init()
    {
        // init optional obb file params
        PackageManager pm = getPackageManager();
        packName = getPackageName();
        try {
            // If the package lookup fails, versionCode stays 0 and the OBB path is built with 0.
            versionCode = pm.getPackageInfo(packName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.LogException(TAG, e);
        }
        // init alert local language
        String langJson = DataUtils.LoadAssetsStr(this, "bootLang.json");
        // The device language is mapped to the key scheme of bootLang.json, and the "en" entry is
        // used when that key is absent.
        String gameLocale = DeviceToGameLocale(DataUtils.getDeviceLanguage());
        Log.d(TAG, "////////////////// getDeviceLanguage: " + gameLocale);
        try {
            JSONObject dic = new JSONObject(langJson);
            if(dic.has(gameLocale)){
                langDic = dic.getJSONObject(gameLocale);
            }
            else{
                langDic = dic.getJSONObject("en");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds <external storage root>/Android/obb/<package>/main.<versionCode>.<package>.obb; e.g.
     * versionCode 12 and package a.b give .../Android/obb/a.b/main.12.a.b.obb. If the root cannot
     * be resolved, phoneRoot stays empty and the path starts at /Android.
     */
    private String GetObbFilePath() {
        String phoneRoot = "";
        try {
            phoneRoot = Environment.getExternalStorageDirectory().getCanonicalPath();
        }catch (Exception ignored) {}
        String OBB_FILE_NAME = "main."+versionCode+"."+packName+".obb";
        return  phoneRoot+"/Android/obb/"+packName+"/"+OBB_FILE_NAME;
    }

    private boolean IsExistObbFile(){
        File file = new File(GetObbFilePath());
        return file.exists();
    }

    /**
     * Tests readability by opening a reader on the OBB file and closing it at once, without
     * reading; a missing file or any exception returns false.
     */
    public boolean CanReadObbFile()
    {
        boolean throwError = false;
        if (IsExistObbFile()) {
            try {
                File mainObb = new File(GetObbFilePath());
                BufferedReader buffer = new BufferedReader(new FileReader(mainObb));
                buffer.close();
            } catch (Exception e) {
                throwError = true;
            }
        }
        else {
            throwError = true;
        }
        return !throwError;
    }

    /**
     * The contains test for "en" runs first and matches "en" anywhere in the string, ahead of
     * every prefix test. Examples: "ja_JP" gives "jp", "pt_BR" gives "po", "zh_TW" gives "zh", and
     * an unmatched "sv_SE" falls through to "en".
     */
    private String DeviceToGameLocale(String deviceLanguage) {
        if (deviceLanguage.contains("en")) {
            return "en";
        } else if (deviceLanguage.startsWith("zh_Hans") || deviceLanguage.startsWith("zh_CN")) {
            return "cn";
        } else if (deviceLanguage.startsWith("zh_Hant") || deviceLanguage.startsWith("zh_HK") || deviceLanguage.startsWith("zh_TW")) {
            return "zh";
        } else if (deviceLanguage.startsWith("ja")) {
            return "jp";
        } else if (deviceLanguage.startsWith("de")) {
            return "de";
        } else if (deviceLanguage.startsWith("fr")) {
            return "fr";
        } else if (deviceLanguage.startsWith("ko")) {
            return "kr";
        } else if (deviceLanguage.startsWith("it")) {
            return "it";
        } else if (deviceLanguage.startsWith("pt")) {
            return "po";
        } else if (deviceLanguage.startsWith("es")) {
            return "sp";
        } else if (deviceLanguage.startsWith("ru")) {
            return "ru";
        } else if (deviceLanguage.startsWith("nl")) {
            return "nl";
        } else if (deviceLanguage.startsWith("pl")) {
            return "pls";
        } else if (deviceLanguage.startsWith("id")) {
            return "id";
        } else if (deviceLanguage.startsWith("th")) {
            return "thai";
        }else if (deviceLanguage.startsWith("tr")) {
            return "tr";
        }else if (deviceLanguage.startsWith("ar")) {
            return "ar";
        }else if (deviceLanguage.startsWith("fa")) {
            return "fa";
        }else if (deviceLanguage.startsWith("ro")) {
            return "ro";
        }
        return "en";
    }

    /**
     * One-button notice shown before the storage request; a button tap or a back-key cancel both
     * run permissionRequester. With langDic null, or a text key missing, nothing is shown and the
     * requester is not run.
     */
    void ShowGrantedPermissionTip(final Runnable permissionRequester)
    {
        try {
            if (langDic != null) {
                UIUtil.ShowPopup(this, "", langDic.getString("permission_read_obb"),
                        langDic.getString("ui_close"), "",
                        new UIUtil.PopupCallBack() {
                            @Override
                            public void onClick(int which) {
                                permissionRequester.run();
                            }
                        });
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Every outcome ends the process: "ui_close" (positive) exits, "more_setting" (negative) opens
     * the permission settings page first, and a cancel, reported as BUTTON_NEUTRAL, exits too.
     */
    void ShowDenyPermissionTip(){
        try {
            if (langDic != null) {
                UIUtil.ShowPopup(this, "", langDic.getString("no_permission_exit"),
                        langDic.getString("ui_close"), langDic.getString("more_setting"),
                        new UIUtil.PopupCallBack() {
                            @Override
                            public void onClick(int which) {
                                if(which == DialogInterface.BUTTON_POSITIVE) {
                                    KillApp();
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    PermissionSettingPage.start(BootActivity.this, false);
                                    KillApp();
                                } else {
                                    KillApp();
                                }
                            }
                        });
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Appends the launch intent's push message, stamped with trigger_time in milliseconds, to the
     * JSON array in the push_notification file under the app's external files directory, and
     * rewrites the whole file. A missing file or a null result from loadFirebaseMessages starts a
     * new array; JSON or I/O errors are logged and the message is dropped.
     */
    protected void handleFirebaseMessage(Intent intent) {
        if (!FirebaseMessage.isFirebaseMessage(intent)) {
            return;
        }
        
        try {
            JSONObject jMessage = FirebaseMessage.convertFirebaseMessage(intent.getExtras());
            // save current timestamp
            jMessage.put("trigger_time", System.currentTimeMillis());
            
            JSONArray arraySave = null;
            File file = new File(getExternalFilesDir(null), "push_notification");
            if (file.exists()) {
                arraySave = FirebaseMessage.loadFirebaseMessages(file);
            }
            if (arraySave == null) {
                arraySave = new JSONArray();
            }
            arraySave.put(jMessage);
            
            // try-with-resources closes the writer even when the write fails.
            try (FileWriter save = new FileWriter(file)) {
                save.write(arraySave.toString());
            }
        }
        catch(JSONException | IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

}
