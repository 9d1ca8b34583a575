/*
 * Shows the user agreement, taken as HTML from Config, with accept and reject buttons. Accepting
 * stores the choice in SharedPreference, dismisses the dialog and asks MainActivity to close the
 * protocol. Rejecting asks MainActivity to show an OK_EXIT alert and leaves this dialog open
 * beneath it. When the stored flag shows the agreement was already accepted, onCreate hides the
 * reject button and relabels the accept button.
 */
package com.zalvidor.shentu.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.ui.activity.MainActivity;

/**
 * 自定义个人用户协议
 */
public class UserProtocolDialog extends BaseDialog implements View.OnClickListener {

	public UserProtocolDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}

	public void dismiss() {
		super.dismiss();
	}

	public void onClick(View v) {
		int nId = v.getId();
		if (nId == R.id.BtnAcceptUserProtocol) {
			// The flag is saved before dismissing, so a later onCreate finds it set and shows the
			// accept-only form.
			SharedPreference.getInstance().setAcceptUserProtocol(MainApplication.getInstance().getCurrentActivity(), true);
			dismiss();
			Activity activity = MainApplication.getInstance().getCurrentActivity();
			if (activity != null) {
				if (activity instanceof MainActivity) {
					((MainActivity)activity).closeUserProtocol();
				}
			}
		} else if (nId == R.id.BtnCloseProtocol) {
			// Rejecting only asks for confirmation; what happens on OK is left to whatever handles
			// the OK_EXIT alert type.
			Activity activity = MainApplication.getInstance().getCurrentActivity();
			if (activity != null) {
				if (activity instanceof MainActivity) {
					((MainActivity)activity).showAlertDialog(Constants.AlertDialogType.OK_EXIT, "您确定要拒绝用户协议吗? 拒绝后将直接退出客户端, 无法进入游戏哦");
				}
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.st_dialog_userprotocol, null);
		setContentView(view);
		
		TextView tv = findViewById(R.id.TextUserAgreement);
		tv.setText(Html.fromHtml(Config.getInstance().getUserProtocol()));
		
		Button btn = findViewById(R.id.BtnAcceptUserProtocol);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.BtnCloseProtocol);
		btn.setOnClickListener(this);
		
		// 已经确认过用户协议时, 隐藏拒绝按钮
		Activity activity = MainApplication.getInstance().getCurrentActivity();
		if (activity != null) {
			if (SharedPreference.getInstance().getAccptUserProtocol(activity)) {	
				// btn still refers to the reject button here; INVISIBLE keeps its space in the
				// layout, unlike GONE.
				btn.setVisibility(View.INVISIBLE);
				btn = findViewById(R.id.BtnAcceptUserProtocol);
				btn.setText("确定");
			}
		}
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.image55));
	}
}
