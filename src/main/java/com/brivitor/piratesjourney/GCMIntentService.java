/*
 * Receives GCM push messages and shows each one in one of three ways, depending on whether the
 * game is in the foreground: an in-game dialog, a standalone message activity, or a system
 * notification. Registration ids are passed on to GCMUtils, and two error ids raise dialogs on the
 * running game. State is shared through GameActivity's static gameActivity, isEnterBackground and
 * gameHandler, and through isAlertMute here.
 */
package com.brivitor.piratesjourney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.brivitor.piratesjourney.google.gcm.GCMMessageActivity;
import com.brivitor.piratesjourney.google.gcm.GCMUtils;
import com.brivitor.piratesjourney.utils.notification.NotificationUtils;
import com.brivitor.piratesjourney.utils.system.DebugUtil;

public class GCMIntentService extends GCMBaseIntentService {
    
    private static final String TAG = "GCMIntentService";
    private static final boolean DEBUG = false;

    /**
     * While true, onError returns before showing any error dialog.
     */
    public static boolean isAlertMute = false;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GCMUtils.onRegistered(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        final String msg = intent.getStringExtra("message");
        final String project = intent.getStringExtra("project");
        // Messages with no text, or tagged for any project other than "piratesjourney", are
        // dropped; for example, project "otherapp" returns here.
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(project) || !project.equals("piratesjourney")) {
            return;
        }
        final String url = intent.getStringExtra("url");
        String needAlert = intent.getStringExtra("need_alert");
        // Foreground case: onMessage runs on the intent service's worker thread, so the dialog is
        // built and shown on the UI thread.
        if (GameActivity.gameActivity != null && !GameActivity.gameActivity.isEnterBackground) {
            DebugUtil.LogDebug(TAG, "show gcm , is running");
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = NotificationUtils.createAlertDialog(GameActivity.gameActivity,msg,url);
                    dialog.show();
                }
            });
        } else if (needAlert != null && Boolean.parseBoolean(needAlert)) {
            DebugUtil.LogDebug(TAG, "show gcm , not running, need alert");
            Intent intentGCM = new Intent(this,GCMMessageActivity.class);
            // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
            intentGCM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentGCM.putExtra("message", msg);
            if(url != null) {
                intentGCM.putExtra("url",url);
            }
            startActivity(intentGCM);
        } else {
            DebugUtil.LogDebug(TAG, "show gcm , not running, notification");
            NotificationUtils.generateNotification(this, msg, url);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(final Context context, String errorId) {
        // Without a live game activity there is nowhere to show a dialog.
        if(isAlertMute || GameActivity.gameActivity == null) {
            return;
        }
        // Only these two error ids get a dialog; any other id is ignored.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            GameActivity.gameHandler.post(new Runnable() {
                @Override
                public void run() {
                    GameActivity.gameActivity.showDialog(GameActivity.DIALOG_GCM_ERROR_ACCOUNT_MISSING);
                }
            });
        } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameActivity.gameActivity.showDialog(GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED);
                }
            });
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Keeps the base class's retry decision unchanged.
        return super.onRecoverableError(context, errorId);
    }
}
