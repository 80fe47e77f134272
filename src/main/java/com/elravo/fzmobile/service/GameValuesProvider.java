package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * Values the game gives the overlay service: its keys, version, player level, the overlay host
 * and push settings. Travels in the service's start intent, so it is Serializable.
 */
public interface GameValuesProvider extends Serializable {
	String getConsumerKey();

	String getConsumerSecret();

	String getGameVersion();

	String getPlayerLevel();

	/**
	 * The provider travels in the start intent, so every field an implementation keeps must be
	 * Serializable too.
	 */
	URI getHost();

	boolean isDebugMode();

	boolean isGcmEnabled();

	/**
	 * @return the GCM sender id to register with, or null to use the default one
	 */
	String getCustomGcmSenderID();
}
