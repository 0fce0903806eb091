/*
 * Wraps Glide loads into an ImageView, either plain, centre-cropped with rounded corners, or
 * circle-cropped, plus a bitmap load that reports back through ImageCallback.
 */
package com.yh.album.basic.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yh.album.app.GlobalApplication;

/**
 * Loads images (URLs or file paths, taken as given) through Glide.
 */
public class ImageLoader {

    public interface ImageCallback {
        /**
         * Called on the main thread; the bitmap is null when loading failed.
         */
        void onBitmapLoaded(Bitmap bitmap);
    }

    public static void loadImage(String url, ImageView imageView) {
        Glide.with(imageView).load(url).into(imageView);
    }

    /**
     * Centre-cropped, with corners rounded by radius dp.
     */
    public static void loadRoundedImage(String url, ImageView imageView, int radius) {
        // Clamped to at least 1 px because RoundedCorners needs a positive radius, so 0 dp gives 1
        // px.
        int radiusPx = Math.max(1, AndroidUtils.dpToPx(imageView.getContext(), radius));
        // CenterCrop runs first, so the corners are rounded on the cropped image that fills the
        // view.
        Glide.with(imageView).load(url)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(radiusPx))))
                .into(imageView);
    }

    public static void loadCircleImage(String path, ImageView imageView) {
        Glide.with(imageView).load(path).apply(RequestOptions.circleCropTransform()).into(imageView);
    }

    /**
     * Loads the image as a bitmap of at most width x height.
     */
    public static void loadBitmap(String url, int width, int height, final ImageCallback callback) {
        // Tied to the application context, so the load is not cancelled along with a screen;
        // CustomTarget asks Glide for a bitmap no larger than width x height.
        Glide.with(GlobalApplication.getAppContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                callback.onBitmapLoaded(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed load also calls back, with null.
                callback.onBitmapLoaded(null);
            }

            // Nothing holds the bitmap here, so there is nothing to release when Glide clears it.
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
