/*
 * Measures as width by half-width when a drawable is present, and falls back to normal ImageView
 * measuring otherwise.
 */
package com.yh.album.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *         有图片时按 2:1 的宽高比显示的 ImageView
 */
public class AspectRatioImageView1 extends ImageView {

	public AspectRatioImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                if (getDrawable() != null) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    // Height is the width halved with integer division, so 721 gives 360; the
                    // height spec is not consulted at all.
                    setMeasuredDimension(widthSize, widthSize / 2);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        }
}
