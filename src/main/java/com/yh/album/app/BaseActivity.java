/*
 * Base for the app's activities. It tracks a session across pauses, counts created activities,
 * reports page start and end to analytics, offers an optional horizontal swipe gesture, and holds
 * RxJava disposables. onStop marks the session inactive and stores a pause time when the app is
 * not in the foreground or the screen is locked. The next onResume then calls updateSession, which
 * computes a new GlobalApplication.session value if more than 30 seconds have passed. onCreate
 * also reads a custom-scheme launch URI into hasSchemeData and schemeType.
 */
package com.yh.album.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.umeng.message.PushAgent;
import com.yh.album.R;
import com.yh.album.basic.rpc.DisposableManager;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.AnalyticsUtils;
import com.yh.album.basic.utils.DateUtils;
import com.yh.album.basic.utils.LogUtils;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 全局基类，管理了Activity的Appear、Disappear事件，全局的Session状态。
 *
 */
public class BaseActivity extends AppCompatActivity implements DisposableManager {
	/**
	 * Static, so it counts BaseActivity creations across the whole process. This class only
	 * increments it.
	 */
	private static AtomicInteger activityCount = new AtomicInteger();
	protected BaseActivity activity;

	/**
	 * Built from the runtime class name, so each subclass logs under its own tag.
	 */
	public String TAG = "TD_" + this.getClass().getSimpleName();

	protected boolean sessionActive = true;
	private final Object countLock = new Object();

