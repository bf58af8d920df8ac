/*
 * Runs start-up after the entry or guide screen: shows a background for the build type and asks
 * for phone, call, camera, storage and location permissions. Once all are granted, it opens the
 * system database, fills Constant's host, port and path from the build's server URL, and posts one
 * parameter request. The reply may overwrite the login and home routes in Constant.ServerParam;
 * after it, the Weex page activity opens and this screen finishes.
 */
package com.jj.weexhost.guide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.application.MyApplication;
import com.jj.weexhost.base.BaseActivity;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.database.DbFactory;
import com.jj.weexhost.https.IHttpResponseHandleYourself;
import com.jj.weexhost.https.OkJs;
import com.jj.weexhost.tool.UtilPub;
import com.jj.weexhost.weex.WxPageActivity;
import com.galnetra.core.tool.DialogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zackratos.ultimatebar.UltimateBar;

/**
 * @Description: 应用初始化窗体，主要实现动态权限授权、应用参数初始化、数据库初始化、页面路由初始化
 */
public class InitializationActivity extends BaseActivity {
	//权限请求码
	public static final int REQUEST_PERMISSION = 3;



	/**
	 *
	 * 方法描述：生命周期--创建窗体
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialization);
		// 从Window中取出content部分,从而得到一个FrameLayout
		FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		// 按应用类型设置启动背景
		switch (BuildConfig.APP_CODE) {
			// Any APP_CODE other than BYG or YWT keeps the layout's own background.
			case "BYG":
				frameLayout.setBackgroundResource(R.mipmap.pic_guide);
				break;
			case "YWT":
				frameLayout.setBackgroundResource(R.mipmap.pic_guide_ywt);
				break;
		}
		UltimateBar ultimateBar = new UltimateBar(this);
		ultimateBar.setImmersionBar();
		//检查权限
		this.checkPermission();
	}

	/**
	 *
	 * 方法描述：权限检查，成功启动应用，失败进入权限授权设置提醒
	 */
	@SuppressLint("CheckResult")
	private void checkPermission() {
		final Activity activity = this;
		RxPermissions rxPermissions = new RxPermissions(this);
		// RxPermissions emits true only when every listed permission is granted, so a single
		// denial leads to the dialog.
		rxPermissions
				.request(Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.PROCESS_OUTGOING_CALLS,
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
				)
				.subscribe(granted -> {
					if (granted) {
						this.startApp();
					} else {
						// Outside touch and Back are both blocked below, so the user must pick a
						// button, and both buttons end the app; 确定 first opens the app details
						// settings for the package named in the URI.
						AlertDialog alertDialog = new AlertDialog.Builder(activity)
								.setTitle("您没有授权该权限，请在设置中打开授权，重新进入APP登录")
								.setPositiveButton("确定", (dialog, which) -> {
									Uri packageURI = Uri.parse("package:com.jj.app.ywt");
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
									activity.startActivity(intent);
									MyApplication.exitApp();
								}).setNegativeButton("取消", (dialog, which) -> {
									MyApplication.exitApp();
								}).create();
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								return true;
							}
							return false;
						});
						alertDialog.show();
					}
				});
	}


	/**
	 *
	 * 方法描述：启动应用，初始化数据库、请求地址及应用参数
	 */
	private void startApp() {
	    //初始化数据库
		try {
			// A database failure stops start-up completely: the app exits and no request is sent.
			DbFactory.getInstance().initSysDb(this);
		} catch (Exception e) {
			Log.e("", "初始化数据库失败！", e);
			MyApplication.exitApp();
			return;
		}
		// In dev mode the URL is built from whatever RUNNING_MODE already holds; otherwise host,
		// port and path are first taken from SERVER_URL.
		if ( Constant.isDev() ) {
			Constant.buildURL();
		} else {
			try {
				URL url = new URL(BuildConfig.SERVER_URL);
				Constant.RUNNING_MODE.host = url.getHost();
				int port = url.getPort();
				if (port < 0) {
					port = url.getDefaultPort();
				}
				Constant.RUNNING_MODE.port = port;
				Constant.RUNNING_MODE.path = url.getPath();
				//初始化请求地址
				Constant.buildURL();
			} catch (MalformedURLException e) {
				// On a malformed URL, RUNNING_MODE is left as it was and buildURL is skipped, but
				// the request below still goes to HOST_URL as it stands.
				e.printStackTrace();
			}
       	}
		//设置一个服务器检测响应事件
		OkJs http = new OkJs(new IHttpResponseHandleYourself() {
			@Override
			public void onResult(@Nullable String result, @NotNull String requestId) {
				// A null, empty or non-object reply becomes "{}", which has no isOk key and so
				// goes straight to opening the page.
				if ( UtilPub.isEmpty(result) || !result.startsWith("{") ) {
					//返回状态非法,同查询失败处理
					result = "{}";
				}
				JsonObject resObj = new JsonParser().parse(result).getAsJsonObject();
				if ( resObj.has("isOk") ) {
					boolean ok = resObj.get("isOk").getAsBoolean();
					if ( ok ) {
						//系统参数查询成功
						String data = resObj.get("data").getAsString();
						JsonObject params = new JsonParser().parse(data).getAsJsonObject();
						JsonElement loginUrl = params.get(Constant.ServerParam.LOGIN_URI.getName());
						// A missing or empty login entry resets the route to its default instead
						// of leaving the current value in place.
						if ( loginUrl!=null && !UtilPub.isEmpty(loginUrl.getAsString()) ) {
							//登录页面路由更新
							Constant.ServerParam.LOGIN_URI.modifyValue(loginUrl.getAsString());
						} else {
							//恢复原始值
							Constant.ServerParam.LOGIN_URI.modifyValue("/weex/ywt/dist/login.js");
						}
						// The home route follows the same rule, with its own default.
						JsonElement homeUri = params.get(Constant.ServerParam.HOME_URI.getName());
						if ( homeUri!=null && !UtilPub.isEmpty(homeUri.getAsString()) ) {
							//首页页面路由更新
							Constant.ServerParam.HOME_URI.modifyValue(homeUri.getAsString());
						} else {
							//恢复原始值
							Constant.ServerParam.HOME_URI.modifyValue("/weex/ywt/dist/home.js");
						}
					}
				}
				InitializationActivity.this.startActivity(new Intent(InitializationActivity.this, WxPageActivity.class));
				InitializationActivity.this.finish();
			}
		});
		// The request id and body are both empty; the reply arrives in onResult above.
		http.post("", Constant.HOST_URL+"/app/ywt/sys/getAppParam.do", "");
	}


	/**
	 *
	 * 方法描述：权限返回结果操作
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only results for REQUEST_PERMISSION are handled; an empty grantResults array leaves
		// allGranted true and starts the app.
		if (requestCode == REQUEST_PERMISSION) {
			boolean allGranted = true;
			// 判断授权结果
			for (int grantResult : grantResults) {
				if ( grantResult != PackageManager.PERMISSION_GRANTED ) {
					allGranted = false;
				}
			}
			if (allGranted) {
				//初始化参数
				this.startApp();
			} else {
				// On any denial this shows DialogUtils' permission dialog instead of starting the
				// app.
				DialogUtils.INSTANCE.permissionDialog(InitializationActivity.this, "您没有授权该权限，请在设置中打开授权，重新进入APP登录");
			}
		}
	}

}
