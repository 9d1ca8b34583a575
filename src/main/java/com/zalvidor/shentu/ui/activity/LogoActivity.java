/*
 * Splash Activity shown full screen without a title bar. onCreate loads the logo layout, parses
 * the Config XML and schedules a timer task. About two seconds later that task opens MainActivity
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes this Activity through MainApplication. onDestroy
 * cancels the timer so a pending task does not run after the Activity is gone.
 */
package com.zalvidor.shentu.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.db.Config;

import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends Activity {

	private LogoActivity context;
	private Timer mTimer = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;
		MainApplication.getInstance().addActivity(this);

		setContentView(UIUtil.getLayoutId(context, "st_activity_logo"));

		Config.getInstance().parseXml(this);
		// 2秒后跳转到主界面
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling first turns the repeating schedule into a single run, so the 1000 ms
				// period never fires again.
				mTimer.cancel();
				Intent intent = new Intent(LogoActivity.this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				MainApplication.getInstance().finishActivity(LogoActivity.this);
			}
		};
		// A daemon timer, so its thread does not keep the process alive.
		mTimer = new Timer(true);
		mTimer.schedule(task, 2000, 1000);
	}

	@Override
	protected void onDestroy() {
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the base method, so the base handling of key-down events
		// is skipped.
		return false;
	}

}
