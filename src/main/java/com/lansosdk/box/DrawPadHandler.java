/*
 * Turns messages posted to it into DrawPad listener and notify calls on the given Looper's thread.
 * Times that do not fit one int are rebuilt from arg1 and arg2. Pixel buffers from snapshots and
 * output frames become ARGB_8888 bitmaps before the pad gets them.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.Buffer;

/** Delivers DrawPad messages to its listeners on the creator's Looper. */
public class DrawPadHandler extends Handler {

    private final DrawPad pad;

    public DrawPadHandler(DrawPad owner, DrawPad pad, Looper looper) {
        super(looper);
        this.pad = pad;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 303: // run time in µs, high and low 32 bits in arg1/arg2
                long timeUs = joinTime(msg);
                if (pad.progressListener != null) {
                    pad.progressListener.onProgress(pad, timeUs);
                }
                if (pad.runTimeListener != null) {
                    pad.runTimeListener.onRunTime(pad, timeUs);
                }
                break;
            case 304:
                pad.doOnCompletedListener();
                break;
            case 305: // snapshot read through a PixelReader
            case 309: // snapshot read with glReadPixels
                pad.notifySnapShot(toBitmap(msg.arg1, msg.arg2, (Buffer) msg.obj));
                break;
            case 307: // every sender puts an error code (DrawPad.ERROR_*) in arg1
                pad.notifyError(msg.arg1);
                break;
            case 308:
                OutFrameData data = (OutFrameData) msg.obj;
                pad.outputFrame(toBitmap(data.width, data.height, data.buffer), data.ptsUs);
                break;
            case 310:
                pad.notifyThreadProgress(joinTime(msg));
                break;
            // Codes not listed here, including 306, are dropped.
            default:
                break;
        }
    }

    private static long joinTime(Message msg) {
        // The mask stops a negative arg2 from filling the high half: arg1 = 1 with arg2 = -1 gives
        // 4,294,967,296 + 4,294,967,295 = 8,589,934,591.
        return ((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL);
    }

    private static Bitmap toBitmap(int width, int height, Buffer pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position, so rewinding starts it at
        // the first pixel even if the sender left the position at the end.
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
