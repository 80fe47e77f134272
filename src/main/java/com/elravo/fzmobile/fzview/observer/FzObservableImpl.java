/*
 * Sends each event to every registered FzObserver in turn; an exception from one observer is
 * logged at SEVERE and the remaining observers are still called. getPlayerInfo instead stops at
 * the first observer that returns a non-null value. Observers live in a copy-on-write set, so
 * adding or removing one during a dispatch does not disturb the loop in progress.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches events to registered {@link FzObserver}s, logging and skipping observers that throw.
 */
public class FzObservableImpl {

  /**
   * Ignores duplicates, so an observer added twice is called once per event and one removeObserver
   * call removes it.
   */
  private BaseObservable<FzObserver> observable = new BaseObservable<FzObserver>();

	private final Logger logger = Logger.getLogger("FzObservableImpl");



  public void addObserver(FzObserver observer) {
    observable.addObserver(observer);
  }

  public PlayerInfo getPlayerInfo() {
    // Walks observers in the order they were added; for example, if A returns null and B returns a
    // value, B's value is returned. If all return null or throw, the result is null.
    for (FzObserver observer : observable.getObservers()) {
      try {
        PlayerInfo result = observer.getPlayerInfo();
        if (result != null) {
          return result;
        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Error on calling observer method getPlayerInfo", e);
      }
    }
    return null;
  }

  public void removeObserver(FzObserver observer) {
    observable.removeObserver(observer);
  }

	public void onUserReward(String currencyToken, int amount) {
		for (FzObserver observer : observable.getObservers()) {
			try {
				// Arguments are passed unchanged; no check is made on amount or the token.
				observer.onUserReward(currencyToken, amount);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onUserReward", e);
			}
		}
	}


	public void onShow() {
		for (FzObserver observer : observable.getObservers()) {
			try {
				observer.onShow();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onShow", e);
			}
		}
	}

	public void onHide() {
		for (FzObserver observer : observable.getObservers()) {
			try {
				observer.onHide();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onHide", e);
			}
		}
	}

	public void onOfferShow() {
		for (FzObserver observer : observable.getObservers()) {
			try {
				observer.onOfferShow();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onOfferShow", e);
			}
		}
	}



	public void onOfferHide() {
		for (FzObserver observer : observable.getObservers()) {
			try {
				observer.onOfferHide();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onOfferHide", e);
			}
		}
	}

	public void onEventsCountChange(int eventsCount) {
		for (FzObserver observer : observable.getObservers()) {
			try {
				observer.onEventsCountChange(eventsCount);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onEventsCountChange", e);
			}
		}
	}

	public void onUserData(String serializedUserData) {
		for (FzObserver observer : observable.getObservers()) {
			try {
				observer.onUserData(serializedUserData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onUserData", e);
			}
		}
	}

	public void didReceiveUnknownJSMessage(String action, String params) {
		for (FzObserver observer : observable.getObservers()) {
			try {
				// Gives every observer the JS action and params that were not otherwise handled.
				observer.didReceiveUnknownJSMessage(action, params);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method didReceiveUnknownJSMessage", e);
			}
		}
	}

	public void onNewsUpdate(int newsCount) {
		for (FzObserver observer : observable.getObservers()) {
			try {
				// The count is passed through as given, including zero.
				observer.onNewsUpdate(newsCount);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on calling observer method onNewsUpdate", e);
			}
		}
	}

}
