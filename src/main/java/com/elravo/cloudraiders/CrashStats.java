package com.elravo.cloudraiders;

/**
 * Keeps how far the game got in loading, so a crash report can tell the step it died in.
 */
public class CrashStats {

	/** The last load step the engine reported; -1 before init. */
	public static int mLoadStep = -1;

	/**
	 * -1 again means loading has not begun, so an earlier step is not reported.
	 */
	public static void GameBeforeInit() {
		mLoadStep = -1;
		IntLog.d("CrashStats", "Game before init");
	}

	public static void LoadStepNow(int theStep) {
		mLoadStep = theStep;
		IntLog.d("CrashStats", "Load step " + theStep);
	}
}
