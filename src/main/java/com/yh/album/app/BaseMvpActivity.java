/*
 * Lets subclasses create their presenter in initPresenter, which runs right after the base
 * onCreate. A non-null presenter is attached to this view, then detached in onDestroy before the
 * base teardown.
 */
package com.yh.album.app;

import android.os.Bundle;

public abstract class BaseMvpActivity<T extends Presenter> extends BaseActivity implements MvpView {

	protected T presenter;
	protected boolean attachOnCreate = true;

	protected abstract void initPresenter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPresenter();
		if (presenter != null) {
			presenter.attachView(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (presenter != null) {
			presenter.detachView();
		}
		super.onDestroy();
	}

}
