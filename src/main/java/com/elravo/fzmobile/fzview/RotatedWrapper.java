/*
 * Stands in for a JSWebView that is not added as a child: it measures, lays out and draws the
 * delegate itself, and forwards touch, key, focus and input-method calls to it. When the measured
 * height exceeds the width, onMeasure records the difference in deltaY, measures the delegate with
 * width and height swapped, and onSizeChanged turns the content 90 degrees. On HONEYCOMB and later
 * the wrapper view itself is rotated; on older versions a matrix is applied in onDraw and its
 * inverse maps touches. Visibility flows both ways through the state listener callbacks.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewStateListener;

/**
 * A view that wraps a {@link JSWebView} and delegates drawing, input and focus to it.
 * <p>
 * Rotates the content by 90 degrees when the available height exceeds the width.
 *
 */
public class RotatedWrapper extends View implements JSWebViewStateListener {

  private JSWebView mDelegateView;
  /**
   * Set only below HONEYCOMB when deltaY is positive; null means drawing and touches go through
   * unmapped.
   */
  private Matrix mForward = null;
  private Matrix mReverse = null;
  /**
   * Height minus width from the last measure when the view is taller than wide, otherwise 0; read
   * by onLayout and onSizeChanged.
   */
  private int deltaY = 0;

  public RotatedWrapper(Context context) {
    super(context);
    mDelegateView = new JSWebView(context);
    init();
  }

  public RotatedWrapper(Context context, AttributeSet attrs) {
    super(context, attrs);
    mDelegateView = new JSWebView(context);
    init();
  }

  public RotatedWrapper(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mDelegateView = new JSWebView(context);
    init();
  }

  public RotatedWrapper(Context context, JSWebView webView) {
    super(context);
    mDelegateView = webView;
    // Copies the delegate's visibility through super so the overridden setVisibility does not push
    // it back to the delegate; init then sets the delegate to the same value.
    super.setVisibility(mDelegateView.getVisibility());
    init();
  }

  public JSWebView getDelegate() {
    return mDelegateView;
  }

  private void init() {
    // Makes the delegate report its visibility changes and invalidations back to this wrapper.
    mDelegateView.setStateListener(this);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);
    mDelegateView.setVisibility(getVisibility());
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The delegate gets the same bounds pushed down by deltaY.
    mDelegateView.layout(left, deltaY + top, right, bottom);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // For example, a 480 wide by 800 high spec gives deltaY 320, so the wrapper measures 800 by
    // 800 and the delegate 800 wide by 480 high.
    deltaY = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - MeasureSpec.getSize(widthMeasureSpec));
    if (deltaY > 0) {
      super.onMeasure(heightMeasureSpec, heightMeasureSpec);
      mDelegateView.measure(heightMeasureSpec, widthMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      mDelegateView.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @SuppressLint("NewApi")
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Cleared on every size change so stale mappings are not kept; on HONEYCOMB and later they
    // stay null.
    mForward = null;
    mReverse = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Rotates about the default pivot, the view centre, and shifts left by deltaY so the turned
      // content lines up.
      setRotation(deltaY > 0? 90f:0f);
      setTranslationX(-deltaY);
    } else {
      if (deltaY > 0) {
        mForward = new Matrix();
        mReverse = new Matrix();
        // Integer halves of the size difference plus deltaY, then a 90 degree turn about the
        // centre; for an 800 by 800 view with deltaY 320 the shift is (0, 320). The inverse is
        // kept for touches.
        mForward.postTranslate((getHeight() - getWidth()) / 2, (getWidth() - getHeight()) / 2 + deltaY);
        mForward.postRotate(90, getWidth() / 2, getHeight() / 2);
        mForward.invert(mReverse);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mForward != null) {
      canvas.save();
      canvas.concat(mForward);
      mDelegateView.draw(canvas);
      canvas.restore();
    } else {
      mDelegateView.draw(canvas);
    }
  }

  @Override
  public void setVisibility(int visibility) {
    // Only the delegate is changed here; the wrapper's own visibility follows through
    // onJSWebViewVisibilityChanged.
    mDelegateView.setVisibility(visibility);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (mReverse != null) {
      // The view's own coordinates go through the inverse matrix so touches hit the same spot on
      // the rotated content.
      float[] temp = new float[]{event.getX(), event.getY()};
      mReverse.mapPoints(temp);
      event.setLocation(temp[0], temp[1]);
    }
    return mDelegateView.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return mDelegateView.dispatchKeyEvent(event);
  }

  @Override
  public void dispatchConfigurationChanged(Configuration newConfig) {
    super.dispatchConfigurationChanged(newConfig);
    mDelegateView.dispatchConfigurationChanged(newConfig);
  }

  @Override
  public void dispatchDisplayHint(int hint) {
    super.dispatchDisplayHint(hint);
    mDelegateView.dispatchDisplayHint(hint);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // The wrapper's own handling still runs, but only the delegate's result is returned.
    super.dispatchKeyEventPreIme(event);
    return mDelegateView.dispatchKeyEventPreIme(event);
  }

  @Override
  public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    super.dispatchKeyShortcutEvent(event);
    return mDelegateView.dispatchKeyShortcutEvent(event);
  }

  @Override
  public void dispatchWindowFocusChanged(boolean hasFocus) {
    super.dispatchWindowFocusChanged(hasFocus);
    mDelegateView.dispatchWindowFocusChanged(hasFocus);
  }

  @ViewDebug.ExportedProperty(category = "focus")
  @Override
  public boolean hasFocus() {
    // Falls back to the wrapper's own state while mDelegateView is still null.
    return mDelegateView == null ? super.hasFocus() : mDelegateView.hasFocus();
  }

  @Override
  public boolean hasFocusable() {
    return mDelegateView.hasFocusable();
  }

  @ViewDebug.ExportedProperty(category = "focus")
  @Override
  public boolean isFocused() {
    return mDelegateView == null ? super.isFocused() : mDelegateView.isFocused();
  }

  @Override
  public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    // Both take focus, and the delegate's result decides the return value.
    super.requestFocus(direction, previouslyFocusedRect);
    return mDelegateView.requestFocus(direction, previouslyFocusedRect);
  }

  @Override
  public boolean onCheckIsTextEditor() {
    return mDelegateView.onCheckIsTextEditor();
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    return mDelegateView.onCreateInputConnection(outAttrs);
  }

  @Override
  public boolean checkInputConnectionProxy(View view) {
    // Accepts any view as an input connection proxy, so input-method calls made for the delegate
    // are allowed through this wrapper.
    return true;
  }

  @Override
  public void onJSWebViewVisibilityChanged(int visibility) {
    // Calls super so the change is not sent back to the delegate, which would loop.
    super.setVisibility(visibility);
  }

  @Override
  public void onJSWebViewInvalidate() {
    // The delegate is drawn only from onDraw, so its invalidations must redraw this wrapper.
    invalidate();
  }

  @Override
  public void onJSWebViewInvalidate(int l, int t, int r, int b) {
    invalidate(l, t, r, b);
  }

  @Override
  public void onJSWebViewInvalidate(Rect invalidateArea) {
    invalidate(invalidateArea);
  }
}
