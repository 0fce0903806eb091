package com.lansosdk.box;

import android.content.Context;

/** A DrawPad rendered on a view. */
public class DrawPadRenderer {
    protected Context context;
    protected int width;
    protected int height;

    /**
     * Keeps the context and size exactly as given; subclasses read the fields directly.
     */
    public DrawPadRenderer(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }
}
