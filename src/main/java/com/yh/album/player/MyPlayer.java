/*
 * Extends the library video player so that, in normal windows, it sizes itself from one measured
 * side and a width:height ratio. It also passes the playing and auto-complete state changes to an
 * optional listener. setRatio stores the mode and both ratio terms and asks for a new layout,
 * which onMeasure then reads. Until both terms are positive, the inherited measuring is used
 * unchanged.
 */
package com.yh.album.player;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JZVideoPlayerStandard;
import net.soulwolf.widget.ratiolayout.RatioDatumMode;

/**
 * Video player that measures itself to a width:height ratio and reports playing/completion.
 */
public class MyPlayer extends JZVideoPlayerStandard {

    /** Which side is given; the other follows the ratio set by setRatio. */
    public RatioDatumMode datumMode = RatioDatumMode.DATUM_WIDTH;
    /**
     * Width and height terms of the ratio; both stay zero until setRatio is called, and while
     * either is not positive onMeasure keeps the inherited measuring.
     */
    private float widthRatio;
    private float heightRatio;
    /**
     * Optional; while null, the state callbacks only run the inherited behaviour.
     */
    private StateListener stateListener;

    public MyPlayer(Context context) {
        super(context);
    }

    public MyPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(RatioDatumMode mode, float widthRatio, float heightRatio) {
        this.datumMode = mode;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        // Without a new layout pass the view would keep its old size until something else
        // triggered measuring.
        requestLayout();
    }

    public void setStatePlayerListener(StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fullscreen and tiny windows keep the player's own measuring, as does an unset ratio.
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN || currentScreen == SCREEN_WINDOW_TINY
                || datumMode == null || widthRatio <= 0 || heightRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Height is given: with a 300 px height and a 16:9 ratio the width is round(300 * 16 / 9)
        // = 533, and both sizes go on as EXACTLY specs.
        if (datumMode == RatioDatumMode.DATUM_HEIGHT) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = Math.round(height * widthRatio / heightRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            // Width is given, the default: a 1080 px width at 16:9 gives round(1080 * 9 / 16) =
            // round(607.5) = 608 px height.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width * heightRatio / widthRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onStatePlaying() {
        // The inherited state handling runs first, and only then is the listener told.
        super.onStatePlaying();
        if (stateListener != null) {
            stateListener.onStatePlaying();
        }
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        if (stateListener != null) {
            stateListener.onStateAutoComplete();
        }
    }

    public interface StateListener {
        void onStateAutoComplete();

        void onStatePlaying();
    }
}
