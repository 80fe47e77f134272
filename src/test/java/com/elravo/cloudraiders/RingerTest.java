/*
 * Checks that Ringer.CheckSound pauses the engine's sounds while AudioManager reports a call and
 * resumes them once the call ends. A shadow of SDLMain.mcPauseSounds records each argument in
 * order. The static SDLMain.mainInit flag decides whether anything reaches the engine, so the test
 * sets it itself and resets it to false in finally.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RingerTest.ShadowSDLMain.class)
public class RingerTest {

    @Implements(SDLMain.class)
    public static class ShadowSDLMain {
        /**
         * Synchronized because the resume may be added off the test thread, which waits for it by
         * polling Ringer.mCheckingProgress.
         */
        static final List<Integer> paused = Collections.synchronizedList(new ArrayList<Integer>());

        @Implementation
        protected static void mcPauseSounds(int thePause) {
            paused.add(thePause);
        }
    }

    /** During a call the game's sounds pause, and resume once the call ends; nothing reaches the
     *  engine before it runs. */
    @Test
    public void pausesDuringCallAndResumesAfter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        SDLMain.mainInit = false;
        // With mainInit false the engine is not running, so nothing may be recorded.
        Ringer.CheckSound(context);
        assertEquals(List.of(), ShadowSDLMain.paused);

        SDLMain.mainInit = true;
        try {
            Ringer.CheckSound(context);
            // A second check during the same call adds no second pause.
            Ringer.CheckSound(context);
            assertEquals(List.of(1), ShadowSDLMain.paused);

            audio.setMode(AudioManager.MODE_NORMAL);
            // Waits up to 300 × 10 ms = 3 s for Ringer to see the normal mode and finish its
            // check.
            for (int i = 0; i < 300 && Ringer.mCheckingProgress; i++)
                Thread.sleep(10);
            assertEquals(List.of(1, 0), ShadowSDLMain.paused);

            // A check outside a call records another resume.
            Ringer.CheckSound(context);
            assertEquals(List.of(1, 0, 0), ShadowSDLMain.paused);
        } finally {
            SDLMain.mainInit = false;
        }
    }
}
