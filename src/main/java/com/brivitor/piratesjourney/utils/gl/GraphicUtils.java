/*
 * Captures the current GL framebuffer into an Android Bitmap and writes bitmaps to files.
 * savePixels must run on a thread with a current GL context and returns a new RGB_565 bitmap that
 * the caller owns; saveBitmap can then store it under a directory path, choosing the extension
 * from the compression format.
 */
package com.brivitor.piratesjourney.utils.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.brivitor.piratesjourney.utils.system.DebugUtil;

import java.io.FileOutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GraphicUtils {
	private static final String TAG = "GraphicUtils";
	private final static boolean DEBUG = false;

	public static Bitmap savePixels(int w, int h, GL10 gl) {
		// One int per pixel, which glReadPixels fills with four RGBA bytes; for example w=4, h=2
		// gives 8 ints read from the bottom-left corner.
		int b[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// RGB_565 has no alpha channel, so the captured image is opaque.
		Bitmap glbitmap = Bitmap.createBitmap(b, w, h, Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		// swap the red and blue channels of the GL pixel data
		ColorMatrix srcMatrix = new ColorMatrix(new float[] { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0 });
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(srcMatrix);
		paint.setColorFilter(colorFilter);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(glbitmap, 0, 0, paint);

		// The intermediate bitmap is not needed once drawn, so its pixel memory is released early.
		glbitmap.recycle();

		// GL rows are bottom-up, flip vertically
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return bitmap;
	}

	/**
	 * Does nothing for a null bitmap; only JPEG and PNG get an extension, and other formats keep
	 * the bare filename. Quality 100 is passed to compress, and failures such as a missing
	 * directory are logged, not thrown.
	 */
	public static void saveBitmap(Bitmap bb, Bitmap.CompressFormat format, String path, String filename) {
		if (bb != null) {
			String imgname = filename;
			switch (format) {
			case JPEG:
				imgname += ".jpg";
				break;
			case PNG:
				imgname += ".png";
				break;
			default:
				break;
			}
			try {
				FileOutputStream fos = new FileOutputStream(path + "/" + imgname);
				bb.compress(format, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}

};
