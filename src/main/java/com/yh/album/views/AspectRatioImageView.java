/*
 * Sizes the image view to the width offered by its parent and a height of 285/504 of that width
 * once a drawable is set; without a drawable it measures normally.
 */
package com.yh.album.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 *         有图片时按 504:285 的宽高比显示的 ImageView
 */
public class AspectRatioImageView extends AppCompatImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                if (getDrawable() != null) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    // Integer arithmetic rounds down, so width 1008 gives height 570 and width 500
                    // gives 282. The mode of the width spec is ignored.
                    setMeasuredDimension(widthSize, widthSize * 285 / 504);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        }

}
