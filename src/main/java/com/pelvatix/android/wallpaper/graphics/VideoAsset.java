package com.pelvatix.android.wallpaper.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * An asset that can be displayed on screen as a sequence of bitmaps with
 * scaling. It can do simple frame by frame animation
 *
 */

public class VideoAsset {

	Paint paint;

	Matrix transform;

	Matrix scale;

	Bitmap[] assets;

	Resources resources;

	int assetIndex;

	boolean animate;

	boolean repeat;

	/**
	 * Creates the animated asset object
	 */
	public VideoAsset(Resources res, String assetBaseName, int frames) {
		this.paint = new Paint();
		this.transform = new Matrix();
		this.scale = new Matrix();

		this.resources = res;

		int[] ids = new int[frames];
		for (int i = 0; i < frames; i++) {
			// Frame files use odd numbers only: frame i loads the drawable named base plus 2i+1,
			// so three frames load the suffixes 1, 3 and 5.
			ids[i] = this.resources.getIdentifier(assetBaseName + (i * 2 + 1), "drawable",
					"com.pelvatix.android.wallpaper.r2d2");
		}

		assets = new Bitmap[frames];
		this.importAssets(ids);

		this.repeat = false;
		this.animate = false;
	}

	protected void importAssets(int[] ids) {

		for (int i = 0; i < ids.length; i++)
			this.assets[i] = BitmapFactory.decodeResource(this.resources, ids[i]);

	}

	/**
	 * Set this sprite to fullscreen resolution (scaled from original) WARNING: does
	 * not translate, it will map 0x0 to 0x0 of the screen
	 */
	public void setFullScreen(float screenWidth, float screenHeight) {
		// The scale comes from the frame current at this call, and every other frame is drawn with
		// that same factor.
		this.scale.setScale(screenWidth / this.assets[this.assetIndex].getWidth(),
				screenHeight / this.assets[this.assetIndex].getHeight());
	}

	/**
	 * Render the asset to a canvas with its current transform
	 */
	public void renderAsset(Canvas c) {
		this.transform.reset();
		this.transform.postConcat(this.scale);
		c.drawBitmap(this.assets[this.assetIndex], this.transform, this.paint);

		// The frame is drawn before the index advances. After the last frame the index wraps to 0;
		// without repeat, animation stops there, so later renders keep showing the first frame.
		if (this.animate) {
			this.assetIndex++;
			if (this.assetIndex == this.assets.length) {
				this.assetIndex = 0;
				if (!this.repeat)
					this.stopAnimating();
			}
		}

	}

	public void startAnimating() {
		this.animate = true;
	}

	public void stopAnimating() {
		this.animate = false;
	}

	public boolean animating() {
		return this.animate;
	}

	public void setRepeating(boolean repeat) {
		this.repeat = repeat;
	}

	public void reset() {
		this.assetIndex = 0;
	}
}
