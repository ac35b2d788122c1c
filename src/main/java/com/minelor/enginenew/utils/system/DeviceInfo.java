/*
 * Collects device, memory, locale, app and storage-path details once, when the object is built,
 * and serves them through static getters that all read one shared instance. init() builds that
 * instance from the game activity. The constructor runs phone, memory, system, app and path setup
 * in that order, then starts a background lookup of the advertising ID, which fills adid later.
 * Screen size and stage scales are set only when reInitScreenInfo is called, so until then the
 * scale getters return 1.0 and the screen getters return 0. Most getters read the instance without
 * a null check, so they need init() first and fail after purge().
 */
package com.minelor.enginenew.utils.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.network.NetUtils;
import com.minelor.woman.B1GameActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
	private static final String TAG = "DeviceInfo";

	// debug mod
	private static final boolean DEBUG_APP_INFO = true;
	private static final boolean DEBUG_PHONE_INFO = true;
	private static final boolean DEBUG_MEM_INFO = true;
	private static final boolean DEBUG_SYS_INFO = true;
	private static final boolean DEBUG_PATH = true;
	// 是否使用包名路径
	private static final boolean USE_BUNDLE_ID_PATH = false;

	// about phone
	private int screenWidth;
	private int screenHeight;
	/**
	 * Design-resolution size that the scale factors divide by. initScreenInfo replaces these
	 * defaults before any scale is computed, so the initial values never reach a scale.
	 */
	private float STAGE_WIDTH = 960;
	private float STAGE_HEIGHT = 640;
	private String osVersion = "";
	private String deviceVersion = "";
	private String cpuInfo = "";
	private String roHardwareAlter = null;
	private long cpuMaxFreq = 0;
	private String macAddress = "";
	private String androidId = "";
	private String udid = "";
	/**
	 * Written by the AsyncTask worker thread in initGoogleAID and read by getAdid on other
	 * threads, so volatile makes that write visible. It stays empty until the lookup finishes, and
	 * stays empty if the lookup fails.
	 */
	private volatile String adid = "";
	private String deviceId = "";

	// memory
	private ActivityManager activityManager = null;
	private long totalMem = 0;
	private int heapSize = 0;
	private long availMem = 0;
	private long threshold = 0;

	/**
	 * Both scales stay 1.0 until initScreenInfo runs.
	 */
	private float heightScale = 1.0f;
	private float widthScale = 1.0f;

	// about system
	public static final String SHAREDPREFERENCES_NAME = "gl_sp";
	private String language = null;
	private String country = null;
	private String timeZone = null;
	private String GPUString = null; //for gpu info
	
	// about app
	private String packageName = "";
	private String versionName = "";
	private int versionCode = 0;
	private String appName = "";
	private ConnectivityManager connectManager = null;

	// about path
	private String docPath = null;
	private String appPath = null;
	private String homePath = null;
	private String tempPath = null;
	/**
	 * These are appended to the external storage root to build appPath and docPath. initPaths
	 * reads them once, so they must be set before init(). When empty, both paths are the storage
	 * root itself.
	 */
	public static String APP_SUB_PATH = "";
	public static String DOC_SUB_PATH = "";

	/**
	 * The single instance behind every static getter. It is null before init() and after purge().
	 */
	private static DeviceInfo mDeviceInfo;

	/**
	 * Everything runs synchronously on the calling thread except the advertising ID lookup.
	 * Several steps read B1GameActivity.gameActivity rather than the activity passed in, so that
	 * static must already be set.
	 */
	public DeviceInfo(Activity gameActivity) {
		activityManager = (ActivityManager) gameActivity.getSystemService(Context.ACTIVITY_SERVICE);
		connectManager = (ConnectivityManager) gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		initSelf();
	}

	public static void init() {
		// Replaces any earlier instance, so calling this again discards screen sizes set through
		// reInitScreenInfo.
		mDeviceInfo = new DeviceInfo(B1GameActivity.gameActivity);
	}

	private void initSelf() {
		// init phone info
		initPhoneInfo();
		
		// init memory info
		initMemInfo();
		
		// init system info
		initSysInfo();
		
		// init app info
		initAppInfo();
		
		// init paths
		initPaths();

		// init GoogleAID
		initGoogleAID();

	}

	private void initPhoneInfo() {
		// init os version
		osVersion = Build.VERSION.RELEASE;
		// get GPU info
		GPUString = GLES20.glGetString(GLES20.GL_RENDERER);
		// Joins brand, model, product and renderer with underscores. For example, brand X, model
		// Y, product Z and renderer R give Android_X_Y_Z_R.
		deviceVersion = String.format("Android_%s_%s_%s_%s", Build.BRAND, Build.MODEL, Build.PRODUCT,GPUString);
		cpuMaxFreq = getCpuMaxFrequence();
		macAddress = getMac_Address();
		udid = getUDID();
		deviceId = get_DeviceID();
		cpuInfo = get_CpuInfo();

		if (!DEBUG_PHONE_INFO) {
			return;
		}
		DebugUtil.LogVerbose(TAG, String.format("osVersion: %s", osVersion));
		DebugUtil.LogVerbose(TAG, String.format("deviceVersion: %s", deviceVersion));
		DebugUtil.LogVerbose(TAG, String.format("CPU max frequence: %d", cpuMaxFreq));
		DebugUtil.LogVerbose(TAG, String.format("CPU Info: %s", cpuInfo));
		DebugUtil.LogVerbose(TAG, String.format("UDID: %s", udid));

	}

	/**
	 * Runs cat on cpu0's cpuinfo_max_freq and parses the output as a long. An I/O failure, empty
	 * output or non-numeric text all yield 0.
	 */
	private long getCpuMaxFrequence() {
		String result = "";
		InputStream is = null;
		try {
			String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			is = process.getInputStream();
			byte[] re = new byte[24];
			while (is.read(re) != -1) {
				result = result + new String(re);
			}
			is.close();
		} catch (IOException ex) {
			DebugUtil.LogException(TAG, ex);
			result = "";
		}
		if (result.equals("")) {
			return 0;
		}

		try {
			// trim() strips the trailing newline and any zero bytes left in the read buffer, which
			// Long.parseLong would otherwise reject.
			return Long.parseLong(result.trim());
		} catch (Exception ex) {
			DebugUtil.LogException(TAG, ex);
			return 0;
		}
	}

	/**
	 * Returns the MAC address from the current Wi-Fi connection info. Returns an empty string when
	 * there is no info or no address.
	 */
	private String getMac_Address() {
		WifiManager wifiManager = (WifiManager) B1GameActivity.gameActivity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
				
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null && null != wifiInfo.getMacAddress()) {
			Log.d("FBDebug", "phy getMac_Address " + wifiInfo.getMacAddress());
			return wifiInfo.getMacAddress();
		} else {
			DebugUtil.LogDebug(TAG, String.format("wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s",
					(wifiInfo == null), (wifiInfo == null || wifiInfo.getMacAddress() == null)));
			return "";
		}
	}

	private String get_DeviceID() {
		return "";
	}

	/**
	 * Uses the MD5 of ANDROID_ID as the UDID when that ID is non-empty, at least 15 characters
	 * long and not the one fixed value excluded here; otherwise it falls back to
	 * InstallationId.id. As a side effect it stores the raw ID in androidId, which getAndroidId
	 * returns.
	 */
	private String getUDID() {

		// get id, use it as a UDID
		androidId = Settings.Secure.getString(B1GameActivity.gameActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		DebugUtil.LogDebug(TAG, String.format("AndroidID: %s", androidId));
		if (!TextUtils.isEmpty(androidId) && !androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
			return NetUtils.md5Encode(androidId);
		} else {
			return InstallationId.id(B1GameActivity.gameActivity);
		}
	}

	/**
	 * Takes a one-time snapshot of memory values; getAvailMem and getThreshold never refresh it.
	 * heapSize is the per-app memory class in megabytes.
	 */
	private void initMemInfo() {
		// get heap size per app
		heapSize = activityManager.getMemoryClass();
		// get memory info
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		totalMem = memoryInfo.totalMem;
		availMem = memoryInfo.availMem;
		threshold = memoryInfo.threshold;
		if (DEBUG_MEM_INFO) {
			DebugUtil.LogVerbose(TAG, String.format("Total memory: %s", DataUtils.formatSize(totalMem)));
			DebugUtil.LogVerbose(TAG, String.format("Heapsize per app: %dMB", heapSize));
			DebugUtil.LogVerbose(TAG, String.format("Current available memory: %s", DataUtils.formatSize(availMem)));
			DebugUtil.LogVerbose(TAG,
					String.format("Threshold of available memory: %s", DataUtils.formatSize(threshold)));
			DebugUtil.LogVerbose(TAG, String.format("Is current state low memory: %b", memoryInfo.lowMemory));
		}
	}

	/**
	 * Does nothing when no instance exists, so sizes passed before init(), or after purge(), are
	 * lost and must be sent again.
	 */
	public static void reInitScreenInfo(int width, int height) {
		DeviceInfo deviceInfo = mDeviceInfo;
		if (deviceInfo != null) {
			deviceInfo.initScreenInfo(width, height);
		}
	}

	/**
	 * Normalizes to portrait so that width is the shorter side, picks a stage size from the
	 * height/width ratio, and derives per-axis scales. Example: 1920x1080 becomes 1080x1920, and
	 * its ratio of 1.778 exceeds 1.6388888. The stage is then 640x1136, with scales 1.6875 and
	 * about 1.690.
	 */
	private void initScreenInfo(int width, int height) {
		// init screen info
		screenWidth = width;
		screenHeight = height;
		// width is greater than height, swap them
		if (screenWidth > screenHeight) {
			screenWidth = height;
			screenHeight = width;
		}

		// With a width of 0 this float division gives Infinity, which takes the first branch. When
		// both sides are 0 it gives NaN, which fails both comparisons and takes the last branch.
		float aspectRatio = (float) screenHeight / screenWidth;
		if (aspectRatio > 1.6388888f) {
			STAGE_WIDTH = 640;
			STAGE_HEIGHT = 1136;
		} else if (aspectRatio < 1.4166667f) {
			STAGE_WIDTH = 768;
			STAGE_HEIGHT = 1024;
		} else {
			STAGE_WIDTH = 640;
			STAGE_HEIGHT = 960;
		}

		widthScale = screenWidth / STAGE_WIDTH;
		heightScale = screenHeight / STAGE_HEIGHT;
		DebugUtil.LogVerbose(TAG, String.format("Screen size: %d x %d, widthScale: %f, heightScale: %f", screenWidth,
				screenHeight, widthScale, heightScale));
	}

	/**
	 * Language, country and time zone are captured once, so later changes on the device are not
	 * reflected.
	 */
	private void initSysInfo() {
		// init language
		language = DataUtils.getDeviceLanguage();
		country = Locale.getDefault().getCountry();
		timeZone = TimeZone.getDefault().getID();
		if (DEBUG_SYS_INFO) {
			DebugUtil.LogVerbose(TAG, "Language: " + language);
			DebugUtil.LogVerbose(TAG, "Country: " + country);
			DebugUtil.LogVerbose(TAG, "TimeZone: " + timeZone);
		}
	}

	/**
	 * If the package lookup throws, versionName, versionCode and appName keep their empty or zero
	 * defaults and the error is only logged.
	 */
	private void initAppInfo() {
		// get version name
		packageName = B1GameActivity.gameActivity.getPackageName();
		PackageManager pm = B1GameActivity.gameActivity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			appName = pm.getApplicationLabel(ai).toString();
			Log.d("apptestId","apptestId..."+ai.processName);
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
		}
		if (DEBUG_APP_INFO) {
			DebugUtil.LogVerbose(TAG, String.format("VersionName: %s, versionCode: %d, AppName: %s",
					versionName, versionCode, appName));
		}
	}

	/**
	 * appPath and docPath are the external storage root plus the sub-path statics. homePath and
	 * tempPath are the app's internal files and cache directories.
	 */
	private void initPaths() {
		// use external storage path as default path
		appPath = getExternalStoragePath() + APP_SUB_PATH;
		docPath = getExternalStoragePath() + DOC_SUB_PATH;
		// use internal storage path as home and temp path
		homePath = B1GameActivity.gameActivity.getFilesDir().getAbsolutePath();
		tempPath = B1GameActivity.gameActivity.getCacheDir().getAbsolutePath();
		ensurePathExists(appPath);
		ensurePathExists(docPath);
		ensurePathExists(homePath);
		ensurePathExists(tempPath);

		if (DEBUG_PATH) {
			DebugUtil.LogInfo(TAG, String.format("appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s", appPath,
					docPath, homePath, tempPath));
		}
	}
	
	/**
	 * mkdirs creates the directory and any missing parents and leaves an existing one as is. Its
	 * boolean result is not checked, and exceptions are logged rather than thrown.
	 */
	private void ensurePathExists(String path)
	{
		try
		{
			File file = new File(path);
			file.mkdirs();
		}catch (Exception aException)
		{
			DebugUtil.LogException(TAG,aException);
		}
	}

	/**
	 * Returns /proc/cpuinfo lowercased, or an empty string when the command result is null. A null
	 * successMsg is passed through as null.
	 */
	private String get_CpuInfo() {
		ShellAdbUtils.CommandResult commandResult = ShellAdbUtils.execCommand("cat /proc/cpuinfo", false);
		String res = commandResult == null ? "" : commandResult.successMsg;

		return res != null ? res.toLowerCase() : res;
	}
