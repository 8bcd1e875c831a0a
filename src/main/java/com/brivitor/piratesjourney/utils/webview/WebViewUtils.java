/*
 * Keeps at most one WebView in the game layout at a time. createWebView replaces any earlier view,
 * moveWebView and hideWebView adjust it in place, and destroyWebView detaches and destroys it.
 * Link clicks are queued to the GL thread and not followed.
 */
package com.brivitor.piratesjourney.utils.webview;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.utils.common.CommonUtils;

/**
 * The one web view that the engine places over the game. A link the player opens in it is
 * handed to the engine instead of being loaded.
 */
public class WebViewUtils {
    private static WebView webView = null;

    public static void createWebView(String html, int x, int y, int w, int h) {
        // Tears down the previous view first, so a second call swaps the content instead of
        // stacking two views.
        destroyWebView();
        webView = new WebView(GameActivity.gameActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // The engine callback runs on the GL thread through queueEvent, not on the thread
                // that delivers the click.
                GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.callLuaHandleWebViewURL(url);
                    }
                });
                // Returning true stops the WebView from navigating, so the loaded page stays in
                // place.
                return true;
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        GameActivity.gameActivity.getGameLayout().addView(webView, lp);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public static void hideWebView(boolean isVisible) {
        if (webView != null) {
            // The argument true means show. INVISIBLE, unlike GONE, keeps the view's space in the
            // layout.
            webView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void moveWebView(int x, int y) {
        if (webView != null) {
            // Reuses the params set in createWebView, which is why the cast to RelativeLayout
            // params holds.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            lp.leftMargin = x;
            lp.topMargin = y;
            webView.setLayoutParams(lp);
        }
    }

    public static void destroyWebView() {
        if (webView != null) {
            ((RelativeLayout) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
