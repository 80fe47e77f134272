package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.GameValuesProviderBase;

import java.io.Serializable;
import java.net.URI;

/**
 * What FzService needs from the game; handed to the service in its start intent and kept
 * between runs (IoHelper.saveObject).
 */
public class Settings implements Serializable {
	private static final long serialVersionUID = 3319418305542145561L;

	private final GameValuesProvider gameValuesProvider;

	public Settings(GameValuesProvider gameValuesProvider) {
		if (gameValuesProvider == null) throw new NullPointerException("gameValuesProvider must not be null");
		this.gameValuesProvider = gameValuesProvider;
	}

	public Settings(String consumerKey, String consumerSecret, String host, String gameVersion,
			String playerLevel, boolean gcmEnabled) {
		this(new FixedValuesProvider(consumerKey, consumerSecret, URI.create(host), gameVersion, playerLevel, gcmEnabled));
	}

	public GameValuesProvider getGameValuesProvider() {
		return gameValuesProvider;
	}

	public URI getHost() {
		return gameValuesProvider.getHost();
	}

	private static final class FixedValuesProvider extends GameValuesProviderBase {
		private static final long serialVersionUID = -2419061405375914452L;

		private final String consumerKey;
		private final String consumerSecret;
		private final URI host;
		private final String gameVersion;
		private final String playerLevel;
		private final boolean gcmEnabled;

		FixedValuesProvider(String consumerKey, String consumerSecret, URI host, String gameVersion,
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
			return false;
		}

		@Override
		public boolean isGcmEnabled() {
			return gcmEnabled;
		}

		@Override
		public String getCustomGcmSenderID() {
			return null;
		}
	}
}