/******************************************************Google ID****************************************/

	private String googlePlayAdvertisingId(Context context) {

		// Calls AdvertisingIdClient through reflection, so this class needs no compile-time link
		// to it. Any failure, including a missing class, yields an empty string. initGoogleAID
		// calls this only from doInBackground, which keeps this blocking call off the calling
		// thread.
		String id = "";
		try {
			Method iMethodInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
					.getMethod("getAdvertisingIdInfo", Context.class);

			Object iAdInfo = iMethodInfo.invoke(null, context);

			id = (String) Class
					.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info")
					.getMethod("getId").invoke(iAdInfo);

		} catch (Exception ex) {
			// ignore - the advertising id classes may not be available
		}
		return id != null ? id : "";
	}

	private void initGoogleAID() {

		// The ID is published only through the adid field, and the task's return value is not
		// used. When Play services are unavailable or the lookup throws, adid stays empty.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String id = "";
				try {
					if (CheckGoogleApiAvailable()) {
						UnityPlayerActivity activity = B1GameActivity.gameActivity;
						id = googlePlayAdvertisingId(activity);
						adid = id;
						DebugUtil.LogInfo(TAG, " acquired google advertising id:" + id);
					} else {
						DebugUtil.LogInfo(TAG, " failed to get google advertising id, code ");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return id;
			}
		};
		task.execute();
	}


	
	
