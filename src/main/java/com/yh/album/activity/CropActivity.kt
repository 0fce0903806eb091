/*
 * Lets the user crop an image file named by the caller to a fixed aspect ratio, then saves the
 * scaled result and returns its path. onCreate reads the extras first, then binds the crop view,
 * then configures the view and buttons. setupListeners uses the view that bindViews sets, so this
 * order must hold. On accept, the cropped bitmap goes to saveCroppedBitmap, which writes it under
 * a timestamped name and asks the media scanner to index it. The scan callback sets RESULT_OK with
 * a "path" extra and finishes. Every failure shows a toast and finishes without setting a result,
 * so the caller gets the default canceled result.
 */
package com.yh.album.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.naver.android.helloyako.imagecrop.view.ImageCropView
import com.yh.album.R
import com.yh.album.basic.utils.BitmapUtils
import com.yh.album.basic.utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class CropActivity : Activity() {

    /**
     * Null until bindViews runs; the !! uses in setupListeners throw if it is still unset.
     */
    private var imageCropView: ImageCropView? = null
    private var imagePath: String? = null
    /**
     * Defaults apply when the intent has no "width" or "height" extra; the pair sets both the crop
     * frame's ratio and the final pixel size.
     */
    private var cropWidth = 540
    private var cropHeight = 960

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        loadExtras()
        bindViews()
        setupListeners()
    }

    private fun loadExtras() {
        imagePath = intent.getStringExtra("path")
        cropWidth = intent.getIntExtra("width", 540)
        cropHeight = intent.getIntExtra("height", 960)
    }

    private fun setupListeners() {
        // An absent or empty path leaves the view without a file to show.
        if (!TextUtils.isEmpty(imagePath)) {
            imageCropView!!.setImageFilePath(imagePath)
        }
        // With the defaults, 540 by 960 gives a 9:16 frame.
        imageCropView!!.setAspectRatio(cropWidth, cropHeight)

        val acceptButton = findViewById<View>(R.id.tv_edit)!!
        acceptButton.setOnClickListener {
            try {
                // A tap during a scale gesture is ignored with no toast, so the user must tap
                // again once it settles.
                if (!imageCropView!!.isChangingScale()) {
                    val croppedBitmap: Bitmap? = try {
                        imageCropView!!.croppedImage
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        null
                    }
                    // A recycled bitmap can't be compressed, so it counts as a failure.
                    if (croppedBitmap != null && !croppedBitmap.isRecycled) {
                        saveCroppedBitmap(croppedBitmap)
                    } else {
                        Toast.makeText(applicationContext, "截图失败", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, "截图失败", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        findViewById<View>(R.id.tv_back)!!.setOnClickListener {
            finish()
        }

        val cancelButton = findViewById<View>(R.id.tv_back)!!
        cancelButton.setOnClickListener {
            finish()
        }
    }

    private fun bindViews() {
        imageCropView = findViewById<View>(R.id.image) as ImageCropView
    }

    @SuppressLint("SimpleDateFormat")
    private fun saveCroppedBitmap(bitmap: Bitmap): File? {
        var outStream: FileOutputStream? = null
        var croppedFile: File? = null

        try {
            val wpSourcePath = FileUtils.getpicgroundPath()
            // Every occurrence of "pic/" loses its slash, so a path like a/pic/ becomes a/pic.
            val wpCropPath = wpSourcePath!!.replace("pic/", "pic")
            val directory = File(wpCropPath, "")

            if (!directory.exists())
                // mkdir creates only the last level and its result is unchecked; if the directory
                // is still missing, the FileOutputStream constructor throws into the catch below.
                directory.mkdir()

            val timestampFormat = SimpleDateFormat("yyyyMMdd-HHmmss")
            // Names have one-second resolution, so two saves in the same second share a name and
            // the second overwrites the first.
            val filename = timestampFormat.format(Date()) + ".png"
            croppedFile = File(directory, filename)
            outStream = FileOutputStream(croppedFile)
            var cropBitmap = bitmap
            // Scales to exactly cropWidth by cropHeight; a null result makes !! throw, and the
            // catch below handles that failure.
            cropBitmap = BitmapUtils.scaleBitmap(cropBitmap, cropWidth, cropHeight)!!
            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)

            // Return the scanned file path to the caller once the media scanner is done
            MediaScannerConnection.scanFile(this,
                arrayOf(croppedFile.absolutePath), null, object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                }

                // The callback may arrive off the main thread, hence runOnUiThread around
                // setResult and finish.
                override fun onScanCompleted(path: String, uri: Uri?) {
                    runOnUiThread {
                        val intent = Intent()
                        intent.putExtra("path", path)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(applicationContext, "截图失败", Toast.LENGTH_SHORT).show()
            finish()
        } finally {
            // This runs right after the scan is requested, not after it completes; errors from
            // flush or close are swallowed.
            try {
                if (outStream != null) {
                    outStream!!.flush()
                    outStream!!.close()
                }
            } catch (ignored: Exception) {
            }

        }
        return croppedFile
    }

    companion object {
        const val TAG = "CropActivity"
    }
}
