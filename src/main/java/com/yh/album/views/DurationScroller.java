/*
 * Stretches or shortens scroll animations: startScroll multiplies each requested duration by
 * scale, which stays 1 until setScale changes it.
 */
package com.yh.album.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 控制启动的时间
 */
public class DurationScroller extends Scroller {

	private double scale = 1;
	
	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}
	
	public double getScale() {
		return scale;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The product is truncated to int, so 250 ms at scale 1.5 gives 375, and at 0.001 gives 0.
		super.startScroll(startX, startY, dx, dy, (int)(duration * scale));
	}
}
