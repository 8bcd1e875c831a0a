/*
 * Tests local pushes and push messages against a started GameActivity. Local pushes are stored
 * through NotificationUtils, and leaving the game or turning the screen off starts
 * LocalNotificationService. The tests build that service from the started intent, run it until it
 * stops itself, and inspect the shadow NotificationManager. Push messages and registration results
 * are broadcast as the push service sends them, and deliver() runs the GCMIntentService they
 * start. The tests then check dialogs, started activities, notifications and the stored device
 * token.
 */
package com.brivitor.piratesjourney;

import static com.brivitor.piratesjourney.GameHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.brivitor.piratesjourney.google.gcm.GCMMessageActivity;
import com.brivitor.piratesjourney.utils.common.CommonUtils;
import com.brivitor.piratesjourney.utils.notification.LocalNotificationService;
import com.brivitor.piratesjourney.utils.notification.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationTest {
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        GameHost.mountEmptySdCard();
        // The mute flag is static and outlives a test, so it is cleared before each one.
        GCMIntentService.isAlertMute = false;
        controller = GameHost.startGame();
        game = controller.get();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private LocalNotificationService startLocalPushService() {
        // Robolectric only records service starts, so the recorded intent is checked to target
        // LocalNotificationService and then drives a service built by hand with start id 1.
        Intent started = shadowOf(game).getNextStartedService();
        assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class, started);
        service.create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void localPushesArePostedInTheBackgroundAndClearedInTheForeground() {
        long now = System.currentTimeMillis();
        // The first push is a minute in the past and must be skipped; the other two fall due
        // within 400 ms.
        NotificationUtils.addLocalPush("gone", now - 60000);
        NotificationUtils.addLocalPush("ship is back", now + 200);
        NotificationUtils.addLocalPush("gold is ready", now + 400);

        controller.pause().stop();
        LocalNotificationService service = startLocalPushService();

        // The service posts each push when it falls due, so the main looper is advanced until the
        // service stops itself after the last one.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        // Ids run from 200 in the order the pushes were added; the skipped past push leaves 200
        // unused, so the others get 201 and 202.
        assertEquals(2, notifications.size());
        assertNull(notifications.getNotification(200));
        Notification ship = notifications.getNotification(201);
        assertEquals(game.getString(R.string.local_notification_title), ship.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ship is back", ship.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("gold is ready", notifications.getNotification(202).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Returning to the foreground clears the posted notifications and stops the service.
        controller.restart().start().resume();
        assertEquals(0, notifications.size());
        assertEquals(LocalNotificationService.class.getName(), shadowOf(game).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aNewStartReplacesThePushesThatTheServiceScheduled() {
        long now = System.currentTimeMillis();
        NotificationUtils.addLocalPush("ship is back", now + 200);
        NotificationUtils.addLocalPush("gold is ready", now + 250);
        controller.pause().stop();
        LocalNotificationService service = startLocalPushService();

        // The stored pushes are replaced, and the service gets a second start command (start id 2)
        // before the first two fall due. Only the new push is posted, at id 200.
        NotificationUtils.cancelAllLocalPush();
        NotificationUtils.addLocalPush("crew is rested", now + 300);
        service.onStartCommand(NotificationUtils.getStartLocalPushIntent(), 0, 2);

        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, notifications.size());
        assertEquals("crew is rested", notifications.getNotification(200).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void screenOffStartsLocalPushesAndPastOnesStopTheServiceAtOnce() {
        NotificationUtils.addLocalPush("gone", System.currentTimeMillis() - 60000);

        // The screen-off broadcast starts the service while the game is still resumed; with only a
        // past push, the service stops itself at once, without any idling.
        game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LocalNotificationService service = startLocalPushService();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications.size());
    }

    @Test
    public void backgroundWithoutLocalPushesStartsNoService() {
        NotificationUtils.cancelAllLocalPush();
        controller.pause().stop();
        // With no stored pushes, leaving the game starts no service at all.
        assertNull(shadowOf(game).getNextStartedService());
    }

    /** Broadcasts the intent as the device's push service does, then runs the service that it started until it has handled it. */
    private void deliver(Intent intent) {
        // The broadcast carries the package name as a category, as push broadcasts do, so the
        // game's receiver takes it and starts GCMIntentService.
        game.sendBroadcast(intent.addCategory(game.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started);
        service.create().startCommand(0, 1);
        // stopSelf with start id 1 marks the message as fully handled, including work that runs
        // only as the main looper advances.
        idleUntil(() -> shadowOf(service.get()).getStopSelfId() == 1);
    }

    /**
     * Any extra may be null; the tests pass a null project or url to see how messages without them
     * are handled.
     */
    private static Intent message(String project, String message, String url, String needAlert) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("project", project);
        intent.putExtra("message", message);
        intent.putExtra("url", url);
        intent.putExtra("need_alert", needAlert);
        return intent;
    }

    @Test
    public void messageWhilePlayingShowsAnAlertWithTheLink() {
        // With the game in the foreground, a message becomes an alert whose positive button opens
        // the url as an ACTION_VIEW intent.
        deliver(message("piratesjourney", "Storm ahead", "http://localhost/news", null));

        AlertDialog alert = GameHost.awaitAlert();
        assertEquals("Storm ahead", shadowOf(alert).getMessage().toString());
        GameHost.press(alert, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost/news"), opened.getData());
    }

    @Test
    public void messageInTheBackgroundWithNeedAlertOpensMessageActivity() {
        controller.pause().stop();
        deliver(message("piratesjourney", "Storm ahead", null, "true"));

        // In the background the message activity is started through the application, so the
        // application's shadow records the start.
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(GCMMessageActivity.class.getName(), started.getComponent().getClassName());
        GCMMessageActivity activity = Robolectric.buildActivity(GCMMessageActivity.class, started).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storm ahead", shadowOf(alert).getMessage().toString());
        assertFalse(activity.isFinishing());
        GameHost.press(alert, DialogInterface.BUTTON_POSITIVE);
        // The activity shows the alert itself and finishes only once the positive button is
        // pressed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageInTheBackgroundOtherwiseIsANotificationThatOpensTheGameOrLink() {
        controller.pause().stop();
        deliver(message("piratesjourney", "Storm ahead", null, "false"));

        Notification storm = notifications.getAllNotifications().get(0);
        assertEquals(game.getString(R.string.app_name), storm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(storm.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());
        // Without a url, the notification opens GameActivity with no data.
        assertNull(opens.getData());

        // The clock moves on before the second message; two notifications are then expected, not
        // one replacing the other.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        deliver(message("piratesjourney", "News", "http://localhost/news", null));
        assertEquals(2, notifications.size());
        for (Notification notification : notifications.getAllNotifications()) {
            if (notification != storm) {
                Intent link = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals(Intent.ACTION_VIEW, link.getAction());
                assertEquals(Uri.parse("http://localhost/news"), link.getData());
                // With a url, the notification's intent is implicit: ACTION_VIEW on the link, with
                // no component.
                assertNull(link.getComponent());
            }
        }
    }

    @Test
    public void messagesOfAnotherProjectOrWithoutTextAreIgnored() {
        controller.pause().stop();
        // A project other than piratesjourney, an empty message and a missing project each lead to
        // neither a notification nor an activity start.
        deliver(message("otherproject", "Storm ahead", null, "true"));
        deliver(message("piratesjourney", "", null, "true"));
        deliver(message(null, "Storm ahead", null, null));

        assertEquals(0, notifications.size());
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    @Test
    public void registrationIdBecomesTheDeviceToken() {
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));

        // A registration result carrying registration_id is stored as the device token.
        assertEquals("reg-42", CommonUtils.getDeviceToken());
    }

    private static Intent error(String errorId) {
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", errorId);
    }

    @Test
    public void gcmErrorsShowTheirDialogsAndOpenSettings() {
        deliver(error("ACCOUNT_MISSING"));
        // Each error code has its own message; the positive button opens ACTION_ADD_ACCOUNT for a
        // missing account and ACTION_SYNC_SETTINGS for failed authentication.
        AlertDialog missing = GameHost.awaitAlert();
        assertEquals(game.getString(R.string.dialog_msg_gcm_error_account_missing), shadowOf(missing).getMessage().toString());
        GameHost.press(missing, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(game).getNextStartedActivity().getAction());

        deliver(error("AUTHENTICATION_FAILED"));
        AlertDialog failed = GameHost.awaitAlert();
        assertEquals(game.getString(R.string.dialog_msg_gcm_error_authentication_failed), shadowOf(failed).getMessage().toString());
        GameHost.press(failed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void gcmErrorsWhileTheGameIsClosedShowNoDialog() {
        // The handler is captured before the destroy and put back after it, and the latest dialog
        // is recorded so the final assert can show that no dialog was added.
        Handler nextProcessHandler = GameActivity.gameHandler;
        Dialog latest = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // the game ends its process when it is destroyed; the next process that runs the service has the handler
        GameActivity.gameHandler = nextProcessHandler;

        deliver(error("ACCOUNT_MISSING"));
        deliver(error("AUTHENTICATION_FAILED"));

        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void remindMeLaterMutesFurtherErrorDialogs() {
        deliver(error("ACCOUNT_MISSING"));
        AlertDialog missing = GameHost.awaitAlert();
        // Pressing the negative button mutes the alerts, so a second error adds no dialog and the
        // first alert stays the latest.
        GameHost.press(missing, DialogInterface.BUTTON_NEGATIVE);

        deliver(error("AUTHENTICATION_FAILED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(missing, ShadowDialog.getLatestDialog());
    }
}
