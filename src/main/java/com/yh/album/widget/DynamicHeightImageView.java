/*
 * ImageView whose height follows its measured width by a settable ratio; with the default ratio of
 * 0 it measures as a plain ImageView.
 */
package com.yh.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicHeightImageView extends ImageView {

    private float ratio = 0.0f;

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * 设置宽高百分比
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (ratio != 0.0f) {
            // 按照指定宽高计算
            int width = getMeasuredWidth();
            // Height is ratio times width, truncated: width 300 with ratio 0.75 gives 225.
            setMeasuredDimension(width, (int) (ratio * width));
        }

    }
}
