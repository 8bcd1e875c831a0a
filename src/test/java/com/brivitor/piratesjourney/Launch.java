package com.brivitor.piratesjourney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): GameActivity started as a device starts it, with external
 * storage mounted. Prints each dialog as it appears, then the game layout's view tree, and writes
 * the screen to target/launch-game.png; then the player leaves the game and comes
 * back. The engine stand-in prints each call it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws IOException {
        GameHost.mountEmptySdCard();
        System.out.println("== starting GameActivity");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup().visible();
        GameActivity activity = controller.get();
        List<Dialog> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        // The do-while makes at least one idle pass, so dialogs shown during setup get listed even
        // if the view already exists. Each dialog prints once, marked closed if it was dismissed
        // before this pass saw it.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!seen.contains(dialog)) {
                    seen.add(dialog);
                    System.out.println("== dialog: " + describe(dialog) + (dialog.isShowing() ? "" : " (closed since)"));
                }
            }
            sleep();
        } while (activity.mGLView == null && System.currentTimeMillis() < end);
        System.out.println("== game layout:");
        printTree(activity.getGameLayout(), "  ");
        screenshot(activity, "target/launch-game.png");
        System.out.println("== the player leaves the game and comes back");
        // pause().stop() then restart().start().resume() follows the order Android uses when an
        // activity is left and then returned to.
        controller.pause().stop();
        controller.restart().start().resume();
        GameHost.awaitEngineCall("onLuaResume()");
    }

    private static String describe(Dialog dialog) {
        CharSequence title = shadowOf(dialog).getTitle();
        // An alert's message sits in the decor view under android.R.id.message; a dialog without
        // one prints an empty message instead of failing.
        TextView message = dialog.getWindow().getDecorView().findViewById(android.R.id.message);
        return "title \"" + (title == null ? "" : title) + "\", message \""
                + (message == null ? "" : message.getText()) + "\"";
    }

    /**
     * Walks depth-first, printing one line per view with position, size and a hidden mark, each
     * level indented two more spaces.
     */
    private static void printTree(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getLeft() + "," + view.getTop() + " "
                + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(GameActivity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG shows the whole window as
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
