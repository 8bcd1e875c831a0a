/*
 * Stand-in for the 360 Matrix SDK (a billing and sign-in service, not rebuilt here). Screens
 * (invokeActivity) open ContainerActivity, which answers through the callback registered here;
 * background flows (execute) answer on the main thread. Results are the JSON that ThirdSdk's
 * callbacks read. There is no billing here: a payment never completes.
 */
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the 360 SDK, nothing here reaches 360's servers. A screen's callback waits in a static
 * map under an id put into the intent, so it is lost if the process dies, and destroy drops any
 * that have not answered yet, so those never get onFinished.
 */
public class Matrix {
    public static final String EXTRA_CALLBACK_ID = "matrix_callback_id";
    public static final int FUNCTION_LOGIN = 1;
    public static final int FUNCTION_PAY = 2;
    public static final int FUNCTION_BBS = 8;
    public static final int FUNCTION_QUIT = 9;
    public static final int FUNCTION_REAL_NAME_REGISTER = 10;
    public static final int FUNCTION_ANTI_ADDICTION_QUERY = 11;
    public static final int FUNCTION_SELF_CHECK = 12;
    public static final int FUNCTION_SWITCH_ACCOUNT = 14;
    public static final int FUNCTION_SETTINGS = 20;

    private static final Map<Integer, IDispatcherCallback> callbacks = new ConcurrentHashMap<Integer, IDispatcherCallback>();
    private static final AtomicInteger nextCallbackId = new AtomicInteger(1);
    private static final Set<String> realNameUsers = Collections.synchronizedSet(new HashSet<String>());
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean screenLandscape = false;

    public static void init(Activity activity, boolean landscape, IDispatcherCallback callback) {
        screenLandscape = landscape;
        answerLater(callback, "{\"error_code\":0,\"content\":\"init\"}");
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        if (callback != null) {
            int id = nextCallbackId.getAndIncrement();
            callbacks.put(id, callback);
            intent.putExtra(EXTRA_CALLBACK_ID, id);
        }
        context.startActivity(intent);
    }

    /**
     * The callback that a screen started by invokeActivity answers to, taken off the list; null
     * when the screen was started without one or has answered already.
     */
    public static IDispatcherCallback takeCallback(Intent intent) {
        return callbacks.remove(intent.getIntExtra(EXTRA_CALLBACK_ID, 0));
    }

    public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        Bundle extras = intent.getExtras();
        int functionCode = extras == null ? -1 : extras.getInt("function_code", -1);
        JSONObject result = new JSONObject();
        try {
            switch (functionCode) {
            // The anti-addiction status here comes only from the user ids passed to
            // registerRealName in this process, not from 360's servers as in the SDK, so after
            // each restart every user is reported as unregistered until registered again.
            case FUNCTION_ANTI_ADDICTION_QUERY: {
                String userId = extras.getString("qihoo_user_id");
                JSONObject entry = new JSONObject();
                entry.put("qid", userId);
                // 0: no real name registered yet, 2: registered as an adult
                entry.put("status", realNameUsers.contains(userId) ? 2 : 0);
                result.put("error_code", 0);
                result.put("content", new JSONObject().put("ret", new JSONArray().put(entry)));
                break;
            }
            case FUNCTION_SELF_CHECK: {
                boolean declared = activity.getPackageManager().resolveActivity(intent, 0) != null;
                result.put("error_code", declared ? 0 : 1);
                result.put("content", declared ? "sdk screens declared" : "ContainerActivity is not declared in the manifest");
                break;
            }
            case FUNCTION_SETTINGS:
                screenLandscape = extras.getBoolean("screen_orientation", screenLandscape);
                result.put("error_code", 0);
                result.put("content", new JSONObject().put("screen_orientation", screenLandscape));
                break;
            default:
                result.put("error_code", -1);
                result.put("error_msg", "function_code " + functionCode + " is not a background flow");
                break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answerLater(callback, result.toString());
    }

    public static void registerRealName(String userId) {
        realNameUsers.add(userId);
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("matrix_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void destroy(Context context) {
        callbacks.clear();
    }

    private static void answerLater(final IDispatcherCallback callback, final String data) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(data);
                }
            });
        }
    }
}
