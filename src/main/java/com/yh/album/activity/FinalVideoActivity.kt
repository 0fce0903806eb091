/*
 * Plays a finished video passed in by path and lets the user move it into the camera folder,
 * optionally handing off to another app afterwards. initData reads the required "videopath" extra,
 * probes its dimensions and picks the save directory. showPlayer runs last because it sizes the
 * player from those dimensions. Saving copies the file to a timestamped name, deletes the source
 * and sets saved, after which further saves only repeat the success message. Each save requests a
 * media scan of the new file two ways, through a scanner connection and through a scan broadcast.
 */
package com.yh.album.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import cn.jzvd.JZVideoPlayer
import com.lansosdk.videoeditor.MediaInfo
import com.lansosdk.videoeditor.SDKFileUtils
import com.yh.album.R
import com.yh.album.app.BaseActivity
import com.yh.album.basic.login.WeixinHelper
import com.yh.album.basic.utils.BitmapUtils
import com.yh.album.basic.utils.DateUtils
import com.yh.album.basic.utils.FileUtils
import com.yh.album.basic.utils.SdCardUtils
import com.yh.album.basic.utils.ToastUtil
import com.yh.album.player.MyPlayer
import net.soulwolf.widget.ratiolayout.RatioDatumMode
import java.io.File

class FinalVideoActivity : BaseActivity() {
    /**
     * Stays 0 when probing fails, and is passed as is to the player's ratio.
     */
    var videoWidth = 0
    var videoHeight = 0

    private var scanConnection:MediaScanConnection? = null
    private val savedMessage = "已成功保存到手机相册"
    /**
     * DCIM/Camera is the default; prepareSaveDirectory may swap it for a root-level folder.
     */
    private var saveDirectory = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM).absolutePath + "/Camera"
    private lateinit var mVideoPath: String
    /** Set once a save or share has moved the video into saveDirectory. */
    private var saved = false

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_video)

        initData()
        initHeader()
        initButtons()

        showPlayer(mVideoPath)
    }

    private fun initData() {
        // A missing extra makes !! throw, and the activity fails in onCreate.
        mVideoPath = intent.getStringExtra("videopath")!!
        probeVideo(mVideoPath)
        prepareSaveDirectory()
    }

    private fun probeVideo(path: String) {
        if (!TextUtils.isEmpty(path)) {
            val info = MediaInfo(path)
            // When prepare returns false, the dimensions stay 0 by 0.
            if (info.prepare()) {
                videoWidth = info.width
                videoHeight = info.height
            }
        }
    }


    private fun prepareSaveDirectory() {
        // The root-level "相机" folder is used only if it already exists as a directory; otherwise
        // DCIM/Camera is kept.
        if (SdCardUtils.hasSdCard()) {
            val galleryDir = File(Environment.getExternalStorageDirectory(), "相机")
            if (galleryDir.exists() && galleryDir.isDirectory) {
                saveDirectory = galleryDir.absolutePath
            }
        }

        val saveDirectoryFile = File(saveDirectory)
        if (!saveDirectoryFile.exists()) {
            // mkdir creates one level only, and its result is printed but not acted on.
            println("create camera dir = " + saveDirectoryFile.mkdir())
        }
    }

    private fun initHeader() {
        val title = findViewById<View>(R.id.tv_header_title) as TextView
        title.text = "视频保存/分享"
        val back = findViewById<View>(R.id.tv_header_back) as TextView
        back.setOnClickListener { finish() }
    }

    private fun initButtons() {
        val btnSave = findViewById<View>(R.id.btn_save) as Button
        // Both buttons pass isDel as true, so every successful save removes the source.
        btnSave.setOnClickListener { saveVideo(mVideoPath, true) }
        val btnShare = findViewById<View>(R.id.btn_share) as Button
        btnShare.setOnClickListener {
            // Sharing also saves and deletes the source; after a save it only reports that copy.
            saveVideo(mVideoPath, true)
            // The save above runs whether or not the app is installed; only the launch depends on
            // it.
            if (WeixinHelper.isWxInstalled(applicationContext)) {
                WeixinHelper.launchWeixin(applicationContext)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases every player when the activity leaves the foreground.
        JZVideoPlayer.releaseAllVideos()
    }

    override fun onBackPressed() {
        // The activity finishes only when the player does not consume the press itself.
        if (!JZVideoPlayer.backPress()) {
            finish()
        }
    }

    private fun showPlayer(url: String) {
        if (url.isNotEmpty()) {
            val myPlayer = findViewById<View>(R.id.myPlayer) as MyPlayer

            // Height is the fixed side and width follows the ratio; a 1080 by 1920 video gives
            // 9:16.
            myPlayer.datumMode = RatioDatumMode.DATUM_HEIGHT
            myPlayer.setRatio(RatioDatumMode.DATUM_HEIGHT,videoWidth.toFloat(),videoHeight.toFloat())

            myPlayer.setUp(url,0,"")
            // A frame from the file serves as the thumbnail shown before playback starts.
            myPlayer.thumbImageView.setImageBitmap(BitmapUtils.getVideoFrame(url))
            myPlayer.startVideo()
        }

    }

    private fun saveVideo(videoPath: String, isDel: Boolean) {
        println("isDel :$isDel")
        // The source is gone once moved, so a later save or share reports the saved copy.
        if (saved) {
            runOnUiThread { ToastUtil.getInstance().showToastMessage(savedMessage) }
            return
        }
        val newFile = (saveDirectory + File.separator
                + DateUtils.getTimestamp() + ".mp4")
        SDKFileUtils.createFile(saveDirectory, ".mp4")
        // The source is deleted only after a whole copy, otherwise the only copy of the video is
        // lost.
        val copied = FileUtils.copyFile(videoPath, newFile)
        // If the copy succeeds but the delete throws, saved stays false, and the next save copies
        // again under a new timestamp.
        if (isDel && copied) {
            try {
                FileUtils.deleteFile(videoPath)
                saved = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // The scan is requested even when the copy failed.
        scanConnection = MediaScanConnection(applicationContext, null, newFile)
        scanConnection!!.connect()

        scanMediaFile(newFile)
        // The toast reflects only the copy's outcome, not the delete's.
        runOnUiThread { ToastUtil.getInstance().showToastMessage(if (copied) savedMessage else "保存失败") }
    }

    private fun scanMediaFile(path: String) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        mediaScanIntent.data = Uri.fromFile(File(path))
        sendBroadcast(mediaScanIntent)
    }

    /**
     * Starts the scan as soon as the scanner service connects; the null client means no completion
     * callback reaches this activity.
     */
    inner class MediaScanConnection(context: Context, client:
    MediaScannerConnection.MediaScannerConnectionClient?, private val filepath: String) :
        MediaScannerConnection(context,client) {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            super.onServiceConnected(className, service)
            scanFile(filepath, "video/avc")
        }
    }
}
