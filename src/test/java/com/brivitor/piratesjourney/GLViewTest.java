package com.brivitor.piratesjourney;

import static com.brivitor.piratesjourney.GameHost.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.brivitor.piratesjourney.utils.gl.GL2JNIView;
import com.brivitor.piratesjourney.utils.gl.GraphicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GLViewTest {
    private GL2JNIView view;

    @Before
    public void setUp() throws Exception {
        GameHost.mountEmptySdCard();
        view = GameHost.startGame().get().mGLView;
        // Starting the game prints engine calls of its own, so clearing them keeps the
        // exact-string assert in the touch test limited to its own dispatches.
        GameHost.clearEngineCalls();
    }

    /**
     * Builds a MotionEvent whose pointer ids equal their array index, so pointer i reaches the
     * engine as id i + 1; each row is an x, y pair.
     */
    private static MotionEvent event(int action, float[][] pointers) {
        int n = pointers.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineWithPointerIdPlusOne() {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][] {{100, 200}}));
        // The pointer index sits in the action's high bits, so shifting 1 by
        // ACTION_POINTER_INDEX_SHIFT marks the second pointer (id 1) as the one going down, and
        // later going up.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{100, 200}, {300, 150}}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][] {{110, 210}, {310, 160}}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{110, 210}, {310, 160}}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, new float[][] {{110, 210}}));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[][] {{110, 210}}));

        // Each line reads touchEvent(kind, x, y, id + 1), with 1 for a pointer going down, 2 for
        // each pointer of a move and 0 for a lifted pointer. The cancel and the final up together
        // yield only one 0 line, for the first pointer.
        assertEquals("[engine] touchEvent(1, 100, 200, 1)\n[engine] touchEvent(1, 300, 150, 2)\n"
                + "[engine] touchEvent(2, 110, 210, 1)\n[engine] touchEvent(2, 310, 160, 2)\n"
                + "[engine] touchEvent(0, 310, 160, 2)\n[engine] touchEvent(0, 110, 210, 1)\n", engineCalls());
    }

    /** GL pixels of a 2x2 frame: bottom row red, top row blue, read as RGBA bytes. */
    private static GL10 frame() {
        // A dynamic proxy stands in for GL10: every call returns null, except that glReadPixels
        // fills the IntBuffer passed as its seventh argument with four pixels.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                ((IntBuffer) args[6]).put(new int[] {0xFF0000FF, 0xFF0000FF, 0xFFFF0000, 0xFFFF0000});
            }
            return null;
        });
    }

    @Test
    public void captureServesOneFrameUprightWithColoursSwapped() throws Exception {
        // GLSurfaceView keeps its renderer in a private field, so reflection fetches it and the
        // test calls onSurfaceChanged and onDrawFrame itself.
        Field rendererField = GLSurfaceView.class.getDeclaredField("mRenderer");
        rendererField.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) rendererField.get(view);
        List<Bitmap> captured = new ArrayList<>();
        renderer.onSurfaceChanged(frame(), 2, 2);

        // One capture is requested before two frames; the engine steps on both, but only one
        // bitmap reaches the consumer.
        view.startCaptureScreen(captured::add);
        renderer.onDrawFrame(frame());
        renderer.onDrawFrame(frame());

        assertTrue(engineCalls().contains("[engine] resize(2, 2)\n[engine] step()\n[engine] step()"));
        assertEquals(1, captured.size());
        Bitmap shot = captured.get(0);
        // GL rows start at the bottom, so the buffer's first, red row must end up at the bottom.
        // Blue at top-left shows the rows flipped and the bytes turned into Android colours.
        assertEquals(Color.BLUE, shot.getPixel(0, 0));
        assertEquals(Color.RED, shot.getPixel(1, 1));

        File folder = new File(GameHost.SDCARD, "shots");
        folder.mkdirs();
        GraphicUtils.saveBitmap(shot, Bitmap.CompressFormat.PNG, folder.getPath(), "shot");
        GraphicUtils.saveBitmap(shot, Bitmap.CompressFormat.JPEG, folder.getPath(), "shot");
        // PNG is lossless, so the exact blue reads back; the lossy JPEG is only checked to be
        // non-empty.
        assertEquals(Color.BLUE, ImageIO.read(new File(folder, "shot.png")).getRGB(0, 0));
        assertTrue(new File(folder, "shot.jpg").length() > 0);
    }
}
