// Stand-in for the pull-to-refresh widget SmartPullableLayout: a FrameLayout hosting one scrollable child.
// Dragging down while the child is at its top (or up while it is at its bottom, when pull-up is enabled)
// past a threshold starts a pull: the child stays shifted and the listener is called, until
// stopPullBehavior() ends the pull.
package com.handmark.pulltorefresh.library.smartpull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SmartPullableLayout extends FrameLayout {

    public interface OnPullListener {
        void onPullDown();

        void onPullUp();
    }

    private static final float DRAG_RESISTANCE = 0.5f;

    private final int touchSlop;
    private final int threshold;
    private boolean pullUpEnabled = true;
    private OnPullListener onPullListener;
    private float downY;
    private boolean dragging;
    private boolean draggingDown;
    private boolean pulling;

    public SmartPullableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = Math.round(64 * context.getResources().getDisplayMetrics().density);
    }

    public void setPullUpEnabled(boolean enabled) {
        pullUpEnabled = enabled;
    }

    public void setOnPullListener(OnPullListener listener) {
        onPullListener = listener;
    }

    /** Ends the current pull: the child goes back to its place and new pulls are accepted. */
    public void stopPullBehavior() {
        pulling = false;
        dragging = false;
        View child = getContent();
        if (child != null) {
            child.animate().translationY(0).setDuration(200).start();
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canStartPull(float dy) {
        View child = getContent();
        if (pulling || child == null) {
            return false;
        }
        if (dy > touchSlop) {
            return !child.canScrollVertically(-1);
        }
        return dy < -touchSlop && pullUpEnabled && !child.canScrollVertically(1);
    }

    private void startDrag(float dy) {
        dragging = true;
        draggingDown = dy > 0;
    }

    /** The child's shift for a drag of dy, kept on the side the drag started on. */
    private float dragOffset(float dy) {
        float offset = dy * DRAG_RESISTANCE;
        return draggingDown ? Math.max(0, offset) : Math.min(0, offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canStartPull(ev.getY() - downY)) {
                    startDrag(ev.getY() - downY);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View child = getContent();
        if (child == null || pulling) {
            return super.onTouchEvent(ev);
        }
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canStartPull(dy)) {
                    startDrag(dy);
                }
                if (dragging) {
                    child.setTranslationY(dragOffset(dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean released = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP;
                dragging = false;
                if (released && Math.abs(dragOffset(dy)) >= threshold) {
                    pulling = true;
                    child.setTranslationY(draggingDown ? threshold : -threshold);
                    if (onPullListener != null) {
                        if (draggingDown) {
                            onPullListener.onPullDown();
                        } else {
                            onPullListener.onPullUp();
                        }
                    }
                } else {
                    child.animate().translationY(0).setDuration(200).start();
                }
                return true;
            default:
                return true;
        }
    }
}
