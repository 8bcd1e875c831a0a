/*
 * Hosts the game. onCreate initializes the platform SDK and shows a stretched splash bitmap while
 * holding a wake lock. It then either starts the game at once or starts unpacking game data; unzip
 * progress and results arrive as messages on the static gameHandler, which calls startGame on
 * success. startGame sets up the utility classes, the accelerometer listener and a screen-off
 * receiver, then drops the wake lock and the splash bitmap. Lifecycle callbacks pause and resume
 * audio, CommonUtils, mGLView and sensors, and start a local push service when the game goes to
 * background and stop it when it returns.
 */
package com.brivitor.piratesjourney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lanberix.funcell.common.sdk.api.ChannelConfig;
import com.lanberix.funcell.sdk.sanliuling.api.ThirdSdk;
import com.dravalix.PlatformInterface;
import com.brivitor.piratesjourney.utils.audio.AudioEngine;
import com.brivitor.piratesjourney.utils.common.CommonUtils;
import com.brivitor.piratesjourney.utils.data.DataUtils;
import com.brivitor.piratesjourney.utils.gl.GL2JNILib;
import com.brivitor.piratesjourney.utils.gl.GL2JNIView;
import com.brivitor.piratesjourney.utils.keyboard.TextObject;
import com.brivitor.piratesjourney.utils.notification.NotificationUtils;
import com.brivitor.piratesjourney.utils.system.DebugUtil;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;
import com.brivitor.piratesjourney.utils.view.MyRelativeLayout;
import com.brivitor.piratesjourney.utils.weibo.WeiboUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

@SuppressLint("NewApi")
public class GameActivity extends Activity {
	private static final String TAG = "GameActivity";

	private static final boolean DEBUG = false;
	/**
	 * Lifecycle debug logging follows DEBUG.
	 */
	private static final boolean DEBUG_LIFE_CYCLE = DEBUG;
	private static final boolean DEBUG_INIT_DATA = true;
	/**
	 * While this is false, onResume, onPause, onStop and the screen-off receiver drive the
	 * foreground and background handling.
	 */
	private static final boolean GLVIEW_IN_LAYOUT_WIDGET = false;

	/**
	 * Time in milliseconds that startDisplayLogo keeps the logo as the GL view background: 3000 ms
	 * is 3 s.
	 */
	private static final long LOGO_DISPLAY_TIME = 3000;
	/**
	 * Name given to System.loadLibrary; Android maps it to the shared object libpiratesjourney.so.
	 */
	private static final String LIB_NAME = "piratesjourney";

	/**
	 * Ids for the legacy showDialog/onCreateDialog mechanism; onCreateDialog maps each id to a
	 * builder.
	 */
	public static final int DIALOG_EXIT_GAME = 1;
	public static final int DIALOG_NEED_MOUNT_SD = 2;
	public static final int DIALOG_SD_SPACE_NOT_ENOUGH = 3;
	public static final int DIALOG_UNZIP_FAILED = 4;
	public static final int DIALOG_CANNOT_CONNECT_ANDROID_MARKET = 5;
	public static final int DIALOG_GOOGLE_BILLING_NOT_SUPPORTED = 6;
	public static final int DIALOG_GOOGLE_BILLING_INPROGRESS = 7;
	public static final int DIALOG_PAYMENT_PURCHASED = 8;
	public static final int DIALOG_GCM_ERROR_ACCOUNT_MISSING = 9;
	public static final int DIALOG_GCM_ERROR_AUTHENTICATION_FAILED = 10;
	public static final int DIALOG_LOADING = 11;

	// game handler message type
	public static final int MSG_UNZIP_DATA_SHOW_LOADING_DIALOG = 1000;
	public static final int MSG_UNZIP_DATA_FAILED = 1001;
	/**
	 * arg1 carries the percent passed to setLoadingDialogProgress.
	 */
	public static final int MSG_UNZIP_DATA_SET_PROGRESS = 1002;
	/**
	 * Second route into startGame besides onCreate, taken after data was unpacked.
	 */
	public static final int MSG_UNZIP_DATA_SUCCEEDED = 1003;
	public static final int MSG_ACQUIRE_WAKE_LOCK = 1004;
	public static final int MSG_RELEASE_WAKE_LOCK = 1005;

