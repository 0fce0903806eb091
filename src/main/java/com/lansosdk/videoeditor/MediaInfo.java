package com.lansosdk.videoeditor;

import com.lansosdk.box.BoxMediaInfo;

/** Tracks, sizes and durations of a media file; vDuration in seconds, width and height as displayed. */
public class MediaInfo extends BoxMediaInfo {
    public int width;
    public int height;

    public MediaInfo(String path) {
        super(path, false);
    }

    @Override
    public boolean prepare() {
        boolean ok = super.prepare();
        // Copied even when super.prepare fails, so they hold whatever the getters give then.
        width = getWidth();
        height = getHeight();
        return ok;
    }

    @Override
    public String toString() {
        return "MediaInfo[" + path + " video " + width + "x" + height + " rotate " + vRotateAngle + " "
                + vFrameRate + "fps " + vBitRate + "bps " + vDuration + "s, audio " + aSampleRate + "Hz x"
                + aChannels + " " + aDuration + "s]";
    }
}
