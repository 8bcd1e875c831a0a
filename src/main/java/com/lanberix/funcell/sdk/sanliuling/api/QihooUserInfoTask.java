/*
 * Fetches the signed-in user's account in the background and hands it to the listener on the
 * main thread: null when the request fails or is cancelled.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoopay.insdk.utils.HttpUtils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class QihooUserInfoTask {
    /**
     * String.format inserts the token and then the app key, as given and without URL encoding.
     */
    private static final String USER_INFO_URL = "https://openapi.360.cn/user/me.json?access_token=%s&fields=id,name,avatar,sex,area&app_key=%s";

    /**
     * Volatile because doCancel may be called from another thread while the posted callback reads
     * the flag on the main thread.
     */
    private volatile boolean cancelled = false;

    public static QihooUserInfoTask newInstance() {
        return new QihooUserInfoTask();
    }

    public void doRequest(final Context context, final String accessToken, final String appKey,
            final QihooUserInfoListener listener) {
        // Bound to the main looper, so the result comes back on the main thread whatever thread
        // calls doRequest.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                QihooUserInfo info = null;
                try {
                    HttpResponse response = HttpUtils.get(context, String.format(USER_INFO_URL, accessToken, appKey));
                    info = QihooUserInfo.parseJson(EntityUtils.toString(response.getEntity()));
                } catch (Exception e) {
                    // A network, HTTP or parse failure leaves info null, and the listener receives
                    // that null.
                    info = null;
                }
                final QihooUserInfo result = info;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked only at delivery. The request still runs to
                        // completion, but a cancelled task never calls the listener.
                        if (!cancelled) {
                            listener.onGotUserInfo(result);
                        }
                    }
                });
            }
        }).start();
    }

    public void doCancel() {
        cancelled = true;
    }
}
