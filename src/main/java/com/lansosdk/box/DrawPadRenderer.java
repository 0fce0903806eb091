package com.lansosdk.box;

import android.content.Context;

/** A DrawPad rendered on a view. */
public class DrawPadRenderer {

    public DrawPadRenderer(Context context, int width, int height) {
        throw new UnsupportedOperationException();
    }
}
