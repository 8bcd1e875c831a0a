/*
 * Hosts a native OpenGL ES 2.0 renderer in a surface view. It picks an EGL config from the pixel,
 * depth, stencil and coverage-sample settings read from GL2JNILib, then creates one main context
 * plus a number of shared, pbuffer-backed extra contexts. Frame, resize and touch events are
 * forwarded to native code. The context factory, window surface factory and config chooser are
 * installed together in init and share the view's EGL state (mEgl, mDisplay, mSurface and the
 * parallel mContexts/mSurfaces arrays), which setCurrentContext later uses to bind a context by
 * index. Extra contexts that cannot be created are dropped, and the reduced count is written back
 * to GL2JNILib.
 */
package com.brivitor.piratesjourney.utils.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.brivitor.piratesjourney.utils.common.CommonUtils;
import com.brivitor.piratesjourney.utils.system.DebugUtil;

import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
    private static final boolean DEBUG = false;	 
    private static final boolean DEBUG_TOUCH_EVENT = false;
    private static String TAG = "GL2JNIView";
    /**
     * NVIDIA coverage-sampling and depth-encoding tokens: the coverage pair is queried only when
     * the display lists EGL_NV_coverage_sample, and the depth-encoding pair forms the optional
     * nonlinear config request.
     */
    private static int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
    private static int EGL_DEPTH_ENCODING_NV = 0x30E2;
    private static int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
    /**
     * The ES2 bit is required of every config in the chooser's lists, and the client-version
     * attribute, paired with 2, asks eglCreateContext for an ES 2.0 context.
     */
    private static int EGL_OPENGL_ES2_BIT = 0x0004;
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Pbuffer attributes for every extra context: each surface is only 1x1, because it is used
     * just as something the extra context can be made current on.
     */
    private static int[] s_extraPbufferAttribs = { EGL10.EGL_WIDTH, 1,
        EGL10.EGL_HEIGHT, 1,
        EGL10.EGL_NONE };
    /**
     * Shared by all instances through checkEglError; it is nonzero between calls only after that
     * method has bailed out on a runaway error loop.
     */
    private static int s_eglErrorCount = 0;
    
    private EGL10 mEgl = null;
    private EGLDisplay mDisplay = null;
    /**
     * Latest window surface, kept so createContext can place it in slot 0 when the window surface
     * exists before the context does.
     */
    private EGLSurface mSurface = null;
    /**
     * Parallel arrays indexed by context id: 0 holds the main context with the window surface, and
     * 1..n hold the extra shared contexts with their pbuffers. Both are null before a successful
     * createContext and again after destroyContext.
     */
    private EGLContext[] mContexts = null;
    private EGLSurface[] mSurfaces = null;
    
    /**
     * Raised by startCaptureScreen and cleared by the renderer as it takes the request;
     * mScreenCaptureListener is cleared at the same time.
     */
    private boolean needCaptureScreen = false;
    private ScreenCaptureListener mScreenCaptureListener = null;
    
    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Both constructors keep the EGL context across pauses and then run the same init,
        // differing only in whether the surface is made translucent.
        setPreserveEGLContextOnPause(true);
        init(false);
    }
    
    public GL2JNIView(Context context, boolean translucent) {
        super(context);
        
        setPreserveEGLContextOnPause(true);
        init(translucent);
    }

    private void init(boolean translucent) {
        // The holder's pixel format is switched to translucent before any factory or renderer is
        // installed; otherwise the default format is kept.
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLConfigChooser(new ConfigChooser());
        
        setRenderer(new Renderer());
    }

    private class ContextFactory implements EGLContextFactory {

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        	Log.w(TAG, "creating OpenGL ES 2.0 context(s)");
            checkEglError("Before eglCreateContext", egl);
            // Context attribute list requesting client version 2, terminated by EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            mDisplay = display;
            mEgl = egl;
            // Requested number of extra contexts; it is lowered below whenever no matching config
            // exists or a context fails to be created.
            int extraContext = GL2JNILib.getNumExtraContext();
            // The extra contexts are built only if the main context was created without an EGL
            // error; otherwise the arrays stay null and the main context is returned as is.
            if (checkEglError("After eglCreateContext", egl) && (context != null)) {
                mContexts = new EGLContext[extraContext + 1];
                mSurfaces = new EGLSurface[extraContext + 1];
                mContexts[0] = context;
                // mSurface may still be null here; WindowSurfaceFactory fills slot 0 when the
                // window surface arrives later.
                mSurfaces[0] = mSurface;
                int[] val = new int[1];
                // Key/value layout: even slots 0..14 hold keys, odd slots 1..13 start at zero and
                // get the main config's values, slot 15 is the pbuffer surface-type value and slot
                // 16 terminates the list.
                int[] extraSurfaceAttribs = new int[17];
                extraSurfaceAttribs[ 0] = EGL10.EGL_ALPHA_SIZE;
                extraSurfaceAttribs[ 2] = EGL10.EGL_RED_SIZE;
                extraSurfaceAttribs[ 4] = EGL10.EGL_GREEN_SIZE;
                extraSurfaceAttribs[ 6] = EGL10.EGL_BLUE_SIZE;
                extraSurfaceAttribs[ 8] = EGL10.EGL_DEPTH_SIZE;
                extraSurfaceAttribs[10] = EGL10.EGL_STENCIL_SIZE;
                extraSurfaceAttribs[12] = EGL10.EGL_RENDERABLE_TYPE;
                extraSurfaceAttribs[14] = EGL10.EGL_SURFACE_TYPE;
                extraSurfaceAttribs[15] = EGL10.EGL_PBUFFER_BIT;
                extraSurfaceAttribs[16] = EGL10.EGL_NONE;
                // fill the empty value slots with the main config's values
                int last;
                // The loop copies each zero value slot from the main config and stops at the first
                // nonzero slot. With the layout above it fills slots 1,3,...,13 and stops at 15
                // (EGL_PBUFFER_BIT), leaving last = 15. The check tests the next slot, so a copied
                // value of 0 does not end the loop early.
                for (last = 1; extraSurfaceAttribs[last] == 0; last += 2) {
                    egl.eglGetConfigAttrib(display, eglConfig, extraSurfaceAttribs[last - 1], val);
                    extraSurfaceAttribs[last] = val[0];
                }
                // First call passes a null array, so it only counts matching configs into val[0].
                egl.eglChooseConfig(display, extraSurfaceAttribs, null, 0, val);
                EGLConfig extraConfig = null;
                if (checkEglError("After count config for extra", egl) && (val[0] > 0)) {
                    EGLConfig[] configs = new EGLConfig[val[0]];
                    egl.eglChooseConfig(display, extraSurfaceAttribs, configs, configs.length, val);
                    // The second query must return exactly the counted number of configs; any EGL
                    // error or a count mismatch aborts context creation with an exception.
                    if (!checkEglError("After choose config for extra", egl) || (val[0] != configs.length)) {
                        throw new RuntimeException("something is terribly wrong");
                    }
                    // l = 13 here, so the inner loop demands exact equality for alpha, red, green,
                    // blue, depth and stencil (pairs 0..11). The renderable type at slot 12/13 is
                    // tested separately with a bitwise AND, so a config sharing any renderable bit
                    // with the main config is accepted.
                    int l = last - 2;
                    for (int c = 0; c < configs.length; c++) {
                        boolean ok = true;
                        for (int i = 1; i < l; i += 2) {
                            egl.eglGetConfigAttrib(display, configs[c], extraSurfaceAttribs[i - 1], val);
                            if (val[0] != extraSurfaceAttribs[i]) {
                                ok = false;
                                break;
                            }
                        }
                        if (ok) {
                            egl.eglGetConfigAttrib(display, configs[c], extraSurfaceAttribs[l - 1], val);
                            // The first config passing both tests is used for all extra pbuffers.
                            if ((extraSurfaceAttribs[l] & val[0]) != 0) {
                                extraConfig = configs[c];
                                break;
                            }
                        }
                    }
                    // Without a compatible pbuffer config no extra contexts are attempted; the
                    // arrays are shrunk to one slot further down.
                    if (extraConfig == null) {
                        extraContext = 0;
                    }
                }
                else {
                    extraContext = 0;
                }
                int i = 0;
                while (i < extraContext) {
                    // Each attempt makes a new pbuffer; on failure the target count drops instead
                    // of retrying, so the loop always ends. For example, a request for 3 where the
                    // second attempt fails yields 2 extras stored at indices 1 and 2.
                    EGLSurface surf = egl.eglCreatePbufferSurface(display, extraConfig, s_extraPbufferAttribs);
                    boolean ok = false;
                    EGLContext ctx = null;
                    if (checkEglError("After eglCreatePbufferSurface for extra " + i, egl) && (surf != null) && (surf != EGL10.EGL_NO_SURFACE)) {
                        attrib_list = new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
                        // Extra contexts share objects with the main context and use the main
                        // config, even though their surface uses extraConfig.
                        ctx = egl.eglCreateContext(display, eglConfig, context, attrib_list);
                        if (checkEglError("After eglCreateContext extra " + i, egl) && (ctx != null) && (ctx != EGL10.EGL_NO_CONTEXT)) {
                            // Making the new pair current is the test that it works; a context
                            // that cannot be bound is discarded like one that failed to be
                            // created.
                            boolean current = mEgl.eglMakeCurrent(mDisplay, surf, surf, ctx);
                            if (checkEglError("After try eglMakeCurrent for extra " + i, egl) && current) {
                                // i is incremented before storing, so extras fill indices 1..n and
                                // slot 0 keeps the main context.
                                i++;
                                mContexts[i] = ctx;
                                mSurfaces[i] = surf;
                                ok = true;
                            }
                        }
                    }
                    // Partially created objects are destroyed and the requested count is lowered
                    // by one.
                    if (!ok) {
                        if (surf != null) {
                            egl.eglDestroySurface(display, surf);
                        }
                        if (ctx != null) {
                            egl.eglDestroyContext(display, ctx);
                        }
                        extraContext--;
                    }
                }
                // When fewer extras survived than were requested, both arrays are trimmed to the
                // real count and native code is told the new number.
                if (extraContext != (mContexts.length - 1)) {
                    EGLContext[] contexts = new EGLContext[extraContext + 1];
                    EGLSurface[] surfaces = new EGLSurface[extraContext + 1];
                    System.arraycopy(mContexts, 0, contexts, 0, extraContext + 1);
                    System.arraycopy(mSurfaces, 0, surfaces, 0, extraContext + 1);
                    mContexts = contexts;
                    mSurfaces = surfaces;
                    GL2JNILib.setNumExtraContext(extraContext);
                }
                // The last extra context tried was left current on this thread; this releases it
                // so no context is bound when the factory returns.
                mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            Log.w(TAG, String.format("created 1 main OpenGL ES 2.0 context and %d extra OpenGL ES 2.0 context(s)", extraContext));
            return (context);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        	// Native code is notified before any context is destroyed.
        	GL2JNILib.stateChanged(false);
            // Only the extras and their pbuffers are destroyed here; slot 0's window surface
            // belongs to WindowSurfaceFactory.destroySurface.
            for (int i = 1; null != mContexts && i < mContexts.length; i += 1) {
                Log.w(TAG, String.format("destroying extra OpenGL ES 2.0 context number %d / %d", i, (mContexts.length - 1)));
                egl.eglDestroyContext(display, mContexts[i]);
                egl.eglDestroySurface(display, mSurfaces[i]);
            }
            Log.w(TAG, "destroying main OpenGL ES 2.0 context");
            egl.eglDestroyContext(display, context);
            mContexts = null;
            mSurfaces = null;
            mDisplay = null;
            mEgl = null;
            Log.w(TAG, "Done destroying contexts");
            CommonUtils.killSelf();
        }

    }
    
    private class WindowSurfaceFactory implements EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        	checkEglError("Before create window", egl);
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            checkEglError("After create window", egl);
            // mSurface and slot 0 are kept in step so setCurrentContext(0) binds the main context
            // to the current window surface, whichever of context or window was created first.
            mSurface = surface;
            if (null != mSurfaces) {
                mSurfaces[0] = surface;
            }
            return (surface);
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            // Slot 0 is cleared with the surface so a later bind of context 0 does not use a
            // destroyed surface.
            egl.eglDestroySurface(display, surface);
            mSurface = null;
            if (null != mSurfaces) {
                mSurfaces[0] = null;
            }
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Minimum attribute lists passed to eglChooseConfig; the exact sizes are enforced
         * afterwards by the four-argument chooseConfig. The nonlinear variant adds only the NVIDIA
         * depth-encoding request.
         */
        private static int[] s_configAttribs_nonlinear = { 
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_DEPTH_ENCODING_NV, EGL_DEPTH_ENCODING_NONLINEAR_NV, 
            EGL10.EGL_NONE };
        
        private static int[] s_configAttribs_default = {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE };

        /**
         * Target sizes copied from GL2JNILib in chooseConfig and compared against each candidate
         * config.
         */
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        protected int mCSAA;
        /**
         * One-element output buffer reused by every findConfigAttrib call on this chooser.
         */
        private int[] mValue = new int[1];

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        	// The native setup calls come first; the GL2JNILib size and mode fields read below are
        	// taken only after them.
        	GL2JNILib.initGL();
        	GL2JNILib.getViewSettings();
        	
            Log.w(TAG, "EGL Vendor" + egl.eglQueryString(display, EGL10.EGL_VENDOR));
            Log.w(TAG, "EGL Version: " + egl.eglQueryString(display, EGL10.EGL_VERSION));
            String exts = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            boolean hasCoverageSampleNV = false;
            Log.w(TAG, "EGL Extensions:");
            // The extension string is split on whitespace, each token is logged, and only the
            // exact token EGL_NV_coverage_sample enables the coverage queries during selection.
            StringTokenizer toks = new StringTokenizer(exts);
            while (toks.hasMoreTokens()) {
                String tok = toks.nextToken();
                Log.w(TAG, "\t" + tok);
                if (tok.equals("EGL_NV_coverage_sample")) {
                    hasCoverageSampleNV = true;
                }
            }
            
            checkEglError("chooseConfig (init)", egl);
            // Maps the requested pixel size to exact channel sizes: 24 gives 8/8/8 with no alpha,
            // 32 gives 8/8/8/8, and 16 or any other value gives 5/6/5 with no alpha.
            switch (GL2JNILib.mPixelSize)
            {
                case 24:
                {    // 24-bit
                    mRedSize = 8;
                    mGreenSize = 8;
                    mBlueSize = 8;
                    mAlphaSize = 0;
                    break;
                }
                case 32:
                {	// 32-bit
                    mRedSize = 8;
                    mGreenSize = 8;
                    mBlueSize = 8;
                    mAlphaSize = 8;
                    break;
                }
                case 16:
                default:
                {    // 16-bit
                    mRedSize = 5;
                    mGreenSize = 6;
                    mBlueSize = 5;
                    mAlphaSize = 0;
                    break;
                }
            }
            mDepthSize = GL2JNILib.mDepthSize;
            mStencilSize = GL2JNILib.mStencilSize;
            mCSAA = GL2JNILib.mCSAA;
            // Nonlinear depth encoding is used only when the native flag is exactly 1.
            boolean useNonLinear = (GL2JNILib.mDepthNonLinear == 1);
            
            int[] num_config = new int[1];
            // The nonlinear list is always counted first; the default list replaces it when that
            // count is zero or nonlinear was not requested.
            egl.eglChooseConfig(display, s_configAttribs_nonlinear, null, 0, num_config);
            checkEglError("chooseConfig (get)", egl);
            int numConfigs = num_config[0];
            if ((numConfigs <= 0) || !useNonLinear) {
                useNonLinear = false;
                egl.eglChooseConfig(display, s_configAttribs_default, null, 0, num_config);
                checkEglError("chooseConfig (get)", egl);
                numConfigs = num_config[0];
            }
            // Fails only when even the default list matches nothing.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            // The array is filled from the same list that produced numConfigs, so its size matches
            // the query.
            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (useNonLinear) {
                egl.eglChooseConfig(display, s_configAttribs_nonlinear, configs, numConfigs, num_config);
            }
            else {
                egl.eglChooseConfig(display, s_configAttribs_default, configs, numConfigs, num_config);
            }
            checkEglError("chooseConfig (list)", egl);
            EGLConfig selectedConfig = chooseConfig(egl, display, configs, hasCoverageSampleNV);
            checkEglError("chooseConfig (end)", egl);
            return (selectedConfig);
        }

        /**
         * Filtering then ranking: a config must have at least the requested depth and stencil bits
         * and exactly the requested RGBA sizes. Among those, the coverage-sample count decides,
         * and null is returned when none pass the filter.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean hasCoverageSampleNV) {
            EGLConfig[] validConfigs = new EGLConfig[configs.length];
            int validConfigCt = 0;
            for (EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                // Depth and stencil are minimums, so a config with 24 depth bits passes a request
                // for 16.
                if ((d < mDepthSize) || (s < mStencilSize)) {
                    continue;
                }
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                // Colour and alpha must match exactly, so a 32-bit request rejects configs with
                // alpha other than 8.
                if ((r != mRedSize) || (g != mGreenSize) || (b != mBlueSize) || (a != mAlphaSize)) {
                    continue;
                }
                validConfigs[validConfigCt++] = config;
            }
            if (validConfigCt == 0) {
                return (null);
            }
            // Fallback when no candidate matches or approaches the requested coverage: the first
            // valid config in EGL's order.
            EGLConfig bestConfig = validConfigs[0];
            int minDistanceCSAA = Integer.MAX_VALUE;
            for (int i = 0; i < validConfigCt; i++) {
            	EGLConfig config = validConfigs[i];
            	int ok = 0;
                int sampleBufs = 0;
                int csaa = 0;
                if (hasCoverageSampleNV) {
                    sampleBufs = findConfigAttrib(egl, display, config, EGL_COVERAGE_BUFFERS_NV, 0);
                    csaa = findConfigAttrib(egl, display, config, EGL_COVERAGE_SAMPLES_NV, 0);
                    // Effective coverage samples are samples times buffers; without the extension
                    // both stay 0, so a request of 0 picks the first valid config at once.
                    csaa *= sampleBufs;
                }
                ok = (mCSAA == csaa) ? 1 : 0;
                if (ok == 1) {
                    bestConfig = config;
                    break;
                }
                else {
                    int distance = Math.abs(csaa - mCSAA);
                    // Only configs with some coverage compete on distance, and the strict
                    // comparison keeps the earlier one on ties. For a request of 8 with candidates
                    // at 0, 4 and 16, the one at 4 (distance 4) wins over 16 (distance 8).
                    if ((csaa > 0) && (distance < minDistanceCSAA)) {
                        bestConfig = config;
                        minDistanceCSAA = Math.abs(csaa - mCSAA);
                    }
                }
            }
            return (bestConfig);
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            // A failed query yields defaultValue, which every caller here passes as 0, so a config
            // whose attribute cannot be read counts as having none.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return (defaultValue);
        }

        /**
         * Logs each config in turn through printConfig.
         */
        private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int numConfigs = configs.length;
            Log.w(TAG, String.format("%d configurations\n", numConfigs));
            for (int i = 0; i < numConfigs; i++) {
                Log.w(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }

        private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] value = new int[1];
            for (int i = 0; i < s_configAttributes.length; i++) {
                int attribute = s_configAttributes[i];
                String name = s_names[i];
                // s_configAttributes and s_names are read by the same index, so the two arrays
                // must stay the same length and order.
                if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
                } else {
                    // A failed query leaves errors queued; they are drained here so they are not
                    // reported by a later checkEglError.
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
                        ;
                    }
                }
            }
        }

        private final static int[] s_configAttributes =
        {
        	EGL10.EGL_BUFFER_SIZE,        // (0x3020)
        	EGL10.EGL_ALPHA_SIZE,         // (0x3021)
        	EGL10.EGL_BLUE_SIZE,          // (0x3022)
        	EGL10.EGL_GREEN_SIZE,         // (0x3023)
        	EGL10.EGL_RED_SIZE,           // (0x3024)
        	EGL10.EGL_DEPTH_SIZE,         // (0x3025)
        	EGL10.EGL_STENCIL_SIZE,       // (0x3026)
        	EGL10.EGL_CONFIG_CAVEAT,      // (0x3027)
        	EGL10.EGL_CONFIG_ID,          // (0x3028)
        	EGL10.EGL_LEVEL,              // (0x3029)
        	EGL10.EGL_MAX_PBUFFER_HEIGHT, // (0x302A)
        	EGL10.EGL_MAX_PBUFFER_PIXELS, // (0x302B)
        	EGL10.EGL_MAX_PBUFFER_WIDTH,  // (0x302C)
        	EGL10.EGL_NATIVE_RENDERABLE,  // (0x302D)
        	EGL10.EGL_NATIVE_VISUAL_ID,   // (0x302E)
        	EGL10.EGL_NATIVE_VISUAL_TYPE, // (0x302F)
        	0x3030, // EGL_PRESERVED_RESOURCES
        	EGL10.EGL_SAMPLES,            // (0x3031)
        	EGL10.EGL_SAMPLE_BUFFERS,     // (0x3032)
        	EGL10.EGL_SURFACE_TYPE,       // (0x3033)
        	EGL10.EGL_TRANSPARENT_TYPE,   // (0x3034)
        	EGL10.EGL_TRANSPARENT_RED_VALUE,    // (0x3037)
        	EGL10.EGL_TRANSPARENT_GREEN_VALUE,  // (0x3036)
        	EGL10.EGL_TRANSPARENT_BLUE_VALUE,   // (0x3035)
        	0x3039, // EGL_BIND_TO_TEXTURE_RGB
        	0x303A, // EGL_BIND_TO_TEXTURE_RGBA
        	0x303B, // EGL_MIN_SWAP_INTERVAL
        	0x303C, // EGL_MAX_SWAP_INTERVAL
        	EGL10.EGL_LUMINANCE_SIZE,     // (0x303D)
        	EGL10.EGL_ALPHA_MASK_SIZE,    // (0x303E)
        	EGL10.EGL_COLOR_BUFFER_TYPE,  // (0x303F)
        	EGL10.EGL_RENDERABLE_TYPE,    // (0x3040)
        	0x3042, // EGL_CONFORMANT
        	EGL_COVERAGE_BUFFERS_NV, // (0x30E0)
        	EGL_COVERAGE_SAMPLES_NV, // (0x30E1)
        };

        private final static String[] s_names =
        {
        	"EGL_BUFFER_SIZE",
        	"EGL_ALPHA_SIZE",
        	"EGL_BLUE_SIZE",
        	"EGL_GREEN_SIZE",
        	"EGL_RED_SIZE",
        	"EGL_DEPTH_SIZE",
        	"EGL_STENCIL_SIZE",
        	"EGL_CONFIG_CAVEAT",
        	"EGL_CONFIG_ID",
        	"EGL_LEVEL",
        	"EGL_MAX_PBUFFER_HEIGHT",
        	"EGL_MAX_PBUFFER_PIXELS",
        	"EGL_MAX_PBUFFER_WIDTH",
        	"EGL_NATIVE_RENDERABLE",
        	"EGL_NATIVE_VISUAL_ID",
        	"EGL_NATIVE_VISUAL_TYPE",
        	"EGL_PRESERVED_RESOURCES",
        	"EGL_SAMPLES",
        	"EGL_SAMPLE_BUFFERS",
        	"EGL_SURFACE_TYPE",
        	"EGL_TRANSPARENT_TYPE",
        	"EGL_TRANSPARENT_RED_VALUE",
        	"EGL_TRANSPARENT_GREEN_VALUE",
        	"EGL_TRANSPARENT_BLUE_VALUE",
        	"EGL_BIND_TO_TEXTURE_RGB",
        	"EGL_BIND_TO_TEXTURE_RGBA",
        	"EGL_MIN_SWAP_INTERVAL",
        	"EGL_MAX_SWAP_INTERVAL",
        	"EGL_LUMINANCE_SIZE",
        	"EGL_ALPHA_MASK_SIZE",
        	"EGL_COLOR_BUFFER_TYPE",
        	"EGL_RENDERABLE_TYPE",
        	"EGL_CONFORMANT",
        	"EGL_COVERAGE_BUFFERS_NV",
        	"EGL_COVERAGE_SAMPLES_NV",
        };

    }

    /**
     * Drains every pending EGL error, logging each one, and returns false if there was any. If
     * more than 100 errors appear in one call, it returns true at once and leaves the counter
     * above zero, so the next call skips draining, resets the counter and also reports success.
     */
    private static boolean checkEglError(String prompt, EGL10 egl) {
        boolean success = true;
        if (s_eglErrorCount == 0) {
            int error = 0;
            while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
                s_eglErrorCount++;
                if (s_eglErrorCount > 100) {
                	Log.e(TAG, "eglGetError() bug detected! Further calls will be ignored (forced success)");
                    return (true);
                }
                success = false;
            }
        }
        // Reached on every normal path, so a bail-out affects exactly one following call.
        s_eglErrorCount = 0;
        return success;
    }

    private class Renderer implements GLSurfaceView.Renderer {
    	/**
    	 * Last surface size, kept for screen captures, which read that many pixels.
    	 */
    	private int width = 0;
    	private int height = 0;
    	
        @Override
        public void onDrawFrame(GL10 gl) {
            // The native frame step runs before any pending capture, so the capture contains this
            // frame's output.
            GL2JNILib.step();
            
            captureScreen(gl);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        	DebugUtil.LogDebug(TAG, String.format("Renderer::onSurfaceChanged(%d, %d)", width, height));
        	this.width = width;
        	this.height = height;
            // The stored size is updated before native code is told, so a capture on the next
            // frame uses the new dimensions.
            GL2JNILib.resize(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	DebugUtil.LogInfo(TAG, String.format("Renderer::onSurfaceCreated()"));
            // Native code hears true on surface creation and false from destroyContext.
            GL2JNILib.stateChanged(true);
        }
        
        private void captureScreen(GL10 gl) {
        	// One-shot: a pending request is served on the next frame; its flag and listener are
        	// taken and cleared before the capture, so each startCaptureScreen yields at most one
        	// callback and a request made during a capture waits for the next frame. With no
        	// listener the bitmap is still produced and then dropped.
        	if( needCaptureScreen ) {
        		ScreenCaptureListener listener;
        		synchronized (GL2JNIView.this) {
        			listener = mScreenCaptureListener;
        			needCaptureScreen = false;
        			mScreenCaptureListener = null;
        		}
        		Bitmap capturedBitmap = GraphicUtils.savePixels(width, height, gl);
        		if( listener != null )
        			listener.onScreenCaptured(capturedBitmap);
        		
        		System.gc();
        	}
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int actionMasked = action & MotionEvent.ACTION_MASK;
        int pointerCount = ev.getPointerCount();
        // Index of the pointer that caused a down or up action, taken from the action's pointer
        // bits.
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        ev.getEventTime();

        // A move reports every active pointer with action code 2, not just one.
        if (action == MotionEvent.ACTION_MOVE) {
            int moveAction = 2;

            for( int p = 0; p < pointerCount; p++ ) {
                // Pointer ids are passed to native code plus one, so id 0 arrives as 1.
                GL2JNILib.touchEvent(moveAction, (int)ev.getX(p), (int)ev.getY(p), ev.getPointerId(p) + 1);
            }
            
            return true;
        }
        
        // 1 = pointer down, 0 = pointer up
        int touchAction;
        // The first down and the masked values checked here map to native code 1 (down) or 0 (up).
        // Any other masked action is consumed with true and never forwarded.
        if ((action == MotionEvent.ACTION_DOWN) || (actionMasked == MotionEvent.ACTION_POINTER_DOWN)) {
            touchAction = 1;
        }
        else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            touchAction = 0;
        }
        else if (actionMasked == MotionEvent.ACTION_UP) {
            touchAction = 0;
        }
        else {
            return true;
        }
        
        int x = (int)ev.getX(pointerIndex);
        int y = (int)ev.getY(pointerIndex);
        // Only the pointer named by the action's index is reported for downs and ups, with the
        // same plus-one id offset as moves.
        int pid = ev.getPointerId(pointerIndex) + 1;
        GL2JNILib.touchEvent(touchAction, x, y, pid);

        return true;
    }

    public interface ScreenCaptureListener {
    	public void onScreenCaptured(Bitmap bitmap);
    }
    
    /**
     * The capture happens on the render thread's next onDrawFrame; a second call before then
     * replaces the listener.
     */
    public synchronized void startCaptureScreen(ScreenCaptureListener listener) {
    	mScreenCaptureListener = listener;
    	needCaptureScreen = true;
    }
    
    /**
     * A negative id releases the current context. Otherwise 0 binds the main context with the
     * window surface and 1..n bind an extra context with its pbuffer. It returns whether
     * eglMakeCurrent succeeded.
     */
    public boolean setCurrentContext(int id) {
        boolean success = false;
        try {
            if (id < 0) {
                success = mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            else {
                // The same surface is used for draw and read.
                success = mEgl.eglMakeCurrent(mDisplay, mSurfaces[id], mSurfaces[id], mContexts[id]);
                checkEglError("setCurrentContext(" + id + ")", mEgl);
                if( !success )
                	Log.e(TAG, "setCurrentContext(" + id + ") failed");
            }
        } catch (Exception e) {
        	 // Any exception, such as an id past the arrays or arrays cleared by destroyContext,
        	 // is logged and reported as false instead of propagating.
        	 Log.e(TAG, "exception caught in setCurrentContext:");
        	 Log.e(TAG, Log.getStackTraceString(e));
        	 success = false;
        }
        return (success);
    }
}
