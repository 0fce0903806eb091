/*
 * Wraps another PagerAdapter so a pager can loop. When the wrapped adapter has more than one page,
 * a copy of the last page is added at the front and a copy of the first page at the end. With one
 * or zero pages the count passes through unchanged.
 */
package com.yh.album.views;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 包装一个 PagerAdapter，在多于一页时首尾各多出一页用于循环滚动
 */
public class AutoScrollPagerAdapter extends PagerAdapter {
	private PagerAdapter pagerAdapter;

	public AutoScrollPagerAdapter(PagerAdapter pagerAdapter) {
		this.pagerAdapter = pagerAdapter;
	}

	@Override
	public int getCount() {
		if (pagerAdapter == null) {
			return 0;
		} else {
			if (pagerAdapter.getCount() > 1) {
				return pagerAdapter.getCount() + 2;
			} else {
				return pagerAdapter.getCount();
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position == 0) {
			// Position mapping for n inner pages: outer 0 shows page n-1, outer n+1 shows page 0,
			// and any other p shows p-1. For n=3, outer positions 0 to 4 show inner pages 2, 0, 1,
			// 2, 0.
			return pagerAdapter.instantiateItem(container, pagerAdapter.getCount() - 1);
		} else if (position == pagerAdapter.getCount() + 1) {
			return pagerAdapter.instantiateItem(container, 0);
		}
		return pagerAdapter.instantiateItem(container, position - 1);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		pagerAdapter.destroyItem(container, position, object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return pagerAdapter.isViewFromObject(view, object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Reporting POSITION_NONE for every object makes the pager destroy and recreate all pages
		// on notifyDataSetChanged.
		return POSITION_NONE;
	}
}
