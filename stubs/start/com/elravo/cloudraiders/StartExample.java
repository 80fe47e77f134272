// The host's part of the start under Robolectric (run: mvn -B -q test -Dtest=StartExample
// -Dsurefire.failIfNoSpecifiedTests=false). Robolectric plays no video and makes no surface, so
// this delivers the video's end and the surface callbacks itself; the engine's natives return at
// once, so nativeInit returns and the game thread finishes the activity.
package com.elravo.cloudraiders;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class).create();
		SDLActivity activity = controller.get();
		System.out.println("Created: licence check answered " + SDLMain.jni_GetLicCode() + ", game thread alive " + activity.mSDLThread.isAlive());
		SurfaceView video = (SurfaceView) activity.findViewById(R.id.SurfaceView);
		System.out.println("Intro video view: " + video.getClass().getSimpleName() + " in " + activity.findViewById(R.id.LinearLayout01).getClass().getSimpleName());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("LOGO.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("LOGO.mp4");
		player.prepare();
		((ShowVideoSplash) shadowOf(video).getOnClickListener()).onCompletion(player);
		System.out.println("Video ended; video frame now " + (activity.findViewById(R.id.LinearLayout01).getVisibility() == View.GONE ? "hidden" : "shown"));
		controller.start().resume().visible();

		while (SDLActivity.mSurface == null)
			step();
		SDLActivity.mSurface.surfaceCreated(SDLActivity.mSurface.getHolder());
		SDLActivity.mSurface.surfaceChanged(SDLActivity.mSurface.getHolder(), android.graphics.PixelFormat.RGBA_8888, 1280, 720);
		System.out.println("Surface created and sized 1280x720");

		activity.mSDLThread.join(10000);
		step();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		System.out.println("Content view: " + content.getChildAt(0).getClass().getSimpleName() + " + "
				+ (content.getChildCount() - 1) + " edit-box layers, pool of " + SDLMain.editBoxes.size() + " edit boxes");
		System.out.println("Engine init returned: game thread alive " + activity.mSDLThread.isAlive() + ", mainInit " + SDLMain.mainInit);
		System.out.println("Activity finishing: " + activity.isFinishing());
		Thread.sleep(6000); // the splash's 5 s start timeout fires while the activity still exists
	}

	private static void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
