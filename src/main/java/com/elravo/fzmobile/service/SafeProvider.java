/*
 * Holds a fixed copy of game settings. The first constructor reads every value from another
 * GameValuesProvider once, so later changes in that provider are not seen; the getters return the
 * stored copies.
 */
package com.elravo.fzmobile.service;

import java.net.URI;
import java.text.MessageFormat;

public class SafeProvider implements GameValuesProvider {
	private static final long serialVersionUID = -5596545870487177681L;
	
	private String consumerKey;
	private String consumerSecret;
	private String gameVersion;
	private String playerLevel;
	private URI host;
	private boolean debugMode;
	private boolean gcmEnabled;
	private String gcmCustomSenderID;

	/**
	 * Each getter of the source is called exactly once, and a null source throws
	 * NullPointerException at the first call.
	 */
	public SafeProvider(GameValuesProvider provider) {
		consumerKey = provider.getConsumerKey();
		consumerSecret = provider.getConsumerSecret();
		gameVersion = provider.getGameVersion();
		playerLevel = provider.getPlayerLevel();
		host = provider.getHost();
		debugMode = provider.isDebugMode();
		gcmEnabled = provider.isGcmEnabled();
		gcmCustomSenderID = provider.getCustomGcmSenderID();
	}

	/**
	 * debugMode stays false and gcmCustomSenderID stays null, since these parameters do not
	 * include them.
	 */
	public SafeProvider(String consumerKey, String consumerSecret, URI host, String gameVersion,
			String playerLevel, boolean gcmEnabled) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.host = host;
		this.gameVersion = gameVersion;
		this.playerLevel = playerLevel;
		this.gcmEnabled = gcmEnabled;
	}
	
	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	@Override
	public String getConsumerSecret() {
		return consumerSecret;
	}

	@Override
	public String getGameVersion() {
		return gameVersion;
	}

	@Override
	public String getPlayerLevel() {
		return playerLevel;
	}

	@Override
	public URI getHost() {
		return host;
	}

	@Override
	public boolean isDebugMode() {
		return debugMode;
	}
	
	@Override
	public boolean isGcmEnabled() {
		return gcmEnabled;
	}

	/**
	 * Writes all eight stored values one per line, including consumerSecret; booleans appear as
	 * true or false.
	 */
	@Override
	public String toString() {
		return MessageFormat.format(
				"consumerKey: {0}\n" +
				"consumerSecret: {1}\n" +
				"gameVersion: {2}\n" +
				"playerLevel: {3}\n" +
				"host: {4}\n" +
				"debugMode: {5}\n" + 
				"gcmEnabled: {6}\n" +
				"gcmCustomSenderID: {7}\n",
				consumerKey, consumerSecret, gameVersion, playerLevel, host, debugMode, gcmEnabled, gcmCustomSenderID);
	}

	@Override
	public String getCustomGcmSenderID() {
		return gcmCustomSenderID;
	}

}
