// Stand-in for the ratio-layout library's RatioImageView: an ImageView that measures itself to a set width:height ratio.
package net.soulwolf.widget.ratiolayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.soulwolf.widget.ratiolayout.RatioDatumMode;
import net.soulwolf.widget.ratiolayout.RatioMeasureDelegate;

public class RatioImageView extends ImageView {

    private final RatioMeasureDelegate ratioDelegate = new RatioMeasureDelegate(this);

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(RatioDatumMode mode, float widthRatio, float heightRatio) {
        ratioDelegate.setRatio(mode, widthRatio, heightRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ratioDelegate.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(ratioDelegate.getWidthMeasureSpec(), ratioDelegate.getHeightMeasureSpec());
    }
}
