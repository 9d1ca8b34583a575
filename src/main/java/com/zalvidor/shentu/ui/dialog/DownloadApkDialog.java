/*
 * Displays one download's title, its percentage text and a clipped progress bar with a glow marker
 * on the bar's leading edge. onCreate inflates the layout, sizes its views through UIUtil and
 * empties the bar. Each setProcess call then updates the text, the clip level and the marker
 * position. Before onCreate the view fields are null, so setTitle and setProcess change nothing.
 */
package com.zalvidor.shentu.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;

/**
 * 自定义的显示下载进度对话框
 */
public class DownloadApkDialog extends BaseDialog {

	private TextView tvTitle = null;
	private TextView tvProcess = null;
	private ImageView ivProgressBar = null;
	private ImageView ivGlow = null;
	
	public DownloadApkDialog(Context context) {
		super(context, UIUtil.getStyleId(context,"DialogCustom"));
	}
	
	/**
	 * Centres marker iv2 at nPro percent of iv1's measured width. For a 502-pixel bar, a 20-pixel
	 * marker and 50, leftMargin = 251 - 10 = 241. Until layout has measured both views their width
	 * is 0, so the marker stays hidden; it is also hidden at 0 and at 100 or more.
	 */
	private void setPos(ImageView iv1, ImageView iv2, int nPro) {
		if (iv1 == null || iv2 == null) {
			return;
		}
		if (iv1.getMeasuredWidth() == 0 || iv2.getMeasuredWidth() == 0) {
			iv2.setVisibility(View.INVISIBLE);
		}
		else {
			if ((nPro > 0) && (nPro < 100)) {
				iv2.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)iv2.getLayoutParams();
				lp.leftMargin = iv1.getMeasuredWidth() * nPro / 100 - iv2.getMeasuredWidth() / 2;
				iv2.setLayoutParams(lp);
			}
			else {
				iv2.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void dismiss() {
		super.dismiss();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(UIUtil.getLayoutId(getContext(),
				"st_dialog_download_apk"), null);
		setContentView(view);
		
		RelativeLayout rl = findViewById(UIUtil.getViewId(getContext(), "RlMain"));
		UIUtil.setVisibleSize(rl, 588, 364);
		
		rl = findViewById(UIUtil.getViewId(getContext(), "RlCenter"));
		UIUtil.setVisibleWidth(rl, 502);
		
		tvTitle = findViewById(UIUtil.getViewId(getContext(), "TvTitle1"));
		UIUtil.setTextSize(tvTitle, 24);
		
		TextView tv = findViewById(UIUtil.getViewId(getContext(), "TvTitle2"));
		UIUtil.setTextSize(tv, 24);
		
		tvProcess = findViewById(UIUtil.getViewId(getContext(), "TvProcess"));
		UIUtil.setTextSize(tvProcess, 24);
		
		ivProgressBar = findViewById(UIUtil.getViewId(getContext(), "IvProgressBar"));
		UIUtil.setVisibleSize(ivProgressBar, 502, 20);

		ivGlow = findViewById(UIUtil.getViewId(getContext(), "IvGlow"));
		UIUtil.setVisibleSize(ivGlow, 20, 52);
		
		ClipDrawable cd = (ClipDrawable)ivProgressBar.getDrawable();
		// Level 0 clips the whole drawable, so the bar starts empty.
		cd.setLevel(0);
		
		ImageView ivProcessBg = findViewById(UIUtil.getViewId(getContext(), "IvProcessBg"));
		UIUtil.setVisibleSize(ivProcessBg, 502, 24);
	}

	public void setDialogWindowAttr() {}

	public void setProcess(int nPro) { 
		if (tvProcess != null) {
			tvProcess.setText(String.valueOf(nPro) + "%");
			// The text shows any value, but only 0 to 100 becomes a ClipDrawable level in 0 to
			// 10000, e.g. 37 becomes 3700. Other values leave the bar as it was.
			if (nPro >= 0 && nPro <= 100) {		
				ClipDrawable cd = (ClipDrawable) ivProgressBar.getDrawable();
				cd.setLevel(nPro * 100);
			}
		}
		this.setPos(ivProgressBar, ivGlow, nPro);
	}
	
	public void setTitle(String content) { 
		if (tvTitle != null) {
			tvTitle.setText(content);
		}
	}
}
