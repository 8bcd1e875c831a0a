/*
 * Init must run before ShareContent, because it sets hasWeiboClient by asking the package manager
 * whether the Weibo package takes a plain-text send. ShareContent starts the share for a result
 * under REQUEST_SHARE_WEIBO, and onActivityResult turns the matching result into an engine notice
 * on the GL thread.
 */
package com.brivitor.piratesjourney.utils.weibo;

import android.app.Activity;
import android.content.Intent;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.utils.common.CommonUtils;

/**
 * Shares text to Weibo through Android's share intent: straight to the Weibo client when it is
 * installed, else through a chooser. The outcome goes to the engine through NotifySNS.
 */
public class WeiboUtils {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final int REQUEST_SHARE_WEIBO = 0x5745;

    private static boolean hasWeiboClient = false;

    public static void Init() {
        Intent probe = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(WEIBO_PACKAGE);
        hasWeiboClient = GameActivity.gameActivity.getPackageManager().resolveActivity(probe, 0) != null;
    }

    public static void ShareContent(String message) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, message);
        Intent intent;
        if (hasWeiboClient) {
            // setPackage returns the same intent, so the send intent itself is started, limited to
            // the Weibo client.
            intent = send.setPackage(WEIBO_PACKAGE);
        } else {
            // The chooser wraps the send intent and has no title.
            intent = Intent.createChooser(send, null);
        }
        GameActivity.gameActivity.startActivityForResult(intent, REQUEST_SHARE_WEIBO);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to other handlers.
        if (requestCode != REQUEST_SHARE_WEIBO) {
            return;
        }
        // Any result code other than RESULT_OK, RESULT_CANCELED included, counts as cancelled.
        final String outcome = resultCode == Activity.RESULT_OK ? "weibo:shared" : "weibo:cancelled";
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                CommonUtils.NotifySNS(outcome);
            }
        });
    }
}
