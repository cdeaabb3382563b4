/*
 * Stand-in for the Cocos2d-x engine's GL view. No renderer and no GL thread run here, so queued events
 * run on the main thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView mGLSurfaceView = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mGLSurfaceView = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return mGLSurfaceView;
	}

	public void setMultipleTouchEnabled(boolean multipleTouchEnabled) {
	}

	@Override
	public void queueEvent(Runnable r) {
		mHandler.post(r);
	}
}
