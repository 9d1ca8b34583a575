/*
 * Startup order matters in onCreate. It parses Config, stores the real screen size in ScreenUtil,
 * sets the client version and watches connectivity. It then registers with EventBus and hands
 * itself to DownloadManager, and only then shows the loading dialog and starts the CLIENT_VERSION
 * step. From there, DownloadManager drives the screen through the dialog methods and
 * enterToGameActivity, while fragment swaps arrive as ChangeFragmentEvent on the main thread. The
 * four dialogs are built on first use, reused across steps, and released together in onDestroy.
 */
package com.zalvidor.shentu.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.Constants.AlertDialogType;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;
import com.zalvidor.shentu.ui.dialog.DownloadApkDialog;
import com.zalvidor.shentu.ui.dialog.DownloadDialog;
import com.zalvidor.shentu.ui.dialog.LoadingDialog;
import com.zalvidor.shentu.ui.fragment.STBaseFragment;
import com.zalvidor.shentu.ui.fragment.STFragmentFactory;
import com.zalvidor.shentu.ui.fragment.STTouchListener;
import com.zalvidor.shentu.util.DeviceUtil;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 更新与选服界面: runs the update steps through DownloadManager, shows their dialogs and the
 * server picker fragments. DownloadManager calls the dialog methods from OkHttp's threads, so
 * each of them does its work on the UI thread.
 */
public class MainActivity extends BaseActivity {
	// 网络延迟的测量超时(毫秒)
	private static final int DELAY_TIMEOUT = 3000;

	/**
	 * Each dialog is null until its first show and null again after dismissAllDialog, so the next
	 * show builds a fresh one.
	 */
	private CustomAlertDialog alertDialog = null;
	private LoadingDialog loadingDialog = null;
	private DownloadDialog downloadDialog = null;
	private DownloadApkDialog downloadApkDialog = null;

