package com.dravalix;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class PlatformInterfaceClosure4 implements Runnable {
	private final int openWebX;
	private final int openWebY;
	private final int openWebWidth;
	private final int openWebHeight;
	private final String openWebUrl;
	PlatformInterfaceClosure4(int x, int w, int y, int h, String url) {
		openWebX = x;
		openWebWidth = w;
		openWebY = y;
		openWebHeight = h;
		openWebUrl = url;
	}
	@Override
	public void run() {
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
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			RelativeLayout rl = new RelativeLayout(PlatformInterface.sContext);
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
					openWebX + openWebWidth, openWebY + openWebHeight, Gravity.BOTTOM);
			RelativeLayout.LayoutParams rlpw = new RelativeLayout.LayoutParams(
					openWebWidth, openWebHeight);
			rlpw.alignWithParent = true;
			rlpw.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlpw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.setBackgroundColor(0x00000000);
			Display display = ((Activity) PlatformInterface.sContext).
										getWindowManager().
										getDefaultDisplay();
		    DisplayMetrics dm = new DisplayMetrics();
		    display.getMetrics(dm);
		    rlpw.bottomMargin = dm.heightPixels - openWebHeight - openWebY;
			rl.addView(webview, rlpw);
			PlatformInterface.sFrameLayout.addView(rl, rlp);
			PlatformInterface.sPublicView = rl;
		} else {
			PlatformInterface.sPublicView = webview;
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(openWebWidth, openWebHeight);
			p.leftMargin = openWebX;
			p.topMargin = openWebY;
			PlatformInterface.sFrameLayout.addView(PlatformInterface.sPublicView, p);
		}
		webview.setVisibility(View.VISIBLE);
		webview.loadUrl(this.openWebUrl);
	}

}
