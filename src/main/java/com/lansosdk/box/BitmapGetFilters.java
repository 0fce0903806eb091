/*
 * Renders one bitmap through a list of GPUImage filters in turn on its own thread and hands each
 * result to a listener as an ARGB_8888 bitmap. start spawns the thread only when an out-frame
 * listener is set, then blocks until run has set up an off-screen SurfaceRenderer. run applies
 * each filter to a BitmapLayer, reads the pixels back through PixelReader or glReadPixels, and
 * signals again when done. lock and frameSignal form a handshake between that thread and start,
 * stop and waitForFinish. Clearing running stops the loop before its next filter.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class BitmapGetFilters implements Runnable {
	private Bitmap sourceBitmap;
	private int width;
	private int height;
	private ArrayList<GPUImageFilter> filters;

	private final Object lock = new Object();
	private volatile boolean frameSignal = false;

	private BitmapLayer bitmapLayer;
	private IntBuffer pixelBuffer;
	private SurfaceRenderer renderer;
	private float rotation = 0;

	private onGetFiltersOutFrameListener outFrameListener = null;
	private onGetFiltersCompletedListener completedListener = null;

	private boolean ready = false;
	private boolean running = false;

	private PixelReader pixelReader = null;

	public BitmapGetFilters(Context context, Bitmap bitmap, ArrayList<GPUImageFilter> filters) {
		running = false;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		this.sourceBitmap = bitmap;
		this.filters = filters;
	}

	private void waitSignal() {
		// The flag is consumed after the wait, so a signal sent before the wait is not lost.
		synchronized (lock) {
			while (!frameSignal) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			frameSignal = false;
		}
	}

	private void signal() {
		synchronized (lock) {
			frameSignal = true;
			lock.notify();
		}
	}

	private void emitOutFrame() {
		if (outFrameListener != null) {
			ByteBuffer buffer = pixelReader.readPixels();
			if (buffer != null) {
				// width and height here are the aligned, possibly swapped render size, not the
				// source bitmap's size.
				Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bmp.copyPixelsFromBuffer(buffer);
				outFrameListener.onOutFrame(this, bmp);
			}
		}
	}

	public BitmapLayer getBitmapLayer() {
		return bitmapLayer;
	}

	public boolean isRunning() {
		return this.running;
	}

	public void release() {
		stop();
	}

	@Override
	public void run() {

		try {
			// Sizes are settled before any buffer is created, so the renderer, PixelReader, pixel
			// buffer, layer and output bitmaps all share one size.
			width = GlUtils.alignSize(width);
			height = GlUtils.alignSize(height);

			/* 如果画面被旋转,则对调宽高. */
			if (rotation == 90 || rotation == 270) {
				// At 90 or 270 degrees the output is rendered with width and height exchanged, to
				// hold the rotated layer.
				int temp = width;
				width = height;
				height = temp;
			}

			renderer = new SurfaceRenderer();
			renderer.setSize(width, height);
			renderer.setup();
			renderer.makeCurrent();

			ready = true;
			running = true;

			// This first signal releases start(), which returns ready before any filter is drawn.
			signal();

			GlUtils.setViewport(width, height);
			GlUtils.clearScreen();
			
			pixelReader = new PixelReader(width, height);
			pixelBuffer = IntBuffer.allocate(width * height);
			bitmapLayer = new BitmapLayer(sourceBitmap, width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
			bitmapLayer.initFilters();
			bitmapLayer.setScaledValue(width, height);
			bitmapLayer.setRotate(rotation);

			for (int i = 0; i < this.filters.size(); i++) {

				if (!running) {
					break;
				}

				bitmapLayer.setFilter(filters.get(i));
				
				LayerShader.buildLayer(0, 0, 0, 0);
				
				bitmapLayer.runAnimations();
				bitmapLayer.applyMirror();
				bitmapLayer.updateContent();
				
				LayerShader.destoryLayer();

				if (GlCapability.supportsPixelBuffer()) {
					emitOutFrame();
				} else {
					if (pixelBuffer != null && outFrameListener != null) {
						GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
						Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						bmp.copyPixelsFromBuffer(pixelBuffer);
						outFrameListener.onOutFrame(this, bmp);
					}
				}
			}

			// With pixel-buffer support, one extra emitOutFrame runs after the loop, so the
			// listener may receive one bitmap more than there are filters.
			if (GlCapability.supportsPixelBuffer()) {
				emitOutFrame();
			}

			running = false;
			if (renderer != null) {
				renderer.release();
				renderer = null;
			}

			Log.d("GetFilterBitmap", "Get Filters bitmap completed...");

			if (completedListener != null) {
				completedListener.onCompleted(this);
			}

			// The final signal wakes stop or waitForFinish once the completed listener has
			// returned.
			signal();

		} catch (Exception e) {
			// running is cleared and the waiter signalled on error, so start(), stop() and
			// waitForFinish() do not wait forever.
			running = false;
			signal();
			e.printStackTrace();
			Log.e("GetFilterBitmap", "run is error!!!");
		}
	}

	public void setDrawpadOutFrameListener(onGetFiltersOutFrameListener l) {
		this.outFrameListener = l;
	}
	public void setGetFiltersCompletedListener(onGetFiltersCompletedListener l){
		this.completedListener=l;
	}
	public void setRorate(float angle) {
		this.rotation = angle;
	}

	/**
	 * 设置输出时的宽和高
	 * 
	 * @param width
	 * @param height
	 */
	public void setScaleWH(int width, int height) {
		// Ignored while running, since run reads width and height only when it begins.
		if (width > 0 && height > 0 && !running) {
			this.width = width;
			this.height = height;
		}
	}

	public boolean start() {
		if (!running) {
			// Without an out-frame listener no thread starts and ready is not set, so a first call
			// returns false.
			if (outFrameListener != null) {
				new Thread(this).start();
				waitSignal();
			}
		}
		return ready;
	}

	public void stop() {
		if (running) {
			running = false;
			// Waits for run's final signal. The loop checks running before each filter, so this
			// waits for the current filter and the closing steps.
			waitSignal();
		}
		running = false;
	}

	public void waitForFinish() {
		if (running) {
			waitSignal();
		}
		// After the wait running is already false, so this stop call only clears the flag.
		stop();
	}

}
