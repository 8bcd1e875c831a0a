/*
 * PlatformInit must run first. It stores the activity, platform, config and frame layout in static
 * fields and adds the frame layout over the activity's content. Each request method casts sContext
 * to Activity and posts its platform call to the UI thread, so calling one before PlatformInit
 * throws. Reports go the other way through native methods, and LoginSuccess also records the uid
 * in the config. closeWebView removes the view that openWebView last stored in sPublicView.
 */
package com.dravalix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanberix.funcell.common.sdk.api.ChannelConfig;
import com.lanberix.funcell.common.sdk.api.IThirdPlatform;

/**
 * The engine's door to the channel SDK: the engine's requests are handed to the platform given
 * to PlatformInit on the UI thread, and the platform's results are reported to the engine.
 */
public class PlatformInterface {

    public interface OnHideGameLogoCallback {
        void hideLogo();
    }

    /**
     * Must be an Activity, since runOnUiThread and OpenWebViewTask cast it.
     */
    public static Context sContext = null;
    public static FrameLayout sFrameLayout = null;
    /**
     * The view that the last openWebView added to sFrameLayout. It is the web view itself, or its
     * wrapping RelativeLayout before Honeycomb, and it is null once closed.
     */
    public static View sPublicView = null;
    private static IThirdPlatform sThirdPlatform = null;
    private static ChannelConfig m_platformConfig = null;

