/*
 * Dispatches each launch: stores the optional launch extras in Constant, then opens either the
 * guide pages or the initialization screen, and closes itself.
 */
package com.jj.weexhost.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.SPUtils;

/**
 * @Description: 应用入口
 */
public class EnterActivity extends Activity {

	
	/**
	 *
	 * 方法描述：生命周期--创建窗体
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if ( bundle!=null ) {
			Constant._ex_user_caid = bundle.getString("uid");
			Constant._ex_user_uid = bundle.getString("UserIdCardNum");
		}
		//判断是否第一次进入应用
		Boolean isFirst = SPUtils.get("first_use", "isFirst", true);
		// The guide pages open only when the first_use flag is still true (true is its default
		// when unset) and Constant.isExStart() is false; every other case goes straight to
		// initialization.
		if (isFirst && ! Constant.isExStart() ) {
			//第一次进入应用
			Intent it = new Intent();
			it.setClass(this, GuideActivity.class);
			startActivity(it);
		} else {
			Intent it = new Intent();
			it.setClass(this, InitializationActivity.class);
			startActivity(it);
		}
		finish();
	}

}
