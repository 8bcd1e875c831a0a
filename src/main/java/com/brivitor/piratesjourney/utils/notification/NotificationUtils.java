/*
 * Builds a list of local push messages and hands them to LocalNotificationService as parallel
 * arrays in a start intent. It can also stop that service and clear the app's shown notifications,
 * and it builds dialogs and immediate notifications from HTML text with an optional link. init
 * must run first, because it creates the list that addLocalPush, cancelAllLocalPush and
 * getStartLocalPushIntent use. purge sets the list back to null, so those calls need init again
 * afterwards. Native setup and release hooks are called from init and purge.
 */
package com.brivitor.piratesjourney.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.R;
import com.brivitor.piratesjourney.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";
	private final static boolean DEBUG = false;
	
	/**
	 * Null until init runs and again after purge.
	 */
	private static List<PushData> localPushList;
	
	public static void init() {
		localPushList = new ArrayList<PushData>();
		initJNI();
	}
	
	/**
	 * Only clears entries not yet sent; a schedule already started keeps running until the next
	 * start or stopLocalPushService.
	 */
	public static void cancelAllLocalPush() {
		localPushList.clear();		
	}
	
	/**
	 * fireTime is wall-clock milliseconds, because the service compares it with
	 * System.currentTimeMillis.
	 */
	public static void addLocalPush(String alertBody, long fireTime) {
		PushData pd = new PushData();
		pd.message = alertBody;
		pd.fireTime = fireTime;
		localPushList.add(pd);
	}

    public static void setLocalPushSwitch(String type, boolean enabled) {
    }
	
	/**
	 * Does nothing when the list is empty; a new start replaces the service's earlier schedule.
	 */
	public static void startLocalPushService() {		
		Intent intent = getStartLocalPushIntent();
		if (intent != null)
		{
			GameActivity.gameActivity.startService(intent);
		}
	}	
	
	/**
	 * Returns null for an empty list. Otherwise index i of both arrays comes from the same entry,
	 * in list order; two entries give two arrays of length 2.
	 */
	public static Intent getStartLocalPushIntent() {
		Intent intent = null;
		
		if (!localPushList.isEmpty()) {
			int noti_count = localPushList.size();
			String[] notificationContent = new String[noti_count];
			long[] notificationTime = new long[noti_count];
			int i = 0;
			for (PushData pd : localPushList) {
				notificationContent[i] = pd.message;
				notificationTime[i++] = pd.fireTime;
			}
			intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, notificationContent);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, notificationTime);
		}		
		
		return intent;
	}	

	/**
	 * cancelAll also removes notifications posted by generateNotification; stopping the service
	 * makes its onDestroy cancel pending timers.
	 */
	public static void stopLocalPushService() {
		NotificationManager notificationManager = (NotificationManager) GameActivity.gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
		GameActivity.gameActivity.stopService(intent);
	}
	
	/**
	 * The message is parsed as HTML, and the dialog cannot be dismissed by back or an outside tap.
	 * With no link it shows only OK. With a link, OK tries to open it and logs any failure to
	 * start an activity, while No just closes.
	 */
	public static AlertDialog createAlertDialog(final Context context, String msg, final String url) {
		AlertDialog.Builder builder =
		new AlertDialog.Builder(context)
			.setMessage(Html.fromHtml(msg))
			.setCancelable(false);
		// A whitespace-only url such as "  " trims to empty and counts as no link.
		if (url == null || url.trim().length() == 0 ){
			builder.setPositiveButton(R.string.ok, null);
		}else{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					context.startActivity(i);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}).setNegativeButton(R.string.no, null);
		}
		return builder.create();
	}
	
	public static void generateNotification(Context context, String msg, String url) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		CharSequence message = Html.fromHtml(msg);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
	
		CharSequence title = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, GameActivity.class);

		// A non-blank url makes a tap open the link instead of the game.
		if (url != null && url.trim().length() != 0) {
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.RED;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 500;                

		notification.setLatestEventInfo(context, title, message, intent);
		// The id comes from elapsedRealtime cast to int, so calls made at different milliseconds
		// post separate notifications, while calls in the same millisecond replace each other.
		notificationManager.notify((int) SystemClock.elapsedRealtime(), notification);
	}
	
	public static void purge() {
		// releaseJNI runs later on the GL view's thread, while the list is cleared at once on the
		// calling thread.
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {		
			@Override
			public void run() {
				releaseJNI();				
			}
		});		
        if (localPushList.size() > 0) {
            localPushList.clear();
        }
        localPushList = null;
	}
	
	private native static void initJNI();
	private native static void releaseJNI();
}
