/*
 * Exposes Java methods to page scripts running in the app's webviews. Pages call the annotated
 * methods directly, or send a JSON envelope to command(String), which splits it into a method name
 * and a params array and dispatches by exact string match. Results go back to the page as a
 * JavaScript call of the form ";callback(value);" run by executeJs on the UI thread in this
 * controller's own webview. Most work is handed to sibling controllers (main, hidden, loading,
 * event, notification) and to the observable, all reached through getFzView(). Values persist
 * through IoHelper properties, and helpers build the main page URI, copy webview cookies into the
 * native HTTP cookie store and scale the webview.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This controller will provide base js2java interface methods
 */
@SuppressWarnings("unused")
abstract class BaseFzViewController extends FzViewController {

    /**
     * Names matched in command(String, JSONArray); each selects a private helper that reads its
     * own positional arguments, usually ending with the name of a page callback.
     */
    public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
    public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
    public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";
    public static final String COMMAND_LOAD_EVENT = "loadEvent";
    public static final String COMMAND_CAN_RUN_NATIVE_SCRIPT = "canRunNativeScript";
    public static final String COMMAND_RUN_NATIVE_SCRIPT = "runNativeScript";
    public static final String COMMAND_GET_GL_RENDER_VERSION = "getRendererVersion";
    public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
    public static final String COMMAND_GET_PLAYER_INFO = "getPlayerInfo";
    public static final String COMMAND_SHOW_NOTIFICATION_DATA = "showNotificationData";
    public static final String COMMAND_GET_OPERATOR_NAME = "getMobileOperator";
    public static final String COMMAND_RECEIVE_NEWS_UPDATE = "onNewsCountChange";
    public static final String COMMAND_IS_NOTIFICATIONS_ALLOWED = "isNotificationsAllowed";
    public static final String COMMAND_IS_PUSHES_ALLOWED = "isPushesAllowed";
    public static final String COMMAND_SHARE_DATA = "shareData";
    public static final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
    /**
     * Keys of the JSON envelope, for example {"method":"getPlayerInfo","params":["onInfo"]}; both
     * keys must be present or parsing fails.
     */
    public static final String COMMAND_PARAMS = "params";
    public static final String COMMAND_METHOD_NAME = "method";
    private final Logger logger = Logger.getLogger("BaseFzViewController");

    public BaseFzViewController(FzView view) {
        super(view);
    }

    /*
     * JS2Java commands
     */

