/*
 * Supplies three tabs titled link, markers and forum contents to a pager through
 * FragmentPagerAdapter. Each tab fragment is created once and then reused. Every time the pager
 * asks for a tab, that fragment gets the shared data-exchange listener and a fresh Bundle holding
 * the current settingId.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.fragments.BoardLinkFragment;
import com.cytevo.rpg.campaign.manager.fragments.LinkFragment;
import com.cytevo.rpg.campaign.manager.fragments.MarkerLinkFragment;

public class LinkableAdapter extends FragmentPagerAdapter {

	private Context mContext;
	private OnFragmentDataExchange listener;
	private LinkFragment tab1;
	private MarkerLinkFragment tab2;
	private BoardLinkFragment tab3;
	/**
	 * Null until setSettingId is called; only fragments the pager requests after that call receive
	 * the new value in their arguments.
	 */
	private String settingId = null;

	public LinkableAdapter(FragmentManager fm, Context context, OnFragmentDataExchange listener) {
		// With this behavior only the visible tab reaches the resumed state; the other tabs stop
		// at started.
		super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		mContext = context;
		this.listener = listener;
	}

	/**
	 * Set the setting Id
	 */
	public void setSettingId(String settingId) {
		this.settingId = settingId;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle bundle = new Bundle();
		bundle.putString("settingId", settingId);

		switch (position) {
			case 1:
				if (tab2 == null) tab2 = new MarkerLinkFragment();
				tab2.setArguments(bundle);
				tab2.setOnFragmentDataExchange(listener);
				return tab2;
			case 2:
				if (tab3 == null) tab3 = new BoardLinkFragment();
				tab3.setOnFragmentDataExchange(listener);
				tab3.setArguments(bundle);
				return tab3;
			// Position 0 and any position outside 0..2 both return the first tab.
			case 0:
			default:
				if (tab1 == null) tab1 = new LinkFragment();
				tab1.setOnFragmentDataExchange(listener);
				tab1.setArguments(bundle);
				return tab1;
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0) return mContext.getString(R.string.link);
		if (position == 1) return mContext.getString(R.string.markers);
		return mContext.getString(R.string.forum_contents);
	}

	@Override
	public int getCount() {
		return 3;
	}

}