/******************************************************************************************************/

	// about phone
	public static String getCupInfo() {
		// Lowercased /proc/cpuinfo text captured at construction.
		return mDeviceInfo.cpuInfo;
	}
	
	/**
	 * On the first call this runs getprop filtered by grep and caches the lowercased output. An
	 * empty string is cached first, so a failed or empty result is not retried on later calls.
	 */
	public static String getRoHardwareAlter(){
		if( mDeviceInfo.roHardwareAlter == null){
			mDeviceInfo.roHardwareAlter = "";
			ShellAdbUtils.CommandResult commandResult = ShellAdbUtils.execCommand("getprop | grep ro.hardware.alter", false);
			String res = commandResult == null ? "" : commandResult.successMsg;

			if ( res != null && res.length() > 0 ) {
				res = res.toLowerCase();
				mDeviceInfo.roHardwareAlter = res;
			}
		}
		
		return mDeviceInfo.roHardwareAlter;
	}
	public static String getDocPath() {
		return mDeviceInfo.docPath;
	}

	public static String getAppPath() {
		return mDeviceInfo.appPath;
	}

	public static String getHomePath() {
		return mDeviceInfo.homePath;
	}
	
	public static String getGPUString(){
		return mDeviceInfo.GPUString; 
	}

	public static String getTempPath() {
		return mDeviceInfo.tempPath;
	}

	public static float getWidthScale() {
		return mDeviceInfo.widthScale;
	}

	public static float getHeightScale() {
		return mDeviceInfo.heightScale;
	}

	public static float getMinScale() {
		// Smaller of the two axis scales. With scales of 1.6875 and 1.690 it returns 1.6875.
		return (mDeviceInfo.widthScale > mDeviceInfo.heightScale) ? mDeviceInfo.heightScale : mDeviceInfo.widthScale;
	}

	public static float getMaxScale() {
		// Larger of the two axis scales, which is 1.0 before screen info is set.
		return (mDeviceInfo.widthScale > mDeviceInfo.heightScale) ? mDeviceInfo.widthScale : mDeviceInfo.heightScale;
	}

	public static int getScreenWidth() {
		// Unlike most getters here, this returns 0 when no instance exists.
		if (mDeviceInfo != null) {
			return mDeviceInfo.screenWidth;
		} else {
			return 0;
		}
	}

	public static int getScreenHeight() {
		if (mDeviceInfo != null) {
			return mDeviceInfo.screenHeight;
		} else {
			return 0;
		}
	}

	public static String getLanguage() {
		return mDeviceInfo.language;
	}

	public static String getCountry() {
		return mDeviceInfo.country;
	}

	public static String getTimeZone() {
		return mDeviceInfo.timeZone;
	}

	public static String getOsVersion() {
		return mDeviceInfo.osVersion;
	}

	public static String getDeviceVersion() {
		return mDeviceInfo.deviceVersion;
	}

	public static long getCpuMaxFreq() {
		return mDeviceInfo.cpuMaxFreq;
	}

	public static long getTotalMem() {
		return mDeviceInfo.totalMem;
	}

	public static int getHeapSize() {
		return mDeviceInfo.heapSize;
	}

	public static long getAvailMem() {
		return mDeviceInfo.availMem;
	}

	public static String getMacAddress() {
		return mDeviceInfo.macAddress;
	}

	public static String getAndroidId() {
		return mDeviceInfo.androidId;
	}

	public static String getDeviceID() {
		return mDeviceInfo.deviceId;
	}
	
	public static String getUdid() {
		return mDeviceInfo.udid;
	}

	public static String getAdid() {
		return mDeviceInfo.adid;
	}
	
	public static long getThreshold() {
		return mDeviceInfo.threshold;
	}

	// about app
	public static String getAppName() {
		return mDeviceInfo.appName;
	}

	public static String getPackageName() {
		return mDeviceInfo.packageName;
	}

	public static String getVersionName() {
		return mDeviceInfo.versionName;
	}

	public static int getVersionCode() {
		return mDeviceInfo.versionCode;
	}

	public static ActivityManager getActivityManager() {
		return mDeviceInfo.activityManager;
	}

	public static ConnectivityManager getConnectManager() {
		return mDeviceInfo.connectManager;
	}

	public static String getExternalStoragePath() {
		// Read from Environment on every call rather than cached. initPaths calls it for both
		// appPath and docPath.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static void purge() {
		// Drops the shared instance. Every getter without a null check throws NullPointerException
		// until init() runs again.
		if (mDeviceInfo != null) {
			mDeviceInfo.activityManager = null;
			mDeviceInfo = null;
		}
	}

	public static boolean CheckGoogleApiAvailable() {
		// Returns true only for ConnectionResult.SUCCESS; any other status, such as missing or
		// outdated services, gives false.
		int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(B1GameActivity.gameActivity);
		if (ConnectionResult.SUCCESS == isGooglePlayServicesAvailable) {
			return true;
		}
		return false;
	}

	public static boolean CheckAndroidOverP() {
		// Android 9 (P) is the first level with DisplayCutout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the top safe inset in pixels from the decor view's display cutout. It returns 0 below
	 * API 28, when the view, its root insets or the cutout is null, and on any Exception or Error.
	 */
	public static int GetNotchTopAndroidP() {
		int nNotchTop = 0;
		DebugUtil.LogErr(TAG, "GetNotchTopAndroidP =>0");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				DebugUtil.LogErr(TAG, "GetNotchTopAndroidP =>0.0");
				final View decorView = B1GameActivity.gameActivity.getWindow().getDecorView();
				if (decorView == null) {
					DebugUtil.LogErr(TAG, "GetNotchTopAndroidP =>1");
					return 0;
				}
				// getRootWindowInsets returns null while the view is not attached to a window, so
				// calls made that early return 0.
				WindowInsets aWindowInsets = decorView.getRootWindowInsets();
				if (aWindowInsets == null) {
					DebugUtil.LogErr(TAG, "GetNotchTopAndroidP =>2");
					return 0;
				}
				DisplayCutout displayCutout = aWindowInsets.getDisplayCutout();
				if (displayCutout == null) {
					DebugUtil.LogErr(TAG, "GetNotchTopAndroidP =>3");
					return 0;
				}
				nNotchTop = displayCutout.getSafeInsetTop();
				DebugUtil.LogErr(TAG, "GetNotchTopAndroidP =>4 " + nNotchTop);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			return 0;
		} catch (Error e) {
			DebugUtil.LogErr(TAG, "getHasNotchInAndroidP Error" + e);
			return 0;
		}
		return nNotchTop;

	}

	/**
	 * Same lookup and fallbacks as GetNotchTopAndroidP, but for the right safe inset.
	 */
	public static int GetNotchRightAndroidP() {
		int nNotchRight = 0;
		DebugUtil.LogErr(TAG, "GetNotchRightAndroidP =>0");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				DebugUtil.LogErr(TAG, "GetNotchRightAndroidP =>0.0");
				final View decorView = B1GameActivity.gameActivity.getWindow().getDecorView();
				if (decorView == null) {
					DebugUtil.LogErr(TAG, "GetNotchRightAndroidP =>1");
					return 0;
				}
				WindowInsets aWindowInsets = decorView.getRootWindowInsets();
				if (aWindowInsets == null) {
					DebugUtil.LogErr(TAG, "GetNotchRightAndroidP =>2");
					return 0;
				}
				DisplayCutout displayCutout = aWindowInsets.getDisplayCutout();
				if (displayCutout == null) {
					DebugUtil.LogErr(TAG, "GetNotchRightAndroidP =>3");
					return 0;
				}
				nNotchRight = displayCutout.getSafeInsetRight();
				DebugUtil.LogErr(TAG, "GetNotchRightAndroidP =>4 " + nNotchRight);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			return 0;
		} catch (Error e) {
			DebugUtil.LogErr(TAG, "GetNotchRightAndroidP Error" + e);
			return 0;
		}
		return nNotchRight;
	}

	/**
	 * Same lookup and fallbacks as GetNotchTopAndroidP, but for the left safe inset.
	 */
	public static int GetNotchLeftAndroidP() {
		int nNotchLeft = 0;
		DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP =>0");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP =>0.0");
				final View decorView = B1GameActivity.gameActivity.getWindow().getDecorView();
				if (decorView == null) {
					DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP =>1");
					return 0;
				}
				WindowInsets aWindowInsets = decorView.getRootWindowInsets();
				if (aWindowInsets == null) {
					DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP =>2");
					return 0;
				}
				DisplayCutout displayCutout = aWindowInsets.getDisplayCutout();
				if (displayCutout == null) {
					DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP =>3");
					return 0;
				}
				nNotchLeft = displayCutout.getSafeInsetLeft();
				DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP =>4 " + nNotchLeft);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			return 0;
		} catch (Error e) {
			DebugUtil.LogErr(TAG, "GetNotchLeftAndroidP Error" + e);
			return 0;
		}
		return nNotchLeft;
	}

}
