package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.common.Observable;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.PackageHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.TransparentWebView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The view that unites content from all views to be shown by Funzay.
 */
public final class FzView extends FrameLayout implements Observable<FzObserver> {
    /**
     * JavaScript name under which each controller is exposed to its web view. The notification
     * scripts built in FzBroadcastReceiver call FzClient.runApp, FzClient.openURL and
     * FzClient.hideNotificationById, so renaming this breaks them.
     */
    public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

    /**
     * These values equal the platform View.LAYER_TYPE_* values and are passed straight to
     * View.setLayerType.
     */
    public static final int LAYER_TYPE_NONE = 0;
    public static final int LAYER_TYPE_SOFTWARE = 1;
    public static final int LAYER_TYPE_HARDWARE = 2;
    private static FzBroadcastReceiver mFzBroadcastReceiver;
    /**
     * Instance of {@link FzController}, that handles all requests.
     */
    private FzController controller;
    /**
     * Instance of {@link FzServiceInterface}, that keeps all info.
     */
    private volatile FzServiceInterface fzService;
    /**
     * True while current instance is in use.
     */
    private volatile boolean alive = true;
		/**
     * {@link android.os.Handler} of UI-thread.
     */
		private Handler handler;

    /**
     * {@link android.webkit.WebView}, that refers to the invisible FZ-layer.
     */
    private JSWebView webViewEvent;
    /**
     * {@link ProgressBar}, that refers to the progressBar-bar on the {@link #webViewLoadingWrapper}.
     */
    private ProgressBar progressBar;
    /**
     * {@link android.widget.FrameLayout} that holds the {@link #webViewLoading} and {@link #progressBar} bar.
     */
    private FrameLayout webViewLoadingWrapper;
    /**
     * {@link android.webkit.WebView}, that refers to the loading splash.
     */
    private JSWebView webViewLoading;
    /**
     * {@link android.webkit.WebView}, that refers to the main layout.
     */
    private JSWebView webViewMain;
    /**
     * {@link android.webkit.WebView}, that refers to the invisible FZ-layer.
     */
    private JSWebView webViewHidden;
    /**
     * {@link android.webkit.WebView}, that refers to the notification layer.
     */
    private JSWebView webViewNotification;
    /**
     * Models the comportment of the {@link #webViewEvent}.
     */
    private EventViewController controllerEvent;
    /**
     * Models the comportment of the {@link #webViewMain}.
     */
    private MainFzViewController controllerMain;
    /**
     * Models the comportment of the {@link #webViewHidden}.
     */
    private HiddenFzViewController controllerHidden;
    /**
     * Models the comportment of the {@link #webViewNotification}.
     */
    private NotificationFzViewController controllerNotification;
    /**
     * Models the comportment of the {@link #webViewLoading}.
     */
    private LoadingFzViewController controllerLoading;
    /**
     * It provides communication between the FunZay Service and the FZ view.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // fzService must be assigned before the calls below, because each of them reads it.
            fzService = FzServiceInterface.Stub.asInterface(service);
            setCookiesToWebView();
            addSelfAsServiceListener();
            checkAndSendPushToken();
        }

        public void onServiceDisconnected(ComponentName name) {
            // With the field cleared, onPause, onResume and showFunzay take their service-less
            // paths.
            fzService = null;
        }
    };

    /**
     * Indicates whether the main and loading views have been wrapped for rotation.
     */
    private boolean isRotatable = false;

    /**
     * Location waiting to be shown once the service is ready.
     */
    private volatile Constants.Location locationToShow = null;
    /**
     * Paired with locationToShow and cleared together with it.
     */
    private volatile String comeFromToShow;
    /**
     * Lets showFunzay skip reloading the main view when the same location is requested again while
     * it is visible.
     */
    private volatile Constants.Location lastLocation;

    /**
     * Logging instance of the current class.
     */
    private final Logger logger = Logger.getLogger("FzView");
    /**
     * Measured height of the view.
     */
    private volatile int measuredHeight = 0;

