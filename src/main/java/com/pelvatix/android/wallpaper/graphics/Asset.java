package com.pelvatix.android.wallpaper.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Renders a bitmap asset with translation and scale
 *
 */

public class Asset {

	Paint paint;

	Matrix translate;
	Matrix scale;

	Matrix total;

	Bitmap asset;
	
	Resources resources;

	int assetIndex;

	boolean animate;
	boolean repeat;
	
	/**
	 * Creates the asset from the drawable with the given name
	 */
	public Asset(Resources res, String asset) {
		this.paint = new Paint();

		this.scale = new Matrix();
		this.translate = new Matrix();

		this.total = new Matrix();

		resources = res;

		int id = resources.getIdentifier(asset, "drawable", "com.pelvatix.android.wallpaper.r2d2");
		this.importAssets(id);
		
	}

	protected void importAssets(int id) {
		asset = BitmapFactory.decodeResource(this.resources, id);
	}

	/**
	 * Sets the sprite's translation to x and y
	 */
	public void translate(float x, float y) {
		this.translate.setTranslate(x, y);
	}

	/**
	 * Sets the asset's scale to x and y
	 */
	public void scale(float x, float y) {
		this.scale.setScale(x, y);
	}

	/**
	 * Set this sprite to fullscreen resolution (scaled from original) WARNING: does
	 * not translate, it will map 0x0 to 0x0 of the screen
	 */
	public void setFullScreen(float screenWidth, float screenHeight) {
		// Each axis is stretched on its own, so the aspect ratio is not kept; a 240 pixel wide
		// bitmap on a 480 pixel screen gets an x scale of 2.
		this.scale.setScale(screenWidth / this.asset.getWidth(),
				screenHeight / this.asset.getHeight());

	}

	/**
	 * Render the asset to a canvas with its current values
	 */
	public void renderAsset(Canvas c) {
		// Scale is applied first and translation second, so the offset is in screen pixels and is
		// not itself scaled: with scale 2 and translate (10, 0), point (5, 0) lands at (20, 0).
		this.total.reset();
		this.total.postConcat(this.scale);
		this.total.postConcat(this.translate);

		c.drawBitmap(this.asset, this.total, this.paint);
	}

	public void clean() {

		this.asset.recycle();

	}

	public int getWidth() {
		return this.asset.getWidth();
	}

	public int getHeight() {
		return this.asset.getHeight();
	}

}
