package com.elravo.cloudraiders;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * SDLSurface's renderer. The engine draws on its own thread through SDLSurface's EGL calls, so the
 * GLSurfaceView renderer has nothing to draw.
 */
class StubRenderer implements GLSurfaceView.Renderer {

	/**
	 * Empty on purpose: the engine's own thread does all GL work through SDLSurface, so these
	 * callbacks have nothing to set up or draw.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
