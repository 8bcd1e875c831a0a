/*
 * Links Java to the native game engine: native methods carry lifecycle, resize, frame steps, touch
 * and accelerometer input into native code, and the static Java methods provide view creation, GL
 * view settings, resource loading, context switching and accelerometer control. Shared state is
 * the GameActivity.gameActivity singleton and its mGLView, which createView sets and
 * setCurrentContext relies on.
 */
package com.brivitor.piratesjourney.utils.gl;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.utils.system.DebugUtil;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GL2JNILib {
	private static final String TAG = "GL2JNILib";
	
	/**
	 * Hands the device's app and document paths to the native side in a single setPaths call.
	 */
	public static void setupPaths() {
		setPaths(DeviceInfo.getAppPath(), DeviceInfo.getDocPath());
	}
	
	public static void createView() {
		// Each call builds a new view, replaces mGLView and adds it to the game layout.
		GameActivity.gameActivity.mGLView  = new GL2JNIView(GameActivity.gameActivity, false);
		GameActivity.gameActivity.getGameLayout().addView(GameActivity.gameActivity.mGLView);
	}
	
    public static native void init();
    public static native void initGL();
    public static native void setPaths(String app_path, String doc_path);
    public static native void resize(int width, int height);
    public static native void step();
    public static native void accelerometerEvent(float x, float y, float z);
    public static native void touchEvent(int action, int x, int y, int pid);
    public static native void destroy();
    public static native void setNumExtraContext(int i);
    public static native int  getNumExtraContext();
    public static native void stateChanged(boolean active);
    public static native void orientationChanged(int orientation);
    public static native void getViewSettings();
    
    /**
     * Defaults of 16-bit colour and depth with no stencil or CSAA stay in place until
     * setViewSettings overwrites all five fields.
     */
    public static int mPixelSize = 16;
    public static int mDepthSize = 16;
    public static int mStencilSize = 0;
    public static int mCSAA = 0;
    public static int mDepthNonLinear = 0;
    
    public static void setViewSettings(int pixel, int depth, int stencil, int csaa, int depthNonLinear) {
    	mPixelSize = pixel;
    	mDepthSize = depth;
    	mStencilSize = stencil;
    	mCSAA = csaa;
    	mDepthNonLinear = depthNonLinear;
    }
    
    public static byte[] getResource(String filename) {
    	try {
    		// Dropping a leading dot turns "./data/a.png" into "/data/a.png", which
    		// getResourceAsStream resolves from the classpath root.
    		if (filename.startsWith(".")) {
    			filename = filename.substring(1);
    		}
    		InputStream raw = GL2JNILib.class.getResourceAsStream(filename);
    		if (raw != null) {
    			DataInputStream in = new DataInputStream(raw);
    			System.out.print("getResource " + filename + ": " + in.available() + " bytes");
    			// The buffer is sized from available() and filled by readFully; a missing resource
    			// or an IOException returns null.
    			byte data[] = new byte[in.available()];
    			in.readFully(data);
    			in.close();
    			return data;
    		}
    	} catch (IOException e) {
    		DebugUtil.LogException(TAG, e);
    	}
    	return null;
    }
    
    public static boolean setCurrentContext(int no) {
    	// mGLView must already exist, so createView has to run first, otherwise this throws a
    	// NullPointerException.
    	return GameActivity.gameActivity.mGLView.setCurrentContext(no);
    }
    
    public static void enableAccelerometer(boolean enable, float interval) {
    	GameActivity.gameActivity.enableAccelerometer(enable, interval);
    }
}
