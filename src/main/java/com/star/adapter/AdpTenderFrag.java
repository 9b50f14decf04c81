/*
 * Supplies three bid-list pages to a ViewPager. The pager reads the page total from getCount and
 * asks getItem for each position, and each position builds its own fragment class with the
 * position as its argument.
 */
package com.star.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.star.xuanshang.fragments.TenderingFragement;
import com.star.xuanshang.fragments.TenderingFragement1;
import com.star.xuanshang.fragments.TenderingFragement2;

/**
 * 我的投标: 进行中 / 已中标 / 已完成
 */
public class AdpTenderFrag extends FragmentPagerAdapter {
	private static final int PAGE_COUNT = 3;

	public AdpTenderFrag(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions 1 and 2 get their own fragment classes. Position 0, and any other value, falls
		// to the default and builds the first page with argument 0.
		switch (position) {
		case 1:
			return TenderingFragement1.newInstance(1);
		case 2:
			return TenderingFragement2.newInstance(2);
		default:
			return TenderingFragement.newInstance(0);
		}
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
