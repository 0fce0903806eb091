// Stand-in for the image-crop library's ImageCropView: an ImageView showing a decoded image file whose
// cropped image is the largest centred part of that image with the set aspect ratio (no zoom or pan).
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageCropView extends ImageView {

    private Bitmap bitmap;
    private int aspectWidth;
    private int aspectHeight;
    private boolean changingScale;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageFilePath(String path) {
        bitmap = BitmapFactory.decodeFile(path);
        setImageBitmap(bitmap);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
    }

    /** True while a two-finger (pinch) gesture is on the view. */
    public boolean isChangingScale() {
        return changingScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                changingScale = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                changingScale = event.getPointerCount() > 2;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                changingScale = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** The largest centred part of the image with the set aspect ratio; the whole image when none is set. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            return Bitmap.createBitmap(bitmap);
        }
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * aspectHeight > (long) height * aspectWidth) {
            cropWidth = Math.max(1, Math.round((float) height * aspectWidth / aspectHeight));
        } else {
            cropHeight = Math.max(1, Math.round((float) width * aspectHeight / aspectWidth));
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
