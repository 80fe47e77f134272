/*
 * Pauses the game's sounds while the device audio mode is anything but normal, and resumes them
 * once it is normal again. CheckSound pauses through SDLMain.mcPauseSounds(1) only when
 * SDLMain.mainInit is set and no check is already running. It then starts a thread that polls the
 * mode each second and calls mcPauseSounds(0) when the mode turns normal.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.media.AudioManager;

public class Ringer
{

	/**
	 * Set while a polling thread is waiting, so later CheckSound calls don't start a second one;
	 * the thread clears it when it exits.
	 */
	static public boolean mCheckingProgress = false;


	static public void Init()
	{
	}

	static public void Deinit()
	{
	}

	public static void CheckSound(Context context)
	{
		final AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (aManager.getMode() != AudioManager.MODE_NORMAL)
		{
			if (SDLMain.mainInit && !mCheckingProgress)
			{
				mCheckingProgress = true;
				SDLMain.mcPauseSounds(1);

				// wait until the audio mode returns to normal, then resume sounds
				new Thread(new Runnable()
				{
					public void run()
					{
						while(true)
						{
							try
							{
								if (aManager.getMode() != AudioManager.MODE_NORMAL)
								{
									Thread.sleep(1000);
								}
								else
								{
									SDLMain.mcPauseSounds(0);
									break;
								}
							}
							catch (Exception ex)
							{

							}
						}//while
						mCheckingProgress = false;
					}
				}).start();
			}
		}
		else
		{
			if (SDLMain.mainInit)
			{
				SDLMain.mcPauseSounds(0);
			}
		}
	}

}//RingerClass
