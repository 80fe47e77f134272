/*
 * Hosts the game's drawing surface and feeds it input: it builds and tears down its own EGL
 * display, context and window surface, picks an EGL config by scoring it against target bit sizes,
 * and forwards key, touch, hover and accelerometer events to SDLActivity and SDLMain. The surface
 * callbacks and initEGL/destroyEGL coordinate through two flags, each polled every 100 ms for up
 * to 2 seconds. surfaceDestroyed waits for destroyEGL, surfaceCreated waits for that same
 * teardown, and initEGL waits for surfaceCreated. flipEGL presents frames only while a context
 * exists.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class SDLSurface extends GLSurfaceView implements SurfaceHolder.Callback,
        View.OnKeyListener, View.OnTouchListener, SensorEventListener, View.OnHoverListener  {


	/**
	 * Static and written by onWindowFocusChanged; it starts true before any focus event arrives.
	 */
	public static boolean mHasFocusNow = true;

	/**
	 * Set by the constructor and surfaceDestroyed, cleared by surfaceCreated; initEGL polls it so
	 * the EGL window surface is not built before the holder reports a surface.
	 */
	private boolean waitForSurfaceCreation = false;
	/**
	 * Cleared by surfaceDestroyed and set again by destroyEGL once teardown completes or throws;
	 * both surface callbacks poll it. If destroyEGL returns early on an EGL failure, or finds no
	 * context, the flag stays as it was, so those waits can run out their 2-second limit.
	 */
	private boolean canContinueFromSurfaceDestroyed = true;

	// EGL private objects
	private EGLContext      mEGLContext;
	/**
	 * Together with the context and display, assigned only after initEGL has made them current;
	 * flipEGL and destroyEGL test whether mEGLContext is null.
	 */
	private EGLSurface      mEGLSurface;
	private EGLDisplay      mEGLDisplay;
	/**
	 * Attribute key passed to eglCreateContext with the value 2 to request an OpenGL ES 2 context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    // Sensors
    private static SensorManager mSensorManager;

    // EGL Attributes
	protected EGLConfig eglConfig = null;
	/**
	 * Target bit sizes that initEGL scores each EGL config against; they are protected, so a
	 * subclass can change them before initEGL runs.
	 */
	protected int  redSize = 8;
	protected int  greenSize = 8;
	protected int  blueSize = 8;
	protected int  alphaSize = 8;
	protected int  stencilSize = 0;
	protected int  depthSize = 24;

	private StubRenderer renderer;
	
	public SDLSurface(Context context) {
		super(context);
		
		// Makes initEGL block until surfaceCreated clears it.
		waitForSurfaceCreation = true;

		IntLog.d("MC_dev", "SDLSurface()");

		getHolder().addCallback(this);

		// Requests a translucent pixel format; the format the holder actually settles on arrives
		// in surfaceChanged.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnKeyListener(this);
		setOnTouchListener(this);
		setOnHoverListener(this);
		
		// GLSurfaceView needs a renderer set before use; the drawing here goes through initEGL and
		// flipEGL.
		renderer = new StubRenderer();
		setRenderer(renderer);
		
		// Dims the system bars on API 11 and later; older levels lack setSystemUiVisibility.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		
		
		// Report the unobscured area of the window to the native side
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		     @Override
		     public void onGlobalLayout() {
		         
		    	 	// The visible frame is sent as left, 0, right and its height; for example top
		    	 	// 50 and bottom 1280 give a height of 1230.
		    	 	Rect r = new Rect();
		    	 	//r will be populated with the coordinates of your view that area still visible.
		    	 	getWindowVisibleDisplayFrame(r);
		    	 	
		    	 	// Nothing is reported until SDLMain.mainInit is true, so layouts before then
		    	 	// are dropped.
		    	 	if (SDLMain.mainInit==true)
		    	 		SDLMain.mcSetUnobscuredRect(r.left, 0, r.right, r.bottom-r.top);

		     }
		});
		

		
		// Initialize Sensors
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		IntLog.d("MC_dev", "surfaceCreated()");
		// Accelerometer events start when the surface exists and stop in surfaceDestroyed.
		enableSensor(Sensor.TYPE_ACCELEROMETER, true);

		IntLog.d("MC_dev", "surfaceCreated() will wait for destruction of previous context");
		int time = 0;

		// Waits up to 2000 ms, in 100 ms steps, for destroyEGL to finish the previous teardown,
		// then proceeds either way. An interrupted sleep is swallowed and does not count toward
		// the limit.
		while (canContinueFromSurfaceDestroyed == false && time < 2000) {
			try {
				Thread.sleep(100);
				time+=100;
			} catch (InterruptedException e) {
			}
		}
		IntLog.d("MC_dev", "surfaceCreated() finished");
		// Releases initEGL's wait and marks the surface as created for SDLMain.
		waitForSurfaceCreation = false;
		SDLMain.mSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		IntLog.d("MC_dev", "surfaceDestroyed()");

		enableSensor(Sensor.TYPE_ACCELEROMETER, false);

		// Cleared before rendering is suspended, so both the wait below and the next
		// surfaceCreated block until destroyEGL sets it again.
		canContinueFromSurfaceDestroyed = false;

		// Paired with mcRenderRestore in surfaceChanged.
		SDLMain.mcRenderSuspend();

		IntLog.d("MC_dev", "surfaceDestroyed() waits for destroyGL");
		int time = 0;

		// The same 2-second poll keeps this callback from returning before destroyEGL has released
		// the EGL surface built on this window.
		while (canContinueFromSurfaceDestroyed == false && time < 2000) {
			try {
				Thread.sleep(100);
				time+=100;
			} catch (InterruptedException e) {
			}
		}
		IntLog.d("MC_dev", "surfaceDestroyed() finished");
		// Makes the next initEGL wait for a fresh surfaceCreated.
		waitForSurfaceCreation = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		IntLog.d("MC_dev", "onWindowFocusChanged! "+hasWindowFocus);

		mHasFocusNow = hasWindowFocus;

		// Gaining focus sends screen event 1 to SDLMain; losing focus only updates the static
		// flag.
		if (hasWindowFocus) {

			SDLMain.mcScreenEvent(1);
		}
	}

	// Called when the surface format or size changes
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		IntLog.d("MC_dev", "surfaceChanged()");

		// Formats without their own code, that is A_8, LA_88, L_8 and any unknown value, keep this
		// RGB565 default.
		int sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
		switch (format) {
		case PixelFormat.A_8:
			IntLog.d("MC_dev", "pixel format A_8");
			break;
		case PixelFormat.LA_88:
			IntLog.d("MC_dev", "pixel format LA_88");
			break;
		case PixelFormat.L_8:
			IntLog.d("MC_dev", "pixel format L_8");
			break;
		case PixelFormat.RGBA_4444:
			IntLog.d("MC_dev", "pixel format RGBA_4444");
			sdlFormat = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
			break;
		case PixelFormat.RGBA_5551:
			IntLog.d("MC_dev", "pixel format RGBA_5551");
			sdlFormat = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
			break;
		case PixelFormat.RGBA_8888:
			IntLog.d("MC_dev", "pixel format RGBA_8888");
			sdlFormat = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
			break;
		case PixelFormat.RGBX_8888:
			IntLog.d("MC_dev", "pixel format RGBX_8888");
			sdlFormat = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
			break;
		case PixelFormat.RGB_332:
			IntLog.d("MC_dev", "pixel format RGB_332");
			sdlFormat = 0x84110801; // SDL_PIXELFORMAT_RGB332
			break;
		case PixelFormat.RGB_565:
			IntLog.d("MC_dev", "pixel format RGB_565");
			sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565
			break;
		case PixelFormat.RGB_888:
			IntLog.d("MC_dev", "pixel format RGB_888");
			sdlFormat = 0x86161804; // SDL_PIXELFORMAT_RGB888
			break;
		default:
			IntLog.d("MC_dev", "pixel format unknown " + format);
			break;
		}
		// The SDL format code and the size go to SDLActivity and the size again to SDLMain; only
		// then are rendering restored and pause event 0 sent.
		SDLActivity.onNativeResize(width, height, sdlFormat);
        SDLMain.mcResize(width, height);
		
		SDLMain.mcRenderRestore();
		SDLMain.mcPauseEvent(0);
	}

	// unused
	@Override
	public void onDraw(Canvas canvas) {
	}

	/**
	 * Waits up to 2 s for surfaceCreated, then initializes the default display and asks
	 * eglChooseConfig for up to 20 configs. Their renderable type must include the ES2 bit for
	 * major 2 or the ES1 bit for major 1. It scores them, then creates a context and a window
	 * surface on this view and makes them current. Returns true only when the three handles are
	 * stored; any exception is logged and yields false. A majorVersion other than 1 or 2 leaves
	 * the renderable type 0, which every config passes.
	 */
	public boolean initEGL(int majorVersion,
			int minorVersion) {
		
		IntLog.d("MC_dev", "initEGL() waits for createSurface");

		int time = 0;
		while (waitForSurfaceCreation == true && time < 2000) {
			try {
				Thread.sleep(100);
				time+=100;
			} catch (InterruptedException e) {
			}
		}

		IntLog.d("MC_dev", "initEGL() wait finished");
		IntLog.d("MC_dev", "Starting up OpenGL ES " + majorVersion + "." + minorVersion);

		try {
			EGL10 egl = (EGL10)EGLContext.getEGL();
			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			int[] version = new int[2];
		    egl.eglInitialize(dpy, version);
		    
		    int EGL_OPENGL_ES_BIT = 1;
		    int EGL_OPENGL_ES2_BIT = 4;
		    int renderableType = 0;
		    
		    if (majorVersion == 2)
		    {
		    	IntLog.d("MC_dev", "EGL_OPENGL_ES2_BIT");
		    	renderableType = EGL_OPENGL_ES2_BIT;
		    }
		    else if (majorVersion == 1)
		    {
		    	renderableType = EGL_OPENGL_ES_BIT;
		    }

			// Get to the closest EGLConfig I can.
			
			int[] configSpec = new int[]{
				EGL10.EGL_RENDERABLE_TYPE, renderableType,
				EGL10.EGL_NONE
			};
			
			
			// At most 20 configs are examined; num_configs[0] holds how many eglChooseConfig
			// filled in.
			EGLConfig[] config = new EGLConfig[20];
			int[] num_configs = new int[1];
			egl.eglChooseConfig(dpy, configSpec, config, config.length, num_configs);

			System.out.println("eglChooseConfig err: " + egl.eglGetError());

			// Go over all of the EGLConfigs that exist and try to
			// find a perfect match. If a perfect match fails, we
			// will select the "best fit".
			
			
			int score = 1 << 24; // Lowest score is the best

			int[] val = new int[1];
			
			for (int i=0; i<num_configs[0]; i++) {
				// Make sure this is a valid configuration
				boolean cont = true;
				// configSpec holds (key, value) pairs plus the EGL_NONE terminator, so (3-1)>>1 =
				// 1 pair is checked. The config's renderable type must contain every requested
				// bit; for example 5 passes a request of 4, but 1 fails it.
				for (int j = 0; j < (configSpec.length-1)>>1; j++) {
					egl.eglGetConfigAttrib(dpy, config[i], configSpec[j<<1], val);
					if ((val[0] & configSpec[(j<<1) + 1]) != configSpec[(j<<1) + 1]) {
						cont = false;
						break;
					}
				}
				
				// Use this configuration?
				if (cont) {
					egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_RED_SIZE, val);
					int r = val[0];
					egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_GREEN_SIZE, val);
					int g = val[0];
					egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_BLUE_SIZE, val);
					int b = val[0];
					egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_ALPHA_SIZE, val);
					int a = val[0];
					egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_DEPTH_SIZE, val);
					int d = val[0];
					egl.eglGetConfigAttrib(dpy, config[i], EGL10.EGL_STENCIL_SIZE, val);
					int s = val[0];

					System.out.println(">>> EGL Config [" + i + "] R"+r+"G"+g+"B"+b+"A"+a+" D"+d+"S"+s);

					// Color mismatch is weighted by 65536, depth by 256 and stencil by 1, so color
					// dominates. Against 8/8/8/8, D24, S0, R5G6B5A0 D16 S0 scores (3+2+3+8)<<16 +
					// 8<<8 = 1050624, while R8G8B8A8 D24 S8 scores 8 and wins. A config must score
					// below the starting 1<<24 = 16777216, and on a tie the earlier one stays.
					int currScore = (Math.abs(r - redSize) +
							Math.abs(g - greenSize) +
							Math.abs(b - blueSize) +
							Math.abs(a - alphaSize)) << 16;
					currScore += Math.abs(d - depthSize) << 8;
					currScore += Math.abs(s - stencilSize);

					// Prefer a lower score
					if (currScore < score) {
						System.out.println("--------------------------");
						System.out.println("New config chosen: " + i);

						// Only logs the checked attribute of the new best config; it does not
						// affect the choice.
						for (int j = 0; j < (configSpec.length-1)>>1; j++) {
							egl.eglGetConfigAttrib(dpy, config[i], configSpec[j<<1], val);
							
							if(val[0] >= configSpec[(j<<1) + 1])
								System.out.println("setting " + j + ", matches: " + val[0]);
						}
						score = currScore;
						// If no config qualifies, eglConfig keeps its earlier value, which is null
						// on the first call.
						eglConfig = config[i];
					}
				}
			}

			// Client version 2 is requested whatever majorVersion was.
			EGLContext ctx =
				egl.eglCreateContext(dpy,
						eglConfig, 
						EGL10.EGL_NO_CONTEXT, 
						new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			System.out.println("eglCreateContext: " + egl.eglGetError());

			
			// Window-surface creation and making it current are the two checked failure points;
			// each returns false before any field is stored.
			EGLSurface surface = egl.eglCreateWindowSurface(dpy, eglConfig, this, null);
			if (surface == EGL10.EGL_NO_SURFACE) {
			    System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
			    IntLog.d("MC_dev", "Couldn't create surface");
				return false;
			}
			
			
			if (egl.eglMakeCurrent(dpy, surface, surface, ctx) == false)
			{
			    System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
			    IntLog.d("MC_dev", "Couldn't make context current");
				return false;
			}
			
			mEGLDisplay = dpy;
			mEGLSurface = surface;
			mEGLContext = ctx;
		} catch (Exception e) {
		    IntLog.d("MC_dev", e+"");
		    for (StackTraceElement s : e.getStackTrace()) {
		        IntLog.d("MC_dev", s.toString());
		    }
		    return false;
		}
		return true;
	}

	/**
	 * Unbinds the current context, then destroys the surface, then the context, nulling each
	 * handle after its step succeeds. An EGL failure returns early with the later handles still
	 * set and without setting canContinueFromSurfaceDestroyed. An exception is logged and still
	 * sets the flag. With no context, nothing is done.
	 */
	public void destroyEGL() {
		
		IntLog.d("MC_dev", "destroyEGL()");
		
		if (mEGLContext == null) {
			IntLog.d("MC_dev", "destroyEGL() Context already destroyed");
		} else {
			try {

				EGL10 egl = (EGL10) EGLContext.getEGL();
			
				IntLog.d("MC_dev", "Disabling current context");
				
				if (egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT) == false) {
					System.out.println("eglMakeCurrent: " + egl.eglGetError());
					IntLog.d("MC_dev", "Couldn't disable current context");
					return;
				}

				
				IntLog.d("MC_dev", "Destroying surface");

				if (egl.eglDestroySurface(mEGLDisplay, mEGLSurface) == false) {
					System.out.println("eglDestroySurface: " + egl.eglGetError());
					IntLog.d("MC_dev", "Couldn't destroy surface");
					return;
				}

				mEGLSurface = null;

				IntLog.d("MC_dev", "Destroying context");

				if (egl.eglDestroyContext(mEGLDisplay, mEGLContext) == false) {
					System.out.println("eglDestroyContext: " + egl.eglGetError());
					IntLog.d("MC_dev", "Couldn't destroy context");
					return;
				}

				mEGLContext = null;
				mEGLDisplay = null;
			} catch(Exception e) {
				IntLog.d("MC_dev", "destroyEGL() failed with:");
				e.printStackTrace();
			}
			
			canContinueFromSurfaceDestroyed = true;
		}
		
	}

	/**
	 * Swaps buffers on the stored display and surface; before initEGL succeeds or after destroyEGL
	 * it only logs. Exceptions are logged, not thrown.
	 */
	public void flipEGL() {

		if (mEGLContext == null) {
			IntLog.d("MC_dev", "flipEGL() Context has not been created yet");
		} else {
			try {
				EGL10 egl = (EGL10) EGLContext.getEGL();

				egl.eglSwapBuffers(mEGLDisplay, mEGLSurface);

			} catch (Exception e) {
				IntLog.d("MC_dev", "flipEGL(): " + e);
				for (StackTraceElement s : e.getStackTrace()) {
					IntLog.d("MC_dev", s.toString());
				}
			}
		}
	}

	/* Key events */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		IntLog.d("FUNZAY","onKey");

	    // Only down and up are consumed; other actions such as ACTION_MULTIPLE return false,
	    // leaving them to the rest of the view system.
	    if (event.getAction() == KeyEvent.ACTION_DOWN)
	    {
	        SDLActivity.onNativeKeyDown(keyCode);
	        return true;
	    }
	    else if (event.getAction() == KeyEvent.ACTION_UP)
	    {
	        SDLActivity.onNativeKeyUp(keyCode);
	        return true;
	    }

	    return false;
	}
	
	// Hover events
	@Override
	public boolean onHover(View v, MotionEvent event) {
	    final int pointerCount = event.getPointerCount();
	    int action = event.getAction();
	    action &= MotionEvent.ACTION_MASK;

	    // Each pointer is sent to SDLMain only for enter, exit and move; other hover actions are
	    // still consumed, because the method always returns true.
	    for (int i = 0; i < pointerCount; i++) {
	        float x = event.getX(i);
	        float y = event.getY(i);
	        float p = event.getPressure(i);
	        int pid = event.getPointerId(i);
	        

	        if(action == MotionEvent.ACTION_HOVER_ENTER) {
	        	SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_ENTER, x, y, p, pid);
	    	}
	        if(action == MotionEvent.ACTION_HOVER_EXIT) {
	        	SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_EXIT, x, y, p, pid);
	    	}
	        if(action == MotionEvent.ACTION_HOVER_MOVE) {
	        	SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_MOVE, x, y, p, pid);
	    	}
	    }
		return true;
	}
	
	// Touch events
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Action names, unused
		String s_actions[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
	    final int pointerCount = event.getPointerCount();
	    int action = event.getAction();
	    // For POINTER_DOWN and POINTER_UP these bits hold the index of the pointer that changed;
	    // masking them off leaves the bare action.
	    int actionPointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    action &= MotionEvent.ACTION_MASK;

	    for (int i = 0; i < pointerCount; i++) {
	        float x = event.getX(i);
	        float y = event.getY(i);
	        float p = event.getPressure(i);
	        int pid = event.getPointerId(i);
	        
	        // Only the pointer that went down or up is reported as DOWN or UP; every other pointer
	        // in that event goes as MOVE. For example, a second finger landing gives POINTER_DOWN
	        // with index 1, so pointer 0 is sent as MOVE and pointer 1 as DOWN. Other actions pass
	        // through unchanged to both SDLActivity and SDLMain.
	        if (action == MotionEvent.ACTION_POINTER_DOWN && actionPointerIndex == i)
	        {
	            SDLActivity.onNativeTouch(MotionEvent.ACTION_DOWN, x, y, p, pid);
	            SDLMain.mcNativeTouch(MotionEvent.ACTION_DOWN, x, y, p, pid);
	        }
	        else if (action == MotionEvent.ACTION_POINTER_UP && actionPointerIndex == i)
	        {
	            SDLActivity.onNativeTouch(MotionEvent.ACTION_UP, x, y, p, pid);
	            SDLMain.mcNativeTouch(MotionEvent.ACTION_UP, x, y, p, pid);
	        }
	        else if (action == MotionEvent.ACTION_POINTER_DOWN && actionPointerIndex != i)
	        {
	            SDLActivity.onNativeTouch(MotionEvent.ACTION_MOVE, x, y, p, pid);
	            SDLMain.mcNativeTouch(MotionEvent.ACTION_MOVE, x, y, p, pid);
	        }
	        else if (action == MotionEvent.ACTION_POINTER_UP && actionPointerIndex != i)
	        {
	            SDLActivity.onNativeTouch(MotionEvent.ACTION_MOVE, x, y, p, pid);
	            SDLMain.mcNativeTouch(MotionEvent.ACTION_MOVE, x, y, p, pid);
	        }
	        else
	        {
	            SDLActivity.onNativeTouch(action, x, y, p, pid);
	            SDLMain.mcNativeTouch(action, x, y, p, pid);
	        }
	    }
		return true;
	}

    /**
     * Enables or disables sensors
     * @param sensortype If of type from Sensor class
     * @param enabled True to enable or false to disable
     */
    public void enableSensor(int sensortype, boolean enabled) {
        // Both branches resolve the device's default sensor of the type, so only that sensor is
        // registered or removed, at the SENSOR_DELAY_GAME rate.
        if (enabled) {
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(sensortype),
                    SensorManager.SENSOR_DELAY_GAME, null);
        } else {
            mSensorManager.unregisterListener(this,
                    mSensorManager.getDefaultSensor(sensortype));
        }

    }

    // Sensor events
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Passes the raw x, y and z acceleration; other sensor types are ignored.
            SDLActivity.onNativeAccel(event.values[0], event.values[1], event.values[2]);
        }
    }
}
