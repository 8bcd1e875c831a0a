/*
 * Bridges the game's native and Lua layer to Android services: device info, network state, URLs,
 * mail, alerts, web views, sharing and locale storage, mostly by delegating to other helper
 * classes. Every method is static and reaches the app through GameActivity.gameActivity and
 * GameActivity.gameHandler, so these must be set before any call. Work that touches views or
 * starts activities moves to the UI thread through runOnUiThread or a handler post. Calls back
 * into native code are queued on mGLView so they run on its GL thread. Most methods return at once
 * and the queued work runs later.
 */
package com.brivitor.piratesjourney.utils.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.R;
import com.brivitor.piratesjourney.google.gcm.GCMUtils;
import com.brivitor.piratesjourney.utils.alert.CustomAlertDialog;
import com.brivitor.piratesjourney.utils.data.DataUtils;
import com.brivitor.piratesjourney.utils.system.DebugUtil;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;
import com.brivitor.piratesjourney.utils.webview.WebViewUtils;
import com.brivitor.piratesjourney.utils.weibo.WeiboUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    private static final boolean DEBUG = false;

    /**
     * Sets up the native side through initJNI. purge later releases it on the GL thread.
     */
    public static void init(){
        initJNI();
    }

    /**
     * Ends the app by killing this process through its own pid.
     */
    public static void killSelf() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);

    }

    public static String getAppVersion(){
        return DeviceInfo.getVersionName();
    }

    public static String getTimeZone(){
        return DeviceInfo.getTimeZone();
    }

    public static String getUDID(){
        return DeviceInfo.getUdid();
    }

    public static String getMacAddress(){
        return DeviceInfo.getMacAddress();
    }

    /**
     * Returns a drag threshold of 6 pixels at 132 dpi, scaled by the screen's vertical density. At
     * ydpi 264 this gives 6 * 264 / 132 = 12, and any fraction is dropped by the int cast.
     */
    public static int getDragPixes(){
        DisplayMetrics dm = new DisplayMetrics();
        GameActivity.gameActivity.getWindowManager().getDefaultDisplay().
                getMetrics(dm);
        return (int) (6 * dm.ydpi / 132);
    }

    public static String getGameName(){
        return DeviceInfo.getAppName();
    }

    public static String getDeviceLanguage(){
        return DeviceInfo.getLanguage();
    }

    public static String getBundleIdentifier(){
        return DeviceInfo.getPackageName();
    }

    public static String getDeviceVersion(){
        return DeviceInfo.getDeviceVersion();
    }

    public static String getOSVersion() {
        return DeviceInfo.getOsVersion();
    }

    public static String getDeviceToken(){
        return GCMUtils.RegId;
    }

    /**
     * Wake lock changes go through gameHandler messages, so a true argument acquires the lock and
     * false releases it on the handler's thread rather than the caller's.
     */
    public static void disableIdleTimer(boolean disable){
        if(disable){
            GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_ACQUIRE_WAKE_LOCK);
        }else{
            GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_RELEASE_WAKE_LOCK);
        }
    }

    private static String formatUrl(String url){
        if(!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))){
            return String.format("http://%s", url);
        }
        return url;
    }

    public static void openURL(String url) {
        final String formatUrl = formatUrl(url);
        // The URL is resolved once before posting, so the Runnable captures the final formatted
        // string.
        GameActivity.gameHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatUrl));
                    // Market links are started directly so the store app opens. Other URLs go
                    // through a chooser titled with open_url_tip.
                    if (formatUrl.indexOf("market://") != -1) {
                        GameActivity.gameActivity.startActivity(intent);
                    } else {
                        GameActivity.gameActivity.startActivity(Intent.createChooser(intent, GameActivity.gameActivity.getString(R.string.open_url_tip)));
                    }
                } catch (Exception e) {
                    // No market app available: fall back to the Play Store web page
                    if (formatUrl.indexOf("market://") != -1) {
                        String googlePlayUrl = "http://play.google.com/store/apps/details?" + formatUrl.substring("market://details?".length());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl));
                        GameActivity.gameActivity.startActivity(Intent.createChooser(intent, GameActivity.gameActivity.getString(R.string.open_url_tip)));
                    } else {
                        // Failures for non-market URLs are only logged, and the caller is not
                        // told.
                        DebugUtil.LogException(TAG, e);

                    }
                }
            }
        });
    }

    /**
     * Returns 1 when the Wi-Fi network type is valid and its network is connected, otherwise 0.
     */
    public static int isReachableWifi() {
        int reachable = 0;
        DeviceInfo.getConnectManager();
        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                reachable = 1;
            }
        }
        return reachable;
    }

    /**
     * Returns 1 if either mobile data or Wi-Fi is connected, and 0 otherwise. Wi-Fi is checked
     * only when mobile data is not connected.
     */
    public static int isNetConnected() {
        int connected = 0;
        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
            NetworkInfo mobileInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isConnected()) {
                connected = 1;
            }
        }
        if (connected == 0 && ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                connected = 1;
            }
        }

        return connected;
    }

    /**
     * Shows a modal alert with one OK button. The tag is stored on the dialog and handed back to
     * native code when the button is pressed.
     */
    public static void showAlertView(final String message, final int tag) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CustomAlertDialog alertDialog = new CustomAlertDialog(GameActivity.gameActivity);
                // A null message is shown as an empty string. setCancelable(false) keeps back
                // presses from dismissing the dialog, so the OK handler is the path to the
                // callback.
                alertDialog
                        .setAlertTag(tag)
                        .setMessageTxt(message == null ? "" : message)
                        .setPositiveBtn(GameActivity.gameActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomAlertDialog alert = (CustomAlertDialog) dialog;
                                // The tag is read back from the dialog rather than taken from the
                                // captured parameter, and is copied into a final local so the
                                // queued Runnable can use it.
                                final int alertTag = alert.getAlertTag();
                                // The callback into native code is queued on mGLView so it runs on
                                // the GL thread, not the UI thread that handles the click.
                                GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

                                    @Override
                                    public void run() {
                                        callLuaOnAlertViewCanceled(alertTag);
                                    }
                                });
                            }
                        })
                        .setCancelable(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Opens a mail chooser with receiver, subject and body filled in. It returns true once the
     * chooser is started, whatever the user does next.
     */
    public static boolean sendMail(String receiver, String subject, String content){

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ receiver});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        GameActivity.gameActivity.startActivity(Intent.createChooser(intent, GameActivity.gameActivity.getString(R.string.send_mail_tip)));
        return true;
    }

    /**
     * Converts the game's own language code to the iOS-style code before storing it, for example
     * "cn" to "zh_Hans" and unknown codes to "en".
     */
    public static void setLocale(String lang) {
        setLocale(GameActivity.gameActivity, LocaleUitls.getIOSLanguageCodeFromLua(lang));
    }

    public static void setLocale(Activity activity, String lang) {
        // The code is saved only when it differs from the stored game language, so repeating the
        // same value writes nothing. A null lang throws.
        if(!lang.equals(DataUtils.getGameSetLanguageCode())){
            DataUtils.saveStringValue(DataUtils.KEY_GAME_SET_LANGUAGE, lang);

        }
    }

    /**
     * Implemented in the native library. Inside this class, the non-public ones are called from
     * init or from wrappers that queue them on the GL thread.
     */
    public static native void restartGame();

    public static native void NotifySNS(String message);

    private static native void initJNI();

    public static native void callLuaHandleWebViewURL(String url);

    private static native void callLuaOnResume();

    private static native void callLuaOnPause();

    static native void callLuaOnAlertViewCanceled(int tag);

    private static native void releaseJNI();

    /**
     * A result of 0 means the Lua side did not handle the back key, and onBackPressed relies on
     * this.
     */
    public static native int callLuaOnBackPressed();

    /**
     * Encodes with the single-argument URLEncoder form, which uses the platform default charset.
     * On any exception the input is returned unchanged.
     */
    public static String urlEncode(String tobeEncoded) {
        String ret = tobeEncoded;
        try {
            ret = URLEncoder.encode(tobeEncoded);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return ret;
    }

    /**
     * Mirrors urlEncode: decodes with the default charset and returns the input unchanged if
     * decoding throws, for example on a malformed % escape.
     */
    public static String urlDecode(String tobeDecoded) {
        String ret = tobeDecoded;
        try {
            ret = URLDecoder.decode(tobeDecoded);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return ret;
    }


    /**
     * Returns the MD5 of the text as 32 uppercase hex digits, or an empty string if no MD5 digest
     * is available.
     */
    public static String md5Encode(String text) {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
            return "";
        }

        char[] cd = text.toCharArray();

        byte[] hashtext = new byte[cd.length];

        // Each char is cast to a byte, which keeps only its low 8 bits. ASCII text therefore
        // hashes byte for byte, but a char above 0xFF such as U+4E2D becomes 0x2D.
        for (int i=0; i<cd.length; i++) {
            hashtext[i] = (byte)cd[i];
        }

        byte[] bytes = md.digest(hashtext);

        StringBuffer hexValue = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {

            // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 becomes 255
            // rather than a negative int.
            int val = bytes[i] & 0xff;

            // toHexString drops leading zeros, so values below 16 get a 0 prefix to keep two
            // digits per byte, and 10 becomes "0a".
            if (val < 16) {

                hexValue.append("0");

            }

            hexValue.append(Integer.toHexString(val));

        }

        return hexValue.toString().toUpperCase();
    }

    /**
     * @param args format:"key0,value0,key1,value1,key2,value2,..."
     */
    public static void AddFlurryEvent(final String event, final String args) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                String[] sArray = args.split(",");

                // Pairs are read two at a time, and the loop stops before a lone trailing key, so
                // "a,1,b" yields only a=1. A later duplicate key overwrites the earlier value, and
                // a null args throws on the UI thread.
                for(int i = 0, len = sArray.length; i < len - 1; i += 2) {
                    params.put(sArray[i], sArray[i+1]);
                }
            }
        });
    }

    /**
     * create a webview
     */
    public static boolean createWebview(final String html, final int x, final int y, final int w, final int h) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebViewUtils.createWebView(html, x, y, w, h);
            }
        });
        // True is returned before WebViewUtils.createWebView has run, so it does not report
        // whether creation worked.
        return true;
    }

    /**
     * Like the other web view calls here, it goes through runOnUiThread, so calls made from one
     * thread reach WebViewUtils in the order they were made.
     */
    public static void hideWebview(final boolean isVisible) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebViewUtils.hideWebView(isVisible);
            }
        });
    }

    public static void destroyWebview() {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebViewUtils.destroyWebView();
            }
        });
    }

    public static void moveWebview(final int x, final int y) {

        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebViewUtils.moveWebView(x, y);
            }
        });
    }

    public static void ShareWeixin(String message) {
    }

    public static void ShareWeibo(final String message) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WeiboUtils.ShareContent(message);
            }
        });
    }

    /**
     * Resume and pause notices are queued on the GL thread, the same thread as the other native
     * calls in this class.
     */
    public static void onLuaResume() {
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

            @Override
            public void run() {
                callLuaOnResume();
            }
        });
    }

    public static void onLuaPause() {
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

            @Override
            public void run() {
                callLuaOnPause();
            }
        });
    }

    /**
     * Releases the native side set up by init. It is queued like the other native calls, so it
     * runs after any that are already waiting.
     */
    public static void purge() {
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

            @Override
            public void run() {
                releaseJNI();
            }
        });
    }

    /**
     * Lua gets the back key first on the GL thread. Only when it returns 0 is the exit dialog
     * shown, which takes another hop back to the UI thread.
     */
    public static void onBackPressed() {
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

            @Override
            public void run() {
                int ret = callLuaOnBackPressed();
                // Lua did not handle the back key: show the exit dialog
                if (ret == 0) {
                    GameActivity.gameActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            GameActivity.gameActivity.showDialog(GameActivity.DIALOG_EXIT_GAME);
                        }
                    });
                }
            }
        });
    }
}
