/*
 * Hosts a single HomeFragment and, on Android M and later, asks for whichever of several runtime
 * permissions are still denied. It also records from the launching intent whether the app was
 * opened from a notification or a custom URL scheme. onCreate runs initView (permissions and
 * window background), then the fragment transaction, then initIntentState, which calls
 * parseScheme. As a result, schemeLaunch can be set either by the "isscheme" extra or by a
 * matching scheme that carries data. Back presses use a 2000 ms double-press window, and
 * schemeLaunch decides whether the second press finishes the activity or sends the home screen
 * intent first.
 */
package com.yh.album.activity

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import com.yh.album.R
import com.yh.album.app.BaseActivity
import com.yh.album.app.DeviceInfo
import com.yh.album.basic.utils.AndroidUtils
import com.yh.album.task.ActivateTask
import com.yh.album.task.TaskExecutor
import com.yh.album.fragment.HomeFragment

class MainActivity : BaseActivity() {
    /**
     * Time of the last back press that only showed the toast; 0 means none yet, so the first press
     * can never exit.
     */
    private var mLastBackPressTime: Long = 0
    private var notificationLaunch = false
    private var schemeLaunch = false
    private lateinit var mHomeFragment: HomeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        initFragment()
        initIntentState()
    }

    /**
     * The SDK_INT check below keeps requestPermissions from being reached on earlier versions,
     * where it does not exist.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestMissingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects only permissions still denied, so when everything is granted no request
            // dialog appears.
            val permissionInfoList = ArrayList<String>()
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionInfoList.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionInfoList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionInfoList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionInfoList.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (permissionInfoList.size != 0) {
                // Request code 1024 comes back as requestCode in onRequestPermissionsResult.
                requestPermissions(permissionInfoList.toTypedArray(), 1024)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initView() {
        setSwipeEnable(false)
        requestMissingPermissions()
        window.setBackgroundDrawableResource(R.color.transparent)
    }


    private fun initFragment() {
        mHomeFragment = HomeFragment.newInstance()
        val fragmentManager = getSupportFragmentManager()
        val fragmentTransaction = fragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the commit proceed even after the instance state was saved,
        // at the cost of the transaction possibly not being restored.
        fragmentTransaction.replace(R.id.container,
            mHomeFragment).commitAllowingStateLoss()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            val grantResult = grantResults[0]
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart fires only when returning from the stopped state, so the statistics task is
        // sent on each return to the foreground but not on first launch.
        sendStatistics()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only replaces what getIntent returns; initIntentState is not rerun, so the launch flags
        // keep the values read in onCreate.
        setIntent(intent)
    }


    private fun initIntentState() {
        val intent = intent

        // Missing extras default to false.
        notificationLaunch = intent.getBooleanExtra("notification", false)
        schemeLaunch = intent.getBooleanExtra("isscheme", false)

        // Runs after the extra is read, so a matching scheme can turn schemeLaunch on even when
        // the extra is false; it never turns it off.
        parseScheme()

        val userAgent = DeviceInfo.getUserAgent(this@MainActivity)

    }

    override fun onBackPressed() {
        // Example: a press at 10000 ms stores the time and shows the toast; a press at 11500 ms is
        // within 2000 ms and exits; a press at 12500 ms would instead store a new time and toast
        // again.
        if (mLastBackPressTime != 0L && System.currentTimeMillis() - mLastBackPressTime <= 2000) {
            try {
                if (schemeLaunch) {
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
            // Runs after either branch, so default back handling happens even after finish() or
            // the home intent.
            super.onBackPressed()
        } else {
            mLastBackPressTime = System.currentTimeMillis()
            AndroidUtils.showToast(this, "再按一次退出程序")
        }
    }

    private fun sendStatistics() {
        val activateTask = ActivateTask(applicationContext, null)
        // The class name is passed to TaskExecutor.executeAsync as a tag alongside the task.
        TaskExecutor.executeAsync(activateTask, "MainActivity")
    }

    private fun parseScheme() {
        val intent = intent
        val scheme = intent.scheme
        val yhscheme = resources.getString(R.string.yhscheme)

        // isEmpty also guards a null scheme; the scheme must equal the R.string.yhscheme value and
        // the intent must carry a data URI.
        if (!TextUtils.isEmpty(scheme) && scheme == yhscheme) {
            val schemeIntent = getIntent()
            val eventData = schemeIntent.data
            if (eventData != null) {
                schemeLaunch = true
            }

        }
    }
}
