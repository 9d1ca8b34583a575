/*
 * FragmentActivity base that keeps the navigation bar hidden. The bar is hidden after onCreate,
 * whenever the window regains focus, after a volume key is released and after every system UI
 * visibility change, each time through hideNavigationBar.
 */
package com.zalvidor.shentu.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

public class BaseActivity extends FragmentActivity {
	
	/**
	 * Static, so all instances share it and each onCreate replaces it with a new Handler; the
	 * visibility listener posts through whichever Handler was created last.
	 */
	private static Handler sHandler;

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
		int visibility = 0x00000707;
		// 判断Android版本
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			visibility = 0x00001706;
		}
		this.getWindow().getDecorView().setSystemUiVisibility(visibility);
	}
	
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideNavigationBar();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Must be assigned before UIChangeListener runs, because the listener posts through it.
		 sHandler = new Handler();
		 sHandler.post(mHideRunnable);
		 UIChangeListener();
	}
	
	 protected void onResume() {
		 super.onResume();
	}
	 
	 protected void onDestroy() {
		 super.onDestroy();
	}
	
	/**
	 * The base method runs but its result is ignored; false is returned for every key.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			hideNavigationBar();
        }
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			hideNavigationBar();
		}
	}
}