	static {
		// Runs when the class is first loaded, so the native library is in the process before any
		// instance exists.
		System.loadLibrary(LIB_NAME);
	}

	/**
	 * Public; this class only checks it for null, so lifecycle forwarding to the view happens only
	 * when it is non-null.
	 */
	public GL2JNIView mGLView = null;
	private MyRelativeLayout gameLayout = null;
	private Bitmap backgroundBitmap = null;
	private ProgressDialog loadingDialog = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * True while the wake lock should be held; onPause and onResume release and re-acquire the
	 * lock according to this flag without changing it.
	 */
	private boolean isScreenLocked = false;
	private ScreenOffReceiver screenOffReceiver = null;
	/**
	 * Guards doEnterBackGround so the local push service starts once per background period,
	 * whether onStop or a screen-off broadcast comes first.
	 */
	public boolean isEnterBackground = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class. Every
	 * case dereferences the static gameActivity, so messages must only arrive while an instance is
	 * set.
	 */
	public static Handler gameHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UNZIP_DATA_SHOW_LOADING_DIALOG:
				gameActivity.showLoadingDialog();
				break;
			case MSG_UNZIP_DATA_FAILED:
				gameActivity.dismissLoadingDialog();
				gameActivity.showDialog(DIALOG_UNZIP_FAILED);
				break;
			case MSG_UNZIP_DATA_SET_PROGRESS:
				gameActivity.setLoadingDialogProgress(msg.arg1);
				break;
			case MSG_UNZIP_DATA_SUCCEEDED:
				gameActivity.dismissLoadingDialog();
				gameActivity.startGame();
				break;
			case MSG_ACQUIRE_WAKE_LOCK:
				gameActivity.acquireWakeLock();
				break;
			case MSG_RELEASE_WAKE_LOCK:
				gameActivity.releaseWakeLock();
				break;
			default:
				// Unknown codes go to Handler's default, which does nothing.
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Set in initData and cleared in releaseData; gameHandler reaches the activity through it.
	 */
	public static GameActivity gameActivity = null;
	private SensorManager m_sensorManager;
	private Sensor m_accelerometer;
	private SensorEventListener m_sensorEventListener;
	/**
	 * Last state the game requested; kept across pauses so suspendResumeSensors(true) can restore
	 * it.
	 */
	private boolean m_accelerometerEnabled;

