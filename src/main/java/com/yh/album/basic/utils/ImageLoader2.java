/*
 * Loads image files into ImageViews in the background. display first asks loadBitmap, which either
 * answers from an in-memory LRU cache or queues a decode on a two-thread pool and returns null.
 * The worker decodes a downscaled bitmap, caches it by file path and posts it to a Handler bound
 * to the thread that built the loader, so construction belongs on the main thread. A placeholder
 * shows until the result arrives.
 */
package com.yh.album.basic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.yh.album.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片
 */
public class ImageLoader2 {

	// 创建线程池
	private ExecutorService executor = Executors.newFixedThreadPool(2);

	// 主线程handler
	private Handler mainHandler = new Handler();

	// 缓存
	private LruCache<String, Bitmap> memoryCache;

	// 设置限制宽高
	private int maxWidth;
	private int maxHeight;

	// 初始化
	public ImageLoader2(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		// 创建缓存
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The budget is in bytes because sizeOf counts bytes: a 256 MB heap limit gives 256/8 = 32
		// MB of bitmaps before the least recently used ones are evicted.
		int cacheSize = maxMemory / 8;
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return sizeOfBitmap(key, value);
			}

			protected int sizeOfBitmap(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	// 加载图片
	private Bitmap loadBitmap(final int sampleSize, final String path, final BitmapCallback callback) {
		if(memoryCache.get(path)!=null){
			return memoryCache.get(path);
		}else{
			// 提交到线程池
			executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// 1. inJustDecodeBounds只是解码边界（宽、高），不解码内容，很快
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, opts);
						int width = opts.outWidth;
						int height = opts.outHeight;
						// A zero size means the bounds decode failed, for example on a missing or
						// unreadable file; the task then ends without calling back, so the view
						// keeps its placeholder.
						if (width == 0 || height == 0) {
							return;
						}
						// 2. 计算inSampleSize
						// inSampleSize = 2,表示length/2,width/2
						opts.inSampleSize = sampleSize;
						// Integer division scales the caller's factor by the longer side:
						// sampleSize 1, width 4000 and maxWidth 1080 give 1 × (4000/1080) = 3.
						// maxWidth and maxHeight must be positive, or the division throws, the
						// catch below prints the error and no callback runs.
						if (width > height) {
							if (width > maxWidth) {
								opts.inSampleSize *= (width / maxWidth);
							}
						} else if (height > maxHeight) {
							opts.inSampleSize *= (height / maxHeight);
						}

						// 3 使用上面计算的inSampleSize加载图片
						opts.inJustDecodeBounds = false;
						final Bitmap ret = BitmapFactory.decodeFile(path, opts);

						// 4 缓存
						memoryCache.put(path, ret);

						// 5 返回
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onBitmapLoaded(ret);
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return null;
		}
	}

	public void display(int sampleSize,final String path,final ImageView imageview){
		final Bitmap bmp = loadBitmap(sampleSize,path, new BitmapCallback() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				// Drops results for views that were rebound to another path in the meantime. The
				// tag must be set before display is called, because equals on a null tag throws.
				if(imageview.getTag().equals(path)){
					if(  bitmap != null ){
						imageview.setImageBitmap(bitmap);
					}else{
						imageview.setImageResource(R.drawable.defaut_pic);
					}
				}
			}
		});
		if(bmp!=null){
			if(imageview.getTag().equals(path)){
				imageview.setImageBitmap(bmp);
			}
		}else{
			imageview.setImageResource(R.drawable.defaut_pic);
		}
	}

	public interface BitmapCallback {
		public void onBitmapLoaded(Bitmap bitmap);
	}
}
