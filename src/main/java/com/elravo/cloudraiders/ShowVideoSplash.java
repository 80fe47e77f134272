package com.elravo.cloudraiders;

import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Plays the bundled splash video full-bleed and calls VideoEnded once playback finishes, fails, is
 * tapped, or has not started within five seconds.
 */
public class ShowVideoSplash implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener{

	/**
	 * Static so the timeout thread sees it; the constructor resets it, so only the most recent
	 * splash counts.
	 */
	private static boolean videoStarted = false;  

	
	
    private final SDLActivity activity;
    

	private MediaPlayer mp;

	private boolean ended = false;

	private SurfaceView mView = null;
	private FrameLayout mFrameLayout = null;
	
	public ShowVideoSplash(SDLActivity theActivity) {
		activity = theActivity;

		startCalled = false;
		prepared = false;
		sizeKnown = false;
		ended = false;
		// Cleared here so a splash shown earlier cannot suppress this one's timeout.
		videoStarted = false;

		IntLog.d("MP", "ShowVideoSplash");
		ReferralHelper.ReportScreen("VideoStart");
		theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
	    try {
	    	
			IntLog.d("MP", "Starting");
	    	activity.setContentView(R.layout.video_surface);
	    	SurfaceView view = (SurfaceView) activity.findViewById(R.id.SurfaceView);
	    	mFrameLayout = (FrameLayout) activity.findViewById(R.id.LinearLayout01);
	    	
    		mView = view;
    		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    		view.getHolder().addCallback(this);
    		view.setOnClickListener(this);
    		IntLog.d("MP", "Click set");
    		
    		// Abort the splash if playback has not started within five seconds
    		new Thread(new Runnable() { 
    			public void run() { 
    				try {
    				    Thread.sleep(5000);
    				} catch(Exception e) {
    					
    				}
    				
    				IntLog.d("MP", "Video end timeout");
    				
    				// videoStarted is set only by onInfo reporting a nonzero video width, so a
    				// player that prepares but never renders still gets aborted. The end runs on
    				// the UI thread, beside the player's callbacks, and only if no tap or callback
    				// has ended the splash already.
    				if(!videoStarted) {
    					IntLog.d("MP", "Not started, aborting");
    					activity.runOnUiThread(new Runnable() {
    						public void run() {
    							if(!ended)
    								VideoEnded(true);
    						}
    					});
    				}
    			} 
    		}).start();
    		
	    }catch(Exception ex) {
	        try {
	    		IntLog.d("MP", "Can't play video"+ex.toString());
	
		        IntLog.d("MP", "Video1");
	
	        	VideoEnded(true);
	        }catch(Exception ex1) {
	    		IntLog.d("MP", "Can't play video"+ex1.toString());
	    		IntLog.d("MP", "Video2");
	        	VideoEnded(true);
	        }
        }
	}

	@Override
	public void onClick(View theView) {
		VideoEnded(true);
	}
	