    /**
     * Measured width of the view.
     */
    private volatile int measuredWidth = 0;
    /**
     * Instance of {@link FzObservableImpl} to handle callbacks.
     */
    private FzObservableImpl observable = new FzObservableImpl();
    /**
     * These callbacks arrive on a binder thread, so view work is posted to the UI thread.
     */
    private FzServiceListener.Stub serviceListener = new FzServiceListener.Stub() {
        @Override
        public void onError(int error_code) throws RemoteException {
            // Only reported while a location is pending and the loading splash is on screen. Error
            // code 2 selects string 1; every other code selects string 2.
            if ((locationToShow != null) && (webViewLoading.isShown()))
                controllerMain.showErrorPage(LocalizedStrings.get(error_code == 2 ? 1 : 2));
        }

        @Override
        public void onInit() throws RemoteException {
            // Cookies are pushed again once the service reports initialisation, so the main view
            // gets the session before the pending location is replayed.
            setCookiesToWebView();
            post(new Runnable() {
                @Override
                public void run() {
                    webViewEvent.addJavascriptInterface(controllerEvent, JAVASCRIPT_OBJECT_NAME);
                    webViewMain.addJavascriptInterface(controllerMain, JAVASCRIPT_OBJECT_NAME);
                    webViewHidden.addJavascriptInterface(controllerHidden, JAVASCRIPT_OBJECT_NAME);
                    webViewNotification.addJavascriptInterface(controllerNotification, JAVASCRIPT_OBJECT_NAME);
                    // The hidden view loads only after its JavaScript interface is attached.
                    controllerHidden.loadHiddenWebviewUrl();
                    // A pending location is replayed only while the user is still waiting, that
                    // is, while the main view or the loading splash is showing.
                    if ((locationToShow != null) && (webViewMain.getVisibility() == View.VISIBLE || controllerLoading.isShown())) {
                        // Reset so showFunzay cannot skip the replay when the pending location
                        // equals the last one shown.
                        lastLocation = null;
                        showFunzay(locationToShow, comeFromToShow);
                    }
                }
            });
        }

        @Override
        public void onPushTokenUpdated() throws RemoteException {
            checkAndSendPushToken();
        }
    };

    public FzView(Context context) {
        super(context);
        init();
    }

    public FzView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Adds new observer to the {@link #observable} to handle callbacks in {@link android.webkit.WebView}-layers.
     *
     * @param observer new observer to add.
     * @see #observable
     * @see #removeObserver(FzObserver)
     */
    @Override
    public void addObserver(FzObserver observer) {
        observable.addObserver(observer);
    }

    /**
     * Returns controller that handles requests to the current instance.
     *
     * @return controller that handles requests to the current instance.
     */
    public FzController getController() {
        return controller;
    }

    public FzObservableImpl getObservable() {
        return observable;
    }

    /**
     * Returns whether this instance is still in use.
     *
     * @return {@code false} once the view has been detached from its window.
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Handle result from activity, that was open from current instance.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        controllerMain.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Catches {@link KeyEvent#KEYCODE_BACK}-event, that must be performed like a usual press on the Back-button.
     *
     * @param keyCode code of the pressed keyboard-key
     * @param event   the key event object
     * @return {@code true} if key was handled
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down action of Back is offered to the controller. If the controller does not
        // consume it, default handling applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (getController().onBackPressed()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes this action into the service and the hidden view.
     */
    public void onPause() {
        try {
            if (fzService != null) {
                fzService.onPause();
            }
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "FzService onPause remote exception", e);
        }
        controllerHidden.onPause();
    }

