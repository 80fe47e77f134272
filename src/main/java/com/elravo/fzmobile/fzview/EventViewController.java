/*
 * Shows one event page at a time in the event web view, queues further URLs, and holds display
 * back while a lock count is above zero. Host code asks for an event through showEvent(url,
 * callback) or showNativeEvent, and isEventAvailable picks a status code that is sent once to a
 * JavaScript callback in the hidden web view. The loaded page calls the JavaScript-interface
 * showEvent to become visible and closeEvent to finish, which blanks the view and loads the next
 * queued URL. lockPushes and unlockPushes nest, and a show request made while locked is remembered
 * in needToShow and replayed on the last unlock.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements JSWebViewListener {
	///Callback Result Codes
	public static final int EventStatusCodeOk = 200;
	public static final int EventStatusCodeErrorFunzayShown = 120;
	public static final int EventStatusCodeErrorEventShown = 121;
	public static final int EventStatusCodeErrorEventsNotAllowed = 122;
	public static final int EventStatusCodeErrorRendererNotLoaded = 123;
	
	private final Logger logger = Logger.getLogger("EventViewController");
    
    /**
     * URLs that arrived while an event was shown, pushes were locked or the main or loading UI was
     * visible; they are taken out one at a time on close, unlock or a bad URL.
     */
    private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();
    /**
     * True from the moment a URL starts loading until closeEvent or a URL syntax failure, so only
     * one event page is active.
     */
    private volatile boolean pushShown = false;
    private volatile boolean needToShow = false;
    /**
     * Starts at 1, so nothing can show until the first unlockPushes, which
     * FzController.setPushesAllowed(true) does on its first call: 1 becomes 0 and releases, and a
     * later lockPushes makes it 1 again.
     */
    private volatile int pushLock = 1;
    /**
     * Name of the page's JavaScript callback for the status code; callbackShowEvent clears it, so
     * each request is answered at most once.
     */
    private String callbackJS = null;
    
    public EventViewController(FzView view) {
        super(view);
    }
    
    ///////////////////////////////////////////////////////////////// java script interfaces /////////////////////////////////////////////////////////////////
    
    @android.webkit.JavascriptInterface
    public void closeEvent() {
		// Cleared on the calling thread before the UI work runs, so availability checks made in
		// the meantime no longer count this event as shown.
		pushShown = false;
        // JavaScript-interface methods are called off the UI thread, so the view changes are
        // posted to it.
        getFzView().runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSWebView webViewEvent = getWebView();
					// Blanking, hiding and pausing come before showFromQueue, so the next URL
					// loads into a reset view.
					webViewEvent.loadUrl("about:blank");
					webViewEvent.setVisibility(View.INVISIBLE);
					webViewEvent.requestLayout();
					pauseWebView(); 
					setHardwareLayerEnabled(false);
					getFzView().getObservable().onOfferHide();
					showFromQueue(); 
					logger.log(Level.FINE, "closeEvent");
				} catch (RuntimeException exception) {
					logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", exception);
				}
			}
		});
    }

    @android.webkit.JavascriptInterface
    public void showEvent() {
		// While locked, the page's request is only recorded; unlockPushes replays it once the
		// count reaches zero.
		if (this.pushLock > 0) {
			this.needToShow = true;
		} else {
			this.needToShow = false;
			logger.log(Level.FINE, "showEvent");
			getFzView().runOnUiThread(new Runnable() {
                public void run() {
                    getWebView().setVisibility(View.VISIBLE);
                    getWebView().requestLayout();
                    getFzView().requestLayout();
					getFzView().getObservable().onOfferShow();
				}
			});
		}
    }
    
	///////////////////////////////////////////////////////////////// internal methods /////////////////////////////////////////////////////////////////
	
    public void lockPushes() {
        this.pushLock++;
        assert(pushLock < 4);
    }

    public void unlockPushes() {
        this.pushLock--;
        assert(pushLock >= 0);
        // Clamps the count at zero even when assertions are disabled, so extra unlocks cannot
        // leave it negative.
        if (pushLock < 0)
        	pushLock = 0;
        
        if (this.pushLock == 0) {
            // A deferred show request from an already loaded page wins over starting the next
            // queued URL.
            if (needToShow) {
                this.showEvent();
			} else {
                this.showFromQueue();
        	}
    	}
		
    }
	
	/**
	 * The first matching check decides the code, so an event that is locked and also shown reports
	 * 122. On false the callback has already been sent; on true it has not.
	 */
	private boolean isEventAvailable() {
		if (pushLock > 0) {
            callbackShowEvent(EventStatusCodeErrorEventsNotAllowed);
        } else if (pushShown || needToShow) {
            callbackShowEvent(EventStatusCodeErrorEventShown);
        } else if (getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            callbackShowEvent(EventStatusCodeErrorFunzayShown);
        } else {
			if (NativeHelper.isNativeWindowActive()) {
				callbackShowEvent(EventStatusCodeErrorEventShown);
			} else {
				return true;
			}
        }
        return false;
	}
	
    void showEvent(String url, String callbackJs) {
        this.callbackJS = callbackJs;
	
		if (isEventAvailable()) {
            this.showEventImpl(url);
            callbackShowEvent(EventStatusCodeOk);
        }
    }

	void showNativeEvent(String script, String params, String callbackJs) {
		// An empty callback name counts as no callback.
		this.callbackJS = "".equals(callbackJs) ? null : callbackJs;
		if (isEventAvailable()) {
            // No Ok code is sent on this path, so the callback stays set until a later
            // callbackShowEvent.
            NativeHelper.runScriptResource(script, params);
        }
	}

    void showEventImpl(final String url) {
        // Repeats the availability gate because showFromQueue reaches here without
        // isEventAvailable; a URL that cannot show now is queued rather than dropped.
        if (!pushShown && pushLock == 0 && !(getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE)) {
            pushShown = true;
            getFzView().runOnUiThread(new Runnable() {
                public void run() {
                    JSWebView webViewEvent = getWebView();
                    resumeWebView();
                    try {
						webViewEvent.loadUrlWithAjax(new URI(url));
                    } catch (URISyntaxException exception) {
                        logger.log(Level.SEVERE, "Unexpected exception", exception);
                        // A malformed URL frees the slot and moves on to the next queued one.
                        pushShown = false;
                        showFromQueue();
                    }
                }
            });
        } else {
            this.pushQueue.offer(url);
        }
    }

	
	void callbackShowEvent(int result) {

        if (callbackJS != null) {
            // With callbackJS "onShown" and 121 this yields ";onShown(121);", and the leading
            // semicolon keeps it apart from any code before it.
            String jsCode = MessageFormat.format(";{0}({1});", callbackJS, result);
			getFzView().getControllerHidden().executeJs(jsCode);
			callbackJS = null;
        }
	}

    
    private void showFromQueue() {
        if (!pushQueue.isEmpty())
            showEventImpl(pushQueue.poll());
    }
    
    ///////////////////////////////////////////////////////////////// JSWebViewListener /////////////////////////////////////////////////////////////////
    
    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }
    
    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Exposes this controller to the loaded page under FzView.JAVASCRIPT_OBJECT_NAME, the
        // channel for its showEvent and closeEvent calls.
        getWebView().addJavascriptInterface(this, FzView.JAVASCRIPT_OBJECT_NAME);
        synchronizeCookieStorage(url);
    }
    
    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // A load error takes the same path as a normal close, including loading the next queued
        // URL.
        closeEvent();
    }

    @Override
    public boolean onBackPressed() {
    	// Back asks the page to run its own closeEvent, and returning true marks the key as
    	// handled.
    	executeJs(";closeEvent();");
        return true;
    }
   
    ///////////////////////////////////////////////////////////////// override /////////////////////////////////////////////////////////////////
    
    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewEvent();
    }
}
