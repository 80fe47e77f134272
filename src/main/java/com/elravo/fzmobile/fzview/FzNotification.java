/*
 * Holds one notification's text and passes its lifecycle events to a script callback in the page
 * of its view. Clicks and closes go through raiseEvent, which updates the shown flag, detaches the
 * notification from the view on user actions, and builds a call naming the callback with the
 * event's script constant.
 */
package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

public final class FzNotification {
	public enum NotificationEvent {
		HIDE("HIDE"),
		SHOW("SHOW"),
		USER_CLICK("USER_CLICK"),
		USER_CLOSE("USER_CLOSE"),
		BUSY("BUSY"),
		DISMISS("DISMISS");

		private final String jsName;

		NotificationEvent(String jsName) {
			this.jsName = jsName;
		}

		@Override
		public String toString() {
			return "FZ.Constants.NOTIFICATIONS.STATUS." + jsName;
		}
	}

	private final WeakReference<FzView> viewRef;
	private final String text;
	private final String callbackName;
	private boolean shown = false;

	public FzNotification(FzView view, String text, String callbackName) {
		viewRef = new WeakReference<FzView>(view);
		this.text = text;
		this.callbackName = callbackName;
	}

	public void click() {
		raiseEvent(NotificationEvent.USER_CLICK);
	}

	public void close() {
		raiseEvent(NotificationEvent.USER_CLOSE);
	}

	public String getText() {
		return text;
	}

	public boolean isShown() {
		return shown;
	}

	public void raiseEvent(NotificationEvent event) {
		if (event == null) return;
		FzView view = viewRef.get();
		if (view == null) return;

		// Only SHOW sets the flag; any other event, including BUSY, clears it.
		shown = event.equals(NotificationEvent.SHOW);
		if (event.equals(NotificationEvent.USER_CLICK) || event.equals(NotificationEvent.USER_CLOSE)) {
			view.setNotification(null);
		}
		if (!TextUtils.isEmpty(callbackName)) {
			String js = ";{0}({1});";
			// For callback "onNote" and SHOW, this gives
			// ;onNote(FZ.Constants.NOTIFICATIONS.STATUS.SHOW); because the event is formatted
			// through its toString.
			js = MessageFormat.format(js, callbackName, event);
			view.getWebController().b(js);
		}
	}
}
