/*
 * Shows a horizontal list of templates, plays the selected one's preview video, and on the making
 * button downloads that template's archive, unpacks it, reads its config.json and opens the browse
 * screen. Templates first come from a JSON copy in preferences, then each onResume requests page
 * mPage from BasicRpc. Page 1 replaces the list, re-caches it and auto-plays the first item, while
 * later pages are appended. playTemplate sets mCurrentTemplate, which the download uses; the
 * download path sets mTemplateDir and mElements, which startMaking passes on.
 * TemplateDownloadListener mirrors download callbacks into the task and progress bar, and for a
 * finished zip starts a ZipExtractTask whose success is posted back to the UI thread.
 */
package com.yh.album.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import cn.jzvd.JZVideoPlayer
import com.tangdou.datasdk.model.Template
import com.yh.album.R
import com.yh.album.adapter.TemplateAdapter
import com.yh.album.app.BaseActivity
import com.yh.album.basic.download.DownloadInfo
import com.yh.album.basic.download.DownloadListener
import com.yh.album.basic.download.DownloadManager
import com.yh.album.basic.download.DownloadState
import com.yh.album.basic.permission.PermissionRequester
import com.yh.album.basic.rpc.BasicRpc
import com.yh.album.basic.rpc.ResultCallback
import com.yh.album.basic.rpc.ResultCallbackAdapter
import com.yh.album.basic.utils.ActivityNavigator
import com.yh.album.basic.utils.AndroidUtils
import com.yh.album.basic.utils.FileUtils
import com.yh.album.basic.utils.ImageLoader
import com.yh.album.basic.utils.PrefsUtils
import com.yh.album.basic.utils.StringUtils
import com.yh.album.basic.utils.ToastUtil
import com.yh.album.basic.utils.UrlUtils
import com.yh.album.listener.BaseClickListener
import com.yh.album.models.JsonUtil
import com.yh.album.models.TemplateElement
import com.yh.album.task.TaskExecutor
import com.yh.album.task.ZipExtractTask
import com.yh.album.player.MyPlayer
import net.soulwolf.widget.ratiolayout.RatioDatumMode
import java.io.File

class TemplateDetail : BaseActivity() {


    /**
     * Built over mTemplates in initRecyclerView, so list changes are made on mTemplates followed
     * by a notify call.
     */
    private var mAdapter: TemplateAdapter? = null
    /**
     * Last template passed to playTemplate; null until an item is clicked or page 1 arrives.
     */
    private var mCurrentTemplate: Template? = null
    /**
     * Set before each request and cleared in both onSuccess and onFailure.
     */
    private var mIsLoadingData = false
    private var mNoMore = false
    private var mLastBackPressTime: Long = 0
    private var mIsSchemeLaunch = false

    private val mTemplates = ArrayList<Template>()
    /**
     * Elements parsed from config.json; starts as an empty list and is passed with !! by
     * startMaking.
     */
    private var mElements: List<TemplateElement>? = ArrayList<TemplateElement>()
    /**
     * Next page to request; advances only after a non-empty result.
     */
    private var mPage = 1

