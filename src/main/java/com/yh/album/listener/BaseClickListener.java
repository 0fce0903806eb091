package com.yh.album.listener;

import android.view.View;

/**
 * Anti double-click: after a click the view takes no clicks for MIN_CLICK_INTERVAL ms.
 * Subclasses call super.onClick(v) before their own work.
 */
public class BaseClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL = 500;

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        // The view is set clickable again after 500 ms, even if it was not clickable before this
        // click.
        v.setClickable(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, MIN_CLICK_INTERVAL);
    }
}
