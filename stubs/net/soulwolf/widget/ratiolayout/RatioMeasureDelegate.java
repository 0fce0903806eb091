// Stand-in for the ratio-layout library's shared measuring: turns the parent's measure specs into exact
// specs that keep the set width:height ratio.
package net.soulwolf.widget.ratiolayout;

import android.view.View;

public class RatioMeasureDelegate {

    private final View view;
    private RatioDatumMode datumMode;
    private float widthRatio;
    private float heightRatio;
    private int widthMeasureSpec;
    private int heightMeasureSpec;

    public RatioMeasureDelegate(View view) {
        this.view = view;
    }

    public void setRatio(RatioDatumMode mode, float widthRatio, float heightRatio) {
        this.datumMode = mode;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        view.requestLayout();
    }

    /** Computes the specs to measure with; read them back with getWidthMeasureSpec/getHeightMeasureSpec. */
    public void onMeasure(int widthSpec, int heightSpec) {
        widthMeasureSpec = widthSpec;
        heightMeasureSpec = heightSpec;
        if (datumMode == null || widthRatio <= 0 || heightRatio <= 0) {
            return;
        }
        RatioDatumMode mode = datumMode;
        if (mode == RatioDatumMode.DATUM_AUTO) {
            mode = View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.EXACTLY
                    && View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY
                    ? RatioDatumMode.DATUM_HEIGHT : RatioDatumMode.DATUM_WIDTH;
        }
        if (mode == RatioDatumMode.DATUM_WIDTH) {
            int width = View.MeasureSpec.getSize(widthSpec);
            if (width > 0) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(width * heightRatio / widthRatio), View.MeasureSpec.EXACTLY);
            }
        } else {
            int height = View.MeasureSpec.getSize(heightSpec);
            if (height > 0) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(height * widthRatio / heightRatio), View.MeasureSpec.EXACTLY);
            }
        }
    }

    public int getWidthMeasureSpec() {
        return widthMeasureSpec;
    }

    public int getHeightMeasureSpec() {
        return heightMeasureSpec;
    }
}
