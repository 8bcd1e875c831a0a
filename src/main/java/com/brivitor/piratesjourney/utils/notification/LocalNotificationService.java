/*
 * Schedules local notifications from one start intent that carries parallel arrays of message
 * texts and wall-clock fire times. Each time still in the future becomes a task on a daemon Timer.
 * When a task fires it posts a system notification that opens the game activity. The service stops
 * itself once the task holding the latest scheduled time has run. The field latestTime is shared
 * between the start path, which sets it, and the timer thread, which reads it to decide when to
 * stop.
 */
package com.brivitor.piratesjourney.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationService extends Service {

	private final static String TAG = "LocalNotificationService";
	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";

	private final static boolean DEBUG = false;

	/**
	 * Grace period subtracted from the current time, so a time up to one second in the past is
	 * still scheduled: with now at 10,000 ms the cutoff is 9,000, and a time of 9,500 still fires.
	 */
	private static final long CURRENT_TIME_SHIFT = 1000;
	private NotificationManager notificationManager;
	private Timer notifyTaskTimer;
	private CharSequence notifyTitle;
	/**
	 * Largest fire time scheduled by the most recent start; reset to 0 before each new batch.
	 */
	private long latestTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notifyTitle = getText(R.string.local_notification_title);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing intent or a missing extra array stops the service without asking the system to
		// restart it.
		if (canStartNotification(intent, flags) == false) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		String[] notificationContents = intent
				.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
		long[] notificationTimes = intent
				.getLongArrayExtra(KEY_NOTIFICATION_TIMES);

		// a new start replaces the notifications that an earlier start scheduled
		if (notifyTaskTimer != null) {
			notifyTaskTimer.cancel();
		}
		latestTime = 0;
		// A daemon thread, so the timer alone does not keep the process alive.
		notifyTaskTimer = new Timer("LocalNotificationService Timer", true);

		int successCount = 0;
		long currentTime = System.currentTimeMillis() - CURRENT_TIME_SHIFT;
		for (int i = 0; i < notificationContents.length; i++) {
			long notifyTime = notificationTimes[i];
			// skip notifications whose time has already passed
			if (notifyTime <= currentTime) {
				continue;
			}
			successCount += 1;
			if (latestTime < notifyTime) {
				latestTime = notifyTime;
			}
			Date when = new Date(notifyTime);
			// A Date in the past makes java.util.Timer run the task at once, which is how times
			// inside the grace period still post.
			notifyTaskTimer.schedule(getTimerTask(getId(i), notificationContents[i], notifyTime), when);
		}

		// START_REDELIVER_INTENT makes the system deliver the same intent again after the process
		// is killed, and this loop then skips times that have since passed.
		if (successCount == 0) {
			stopSelf();
			return Service.START_NOT_STICKY;
		} else {
			return Service.START_REDELIVER_INTENT;
		}
	}

	private boolean canStartNotification(Intent intent, int flags) {
		if (intent == null) {
			return false;
		}
		if (intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS) == null) {
			return false;
		}
		if (intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Index 0 maps to id 200 and index 3 to 203, so entries in one batch never replace each other,
	 * while the same index in a later batch reuses the id.
	 */
	private int getId(int index) {
        return 200 + index;
	}

	private TimerTask getTimerTask(final int id, final String content,
			final long notifyTime) {
		return new TimerTask() {
			@Override
			public void run() {
				notificationManager.notify(id, getNotification(content,
						notifyTime));
				// the service stops once the last scheduled notification has fired
				if (notifyTime >= latestTime) {
					stopSelf();
				}
			}
		};
	}

	/**
	 * The notification's timestamp is the scheduled fire time; it uses default sound and
	 * vibration, cancels itself when tapped, and blinks a red LED 1000 ms on and 500 ms off.
	 */
	private Notification getNotification(String content, long notifyTime) {
		Notification notify = new Notification(R.drawable.icon, content, notifyTime);
		notify.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		notify.flags |= Notification.FLAG_SHOW_LIGHTS;
		notify.ledARGB = Color.RED;
		notify.ledOnMS = 1000;
		notify.ledOffMS = 500;
		notify.setLatestEventInfo(LocalNotificationService.this, notifyTitle,
				content, getPendingIntent());
		return notify;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent;
	 * the flags reuse an existing game activity and clear any activities above it.
	 */
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(LocalNotificationService.this,
				GameActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(LocalNotificationService.this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDestroy() {
		// Cancelling stops pending tasks, so nothing fires after the service is destroyed.
		if (notifyTaskTimer != null) {
			notifyTaskTimer.cancel();
			notifyTaskTimer.purge();
			notifyTaskTimer = null;
		}
		super.onDestroy();
	}
}
