/*
 * Shows a full-screen splash by decoding the asset pix.png and making it the activity's whole
 * content view, stretched with FIT_XY. The view is built on the UI thread through
 * SDLActivity.mSingleton, so that static must already be set when this is constructed.
 */
package com.elravo.cloudraiders;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

public class ShowImageSplash {

	private final SDLActivity mActivity;

	private ImageView mImgView;

	public ShowImageSplash(SDLActivity theActivity) {
		mActivity = theActivity;

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bitmap aBitmapPix = GetBitmapFromAssets("pix.png");
				mImgView = new ImageView(mActivity);
				mImgView.setImageBitmap(aBitmapPix);
				mImgView.setScaleType(ImageView.ScaleType.FIT_XY);
				mImgView.setBackgroundColor(255);
				mImgView.setScaleType(ImageView.ScaleType.FIT_XY);
				mActivity.setContentView(mImgView);
			}});
	}

	/**
	 * Returns null if the asset cannot be opened or decoded; the stream is closed in every case.
	 */
	public Bitmap GetBitmapFromAssets(String theFileName) {
		InputStream anIStr = null;
		Bitmap aBitmapPix = null;
		try {
			AssetManager assetManager = mActivity.getAssets();
			anIStr = assetManager.open(theFileName);
			aBitmapPix = BitmapFactory.decodeStream(anIStr);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (anIStr != null)
					anIStr.close();
			} catch (Exception e) {
			}
		}
		return aBitmapPix;
	}

}
