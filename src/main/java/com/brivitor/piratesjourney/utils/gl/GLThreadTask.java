/*
 * Calls a public method, named at run time, of a given object on another thread by reflection: the
 * GL thread via GameActivity.gameActivity.mGLView.queueEvent, optionally after a delay, or the UI
 * thread via runOnUiThread. Public entry points resolve a Method, then pass it to a private
 * overload that wraps invoke in a Runnable. Exceptions from lookup or from the target are logged
 * through DebugUtil, not thrown, and the call returns before the method runs.
 */
package com.brivitor.piratesjourney.utils.gl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.utils.system.DebugUtil;

import java.lang.reflect.Method;

public class GLThreadTask {
	private static final String TAG = "GLThreadTask";

	/**
	 * Parameter types come from each argument's runtime class, so only a method declared with
	 * exactly those classes matches (an int parameter is not found for an Integer argument); a
	 * null argument throws NullPointerException, which the callers log.
	 */
	private static Method getMethod(Object receiver, final String function_name, Object... _args)
			throws SecurityException, NoSuchMethodException {
		if (_args.length != 0) {
			Class<?>[] param_types = new Class[_args.length];
			for (int i = 0; i < _args.length; i++) {
				param_types[i] = _args[i].getClass();
			}
			return receiver.getClass().getMethod(function_name, param_types);
		} else {
			return receiver.getClass().getMethod(function_name);
		}
	}

	public static void performSelectorOnGLThread(Object receiver, final String function_name, Object... _args) {
		try {
			Method method = getMethod(receiver, function_name, _args);
			performSelectorOnGLThread(receiver, method, _args);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static void performSelectorOnGLThread(final Object receiver, final Method method, final Object... _args) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					method.invoke(receiver, _args);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		};
		GameActivity.gameActivity.mGLView.queueEvent(r);
	}

	public static void performSelectorOnGLThreadAfterDelay(Object receiver, final String function_name, long delay,
			Object... _args) {
		try {
			Method method = getMethod(receiver, function_name, _args);
			performSelectorOnGLThreadAfterDelay(receiver, method, delay, _args);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static void performSelectorOnGLThreadAfterDelay(final Object receiver, final Method method, long delay,
			final Object... _args) {
		// The Handler uses the main looper, so the delay elapses on the UI thread; when the
		// message arrives it only queues the Runnable, so the method still runs on the GL thread.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							method.invoke(receiver, _args);
						} catch (Exception e) {
							DebugUtil.LogException(TAG, e);
						}
					}
				};
				GameActivity.gameActivity.mGLView.queueEvent(r);
			}
		};
		h.sendEmptyMessageDelayed(0, delay);
	}

	/**
	 * Explicit paramTypes let primitive or supertype parameters match; they are ignored when _args
	 * is empty.
	 */
	public static void performSelectorOnGLThread(Object receiver, String function_name, Class<?>[] paramTypes,
			Object[] _args) {
		try {
			Method method = null;
			if (_args.length == 0)
				method = receiver.getClass().getMethod(function_name);
			else
				method = receiver.getClass().getMethod(function_name, paramTypes);
			if (method != null)
				performSelectorOnGLThread(receiver, method, _args);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	public static void performSelectorOnMainThread(Object receiver, String function_name, Class<?>[] paramTypes,
			Object[] _args) {
		try {
			Method method = null;
			if (_args.length == 0)
				method = receiver.getClass().getMethod(function_name);
			else
				method = receiver.getClass().getMethod(function_name, paramTypes);
			if (method != null)
				performSelectorOnMainThread(receiver, method, _args);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * runOnUiThread runs the Runnable at once if already on the UI thread, otherwise posts it.
	 */
	private static void performSelectorOnMainThread(final Object receiver, final Method method,
			final Object... _args) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					method.invoke(receiver, _args);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		};
		GameActivity.gameActivity.runOnUiThread(r);
	}

};
