/*
 * Robolectric tests for the channel SDK bridge. Static PlatformInterface calls for login, account
 * switch, pay, quit, forum and anti-addiction open ContainerActivity with a function_code extra:
 * 1, 14, 2, 9, 8 and 10 in turn. A test then either presses a labelled button on that screen or
 * takes the callback Matrix kept for the request and feeds it a raw reply. Results return to the
 * engine as calls in GameHost's log, which the tests match with awaitEngineCall and contains
 * checks. setUp starts the game and clears the log, so each test sees only its own calls.
 */
package com.lanberix.funcell.sdk.sanliuling.api;

import static com.brivitor.piratesjourney.GameHost.awaitEngineCall;
import static com.brivitor.piratesjourney.GameHost.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.GameHost;
import com.dravalix.PlatformInterface;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        GameHost.mountEmptySdCard();
        game = GameHost.startGame().get();
        GameHost.clearEngineCalls();
    }

    /** The SDK screen that the last request opened. */
    private Intent sdkScreen(int functionCode) {
        // Idling delivers the posted start request; getNextStartedActivity removes it from the
        // queue, so each request's intent is read once.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(functionCode, intent.getExtras().getInt("function_code"));
        return intent;
    }

    /** Opens the screen and presses its button, as the player does. */
    private ContainerActivity press(Intent screen, String label) {
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, screen).setup().get();
        // The first child of the content view is taken as the row of buttons, which is searched by
        // label; the AssertionError below fires when no button matches.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                child.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private String signIn(Intent screen) {
        press(screen, "Sign in");
        awaitEngineCall("LoginSuccess(");
        // The pattern captures the first and last quoted arguments of LoginSuccess and requires
        // the three middle ones to be empty; both captures must be the same code, which is
        // returned.
        Matcher m = Pattern.compile("LoginSuccess\\(\"(\\w+)\", \"\", \"\", \"\", \"(\\w+)\"\\)").matcher(engineCalls());
        assertTrue(engineCalls(), m.find());
        assertEquals(m.group(1), m.group(2));
        return m.group(1);
    }

    @Test
    public void loginReportsTheCodeAndKeepsItAsPlatformUser() {
        PlatformInterface.doLogin();
        Intent screen = sdkScreen(1);
        assertTrue(screen.getExtras().getBoolean("screen_orientation"));
        assertEquals("code", screen.getExtras().getString("response_type"));

        String code = signIn(screen);

        // The login code is kept as the platform uid.
        assertEquals(code, PlatformInterface.getM_platformConfig().getFunc_platform_uid());
    }

    @Test
    public void loginWithoutCodeIsReportedAsCancel() {
        // An errno error, a code nested under data, an empty string and non-JSON text must each
        // end in LoginCancel(1); the log is cleared every round so an earlier call can't satisfy
        // the check.
        String[] replies = {"{\"errno\":-1,\"errmsg\":\"cancelled\"}", "{\"data\":{\"code\":\"c1\"}}", "", "not json"};
        for (String reply : replies) {
            GameHost.clearEngineCalls();
            PlatformInterface.doLogin();
            Matrix.takeCallback(sdkScreen(1)).onFinished(reply);
            awaitEngineCall("LoginCancel(1)");
            assertFalse(reply, engineCalls().contains("LoginSuccess"));
        }
    }

    @Test
    public void accountSwitchIsReportedLikeALogin() {
        PlatformInterface.doCancelLogin();
        Intent screen = sdkScreen(14);
        assertEquals("code", screen.getExtras().getString("response_type"));

        String code = signIn(screen);

        assertEquals(code, PlatformInterface.getM_platformConfig().getFunc_platform_uid());
    }

    private Intent pay(float money, String amount) {
        PlatformInterface.doPay(money, "order-1", "item-7", "Gold", 3, "http://localhost/pay/notify", "uid-9",
                "{\"access_token\":\"tok-1\"}");
        Intent screen = sdkScreen(2);
        Bundle extras = screen.getExtras();
        // The float price becomes a whole-cent string: 4.99 gives "499" and 6.0 gives "600".
        assertEquals(amount, extras.getString("amount"));
        assertEquals("1", extras.getString("rate"));
        // The access token is read out of the JSON string passed last to doPay.
        assertEquals("tok-1", extras.getString("access_token"));
        assertEquals("order-1", extras.getString("app_order_id"));
        assertEquals("item-7", extras.getString("product_id"));
        assertEquals("Gold", extras.getString("product_name"));
        assertEquals("http://localhost/pay/notify", extras.getString("notify_uri"));
        assertEquals("uid-9", extras.getString("qihoo_user_id"));
        // The same id fills both the qihoo and the app user fields.
        assertEquals("uid-9", extras.getString("app_user_id"));
        return screen;
    }

    @Test
    public void unpaidOrderReportsEmptyPayCallbackAndShowsTheError() {
        press(pay(4.99f, "499"), "Pay");

        awaitEngineCall("doPayCallback(\"\")");
        // The Pay button of the test screen yields an unpaid result: an empty pay callback, a
        // toast with the reason, and no order-list request.
        assertEquals("payment not completed: no billing service", ShadowToast.getTextOfLatestToast());
        assertFalse(engineCalls().contains("getOrderListFromSDK"));
    }

    @Test
    public void paidOrderAsksEngineForItsOrderList() {
        // error_code 0 counts as paid, so the engine is asked for the order list of the app order
        // id and gets no pay callback.
        Matrix.takeCallback(pay(6.0f, "600")).onFinished("{\"error_code\":0,\"error_msg\":\"\"}");

        awaitEngineCall("getOrderListFromSDK(\"order-1\")");
        assertFalse(engineCalls().contains("doPayCallback"));
    }

    @Test
    public void payRepliesMissingFieldsOrNotJson() {
        // A nonzero error_code is reported as an empty pay callback.
        Matrix.takeCallback(pay(6.0f, "600")).onFinished("{\"error_code\":-2}");
        awaitEngineCall("doPayCallback(\"\")");

        GameHost.clearEngineCalls();
        Matrix.takeCallback(pay(6.0f, "600")).onFinished("{\"error_msg\":\"no code\"}");
        Matrix.takeCallback(pay(6.0f, "600")).onFinished("not json");
        // Idling first lets any posted engine call arrive, so the absence checks below are
        // meaningful for replies without error_code or not in JSON.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engineCalls().contains("doPayCallback"));
        assertFalse(engineCalls().contains("getOrderListFromSDK"));
    }

    @Test
    public void quitContinueKeepsTheGameAndQuitFinishesIt() {
        PlatformInterface.doLogout();
        press(sdkScreen(9), "Continue");
        assertFalse(game.isFinishing());

        PlatformInterface.doLogout();
        // Only the Quit button finishes the game activity; Continue above leaves it running.
        press(sdkScreen(9), "Quit");
        assertTrue(game.isFinishing());
    }

    @Test
    public void forumOpensAndInitSettingsAndSelfCheckRun() {
        PlatformInterface.doBBS();
        ContainerActivity forum = press(sdkScreen(8), "Close");
        // Close finishes the forum screen itself.
        assertTrue(forum.isFinishing());

        // Clearing the log makes logged match only messages from this init and self check.
        ShadowLog.clear();
        ThirdSdk sdk = new ThirdSdk(game, "game", true, true, "1");
        sdk.doSdkSelfCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("{\"error_code\":0,\"content\":\"init\"}"));
        assertTrue(logged("{\"error_code\":0,\"content\":\"sdk screens declared\"}"));
    }

    private static boolean logged(String message) {
        // A message counts only if it equals an entry logged under the tag "ThirdSdk" exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThirdSdk")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void antiAddictionOpensRealNameForTheLoggedInUserOnce() {
        PlatformInterface.doLogin();
        String uid = signIn(sdkScreen(1));

        PlatformInterface.doAntiAddictionQuery("other-id", "tok-1");
        Intent realName = sdkScreen(10);
        // Even when queried for another id, the real-name screen opens for the signed-in uid.
        assertEquals(uid, realName.getExtras().getString("qihoo_user_id"));
        press(realName, "Submit");

        PlatformInterface.doAntiAddictionQuery(uid, "tok-1");
        shadowOf(Looper.getMainLooper()).idle();
        // After the real-name form is submitted, a second query for that uid opens no screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void platformWebPageShowsOverTheGameAndCloses() {
        PlatformInterface.openWebView(10, 20, 300, 200, "http://localhost/notice");
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = (WebView) PlatformInterface.sPublicView;
        FrameLayout layer = PlatformInterface.sFrameLayout;
        ViewGroup content = game.findViewById(android.R.id.content);
        // The layer must be the last child of the content view, so it is drawn over the game.
        assertSame(layer, content.getChildAt(content.getChildCount() - 1));
        assertSame(layer, page.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://localhost/notice", shadowOf(page).getLastLoadedUrl());

        PlatformInterface.closeWebView();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing empties the layer of its children.
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void hashIsLowercaseHexMd5() {
        // This is the standard MD5 test vector for "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ThirdSdk.getHash("abc"));
        // Each byte becomes two lowercase digits with a leading zero: 0x0A gives "0a" and 0xFF
        // gives "ff".
        assertEquals("0aff", ThirdSdk.toHexString(new byte[] {0x0A, (byte) 0xFF}));
    }
}
