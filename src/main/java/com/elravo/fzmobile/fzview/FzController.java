/*
 * Gives the host app a public API over an FzView: most calls either forward to one of the view's
 * controllers or build a jsBridge call with escaped string arguments and run it through the hidden
 * controller's executeJsSafely. Some settings are stored through IoHelper under the view's
 * context. setPushesAllowed turns a boolean into one held lock on the event controller, and
 * onBackPressed sends the back key to whichever layer is visible. PrivateEventsObserver listeners
 * receive JavaScript messages through onJsMessage.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.BaseObservable;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.helpers.IoHelper;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzController {

	private final Logger logger = Logger.getLogger("FzController");
	private final FzView fzView;
	public final static String IS_CHEATER_KEY = "inPlayerCheater";
	public final static String SUPPORT_ID_KEY = "inGamePlayerId";
        public final static String SUPPORT_EXTRA_KEY = "supportExtra";
	private BaseObservable<PrivateEventsObserver> privateEventsObservable = new BaseObservable<PrivateEventsObserver>();
	/**
	 * Tracks whether this controller has released its event lock; false matches the event
	 * controller's starting lock count of 1.
	 */
	private volatile boolean pushesAllowed = false;

	public FzController(FzView fzView) {
		if (fzView == null)
			throw new NullPointerException("fzView must not be null");
		
		this.fzView = fzView;
	}
	
	public boolean getNotificationsAllowed() {
		return fzView.getControllerNotification().getNotificationsAllowed();
	}
	
	public int getNumberOfEvents() {
		String numOfEvents = IoHelper.getProperty(fzView.getContext(), "events_number", "0");
		// A missing key yields 0, and a stored value that is not an integer makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(numOfEvents);
	}
	
	public int getNumberOfNews() {
		String numOfNews = IoHelper.getProperty(fzView.getContext(), "news_number", "0");
		return Integer.parseInt(numOfNews);
	}
	
	public boolean getPushesAllowed() {
		return pushesAllowed;
	}
	
	public String getUDID() throws FzNotReadyException {
		return FzUDID_manager.getFzUDID();
	}
	
	public void getUserData() {
		fzView.getControllerHidden().executeJsSafely("jsBridge.getUserData();");
	}
	
	/**
	 * jsonParams must not be null. It is placed inside single quotes as one string argument,
	 * escaped as escapeJsString does, line breaks included.
	 */
	public void launchEvent(String eventName, String jsonParams) {
		// In a MessageFormat pattern '' is a literal quote, so the name buy with params {"a":1}
		// produces fireE(document, 'buy', ['{"a":1}']);.
		String request = MessageFormat.format("fireE(document, ''{0}'', [''{1}'']);", escapeJsString(eventName), escapeJsString(jsonParams));
		fzView.getControllerHidden().executeJsSafely(request);
	}
	
	public void savePayment(String productId, String isoCurrency, Double price, String subjectCurrency, Double subjectAmount) {
		if (productId == null)
			throw new NullPointerException("productId must not be null");
		// A null currency is passed as a null argument, which MessageFormat writes as the bare
		// word null, so JavaScript receives null instead of a quoted string.
		String isoCurrencyEsc = isoCurrency != null ? MessageFormat.format("''{0}''", escapeJsString(isoCurrency)) : null;
		String subjCurrencyEsc = subjectCurrency != null ? MessageFormat.format("''{0}''", escapeJsString(subjectCurrency)) : null;
		// The price and amount Doubles go straight to MessageFormat, and a null one is likewise
		// written as null.
		String request = MessageFormat.format("jsBridge.savePayment(''{0}'',{1},{2},{3},{4});", escapeJsString(productId), isoCurrencyEsc, price, subjCurrencyEsc, subjectAmount);
		fzView.getControllerHidden().executeJsSafely(request);
	}
	
	public void setFacebookProvider(FacebookProvider provider) {
		fzView.getControllerMain().setFacebookProvider(provider);
	}
	
	public void setIsCheater(boolean isCheater) {
		// The flag is sent as the integer 1 or 0.
		String request = MessageFormat.format("jsBridge.setIsCheater({0});", isCheater ? 1 : 0);
		fzView.getControllerHidden().executeJsSafely(request);
		// Along with the bridge call, the flag is stored as a secure property under
		// IS_CHEATER_KEY.
		IoHelper.setSecureProperty(fzView.getContext(), IS_CHEATER_KEY, isCheater ? "true" : "false");
	}

    public void setNotificationsAllowed(boolean isAllowed) {
    	fzView.getControllerNotification().setNotificationsAllowed(isAllowed);
    }
	
	public void setPlayerLevel(int level) {
		// String.valueOf stops MessageFormat from applying number grouping, so 1500 stays 1500 and
		// not 1,500 in a locale that groups digits.
		String request = MessageFormat.format("jsBridge.setPlayerLevel({0});",String.valueOf(level));
		fzView.getControllerHidden().executeJsSafely(request);
	}
	
	public void setPushesAllowed(boolean isAllowed) {
		// Only a change of state touches the lock, so repeated calls with the same value never
		// stack locks or unlock too often.
		if (isAllowed && !pushesAllowed) {
			fzView.getControllerEvent().unlockPushes();
			pushesAllowed = true;
		} else if (!isAllowed && pushesAllowed) {
			fzView.getControllerEvent().lockPushes();
			pushesAllowed = false;
		}
	}
	
	public void setSupportExtra(String str) {
		IoHelper.setProperty(fzView.getContext(), SUPPORT_EXTRA_KEY, str);
	}
	
	public void setSupportId(String id) {
		IoHelper.setProperty(fzView.getContext(), SUPPORT_ID_KEY, id);
		logger.log(Level.FINE, "Set support id to " + id);
	}
	
	public void showFunzay() {
		fzView.showFunzay();
	}
	
	public void showFunzay(Constants.Location location) {
		fzView.showFunzay(location);
	}
	
	public void showFunzay(Constants.Location location, String comeFrom) {
		fzView.showFunzay(location, comeFrom);
	}
	
	public void updatePushToken(String token) {
		if (token == null)
			throw new NullPointerException("token must not be null");
		String request = MessageFormat.format("jsBridge.updatePushToken(''{0}'');", escapeJsString(token));
		fzView.getControllerHidden().executeJsSafely(request);
	}
	
	static String escapeJsString(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled too; for example it's becomes it\'s and a line break becomes \n.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	void addObserver(PrivateEventsObserver observer) {
		privateEventsObservable.addObserver(observer);
	}
	
	boolean onBackPressed() {
		boolean result = true;
		// Layers are checked in the order loading, event, main, and the first visible one gets the
		// key; only the loading and native cases can return false.
		if (fzView.getControllerLoading().getWrapper().getVisibility() == View.VISIBLE) {
			result = fzView.getControllerLoading().onBackPressed();
		} else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {
			fzView.getControllerEvent().closeEvent();
		} else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {
			fzView.getControllerMain().onBackPressed();
		}
		else {
			// When none of the views is visible, NativeHelper decides whether the key was handled.
			result = NativeHelper.closeEvent();
		}
		return result;
	}
	
	void onJsMessage(String type, String data) {
		// Every observer receives every message, in the order getObservers returns them.
		for (PrivateEventsObserver observer : privateEventsObservable.getObservers()) {
			observer.onJsMessage(type, data);
		}
	}
	
	void removeObserver(PrivateEventsObserver observer) {
		privateEventsObservable.removeObserver(observer);
	}
	
}
