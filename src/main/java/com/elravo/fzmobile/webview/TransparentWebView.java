/*
 * A JSWebView that lets touches through where its content is transparent. On each touch event it
 * first renders the 10 by 10 pixel area around the touch point into a small offscreen bitmap. The
 * event is handled only when that area's mean alpha is at least 15.
 */
package com.elravo.fzmobile.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TransparentWebView extends JSWebView {
    private static final int RENDER_SIZE = 10;

    private Bitmap mRenderBitmap;
    private Canvas mRenderCanvas;

    public TransparentWebView(Context context) {
        super(context);
        
        innerCreate(context);
    }

    public TransparentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        innerCreate(context);
    }

    public TransparentWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        innerCreate(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean hitted = hitTest(event.getX(), event.getY());
        // A miss returns false without calling super, so the event is reported as unhandled.
        return hitted && super.onTouchEvent(event);
    }

    private boolean hitTest(float x, float y) {
        mRenderBitmap.eraseColor(Color.TRANSPARENT);
        mRenderCanvas.save();
        // Shifts the touch point to the bitmap centre, so a touch at (100, 40) translates by (-95,
        // -35).
        mRenderCanvas.translate(RENDER_SIZE / 2.0f - x, RENDER_SIZE / 2.0f - y);
        super.draw(mRenderCanvas);
        mRenderCanvas.restore();

        return !isTransparent();
    }

    private void innerCreate(Context context) {
        mRenderBitmap = Bitmap.createBitmap(RENDER_SIZE, RENDER_SIZE, Bitmap.Config.ARGB_8888);
        mRenderCanvas = new Canvas(mRenderBitmap);
    }

    /**
     * Takes the integer mean over 100 pixels: 10 opaque pixels give 2550 / 100 = 25, a hit; 5
     * opaque pixels give 12, counted as transparent.
     */
    private boolean isTransparent() {
        int alphaSum = 0;
        for (int x = 0; x < RENDER_SIZE; x++) {
            for (int y = 0; y < RENDER_SIZE; y++) {
                alphaSum += Color.alpha(mRenderBitmap.getPixel(x, y));
            }
        }
        int areaSize = RENDER_SIZE * RENDER_SIZE;
        int meanAlpha = alphaSum / areaSize;

        return meanAlpha < 15;
    }
}
