/*
 * Runs a background web view that loads the "/scripts" page of the host and exchanges JavaScript
 * with it. Scripts passed to executeJsSafely wait in a queue until the page sends "fzclient_ready"
 * through onJsMessage. On that message the start hook runs, the queue is flushed in order, and
 * from then on resume and pause hooks are forwarded. A load error schedules a reload from a
 * background thread, and each failure makes the delay 1.5 times longer, up to 60 seconds. The
 * readiness flag and the queue are shared across threads and guarded by the queue's lock.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends BaseFzViewController implements JSWebViewListener, PrivateEventsObserver {

    private final Logger logger = Logger.getLogger("HiddenFzViewController");

    public static final String HIDDEN_VW_START_JS = "onSDKStart();";
    public static final String HIDDEN_VW_RESUME_JS = "onSDKResume();";
    public static final String HIDDEN_VW_PAUSE_JS = "onSDKPause();";
    public static final String HIDDEN_VW_MVW_READY_JS = "onJSWebViewReady();";

    private volatile boolean hiddenWebViewLoaded;
    /**
     * Starts at 5000 ms, is raised after each load error and, being private and assigned only in
     * onErrorOccured, is never lowered again.
     */
    private volatile long loadTimeout = MIN_LOAD_TIMEOUT_MS;

    private static final float LOAD_TIMEOUT_STEP = 1.5f;
    private static final long MIN_LOAD_TIMEOUT_MS = 5000L;
    private static final long MAX_LOAD_TIMEOUT_MS = 60000L;
    /**
     * Holds scripts that arrive before the page reports ready. Callers lock it explicitly so that
     * the flag check and the add happen together.
     */
    private List<String> jsToExecute = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Registers with the FzView's controller as an observer, which is how this controller receives
     * the messages handled in onJsMessage.
     */
    public HiddenFzViewController(FzView fzView) {
        super(fzView);
        fzView.getController().addObserver(this);
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Registers this controller as the page's JavaScript bridge again after every finished
        // load.
        getWebView().addJavascriptInterface(this, FzView.JAVASCRIPT_OBJECT_NAME);
        synchronizeCookieStorage(url);
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // The sleep runs on a new thread so the UI thread is not blocked. The reload is posted
        // back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                SystemHelper.sleep(loadTimeout);
                // The sleep uses the old value before it grows, so successive waits are 5000,
                // 7500, 11250, 16875, 25312, 37968 and 56952 ms. The next step gives 85428, which
                // is capped to 60000.
                loadTimeout *= LOAD_TIMEOUT_STEP;
                if (loadTimeout > MAX_LOAD_TIMEOUT_MS) {
                    loadTimeout = MAX_LOAD_TIMEOUT_MS;
                }

                // No reload is attempted once the FzView is no longer alive.
                if (getFzView().isAlive()) {
                    getFzView().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadHiddenWebviewUrl();
                        }
                    });
                }

            }
        }.start();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Before the page is ready, resume and pause hooks are dropped rather than queued.
     */
    public void onResume() {
        if (hiddenWebViewLoaded) {
            getFzView().getWebViewHidden().executeJs(HIDDEN_VW_RESUME_JS);
        }
    }

    public void onPause() {
        if (hiddenWebViewLoaded) {
            getFzView().getWebViewHidden().executeJs(HIDDEN_VW_PAUSE_JS);
        }
    }

    public void loadHiddenWebviewUrl() {
        URI uri = getHiddenWebViewUri();
        getFzView().getWebViewHidden().loadUrl(uri.toString());
    }

    /**
     * Queues the script before readiness and runs it on the hidden web view after. Holding the
     * lock stops a script from slipping into the queue after onJsMessage has flushed it.
     */
    public void executeJsSafely(String js){
        synchronized (jsToExecute) {
            if (!hiddenWebViewLoaded){
                jsToExecute.add(js);
            } else {
                getWebView().executeJs(js);
            }
        }
    }

    @Override
    public void onJsMessage(String sender, String message) {
        // Only messages addressed to this class's name are handled.
        if (sender.equals(getClass().getName())) {
            if (message.equals("fzclient_ready")) {
                executeJs(HIDDEN_VW_START_JS);
                synchronized (jsToExecute) {
                    // The flag is set under the same lock as the flush. Concurrent executeJsSafely
                    // calls therefore wait and then run directly, and none is left in the queue.
                    hiddenWebViewLoaded = true;
                    for (String js : jsToExecute){
                        executeJs(js);
                    }
                    jsToExecute.clear();
                }
            } else if (message.equals("rpc_token_update_error")) {
                PushRegistrar.setRegisteredOnServer(getContext(), false);
            } else if (message.equals("rpc_token_update_sucess")) {
                PushRegistrar.setRegisteredOnServer(getContext(), true);
            }
        }
    }
    
    /**
     * Resolves the absolute path "/scripts" against the FzView host, which replaces any path the
     * host carries. On any exception it logs and returns null.
     */
    private URI getHiddenWebViewUri() {
        URI uri = null;
        try {
            uri = getFzView().getHost().resolve("/scripts");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
        }
        return uri;
    }

    /**
     * Points inherited helpers that call getWebView at the hidden web view.
     */
    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewHidden();
    }
}
