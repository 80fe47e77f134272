/*
 * Shows queued notifications one at a time in the notification web view, driven by a background
 * thread started in the constructor. Items are either URIs, loaded through loadUrlWithAjax, or
 * HTML strings, loaded with the FzView host as base URL. For each item the thread waits on the
 * queue, then on allowedSemaphore, then on latch until showNextNotification is called, and then
 * hides the view if nothing else is queued. All web view work is posted with runOnUiThread.
 * detachedFromWindow clears alive and interrupts the thread so that its loop returns.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;

import com.elravo.fzmobile.webview.JSWebOnLoadCallback;
import com.elravo.fzmobile.webview.JSWebOnLoadCallbackSuccess;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

class NotificationFzViewController extends BaseFzViewController implements JSWebViewListener {

  public static final String DATA_PREFIX = "data://";

  public static final String WELCOME_PATH = "/notifications/welcome";

  private volatile boolean alive = true;

  /**
   * Starts with zero permits, so the animator blocks before its first notification until
   * setNotificationsAllowed(true) is called; each notification the animator shows consumes one
   * permit.
   */
  private final Semaphore allowedSemaphore = new Semaphore(0);

  /**
   * Monitor for the wait on nextRequested; showNextNotification sets the flag and notifies under
   * this same lock.
   */
  private final Object latch = new Object();

  /**
   * Set by showNextNotification and cleared as each notification starts loading, so a call that
   * comes before the animator waits on latch is not lost.
   */
  private volatile boolean nextRequested = false;

  private Runnable animator = new Runnable() {
    @Override
    public void run() {
      while (true) {
        try {
          // take blocks while the queue is empty and returns items in the order they were offered.
          final Object message = notifications.take();
          // The item is already out of the queue while this waits, so notifications.size() no
          // longer counts it.
          allowedSemaphore.acquire();
          // A showNextNotification call made after this point, even while the page is still
          // loading, ends the wait below at once.
          nextRequested = false;
          if (message instanceof URI) {
            loadUrlToWebView((URI) message, new JSWebOnLoadCallbackSuccess() {
              @Override
              public void onLoadFailure() {
                // A failed load ends the on-screen wait straight away, so the loop moves to hiding
                // or to the next item.
                showNextNotification();
              }

              @Override
              public void onLoadSuccess() {
                try {
                  showNotificationView();
                } catch (InterruptedException ie) {
                }
              }
            });
          } else if (message instanceof String) {
            getFzView().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                JSWebView webViewNotification = getWebView();
                // Relative links in the HTML resolve against the FzView host; the view is shown
                // without waiting for a load callback.
                webViewNotification.loadDataWithBaseURL(getFzView().getHost().toString(),
                    message.toString(), "text/html", null, null);
                try {
                  showNotificationView();
                } catch (InterruptedException ie) {
                }
              }
            });
          }
          // Holds this notification on screen until showNextNotification asks for the next; an
          // interrupt here hides the view at once and is kept, so the next wait ends the loop.
          synchronized (latch) {
            try {
              while (!nextRequested) {
                latch.wait();
              }
            } catch (InterruptedException ie) {
              Thread.currentThread().interrupt();
            }
          }
          hideNotificationView();
        } catch (InterruptedException e) {
          // An interrupt while alive is still true only abandons the current item, and the loop
          // goes back to take.
          if (!alive) {
            return;
          }
        }
      }
    }
  };
  /**
   * Unbounded queue of URI or String items; an item of any other type is still taken, waited on
   * and hidden, but nothing is loaded for it.
   */
  private LinkedBlockingQueue<Object> notifications = new LinkedBlockingQueue<Object>();
  private final Thread animatorThread;

  public NotificationFzViewController(FzView fzView) {
    super(fzView);
    animatorThread = new Thread(animator);
    animatorThread.start();
  }

  public void addNotificationToQueue(URI notificationUrl) {
    // offer on an unbounded LinkedBlockingQueue always succeeds and throws NullPointerException on
    // null.
    this.notifications.offer(notificationUrl);
  }

  public void addNotificationDataToQueue(String data) {
    this.notifications.offer(data);
  }

  public boolean getNotificationsAllowed() {
    // Takes a permit when one is available, so a true result consumes one; with zero permits it
    // returns false at once.
    return allowedSemaphore.tryAcquire();
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public void onErrorOccured(JSWebView view, String url, int errorCode) {
    getFzView().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getWebView().loadData("<html><body></body></html>", "text/html", "utf-8");
      }
    });
  }

  @Override
  public void onPageFinished(JSWebView view, String url) {
    synchronizeCookieStorage(url);
  }

  @Override
  public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    // do nothing
  }

  public void setNotificationsAllowed(boolean allowed) {
    if (allowed) {
      // Draining first keeps the count at exactly Integer.MAX_VALUE; releasing that many on top of
      // remaining permits would overflow, which Semaphore rejects with an Error.
      allowedSemaphore.drainPermits();
      allowedSemaphore.release(Integer.MAX_VALUE);
    } else {
      // With no permits the animator stops at acquire before the next item, while the notification
      // already on screen stays until it is hidden.
      allowedSemaphore.drainPermits();
    }
  }

  void detachedFromWindow() {
    // Must be cleared before the interrupt so the catch in the animator sees false and returns.
    alive = false;
    animatorThread.interrupt();
  }

  private void hideNotificationView() throws InterruptedException {
    // Back-to-back notifications keep the view visible: for example, with two items queued, hiding
    // after the first is skipped because one is still waiting.
    if (notifications.size() == 0) {
      getFzView().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          JSWebView webViewNotification = getWebView();
          webViewNotification.loadUrl("about:blank");
          webViewNotification.setVisibility(View.INVISIBLE);
          webViewNotification.requestLayout();
          pauseWebView();
        }
      });
    }
  }

  private void loadUrlToWebView(final URI notificationUrl, final JSWebOnLoadCallback resultListener) {
    getFzView().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getWebView().loadUrlWithAjax(notificationUrl, resultListener);
      }
    });
  }

  private void showNotificationView() throws InterruptedException {
    getFzView().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        JSWebView webViewNotification = getWebView();
        // resumeWebView runs only on the change to visible, not again for each following
        // notification.
        if (webViewNotification.getVisibility() != View.VISIBLE) {
          webViewNotification.setVisibility(View.VISIBLE);
          resumeWebView();
        }
        webViewNotification.requestLayout();
      }
    });
  }


  @Override
  protected JSWebView getWebView() {
    return getFzView().getWebViewNotification();
  }

  void showNextNotification() {
    synchronized (latch) {
      // Setting the flag under the lock means a call that arrives before the animator waits still
      // ends the next wait, because the while check sees true.
      nextRequested = true;
      latch.notifyAll();
    }
  }

}
