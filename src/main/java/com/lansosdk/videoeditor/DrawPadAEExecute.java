/*
 * Makes DrawPadAERunnable usable from this package: both constructors pass the context and paths
 * straight through, and start returns whatever startDrawPad returns.
 */
package com.lansosdk.videoeditor;

import android.content.Context;

import com.lansosdk.box.DrawPadAERunnable;

/** Runs an AE composition to an MP4 file. */
public class DrawPadAEExecute extends DrawPadAERunnable {

    public DrawPadAEExecute(Context context, String dstPath) {
        super(context, dstPath);
    }

    public DrawPadAEExecute(Context context, String srcPath, String dstPath) {
        super(context, srcPath, dstPath);
    }

    public boolean start() {
        return startDrawPad();
    }
}
