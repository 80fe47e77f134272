package com.elravo.cloudraiders;

/**
 * The quiet side of AutoUpgrade: it follows the game state AutoUpgrade is given and, at start,
 * flushes what an update that stopped part way (download or install) left behind.
 */
public class QueitUpdate {
	protected static int gameState = 0;

	public static void FlushFilesFromLastUpdate()
	{
		AutoUpgrade.LoadMetaData();
		// A non-zero state means an update was still in progress when the game stopped.
		if (AutoUpgrade.upgradeState != 0)
		{
			IntLog.d("MCdev2", "Queit: flushing unfinished update, state " + AutoUpgrade.upgradeState);
			AutoUpgrade.CleanUp();
		}
	}

	public static void SetGameState(int i)
	{
		gameState = i;
	}
}
