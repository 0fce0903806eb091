/*
 * Fragment counterpart that creates and attaches its presenter in onAttach, before any view
 * exists, and detaches it in onDestroy after the base teardown.
 */
package com.yh.album.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yh.album.fragment.BaseFragment;

abstract public class BaseMvpFragment<T extends Presenter> extends BaseFragment implements MvpView {

	protected T presenter;
	protected boolean attachOnCreate = true;

	protected abstract void initPresenter();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		initPresenter();
		// A subclass that leaves presenter null in initPresenter gets neither attach nor detach
		// calls.
		if (presenter != null) {
			presenter.attachView(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.detachView();
		}

	}
}
