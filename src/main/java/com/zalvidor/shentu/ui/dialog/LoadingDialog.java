/*
 * Shows a progress layout with one line of explanatory text, over a window background image set in
 * setDialogWindowAttr; callers change the text through setExplain.
 */
package com.zalvidor.shentu.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvidor.shentu.R;

/**
 * 加载提示对话框
 */
public class LoadingDialog extends BaseDialog {
	
	private TextView mTextExplain = null;
	
	public LoadingDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}

	public void dismiss() {
		super.dismiss();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.st_dialog_progress, null);
		setContentView(view);
		mTextExplain = findViewById(R.id.TextExplain);
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400078));
	}
	
	/**
	 * Has no effect until onCreate has found the text view, so text set before the dialog is
	 * created is dropped.
	 */
	public void setExplain(String str) {
		if (mTextExplain != null) {
			mTextExplain.setText(str);
		}
	}
}
