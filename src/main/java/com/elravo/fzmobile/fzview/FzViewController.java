package com.elravo.fzmobile.fzview;

import android.annotation.TargetApi;
import android.os.Build;

import com.elravo.fzmobile.webview.JSWebView;

/**
 * Controller, that responds for the concrete action of {@link FzView}.
 */
public abstract class FzViewController {
    /**
     * Instance of the {@link FzView} this controller belongs to.
     */
    private final FzView fzView;

    /**
     * Creates new instance for the given {@link FzView}.
     *
     * @param fzView instance of the {@link FzView}
     * @throws NullPointerException if {@code fzView} is {@code null}
     */
    public FzViewController(FzView fzView) {
        // Rejected here, so subclasses can use getFzView() without null checks.
        if (fzView == null) {
            throw new NullPointerException("fzView must not be null");
        }

        this.fzView = fzView;
    }

    /**
     * Returns set {@link FzView}-instance for current controller.
     *
     * @return current instance of the {@link FzView}
     */
    protected FzView getFzView() {
        return fzView;
    }

    /**
     * Returns {@link JSWebView}-instance for current controller.
     *
     * @return {@link JSWebView}-instance for current controller
     */
    protected abstract JSWebView getWebView();

    /**
     * Calling this method on the API level 11+ will pause the WebView.
     * This method does nothing for API levels <= 10.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void pauseWebView () {
        // WebView.onPause exists only from API 11. On older versions the call is skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWebView().onPause();
    }

    /**
     * Calling this method on the API level 11+ will resume the WebView.
     * This method does nothing for API levels <= 10.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void resumeWebView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWebView().onResume();
    }

}
