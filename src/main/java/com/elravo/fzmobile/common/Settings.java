/*
 * Carries the game's values to FzService as one Serializable object. The values are either a
 * GameValuesProvider given directly or a SafeProvider built from raw strings, and getHost reads
 * through that provider. The provider is serialized with the settings, so it must itself be
 * serializable wherever they are saved or put into an intent.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.SafeProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * What FzService needs from the game; handed to the service in its start intent and kept
 * between runs (IoHelper.saveObject).
 */
public class Settings implements Serializable {
	/**
	 * A fixed UID keeps previously saved settings readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 3319418305542145561L;

	private final GameValuesProvider gameValuesProvider;

	public Settings(GameValuesProvider gameValuesProvider) {
		// Rejecting null here means getHost never meets a missing provider.
		if (gameValuesProvider == null) throw new NullPointerException("gameValuesProvider must not be null");
		this.gameValuesProvider = gameValuesProvider;
	}

	public Settings(String consumerKey, String consumerSecret, String host, String gameVersion,
			String playerLevel, boolean gcmEnabled) {
		// URI.create throws IllegalArgumentException for a malformed host string.
		this(new SafeProvider(consumerKey, consumerSecret, URI.create(host), gameVersion, playerLevel, gcmEnabled));
	}

	public GameValuesProvider getGameValuesProvider() {
		return gameValuesProvider;
	}

	public URI getHost() {
		return gameValuesProvider.getHost();
	}
}
