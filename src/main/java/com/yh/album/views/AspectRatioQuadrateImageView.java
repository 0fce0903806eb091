/*
 * Makes the view square once it holds a drawable, using the parent's offered width for both sides;
 * without a drawable it measures as a plain ImageView.
 */
package com.yh.album.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *         有图片时按正方形显示的 ImageView
 */
public class AspectRatioQuadrateImageView extends ImageView {

	public AspectRatioQuadrateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioQuadrateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                if (getDrawable() != null) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    // Both sides take the width spec's size whatever its mode, so a wrap_content
                    // height still ends up equal to the width.
                    setMeasuredDimension(widthSize, widthSize);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        }
}
