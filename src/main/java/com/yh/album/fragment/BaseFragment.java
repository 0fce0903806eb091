/*
 * Base for the app's fragments: it measures the screen in onCreate, keeps the attaching activity,
 * and turns ViewPager visibility changes into the onUserVisible and onUserInvisible hooks, with
 * loadData left for subclasses. It also collects RxJava subscriptions through the
 * DisposableManager methods and disposes them in onDestroy, so subscriptions added during the
 * fragment's life end with it.
 */
package com.yh.album.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yh.album.basic.rpc.DisposableManager;
import com.yh.album.basic.utils.AndroidUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment implements DisposableManager {

    /**
     * Created lazily by the first non-null addDisposable call, so it stays null for fragments that
     * never subscribe; every method that uses it checks for null first.
     */
    protected CompositeDisposable disposables;

    /**
     * Both stay 0 until initScreenSize runs in onCreate.
     */
    protected int screenHeight = 0;
    protected int screenWidth = 0;

    private Activity attachedActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs getActivity(), which is set because onAttach runs before onCreate in the fragment
        // lifecycle.
        initScreenSize();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every subscription still held after the fragment itself is destroyed.
        clearDisposables();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Activity getHostActivity() {
        return attachedActivity;
    }


    protected void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Pixel size of the default display, for example 1080 wide and 1920 high, is written into
        // screenWidth and screenHeight.
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        AndroidUtils.debugLog("IMG", String.format("photo Suit w=%s h=%s", screenWidth, screenHeight));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Writes null into the support Fragment's private mChildFragmentManager field by
            // reflection; if that field is absent or cannot be set, onDetach throws a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ViewPager 中 Fragment 的可见状态
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back after super stores it; each switch to visible calls loadData again,
        // not only the first one.
        if (getUserVisibleHint()) {
            onUserVisible();
        } else {
            onUserInvisible();
        }
    }

    protected void onUserVisible() {
        loadData();
    }

    protected abstract void loadData();

    protected void onUserInvisible() {

    }

    @Override
    public void addDisposable(Disposable disposable) {
        if (disposable != null) {
            if (disposables == null) {
                disposables = new CompositeDisposable();
            }
            disposables.add(disposable);
        }
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        if (disposable != null && disposables != null) {
            // RxJava's CompositeDisposable.remove also disposes the removed subscription.
            disposables.remove(disposable);
        }
    }

    public void clearDisposables() {
        if (disposables != null) {
            // clear disposes each member but keeps the composite usable for later adds.
            if (disposables.size() > 0) {
                disposables.clear();
            }
        }
    }
}
