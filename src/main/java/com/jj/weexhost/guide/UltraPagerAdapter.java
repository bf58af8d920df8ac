/*
 * Supplies the three guide slides to the pager: each page inflates one item layout and fills it
 * according to BuildConfig.APP_CODE, with BYG and YWT differing only in their images. Page 0 shows
 * a skip button and page 2 an enter button. Both clear the first_use flag, open
 * InitializationActivity and finish the host, so later launches of EnterActivity bypass the guide.
 */
package com.jj.weexhost.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.tool.SPUtils;

/**
 * @Description: 初次进入应用的引导页
 */
public class UltraPagerAdapter extends PagerAdapter {
    
    /**
     * Must be an Activity, because the button handlers cast it in order to start the next screen
     * and finish it.
     */
    private Context mContext;
	public UltraPagerAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// Fixed at three; positions 0 to 2 match the cases in dobyg and doywt.
		return 3;
	}

	
	/**
	 *
	 * 方法描述：视图是否与对象对应
	 * @param view
	 * @param object
	 * @return
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key returned by instantiateItem is the view itself, so an identity comparison
		// is enough.
		return view == object;
	}

	
	/**
	 *
	 * 方法描述：视图填充
	 * @param container
	 * @param position
	 * @return
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with no parent; only the rl_ultrapager view is added to the container and
		// returned as the page key.
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_ultrapager, null);
		RelativeLayout mRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl_ultrapager);
		// 按应用类型填充引导页
		switch (BuildConfig.APP_CODE) {
			// For any other APP_CODE the page is added with no image and no visible buttons.
			case "BYG":
				dobyg(position, view);
				break;
			case "YWT":
				doywt(position, view);
				break;
		}
		container.addView(mRelativeLayout);
		return mRelativeLayout;
	}

	
	/**
	 *
	 * 方法描述：页面释放
	 * @param container
	 * @param position
	 * @param object
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Casts back to the RelativeLayout that instantiateItem returned for this page.
		RelativeLayout view = (RelativeLayout) object;
		container.removeView(view);
	}

	/**
	 * BYG 版本引导页
	 * @param position
	 * @param view
	 */
	private void dobyg(int position, View view) {
		ImageView mImageView = (ImageView) view.findViewById(R.id.iv_ultrapager);
		Button mButton = (Button) view.findViewById(R.id.btn_enter);
		Button mButtonPass = (Button) view.findViewById(R.id.btn_pass);
		switch (position) {
			case 0:
				// Skip on the first slide: the flag is written before InitializationActivity
				// starts, so the next launch skips the guide.
				mButtonPass.setVisibility(View.VISIBLE);
				mButtonPass.setOnClickListener(v -> {
					Activity activity = (Activity) mContext;
					SPUtils.put("first_use", "isFirst", false);
					Intent it = new Intent();
					it.setClass(activity, InitializationActivity.class);
					activity.startActivity(it);
					activity.finish();
				});
				mImageView.setBackgroundResource(R.mipmap.pic_guide_one);
				
				break;
			case 1:
				mImageView.setBackgroundResource(R.mipmap.pic_guide_two);
				break;
			case 2:
				mImageView.setBackgroundResource(R.mipmap.pic_guide_three);
				// The enter button on the last slide ends the guide the same way the skip button
				// does.
				mButton.setVisibility(View.VISIBLE);
				mButton.setOnClickListener(v -> {
					Activity activity = (Activity) mContext;
					SPUtils.put("first_use", "isFirst", false);
					Intent it = new Intent();
					it.setClass(activity, InitializationActivity.class);
					activity.startActivity(it);
					activity.finish();
				});
				break;
		}
	}

	/**
	 * YWT 版本引导页
	 * @param position
	 * @param view
	 */
	private void doywt(int position, View view) {
		ImageView mImageView = (ImageView) view.findViewById(R.id.iv_ultrapager);
		Button mButton = (Button) view.findViewById(R.id.btn_enter);
		Button mButtonPass = (Button) view.findViewById(R.id.btn_pass);
		switch (position) {
			case 0:
				// Same flow as dobyg, with the YWT images instead.
				mButtonPass.setVisibility(View.VISIBLE);
				mButtonPass.setOnClickListener(v -> {
					Activity activity = (Activity) mContext;
					SPUtils.put("first_use", "isFirst", false);
					Intent it = new Intent();
					it.setClass(activity, InitializationActivity.class);
					activity.startActivity(it);
					activity.finish();
				});
				mImageView.setBackgroundResource(R.mipmap.pic_guide_ywt_one);
				
				break;
			case 1:
				mImageView.setBackgroundResource(R.mipmap.pic_guide_ywt_two);
				break;
			case 2:
				mImageView.setBackgroundResource(R.mipmap.pic_guide_ywt_three);
				// As in dobyg, only the last slide shows the enter button.
				mButton.setVisibility(View.VISIBLE);
				mButton.setOnClickListener(v -> {
					Activity activity = (Activity) mContext;
					SPUtils.put("first_use", "isFirst", false);
					Intent it = new Intent();
					it.setClass(activity, InitializationActivity.class);
					activity.startActivity(it);
					activity.finish();
				});
				break;
		}
	}

}
