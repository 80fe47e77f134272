/*
 * Controls the main web view that shows content pages. showFunzai resets the per-load flags,
 * builds the URI for a location and loads it. The page then reports "main_view_ready", and the
 * view is revealed unless loading was cancelled, after which the loading screen is hidden.
 * cancelLoading records a cancelled state and stops the load. Finish handling that finds the load
 * cancelled calls onCancel, which marks it CANCELLED_FZ_HIDDEN and calls closeFunzay. An error on
 * the current host calls retry for a 401 and shows an error page otherwise. retry reloads the
 * saved URI when the service reports logged in, and otherwise starts FzService and blanks the
 * view. The "fbconnect" command runs a Facebook authorization and answers into page script.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.facebook.FacebookTokenProvider;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

class MainFzViewController extends BaseFzViewController implements JSWebViewListener, PrivateEventsObserver {

    private final Logger logger = Logger.getLogger("MainFzViewController");

    public static final String FBCONNECT = "fbconnect";

    /**
     * cancelLoading sets CANCELLED_FZ_NOT_HIDDEN and onCancel sets CANCELLED_FZ_HIDDEN.
     * onPageFinished only reacts to the former, so it does not close twice, while
     * onPageFinishedImpl calls onCancel for any state other than NOT_CANCELLED.
     */
    enum CancelledState {
        NOT_CANCELLED,
        CANCELLED_FZ_NOT_HIDDEN,
        CANCELLED_FZ_HIDDEN;
    }

    private volatile CancelledState cancelled;

    private FacebookProvider facebook = new FacebookTokenProvider();

    /**
     * Set when an error page is shown; it stops onPageFinished from treating that load as
     * finished.
     */
    private volatile boolean errorOccured = false;

    /**
     * Makes the host-matching finish handling in onPageFinished run at most once per load;
     * showFunzai and retry reset it.
     */
    private volatile boolean pageLoadFinishProcessed;

    /**
     * URI of the current load. retry reuses it, and the finish and error callbacks match its host.
     */
    private volatile URI currentUri;

    public MainFzViewController(FzView fzView){
        super(fzView);
        fzView.getController().addObserver(this);
    }

    /**
     * Flags are reset before loading so that state from an earlier load does not apply. If
     * building or loading the URI throws, the loading screen is hidden and observers are told the
     * view was hidden.
     */
    public void showFunzai(Constants.Location location, String comeFrom) {
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
        pageLoadFinishProcessed = false;
        JSWebView webViewMain = getWebView();
        resumeWebView();
        try {
            URI uri = getMainViewUri(location, comeFrom);
            currentUri = uri;
            webViewMain.loadUrlWithAjax(uri);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error occured on showFunzai", e);
            getFzView().getControllerLoading().hide();
            getFzView().getObservable().onHide();
        }
    }

    /**
     * onPageFinished ignores about:blank, so blanking the view triggers no finish handling.
     */
    public void hideFunzai() {
        JSWebView webViewMain = getWebView();
        webViewMain.loadUrl("about:blank");
        webViewMain.setVisibility(View.INVISIBLE);
        webViewMain.requestLayout();
        getFzView().getControllerMain().pauseWebView();
    }

    /**
     * Clears the error and cancel state without starting a load.
     */
    public void waitingFunzai() {
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onJsMessage(String sender, String message) {
        // Only messages addressed to this class's name are handled.
        if (sender.equals(getClass().getName())) {
            if (message.equals("main_view_ready")) {
                onPageFinishedImpl();
            }
        }
    }

    void cancelLoading() {
        // The state is set right away on the calling thread, while stopLoading is posted to the UI
        // thread.
        cancelled = CancelledState.CANCELLED_FZ_NOT_HIDDEN;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().stopLoading();
            }
        });
    }

    /**
     * Runs on the UI thread and is skipped while the main web view has no URL, whether null or
     * empty.
     */
    @Override
    protected void executeJs(final String jsCode) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentUrl = getFzView().getWebViewMain().getUrl();
                if (currentUrl != null && !currentUrl.equals("")){
                    MainFzViewController.super.executeJs(jsCode);
                }
            }
        });
    }

    @Override
    protected void command(String method, JSONArray params) {
        // Intercepts "fbconnect" and passes every other method to the base command handling.
        if (method.equals(FBCONNECT)) {
            connectWithFacebook(params);
        } else {
            super.command(method, params);
        }
    }

    /**
     * Expects params as [callbackName, [permission, ...]]. For ["cb", ["email"]], success runs
     * ;cb("<token>"); and failure runs ;cb(null);. A malformed array is only logged, and no
     * callback is called.
     */
    private void connectWithFacebook(final JSONArray params) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String callback = params.getString(0);
                    JSONArray permissionsJson = params.getJSONArray(1);
                    ArrayList<String> allPermissions = new ArrayList<String>();
                    for (int i = 0; i < permissionsJson.length(); ++i) {
                        allPermissions.add(permissionsJson.getString(i));
                    }
                    // The context must be an Activity, or the cast throws.
                    facebook.authorize((Activity) getContext(), allPermissions, new FacebookCallback() {
                        @Override
                        public void onSuccess() {
                            String js = ";" + callback + "(\"" + facebook.getAccessToken() + "\");";
                            executeJs(js);
                        }
                        @Override
                        public void onError() {
                            String js = ";" + callback + "(null);";
                            executeJs(js);
                        }
                    });
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unexpected json error", e);
                }
            }
        });
    }

    /**
     * Passes activity results to the Facebook provider, using the view's context as the Activity.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebook.onActivityResult((Activity) getContext(), requestCode, resultCode, data);
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        if ("about:blank".equals(url)) {
            // blank page needs no handling
        } else if ("file:///android_asset/".equals(url)) {
            if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                onCancel();
            }
            getFzView().getControllerLoading().hide();
        } else {
            getWebView().addJavascriptInterface(this, FzView.JAVASCRIPT_OBJECT_NAME);
            synchronizeCookieStorage(url);

            try {
                URI uri = new URI(url);
                String path = uri.getPath();
                // Pages under the clans location are scaled so a 1024x768 layout fits. The larger
                // of the two ratios is used. With density 2, width 720 and height 1200 the ratios
                // are 1024/720*2 ≈ 2.84 and 768/1200*2 = 1.28, so the scale is 2.84.
                if (path != null && path.startsWith(Constants.Location.PAGE_CLANS.toString())) {
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    float density = metrics.density;
                    float scale = Math.max(
                        1024.0F / getWebviewWidth() * density,
                        768.0F / getWebviewHeight() * density);
                    getFzView().getControllerMain().scaleWebView(scale);
                }
            } catch (URISyntaxException e) {
                logger.log(Level.WARNING, "Can't parse main view url", e);
            }

            // Only the first finish on the current host, with no error shown, is counted. A cancel
            // that arrived meanwhile is completed here.
            if (!errorOccured && currentUri != null && url.contains(currentUri.getHost()) && !pageLoadFinishProcessed) {
                pageLoadFinishProcessed = true;
                if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                    onCancel();
                }
            }
        }
    }

    /**
     * Runs on "main_view_ready". It reveals and focuses the view when not cancelled and completes
     * the cancel otherwise, and it hides the loading screen in both cases.
     */
    private void onPageFinishedImpl() {
        if (cancelled == CancelledState.NOT_CANCELLED) {
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().setVisibility(View.VISIBLE);
                    getWebView().requestLayout();
                    getWebView().requestFocus(View.FOCUS_DOWN);
                }
            });
        } else {
            onCancel();
        }

        getFzView().getControllerLoading().hide();
    }

    private void onCancel() {
        cancelled = CancelledState.CANCELLED_FZ_HIDDEN;
        closeFunzay();
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // Errors from other hosts, and errors after a cancel, are ignored. Error code 2 selects
        // localized string 1, and any other code selects string 2.
        if (url.contains(currentUri.getHost())) {
            if (cancelled == CancelledState.NOT_CANCELLED) {
                if (errorCode == 401) {
                    retry();
                } else {
                    errorOccured  = true;
                    showErrorPage(LocalizedStrings.get((errorCode == 2) ? 1 : 2));
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // While the main view is visible, the back press goes to the page's HistoryBack() and is
        // consumed.
        if(getWebView().getVisibility() == View.VISIBLE){
            getWebView().executeJs("HistoryBack()");
            result = true;
        }
        return result;
    }

    @Override
    @JavascriptInterface
    public void retry(){
        FzServiceInterface fzService = getFzView().getFzService();
        boolean restart = true;
        if(fzService != null){
            try{
                if(fzService.isLoggedIn()){
                    logger.log(Level.FINE, "retry only reload");
                    getFzView().runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            errorOccured = false;
                            pageLoadFinishProcessed = false;
                            JSWebView webViewMain = getWebView();
                            resumeWebView();
                            webViewMain.loadUrlWithAjax(currentUri);
                            // Kept invisible until the page reports "main_view_ready" again.
                            webViewMain.setVisibility(View.INVISIBLE);
                        }
                    });
                    getFzView().getControllerLoading().showPrevious();
                    restart = false;
                }
            } catch (RemoteException e){}
        }
        if(restart){
            logger.log(Level.FINE, "retry with restart service");
            Context context = getFzView().getContext();
            Intent intent = new Intent(context, FzService.class);
            context.startService(intent);
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    getFzView().getControllerMain().hideFunzai();
                }
            });
            getFzView().getControllerLoading().showPrevious();
        }
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewMain();
    }
    
    /**
     * Replaces the provider used by connectWithFacebook and onActivityResult.
     */
    void setFacebookProvider(FacebookProvider provider) { 
        facebook = provider;
    }
}
