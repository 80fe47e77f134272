package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * What the game hears from the overlay (added with FzView.addObserver).
 */
public interface FzObserver {

	/**
	 * @return the player to show in the overlay, or null when the game has none to tell
	 */
	PlayerInfo getPlayerInfo();

	void onEventsCountChange(int eventsCount);

	void onNewsUpdate(int newsCount);

	void onShow();

	void onHide();

	void onOfferShow();

	void onOfferHide();

	void onUserData(String serializedUserData);

	void onUserReward(String currencyToken, int amount);

	void didReceiveUnknownJSMessage(String action, String params);
}
