/*
 * Shows the first-run guide as a horizontal pager of three slides from UltraPagerAdapter, with a
 * dot indicator at the bottom; the adapter's buttons, not this screen, move on to initialization
 * and finish it.
 */
package com.jj.weexhost.guide;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;

import com.jj.weexhost.R;
import com.jj.weexhost.base.BaseActivity;
import com.tmall.ultraviewpager.UltraViewPager;

import org.zackratos.ultimatebar.UltimateBar;

public class GuideActivity extends BaseActivity {
    
	/**
	 *
	 * 方法描述：生命周期--创建窗体
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		// 设置系统栏颜色
		UltimateBar ultimateBar = new UltimateBar(this);
		ultimateBar.setColorBar(ContextCompat.getColor(this, R.color.white), 0);

		UltraViewPager mUltraViewPager = (UltraViewPager)findViewById(R.id.ultra_viewpager);
		mUltraViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
		UltraPagerAdapter mPagerAdapter = new UltraPagerAdapter(this);
		mUltraViewPager.setAdapter(mPagerAdapter);
		
		// initIndicator must run before getIndicator() is configured, and build() at the end
		// applies the orientation, colours, radius, gravity and margin set beforehand.
		mUltraViewPager.initIndicator();
		// The radius converts 5 dp to pixels with the display metrics, e.g. 10 px at density 2.0.
		mUltraViewPager.getIndicator()
				.setOrientation(UltraViewPager.Orientation.HORIZONTAL)
				.setFocusColor(getResources().getColor(R.color.colorPrimary))
				.setNormalColor(getResources().getColor(R.color.disable))
				.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		mUltraViewPager.getIndicator().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		mUltraViewPager.getIndicator().setMargin(0,0,0,20);
		mUltraViewPager.getIndicator().build();
	}

}
