package com.elravo.fzmobile.service;

/**
 * Base class for a game's {@link GameValuesProvider}.
 */
public abstract class GameValuesProviderBase implements GameValuesProvider {
	/**
	 * A fixed id, so a provider serialized by one build reads back in the next while its fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
