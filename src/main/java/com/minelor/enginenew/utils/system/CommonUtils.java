/*
 * Static helpers for the running game: device and network facts, clipboard access, file hashing,
 * app-store navigation, asset and OBB copying, and restarting or exiting the app. Many methods
 * reach the platform through the static B1GameActivity.gameActivity, so that field must be set
 * before they are called. Device facts mostly pass straight through from DeviceInfo, and asset and
 * OBB work goes to DataUtils. Yes/no answers are returned as 1 or 0 ints. Store methods try one
 * URI and fall back to a second one when no activity can handle the first.
 */
package com.minelor.enginenew.utils.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.minelor.engine.utils.data.DataUtils;
import com.minelor.woman.B1GameActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    private final static String TAG = "CommonUtils";
    private final static boolean DEBUG = true;

    /**
     * Holds the script file name and line number pulled from an error string by extraTag; the line
     * number is kept as text, "0" when none was found.
     */
    static class ExceptionTag {
        public String tag;
        public String lineNum;

        public ExceptionTag(String tag, String lineNum) {
            this.tag = tag;
            this.lineNum = lineNum;
        }
    };

    public static void TgtsSetUserId(String user_id){
    }

    public static void TgtsSetPushToken(String push_token){
    }

    public static void TgtsTrackEvent(String event_code){
    }

    public static void TgtsSetCurrency(String currency){
    }

    public static void TgtsBeginPay(String order_id, String ptype, double price, int quantity){
    }

    public static void TgtsEndPay(String order_id, String ptype,
                                  double price, int quantity, String trans_real_id,
                                  boolean succeed) {
    }

    public static void TgtsEndPayStore(String order_id, String ptype,
                                  double price, int quantity, String trans_real_id,
                                  boolean succeed) {
    }

    public static void TgtsCancelPay(String order_id, String ptype, double price, int quantity) {
    }

    /**
     * Scans every installed package for an exact, case-sensitive name match, for example
     * "com.example.app". It returns false when the game activity is not yet set or the list is
     * null.
     */
    public static boolean isAppInstalled(String uri) {
        if(B1GameActivity.gameActivity != null) {
            PackageManager pm = B1GameActivity.gameActivity.getPackageManager();
            List<PackageInfo> pis = pm.getInstalledPackages(0);

            if (pis != null) {
                for (int i = 0; i < pis.size(); i++) {
                    if (pis.get(i).packageName.equals(uri)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public  static String   customParam = "";

    public static String s_gameUserId = "";

    public static void showExitGameDialog() {
    }

    /**
     * Kills the process at once without finishing the activity; any exception is swallowed, so
     * callers get no signal of failure.
     */
    public static void killSelf() {
        try {
            DebugUtil.LogErr(TAG, "Some error occured, kill self");
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ex) {
        }
    }

    public static String getAppVersion() {
        return DeviceInfo.getVersionName();
    }

    public static String getTimeZone() {
        return DeviceInfo.getTimeZone();
    }

    public static String getUDID() {
        return DeviceInfo.getUdid();
    }

    public static String getAndroidID() {
        return DeviceInfo.getAndroidId();
    }

    public static String getADID() {
        return DeviceInfo.getAdid();
    }

    public static String getDeviceID() {
        return DeviceInfo.getDeviceID();
    }

    /**
     * Only changes the separator, so "aa:bb:cc" comes back as "aa-bb-cc".
     */
    public static String getMacAddress() {
        return DeviceInfo.getMacAddress().replace(":", "-");
    }

    /**
     * Converts the boolean check to 1 for rooted and 0 otherwise, matching the int flags used by
     * the other checks.
     */
    public static int isRootedDevice() {
        boolean res = DeviceCheck.isDeviceRooted();
        return res?1:0;
    }

    public static int getNetworkType() {
        // -1 stands for no connected network, a connected type other than Wi-Fi or mobile, or an
        // exception such as a missing game activity.
        int networkType = -1;
        try {
            final ConnectivityManager cm = (ConnectivityManager) B1GameActivity.gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isConnected()) {
                final int networkTypeValue = activeNetwork.getType();
                // Wi-Fi maps to 1, and every mobile connection maps to 0 through the switch below.
                if(networkTypeValue == ConnectivityManager.TYPE_WIFI) {
                    networkType = 1;
                } else if(networkTypeValue == ConnectivityManager.TYPE_MOBILE) {
                    final int networkClass = activeNetwork.getSubtype();
                    // every mobile subtype is reported as 0
                    switch(networkClass) {
                        default:
                            networkType = 0;
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return networkType;
    }

    public static String getInstallerName () {
        String packageName = B1GameActivity.gameActivity.getPackageName();
        PackageManager mPackageManager = B1GameActivity.gameActivity.getPackageManager();
        // Can be null when the platform knows no installer for this package, for example a
        // sideloaded build.
        return mPackageManager.getInstallerPackageName(packageName);
    }

    public static int isQEmuEnvDetected() {
        // 1 when the CPU info names an x86 vendor, else 0.
        return isEmulatorFromCpu()?1:0;
    }

    //检查CPU架构信息是否合法
    private static boolean isEmulatorFromCpu() {
        String cpuInfo = DeviceInfo.getCupInfo();
        DebugUtil.LogDebug(TAG, cpuInfo);
        if (!TextUtils.isEmpty(cpuInfo)) {
            // The match is case-sensitive, so only the lowercase substrings "intel" and "amd"
            // count; empty or null CPU info is never treated as an emulator.
            if (cpuInfo.contains("intel") || cpuInfo.contains("amd")) {
                return true;
            }
        }
        return false;
    }

    public static int getDragPixes()
    {
        final int DRAG_THRESHOLD_MM = 6;

        DisplayMetrics metrics = new DisplayMetrics();
        B1GameActivity.gameActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float dpi = metrics.ydpi;
        final float TIMES_PER_CHECK_MM = 132f;
        // Scales a 6 mm threshold by the vertical dpi and truncates toward zero. For example, ydpi
        // 440 gives 6 * 440 / 132 = 20 pixels, and ydpi 160 gives 960 / 132 = 7.27, so 7.
        int dragPixes = (int) (DRAG_THRESHOLD_MM * dpi / TIMES_PER_CHECK_MM);

        DebugUtil.LogDebug(TAG, String.format("x.dpi: %f, y.dpi: %f, dragPixes: %d", metrics.xdpi, metrics.ydpi, dragPixes));

        return dragPixes;
    }

    public static String getGameName() {
        return DeviceInfo.getAppName();
    }

    public static String getDeviceLanguage(){
        return DeviceInfo.getLanguage();
    }

    public static long getAndroidDeviceMem() {
        return DeviceInfo.getTotalMem();
    }

    public static void ExitGame() {
        // finish() is posted to the UI thread, so this may be called from any thread; the activity
        // finishes after this method returns.
        B1GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                B1GameActivity.gameActivity.finish();
            }
        });
    }

    public static int getAndroidDeviceAvailMem () {
        long availMem = DeviceInfo.getAvailMem();
        // Goes through a string round trip to narrow the long; a value above Integer.MAX_VALUE
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(Long.valueOf(availMem).toString());
    }

    public static String getBundleIdentifier () {
        return DeviceInfo.getPackageName();
    }

    public static String getDeviceVersion () {
        return DeviceInfo.getDeviceVersion();
    }

    public static String getOSVersion () {
        return DeviceInfo.getOsVersion();
    }

    public static int isReachableWifi() {
         boolean reachableWifi = false;
	     try {
	    	 // Gives 1 only when the Wi-Fi type is valid, the connectivity manager exists, its
	    	 // Wi-Fi info is non-null and that network is connected. A NullPointerException during
	    	 // the lookup yields 0.
	    	 reachableWifi = ((ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI) && (DeviceInfo.getConnectManager() != null)) ? ((DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) ? DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() : false) : false);
	     } catch (NullPointerException e) {
	    	 reachableWifi = false;
	     }
	    return reachableWifi?1:0;
	}
	    
	public static int isNetConnected() {
        boolean mobileConnected = false;
        // Mobile is checked first, and Wi-Fi is queried only when mobile is not connected. Either
        // one connected gives 1.
        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
            if (DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                mobileConnected = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            }
        }
        boolean wifiConnected = false;
        if (!mobileConnected && ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            if (DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                wifiConnected = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
        }
        return (mobileConnected || wifiConnected)?1:0;
    }

	public static ExceptionTag extraTag(String src) {
		// The greedy patterns take the text after the last slash or backslash and before the last
		// "lua". For example, "scripts/ui/main.lua:42: attempt" gives tag "main.lua" and line
		// "42". Without a separator and "lua", the tag is "Throwable", and without ":digits" the
		// line is "0".
		Pattern p = Pattern.compile(".*[\\\\/](.*).lua");
		Matcher m = p.matcher(src);
		String tag = m.find()?(m.group(1) + ".lua"):"Throwable";

		p = Pattern.compile(":([0-9]+)");
		m = p.matcher(src);
		String ln = m.find()?m.group(1):"0";

		return new ExceptionTag(tag, ln);
	}
	
	public static String extraException(String src) {
		// Keeps what follows the last slash or backslash: "a/b/Err: msg" becomes "Err: msg". Input
		// with no separator is returned unchanged.
		Pattern p = Pattern.compile(".*[\\\\/](.*)");
		Matcher m = p.matcher(src);
		return m.find()?m.group(1):src;
	}
	
	/**
	 * Created when the class is initialized, so it is bound to the looper of the thread that first
	 * loads CommonUtils. That thread needs a looper at that point, and every clipboard write runs
	 * on it.
	 */
	static  Handler handler = new Handler()
	{
		public  void handleMessage( Message msg)
		{
			
			try {
				Bundle data = msg.getData();
				// The "copy" key must match the one CopyStringToPastBoard puts in the bundle; a
				// missing key gives null, which is written as the clip text.
				String strCopy = data.getString("copy");
				ClipboardManager cmb = (ClipboardManager)B1GameActivity.gameActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				 
				cmb.setPrimaryClip(ClipData.newPlainText("text/plain", strCopy));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Does not touch the clipboard directly. It packs the text into a message for the class
	 * handler, so the copy happens later on the handler's thread.
	 */
	public static void CopyStringToPastBoard(String strCopy)
	{
		try {
			
			Message msg = new Message();
			Bundle   bundle = new Bundle();
			bundle.putString("copy",strCopy);
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static String getCopyStringToPastBoard()
	{
		ClipboardManager cmb = (ClipboardManager)B1GameActivity.gameActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// Returns "" when there is no clip, and null when the first item carries no text, such as
		// a URI-only clip. Items after the first are ignored.
		if (cmb.hasPrimaryClip())
		{
			ClipData cd = cmb.getPrimaryClip();
			 ClipData.Item item =cd.getItemAt(0);//此处是得到数据
			
			// Styled text is a CharSequence other than String, so it is read as plain text.
			return item.getText() == null ? null : item.getText().toString();
            
		}
		return "";
	}
	
	/**
	 * An exact, case-sensitive whitelist of feature names. Null and any other name give false.
	 */
	public static boolean IsSupport(String funcName)
	{
		if (funcName == null)
			return false;
		
		if (funcName.equals("TGTS"))
			return true;
		
		if(funcName.equals("PickPhoto")){
			return true;
		}
		if(funcName.equals("ScanQRCode")){
			return true;
		}
		if(funcName.equals("TakePhotoByMyCamera")){
			return true;
		}
        if(funcName.equals("IsAppInstalled")){
            return true;
        }

        if(funcName.equals("WeixinShareWithoutSdk")){
            return true;
        }
		return false;
	}
	
	public static String ExtCMD(String cmd, String arg)
	{
		return "false";
	}
	
	
	/**
	 * Returns 0 for a missing path, a directory or any exception, which cannot be told apart from
	 * an empty file.
	 */
	private static long GetFileSize(String strPath)
	{
		long fSize = 0;
        java.io.File f = null;
		try {
			f =new java.io.File(strPath);
			if(f.exists() && f.isFile())
			    fSize = f.length();
		} catch(Exception e) {
		}
        return fSize;
	}
	
	private static String GetFileSHA256(final String strFilePath)
	{
		return  GetFileSHA(strFilePath,"SHA-256");
	}
	
	/**
	 * Hashes the file in 1024-byte chunks. It returns "" when the file does not exist and null
	 * when the algorithm is unknown or reading fails.
	 */
	private static String GetFileSHA(final String  strFilePath, final String strType)
	{
		java.io.File f = null;
        byte[] buffer = new byte[1024];
        MessageDigest digest;

        f = new java.io.File(strFilePath);
        if (!f.exists()) {
        	return "";
    	}

        try {
            digest = MessageDigest.getInstance(strType);
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int len = 0;
            while((len = in.read(buffer, 0, 1024)) != -1) 
            {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
        	e.printStackTrace();
			return null;
        }
        // Reading the digest as a positive BigInteger drops leading zero bytes and digits. A
        // SHA-256 digest that starts with 0x0a therefore prints from "a" and is shorter than 64
        // characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16); 	
	}
	
	public static  boolean CopyAssetFolder(String srcName, String dstName)
	{
		
		return DataUtils.CopyAssetsDir(B1GameActivity.gameActivity, srcName, dstName);
	}
	
	public static boolean CopyFolderInMainObb(String srcName, String dstName)
	{
		return DataUtils.CopyFolderInMainObb(B1GameActivity.gameActivity, srcName, dstName);
	}
	
	public static boolean UnZipObb(String strObbFilePath)
	{
		return DataUtils.unZipObbFile(strObbFilePath, true);
	}
	
	public static boolean ExitObb()
	{
		return DataUtils.ExitObbFile();
	}
	
	public static  void GoToAppStore()
	{
        Activity activity = B1GameActivity.gameActivity;
        final String my_package_name=DeviceInfo.getPackageName();
        // Tries the market: scheme first and falls back to the web store URL only when no activity
        // handles it. If neither is handled, the second startActivity throws to the caller.
        String   url  = "market://details?id=" + my_package_name;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
        	activity.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
        	url = "http://play.google.com/store/apps/details?id="+my_package_name;
        	Uri uri2 = Uri.parse(url);
        	Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
        	activity.startActivity(intent2);
        }
	}
	
	/**
	 * A null or empty package name does nothing. Unlike GoToAppStore, this tries the web URL first
	 * and uses market: only as the fallback.
	 */
	public static void GoToGoogleAppStore(String package_name) {
		if (package_name == null || package_name.length() == 0) {
			return;
		}
		
		Activity activity = B1GameActivity.gameActivity;
		String url = "http://play.google.com/store/apps/details?id="
				+ package_name;
		Uri u = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, u);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			String url2 = "market://details?id=" + package_name;
			Uri u2 = Uri.parse(url2);
			Intent intent2 = new Intent(Intent.ACTION_VIEW, u2);
			activity.startActivity(intent2);
		}
	}

    /**
     * Same web-first, market-fallback order as the overload above, but for this app's own package
     * name.
     */
    public static void GoToGoogleAppStore()
    {
        Activity activity = B1GameActivity.gameActivity;

        final String my_package_name=DeviceInfo.getPackageName();

        String url = "http://play.google.com/store/apps/details?id="+my_package_name;
        Uri u = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, u);
        try
        {
            activity.startActivity(intent);
        }

        catch (ActivityNotFoundException anfe)
        {
            String url2 = "market://details?id="+my_package_name;
            Uri u2 = Uri.parse(url2);
            Intent intent2 = new Intent(Intent.ACTION_VIEW, u2);
            activity.startActivity(intent2);
        }

    }
    /**
     * Opens the amzn: product link and falls back to the market: link when nothing handles that
     * scheme.
     */
    public static void GoToAmazonStore(){
        Activity activity = B1GameActivity.gameActivity;

        final String my_package_name=DeviceInfo.getPackageName();

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("amzn://apps/android?p="+my_package_name));
            activity.startActivity(intent);
        }catch(ActivityNotFoundException anfe){
            String url2 = "market://details?id="+my_package_name;
            Uri u2 = Uri.parse(url2);
            Intent intent2 = new Intent(Intent.ACTION_VIEW, u2);
            activity.startActivity(intent2);
        }

    }
    public static void GoToSamsungStore(){
        Activity activity = B1GameActivity.gameActivity;

        final String my_package_name=DeviceInfo.getPackageName();

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("samsungapps://ProductDetail/"+my_package_name));                // 상세 page
            // Pinning the intent to the Samsung store package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which sends control to the
            // market: fallback.
            intent.setPackage("com.sec.android.app.samsungapps");
            activity.startActivity(intent);
        }catch(ActivityNotFoundException anfe){
            String url2 = "market://details?id="+my_package_name;
            Uri u2 = Uri.parse(url2);
            Intent intent2 = new Intent(Intent.ACTION_VIEW, u2);
            activity.startActivity(intent2);
        }

    }

    /**
     * The OneStore link uses the given store id, but the fallback market: link uses this app's
     * package name instead.
     */
    public static void GoToOneStore(String OneStoreId) {
        Activity activity = B1GameActivity.gameActivity;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("onestore://common/product/" + OneStoreId));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            String url2 = "market://details?id="
                    + DeviceInfo.getPackageName();
            Uri u2 = Uri.parse(url2);
            Intent intent2 = new Intent(Intent.ACTION_VIEW, u2);
            activity.startActivity(intent2);
        }

    }
	
	public static  void RestartApp()
	{
		final PackageManager pm = B1GameActivity.gameActivity.getPackageManager();
		final Intent intent = pm.getLaunchIntentForPackage(B1GameActivity.gameActivity.getPackageName());
		// Wraps the launcher intent for this package so the alarm can start it after the process
		// is gone.
		final PendingIntent mPendingIntent = PendingIntent.getActivity(B1GameActivity.gameActivity, 0, intent, 0);
		AlarmManager mgr = (AlarmManager)B1GameActivity.gameActivity.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set for the current time and has to be registered before the process is
		// killed. The alarm service outlives the process and fires the launch intent, which starts
		// a fresh instance.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
		B1GameActivity.gameActivity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * Implemented in a native library; calling either method before that library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native  void OnExtCMDResultJNI(final String strCMD, final String strArg, final String strExecType, final String strRetCode);
	public static native  void OnScreenshotNotification(String strPath);
	
	
	
	public static String TgtsGetSdkUid() {
		return "";
	}
	
	public static boolean CheckGoogleApiAvailable() {
		return DeviceInfo.CheckGoogleApiAvailable();
	}
	
	public static boolean SupportRuntimePermissions() {
		// Android 6 (M) is where runtime permissions begin.
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean CanReadObbFile(){
		return DataUtils.CheckCanReadObbFile();
	}

}
