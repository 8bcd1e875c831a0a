/*
 * Takes a one-time snapshot of phone, memory, screen, locale, app and storage-path details and
 * exposes it through static getters. init() builds the single instance, and its constructor runs
 * each init step once to fill the fields; nothing is refreshed later, so values such as available
 * memory reflect the moment of creation. The screen step also picks a stage size from the aspect
 * ratio and derives the pixels-per-stage-unit scales. Most getters dereference the instance
 * without a check, so init() must run before them and purge() ends their use.
 */
package com.brivitor.piratesjourney.utils.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.R;
import com.brivitor.piratesjourney.utils.common.CommonUtils;
import com.brivitor.piratesjourney.utils.data.DataUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
    public static final String APP_SUB_PATH = "/brivitor/piratesjourney/AppData";
    public static final String DOC_SUB_PATH = "/brivitor/piratesjourney/Documents";

    private static final String TAG = "DeviceInfo";
    /**
     * Single instance set by init() and cleared by purge(); every static getter reads through it.
     */
    private static DeviceInfo mDeviceInfo = null;
    private ActivityManager activityManager = null;
    private ConnectivityManager connectManager = null;

    private int screenWidth;
    private int screenHeight;
    /**
     * Defaults only; initScreenInfo overwrites both stage sizes on every branch.
     */
    private float STAGE_WIDTH = 960.f;
    private float STAGE_HEIGHT = 640.f;

    private String osVersion = "";
    private String deviceVersion = "";
    private long cpuMaxFreq = 0;
    private String macAddress = "";
    private String androidId = "";
    private String udid = "";
    private long totalMem = 0;
    private int heapSize = 0;

    private long availMem = 0;
    private long threshold = 0;

    private float heightScale = 1.f;
    private float widthScale = 1.f;

    private String language = null;
    private String country = null;
    private String timeZone = null;

    private String packageName = "";

    private String versionName = "";
    private int versionCode = 0;
    private String appName = "";

    private String docPath = null;
    private String appPath = null;
    private String homePath = null;
    private String tempPath = null;

    private static final boolean DEBUG_PHONE_INFO = true;
    private static final boolean DEBUG_MEM_INFO = true;
    private static final boolean DEBUG_PATH = true;
    private static final boolean DEBUG_APP_INFO = true;
    private static final boolean DEBUG_SYS_INFO = true;

    /**
     * The two managers come from the passed activity, but the init steps read
     * GameActivity.gameActivity directly, so that static must already be set when this runs.
     */
    public DeviceInfo(Activity activity){
        super();
        activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        connectManager = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        initSelf();
    }

    public static void init(){
        mDeviceInfo = new DeviceInfo(GameActivity.gameActivity);
    }

    /**
     * Each step fills only its own fields, except that initPhoneInfo also sets androidId as a side
     * effect of building the UDID.
     */
    private void initSelf(){
        initPhoneInfo();
        initMemInfo();
        initScreenInfo();
        initSysInfo();
        initAppInfo();
        initPaths();
    }

    private void initPhoneInfo(){
         osVersion = android.os.Build.VERSION.RELEASE;
         // Joins brand, model and product with underscores, giving a string of the form
         // "brand_model_product".
         deviceVersion = String.format("%s_%s_%s", android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.PRODUCT);
         cpuMaxFreq = getCpuMaxFrequence();
         macAddress = getMac_Address();
         udid = getUDID();

         if(DEBUG_PHONE_INFO) {
             DebugUtil.LogVerbose(TAG, String.format("osVersion: %s", osVersion));
             DebugUtil.LogVerbose(TAG, String.format("deviceVersion: %s", deviceVersion));
             DebugUtil.LogVerbose(TAG, String.format("CPU max frequence: %d", cpuMaxFreq));
             DebugUtil.LogVerbose(TAG, String.format("Mac Address: %s", macAddress));
             DebugUtil.LogVerbose(TAG, String.format("UDID: %s", udid));
             DebugUtil.LogVerbose(TAG, String.format("CPU_ABI: %s", Build.CPU_ABI));
             DebugUtil.LogVerbose(TAG, String.format("CPU_ABI2: %s", Build.CPU_ABI2));
         }
    }

    /**
     * Reads only the first line of /proc/meminfo and keeps the number between the colon and " kB".
     * For example, "MemTotal:    2048000 kB" becomes "2048000 kB" after the trim and then 2048000.
     * An IOException is logged and leaves 0.
     */
    private long getTotalMemory()
    {
        String memInfoPath = "/proc/meminfo";

        String subString = "";
        long capacity = 0;

        try {
            FileReader localFileReader = new FileReader(memInfoPath);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 2048);
            String strLine = localBufferedReader.readLine();
            int beginIndex = strLine.indexOf(":");

            subString = strLine.substring(beginIndex + 1).trim();
            int endIndex = subString.indexOf(" kB");
            subString = subString.substring(0, endIndex);
            capacity = Long.valueOf(subString);

            localBufferedReader.close();
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
        }

        return capacity;
    }

    /**
     * Runs cat on the cpu0 cpufreq file in a child process and parses its output as a long; the
     * kernel reports this value in kHz. Returns 0 when the process fails, prints nothing, or
     * prints text that does not parse.
     */
    private long getCpuMaxFrequence(){
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in    = process.getInputStream();
            byte[] re = new byte[24];
            // Reads the output in 24-byte chunks and appends each chunk until end of stream; the
            // trim before parsing strips the trailing newline.
            while(in.read(re) != -1){
                result+= new String(re);
            }
            in.close();
            process.destroy();
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            result = "";
        }

        long freq = 0;
        if( result.equals("") ) {
            freq = 0;
        } else {
            try {
                freq = Long.valueOf(result.trim());
            } catch (Exception ex) {
                DebugUtil.LogException(TAG, ex);
                freq = 0;
            }
        }

        return freq;
    }

    /**
     * Returns an empty string when there is no connection info or its MAC is null, so callers
     * never receive null from this method.
     */
    private String getMac_Address(){
        String macAddress = "";

        WifiManager wifiMan = (WifiManager) GameActivity.gameActivity.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        if(wifiInfo != null && wifiInfo.getMacAddress() != null ) {
            macAddress = wifiInfo.getMacAddress();
        } else {
            DebugUtil.LogDebug(TAG, String.format("wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s"
                    , wifiInfo == null, wifiInfo != null && wifiInfo.getMacAddress() == null));
            macAddress = "";
        }

        return macAddress;
    }

    /**
     * Hashes androidId followed by the serial with CommonUtils.md5Encode. If the serial cannot be
     * read, the hash is taken over androidId alone.
     */
    private String getUDID() {
        String serial = "";

        androidId = android.provider.Settings.Secure.getString(GameActivity.gameActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        DebugUtil.LogDebug(TAG, String.format("AndroidID: %s", androidId));

        // Build.SERIAL is read by reflection only above FROYO (API 8); any failure is logged and
        // leaves the serial empty.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            try {
                serial = android.os.Build.class.getField("SERIAL").get(null).toString();
                DebugUtil.LogDebug(TAG, "Serial: " + serial);
            } catch(Exception ex) {
                DebugUtil.LogException(TAG, ex);
            }
        }

        return CommonUtils.md5Encode(androidId + serial);
    }

    private void initMemInfo(){
        // /proc/meminfo reports kB, so multiplying by 1024 stores bytes: 2048000 kB becomes
        // 2097152000.
        totalMem = getTotalMemory() * 1024;

        // Per-app heap limit in megabytes, as the log line below prints it.
        heapSize = activityManager.getMemoryClass();

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        availMem = info.availMem;
        threshold = info.threshold;

        if(DEBUG_MEM_INFO){
            DebugUtil.LogVerbose(TAG, String.format("Total memory: %s", DataUtils.formatSize(totalMem)));
            DebugUtil.LogVerbose(TAG, String.format("Heapsize per app: %dMB", heapSize));
            DebugUtil.LogVerbose(TAG, String.format("Current available memory: %s" , DataUtils.formatSize((availMem))));
            DebugUtil.LogVerbose(TAG, String.format("Threshold of available memory: %s", DataUtils.formatSize(threshold)));
            DebugUtil.LogVerbose(TAG, "Is current state low memory: " + info.lowMemory);
        }
    }

    /**
     * Stage size is chosen from long side over short side. For example, 1920x1080 landscape gives
     * 1.778 > 1.6388888 and so a 1136x640 stage. Likewise, 1024x768 gives 1.333 < 1.4166667 and so
     * a 1024x768 stage. Ratios between the two bounds keep 960x640, with width and height swapped
     * in portrait.
     */
    private void initScreenInfo(){
        WindowManager wm = GameActivity.gameActivity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // A square display counts as portrait, and its ratio of 1.0 falls into the smallest-ratio
        // bucket.
        boolean isLandscape = display.getWidth() > display.getHeight();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        float screenRatio = isLandscape ? (float) screenWidth / screenHeight : (float) screenHeight / screenWidth;
        float MIN_STD_RATIO = 1.4166667f;
        float MAX_STD_RATIO = 1.6388888f;
        if(screenRatio > MAX_STD_RATIO) { // long side / short side > 1.6388888
            STAGE_WIDTH = isLandscape ? 1136.f : 640.f;
            STAGE_HEIGHT = isLandscape ? 640.f : 1136.f;

        } else if(screenRatio < MIN_STD_RATIO) { // long side / short side < 1.4166667
            STAGE_WIDTH = isLandscape ? 1024.f : 768.f;
            STAGE_HEIGHT = isLandscape ? 768.f : 1024.f;

        } else {
            STAGE_WIDTH = isLandscape ? 960.f : 640.f;
            STAGE_HEIGHT = isLandscape ? 640.f : 960.f;
        }

        // Scales are pixels per stage unit on each axis. For 1920x1080 on a 1136x640 stage, that
        // is 1920/1136 ≈ 1.690 wide and 1080/640 = 1.6875 high.
        widthScale = screenWidth / STAGE_WIDTH;
        heightScale = screenHeight / STAGE_HEIGHT;

        DebugUtil.LogVerbose(TAG, String.format("Screen size: %d x %d, widthScale: %f, heightScale: %f"
            , screenWidth, screenHeight, widthScale, heightScale));
    }

    private void initSysInfo(){
        language = DataUtils.getDeviceLanguage();
        country = Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getID();

        if(DEBUG_SYS_INFO) {
            DebugUtil.LogVerbose(TAG, "Language: " + language);
            DebugUtil.LogVerbose(TAG, "Country: " + country);
            DebugUtil.LogVerbose(TAG, "TimeZone: " + timeZone);
        }
    }

    private void initAppInfo(){
        // Also sets packageName, which the getPackageInfo lookup below needs. If that lookup
        // fails, versionName stays "" and versionCode stays 0.
        appName = GameActivity.gameActivity.getString(R.string.app_name);
        packageName = GameActivity.gameActivity.getPackageName();

        PackageManager pm = GameActivity.gameActivity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.LogException(TAG, e);
        }

        if(DEBUG_APP_INFO) {
            DebugUtil.LogVerbose(TAG, String.format("VersionName: %s, versionCode: %d", versionName, versionCode));
        }
    }

    private void initPaths(){
        // Both external paths hang off the shared external storage root. The home and temp paths
        // are private to the app.
        File externDir = Environment.getExternalStorageDirectory();
        appPath = externDir.getAbsolutePath() + APP_SUB_PATH; // "<external storage>/brivitor/piratesjourney/AppData"
        docPath = externDir.getAbsolutePath() + DOC_SUB_PATH; // "<external storage>/brivitor/piratesjourney/Documents"

        // app home path "/data/data/packagename/files" , to store the app spec data
        homePath = GameActivity.gameActivity.getFilesDir().getAbsolutePath();

        // app temp path "/data/data/packagename/cache"
        tempPath = GameActivity.gameActivity.getCacheDir().getAbsolutePath();

        // mkdirs returns false both when a directory already exists and when creation fails; that
        // result is not checked, so existing directories pass through quietly.
        ensurePathExists(appPath);
        ensurePathExists(docPath);
        ensurePathExists(homePath);
        ensurePathExists(tempPath);

        if(DEBUG_PATH) {
            DebugUtil.LogInfo(TAG, String.format("appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s"
                    , appPath, docPath, homePath, tempPath));
        }
    }

    /**
     * Only a thrown exception is logged; a directory that cannot be created leaves no trace here.
     */
    private void ensurePathExists(String path){
        try {
            File file = new File(path);
            file.mkdirs();
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
        }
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

    public static String getTempPath() {
        return mDeviceInfo.tempPath;
    }

    public static float getWidthScale(){
        return mDeviceInfo.widthScale;
    }

    public static float getHeightScale(){
        return mDeviceInfo.heightScale;
    }

    /**
     * Smaller of the two axis scales. With the 1920x1080 example, getMinScale gives 1.6875 and
     * getMaxScale gives about 1.690.
     */
    public static float getMinScale(){
        return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.heightScale : mDeviceInfo.widthScale;
    }

    public static float getMaxScale(){
        return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.widthScale : mDeviceInfo.heightScale;
    }

    /**
     * Unlike most getters, the two screen-size getters return 0 before init() or after purge()
     * instead of failing on a null instance.
     */
    public static int getScreenWidth(){
        return mDeviceInfo != null ? mDeviceInfo.screenWidth : 0;
    }

    public static int getScreenHeight(){
        return mDeviceInfo != null ? mDeviceInfo.screenHeight : 0;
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

    public static String getUdid() { return mDeviceInfo.udid; }

    public static long getThreshold() {
        return  mDeviceInfo.threshold;
    }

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

    /**
     * Drops the activityManager reference and the instance. After this, every getter except the
     * screen-size pair throws NullPointerException until init() runs again.
     */
    public static void purge(){
        if(mDeviceInfo != null){
            mDeviceInfo.activityManager = null;
            mDeviceInfo = null;
        }
    }
}
