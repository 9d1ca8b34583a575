/*
 * Main game Activity built on Cocos2dxActivity. onCreate loads FMOD, the codec and the game's
 * native library, then runs the base setup and starts the battery receiver, the immersive-mode
 * handling and the SDK delegates. Each lifecycle callback forwards to SFOnlineHelper after the
 * base call, and a back press ends the game only through the SDK's exit flow. The navigation bar
 * is hidden on start, on resume, on regaining window focus and after every system UI visibility
 * change, through a static Handler created in onCreate.
 */
package com.zalvidor.shentu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.broadcastReceiver.BatteryReceiver;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.sdk.YijieDelegate;
import com.zalvidor.shentu.sdk.bangcle.BangcleDelegate;
import com.zalvidor.shentu.util.Tools;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Static so that the visibility listener can post to it; onCreate creates it before
	 * registering that listener.
	 */
	private static Handler sHandler;
	/**
	 * Set to the current instance in onCreate.
	 */
	private static AppActivity activity;
	private BatteryReceiver receiver;

	/**
	 * Any change in system UI visibility posts mHideRunnable, so bars the user brings back are
	 * hidden again on the next pass of the message loop.
	 */
	public void UIChangeListener() {
		this.getWindow()
				.getDecorView()
				.setOnSystemUiVisibilityChangeListener(
						new View.OnSystemUiVisibilityChangeListener() {

							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								// 系统一旦有变化时立即进行隐藏
								sHandler.post(mHideRunnable);
							}
						});
	}

	public void hideNavigationBar() {
		int visibility = 0x00001707;
		// 判断Android版本
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			visibility = 0x00001706;
		}
		this.getWindow().getDecorView().setSystemUiVisibility(visibility);
	}

	/**
	 * Reads connectivity through the static getContext inherited from Cocos2dxActivity. Returns
	 * false when there is no context or no Wi-Fi network info, and true only when that network is
	 * connected.
	 */
	public static boolean isWifiConnected() {
		Context context = AppActivity.getContext();
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return networkInfo != null && networkInfo.isConnected();
		}
		return false;
	}

	/**
	 * Posted from onCreate and from the visibility listener; each run reapplies the navigation-bar
	 * flags.
	 */
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideNavigationBar();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The SDK receives every result; here the intent is only logged, and a null intent logs a
		// fixed message.
		SFOnlineHelper.onActivityResult(this, requestCode, resultCode, intent);
		if (intent == null) {
			Tools.log("data = null");
		} else {
			Tools.log(intent.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// The base handling is not called: finish is called only when the SDK reports that the
		// player exited.
		SFOnlineHelper.exit(this, new SFOnlineExitListener() {
			@Override
			public void onNoExiterProvide() {
				// 没有提供退出功能
			}

			@Override
			public void onSDKExit(boolean isExited) {
				if (isExited) {
					// 退出游戏
					finish();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Tools.log("onConfigurationChanged");
		SFOnlineHelper.onConfigurationChanged(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Tools.log("AppActivity create");
		String path;
		String md5;
		String soType;
		try {
			// 获取so存储路径
			path = SoInfo.getInstance().getSoPath();
			md5 = SoInfo.getInstance().getMD5();
			soType = SoInfo.getInstance().getCpuType();
			// A null or empty stored path falls back to the default library under the writable
			// directory, for example <writable path>/so/armeabi-v7a/libcocos2dcpp.so.
			if (path == null || path.equals("")) {
				path = MainApplication.getInstance().getWritablePath()
						+ "/so/armeabi-v7a/libcocos2dcpp.so";
			}

			// 加载so
			Tools.log("not deug Start load libcocos2dcpp.so");
			Tools.log("path = " + path);
			File f = new File(path);
			// A stored path that names a directory or a missing file also falls back to the
			// default; the default is then checked only by the exists test below.
			if (f.isDirectory() || !f.exists()) {
				path = MainApplication.getInstance().getWritablePath()
						+ "/so/armeabi-v7a/libcocos2dcpp.so";
				f = new File(path);
			}
			Tools.log("path = " + path);
			// Crash reports get the CPU type, the MD5 and the path in both branches. Only the path
			// value differs, prefixed with "so exist" or "so not exist", so a crash during
			// System.load shows which file was tried.
			if (f.exists()) {
				CrashReport.putUserData(getApplicationContext(), "soType",
						soType);
				CrashReport.putUserData(getApplicationContext(), "soMD5",
						md5);
				CrashReport.putUserData(getApplicationContext(), "soPath",
						"so exist " + path);
			} else {
				CrashReport.putUserData(getApplicationContext(), "soType",
						soType);
				CrashReport.putUserData(getApplicationContext(), "soMD5",
						md5);
				CrashReport.putUserData(getApplicationContext(), "soPath",
						"so not exist " + path);
			}
			// The three bundled libraries load by name before the game library loads from its
			// absolute path. All of this runs before super.onCreate, so the native code is loaded
			// by the time the base setup starts.
			System.loadLibrary("fmod");
			System.loadLibrary("fmodstudio");
			System.loadLibrary("amr-codec");
			System.load(path);
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		CrashReport.setAppChannel(this, ServerList.getInstance()
				.getMapValue("m_AgentID"));
		// Marks the native library as loaded even when the load above threw.
		MainApplication.getInstance().setLoadSo(true);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		receiver = new BatteryReceiver();
		// Unregistered again in onDestroy.
		registerReceiver(receiver, intentFilter);
		activity = this;
		// Created before UIChangeListener so that the listener finds a Handler to post to.
		sHandler = new Handler();
		sHandler.post(mHideRunnable);
		UIChangeListener();
		// DO OTHER INITIALIZATION BELOW
		FMOD.init(this);
		PlatformSDK.init(this);
		YijieDelegate.getInstance().init(this);
		MainApplication.getInstance().addActivity(this);
		BangcleDelegate.getInstance().init(this);
		
	}

	/**
	 * FMOD is closed and the battery receiver unregistered before the base teardown, and the SDK
	 * is told afterwards.
	 */
	@Override
	protected void onDestroy() {
		FMOD.close();
		unregisterReceiver(receiver);
		super.onDestroy();
		SFOnlineHelper.onDestroy(this);
	}

	/**
	 * Returns false without calling the base method, so the base handling of key-down events is
	 * skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tools.log("onNewIntent");
		SFOnlineHelper.onNewIntent(this, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Tools.log("onPause");
		SFOnlineHelper.onPause(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Tools.log("onRestart");
		SFOnlineHelper.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.log("onResume");
		SFOnlineHelper.onResume(this);
		hideNavigationBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		Tools.log("onStop");
		SFOnlineHelper.onStop(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideNavigationBar();
		}
	}
}
