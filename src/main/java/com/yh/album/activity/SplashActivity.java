/*
 * Shows a splash layout for one second, then opens the template detail screen through
 * ActivityNavigator and closes itself.
 */
package com.yh.album.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.yh.album.R;
import com.yh.album.basic.utils.ActivityNavigator;

import java.util.Timer;
import java.util.TimerTask;

public final class SplashActivity extends AppCompatActivity {
	private final Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		scheduleFinish();

	}

	private final void scheduleFinish() {
		// The task runs on the Timer's own thread after a 1000 ms delay, not on the main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				ActivityNavigator.startTemplateDetail(SplashActivity.this);
				SplashActivity.this.finish();
			}
		}, 1000L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left before its second is up opens nothing, and the timer's thread ends.
		timer.cancel();
	}
}