    @JavascriptInterface
    public void changeDevelopmentServer(final String urlStr) {
        // Runs on the UI thread because it hides views, dispatches a key event and starts the
        // service.
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Settings baseSettings;

                // Any load failure, whether a missing file or another exception, is logged and the
                // method returns with nothing changed.
                try {
                    baseSettings = IoHelper.loadObject(getContext(), FzService.SERVICE_SETTINGS);
                } catch (FileNotFoundException e) {
                    logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
                    return;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
                    return;
                }

                if (baseSettings == null) {
                    logger.log(Level.SEVERE, "Couldn't find local copy of service settings");
                } else if (baseSettings.getGameValuesProvider().isDebugMode()) {
                    // Only a debug build lets a page hand its keys to another server.
                    Settings settings = new Settings(
                            baseSettings.getGameValuesProvider().getConsumerKey(),
                            baseSettings.getGameValuesProvider().getConsumerSecret(),
                            urlStr,
                            baseSettings.getGameValuesProvider().getGameVersion(),
                            baseSettings.getGameValuesProvider().getPlayerLevel(),
                            baseSettings.getGameValuesProvider().isGcmEnabled());

                    // Order matters: the main view is hidden and a back key press is simulated
                    // before the service is restarted with the new Settings, built from the saved
                    // values with urlStr as its third argument.
                    closeFunzay();
                    getFzView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    // The service reads the new settings from the "KEY_SETTINGS" extra.
                    Intent serviceIntent = new Intent(getContext(), FzService.class);
                    serviceIntent.putExtra("KEY_SETTINGS", settings);
                    getContext().startService(serviceIntent);
                }
            }
        });

    }

    @JavascriptInterface
    public void closeFunzay() {
        // Posted to the UI thread since it changes view visibility; the JS bridge calls this from
        // a background thread.
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Acts only while the main webview is visible, so repeated calls hide once and
                    // report onHide to the observable once.
                    if (getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
                        getFzView().getControllerMain().hideFunzai();
                        logger.log(Level.FINE, "closeFunzay");
                        getFzView().getObservable().onHide();
                    }
                } catch (RuntimeException e) {//Pokemon Exception handling :)
                    logger.log(Level.SEVERE, "Some error at BaseFzViewController.closeFunzay", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void command(String json) {
        try {
            // getString and getJSONArray throw when a key is missing, so an envelope without a
            // "params" array is logged and dropped even for commands that take no arguments.
            JSONObject parsedJson = new JSONObject(json);
            String method = parsedJson.getString(COMMAND_METHOD_NAME);
            JSONArray params = parsedJson.getJSONArray(COMMAND_PARAMS);
            if (method != null) {
                command(method, params);
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Invalid command: " + json, e);
        }

    }

    @JavascriptInterface
    public void getUserData(String userData) {
        // Passes the page's user data string unchanged to the observable.
        logger.log(Level.FINE, "Base user data: " + userData);
        getFzView().getObservable().onUserData(userData);
    }

    @JavascriptInterface
    public int getWebviewHeight() {
        // Measured sizes from the view; scaleWebView also uses both to size and center the
        // enlarged layout.
        return getFzView().getHeightMeasured();
    }

    @JavascriptInterface
    public int getWebviewWidth() {
        return getFzView().getWidthMeasured();
    }

    @JavascriptInterface
    public void hideNotificationById(int id) {
        // Cancels a notification this app posted under the given id; an unknown id has no effect.
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    @JavascriptInterface
    public void onEventsCountChange(int eventsCount) {
        logger.log(Level.FINE, "Events count changed: " + eventsCount);
        // The count is saved as a string under "events_number" before observers are told, so the
        // stored value is already updated when they react.
        IoHelper.setProperty(getContext(), "events_number", Integer.toString(eventsCount));
        getFzView().getObservable().onEventsCountChange(eventsCount);
    }

    @JavascriptInterface
    public void onJsMessage(String message) {
        logger.log(Level.FINE, "JsMessage: " + message);
        // Forwards to the view's controller with this class's name as the sender.
        getFzView().getController().onJsMessage(getClass().getName(), message);
    }

    @JavascriptInterface
    public void onLoadingClose() {
        getFzView().getControllerLoading().onLoadingClose();
    }

    @JavascriptInterface
    public void openURL(String url) {
        logger.log(Level.FINE, "openURL");
        try {
            // Opens the URL with ACTION_VIEW; if no app can handle it, startActivity throws a
            // RuntimeException, which the catch below logs.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getContext().startActivity(intent);
        } catch (RuntimeException e) {//Pokemon Exception handling :)
            logger.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", e);
        }
    }

    @JavascriptInterface
    public void persistentStorageSet(String key, String value) {
        // Plain property store; the value is read back through the persistentStorageGet command
        // without the secure flag.
        logger.log(Level.WARNING, "persistentStorageSet " + key);
        IoHelper.setProperty(getFzView().getContext(), key, value);
    }

    @JavascriptInterface
    public void persistentStorageSecureSet(String key, String value) {
        // Secure store; read back through persistentStorageGet with "true" as its second argument.
        logger.log(Level.WARNING, "persistentStorageSecureSet " + key);
        IoHelper.setSecureProperty(getFzView().getContext(), key, value);
    }

    @JavascriptInterface
    public void queueNotification(String path) {
        // Hands the path to the notification controller as given, whereas showNotification below
        // resolves it against the service host first.
        getFzView().getControllerNotification().showNotification(path);
        logger.log(Level.WARNING, "queueNotification");
    }

    @JavascriptInterface
    public void nextNotification() {
        getFzView().getControllerNotification().showNextNotification();
    }

    @JavascriptInterface
    public void retry() {
        getFzView().getControllerMain().retry();
    }

    /**
     * Matches a lowercase alphanumeric segment, a dot, any number of further segments and a final
     * segment of any case, such as "com.example.Game"; canOpenUrl uses find(), so a dotted match
     * anywhere in the name is enough, while "abc" with no dot fails.
     */
    private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
    private static final Pattern pathPattern = Pattern.compile(JAVA_PATH_PATTERN_STR);

    @JavascriptInterface
    public void runApp(String javapath) {
        try {
            logger.log(Level.FINE, "runAp " + javapath);
            Context context = getContext();
            PackageManager manager = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity; nothing is started in that case.
            Intent i = manager.getLaunchIntentForPackage(javapath);
            if (context != null && i != null) {
                context.startActivity(i);
            }
        } catch (RuntimeException e) {//Pokemon Exception handling :)
            logger.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", e);
        }

    }

    @JavascriptInterface
    public void setResource(String currency, int amount) {
        logger.log(Level.FINE, "setResourceString" + currency + amount);
        // Reports a currency reward to the observable; nothing is stored here.
        getFzView().getObservable().onUserReward(currency, amount);
    }

    /**
     * Sets a hardware or software layer on the view, posted to the view's thread.
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void setHardwareLayerEnabled(final boolean isEnabled) {
        getFzView().post(new Runnable() {
            @Override
            public void run() {
                // true selects a hardware layer and false a software layer; no paint is passed.
                getFzView().setLayerType(isEnabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
            }
        });
    }

    @JavascriptInterface
    public void showErrorPage(String message) {

        // Placeholders are replaced in order, so if the message itself contains "RETRY" or
        // "BACK_TO_GAME", that text is also replaced by the localized strings.
        final String messRetry = LocalizedStrings.get(3);
        final String messBack = LocalizedStrings.get(4);
        final String data = Templates.getErrorPage()
                .replace("ERROR_MESSAGE", message)
                .replace("RETRY", messRetry)
                .replace("BACK_TO_GAME", messBack);

        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSWebView mv = getFzView().getWebViewMain();
                // A hidden main webview is shown and resumed before loading, so the error page is
                // visible even when called while the view is closed.
                if (mv.getVisibility() != View.VISIBLE) {
                    mv.setVisibility(View.VISIBLE);
                    getFzView().getControllerMain().resumeWebView();
                }
                // After loading, the main controller is added again under
                // FzView.JAVASCRIPT_OBJECT_NAME so scripts on the error page can call its methods.
                mv.loadDataWithRoot(data);
                mv.addJavascriptInterface(getFzView().getControllerMain(), FzView.JAVASCRIPT_OBJECT_NAME);
            }
        });

    }

    @JavascriptInterface
    public void showFunzay() {
        // Same defaults as the "showFunzay" command with no params: empty location and no
        // comefrom.
        showFunzay("", null);
    }

    @JavascriptInterface
    public void showFunzay(String location) {
        showFunzay(location, null);
    }

    @JavascriptInterface
    public void showFunzay(String location, String comefrom) {
        // Wraps the string in a Constants.Location and lets the view open it.
        Constants.Location loc = new Constants.Location(location);
        getFzView().showFunzay(loc, comefrom);
    }

    @JavascriptInterface
    public void showNotification(String path) {
        try {
            URI host = new URI(getFzView().getFzService().getHost());
            host = host.resolve(path);
            getFzView().getControllerNotification().addNotificationToQueue(host);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification", e);
        }
    }

    @JavascriptInterface
    public void showWelcome() {
        // Queues the notification at NotificationFzViewController.WELCOME_PATH through the same
        // host resolution.
        showNotification(NotificationFzViewController.WELCOME_PATH);
    }

    /*
     * Common methods
     */
    protected void command(String method, JSONArray params) {
        // Matching is exact and case sensitive. The first group passes the whole params array to
        // private helpers; the later group unpacks positional arguments and calls the public
        // methods, silently skipping the call when too few arguments are given. Any other name
        // goes to the observable with params as JSON text.
        logger.log(Level.FINE, "command: calling method " + method);

        if (method.equals(COMMAND_PERSISTENT_STORAGE_GET)) {
            persistentStorageGet(params);
        } else if (method.equals(COMMAND_SUPPORT_EXTRA_GET)) {
            supportExtraGet(params);
        } else if (method.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV)) {
            executeJsInHiddedWebview(params);
        } else if (method.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV)) {
            executeJSInMainWebView(params);
        } else if (method.equals(COMMAND_CAN_OPEN_URL)) {
            canOpenUrl(params);
        } else if (method.equals(COMMAND_LOAD_EVENT)) {
            loadEvent(params);
        } else if (method.equals(COMMAND_CAN_RUN_NATIVE_SCRIPT)) {
            canRunNativeScript(params);
        } else if (method.equals(COMMAND_GET_GL_RENDER_VERSION)) {
            getGlRendererVersion(params);
        } else if (method.equals(COMMAND_RUN_NATIVE_SCRIPT)) {
            runNativeScript(params);
        } else if (method.equals(COMMAND_GET_PLAYER_INFO)) {
            getPlayerInfo(params);
        } else if (method.equals(COMMAND_SHOW_NOTIFICATION_DATA)) {
            showNotificationData(params);
        } else if (method.equals(COMMAND_IS_PUSHES_ALLOWED)) {
            isPushesAllowed(params);
        } else if (method.equals(COMMAND_IS_NOTIFICATIONS_ALLOWED)) {
            isNotificationsAllowed(params);
        } else if (method.equals(COMMAND_SHARE_DATA)) {
            shareData(params);
        } else if (method.equals(COMMAND_GET_OPERATOR_NAME)) {
            getOperatorName(params);
        } else if (method.equals(COMMAND_RECEIVE_NEWS_UPDATE)) {
            updateUnreadedNews(params);
        } else if (method.equals("closeFunzay")) {
            closeFunzay();
        } else if (method.equals("getUserData")) {
            String userData;
            // optString returns "" for a missing index, but the length check keeps an empty array
            // from calling getUserData at all.
            if (params.length() > 0) {
                userData = params.optString(0);
                getUserData(userData);
            }
        } else if (method.equals("onEventsCountChange")) {
            int eventsCount;
            if (params.length() > 0) {
                eventsCount = params.optInt(0);
                onEventsCountChange(eventsCount);
            }
        } else if (method.equals("onJsMessage")) {
            String message;
            if (params.length() > 0) {
                message = params.optString(0);
                onJsMessage(message);
            }
        } else if (method.equals("onLoadingClose")) {
            onLoadingClose();
        } else if (method.equals("openURL")) {
            String url;
            if (params.length() > 0) {
                url = params.optString(0);
                openURL(url);
            }
        } else if (method.equals("persistentStorageSet")) {
            String key;
            String value;
            // Both key and value are required; a one-element array stores nothing.
            if (params.length() > 1) {
                key = params.optString(0);
                value = params.optString(1);
                persistentStorageSet(key, value);
            }
        } else if (method.equals("queueNotification")) {
            String path;
            if (params.length() > 0) {

                path = params.optString(0);
                queueNotification(path);
            }
        } else if (method.equals("retry")) {
            retry();
        } else if (method.equals("runApp")) {
            String javapath;
            if (params.length() > 0) {
                javapath = params.optString(0);
                runApp(javapath);
            }
        } else if (method.equals("showErrorPage")) {
            String errorMessage;
            if (params.length() > 0) {
                errorMessage = params.optString(0);
                showErrorPage(errorMessage);
            }
        } else if (method.equals("showFunzay")) {
            // Each argument is filled only if present, so [] opens the default location and ["x"]
            // opens "x" with no comefrom.
            String location = "";
            String comefrom = null;
            if (params.length() > 0) {
                location = params.optString(0);
            }
            if (params.length() > 1) {
                comefrom = params.optString(1);
            }
            showFunzay(location, comefrom);
        } else if (method.equals("showNotification")) {
            String pathString;
            if (params.length() > 0) {
                pathString = params.optString(0);
                showNotification(pathString);
            }
        } else if (method.equals("showWelcome")) {
            showWelcome();
        } else {
            // Unknown methods are reported rather than failing, so host code can handle extra
            // commands.
            getFzView().getObservable().didReceiveUnknownJSMessage(method, params.toString());
        }
    }

    /*
     * Exec js code in this controller's webview on the UI thread
     */
    protected void executeJs(final String js) {
        // JavascriptInterface methods run on a WebView background thread, so the script is posted
        // to the UI thread before touching the webview.
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().executeJs(js);
            }
        });
    }

    /**
     * Runs the first parameter as script in the given controller's webview rather than this one; a
     * missing first element is logged and nothing runs.
     */
    protected void executeJsInWebView(JSONArray params, BaseFzViewController controller) {
        try {
            String js = params.getString(0);
            controller.executeJs(js);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception", e);
        }
    }

    /**
     * All Android services, preferences and activity starts here use the view's context.
     */
    protected Context getContext() {
        return getFzView().getContext();
    }

    /**
     * Copies the webview's native cookies for the given url into the PersistantCookieStore
     * used by the native http implementation.
     */
    protected void synchronizeCookieStorage(String urlText) {
        try {
            URI url = new URI(urlText);

            if ((url.getScheme().equalsIgnoreCase("file")) || (url.getScheme().equalsIgnoreCase("about"))) {
                return; //No cookies to sync for file or about pages
            }
            // Cookies are looked up by scheme, host and port only, so path-scoped lookups are not
            // made.
            String baseUrl = new URL(url.getScheme(), url.getHost(), url.getPort(), "").toString();
            CookieStore store = HttpManager.getInstance().getCookieStore();

            // Copying happens only when the shared HTTP store is a PersistantCookieStore; other
            // store types are left untouched.
            if (store != null && store instanceof PersistantCookieStore && baseUrl.length() > 0) {
                CookieManager cm = CookieManager.getInstance();
                if (cm != null) {
                    String cookiesStr = cm.getCookie(baseUrl);
                    if (!TextUtils.isEmpty(cookiesStr)) {
                        Pattern cookieSeparator = Pattern.compile(";");
                        // "a=1; b=2" splits into "a=1" and " b=2"; the leading space is kept and
                        // passed to addCookies as is.
                        String[] cookie = cookieSeparator.split(cookiesStr);
                        ((PersistantCookieStore) store).addCookies(cookie, baseUrl);
                    }
                }
            }
        } catch (URISyntaxException e) {
            logger.log(Level.WARNING, "Can't parse given url " + urlText + ", when page loaded", e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't sync cookie storage, when page loaded", e);
        } catch (Error e) {
            // Errors are caught as well as exceptions, so a cookie sync failure is only logged and
            // never stops the page load path that calls this.
            logger.log(Level.WARNING, "Can't sync cookie storage, when page loaded", e);
        }
    }

    /*
     * Hidden methods block
     */
    private void getPlayerInfo(JSONArray params) {
        // The first param names the callback; the player info's toString() is inserted as its
        // argument, or the literal null, giving for example ";onInfo(null);".
        if (params.length() > 0) {
            String callbackJS = params.optString(0);
            PlayerInfo playerInfo = getFzView().getObservable().getPlayerInfo();
            String jsCode = MessageFormat.format(";{0}({1});",
                    callbackJS,
                    playerInfo != null ? playerInfo.toString() : "null"
            );
            executeJs(jsCode);
        }
    }

    /**
     * Reports false when no view is present; an empty callback name means no script is run.
     */
    private void isNotificationsAllowed(JSONArray params) {
        if (params.length() > 0) {
            String callback = params.optString(0);
            boolean value = false;
            final FzView view = getFzView();
            if (view != null) {
                value = view.getController().getNotificationsAllowed();
            }
            if ((callback != null) && (callback.length() > 0)) {
                executeJs(";" + callback + "(" + Boolean.toString(value) + ");");
            }
        }
    }

    /**
     * Same flow as isNotificationsAllowed, reading the pushes flag instead.
     */
    private void isPushesAllowed(JSONArray params) {
        if (params.length() > 0) {
            String callback = params.optString(0);
            boolean value = false;
            final FzView view = getFzView();
            if (view != null) {
                value = view.getController().getPushesAllowed();
            }
            if ((callback != null) && (callback.length() > 0)) {
                executeJs(";" + callback + "(" + Boolean.toString(value) + ");");
            }
        }
    }

    /**
     * Resets the main webview scale to 1.0 as a side effect before building the URI. Three shapes
     * are built: the news and clans pages get the location as a path with a density and comeFrom
     * query, clans adding encoded user fields, and any other location becomes the fragment of a
     * query-only reference resolved against the host.
     */
    URI getMainViewUri(Constants.Location location, String comefrom) throws URISyntaxException, RemoteException {
        getFzView().getControllerMain().scaleWebView(1.0f);
        URI host = new URI(getFzView().getFzService().getHost());
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        if (comefrom == null) {
            // comefrom is appended right after "game", so null gives "comeFrom=game" and "_menu"
            // gives "comeFrom=game_menu".
            comefrom = "";
        }
        if (location.equals(Constants.Location.PAGE_NEWS)) {
            String path = MessageFormat.format("{0}?density={1}&comeFrom=game{2}", location, metrics.densityDpi, comefrom);
            host = host.resolve(path);
        } else if (location.equals(Constants.Location.PAGE_CLANS)) {
            PlayerInfo playerInfo = getFzView().getObservable().getPlayerInfo();
            String path = playerInfo == null ? ""
                    : MessageFormat.format("&user_id={0}&user_name={1}&user_scores={2}", Uri.encode(playerInfo.getUserId()).toString(), Uri.encode(playerInfo.getUsername()).toString(), Long.toString(playerInfo.getScores()));
            path = MessageFormat.format("{0}?density={1}&comeFrom=game{2}{3}", location, metrics.densityDpi, comefrom, path);
            host = host.resolve(path);
        } else {
            // Example: density 480, comefrom "" and location "shop" give
            // "?density=480&comeFrom=game#shop", which keeps the host's path and replaces its
            // query and fragment.
            String path = MessageFormat.format("?density={0}&comeFrom=game{1}#{2}", metrics.densityDpi, comefrom, location);
            host = host.resolve(path);
        }
        return host;
    }

    /**
     * params[0] is an array of package names and params[1] the callback. Each name is preset to
     * false, and set to true only if it matches the dotted pattern and equals the package of some
     * launcher activity; ["com.a.b","x"] might give {"com.a.b":true,"x":false}. Launcher
     * activities are queried again for every matching name.
     */
    private void canOpenUrl(JSONArray params) {
        try {
            JSONArray all_applications = params.getJSONArray(0);
            JSONObject game_json = new JSONObject();
            for (int i = 0; i < all_applications.length(); i++) {
                String game_class_path = all_applications.getString(i);
                Matcher m = pathPattern.matcher(game_class_path);
                boolean isJavaNamespace = m.find();
                if (isJavaNamespace) {
                    Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
                    main_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(main_intent, 0);
                    game_json.put(game_class_path, false);
                    for (ResolveInfo info : pkgAppsList) {
                        if (info.activityInfo.packageName.equals(game_class_path)) {
                            game_json.put(game_class_path, true);
                        }
                    }
                } else {
                    game_json.put(game_class_path, false);
                }
            }
            String callbackJS = params.getString(1);
            // org.json escapes "/" as "\/"; this turns it back so names reach the page as written.
            String game_json_string = game_json.toString().replace("\\/", "/");
            String jsCode = MessageFormat.format(";{0}({1});", callbackJS, game_json_string);
            executeJs(jsCode);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception", e);
        }
    }

    private void canRunNativeScript(JSONArray params) {
        try {
            String callbackJS = params.getString(0);
            // Returns SystemHelper.getArch() only when the native renderer version is positive,
            // and 0 otherwise.
            int result = NativeHelper.getRendererVersion() > 0 ? SystemHelper.getArch() : 0;
            String jsCode = MessageFormat.format(";{0}({1});", callbackJS, result);
            executeJs(jsCode);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.canRunNativeScript unexpected json exception", e);
        }
    }

    private void getGlRendererVersion(JSONArray params) {
        if (params.length() > 0) {
            String callback = params.optString(0);
            int value = NativeHelper.getRendererVersion();
            // No script runs when the callback name is empty.
            if ((callback != null) && (!callback.equals(""))) {
                String jsCode = ";" + callback + "(" + value + ");";
                executeJs(jsCode);
            }
        }
    }

    private void executeJsInHiddedWebview(JSONArray params) {
        executeJsInWebView(params, getFzView().getControllerHidden());
    }

    private void executeJSInMainWebView(JSONArray params) {
        executeJsInWebView(params, getFzView().getControllerMain());
    }

    private void loadEvent(JSONArray params) {
        try {
            String url = params.getString(0);
            String callbackJS = params.getString(1);
            URI host = getFzView().getHost();
            // The event URL resolves against the view's host, so a relative path like "ev/1"
            // becomes an absolute URL before the event controller gets it with the callback.
            host = host.resolve(url);
            url = host.toString();
            getFzView().getControllerEvent().showEvent(url, callbackJS);
        } catch (Exception e) {//Pokemon Exception handling :)
            logger.log(Level.SEVERE, "BaseFzViewController.loadEvent unexpected exception", e);
        }
    }

    private void showNotificationData(JSONArray params) {
        if (params.length() > 0) {
            String data = params.optString(0);
            // The raw data string is queued as is; no host resolution is applied.
            getFzView().getControllerNotification().addNotificationDataToQueue(data);
        }
    }

    private void persistentStorageGet(JSONArray params) {
        try {
            String key = params.getString(0);
            String value;
            // params: key, an optional secure flag ("true") and the callback, which comes last
            if ((params.length() > 1) && ("true".equals(params.getString(1)))) {
                // A missing key yields the string "null", which reaches the page as the quoted
                // text 'null' and not as a JavaScript null.
                value = IoHelper.getSecureProperty(getFzView().getContext(), key, "null");
            } else {
                value = IoHelper.getProperty(getFzView().getContext(), key, "null");
            }
            // The value is escaped before being wrapped in single quotes in the generated call.
            value = FzController.escapeJsString(value);
            String callback = params.getString(params.length() - 1);
            String jsCode = ";" + callback + "('" + value + "');";
            executeJs(jsCode);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception", e);
        }
    }

    private void runNativeScript(JSONArray params) {
        if (params.length() > 0) {
            String js = params.optString(0);
            // The second and third params are optional and become null when absent.
            String swfUrl = params.length() > 1 ? params.optString(1) : null;
            String message = params.length() > 2 ? params.optString(2) : null;
            getFzView().getControllerEvent().showNativeEvent(js, swfUrl, message);
        }
    }

    @SuppressLint("NewApi")
    void scaleWebView(float scaleX) {
        // setScaleX and setScaleY exist only from API 11, so older devices skip scaling entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float scaleToSet = 1f;
            // A factor above 1 enlarges the layout by scaleX and shrinks the view by 1/scaleX,
            // keeping its on-screen footprint; any factor at or below 1 resets to full parent size
            // and scale 1.
            if (scaleX > 1.0f) {
                scaleToSet = (1f / scaleX);
            }

            // Skips work when the view already has the target scale. Example: a 1000x600 view with
            // scaleX 2 gets a 2000x1200 layout, margins of -500 and -300 to keep it centered, and
            // scale 0.5.
            if ((getWebView().getScaleX() != scaleToSet) || (getWebView().getScaleY() != scaleToSet)) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getWebView().getLayoutParams();
                lp.width = (scaleX > 1.0f) ? (int) (getWebviewWidth() * scaleX) : ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = (scaleX > 1.0f) ? (int) (getWebviewHeight() * scaleX) : ViewGroup.LayoutParams.MATCH_PARENT;
                lp.leftMargin = (scaleX > 1.0f) ? ((getWebviewWidth() - lp.width) / 2) : 0;
                lp.topMargin = (scaleX > 1.0f) ? ((getWebviewHeight() - lp.height) / 2) : 0;
                getWebView().setScaleX(scaleToSet);
                getWebView().setScaleY(scaleToSet);
                getWebView().setLayoutParams(lp);
            }
        }
    }

    /**
     * Base name for the temporary shared image; each share writes its extension onto it, so a
     * later share with the same extension overwrites the earlier file.
     */
    private static final String SHARE_DATA_TEMP_FILE = "SharedImage";

    /**
     * params are text, an optional image link and an optional callback. Without an image, a
     * text/plain chooser opens at once; with one, a background task fetches or decodes the image,
     * and onPostExecute runs the callback and opens the chooser.
     */
    private void shareData(JSONArray params) {
        if (params.length() > 0) {
            String text = params.optString(0);
            String imageLink = params.length() > 1 ? params.optString(1) : null;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            String callbackJS = params.length() > 2 ? params.optString(2) : null;
            if ((imageLink != null) && (imageLink.length() != 0)) {
                final Uri imageUri = Uri.parse(imageLink);
                final String callbackScript = callbackJS;

                new AsyncTask<Intent, Void, Intent>() {

                    @Override
                    @SuppressLint("WorldReadableFiles")
                    protected Intent doInBackground(Intent... params) {
                        Intent sendIntent = params[0];
                        Uri uri = null;
                        // Both "http" and "https" start with "http"; any other scheme except
                        // "data" attaches no image.
                        if (imageUri.getScheme() != null && (imageUri.getScheme().startsWith("http") || imageUri.getScheme().startsWith("ftp"))) {
                            String fileName = SHARE_DATA_TEMP_FILE + "." + MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
                            try {
                                URL url = new URL(imageUri.toString());
                                InputStream input = url.openStream();

                                // Created in the app's files directory in world-readable mode,
                                // then referenced by a file: URI in the intent.
                                FileOutputStream out = getContext().openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                                IOUtils.copy(input, out);
                                input.close();
                                out.close();
                                uri = Uri.fromFile(getContext().getFileStreamPath(fileName));
                            } catch (FileNotFoundException e) {
                                logger.log(Level.SEVERE, "File not found " + fileName);
                                e.printStackTrace();
                            } catch (MalformedURLException e) {
                                logger.log(Level.SEVERE, "Bad url format " + imageUri);
                                e.printStackTrace();
                            } catch (IOException e) {
                                logger.log(Level.SEVERE, "I/O Error on get data from url " + imageUri);
                                e.printStackTrace();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Some error on get data from url " + imageUri);
                                e.printStackTrace();
                            }
                        } else if ("data".equals(imageUri.getScheme())) {
                            String fileName = SHARE_DATA_TEMP_FILE;
                            try {
                                // Example: "data:image/png;base64,AAAA" becomes
                                // "image/png#%#%#%AAAA", which splits into the MIME type
                                // "image/png" (extension png) and the base64 payload.
                                String[] dataString = imageUri.toString().replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%").split("#%#%#%");
                                fileName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(dataString[0]);
                                byte[] imageData = Base64.decode(dataString[1], Base64.DEFAULT);
                                ByteArrayInputStream input = new ByteArrayInputStream(imageData);
                                FileOutputStream out = getContext().openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                                IOUtils.copy(input, out);
                                input.close();
                                out.close();
                                uri = Uri.fromFile(getContext().getFileStreamPath(fileName));
                            } catch (FileNotFoundException e) {
                                logger.log(Level.SEVERE, "File not found " + fileName);
                                e.printStackTrace();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Some error on get data from base64string " + imageUri);
                                e.printStackTrace();
                            }
                        }
                        // If fetching or decoding failed, the intent is still sent with text only
                        // and no type set.
                        if (uri != null) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            sendIntent.setType("image/*");
                        }
                        return sendIntent;
                    }

                    /**
                     * Runs the callback in the hidden webview and opens the share chooser.
                     */
                    @Override
                    protected void onPostExecute(Intent result) {
                        // Runs on the UI thread; a non-empty callback runs in the hidden webview,
                        // not this one, before the chooser opens.
                        if (callbackScript != null && callbackScript.length()>0) {
                            getFzView().getControllerHidden().executeJs(callbackScript);
                        }
                        getContext().startActivity(Intent.createChooser(result, LocalizedStrings.get(5)));
                    }

                }.execute(sendIntent);


            } else {
                sendIntent.setType("text/plain");
                getContext().startActivity(Intent.createChooser(sendIntent, LocalizedStrings.get(5)));
            }
        }
    }

    private void getOperatorName(JSONArray params) {
        try {
            // The operator name is placed inside single quotes in the call without escaping.
            String value = SystemHelper.getMobileOperatorName(getContext());
            String callback = params.getString(0);
            String jsCode = ";" + callback + "('" + value + "');";
            executeJs(jsCode);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.getOperatorName unexpected json exception", e);
        }
    }

    private void supportExtraGet(JSONArray params) {
        try {
            // Reads the value under FzController.SUPPORT_EXTRA_KEY, defaulting to the string
            // "null", escaped before being quoted for the callback.
            String value = IoHelper.getProperty(getFzView().getContext(), FzController.SUPPORT_EXTRA_KEY, "null");
            value = FzController.escapeJsString(value);
            String callback = params.getString(0);
            String jsCode = ";" + callback + "('" + value + "');";
            executeJs(jsCode);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.supportExtraGet unexpected json exception", e);
        }
    }

    private void updateUnreadedNews(JSONArray params) {
        if (params.length() > 0) {
            // Negative counts are clamped to 0, so -3 stores "0"; a missing or non-numeric value
            // also gives 0 through optInt. The count is saved under "news_number" before observers
            // are told.
            int numOfNews = Math.max(0, params.optInt(0));
            IoHelper.setProperty(getContext(), "news_number", Integer.toString(numOfNews));
            getFzView().getObservable().onNewsUpdate(numOfNews);
        }
    }
}