    public static void PlatformInit(Activity activity, IThirdPlatform platform, ChannelConfig config,
            FrameLayout frameLayout) {
        sContext = activity;
        sThirdPlatform = platform;
        m_platformConfig = config;
        sFrameLayout = frameLayout;
        // Adds the layer on top of the existing content and fills the window, so platform views
        // draw above the game.
        activity.addContentView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static ChannelConfig getM_platformConfig() {
        return m_platformConfig;
    }

    /**
     * Each request goes through here. The runnable runs at once if the caller is already on the UI
     * thread; otherwise it is posted.
     */
    private static void runOnUiThread(Runnable r) {
        ((Activity) sContext).runOnUiThread(r);
    }

    // requests from the engine

    public static void doLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doLogin();
            }
        });
    }

    public static void doCancelLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doCancelLogin();
            }
        });
    }

    public static void doPay(float money, String orderId, String itemId, String itemName, int itemNum,
            String callbackUrl, String platformUid, String extData) {
        // Packs the order into a Bundle under fixed string keys. The bundle is built on the
        // caller's thread and only handed to the platform on the UI thread.
        final Bundle bundle = new Bundle();
        bundle.putFloat("MONEY", money);
        bundle.putString("ORDER_STRING", orderId);
        bundle.putString("PAY_ITEM_STRING", itemId);
        bundle.putString("PAY_ITEM_NAME", itemName);
        bundle.putInt("PAY_ITEM_NUM", itemNum);
        bundle.putString("PAY_CALLBACK_URL", callbackUrl);
        bundle.putString("PAY_PLATFORM_UID", platformUid);
        bundle.putString("STRING_EXT_DATA", extData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doPay(bundle);
            }
        });
    }

    public static void doLogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doLogout();
            }
        });
    }

    public static void doBBS() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doBBS();
            }
        });
    }

    public static void doAntiAddictionQuery(final String userId, final String accessToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doAntiAddictionQuery(userId, accessToken);
            }
        });
    }

    public static void doDestroy() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sThirdPlatform.doDestroy();
            }
        });
    }

    public static void openWebView(int x, int y, int w, int h, String url) {
        // Mind the argument order: OpenWebViewTask takes x, w, y, h, so w and y trade places
        // compared with this method's signature.
        runOnUiThread(new OpenWebViewTask(x, w, y, h, url));
    }

    public static void closeWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check makes a repeated close, or a close with no page open, do nothing.
                if (sPublicView != null) {
                    sFrameLayout.removeView(sPublicView);
                    sPublicView = null;
                }
            }
        });
    }

    // reports to the engine

    public static void LoginSuccess(String uid, String name, String token, String extra, String code) {
        // The uid is stored before the engine is notified, so getFunc_platform_uid() already
        // returns it while the engine handles the login.
        m_platformConfig.setFunc_platform_uid(uid);
        nativeLoginSuccess(uid, name, token, extra, code);
    }

    public static void LoginCancel(int reason) {
        nativeLoginCancel(reason);
    }

    public static void doPayCallback(String result) {
        nativeDoPayCallback(result);
    }

    public static void getOrderListFromSDK(String orderId) {
        nativeGetOrderListFromSDK(orderId);
    }

    /**
     * Asks the engine for the current role name synchronously, through native code.
     */
    public static String GetRoleName() {
        return nativeGetRoleName();
    }

    /**
     * These are implemented in the engine's native library. Calling one before that library is
     * loaded throws UnsatisfiedLinkError.
     */
    private static native void nativeLoginSuccess(String uid, String name, String token, String extra, String code);
    private static native void nativeLoginCancel(int reason);
    private static native void nativeDoPayCallback(String result);
    private static native void nativeGetOrderListFromSDK(String orderId);
    private static native String nativeGetRoleName();

    /**
     * Shows the platform web page at the engine's rectangle in the platform layer, as sPublicView.
     */
    private static class OpenWebViewTask implements Runnable {
        private final int openWebX;
        private final int openWebY;
        private final int openWebWidth;
        private final int openWebHeight;
        private final String openWebUrl;
        OpenWebViewTask(int x, int w, int y, int h, String url) {
            openWebX = x;
            openWebWidth = w;
            openWebY = y;
            openWebHeight = h;
            openWebUrl = url;
        }
        @Override
        public void run() {
            // Built hidden and made visible only after it is placed in the layout.
            final WebView webview = new WebView(PlatformInterface.sContext);
            webview.setVisibility(View.GONE);
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url){
                    super.onPageFinished(view, url);
                }

            });
            WebSettings set = webview.getSettings();
            set.setRenderPriority(RenderPriority.HIGH);
            set.setJavaScriptEnabled(true);
            // Before Honeycomb the page sits inside a transparent RelativeLayout anchored to the
            // bottom of the frame, with margins worked out from the screen height. Later releases
            // use plain left and top margins.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                RelativeLayout rl = new RelativeLayout(PlatformInterface.sContext);
                // The wrapper is sized to reach the rectangle's right and bottom edges from the
                // origin, and gravity BOTTOM pins it to the frame's bottom. For example, x 100, w
                // 300, y 50 and h 200 give a 400 by 250 wrapper.
                FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                        openWebX + openWebWidth, openWebY + openWebHeight, Gravity.BOTTOM);
                RelativeLayout.LayoutParams rlpw = new RelativeLayout.LayoutParams(
                        openWebWidth, openWebHeight);
                rlpw.alignWithParent = true;
                // The web view sits in the wrapper's bottom-right corner, so with the example
                // above its left edge lands at 100 inside the 400-wide wrapper.
                rlpw.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlpw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rl.setBackgroundColor(Color.TRANSPARENT);
                Display display = ((Activity) PlatformInterface.sContext).
                                            getWindowManager().
                                            getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // The bottom margin is the screen height less the rectangle's height and top: 800
                // - 200 - 50 = 550 on an 800-pixel-high display.
                rlpw.bottomMargin = dm.heightPixels - openWebHeight - openWebY;
                rl.addView(webview, rlpw);
                PlatformInterface.sFrameLayout.addView(rl, rlp);
                PlatformInterface.sPublicView = rl;
            } else {
                // The web view itself becomes sPublicView, so closeWebView removes it directly.
                PlatformInterface.sPublicView = webview;
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(openWebWidth, openWebHeight);
                p.leftMargin = openWebX;
                p.topMargin = openWebY;
                PlatformInterface.sFrameLayout.addView(PlatformInterface.sPublicView, p);
            }
            // Shown once placed; the page then loads with JavaScript enabled by the settings
            // above.
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(this.openWebUrl);
        }

    }
}
