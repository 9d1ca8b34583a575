/*
 * Shows a two-button confirmation dialog whose message and button labels are filled in after
 * creation. The caller sets an alert type with setAlertType before showing it. onClick hides the
 * dialog and reports Cancel or OK to the DialogManager singleton along with that type, so the
 * manager decides what each choice does. Views are found by resource name through UIUtil and sized
 * in onCreate, so setContent has no effect until onCreate has run.
 */
package com.zalvidor.shentu.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.manager.DialogManager;

/**
 * 自定义的提示框
 */
public class CustomAlertDialog extends BaseDialog implements View.OnClickListener {

	private TextView tvContent;
	/**
	 * Reported to DialogManager on every button click; stays NULL unless setAlertType is called
	 * first.
	 */
	private Constants.AlertDialogType mAlertType = Constants.AlertDialogType.NULL;
	
	public CustomAlertDialog(Context context) {
		super(context, UIUtil.getStyleId(context,"DialogCustom"));
	}

	public void dismiss() {
		super.dismiss();
	}

	public void onClick(View v) {
		int nId = v.getId();
		if (nId == UIUtil.getViewId(getContext(), "BtnCancel")) {
			// hide() keeps the dialog object so it can be shown again; the manager is told only
			// after the window is hidden.
			hide();
			DialogManager.getInstance().clickAlertDialogCancel(mAlertType);
		} else if (nId == UIUtil.getViewId(getContext(), "BtnOk")) {
			hide();
			DialogManager.getInstance().clickAlertDialogOK(mAlertType);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(UIUtil.getLayoutId(getContext(),
				"st_dialog_custom_alert"), null);
		setContentView(view);
		
		RelativeLayout rl = findViewById(UIUtil.getViewId(getContext(), "RlMain"));
		UIUtil.setVisibleSize(rl, 588, 364);
		
		rl = findViewById(UIUtil.getViewId(getContext(), "RlTop"));
		UIUtil.setVisibleHeight(rl, 54);
		
		this.tvContent = findViewById(UIUtil.getViewId(getContext(), "TvContent"));
		UIUtil.setTextSize(tvContent, 24);
		Button btn = findViewById(UIUtil.getViewId(getContext(), "BtnCancel")); 
		btn.setOnClickListener(this);
		UIUtil.setButtonTextSize(btn, 24);
		
		btn = findViewById(UIUtil.getViewId(getContext(), "BtnOk")); 
		btn.setOnClickListener(this);
		UIUtil.setButtonTextSize(btn, 24);
	}

	public void setDialogWindowAttr() {
	}

	public void setContent(String content) {
		if (tvContent != null) {
			tvContent.setText(content);
		}
	}

	public void setAlertType(Constants.AlertDialogType type) {
		this.mAlertType = type;
	}
	
	/**
	 * Looks both buttons up on each call, so it needs the layout that onCreate sets.
	 */
	public void setOkAndCancelBtnText(String strOk, String strCancel) {
		Button btnOk = findViewById(UIUtil.getViewId(getContext(), "BtnOk"));		
		btnOk.setText(strOk);
		
		Button btnCancel = findViewById(UIUtil.getViewId(getContext(), "BtnCancel"));		
		btnCancel.setText(strCancel);
	}
}
