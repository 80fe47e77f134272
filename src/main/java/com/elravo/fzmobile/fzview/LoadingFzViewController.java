package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingFzViewController extends FzViewController implements JSWebViewListener {

    private final Logger logger = Logger.getLogger("LoadingFzViewController");

    private static final String JSON_TEMPLATE_KEY = "tpl";
    private static final String PREFERENCES_LOADING_TEMPLATE_KEY = "loadingSettings";

    private static final String CLOSE_URI = "close://";

    /**
     * Hash of the template currently loaded; 0 means the built-in splash, matching what the
     * constructor loads.
     */
    private int htmlHash;

    public LoadingFzViewController(FzView fzView) {
        super(fzView);
        String data = Templates.getSplashScreen();
        htmlHash = 0;
        getWebView().setListener(this);
        getWebView().loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
        getWebView().addJavascriptInterface(this, FzView.JAVASCRIPT_OBJECT_NAME);
    }

    /**
     * Show loading page based on previously set JSON object with html
     * templates tags
     * @param location - loading page location
     */
    public void show(Constants.Location location) {
        // Map values are property keys that are looked up again, not literal text. For example,
        // take the entry {"tpl":"k1","name":"k2"} where property k1 holds "<h1>{{name}}</h1>" and
        // property k2 holds "Hi". The result is "<h1>Hi</h1>". A tag whose property is missing
        // becomes empty.
        String html = null;
        String loadingTemplatesJson = IoHelper.getProperty(getFzView().getContext(),
                PREFERENCES_LOADING_TEMPLATE_KEY, null);

        // An empty string or the literal text "null" counts as having no map.
        if ((loadingTemplatesJson != null) && (!loadingTemplatesJson.equals("")) 
                && (!loadingTemplatesJson.equals("null"))) {
            // parse it
            try {
                JSONObject jo = new JSONObject(loadingTemplatesJson);
                // match by location string
                if (jo.has(location.toString())) {
                    jo = jo.getJSONObject(location.toString());
                    // check if page has template
                    if (jo.has(JSON_TEMPLATE_KEY)) { 
                        // load template body
                        html = IoHelper.getProperty(getFzView().getContext(), jo.optString(JSON_TEMPLATE_KEY), null);
                        if ((html != null) && (!html.equals(""))) {
                            // replace tags by parameters
                            Iterator<?> iter = jo.keys();
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                if (!key.equals(JSON_TEMPLATE_KEY)) {
                                    String value = IoHelper.getProperty(getFzView().getContext(), 
                                            jo.optString(key), null);
                                    String tag = "{{" + key + "}}";
                                    html = html.replace(tag, value == null ? "" : value);
                                }
                            }
                            // A template made only of tags that all resolved to empty text is
                            // treated as no template.
                            if (html.equals("")) {
                                html = null;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "Exception occur on parsing loading map", e);
                // A map that fails to parse falls back exactly as if no template existed.
                html = null;
            }
        }

        // A null html means no template. If a custom template is showing, the splash is reloaded
        // and the hash reset; if the splash is already showing, null is passed on. A template
        // whose hash equals the current one also becomes null, so the same page is not reloaded. A
        // null template passed down only re-shows the wrapper.
        if (html == null) {
            if (htmlHash != 0) {
                // show default loading
                html = Templates.getSplashScreen();
                htmlHash = 0;
            }
        } else {
            int hash = html.hashCode();
            if (hash != htmlHash) {
                // rewrite loading
                htmlHash = hash;
            } else {
                // loading is already set up
                html = null;
            }
        }
        
        loadTemplateToWebView(html);
    }

    /**
     * Re-shows the wrapper with whatever page the web view already holds.
     */
    public void showPrevious() {
        loadTemplateToWebView(null);
    }

    /**
     * With a template, the web view stays invisible and the progress indicator shows until
     * onPageFinished reveals the page. Without one, the existing page is shown at once, with
     * progress visible only for the splash. Both paths make the wrapper visible and resume the web
     * view.
     */
    private void loadTemplateToWebView(final String template) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (template != null) {
                    getWebView().setVisibility(View.INVISIBLE);
                    getWebView().loadDataWithBaseURL("", template, "text/html", "UTF-8", null);
                    // The bridge is registered again because a new page has been loaded.
                    getWebView().addJavascriptInterface(
                            LoadingFzViewController.this, FzView.JAVASCRIPT_OBJECT_NAME);
                    getFzView().getProgressLoading().setVisibility(View.VISIBLE);
                } else {
                    getWebView().setVisibility(View.VISIBLE);
                    getFzView().getProgressLoading().setVisibility(
                            htmlHash == 0 ? View.VISIBLE : View.INVISIBLE);
                }
                getWrapper().setVisibility(View.VISIBLE);
                getWrapper().requestLayout();
                resumeWebView();
            }
        });
    }

    /**
     * Reflects the wrapper state only after the runnable posted by hide or loadTemplateToWebView
     * has run.
     */
    public boolean isShown(){
        return getWrapper().getVisibility() == View.VISIBLE;
    }

    public void hide() {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWrapper().setVisibility(View.INVISIBLE);
                getWrapper().requestLayout();
                pauseWebView();
            }
        });
    }

    /**
     * Callable from page script. The main load is cancelled first, then the screen is hidden and
     * observers are notified.
     */
    @JavascriptInterface
    public void onLoadingClose() {
        getFzView().getControllerMain().cancelLoading();
        hide();
        getFzView().getObservable().onHide();
        logger.log(Level.FINE, "onLoadingClose");
    }
    
    View getWrapper(){
        return getFzView().getLoadingWrapper();
    }


    /**
     * Consumes the back press only while the loading screen is visible, and closes it.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (isShown()){
            onLoadingClose();
            result = true;
        }
        return result;
    }
    

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Reveals the page 200 ms after it finishes and registers the bridge again. Progress stays
        // visible only when the splash (hash 0) is the page loaded.
        getWebView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getWebView().addJavascriptInterface(LoadingFzViewController.this, FzView.JAVASCRIPT_OBJECT_NAME);
                getWebView().setVisibility(View.VISIBLE);
                getFzView().getProgressLoading().setVisibility(htmlHash != 0 ? View.INVISIBLE : View.VISIBLE);
                getWebView().requestLayout();
            }
        }, 200);
    }

    @Override
    public void onPageStarted(JSWebView view, final String url, Bitmap favicon) {
        if (CLOSE_URI.equals(url)) {
            onLoadingClose();
        }
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // Makes the web view visible so an error does not leave it hidden by
        // loadTemplateToWebView.
        getWebView().setVisibility(View.VISIBLE);
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewLoading();
    }
}