	/**
	 * touchListener belongs to the current fragment; it is cleared on every fragment change so
	 * touches never reach a fragment that has been replaced.
	 */
	private STBaseFragment currentFragment = null;
	private STTouchListener touchListener = null;

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on every connectivity broadcast, so sNetworkCanUse and the measured delay
			// follow network switches.
			updateNetworkStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.st_activity_main);

		// Config must be parsed first: the background image below and updateNetworkStatus's
		// getClientVersionURL(0) both read it.
		Config.getInstance().parseXml(this);
		findViewById(R.id.RlMainRoot).setBackgroundResource(UIUtil.getDrawableId(this, Config.getInstance().getBgImage()));

		// 屏幕尺寸
		DeviceUtil.init(this);
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics includes the system bars; UIViewAutoSize uses these values and falls back
		// to DisplayMetrics only while they are still 0.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		ScreenUtil.sRealPixelWidth = dm.widthPixels;
		ScreenUtil.sRealPixelHeight = dm.heightPixels;

		AppInfo.getInstance().setClientVersion(this);

		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Called directly so sNetworkCanUse is set before the first download step starts below.
		updateNetworkStatus();

		// Both registrations come before setDownloadStep, so events and callbacks from the first
		// step have a receiver.
		EventBus.getDefault().register(this);
		DownloadManager.getInstance().setActivity(this);

		showLoadingDialog("正在检查更新");
		DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.CLIENT_VERSION);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		unregisterReceiver(networkReceiver);
		// onDestroy runs on the UI thread, so runOnUiThread inside dismissAllDialog executes
		// immediately and the dialogs are gone before super.onDestroy.
		dismissAllDialog();
		super.onDestroy();
	}

	/**
	 * 网络状态: whether a network is up, and the time a connection to the update host takes.
	 */
	private void updateNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		GlobalStatus.sNetworkCanUse = (info != null) && info.isConnected();

		final Uri uri = Uri.parse(Config.getInstance().getClientVersionURL(0));
		// With no network, or a URL without a host, the delay is not measured and sNetworkDalay
		// keeps its previous value.
		if (!GlobalStatus.sNetworkCanUse || uri.getHost() == null) {
			return;
		}
		// Connecting blocks, so it runs on its own thread; each broadcast starts another one.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int port = (uri.getPort() > 0) ? uri.getPort() : 80;
				long start = System.currentTimeMillis();
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(uri.getHost(), port), DELAY_TIMEOUT);
				} catch (Exception e) {
					Tools.log("network delay check: " + e.getMessage());
				}
				// Stored whether or not the connect succeeded: a refusal after 40 ms records 40,
				// and a timeout records about DELAY_TIMEOUT, 3000.
				GlobalStatus.sNetworkDalay = System.currentTimeMillis() - start;
			}
		}).start();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChangeFragmentEvent(ChangeFragmentEvent event) {
		// NO empties the container; any other type builds a new fragment through the factory and
		// replaces the current one.
		if (event.getLayoutType() == Constants.LayoutType.NO) {
			if (currentFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
				currentFragment = null;
			}
			return;
		}
		touchListener = null;
		currentFragment = STFragmentFactory.getInstance().create(event.getLayoutType());
		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
		// onSaveInstanceState.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.FlFragmentContainer, currentFragment).commitAllowingStateLoss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener only observes; it cannot consume a touch, because normal dispatch always
		// follows.
		if (touchListener != null) {
			touchListener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void registerSTTouchListener(STTouchListener listener) {
		touchListener = listener;
	}

	public Context getContext() {
		return this;
	}

	public boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a connected Wi-Fi network counts; mobile data returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 安装下载的客户端
	 */
	public void installApp(File file, String fileName) {
		Tools.log("install " + fileName);
		// The authority must equal the FileProvider's declared authority, or getUriForFile throws
		// IllegalArgumentException. The read-grant flag below lets the installer open the content
		// URI.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * 进入游戏
	 */
	public void enterToGameActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent(MainActivity.this, AppActivity.class));
				// Finished through MainApplication, which tracks this activity since onCreate's
				// addActivity.
				MainApplication.getInstance().finishActivity(MainActivity.this);
			}
		});
	}

	public void closeUserProtocol() {
		if (currentFragment != null) {
			currentFragment.closeUserProtocol();
		}
	}

	public void showAlertDialog(final AlertDialogType type, final String content) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (alertDialog == null) {
					alertDialog = new CustomAlertDialog(MainActivity.this);
				}
				alertDialog.setAlertType(type);
				alertDialog.setDialogWindowAttr();
				alertDialog.show();
				alertDialog.setContent(content);
				// 取消会退出客户端的提示, 按钮上写明
				if (type == AlertDialogType.DOWNLOAD_NEXT || type == AlertDialogType.RETRY_DOWNLOAD
						|| type == AlertDialogType.CONTINUE) {
					// RETRY_DOWNLOAD gets "重试"/"退出", DOWNLOAD_NEXT and CONTINUE get "继续"/"退出", and
					// every other type gets "确定"/"取消".
					alertDialog.setOkAndCancelBtnText(type == AlertDialogType.RETRY_DOWNLOAD ? "重试" : "继续", "退出");
				} else {
					alertDialog.setOkAndCancelBtnText("确定", "取消");
				}
			}
		});
	}

	public void showLoadingDialog(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Window attributes are set once at creation; every later call just re-shows the
				// dialog with new text.
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(MainActivity.this);
					loadingDialog.setDialogWindowAttr();
				}
				loadingDialog.show();
				loadingDialog.setExplain(text);
			}
		});
	}

	private DownloadDialog getDownloadDialog() {
		if (downloadDialog == null) {
			downloadDialog = new DownloadDialog(this);
			downloadDialog.setDialogWindowAttr();
			// create() builds the dialog's views up front, so update or setProcess work even when
			// they come before show.
			downloadDialog.create();
		}
		return downloadDialog;
	}

	private DownloadApkDialog getDownloadApkDialog() {
		if (downloadApkDialog == null) {
			downloadApkDialog = new DownloadApkDialog(this);
			downloadApkDialog.setDialogWindowAttr();
			downloadApkDialog.create();
		}
		return downloadApkDialog;
	}

	public void showDownloadResourceDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				getDownloadDialog().show();
			}
		});
	}

	public void updateDownloadResourceDialog(final String title1, final String title2, final int process1,
			final String title3, final String title4, final int process2) {
		runOnUiThread(new Runnable() {
			public void run() {
				getDownloadDialog().update(title1, title2, process1, title3, title4, process2);
			}
		});
	}

	public void showDownloadAppDialog(final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				DownloadApkDialog dialog = getDownloadApkDialog();
				dialog.show();
				dialog.setTitle(title);
				// Progress is reset on each show so a second download does not start at the last
				// one's value.
				dialog.setProcess(0);
			}
		});
	}

	public void updateDownloadAppDialog(final int process) {
		runOnUiThread(new Runnable() {
			public void run() {
				getDownloadApkDialog().setProcess(process);
			}
		});
	}

	/**
	 * 隐藏对话框, by its Constants.DIALOG_* code.
	 */
	public void hideDialog(final int code) {
		runOnUiThread(new Runnable() {
			public void run() {
				// hide keeps the dialog for reuse; an unknown code, or a dialog never built, does
				// nothing.
				if (code == Constants.DIALOG_ALERT && alertDialog != null) {
					alertDialog.hide();
				} else if (code == Constants.DIALOG_LOADING && loadingDialog != null) {
					loadingDialog.hide();
				} else if (code == Constants.DIALOG_DOWNLOAD_RES && downloadDialog != null) {
					downloadDialog.hide();
				} else if (code == Constants.DIALOG_DOWNLOAD_APP && downloadApkDialog != null) {
					downloadApkDialog.hide();
				}
			}
		});
	}

	public void hideAllDialog() {
		// Each call posts its own UI-thread task, so the four hides run as separate steps.
		hideDialog(Constants.DIALOG_ALERT);
		hideDialog(Constants.DIALOG_LOADING);
		hideDialog(Constants.DIALOG_DOWNLOAD_RES);
		hideDialog(Constants.DIALOG_DOWNLOAD_APP);
	}

	/**
	 * 关闭并释放所有对话框
	 */
	public void dismissAllDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				if (downloadDialog != null) {
					downloadDialog.dismiss();
					downloadDialog = null;
				}
				if (downloadApkDialog != null) {
					downloadApkDialog.dismiss();
					downloadApkDialog = null;
				}
			}
		});
	}
}
