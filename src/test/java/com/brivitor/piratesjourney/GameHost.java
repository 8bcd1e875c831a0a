package com.brivitor.piratesjourney;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import com.brivitor.piratesjourney.utils.keyboard.TextObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Test helper: the device as the game sees it (external storage mounted at one fixed folder),
 * the game started as Android starts it, and the engine stand-in's printed calls.
 */
public final class GameHost {
    public static final File SDCARD = new File(System.getProperty("user.dir"), "target/sdcard");

    private static final StringBuffer engineOutput = new StringBuffer();

    static {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                line.write(b);
                if (b == '\n') {
                    engineOutput.append(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    line.reset();
                }
            }
        }, true));
    }

    private GameHost() {
    }

    /** A device with its external storage mounted and empty, and no engine calls seen yet. */
    public static void mountEmptySdCard() throws IOException {
        if (SDCARD.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(SDCARD.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TextObject.mEditText = null;
        TextObject.isShowing = false;
        clearEngineCalls();
    }

    /** Starts GameActivity and runs the main thread until the game view is up. */
    public static ActivityController<GameActivity> startGame() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        idleUntil(() -> controller.get().mGLView != null);
        return controller;
    }

    public static void clearEngineCalls() {
        engineOutput.setLength(0);
    }

    public static String engineCalls() {
        return engineOutput.toString();
    }

    /** Runs the main thread until the engine stand-in has printed the call. */
    public static void awaitEngineCall(String call) {
        idleUntil(() -> engineOutput.indexOf("[engine] " + call) >= 0);
    }

    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; engine calls:\n" + engineOutput);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until an alert (not the progress dialog) is the newest dialog. */
    public static AlertDialog awaitAlert() {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's button and lets the main thread handle the press. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the call on the GL thread, as the engine makes its calls, while the main thread runs. */
    public static <T> T onGlThread(Callable<T> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        GameActivity.gameActivity.mGLView.queueEvent(() -> {
            try {
                result.set(new Object[] {call.call()});
            } catch (Throwable t) {
                result.set(t);
            }
        });
        idleUntil(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked")
        T value = (T) ((Object[]) result.get())[0];
        return value;
    }
}
