package com.brivitor.piratesjourney.google.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brivitor.piratesjourney.utils.notification.NotificationUtils;

/**
 * Shows a push message while the game is not in the foreground, and closes with its dialog.
 */
public class GCMMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = NotificationUtils.createAlertDialog(this,
                getIntent().getStringExtra("message"), getIntent().getStringExtra("url"));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
