/*
 * Displays two download progress rows. Each row has two title lines, a percentage text, a clipped
 * progress bar over a fully drawn background, and a glow marker on the bar's edge. onCreate
 * inflates the layout, sizes every view through UIUtil and stores the views in fields. update then
 * refreshes both rows at once from its six arguments. update uses the fields without null checks,
 * so it must be called only after onCreate.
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
public class DownloadDialog extends BaseDialog {

	/**
	 * tvTitle1 and tvTitle2 belong to the first row and tvTitle3 and tvTitle4 to the second, as
	 * update assigns them.
	 */
	private TextView tvTitle1 = null;
	private TextView tvTitle2 = null;
	private TextView tvTitle3 = null;
	private TextView tvTitle4 = null;
	
	private TextView tvProgress1 = null;
	private TextView tvProgress2 = null;
	
	private ImageView ivProgressBar1 = null;
	private ImageView ivProgressBar2 = null;
	
	private ImageView ivGlow1 = null;
	private ImageView ivGlow2 = null;
	
	public DownloadDialog(Context context) {
		super(context, UIUtil.getStyleId(context, "DialogCustom"));
	}
	
	/**
	 * Centres marker iv2 at nPro percent of iv1's measured width. For a 502-pixel bar, a 20-pixel
	 * marker and 25, leftMargin = 125 - 10 = 115. The marker is hidden while either width is still
	 * 0 (not yet measured) and whenever nPro is outside 1 to 99.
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
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(UIUtil.getLayoutId(getContext(), "st_dialog_download"), null);
		setContentView(view);
		
		RelativeLayout rl = findViewById(UIUtil.getViewId(getContext(), "RlMain"));
		UIUtil.setVisibleSize(rl, 588, 364);
		
		rl = findViewById(UIUtil.getViewId(getContext(), "RlCenter"));
		UIUtil.setVisibleWidth(rl, 502);
		
		this.tvTitle1 = findViewById(UIUtil.getViewId(getContext(), "TvTitle1"));
		UIUtil.setTextSize(tvTitle1, 24);
		
		this.tvTitle2 = findViewById(UIUtil.getViewId(getContext(), "TvTitle2"));
		UIUtil.setTextSize(tvTitle2, 24);
		
		this.tvTitle3 = findViewById(UIUtil.getViewId(getContext(), "TvTitle3"));
		UIUtil.setTextSize(tvTitle3, 24);
		
		this.tvTitle4 = findViewById(UIUtil.getViewId(getContext(), "TvTitle4"));
		UIUtil.setTextSize(tvTitle4, 24);
		
		this.tvProgress1 = findViewById(UIUtil.getViewId(getContext(), "TvProcess1"));
		UIUtil.setTextSize(tvProgress1, 24);
		
		this.tvProgress2 = findViewById(UIUtil.getViewId(getContext(), "TvProcess2"));
		UIUtil.setTextSize(tvProgress2, 24);
		
		this.ivProgressBar1 = findViewById(UIUtil.getViewId(getContext(), "IvProgressBar1"));
		UIUtil.setVisibleSize(ivProgressBar1, 502, 20);

		this.ivProgressBar2 = findViewById(UIUtil.getViewId(getContext(), "IvProgressBar2"));
		UIUtil.setVisibleSize(ivProgressBar2, 502, 20);
		
		this.ivGlow1 = findViewById(UIUtil.getViewId(getContext(), "IvGlow1"));
		UIUtil.setVisibleSize(ivGlow1, 20, 52);
		
		this.ivGlow2 = findViewById(UIUtil.getViewId(getContext(), "IvGlow2"));
		UIUtil.setVisibleSize(ivGlow2, 20, 52);
		
		ImageView iv = findViewById(UIUtil.getViewId(getContext(), "IvProcessBg1"));
		UIUtil.setVisibleSize(iv, 502, 20);
		// Level 10000 is the full ClipDrawable range, so both background strips are drawn uncut
		// beneath their bars.
		ClipDrawable cd = (ClipDrawable)iv.getDrawable();
		cd.setLevel(10000);
		
		iv = findViewById(UIUtil.getViewId(getContext(), "IvProcessBg2"));
		UIUtil.setVisibleSize(iv, 502, 20);
		cd = (ClipDrawable)iv.getDrawable();
		cd.setLevel(10000);
	}

	public void setDialogWindowAttr() {}

	public void update(String strTitle1, String strTitle2, int nPro1, String strTitle3, String strTitle4, int nPro2) {
		tvTitle1.setText(strTitle1);
		tvTitle2.setText(strTitle2);
		tvTitle3.setText(strTitle3);
		tvTitle4.setText(strTitle4);
		String str = nPro1 + "%";
		tvProgress1.setText(str);
		str = nPro2 + "%";
		tvProgress2.setText(str);
		
		// Only 1 to 100 reaches the bar, as level nPro * 100 (60 becomes 6000). A value of 0 or
		// one out of range keeps the previous level, while the text still shows the raw number.
		if (nPro1 > 0 && nPro1 <= 100) { 
			ClipDrawable cd = (ClipDrawable) ivProgressBar1.getDrawable();
			cd.setLevel(nPro1 * 100);
		}
		
		if (nPro2 > 0 && nPro2 <= 100) { 
			ClipDrawable cd = (ClipDrawable) ivProgressBar2.getDrawable();
			cd.setLevel(nPro2 * 100);
		}
		
		// Runs after the clip levels are set and uses the same percentages, so each marker follows
		// its own bar.
		setPos(ivProgressBar1, ivGlow1, nPro1);
		setPos(ivProgressBar2, ivGlow2, nPro2);
	}
}
