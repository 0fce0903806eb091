/*
 * Fades a layer linearly from one value to another over a time window. On each run call inside
 * that window it writes the same value to the layer's red, green, blue and alpha percentages.
 */
package com.lansosdk.box;

/**
 * 对图层的透明度进行渐显或渐隐.
 */
public class AlphaAnimation extends Animation {

	private long startUs;
	private long endUs;
	private float scale = 1.0f;

	private float startValue; // 开始透明度.
	private float endValue; // 结束透明度.
	private float delta; // 渐变delta;

	/**
	 * 渐显透明度.
	 * 
	 * @param us_start
	 *            开始时间
	 * @param us_duration
	 *            持续时间
	 * @param alphaStart
	 *            开始的alpha值
	 * @param alphaEnd
	 *            结束的alpha值
	 */
	public AlphaAnimation(long us_start, long us_duration, float alphaStart, float alphaEnd) {

		if (us_duration > 0) {
			this.startUs = us_start;
			this.endUs = this.startUs + us_duration;
			scale = (us_duration / 1000000.0f);
			delta = alphaEnd - alphaStart;
			startValue = alphaStart;
			endValue = alphaEnd;
		}
	}

	/* 结束时间之后仍多执行40毫秒. */
	@Override
	public void run(Layer layer, long currentTime) {
		// The 40 ms tail past endUs lets a frame that arrives slightly late still land on the
		// clamped end value.
		if (currentTime >= this.startUs && currentTime <= this.endUs + 40000 && layer != null) {

			// Example: start 0, duration 2 s, values 0 to 1, so scale is 2 and delta is 1. At
			// 500000 us the value is 0.5 / 2 * 1 + 0 = 0.25.
			float nowValue = (currentTime - this.startUs) / 1000000.0f / scale * delta + startValue;
			if ((delta > 0) && (nowValue > endValue)) {// 渐显动画时,如果大于了目标值,强制为目标值
				nowValue = endValue;
			}
			if ((delta < 0) && (nowValue < endValue)) {// 渐灭动画时,如果小于了目标值,强制为目标值
				nowValue = endValue;
			}
			layer.setRedPercent(nowValue);
			layer.setGreenPercent(nowValue);
			layer.setBluePercent(nowValue);
			layer.setAlphaPercent(nowValue);
		}

	}

}