	public void playVideo() {
		// startCalled guards against a second start; ended stops a late surface callback from reopening the
		// player after the splash is gone.
		if(!startCalled && !ended) {
	        try {
	    		IntLog.d("MP", "playVideo");
				mp = new MediaPlayer();
				mp.setOnCompletionListener(this);
				mp.setOnErrorListener(this);
				mp.setOnVideoSizeChangedListener(this);
				mp.setOnInfoListener(this);
				mp.setOnPreparedListener(this);
		    	SurfaceView view = (SurfaceView) activity.findViewById(R.id.SurfaceView);
				AssetFileDescriptor descriptor = SDLActivity.mSingleton.getAssets().openFd("LOGO.mp4");
				long start = descriptor.getStartOffset();
				// getLength is the byte count, not an end offset, which is what setDataSource
				// expects for an asset packed inside the APK.
				long end = descriptor.getLength();
				mp.setDataSource(descriptor.getFileDescriptor(), start, end);
				mp.setDisplay(view.getHolder());
				// Asynchronous so the UI thread is not blocked; playback starts from the
				// onPrepared and onVideoSizeChanged callbacks.
				mp.prepareAsync();
				IntLog.d("MP", "preparing async");
	        }catch(Exception ex) {
	        	IntLog.d("MP", "Failed play video: "+ex.toString());
		        IntLog.d("MP", "Video3");
	        	VideoEnded(true);
	        }
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	    IntLog.d("MP", "surface changed, w: "+width+" h: "+height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!ended) {
		    IntLog.d("MP", "surface created");
		    IntLog.d("MP", "surface created, w: "+holder.getSurfaceFrame().width()+" h: "+holder.getSurfaceFrame().height());
		    playVideo();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		IntLog.d("MP", "surface destroyed");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		IntLog.d("MP", "onInfo: "+what+" "+extra);
		IntLog.d("MP", "And video size is: "+mp.getVideoWidth()+"x"+mp.getVideoHeight());
		// Width stays 0 until the decoder knows the frame size, so a nonzero width is taken as
		// proof that playback has begun.
		if(mp.getVideoWidth() != 0) {
			IntLog.d("MP", "videostarted = true");
			videoStarted = true;
		}
		// Returning true marks every info event as handled.
		return true;
	}
	
	/**
	 * prepared is set once prepared, sizeKnown once a nonzero size is known, and startCalled once start has been called;
	 * start runs only when both flags are set, whichever callback comes last.
	 */
	public boolean prepared = false;
	public boolean sizeKnown= false;
	public boolean startCalled = false;
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		if(!ended) {
		    IntLog.d("MP", "onPrepared called");
	
			IntLog.d("MP", "And video size is: "+mp.getVideoWidth()+"x"+mp.getVideoHeight());
			int screenWidth = SDLActivity.mSingleton.
					getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = SDLActivity.mSingleton.
					getWindowManager().getDefaultDisplay().getHeight();
			int videoWidth = mp.getVideoWidth();
			int videoHeight = mp.getVideoHeight();
			
			// Scales to cover the screen. For example, a 1280x720 screen (1.78) with a 4:3 video
			// (1.33) takes the first branch: width 1280, height 1280/1.33 = 960, cropping the
			// overflow.
			float screenProportion = (float)screenWidth / (float)screenHeight;
			float videoProportion = (float)videoWidth / (float)videoHeight;
			android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
	    
			if(videoProportion < screenProportion) {
				lp.width = screenWidth;
				lp.height = (int)((float)screenWidth / videoProportion);
			} else {
				lp.width = (int)((float)screenHeight * videoProportion);
				lp.height = screenHeight;
				
				FrameLayout.LayoutParams aParams = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();
				// A video wider than the screen gets a negative left margin of half the overflow
				// so that it stays centred.
				aParams.setMargins((screenWidth - lp.width)/2, 0, 0, 0);
				mFrameLayout.setLayoutParams(aParams);
			}

			mView.setLayoutParams(lp);
			
			prepared = true;
			
			if (prepared && sizeKnown && !startCalled) {
				IntLog.d("MP", "Video Started To Play"+mp.getDuration());
				mp.start();
				startCalled = true;
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
		IntLog.d("MP", "Video Size Changed: "+w+"x"+h);
		if(!ended && w != 0 && h != 0) {
			sizeKnown = true;
			
			if (prepared && sizeKnown && !startCalled) {
				IntLog.d("MP", "Video Started To Play: "+mp.getDuration());
				mp.start();
				startCalled = true;
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(!ended) {
		    IntLog.d("MP", "Error occured: what: "+what+"   extra: "+extra);
	
			VideoEnded(true);
		}
		// Returning false makes MediaPlayer also call onCompletion, but ended is already set, so
		// VideoEnded is not run twice.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(!ended) {
	        IntLog.d("MP", "Video4, pos: "+mp.getCurrentPosition()+"/"+mp.getDuration());
	
			VideoEnded(false);
		}
	}

	protected boolean mCalledEnd = false;
	protected int count = 0;
	
	/**
	 * force forces teardown even when the duration is unknown; with a player whose duration is 0
	 * or less and force false, nothing is released and the game is not notified.
	 */
	public void VideoEnded(boolean force) {
		ended = true;
		IntLog.d("MP", "VideoEnded()");
		
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		
		// The default of 10 lets teardown proceed when there is no player, for example on a
		// timeout before playVideo ran.
		int dur = 10;
		
		if(mp != null) {
			try {
			    dur = mp.getDuration();
			}catch(Exception e) { }
		}
		
		// This can be reached from the timeout, player callbacks and clicks, all on the UI thread;
		// ended is set first so that later callbacks turn into no-ops.
		if(dur > 0 || force) {
			mView = null;
			try {
				IntLog.d("MP", "Released player");
				mp.setOnVideoSizeChangedListener(null);
				if(mp != null)
					mp.release();
				mp = null;
			}catch(Exception e) {
				
			}
			
			try {
				View tmp_view = activity.findViewById(R.id.LinearLayout01); 
				if(tmp_view != null)
					tmp_view.setVisibility(View.GONE);
			}catch(Exception e) {
				
			}
		    SDLMain.VideoEnded();
		    activity.runOnUiThread(new Runnable()
		    {
		        @Override
		        public void run() 
		        {
		        	try {
					    mCalledEnd = true;
					}catch(Exception ex) {
					    IntLog.d("MP", "Some exception: "+ex.toString());
					}
		        }
		    });
		}
		
	    if(mCalledEnd) {
	    }
	}
	
	

	
}
