/*
 * Robolectric tests that call the engine-facing Java services from the GL thread as the engine
 * would, then check the Android side effects and the calls that reach the engine. GameHost
 * supplies the running game, the GL thread through onGlThread, the recorded engine calls through
 * awaitEngineCall, and waiting helpers. setUp starts a fresh game and clears the recorded calls,
 * so each test sees only its own engine traffic. Most checks flush the main looper first, because
 * the services post their UI work there.
 */
package com.brivitor.piratesjourney;

import static com.brivitor.piratesjourney.GameHost.awaitEngineCall;
import static com.brivitor.piratesjourney.GameHost.idleUntil;
import static com.brivitor.piratesjourney.GameHost.onGlThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brivitor.piratesjourney.utils.alert.CustomAlertDialog;
import com.brivitor.piratesjourney.utils.common.CommonUtils;
import com.brivitor.piratesjourney.utils.data.DataUtils;
import com.brivitor.piratesjourney.utils.gl.GL2JNILib;
import com.brivitor.piratesjourney.utils.gl.GLThreadTask;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Runs on the JVM against Robolectric's shadowed framework, so the package manager, sensors,
 * connectivity and power manager are fakes that the tests configure.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        // Gives the game an empty SD card before it starts; the directory and path checks later
        // rely on it.
        GameHost.mountEmptySdCard();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer before the game starts, so that enabling it in the sensor
        // test finds a default sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Makes starting an intent with no registered handler fail, which is why tests call
        // handle() before any intent is launched.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller = GameHost.startGame();
        game = controller.get();
        // Drops the calls made during startup, so awaitEngineCall only matches calls made by the
        // test itself.
        GameHost.clearEngineCalls();
    }

    @Test
    public void alertViewOkTellsTheEngineItsTag() {
        // Tag 7 is what the engine must get back when the button is pressed.
        onGl(() -> CommonUtils.showAlertView("Treasure found", 7));

        AlertDialog alert = GameHost.awaitAlert();
        assertTrue(alert instanceof CustomAlertDialog);
        assertEquals("Treasure found", shadowOf(alert).getMessage().toString());
        GameHost.press(alert, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button reports the alert's tag to the engine through
        // callLuaOnAlertViewCanceled.
        awaitEngineCall("callLuaOnAlertViewCanceled(7)");
    }

    /**
     * Waits until an activity has been started, checks that it is a chooser and returns the intent
     * the chooser wraps.
     */
    private Intent chosen() {
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Registers a made-up handler activity for the intent, so the intent may start under
     * checkActivities and resolveActivity finds it.
     */
    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void openUrlAddsHttpAndOpensThroughAChooser() {
        // A handler for ACTION_CHOOSER lets the chooser start under checkActivities.
        handle(new Intent(Intent.ACTION_CHOOSER));
        onGl(() -> CommonUtils.openURL("localhost/news"));

        assertEquals(Uri.parse("http://localhost/news"), chosen().getData());
    }

    @Test
    public void openUrlOpensMarketLinksDirectlyElseTheStoreWebPage() {
        handle(new Intent(Intent.ACTION_CHOOSER));
        onGl(() -> CommonUtils.openURL("market://details?id=com.example.game"));
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"), chosen().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        // Once something handles the market intent, the same call starts it directly, with no
        // chooser.
        handle(market);
        onGl(() -> CommonUtils.openURL("market://details?id=com.example.game"));
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(market.getData(), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void sendMailOpensASendIntentThroughAChooser() {
        handle(new Intent(Intent.ACTION_CHOOSER));
        // The main looper is not idled here; chosen() waits for the started activity instead.
        onGlThread(() -> CommonUtils.sendMail("crew@localhost", "Hello", "Ahoy"));

        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address goes into EXTRA_EMAIL as a one-element array.
        assertArrayEquals(new String[] {"crew@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Ahoy", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Returns the single WebView among the game layout's direct children, or null. More than one
     * fails the test, which catches a create that stacks views.
     */
    private WebView webView() {
        RelativeLayout layout = game.getGameLayout();
        List<WebView> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                found.add((WebView) layout.getChildAt(i));
            }
        }
        assertTrue(found.size() <= 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Runs the call on the GL thread, then flushes the main looper, so work the call posted to the
     * UI thread is done before the assertions.
     */
    private void onGl(Runnable call) {
        onGlThread(() -> {
            call.run();
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webViewShowsMovesHidesHandsLinksToEngineAndGoes() {
        // The rectangle x 10, y 20, 300 by 200 must arrive as left and top margins and as the
        // layout size.
        onGlThread(() -> CommonUtils.createWebview("<a href='http://localhost/x'>x</a>", 10, 20, 300, 200));
        shadowOf(Looper.getMainLooper()).idle();

        WebView view = webView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        assertEquals("<a href='http://localhost/x'>x</a>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        onGl(() -> CommonUtils.moveWebview(40, 50));
        assertEquals(40, ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        assertEquals(50, ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin);
        // false hides the view; it becomes INVISIBLE, not GONE.
        onGl(() -> CommonUtils.hideWebview(false));
        assertEquals(View.INVISIBLE, view.getVisibility());
        onGl(() -> CommonUtils.hideWebview(true));
        assertEquals(View.VISIBLE, view.getVisibility());

        // Calls the client as a link click would. true means the view does not navigate, and the
        // URL reaches the engine through the GL thread.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/x"));
        awaitEngineCall("callLuaHandleWebViewURL(\"http://localhost/x\")");

        // A second create must replace the first, which webView() checks by allowing only one
        // WebView.
        onGlThread(() -> CommonUtils.createWebview("<p>second</p>", 0, 0, 10, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>second</p>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        // After destroy, no WebView is left in the layout.
        onGl(CommonUtils::destroyWebview);
        assertNull(webView());
    }

    @Test
    public void weiboShareGoesThroughTheChooserAndItsResultToTheEngine() {
        handle(new Intent(Intent.ACTION_CHOOSER));
        onGl(() -> CommonUtils.ShareWeibo("I found treasure"));

        // No Weibo handler is registered in this test, so the share goes through a chooser with
        // the text in the wrapped send intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I found treasure", send.getStringExtra(Intent.EXTRA_TEXT));

        // Feeding RESULT_OK back as the activity result must produce the shared notice.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null);
        awaitEngineCall("NotifySNS(\"weibo:shared\")");
    }

    @Test
    public void weiboShareGoesStraightToTheInstalledClient() {
        Intent weibo = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.sina.weibo");
        // A new game is started after the handler is registered, so that its client check sees the
        // Weibo package.
        handle(weibo);
        game = GameHost.startGame().get();

        onGl(() -> CommonUtils.ShareWeibo("I found treasure"));

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", started.intent.getPackage());
        // A cancelled result maps to weibo:cancelled.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        awaitEngineCall("NotifySNS(\"weibo:cancelled\")");
    }

    @Test
    public void setLocaleSavesTheMappedLanguage() {
        // The engine's code jp is saved as the language code ja.
        onGl(() -> CommonUtils.setLocale("jp"));

        assertEquals("ja", DataUtils.getSharedPreferences().getString(DataUtils.KEY_GAME_SET_LANGUAGE, null));
        assertEquals("ja", DataUtils.getGameSetLanguageCode());
    }

    @Test
    public void disableIdleTimerHoldsAndReleasesTheWakeLock() {
        onGl(() -> CommonUtils.disableIdleTimer(true));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Pausing the activity releases the lock, and resuming takes it again while the engine
        // still asks for it.
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());

        onGl(() -> CommonUtils.disableIdleTimer(false));
        assertFalse(lock.isHeld());
    }

    @Test
    public void accelerometerReachesEngineInGAndFollowsPauseResume() {
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // Enabling must register exactly one sensor listener.
        onGl(() -> GL2JNILib.enableAccelerometer(true, 60));
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // The values are multiples of 9.81: 9.81, -4.905 and 19.62 are 1, -0.5 and 2 of it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {9.81f, -4.905f, 19.62f}).build());
        // The engine receives each axis divided by 9.81 with its sign flipped, printed to three
        // decimals: 9.81 becomes -1.000, -4.905 becomes 0.500 and 19.62 becomes -2.000.
        awaitEngineCall("accelerometerEvent(-1.000, 0.500, -2.000)");

        // Pause tells the engine and unregisters the listener; resume tells it again and registers
        // the listener again.
        controller.pause();
        awaitEngineCall("onLuaPause()");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        awaitEngineCall("onLuaResume()");
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // Disabling removes the listener, and a later resume is not involved.
        onGl(() -> GL2JNILib.enableAccelerometer(false, 60));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        String androidId = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The expected UDID is the MD5 of the Android ID followed by the build serial, taken as
        // ASCII bytes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((androidId + Build.SERIAL).getBytes("US-ASCII"));
        DisplayMetrics dm = new DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The digest is read as a positive number and printed as 32 upper-case hex digits,
        // zero-padded on the left.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), onGlThread(CommonUtils::getUDID));
        assertEquals("1.0", onGlThread(CommonUtils::getAppVersion));
        assertEquals(game.getString(R.string.app_name), onGlThread(CommonUtils::getGameName));
        assertEquals("com.brivitor.piratesjourney", onGlThread(CommonUtils::getBundleIdentifier));
        assertEquals(Locale.getDefault().getLanguage(), onGlThread(CommonUtils::getDeviceLanguage));
        assertEquals(Build.BRAND + "_" + Build.MODEL + "_" + Build.PRODUCT, onGlThread(CommonUtils::getDeviceVersion));
        assertEquals(Build.VERSION.RELEASE, onGlThread(CommonUtils::getOSVersion));
        assertEquals(TimeZone.getDefault().getID(), onGlThread(CommonUtils::getTimeZone));
        // The drag threshold scales 6 pixels at 132 dpi to the screen's vertical density: at 264
        // ydpi it is 6 * 264 / 132 = 12, truncated to an int.
        assertEquals((int) (6 * dm.ydpi / 132), (int) onGlThread(CommonUtils::getDragPixes));
        assertEquals(onGlThread(CommonUtils::getMacAddress), DeviceInfo.getMacAddress());
        // The game creates both of its directories on the SD card.
        assertTrue(new File(GameHost.SDCARD, DeviceInfo.APP_SUB_PATH).isDirectory());
        assertTrue(new File(GameHost.SDCARD, DeviceInfo.DOC_SUB_PATH).isDirectory());
    }

    @Test
    public void networkStateFollowsConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is down and mobile is up: the device has no Wi-Fi but is still connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Both checks answer 1 or 0, not a boolean.
        assertEquals(0, CommonUtils.isReachableWifi());
        assertEquals(1, CommonUtils.isNetConnected());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // With both networks down the device counts as disconnected.
        assertEquals(0, CommonUtils.isNetConnected());

        // Wi-Fi alone being up is enough for both checks to answer 1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, CommonUtils.isReachableWifi());
        assertEquals(1, CommonUtils.isNetConnected());
    }

    /**
     * Sets the screen from resource qualifiers and re-reads the device info. It then checks that
     * each scale equals the screen size divided by the stage size expected for that shape.
     */
    private static void assertStage(String qualifiers, float stageWidth, float stageHeight) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        DeviceInfo.init();
        assertEquals(qualifiers, DeviceInfo.getScreenWidth() / stageWidth, DeviceInfo.getWidthScale(), 1e-6);
        assertEquals(qualifiers, DeviceInfo.getScreenHeight() / stageHeight, DeviceInfo.getHeightScale(), 1e-6);
    }

    @Test
    public void stageSizeFollowsTheScreensAspectRatio() {
        // A 5:3 landscape screen takes the 1136 by 640 stage, 4:3 takes 1024 by 768 and 3:2 takes
        // 960 by 640. A portrait screen takes the 640 by 1136 stage, turned upright.
        assertStage("w800dp-h480dp-land", 1136f, 640f);
        assertStage("w1024dp-h768dp-land", 1024f, 768f);
        assertStage("w960dp-h640dp-land", 960f, 640f);
        assertStage("w480dp-h800dp-port", 640f, 1136f);
    }

    @Test
    public void setupPathsResourcesAndContext() throws Exception {
        onGl(GL2JNILib::setupPaths);
        // The engine gets the app directory and then the document directory under the SD card.
        awaitEngineCall("setPaths(\"" + new File(GameHost.SDCARD, DeviceInfo.APP_SUB_PATH) + "\", \""
                + new File(GameHost.SDCARD, DeviceInfo.DOC_SUB_PATH) + "\")");

        // getResource here reads from the test classpath: a ./ name resolves to the copied test
        // resource, and a missing name gives null.
        byte[] expected = Files.readAllBytes(new File("target/test-classes/robolectric.properties").toPath());
        assertArrayEquals(expected, onGlThread(() -> GL2JNILib.getResource("./robolectric.properties")));
        assertNull(onGlThread(() -> GL2JNILib.getResource("./no-such-resource")));
        // setCurrentContext(0) answers false.
        assertFalse(onGlThread(() -> GL2JNILib.setCurrentContext(0)));
    }

    /** A receiver as the engine names one: public methods taking boxed arguments. */
    public static class Receiver {
        public final List<String> calls = new ArrayList<>();

        public void hit(String what, Integer times) {
            // Records the calling thread's name with the arguments, so the test can tell which
            // thread ran each call.
            calls.add(Thread.currentThread().getName() + ":" + what + "x" + times);
        }
    }

    @Test
    public void glThreadTasksRunTheNamedMethodOnTheirThread() {
        Receiver receiver = new Receiver();
        String mainThread = Thread.currentThread().getName();

        // The GL-thread forms take the arguments as varargs; the main-thread form takes explicit
        // parameter types and an argument array.
        onGl(() -> GLThreadTask.performSelectorOnGLThread(receiver, "hit", "gun", 1));
        onGl(() -> GLThreadTask.performSelectorOnMainThread(receiver, "hit",
                new Class<?>[] {String.class, Integer.class}, new Object[] {"sail", 2}));
        onGl(() -> GLThreadTask.performSelectorOnGLThreadAfterDelay(receiver, "hit", 10, "anchor", 3));
        // A name the receiver lacks must be dropped with no call and without throwing out of onGl.
        onGl(() -> GLThreadTask.performSelectorOnGLThread(receiver, "noSuchMethod", "x"));
        // Waits for the three real calls, the delayed one included.
        idleUntil(() -> receiver.calls.size() >= 3);

        String glThread = onGlThread(() -> Thread.currentThread().getName());
        assertTrue(receiver.calls.toString(), receiver.calls.contains(glThread + ":gunx1"));
        assertTrue(receiver.calls.toString(), receiver.calls.contains(mainThread + ":sailx2"));
        assertTrue(receiver.calls.toString(), receiver.calls.contains(glThread + ":anchorx3"));
        // Exactly three calls: the unknown name added none.
        assertEquals(3, receiver.calls.size());
    }
}