    /**
     * Passes this action into the service and the hidden view.
     */
    public void onResume() {
        try {
            // The service is resumed only when it reports being paused, so repeated onResume calls
            // do not resume it twice.
            if (fzService != null && fzService.isPaused()) {
                fzService.onResume();
            }
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "FzService onResume remote exception", e);
        }
        controllerHidden.onResume();
    }

    /**
     * Removes observer from the {@link #observable}.
     *
     * @param observer observer to remove.
     * @see #observable
     * @see #addObserver(FzObserver)
     */
    @Override
    public void removeObserver(FzObserver observer) {
        observable.removeObserver(observer);
    }

    /**
     * Delegates new layer type to all allocated {@link android.webkit.WebView}-layers of that view.
     *
     * @param layerType layer type to set
     * @param paint     paint to set
     */
    @SuppressLint({"NewApi", "Override"})
		public void setLayerType(int layerType, Paint paint) {

        // View.setLayerType exists only from API 11. On older versions nothing is applied, not
        // even to this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setLayerType(layerType, paint);

            // The null checks cover calls made before init() has created the web views, for
            // example from the superclass constructor.
            if (webViewEvent != null) {
                webViewEvent.setLayerType(layerType, paint);
            }
            if (webViewLoading != null) {
                webViewLoading.setLayerType(layerType, paint);
            }
            if (webViewMain != null) {
                webViewMain.setLayerType(layerType, paint);
            }
            if (webViewHidden != null) {
                webViewHidden.setLayerType(layerType, paint);
            }

            if (webViewNotification != null) {
                webViewNotification.setLayerType(layerType, paint);
            }
        }
    }

    /**
     * Wraps the main and loading views so they can be rotated. The conversion cannot be undone.
     */
    public void setRotatable(boolean rotatable) {
        // The conversion is one-way. Passing false never unwraps the views.
        if (rotatable && !isRotatable) { // if rotatable became needed
            convertToRotatable();
        }
    }

    public void setShareable(boolean isShareable) {
        // Passing false clears the shared instance.
        NativeHelper.setFzViewInstance( isShareable ? this : null );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Only senders holding the C2DM SEND permission can deliver to this receiver. In edit
            // mode no receiver is created.
            getContext().registerReceiver(mFzBroadcastReceiver, mFzBroadcastReceiver.getFilter(), "com.google.android.c2dm.permission.SEND", null);
        }
    }

    /**
     * Destroys instance.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // Cleared first, so work still queued can see through isAlive() that the view is gone.
            alive = false;

            getContext().unbindService(connection);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is swallowed here.
            try {
                getContext().unregisterReceiver(mFzBroadcastReceiver);
            } catch (Exception ignored) {
            }

            controllerNotification.detachedFromWindow();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Lays out all children over the whole view and stores its measured size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child gets the full bounds of this view, whatever its layout params say. The size
        // is kept in volatile fields so it can be read off the UI thread.
        if (!isInEditMode()) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, 0, r - l, b - t);
            }

            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
        }
    }

    EventViewController getControllerEvent() {
        return controllerEvent;
    }

    HiddenFzViewController getControllerHidden() {
        return controllerHidden;
    }

    LoadingFzViewController getControllerLoading() {
        return controllerLoading;
    }

    MainFzViewController getControllerMain() {
        return controllerMain;
    }

    NotificationFzViewController getControllerNotification() {
        return controllerNotification;
    }

    /**
     * Returns instance of {@link FzServiceInterface}, that keeps all info.
     *
     * @return instance of FZ-service
     */
    FzServiceInterface getFzService() {
        return fzService;
    }

    /**
     * @return measured height of the view.
     */
    int getHeightMeasured() {
        return measuredHeight;
    }

    /**
     * Returns URI of host, used by this instance.
     *
     * @return URI of host, used by this instance
     */
    public URI getHost() {
        // Returns null when the service is not connected (the NullPointerException is caught) or
        // when the host is not a valid URI.
        URI uri = null;
        try {
            uri = new URI(fzService.getHost());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.getHost", e);
        }

        return uri;
    }

    JSWebView getWebViewEvent() {
        return webViewEvent;
    }

    JSWebView getWebViewHidden() {
        return webViewHidden;
    }

    JSWebView getWebViewLoading() {
        return webViewLoading;
    }

    JSWebView getWebViewMain() {
        return webViewMain;
    }

    JSWebView getWebViewNotification() {
        return webViewNotification;
    }

    View getLoadingWrapper() {
        return webViewLoadingWrapper;
    }

    ProgressBar getProgressLoading() {
        return progressBar;
    }

    /**
     * @return measured width of the view.
     */
    int getWidthMeasured() {
        return measuredWidth;
    }

    /**
     * Proxy-method of the {@code runOnUiThread} of Activity.
     *
     * @param runnable A Runnable that will be executed on the UI thread.
     */
    void runOnUiThread(Runnable runnable) {
			// The runnable is always queued, even on the UI thread, so it runs later rather than
			// inline.
			handler.post(runnable);
		}

    /**
     * Loads start Funzai to the {@link #webViewMain}.
     */
    void showFunzay() {
        showFunzay(null, null);
    }

    /**
     * Asks to show funzai based on location
     *
     * @param location - funzai location
     */
    void showFunzay(Constants.Location location) {
        showFunzay(location, null);
    }

    /**
     * A null location means PAGE_EMPTY. If the loading splash and the main view are both hidden,
     * the splash is shown and observers get onShow. When the service is logged in, the main view
     * loads only if it is hidden or the location changed. Otherwise the request is stored for
     * onInit to replay.
     */
    void showFunzay(Constants.Location location, String comeFrom) {
        final Constants.Location loc;
        if (location == null) {
            loc = Constants.Location.PAGE_EMPTY;
        } else {
            loc = location;
        }
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((!webViewLoading.isShown()) && webViewMain.getVisibility() != View.VISIBLE) {
                        observable.onShow();
                        controllerLoading.show(loc);
                    }

                    if (fzService != null && fzService.isLoggedIn()) {
                        if (webViewMain.getVisibility() != View.VISIBLE || loc != lastLocation) {
                            lastLocation = loc;
                            controllerMain.showFunzai(loc, comeFrom);
                            // The pending request is cleared so onInit does not show it a second
                            // time.
                            locationToShow = null;
                            comeFromToShow = null;
                        }
                    } else {
                        locationToShow = loc;
                        comeFromToShow = comeFrom;
                        controllerMain.waitingFunzai();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unexpected exception at FzView.showFunzai().loadUrl", e);
                }
            }
        });
    }

    private void addSelfAsServiceListener() {
        try {
            fzService.addListener(serviceListener);
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "RemoteException occured while addition of listener", e);
        }
    }

    private void checkAndSendPushToken() {
        // The stored token is forwarded once and then removed, so each stored value is sent a
        // single time. This runs on connect and on onPushTokenUpdated.
        String pushToken = IoHelper.getProperty(getContext(), "push_token", null);
        if (pushToken != null) {
            getController().updatePushToken(pushToken);
            IoHelper.removeProperty(getContext(), "push_token");
        }
    }

    /**
     * Converts fzView from simple to rotatable by wrapping
     * webViewMain and webViewLoading in {@link RotatedWrapper}.
     */
    private void convertToRotatable() {
        final JSWebView[] webViewsToChange = new JSWebView[]{getWebViewMain(), getWebViewLoading()};

        for (View webView : webViewsToChange) {
            if (webView != null && !(webView instanceof RotatedWrapper)) {
                // Focus, layout params and child index are captured before removal, because
                // removal loses all three.
                final boolean isFocused = webView.hasFocus(); // we want this WebView to have focus after conversion, if it had in past
                final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                final ViewGroup parent = (ViewGroup) webView.getParent();
                // Re-adding at the same index keeps the stacking order set in init(). Children
                // added later draw on top.
                final int index = parent.indexOfChild(webView);
                parent.removeView(webView);
                final RotatedWrapper wrapper = new RotatedWrapper(getContext(), (JSWebView) webView);
                wrapper.setLayoutParams(layoutParams);
                // The wrapper is re-added on a later UI pass. The webViewMain and webViewLoading
                // fields keep pointing at the inner web views.
                post(new Runnable() {
                    @Override
                    public void run() {
                        parent.addView(wrapper, index);

                        if (isFocused) {
                            wrapper.requestFocus();
                        }
                    }
                });
            }
        }

        // Rotated content is drawn with a software layer on every web view.
        setLayerType(FzView.LAYER_TYPE_SOFTWARE, null);
        isRotatable = true;
    }

    /**
     * Initializes view as background-layer for Funzay service.
     */
    private void init() {
        controller = new FzController(this);

        FrameLayout holder = new FrameLayout(getContext());
        // Stacking order, bottom to top: hidden, event, main, loading wrapper, notification.
        addView(holder, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				handler = new Handler(Looper.getMainLooper());

        webViewHidden = new JSWebView(getContext());
        webViewHidden.setVisibility(View.INVISIBLE);
        holder.addView(webViewHidden, flp);

        webViewEvent = new JSWebView(getContext());
        webViewEvent.setVisibility(View.INVISIBLE);
        holder.addView(webViewEvent, flp);

        webViewMain = new JSWebView(getContext());
        webViewMain.setVisibility(View.INVISIBLE);
        holder.addView(webViewMain, flp);

        webViewLoadingWrapper = new FrameLayout(getContext());
        webViewLoadingWrapper.setVisibility(View.INVISIBLE);
        holder.addView(webViewLoadingWrapper, flp);

        // This view's visibility stays at the default. Showing and hiding the splash is done
        // through its wrapper.
        webViewLoading = new JSWebView(getContext());
        webViewLoadingWrapper.addView(webViewLoading, flp);

        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams flpProgress = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flpProgress.gravity = Gravity.CENTER;
        webViewLoadingWrapper.addView(progressBar, flpProgress);

        webViewNotification = new TransparentWebView(getContext());
        webViewNotification.setVisibility(View.INVISIBLE);
        holder.addView(webViewNotification, flp);

        isRotatable = false;

        // In edit mode no controllers, service binding or receiver are created. Only the view tree
        // exists for the preview.
        if (!isInEditMode()) {
            controllerEvent = new EventViewController(this);
            controllerMain = new MainFzViewController(this);
            controllerHidden = new HiddenFzViewController(this);
            controllerNotification = new NotificationFzViewController(this);
            controllerLoading = new LoadingFzViewController(this);

            webViewEvent.setListener(controllerEvent);
            webViewMain.setListener(controllerMain);
            webViewHidden.setListener(controllerHidden);

            webViewNotification.setListener(controllerNotification);

            // Binding is asynchronous, so fzService stays null until onServiceConnected runs.
            getContext().bindService(new Intent(getContext(), FzService.class), connection, Context.BIND_AUTO_CREATE);

            mFzBroadcastReceiver = new FzBroadcastReceiver();

            setLayerType(FzView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Loads cookie-session into {@link #webViewMain}.
     */
    private void setCookiesToWebView() {
        runOnUiThread(new Runnable() {
            // The service is queried inside the UI runnable. Each cookie is set for the service
            // host, and only while the service is logged in.
            public void run() {
                try {
                    if (fzService.isLoggedIn()) {
                        List<String> cookies = fzService.getCookies();
                        String host = fzService.getHost();
                        for (String cookie : cookies) {
                            webViewMain.setCookie(host, cookie);
                        }
                    }
                } catch (RemoteException e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                }

            }
        });
    }

    private class FzBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "FzBroadcastReceiver";
        private static final int PIC_SIZE = 20;

        public final void onReceive(Context context, Intent intent) {
            String alert = "";
            StringBuilder alertId = new StringBuilder();

            Log.v(TAG, "onReceive: " + intent.getAction());

            // Only C2DM RECEIVE intents are handled. Content is built only when the sender is
            // "funzay". Otherwise the alert stays empty and nothing is shown.
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                if ((intent.hasExtra("message_type") || (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra
                        ("sender")))) && (intent.hasExtra("fzmessage") || intent.hasExtra("alert"))) {
                    if (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender"))) {
                        if (intent.hasExtra("fzmessage")) {
                            alert = intent.getStringExtra("fzmessage");
                        } else if (intent.hasExtra("alert")) {
                            alert = intent.getStringExtra("alert");
                        }

                        // The message text plus the title forms the id. Its hashCode lets the
                        // click handler hide this exact notification. A missing title is appended
                        // as "null", so an untitled "Hi" hashes "Hinull".
                        alertId.append(alert);

                        if (intent.hasExtra("title")) {
                            String title = intent.getStringExtra("title");
                            alert = "<span style=\"color:red\">" + title + "</span>" + " " + alert;
                        }

                        alertId.append(intent.getStringExtra("title"));
                        // An installed package takes precedence over a url. Both values are
                        // escaped before being placed inside the script's double-quoted strings.
                        if (intent.hasExtra("package_name") && PackageHelper.isAppInstall(getContext(), intent.getStringExtra("package_name"))) {
                            alert = alert + "<script>document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {FzClient.runApp(\"" + escapeJsString(intent.getStringExtra("package_name")) + "\");FzClient.hideNotificationById(" + alertId.toString().hashCode() + ");});</script>";
                        } else if (intent.hasExtra("url")) {
                            alert = alert + "<script>document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {FzClient.openURL(\"" + escapeJsString(intent.getStringExtra("url")) + "\");FzClient.hideNotificationById(" + alertId.toString().hashCode() + ");});</script>";
                        }

                        if (intent.hasExtra("img_uri")) {
                            String iconEncoded = encodeIcon(intent.getStringExtra("img_uri"), context);
                            if (!TextUtils.isEmpty(iconEncoded)) {
                                // The icon is prepended, so it sits before the title and text.
                                String styleAlert = "<span style=\"background:url(data:image/png;base64," + iconEncoded + ") no-repeat 0 center;position:relative;top:-3px;display:inline-block;margin:0 3px -10px 7px;width:20px;height:24px;background-size:20px auto;\"></span>";
                                alert = styleAlert + alert;
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(alert)) {
                        // escape for the single-quoted JS string literal
                        String escaped = FzController.escapeJsString(alert);
                        // The leading semicolon ends any statement that might precede the injected
                        // call.
                        getControllerHidden().executeJs(";Notification.notifyCustom('" + escaped + "');");
                    }
                }
            }
        }

        /**
         * Encodes a value for a double-quoted JS string literal inside an HTML script block.
         */
        private String escapeJsString(String value) {
            // Null becomes an empty string, so the surrounding literal stays well-formed.
            if (value == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
                        || c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        public IntentFilter getFilter() {
            String pkg = getContext().getPackageName();
            IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
            // Category set to the package name, so only broadcasts aimed at this app match.
            // Priority 10 orders this receiver among others for ordered broadcasts.
            filter.setPriority(10);
            filter.addCategory(pkg);
            return filter;
        }

        private String encodeIcon(String img_uri, Context context) {
            String result = "";
            Uri uri = Uri.parse(img_uri);
            if("res".equalsIgnoreCase(uri.getScheme()))
                try {
                    List<String> pathSegments = uri.getPathSegments();
                    String name = pathSegments.get(1);
                    String type = pathSegments.get(0);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the dimensions and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, type, context.getPackageName()), options);
                    int scale = 1;
                    // Scale doubles while both dimensions, divided by it, stay above PIC_SIZE. For
                    // a 100x80 image: scale 4 gives 25x20, where the loop stops. inSampleSize is
                    // then 2, so the image decodes at about 50x40.
                    while (options.outWidth / scale > PIC_SIZE && (options.outHeight / scale) > PIC_SIZE) {
                        scale *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    // BitmapFactory treats a sample size of 1 or less (0 here when scale stays 1)
                    // as no subsampling.
                    options.inSampleSize = scale/2;
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, type, context.getPackageName()), options);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 87, baos);
                    byte[] byteArray = baos.toByteArray();
                    result = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    // Base64.DEFAULT inserts line breaks, which must not appear inside the CSS
                    // data URL.
                    result = result.replace("\n","");
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            return result;
        }
    }
}
