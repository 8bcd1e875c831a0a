/*
 * Connects the game's PlatformInterface to the Matrix SDK. Each game request, such as login,
 * account switch, pay, logout, forum, anti-addiction or settings, becomes an Intent aimed at
 * ContainerActivity. The Intent's bundle carries a function_code and display options, and it is
 * launched through Matrix.invokeActivity or Matrix.execute. Results come back as JSON strings to
 * IDispatcherCallback instances, which parse them and report to PlatformInterface static methods.
 * Every call goes through the static Activity set by the constructor, and the constructor already
 * starts SDK initialization. So an instance must exist before any other method runs. doPay leaves
 * the order id in currentOrder so that the pay callback can report it later.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanberix.funcell.common.sdk.api.IThirdPlatform;
import com.dravalix.PlatformInterface;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.qihoopay.insdk.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdSdk implements IThirdPlatform, TokenInfoListener, QihooUserInfoListener {

	/**
	 * Static, so it is shared by every instance and by the static HTTP helpers; each construction
	 * overwrites it with the newest Activity.
	 */
	static Activity m_context = null;
	protected static final String TAG = "ThirdSdk";
	private String currentOrder = null;
	protected static final String RESPONSE_TYPE_CODE = "code";
	private static final String AUTH_CODE = "code";
	/**
	 * Set to true by the quit flow once it has finished the Activity.
	 */
	private boolean mShouldGameKillProcessExit = false;
	private String gameName;
	private boolean isLandScape;
	private boolean isTransparent;
	/**
	 * Passed as given into every pay request as the "rate" value.
	 */
	private String exchangeRate;
	private PlatformInterface.OnHideGameLogoCallback onHideGameLogoCallback;
	/**
	 * Login results go through parseAuthorizationCode and then onGotAuthorizationCode: a code
	 * reports LoginSuccess, and null reports LoginCancel(1).
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {

			Log.d(TAG, "mLoginCallback, data received");
			String authorizationCode = parseAuthorizationCode(data);
			onGotAuthorizationCode(authorizationCode);
		}
	};
	/**
	 * Takes the same path as the login callback, so a switched account is reported to the game
	 * exactly like a fresh login.
	 */
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {

			Log.d(TAG, "mAccountSwitchCallback, data received");
			String authorizationCode = parseAuthorizationCode(data);
			onGotAuthorizationCode(authorizationCode);

		}
	};

	/**
	 * Turns the pay screen's JSON result into a platform report. Error code 0 asks for the order
	 * list of the order stored by doPay, and codes 1, -1 and -2 report an empty pay callback and
	 * show the error message.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {

			Log.d(TAG, "mPayCallback, data is " + data);
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(data);
				// error_code 为 0 表示支付成功
				int error_code = jsonRes.getInt("error_code");
				String text = "";
				switch (error_code) {
				case 0:
					// currentOrder holds the order id that the most recent doPay stored.
					PlatformInterface.getOrderListFromSDK(currentOrder);
					Toast.makeText(m_context, "支付成功", Toast.LENGTH_SHORT)
							.show();
				
					break;
				case 1:
				case -1:
				case -2:
					// Reported before error_msg is read, so the game still learns of the failure
					// even if getString throws for a missing message.
					PlatformInterface.doPayCallback("");
						text = jsonRes.getString("error_msg");
					Toast.makeText(m_context, text, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The fields are
	 * assigned before doInit because doInit passes isLandScape on to doSdkSettings.
	 */
	public ThirdSdk(Context context, String gameName,boolean isLandScape,boolean isTransparent,String exchangeRate) {
		m_context = (Activity) context;
		this.gameName = gameName;
		this.isLandScape = isLandScape;
		this.isTransparent = isTransparent;
		this.exchangeRate = exchangeRate;
		doInit();
	}

	/**
	 * 生成MD5
	 */
	public static String getHash(String uri) {

		// Returns the MD5 of the string's platform-default-charset bytes as 32 lowercase hex
		// characters; if MD5 is unavailable, the input comes back unchanged.
		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(uri.getBytes());
			byte[] d = mDigest.digest();
			uri = toHexString(d);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return uri;

	}

	/**
	 * Indexed by a 4-bit value from 0 to 15, so each byte becomes exactly two characters.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Converts bytes to lowercase hex, high nibble first; for example {0x0A, (byte)0xFF} gives
	 * "0aff".
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask is applied before the shift so the sign extension of negative bytes is
			// dropped: (byte)0xFF gives 0xF0 >>> 4 = 15, which is 'f', not a negative index.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	@Override
	public void doInit() {

		// A null result from the SDK means initialization failed; either way the result is only
		// logged.
		Matrix.init(m_context, true, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				if (data == null) {
					Log.e(TAG, "初始化系统失败了");
				} else {
					Log.i(TAG, data);
				}
			}
		});
		// Opens the settings flow right after init, with the orientation passed to the
		// constructor.
		doSdkSettings(isLandScape);
	}

	private QihooUserInfoTask mUserInfoTask;
	private TokenInfo mTokenInfo;
	private QihooUserInfo mQihooUserInfo;
	private ProgressDialog mProgress;
	private TokenInfoTask mTokenTask;

	private boolean mIsLandscape;

	/**
	 * Drops both cached login results, the token and the user info.
	 */
	private void clearLoginResult() {
		mTokenInfo = null;
		mQihooUserInfo = null;
	}

	/**
	 * Null, which comes from empty, non-JSON or nonzero-errno data, is reported as a cancel.
	 * Otherwise the code is passed as both the first and the last argument of LoginSuccess.
	 */
	private void onGotAuthorizationCode(final String authorizationCode) {
		if (authorizationCode == null) {
			PlatformInterface.LoginCancel(1);
			return;
		}

		// The report is made on a new background thread rather than on the callback's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PlatformInterface.LoginSuccess(authorizationCode, "", "", "",
						authorizationCode);
			}
		}).start();
	}

	/**
	 * Intent for the self-check flow; it carries no orientation or transparency options.
	 */
	private Intent getSelfCheckIntent() {
		Bundle bundle = new Bundle();
		bundle.putInt("function_code", 12);
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}

	/**
	 * The self-check result is only logged at error level.
	 */
	protected void doSdkSelfCheck() {
		Intent intent = getSelfCheckIntent();
		Matrix.execute(m_context, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				Log.e(TAG, data);
			}
		});
	}

	/**
	 * Reads every line and joins them without separators, so "a\nb" becomes "ab". The stream is
	 * always closed, and after an IOException the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the response body as text, or null when there is no response, no entity, no content,
	 * or any caught I/O or protocol error.
	 */
	private static String getHttpResponse(String uri) {

		HttpResponse response;
		String responseString = null;
		try {
			response = HttpUtils.get(m_context, uri);
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream in = entity.getContent();
					if (in != null) {
						responseString = convertStreamToString(in);
					}
				}
				Log.d(TAG, "response=" + responseString);
			}
		} catch (SSLHandshakeException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseString;
	}

	private static String USER_INFO_URL = "https://openapi.360.cn/user/me.json?access_token=%s&fields=id,name,avatar,sex,area";

	@Override
	public void doLogin() {
		// Building and launching happen on the Activity's UI thread, so doLogin may be called from
		// any thread.
		m_context.runOnUiThread(new Runnable() {
			public void run() {

				Bundle bundle = new Bundle();
				bundle.putBoolean("screen_orientation",
						ThirdSdk.this.isLandScape);
				bundle.putBoolean("login_bg_transparent",
						ThirdSdk.this.isTransparent); // 透明背景
				bundle.putString("response_type",
						RESPONSE_TYPE_CODE);
				bundle.putInt("function_code", 1);
							
				Intent intent = new Intent(m_context, ContainerActivity.class);
				intent.putExtras(bundle);
				// The login result arrives in mLoginCallback.
				Matrix.invokeActivity(m_context, intent, mLoginCallback);

			}
		});

	}

	/**
	 * Returns the "code" field inside "data" only when "errno" is 0; otherwise it returns null.
	 */
	private String parseAuthorizationCode(String data) {

		String authorizationCode = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jso = new JSONObject(data);
				// A missing "errno" defaults to -1, which yields null and therefore a login
				// cancel.
				int errCode = jso.optInt("errno", -1);
				if (errCode == 0) {
					authorizationCode = jso.optJSONObject("data").optString(
							AUTH_CODE);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		Log.d(TAG, "parseAuthorizationCode=" + (authorizationCode != null));
		return authorizationCode;
	}

	/**
	 * Copies each QihooPayInfo field into its bundle key one to one. No function_code is set here;
	 * doPay adds it to the Intent afterwards.
	 */
	protected Intent getPayIntent(boolean isScreenLandscape, QihooPayInfo payInfo) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isScreenLandscape);
		bundle.putString("access_token", payInfo.getAccessToken());
		bundle.putString("qihoo_user_id", payInfo.getQihooUserId());
		bundle.putString("amount", payInfo.getMoneyAmount());
		bundle.putString("rate", payInfo.getExchangeRate());
		bundle.putString("product_name", payInfo.getProductName());
		bundle.putString("product_id", payInfo.getProductId());
		bundle.putString("notify_uri", payInfo.getNotifyUri());
		bundle.putString("app_name", payInfo.getAppName());
		bundle.putString("app_user_name", payInfo.getAppUserName());
		bundle.putString("app_user_id", payInfo.getAppUserId());
		bundle.putString("app_ext_1", payInfo.getAppExt1());
		bundle.putString("app_ext_2", payInfo.getAppExt2());
		bundle.putString("app_order_id", payInfo.getAppOrderId());
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}

	@Override
	public void doPay(final Bundle bundle) {
		// 将渠道的支付界面展示出来
		m_context.runOnUiThread(new Runnable() {
			

			public void run() {

				// The game's extra data is parsed as token JSON and replaces any token cached
				// earlier.
				String ext_dat = bundle.getString("STRING_EXT_DATA");
				mTokenInfo = TokenInfo.parseJson(ext_dat);
				Log.i(TAG, "mTokenInfo = " + mTokenInfo);

				float moneyAmount = bundle.getFloat("MONEY");

				String order = bundle.getString("ORDER_STRING");
				String itemID = bundle.getString("PAY_ITEM_STRING");
				String callBackUrl = bundle.getString("PAY_CALLBACK_URL");
				String itemName = bundle.getString("PAY_ITEM_NAME");
				int itemNum = bundle.getInt("PAY_ITEM_NUM");
				// Unit price rounded half-up to 2 decimals, for example MONEY 6.0 and PAY_ITEM_NUM
				// 3 give 2.00. It only appears in the log line below.
				double price = new BigDecimal(moneyAmount/itemNum).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				// The total goes to the SDK in hundredths, for example MONEY 6.0 becomes "600".
				int money = Math.round(moneyAmount * 100f);
				// Stored so that mPayCallback can report this order when the payment succeeds.
				currentOrder = order;
				Log.i(TAG, "moneyAmount = "+moneyAmount+" , price = "+price+" , itemID = "+itemID+" , order = "+order+" , itemName = "+itemName+" , itemNum = "+itemNum+", money="+money);
				// 生成订单的instance
				QihooPayInfo mQihooPayInfo = new QihooPayInfo();
				mQihooPayInfo.setAppOrderId(order);
				mQihooPayInfo.setMoneyAmount(money + "");// 支付总金额
				
				// An empty access token is sent when the extra data did not parse into a token.
				mQihooPayInfo
						.setAccessToken(mTokenInfo == null ? ""
								: mTokenInfo.getAccessToken());
				// The same PAY_PLATFORM_UID value fills the SDK user id, the app user name and the
				// app user id.
				mQihooPayInfo.setQihooUserId(bundle.getString("PAY_PLATFORM_UID"));
				mQihooPayInfo.setExchangeRate(exchangeRate);
				mQihooPayInfo.setProductName(itemName);
				mQihooPayInfo.setProductId(itemID);
				mQihooPayInfo.setNotifyUri(callBackUrl);
				mQihooPayInfo.setAppUserName(bundle.getString("PAY_PLATFORM_UID"));
				Log.i(TAG, "PlatformInterface.GetRoleName() = "+PlatformInterface.GetRoleName());
				mQihooPayInfo.setAppName(gameName);
				mQihooPayInfo.setAppUserId(bundle.getString("PAY_PLATFORM_UID"));
				mQihooPayInfo.setAppExt1("");
				Intent i = getPayIntent(isLandScape, mQihooPayInfo);
			
				// These extras are added after getPayIntent has attached its bundle, so they sit
				// beside the bundle's keys in the same Intent.
				i.putExtra("function_code", 2);
				i.putExtra("login_bg_transparent", isTransparent);
				Matrix.invokeActivity(m_context, i, ThirdSdk.this.mPayCallback);
			}
		});
	}

	@Override
	public void doCenter(int nIndex, String sMsg) {
		
	}

	@Override
	public void doDestroy() {
		doCancelLogin();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void doLogout() {
		// The logout flow reports to mQuitCallback, which decides whether to finish the Activity.
		Bundle bundle = new Bundle();
		// 适配模式，可有界面启动的时候指定
		bundle.putBoolean("screen_orientation",
				isLandScape);

		bundle.putInt("function_code", 9);
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		Matrix.invokeActivity(m_context, i, mQuitCallback);

	}

	@Override
	public void doRegister() {

	}

	@Override
	public void doCancelLogin() {

		// Account-switch flow in code-only response mode; its result goes to
		// mAccountSwitchCallback and is reported like a login.
		Bundle bundle = new Bundle();
		// 适配模式，可有界面启动的时候指定
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putBoolean("login_bg_transparent",
				isTransparent); // 透明背景
		bundle.putString("response_type", RESPONSE_TYPE_CODE); // 仅仅code模式
		bundle.putInt("function_code", 14);

		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);

		Matrix.invokeActivity(m_context, i, mAccountSwitchCallback);

	}

	@Override
	public void doBBS() {

		Bundle bundle = new Bundle();
		// 适配模式，可有界面启动的时候指定
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 8);
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		// Launched with a null callback, so no result from the forum screen is handled.
		Matrix.invokeActivity(m_context, i, null);

	}

	@Override
	public void doFeedback() {

	}

	@Override
	public String getPlatFormName() {
		return "360";
	}

	@Override
	public int getPlatFormId() {

		return 108;
	}

	@Override
	public String getDownloadUrl() {

		return "";
	}

	@Override
	public void TotalUI(String statue) {

	}

	@Override
	public void showLogo() {
		// Only calls hideLogo when a callback was set earlier through setOnHideGameLogoCallback;
		// otherwise it does nothing.
		if (null!=onHideGameLogoCallback) {
			onHideGameLogoCallback.hideLogo();
		}
	}

	@Override
	public void startCopyFiles() {

	}

	public void setOnHideGameLogoCallback(PlatformInterface.OnHideGameLogoCallback onHideGameLogoCallback) {
		this.onHideGameLogoCallback = onHideGameLogoCallback;
	}

	@Override
	public void onGotUserInfo(QihooUserInfo userInfo) {

		// The progress dialog is dismissed first, so it closes whether or not the user info is
		// valid.
		ProgressUtil.dismiss(mProgress);
		if (userInfo == null || (!userInfo.isValid())) {
			Toast.makeText(m_context, "获取userinfo fail", Toast.LENGTH_LONG)
					.show();
			return;
		}

		mQihooUserInfo = userInfo;

	}

	@Override
	public void onGotTokenInfo(TokenInfo tokenInfo) {

		// A null token or an empty access token stops the chain here. Otherwise the token is
		// cached and a user-info request is started.
		if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.getAccessToken())) {
			ProgressUtil.dismiss(mProgress);
			Toast.makeText(m_context, "获取token失败!!!", Toast.LENGTH_LONG).show();
			return;
		}

		mTokenInfo = tokenInfo;

		mUserInfoTask = QihooUserInfoTask.newInstance();
		ProgressUtil.setText(mProgress, "获取Qihoo UserInfo",
				"正在请求应用服务器,请稍候……", new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (mUserInfoTask != null) {
							mUserInfoTask.doCancel();
						}
					}
				});

		// This object is the listener, so the result comes back through onGotUserInfo.
		mUserInfoTask.doRequest(m_context, tokenInfo.getAccessToken(),
				Matrix.getAppKey(m_context), this);

	}

	/**
	 * Handles the result of the logout dialog: which 0 keeps playing, and every other value,
	 * including -1 for a missing field, finishes the Activity.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

		// Becomes true once a check has seen the system chooser at the top and stays true.
		private boolean mHaveShowedChooser = false;
		private int mTestIfTopChooserCount = 0;

		@Override
		public void onFinished(String data) {

			Log.d(TAG, "mQuitCallback, data is " + data);
			JSONObject json = null;
			try {
				json = new JSONObject(data);
				final int which = json.optInt("which", -1);
				final String label = json.optString("label");
				Toast.makeText(m_context,
						"按钮标识：" + which + "，按钮描述:" + label,
						Toast.LENGTH_LONG).show();
				// A JSON parse failure skips this switch, so the Activity keeps running.
				switch (which) {
				case 0:
					// 继续游戏
					break;
				case -1:
				case 1:
				default:
					// 执行游戏退出逻辑
					doGameKillProcessExit();
					break;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		private Runnable mTestIfTopChooser = new Runnable() {
			@Override
			public void run() {

				if (canDoGameKillProcessExit()) {
					doGameKillProcessExit();
				}
			}
		};

		// Returns true once more than 2 checks have passed without the chooser being seen, or once
		// the chooser was seen and is no longer on top. For example, the first three checks with
		// no chooser count 1, 2 and 3, and the fourth returns true.
		private boolean canDoGameKillProcessExit() {

			String topPkgName = "";
			ActivityManager am = (ActivityManager) m_context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
			if (runningTasks != null) {
				ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
				if (taskInfo != null) {
					ComponentName cName = taskInfo.topActivity;
					if (cName != null) {
						topPkgName = cName.getPackageName();
					}
				}
			}

			Log.d(TAG, "topPkgName = " + topPkgName);

			// A top activity from the "android" package is treated as the chooser.
			boolean isCurrTopChooser = "android".equals(topPkgName);
			Log.d(TAG, "isCurrTopChooser = " + isCurrTopChooser);
			if (isCurrTopChooser) {
				mHaveShowedChooser = true;
			}

			boolean canExit = false;
			if (mTestIfTopChooserCount > 2 && (!mHaveShowedChooser)) {
				canExit = true;
			} else {
				++mTestIfTopChooserCount;
				Log.d(TAG, "mTestIfTopChooserCount = "
						+ mTestIfTopChooserCount);
				Log.d(TAG, "mHasShowChooser = " + mHaveShowedChooser);

				if (mHaveShowedChooser && (!isCurrTopChooser)) {
					canExit = true;
				} else {
					canExit = false;
				}

			}

			return canExit;
		}

		// Finishes the Activity and records the exit in mShouldGameKillProcessExit.
		private void doGameKillProcessExit() {
			Log.d(TAG, "doGameKillProcessExit");

			m_context.finish();
			mShouldGameKillProcessExit = true;
		}

	};
	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {

		}

	};

	@Override
	public void doSdkStatistics() {
		
	}
	@Override
	public void doSdkNotifyZone() {
		
	}

	@Override
	public void doLevelChange() {
	}

	@Override
	public void doActivateStaticstics() {
		
		
	}

	@Override
	public void doIntoGameStaticstics() {
	}

	@Override
	public void doSdkOther(int nIndex, String sMsg) {
		
	}

	/**
	 * Builds the anti-addiction query from the user id and access token supplied by the caller.
	 */
	private Intent getAntiAddictionIntent(String qihooUserId, String accessToken) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 11);
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}

	@Override
	public void doAntiAddictionQuery(String qihooUserId, String accessToken) {

		Intent intent = getAntiAddictionIntent(qihooUserId, accessToken);
		Matrix.execute(m_context, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				Log.d("demo,anti-addiction query result = ", data);
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject res = new JSONObject(data);
						int error_code = res.getInt("error_code");
						if (error_code == 0) {
							JSONArray jsonArray = res.getJSONObject("content")
									.getJSONArray("ret");
							Log.d(TAG, "ret data = " + jsonArray);
							// Only the first entry of content.ret is read; a missing key throws
							// and is only logged.
							int status = jsonArray.getJSONObject(0).getInt(
									"status");
							Log.d(TAG, "status = " + status);
							if (status == 0) {
								// Status 0 opens real-name registration using the uid from the
								// platform config, not the qihooUserId parameter.
								doSdkRealNameRegister(isLandScape, isTransparent,
										PlatformInterface.getM_platformConfig()
												.getFunc_platform_uid());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * The registration result goes to mRealNameRegisterCallback, which ignores it.
	 */
	protected void doSdkRealNameRegister(boolean isLandscape,
			boolean isTransparent, String qihoo_user_id) {
		Intent i = getRealNameRegisterIntent(isLandscape, isTransparent,
				qihoo_user_id);
		Matrix.invokeActivity(m_context, i, mRealNameRegisterCallback);
	}

	private Intent getRealNameRegisterIntent(boolean isLandscape,
			boolean isTransparent, String qihoo_user_id) {
		Bundle bundle = new Bundle();
		// 适配模式，可有界面启动的时候指定
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putBoolean("login_bg_transparent", isTransparent); // 透明背景
		bundle.putString("qihoo_user_id", qihoo_user_id);
		bundle.putInt("function_code", 10);
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}


	/**
	 * Runs the settings flow with the given orientation and ignores its result.
	 */
	protected void doSdkSettings(boolean isLandscape) {
		Intent intent = getSettingIntent(isLandscape);
		Matrix.execute(m_context, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
			}
		});
	}

	private Intent getSettingIntent(boolean isLandscape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putInt("function_code", 20);
		Intent i = new Intent(m_context, ContainerActivity.class);
		i.putExtras(bundle);
		return i;
	}

	/**
	 * Releases the Matrix SDK for the static Activity.
	 */
	public void doOnDestroy() {

		Matrix.destroy(m_context);
	}
}