    private val mZipSuffix = ".zip"
    /**
     * Unpacked template directory without the ".zip" suffix, set before each startMaking.
     */
    private var mTemplateDir = ""
    private lateinit var myPlayer: MyPlayer
    private lateinit var rcy_templtes: RecyclerView
    private lateinit var btn_making: View
    private lateinit var rl_crop_progress_container: View
    private lateinit var prg_downing: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_detail)
        // The casts and !! throw at once if the layout lacks one of these views.
        myPlayer = findViewById<View>(R.id.myPlayer) as MyPlayer
        rcy_templtes = findViewById<View>(R.id.rcy_templtes) as RecyclerView
        btn_making = findViewById<View>(R.id.btn_making)!!
        rl_crop_progress_container = findViewById<View>(R.id.rl_crop_progress_container)!!
        prg_downing = findViewById<View>(R.id.prg_downing) as ProgressBar

        initViews()
        initMakingButton()
        // initRecyclerView must already have run through initViews, because mAdapter is used
        // here with !!.
        loadCachedTemplates()

        // Requested after the list is set up and the cached templates are shown.
        PermissionRequester.requestStoragePermissions(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume with the current mPage. After a first successful load mPage is 2,
        // so later resumes append the next page instead of reloading page 1.
        requestTemplates()
    }

    private fun initViews() {
        myPlayer.datumMode = RatioDatumMode.DATUM_HEIGHT
        // Default 9:16 portrait ratio with height as datum, used until playTemplate applies a
        // template's own size.
        myPlayer.setRatio(RatioDatumMode.DATUM_HEIGHT, 9F, 16F)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rcy_templtes.setLayoutManager(layoutManager)
        mAdapter = TemplateAdapter(this, mTemplates)
        rcy_templtes.setAdapter(mAdapter)
        mAdapter!!.setOnItemClickListener(object : TemplateAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, data: Template) {
                // Rebinds every item before playing the clicked template.
                mAdapter!!.notifyDataSetChanged()
                playTemplate(data, position)
            }
        })
    }

    private fun initMakingButton() {
        btn_making.setOnClickListener(object : BaseClickListener() {
            override fun onClick(view: View?) {
                super.onClick(view)
                // With no template selected nothing runs, so the progress panel stays hidden.
                if (mCurrentTemplate != null) {
                    showProgress(true)
                    // Empty fileName and showName make downloadTemplate derive both from the URL.
                    val themeUrl = StringUtils.addHttpUrlMP4(mCurrentTemplate!!.getTheme_url())
                    val directory = FileUtils.getTemplatesPath(this@TemplateDetail)
                    downloadTemplate(themeUrl, directory, "", "")
                }
            }
        })
    }

    private fun showProgress(show: Boolean) {
        if (show) {
            rl_crop_progress_container.setVisibility(View.VISIBLE)
            // Each showing resets the bar to 1, so it shows a start before the first progress
            // callback.
            prg_downing.setProgress(1)
        } else
            rl_crop_progress_container.setVisibility(View.GONE)
    }

    private fun playTemplate(item: Template, position: Int) {

        mCurrentTemplate = item
        // Example: 720x1280 is taller than wide, so height is the datum with ratio 720:1280; a
        // square 1080x1080 falls to the width branch.
        if (item.getHeight() > item.getWidth()) {
            myPlayer.datumMode = RatioDatumMode.DATUM_HEIGHT
            myPlayer.setRatio(
                RatioDatumMode.DATUM_HEIGHT,
                item.getWidth().toFloat(),
                item.getHeight().toFloat()
            )
        } else {
            myPlayer.datumMode = RatioDatumMode.DATUM_WIDTH
            myPlayer.setRatio(
                RatioDatumMode.DATUM_WIDTH,
                item.getWidth().toFloat(),
                item.getHeight().toFloat()
            )

        }
        ImageLoader.loadImage(UrlUtils.addImageBaseUrl(mCurrentTemplate!!.getPic()), myPlayer.thumbImageView)

        // The preview URL gets the same StringUtils.addHttpUrlMP4 treatment as the theme URL used
        // for downloading.
        myPlayer.setUp(StringUtils.addHttpUrlMP4(mCurrentTemplate!!.getPreview_url()), 0, "")
        myPlayer.startVideo()
    }

    override fun onPause() {
        super.onPause()
        // Stops all players whenever the screen leaves the foreground; playback restarts only when
        // playTemplate runs again.
        JZVideoPlayer.releaseAllVideos()
    }


    override fun onBackPressed() {
        // When the player handles the press itself, for example leaving full screen, nothing else
        // runs.
        if (JZVideoPlayer.backPress()) {

        } else {
            handleBackPress()
        }
    }

    private fun handleBackPress() {
        // Same 2000 ms double-press rule as MainActivity.onBackPressed, with mIsSchemeLaunch
        // choosing between finish() and the home intent.
        if (mLastBackPressTime != 0L && System.currentTimeMillis() - mLastBackPressTime <= 2000) {
            try {
                if (mIsSchemeLaunch) {
                    finish()
                } else {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addCategory(Intent.CATEGORY_HOME)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            super.onBackPressed()
        } else {
            mLastBackPressTime = System.currentTimeMillis()
            AndroidUtils.showToast(this, "再按一次退出程序")
        }
    }


    private fun downloadTemplate(
        url: String,
        directory: String,
        fileName: String,
        showName: String
    ) {

        if (TextUtils.isEmpty(url)) {
            showProgress(false)
            return
        }
        if (TextUtils.isEmpty(url)) {

            ToastUtil.getInstance().showToastSafe(applicationContext, "")
        }

        var videoName = fileName
        if (TextUtils.isEmpty(fileName)) {
            // Example: "a/b/abc.zip" splits to ["a","b","abc.zip"] and gives "abc.zip";
            // dropLastWhile removes trailing empties, so "a/b/abc/" gives "abc".
            val parts = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.isNotEmpty()) {
                videoName = parts[parts.size - 1]
            }
            Log.d(TAG, "downloadVideoHeader: videoName  --  $videoName")
        }
        // The directory is joined without a separator, so it must already end with one for the
        // file to land inside it.
        val file = File(directory + videoName)
        // An existing archive skips downloading; its path minus ".zip" (every occurrence is
        // removed) is taken as the unpacked directory, e.g. ".../abc.zip" becomes ".../abc".
        if (file.exists()) {
            Log.d(TAG, "downloadVideoTemplate: -- 文件已下载！！ 无需再次下载")
            showProgress(false)
            mTemplateDir = file.getPath().replace(mZipSuffix, "")
            parseConfig(mTemplateDir + "/config.json")
            startMaking()
        } else {
            // Any task already registered for this URL is removed before a fresh DownloadInfo is
            // added, so a repeated tap restarts the download rather than adding a second one.
            var tempTask: DownloadInfo? = DownloadManager.getInstance(applicationContext).findTask(url)
            if (tempTask != null) {
                Log.d(TAG, "downloadVideoTemplate: ---  下载任务已存在 ！！！")
                DownloadManager.getInstance(applicationContext)
                    .removeTask(tempTask)
            }
            val showName = if (TextUtils.isEmpty(showName)) videoName else showName
            tempTask = DownloadInfo(url, directory, videoName, showName, "", "", "")
            // A second removal covers a task that containsTask matches for the new DownloadInfo
            // itself.
            if (DownloadManager.getInstance(applicationContext).containsTask(tempTask)) {
                DownloadManager.getInstance(applicationContext)
                    .removeTask(tempTask)
            }
            DownloadManager.getInstance(applicationContext)
                .addTask(tempTask, false)

            // The listener is attached only after addTask, and each download gets its own listener
            // bound to its DownloadInfo.
            DownloadManager.getInstance(applicationContext)
                .setDownloadListener(tempTask, TemplateDownloadListener(tempTask))
        }
    }

    private fun parseConfig(configPath: String) {
        val result = UrlUtils.readFileToString(configPath)
        println("result---$result")
        // An empty file leaves mElements as it was, either the initial empty list or a previous
        // template's elements.
        if (result.length != 0) {
            mElements = TemplateElement.fromJson(result)
        }
    }

    private fun startMaking() {
        // data.json is expected in the same directory as config.json; both !! here throw if no
        // template was selected or fromJson returned null.
        val param = HashMap<String, Any>()
        param["template_dir"] = mTemplateDir
        param["template"] = mCurrentTemplate!!
        param["datajson_path"] = "$mTemplateDir/data.json"
        param["element"] = mElements!!
        ActivityNavigator.startBrowse(this, param)
    }

    private fun loadCachedTemplates() {
        val json = PrefsUtils.getTemplateDetail(this)
        // An empty string means nothing is cached. Items are appended without clearing, which
        // relies on this running in onCreate before any network result.
        if (json.length != 0) {
            val list = JsonUtil.fromJson<ArrayList<Template>>(json)
            mTemplates.addAll(list)
            mAdapter!!.notifyDataSetChanged()
        }
    }

    private fun requestTemplates() {
        mIsLoadingData = true

        BasicRpc.getInstance().execute(this,
            BasicRpc.getBasicService().getTemplateList(mPage),
            object : ResultCallbackAdapter<List<Template>?>() {
                override fun onSuccess(
                    result: List<Template>?,
                    pageInfo: ResultCallback.PageInfo
                ) {
                    // A null or empty page changes only the loading flag, and mPage stays the same
                    // so that page is asked for again next time.
                    if (result != null && result.isEmpty().not()) {
                        if (mPage == 1) {
                            PrefsUtils.setTemplateDetail(
                                this@TemplateDetail,
                                JsonUtil.toJson(result)
                            )
                            // The selection is set after the list was serialised to preferences,
                            // so the cached copy holds the items as received.
                            result[0].setSelected(true)
                            mTemplates.clear()
                            mTemplates.addAll(result)
                            mAdapter!!.notifyDataSetChanged()
                            playTemplate(mTemplates[0], 0)
                        } else {
                            // Example: 10 items shown and 10 more arrive, so
                            // notifyItemRangeInserted(10, 10) animates just the new rows.
                            val oldCount = mTemplates.size
                            val addCount = result.size
                            mTemplates.addAll(result)
                            mAdapter!!.notifyItemRangeInserted(oldCount, addCount)
                        }
                        // Example: page size 20 and 12 results gives mNoMore = true.
                        mNoMore = result.size < pageInfo.getPageSize()
                        mPage++
                    }
                    mIsLoadingData = false
                }

                override fun onFailure(errorMessage: String?, errorCode: Int) {
                    mIsLoadingData = false
                }
            })
    }


    /**
     * Inner so it can reach showProgress, prg_downing and mTemplateDir; it keeps its
     * DownloadInfo's state and sizes in step with each callback.
     */
    inner class TemplateDownloadListener(private val task: DownloadInfo) :
        DownloadListener {

        override fun onDownloadStart() {
            task.setDownloadState(DownloadState.INITIALIZE)

            Log.d(TAG, "onDownloadStart: --------")
        }

        override fun onDownloadPause() {
            task.setDownloadState(DownloadState.PAUSE)
        }

        override fun onDownloadFail() {
            task.setDownloadState(DownloadState.FAILED)

            // Deleting the partial file keeps the file.exists check in downloadTemplate from
            // treating it as complete, and removing the task lets a retry add it again.
            FileUtils.deleteFile(task.getDirectory() + task.getFileName())
            DownloadManager.getInstance(applicationContext)
                .removeTask(task)
            Log.d(TAG, "onDownloadFail: ----------")
            showProgress(false)
            ToastUtil.getInstance().showToastSafe(applicationContext, getString(R.string.IOException))

        }

        override fun onDownloadStop() {
            task.setDownloadState(DownloadState.PAUSE)
        }

        override fun onDownloadProgress(current: Long, total: Long, speed: Long) {
            // Multiplying before dividing keeps Long precision, e.g. current 512 and total 2048
            // give 51200 / 2048 = 25.
            Log.e(TAG, "percent : " + 100 * current / total)
            task.setDownloadState(DownloadState.DOWNLOADING)
            task.setFinishedSize(current)
            task.setTotalSize(total)
            task.setProgress((100 * current / total).toInt())
            task.setSpeed(speed.toInt())
            prg_downing.setProgress(task.getProgress())
        }

        override fun onDownloadFinish(filepath: String) {

            task.setDownloadState(DownloadState.FINISHED)
            // Finished size is set to the total, so the task reads as complete regardless of the
            // last progress callback.
            task.setFinishedSize(task.getTotalSize())
            task.setProgress(100)
            DownloadManager.getInstance(applicationContext)
                .removeTask(task)
            Log.d(TAG, "onDownloadFinish:   task = " + task.toString())

            if (filepath.endsWith(".zip")) {
                // Uses the same ".zip" stripping as downloadTemplate, so a later tap that finds
                // the archive uses this same directory.
                val outPath = filepath.replace(mZipSuffix, "")
                // Extraction starts only when the output directory could be created.
                if (FileUtils.createDirectory(outPath)) {
                    // Unpack the downloaded template next to the archive
                    val extractTask = ZipExtractTask(
                        filepath,
                        outPath,
                        object : ZipExtractTask.ExtractListener {
                            override fun onResult(success: Boolean) {
                                Log.i(
                                    TAG,
                                    "1 --- getCallback: 解压文件 成功？  $success    in = $filepath  out = $outPath"
                                )
                                if (success) {
                                    // Views are updated only through runOnUiThread because the
                                    // extract callback may arrive on another thread.
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Log.d(TAG, "run:    -   filepath  = $filepath")
                                            showProgress(false)
                                            mTemplateDir = outPath
                                            parseConfig(mTemplateDir + "/config.json")
                                            startMaking()
                                        }
                                    })
                                }
                            }
                        })
                    // Extraction runs through TaskExecutor rather than inside this callback.
                    TaskExecutor.executeAsync(extractTask)
                }
            }
            Log.d(TAG, "onDownloadFinish: ----  filepath == $filepath")

        }


    }
}