	public static boolean isScreenUnlocked(Context mContext) {
		KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		return !mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (countLock) {
			int activityCount = BaseActivity.activityCount.addAndGet(1);
			AndroidUtils.debugLog(TAG, "Activity Count=" + activityCount);
		}
		activity = this;
		try {
			// 友盟统计初始化
			PushAgent mPushAgent = PushAgent.getInstance(this);
			mPushAgent.onAppStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must exist before any touch arrives, because dispatchTouchEvent and onTouchEvent use it
		// once swipe is enabled.
		gestureDetector = new GestureDetector(new SwipeGestureListener());
		parseIntentData();
	}

	/**
	 * 解析Scheme数据
	 */
	protected Uri parseIntentData() {
		// Returns the launch URI only when the intent's scheme equals the yhscheme string resource
		// and the intent carries data. In that case schemeType takes the "type" query parameter,
		// so "?type=2" gives "2". Every other case, including an exception, sets hasSchemeData to
		// false and returns null.
		try {
			String scheme = getIntent().getScheme();
			String yhscheme = getResources().getString(R.string.yhscheme);
			if (!TextUtils.isEmpty(scheme) && scheme.equals(yhscheme)) {
				Uri data = getIntent().getData();
				if (data != null) {
					this.schemeType = data.getQueryParameter("type");
					hasSchemeData = true;
					return data;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hasSchemeData = false;
		return null;
	}

	protected boolean hasSchemeData;
	protected String schemeType;

	protected <T extends View> T findViewTyped(int id) {
		return findViewById(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The session is refreshed when onStop marked this activity inactive, or when
			// GlobalApplication.session holds 1.
			if (!sessionActive || GlobalApplication.session == 1) {
				updateSession();
				sessionActive = true;
			}
			AnalyticsUtils.onPageStartAndResume(this, getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			AnalyticsUtils.onPageEndAndPause(this, getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When SystemUtils reports the app in the foreground and the screen is unlocked, the
		// session stays active and no pause time is stored.
		if (!SystemUtils.isAppInForeground() || !isScreenUnlocked(getApplication())) {
			sessionActive = false;
			PrefsUtils.setActivityPauseTime(getApplicationContext(), DateUtils.getNow());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 更新本地session 缓存
	 */
	private void updateSession() {
		final String pauseTime = PrefsUtils.getActivityPauseTime(getApplicationContext());
		// Seconds between now and the stored pause time. Above 30, the session is recomputed as
		// the seconds between now and the fixed reference time below; at 30 or less the old value
		// is kept.
		final int diffSecond = DateUtils.secondsBetween(new Date(), DateUtils.parseDateTime(pauseTime));
		Log.i(TAG, "diffSecond_" + diffSecond);
		if (diffSecond > 30) {
			GlobalApplication.session = DateUtils.secondsBetween(new Date(),
					DateUtils.parseDateTime("2016-01-01 00:00:00"));
		}
		Log.i(TAG, "GlobalApplication.session_" + GlobalApplication.session);
	}

	/**
	 * Receives the left and right swipes detected by SwipeGestureListener.
	 */
	public interface SwipeListener {

		public void onSwipeLeft();

		public void onSwipeRight();

	}

	@Override
	public void finish() {
		super.finish();
		// Applies no enter animation and a slide-right exit after every finish, including calls
		// made by subclasses.
		overridePendingTransition(0, R.anim.slide_right_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_right_out);
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Thresholds are dp values converted to pixels once per listener: at least 120 dp of
		 * horizontal travel, at most 200 dp of vertical drift, and a velocityX above the pixel
		 * value of 200 dp.
		 */
		private final int minSwipeDistance = AndroidUtils.dpToPx(BaseActivity.this, 120);
		private final int maxVerticalOffset = AndroidUtils.dpToPx(BaseActivity.this, 200);
		private final int minSwipeVelocity = AndroidUtils.dpToPx(BaseActivity.this, 200);


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float verticalOffset = Math.abs(e1.getY() - e2.getY());
				// Positive when the finger moved left. At density 2, going down at x=500 and up at
				// x=100 gives 400, which exceeds 240 px and counts as a left swipe if the speed is
				// also high enough. A right swipe also calls onBackPressed, so it closes the
				// screen even when no swipeListener is set.
				float horizontalDisplacement = e1.getX() - e2.getX();
				if (verticalOffset > maxVerticalOffset) {
					return false;
				} else {
					if (horizontalDisplacement > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
						if (swipeListener != null) swipeListener.onSwipeLeft();
					} else if (-horizontalDisplacement > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
						if (swipeListener != null) swipeListener.onSwipeRight();
						BaseActivity.this.onBackPressed();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.error("Global_Gesture", "Error on gestures");
			}
			// Always returns false, so dispatchTouchEvent and onTouchEvent pass flings on to super
			// as well.
			return false;
		}
	}

	private SwipeListener swipeListener;
	private GestureDetector gestureDetector;
	/**
	 * Off by default; subclasses turn swipe handling on with setSwipeEnable.
	 */
	private boolean swipeEnabled = false;
	// 不参与滑动手势的视图
	private List<View> excludedViews = new ArrayList<>();

	public void setSwipeEnable(boolean swipeEnable) {
		swipeEnabled = swipeEnable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isInView = false;
		for (View excludedView : excludedViews) {
			isInView = isTouchPointInView(excludedView, new Point((int) ev.getX(), (int) ev.getY()));
		}
		// The detector runs only when swipe is enabled and the touch is not over an excluded view;
		// otherwise the event goes straight to super.
		if (swipeEnabled && !isInView && gestureDetector.onTouchEvent(ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Compares the point with the view's on-screen bounds, edges included. A view at (10,20)
	 * measuring 100x50 contains x from 10 to 110 and y from 20 to 70. A null view or point gives
	 * false.
	 */
	public static boolean isTouchPointInView(View view, Point touch) {
		boolean result = false;
		if (view == null || touch == null) {
			return result;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int right = left + view.getMeasuredWidth();
		int bottom = top + view.getMeasuredHeight();
		if (touch.x >= left && touch.x <= right && touch.y >= top && touch.y <= bottom) {
			result = true;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swipeEnabled && gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	protected boolean initialized = false;

	@Override
	public void addDisposable(Disposable disposable) {
		// The composite is created lazily with the first non-null disposable, and null is ignored.
		if (disposable != null) {
			if (disposables == null) disposables = new CompositeDisposable();
			disposables.add(disposable);
		}
	}

	@Override
	public void removeDisposable(Disposable disposable) {
		if (disposable != null && disposables != null) {
			disposables.remove(disposable);
		}

	}

	protected CompositeDisposable disposables;

	/**
	 * clear disposes everything held but keeps the composite usable, so addDisposable still works
	 * afterwards.
	 */
	public void dispose() {
		if (disposables != null && disposables.size() > 0) {
			disposables.clear();
		}
	}
}