	private ThirdSdk thirdSdk;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_EXIT_GAME:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_exit_game)
					.setPositiveButton(R.string.yes, getFinishGameBtnListener())
					.setNegativeButton(com.dravalix.pirate.sll.R.string.no, null).create();
			break;
		case DIALOG_NEED_MOUNT_SD:
			dialog = createStartFailedDialog(R.string.dialog_msg_need_mount_sd);
			break;
		case DIALOG_SD_SPACE_NOT_ENOUGH:
			dialog = createStartFailedDialog(R.string.dialog_msg_sd_space_not_enough);
			break;
		case DIALOG_UNZIP_FAILED:
			dialog = createStartFailedDialog(R.string.dialog_msg_unzip_failed);
			break;
		case DIALOG_CANNOT_CONNECT_ANDROID_MARKET:
			dialog = createGoogleBillingErrorDialog(R.string.dialog_title_cannot_connect,
					R.string.dialog_msg_cannot_connect);
			break;
		case DIALOG_GOOGLE_BILLING_NOT_SUPPORTED:
			dialog = createGoogleBillingErrorDialog(R.string.dialog_title_billing_not_supported,
					R.string.dialog_msg_billing_not_supported);
			break;
		case DIALOG_GOOGLE_BILLING_INPROGRESS:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_billing_inprogress)
					.setPositiveButton(com.dravalix.pirate.sll.R.string.ok, null).setCancelable(false).create();
			break;
		case DIALOG_PAYMENT_PURCHASED:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_payment_purchased)
					.setPositiveButton(com.dravalix.pirate.sll.R.string.ok, null).setCancelable(false).create();
			break;
		case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
			dialog = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_ACCOUNT_MISSING, R.string.dialog_msg_gcm_error_account_missing);
			break;
		case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
			dialog = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_AUTHENTICATION_FAILED, R.string.dialog_msg_gcm_error_authentication_failed);
			break;
		case DIALOG_LOADING:
			dialog = createLoadingDialog();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Used by the exit and start-failure dialogs; finishing leads to onDestroy, which runs
	 * releaseData and CommonUtils.killSelf.
	 */
	private DialogInterface.OnClickListener getFinishGameBtnListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameActivity.this.finish();
			}
		};
	}

	private DialogInterface.OnClickListener getDialogDismissBtnListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Fills the %lang% and %region% placeholders from the default locale, lowercased; with no
	 * country, the language also serves as the region. Example: en_US gives en and us, while a
	 * locale of just fr gives fr for both.
	 */
	private String replaceLanguageAndRegion(String str) {
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().length() == 0 ?
					locale.getLanguage().toLowerCase() : locale.getCountry().toLowerCase());
		}
		return str;
	}

	private DialogInterface.OnClickListener getGoogleBillingErrorNegativeBtnListener() {
		// The URL is resolved when the dialog is built, not when the button is pressed.
		String url = this.replaceLanguageAndRegion(getString(R.string.google_billing_help_url));
		final Uri helpUri = Uri.parse(url);
        return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, helpUri);
				GameActivity.this.startActivity(googlePlayIntent);
			}
		};
	}

	/**
	 * tag picks the settings screen: account missing opens the add-account screen, and
	 * authentication failure opens sync settings.
	 */
	private DialogInterface.OnClickListener getGCMPositiveBtnListener(final int tag) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = null;
				switch (tag) {
				case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
					intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
					break;
				case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
					intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
					break;
				}
				GameActivity.this.startActivity(intent);
			}
		};
	}

	private DialogInterface.OnClickListener getGCMNegativeBtnListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only sets the static GCMIntentService.isAlertMute flag; the dialog closes by the
				// default button behavior.
				GCMIntentService.isAlertMute = true;
			}
		};
	}

	/**
	 * Updates an already built AlertDialog in place, and each null argument leaves that part
	 * unchanged. A button that already exists gets its text set directly, and setButton also
	 * replaces its listener; a null listener becomes a plain dismiss.
	 */
	private void refreshDialog(AlertDialog dialog, String title,
			String msg, String positiveBtnTxt,
			DialogInterface.OnClickListener positiveBtnListener,
			String negativeBtnTxt,
			DialogInterface.OnClickListener negativeBtnListener) {
		if (title != null) {
			dialog.setTitle(title);
		}

		if (msg != null) {
			dialog.setMessage(msg);
		}

		if (positiveBtnTxt!= null) {
			Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveBtn != null) {
				positiveBtn.setText(positiveBtnTxt);
			}
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtnTxt,
					positiveBtnListener == null ? getDialogDismissBtnListener() :
						positiveBtnListener);
		}

		if (negativeBtnTxt != null) {
			Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeBtn != null) {
				negativeBtn.setText(negativeBtnTxt);
			}
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtnTxt,
					negativeBtnListener == null ? getDialogDismissBtnListener() :
						negativeBtnListener);
		}
	}

	/**
	 * Not cancelable, so Back cannot skip it; OK finishes the activity, because the game cannot
	 * run without storage or unpacked data.
	 */
	private AlertDialog createStartFailedDialog(int msgResId) {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.sorry)
				.setIcon(android.R.drawable.stat_notify_sdcard_usb)
				.setMessage(msgResId)
				.setPositiveButton(com.dravalix.pirate.sll.R.string.ok, getFinishGameBtnListener())
				.setCancelable(false).create();
	}

	/**
	 * OK only closes the dialog; "learn more" opens the localized help URL with ACTION_VIEW.
	 */
	private AlertDialog createGoogleBillingErrorDialog(int titleResId, int msgResId) {
		return new AlertDialog.Builder(this)
				.setTitle(titleResId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(msgResId)
				.setCancelable(false)
				.setPositiveButton(com.dravalix.pirate.sll.R.string.ok, null)
				.setNegativeButton(R.string.learn_more, getGoogleBillingErrorNegativeBtnListener())
				.create();
	}

	private AlertDialog createGoogleGCMErrorDialog(int tag, int msgResId) {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_gcm_error)
				.setMessage(msgResId)
				.setPositiveButton(com.dravalix.pirate.sll.R.string.ok, getGCMPositiveBtnListener(tag))
				.setNegativeButton(R.string.remind_me_later, getGCMNegativeBtnListener())
				.setCancelable(false)
				.create();
	}

	/**
	 * Spinner-only and not cancelable; it is separate from the unzip dialog held in loadingDialog.
	 */
	private Dialog createLoadingDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);

		return dialog;
	}

	@Override
	public void onBackPressed() {
		// The Back key goes to CommonUtils instead of the default finish.
		CommonUtils.onBackPressed();
	}

	/**
	 * interval only appears in the log; registration always uses SENSOR_DELAY_GAME.
	 */
	public void enableAccelerometer(boolean enabled, float interval) {
		DebugUtil.LogDebug(TAG, "enableAccelerometer " + enabled + ": " + interval + " Hz");

		updateAccelerometer(enabled);
		m_accelerometerEnabled = enabled;
	}

	/**
	 * Unregisters first so that enabling twice never registers the listener twice. Needs startGame
	 * to have run, since m_sensorManager is set there.
	 */
	protected void updateAccelerometer(boolean enabled) {
		m_sensorManager.unregisterListener(m_sensorEventListener);

		if (enabled) {
			m_sensorManager.registerListener(m_sensorEventListener, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Pausing turns the sensor off without touching m_accelerometerEnabled, so resuming restores
	 * the game's last request.
	 */
	protected void suspendResumeSensors(boolean resume) {
		if (resume)
			updateAccelerometer(m_accelerometerEnabled);
		else
			updateAccelerometer(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results are forwarded only to WeiboUtils.
		WeiboUtils.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_layout);

		// The constructor and config arguments go as given to the SDK; PlatformInit receives this
		// activity, the SDK, the config and a new FrameLayout that is not attached to any parent.
		thirdSdk = new ThirdSdk(this, "请叫我海盗", true, true, "1");
		ChannelConfig platform = new ChannelConfig(168, 16809, "2.0.8", "360", "szdc");
		PlatformInterface.PlatformInit(this, thirdSdk, platform, new FrameLayout(
				this));

		// initData must run first: it sets gameActivity and takes the wake lock before
		// canStartGame can start unzipping, which posts to gameHandler.
		initData();
		initWeibo();

		// When data must be unpacked, startGame runs later from MSG_UNZIP_DATA_SUCCEEDED instead.
		if (canStartGame()) {
			DebugUtil.LogWarn(TAG, "canStartGame");
			startGame();
		}
	}

	private void initData() {
		gameActivity = this;
		gameLayout = (MyRelativeLayout)findViewById(R.id.gameLayout);

		Display display = gameActivity.getWindowManager().getDefaultDisplay();
		Resources res = getResources();
		// The splash is stretched to the full display size. createScaledBitmap can return the
		// source itself when the sizes already match, so the source is recycled only when a new
		// bitmap was made.
		Bitmap tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.brivitor_default);

		backgroundBitmap = Bitmap.createScaledBitmap(tmpBitmap, display.getWidth(), display.getHeight(), true);
		if (tmpBitmap != backgroundBitmap) {
			tmpBitmap.recycle();
		}
		gameLayout.setBackgroundDrawable(new BitmapDrawable(res,
				backgroundBitmap));

		// A dim-screen lock keeps the display on during loading, and ON_AFTER_RELEASE keeps the
		// screen on a moment after release. The lock is not reference counted, so one release
		// undoes any number of acquires.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "MyWakeTag");
		mWakeLock.setReferenceCounted(false);
		acquireWakeLock();
		DataUtils.initGameSettings();
	}

	private void acquireWakeLock() {
		if (mWakeLock != null) {
			isScreenLocked = true;
			this.mWakeLock.acquire();
		}
	}

	private void initWeibo() {
		WeiboUtils.Init();
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			isScreenLocked = false;
			this.mWakeLock.release();
		}
	}

	private boolean canStartGame() {
		boolean canStart = false;
		// Three outcomes. With no storage, it shows a dialog that finishes the activity and
		// returns false. With an expired app version, a missing unzip flag or a missing resource
		// directory, it starts unzipping and returns false. Otherwise it returns true.
		if (!DataUtils.isStorageMounted()) {
			showDialog(DIALOG_NEED_MOUNT_SD);
		} else {
			canStart = true;
			File f = new File(DataUtils.RESOURCE_ROOT_DIRECTORY);
			if (DataUtils.isAppVersionExpired()
					|| !DataUtils.getSharedPreferences().getBoolean(
							DataUtils.KEY_HAS_UNZIP_DATA, false)
					|| !f.exists()) {
				DataUtils.unzipGameData();
				canStart = false;
			}
		}

		return canStart;
	}

	private void showLoadingDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setTitle(R.string.dialog_title_unzipping_file);
		// Fills the message with 0 percent before show, so the text is never blank.
		setLoadingDialogProgress(0);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	private void setLoadingDialogProgress(int percent) {
		if (loadingDialog != null) {
			// percent is formatted into the dialog_msg_unzipping_file string.
			loadingDialog.setMessage(String.format(getString(
					R.string.dialog_msg_unzipping_file), percent));
		}
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Cleared so later progress messages are ignored and a second dismiss does nothing.
			loadingDialog = null;
		}
	}

	/**
	 * Runs once data is ready: utilities first, then the view, audio stream, window flags, sensors
	 * and receiver, and finally cleanup of the loading state.
	 */
	private void startGame() {
		DebugUtil.LogDebug(TAG, "startGame");

		initUtils();

		GL2JNILib.createView();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		enableHardwareAcceleration();

		m_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		m_accelerometer = m_sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		m_sensorEventListener = new MySensorEventListener();

		registScreenOffReceiver();
		// Loading is over, so the screen lock held since initData is dropped.
		releaseWakeLock();

		// The background is detached before recycle, since drawing a recycled bitmap throws.
		gameLayout.setBackgroundDrawable(null);
		gameLayout.setBackgroundColor(Color.BLACK);

		backgroundBitmap.recycle();
		backgroundBitmap = null;
		System.gc();
	}

	/**
	 * Shows resId as the GL view background for LOGO_DISPLAY_TIME, then clears it with resource id
	 * 0. Needs mGLView non-null and gameHandler still set.
	 */
	private void startDisplayLogo(final int resId) {
		mGLView.setBackgroundResource(resId);
		gameHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mGLView.setBackgroundResource(0);
				System.gc();
			}
		}, LOGO_DISPLAY_TIME);
	}

	private void initUtils() {
		DeviceInfo.init();
		CommonUtils.init();
		NotificationUtils.init();
		AudioEngine.init();
		TextObject.init();
	}

	private void enableHardwareAcceleration() {
		// Reads FLAG_HARDWARE_ACCELERATED through reflection; if the lookup fails, -1 stays as a
		// marker and no flag is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int acceleratedFlag = -1;
			try {
				Field flag = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
				acceleratedFlag = flag.getInt(null);
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
			if (acceleratedFlag != -1) {
				DebugUtil.LogWarn(TAG, "Enabled Hardware Acceleration, acceleratedFlag: " + acceleratedFlag);
				getWindow().setFlags(acceleratedFlag, acceleratedFlag);
			}
		}
	}

	public MyRelativeLayout getGameLayout() {
		return gameLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugUtil.LogWarn(TAG, "GameActivity onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume(){
		// Re-acquires the lock released in onPause if loading is still under way.
		if (isScreenLocked) {
			mWakeLock.acquire();
		}
		if (!GLVIEW_IN_LAYOUT_WIDGET) {
			if (mGLView != null) {
				doEnterForeground();
			}
		}
		super.onResume();
	}

	/**
	 * Undoes doEnterBackGround and the pause steps of onPause: clears the background flag, stops
	 * the local push service and resumes audio, CommonUtils, the view and sensors.
	 */
	private void doEnterForeground() {
		isEnterBackground = false;
		NotificationUtils.stopLocalPushService();
		AudioEngine.resume();
		mGLView.onResume();
		CommonUtils.onLuaResume();
		suspendResumeSensors(true);
	}

	@Override
	protected void onPause() {
		// Releases without clearing isScreenLocked, so onResume can take the lock back.
		if (isScreenLocked) {
			mWakeLock.release();
		}
		if (!GLVIEW_IN_LAYOUT_WIDGET) {
			if (mGLView != null) {
				// Pause order is audio, CommonUtils, GL view, then sensors.
				AudioEngine.pause();
				CommonUtils.onLuaPause();
				mGLView.onPause();
				suspendResumeSensors(false);
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (!GLVIEW_IN_LAYOUT_WIDGET) {
			doEnterBackGround();
		}
		super.onStop();
	}

	private void doEnterBackGround() {
		if (!isEnterBackground) {
			isEnterBackground = true;
			NotificationUtils.startLocalPushService();
		}
	}

	@Override
	protected void onDestroy() {
		// releaseData runs before super.onDestroy, and CommonUtils.killSelf runs last.
		releaseData();
		super.onDestroy();
		CommonUtils.killSelf();
	}

	private void releaseData() {
		if (mWakeLock != null) {
			mWakeLock = null;
		}
		unregistScreenOffReceiver();
		m_sensorEventListener = null;
		m_sensorManager = null;
		m_accelerometer = null;
		AudioEngine.purge();
		TextObject.purge();
		DeviceInfo.purge();
		DataUtils.purge();
		CommonUtils.purge();
		NotificationUtils.purge();

		// Static and view references are cleared so the destroyed activity cannot be reached
		// through them.
		gameActivity = null;
		mGLView = null;
		gameHandler = null;
		gameLayout = null;

		// Empties the first child of the decor view, dropping the content view tree and its cached
		// drawing.
		ViewGroup decor = (ViewGroup) this.getWindow().getDecorView();
		ViewGroup linearLayoutContent = (ViewGroup) decor.getChildAt(0);
		linearLayoutContent.destroyDrawingCache();
		linearLayoutContent.removeAllViews();
		System.gc();
	}

	private void registScreenOffReceiver() {
		this.screenOffReceiver = new ScreenOffReceiver();
		// Only screen-off is watched; returning to the foreground is left to onResume.
		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		this.registerReceiver(screenOffReceiver, screenOffFilter);
	}

	private void unregistScreenOffReceiver() {
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}

	private class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!GLVIEW_IN_LAYOUT_WIDGET) {
				GameActivity.this.doEnterBackGround();
			}
		}
	}

	class MySensorEventListener implements SensorEventListener {
		/**
		 * 0.101936795 is about 1/9.80665, so a reading of 9.81 m/s^2 on x reaches the game as
		 * about -1.0.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			// scale m/s^2 into units of g, with inverted axes
			GL2JNILib.accelerometerEvent(-0.101936795f * event.values[0],
					-0.101936795f * event.values[1],
					-0.101936795f * event.values[2]);
		}

		/**
		 * Accuracy changes are ignored.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}
}
