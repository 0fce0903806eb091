package com.yh.album.app;

import android.os.Bundle;

public abstract class BaseMvpActivity<T extends Callback> extends BaseActivity implements Tag {

	protected T presenter;
	protected boolean attachOnCreate = true;

	protected abstract void initPresenter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPresenter();
		if (presenter != null) {
			presenter.onResult(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (presenter != null) {
			presenter.onFinish();
		}
		super.onDestroy();
	}

}
