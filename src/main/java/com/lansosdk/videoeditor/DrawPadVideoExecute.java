/*
 * Adds nothing to DrawPadVideoRunnable: its one constructor hands the source path, width, height,
 * bitrate, filter and output path straight to it.
 */
package com.lansosdk.videoeditor;

import android.content.Context;

import com.lansosdk.box.DrawPadVideoRunnable;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Runs a video pad to an MP4 file. */
public class DrawPadVideoExecute extends DrawPadVideoRunnable {

    public DrawPadVideoExecute(Context context, String srcPath, int width, int height, int bitrate,
                               GPUImageFilter filter, String dstPath) {
        super(context, srcPath, width, height, bitrate, filter, dstPath);
    }
}
