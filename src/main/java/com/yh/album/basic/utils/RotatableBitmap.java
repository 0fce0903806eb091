/*
 * Pairs a bitmap with a rotation angle in degrees and derives the displayed size and a matrix that
 * draws the rotated bitmap inside its new bounds.
 */
package com.yh.album.basic.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap {

	private Bitmap bitmap;
	private int rotation;

	public RotatableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		rotation = 0;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Matrix getRotationMatrix() {
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			// The matrix moves the bitmap centre to the origin, rotates, then moves it to the
			// centre of the rotated bounds. For 400x200 at 90 degrees, it translates by
			// (-200,-100), rotates, then translates by (100,200), filling a 200x400 area.
			matrix.preTranslate(-(this.bitmap.getWidth() / 2),
					-(this.bitmap.getHeight() / 2));
			matrix.postRotate(rotation);
			matrix.postTranslate((this.getRotatedWidth() / 2),
					(this.getRotatedHeight() / 2));
		}
		return matrix;
	}

	public boolean isRotated90() {
		// True for odd multiples of 90 (90, 270, -90) and false for 0 and 180; integer division
		// rounds toward zero, so 45 counts as unrotated.
		return ((rotation / 90) % 2 != 0);
	}

	public int getRotatedHeight() {
		return isRotated90() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getRotatedWidth() {
		return isRotated90() ? bitmap.getHeight() : bitmap.getWidth();
	}
}
