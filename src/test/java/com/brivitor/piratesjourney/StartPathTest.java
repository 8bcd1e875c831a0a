/*
 * Robolectric tests that drive GameActivity's start path under several conditions: a first run on
 * an empty SD card, a second run once data exists, removed storage, an asset manager without game
 * data, and the back key. Each test starts from GameHost.mountEmptySdCard. The tests then check
 * the dialogs the activity created, files under GameHost.SDCARD, the stored unzip flag and the
 * engine call log GameHost keeps. Dialog buttons are pressed through GameHost.press, and
 * asynchronous engine work is waited for with awaitEngineCall.
 */
package com.brivitor.piratesjourney;

import static com.brivitor.piratesjourney.GameHost.awaitEngineCall;
import static com.brivitor.piratesjourney.GameHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.brivitor.piratesjourney.utils.data.DataUtils;
import com.brivitor.piratesjourney.utils.gl.GL2JNIView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /** GameActivity on a device whose package holds no game data. */
    public static class GameActivityWithoutData extends GameActivity {
        /**
         * Returning the system resources' assets hides the package's own assets, so unpacking
         * finds nothing to read; missingGameDataShowsUnzipFailed depends on this.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Before
    public void setUp() throws Exception {
        GameHost.mountEmptySdCard();
    }

    @Test
    public void firstStartUnpacksDataAndStartsGameView() {
        GameActivity activity = GameHost.startGame().get();

        // The latest dialog must be the unpacking progress dialog, and it must no longer be
        // showing, so unpacking had ended before these checks.
        Dialog unzipping = ShadowDialog.getLatestDialog();
        assertTrue(unzipping instanceof ProgressDialog);
        assertEquals("Unpacking game data", shadowOf(unzipping).getTitle().toString());
        assertFalse(unzipping.isShowing());
        assertTrue(new File(GameHost.SDCARD, "brivitor/piratesjourney/AppData/game_data.txt").isFile());
        // The game view must be the first child of the game layout once unpacking succeeds.
        assertTrue(activity.getGameLayout().getChildAt(0) instanceof GL2JNIView);
        assertTrue(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
        assertTrue(GameHost.engineCalls().contains("[engine] CommonUtils.initJNI()"));
    }

    @Test
    @Config(qualifiers = "w96dp-h64dp-land-mdpi")
    public void defaultImageOfTheScreenSizeStaysShownUntilTheGameStarts() {
        // With storage removed the game never starts, so the background bitmap must still be
        // unrecycled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertFalse(((BitmapDrawable) activity.getGameLayout().getBackground()).getBitmap().isRecycled());
    }

    @Test
    public void secondStartSkipsUnpacking() {
        GameHost.startGame();
        // This is the dialog left by the first start; assertSame below proves the second start
        // created no new dialog.
        Dialog unzipping = ShadowDialog.getLatestDialog();
        // Clearing the log lets awaitEngineCall match only calls made by the second start.
        GameHost.clearEngineCalls();

        GameActivity second = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertTrue(second.mGLView != null);
        assertSame(unzipping, ShadowDialog.getLatestDialog());
        awaitEngineCall("onLuaResume()");
    }

    @Test
    public void unmountedStorageAsksForSdCardAndOkFinishes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Both the global state and the per-path state of GameHost.SDCARD are set to removed, so
        // either query reads storage as unmounted.
        ShadowEnvironment.setExternalStorageState(GameHost.SDCARD, Environment.MEDIA_REMOVED);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        AlertDialog dialog = GameHost.awaitAlert();
        assertEquals(activity.getString(R.string.dialog_msg_need_mount_sd), shadowOf(dialog).getMessage().toString());
        GameHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(activity.mGLView == null);
    }

    @Test
    public void missingGameDataShowsUnzipFailed() {
        GameActivity activity = Robolectric.buildActivity(GameActivityWithoutData.class).setup().get();

        AlertDialog dialog = GameHost.awaitAlert();
        assertEquals(activity.getString(R.string.dialog_msg_unzip_failed), shadowOf(dialog).getMessage().toString());
        // The default of true means this passes only if the flag was stored as false, not merely
        // left absent.
        assertFalse(DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, true));
        GameHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDeclinedByEngineAsksToQuitAndYesFinishes() {
        GameActivity activity = GameHost.startGame().get();

        activity.onBackPressed();

        // The test engine answers 0 to the back press, and only then is the exit dialog expected;
        // the activity keeps running until its positive button is pressed.
        awaitEngineCall("callLuaOnBackPressed() -> 0");
        AlertDialog dialog = GameHost.awaitAlert();
        assertEquals(activity.getString(R.string.dialog_msg_exit_game), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        GameHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
