package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.util.Log;

import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A layer playing a GIF, looping, on the pad's clock. */
public class GifLayer extends QuadLayer {

    private Movie movie;
    private Bitmap frame;
    private Canvas canvas;
    /**
     * -1 until the first frame is uploaded; loadTexture is handed the last id each time.
     */
    private int frameTexture = -1;
    /**
     * -1 matches no frame time, so the first advanceFrame always draws.
     */
    private int shownTimeMs = -1;
    private boolean frameChanged = false;

    public GifLayer(String path, int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        setMovie(Movie.decodeFile(path));
    }

    public GifLayer(Context context, int resId, int padWidth, int padHeight, GPUImageFilter filter,
                    DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        Movie m = null;
        try {
            InputStream in = context.getResources().openRawResource(resId);
            m = Movie.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("GifLayer", "cannot read gif resource " + resId + ": " + e);
        }
        setMovie(m);
    }

    private void setMovie(Movie m) {
        movie = m;
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            // The layer takes the GIF's own size.
            layerWidth = movie.width();
            layerHeight = movie.height();
            frame = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(frame);
        } else {
            Log.e("GifLayer", "gif cannot be decoded");
            // An undecodable GIF leaves movie null, and advanceFrame then draws nothing.
            movie = null;
        }
    }

    /** Draws the GIF's frame for the layer's current time (looping over the GIF's duration) when it changed. */
    public void advanceFrame() {
        if (movie == null) {
            return;
        }
        int duration = movie.duration();
        // timestamp is in µs: at 2500000 µs a 1000 ms GIF shows its frame at 500 ms. A zero
        // duration always shows frame 0, drawn once.
        int timeMs = duration > 0 ? (int) ((timestamp / 1000) % duration) : 0;
        if (timeMs != shownTimeMs) {
            shownTimeMs = timeMs;
            movie.setTime(timeMs);
            // Cleared first so transparent parts of a frame don't keep the previous one.
            frame.eraseColor(Color.TRANSPARENT);
            movie.draw(canvas, 0, 0);
            frameChanged = true;
        }
    }

    @Override
    protected void runAnimations() {
        // Uploads any new frame before the base class runs, then points the layer at that texture.
        drawContent();
        super.runAnimations();
        setTextureId(frameTexture);
    }

    @Override
    protected void updateContent() {
        // Nothing is drawn until a GIF frame has been uploaded.
        if (frameTexture != -1) {
            super.updateContent();
        }
    }

    @Override
    protected boolean isContentReady() {
        // Ready only while a drawn frame waits for upload.
        return frameChanged;
    }

    /** Uploads the last drawn GIF frame to the layer's texture. */
    @Override
    protected void drawContent() {
        if (frameChanged) {
            frameTexture = BitmapTextureLoader.loadTexture(frame, frameTexture, false);
            frameChanged = false;
        }
    }

    @Override
    protected void release() {
        // A recycled bitmap can't be drawn again, so the reference is dropped.
        super.release();
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
        movie = null;
    }
}
