/*
 * Shows contact details read from the OEMServerList map under the keys "qq", "wx" and "mainurl",
 * and handles four buttons. onCreate fills the three text views and registers this dialog as the
 * click listener. onClick then opens a chat link, copies a value to the clipboard through
 * PlatformSDK, or dismisses the dialog. Missing or bad values produce a toast, shown only when the
 * current activity from MainApplication is a MainActivity; otherwise the click does nothing
 * visible.
 */
package com.zalvidor.shentu.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.util.Tools;

/**
 * 联系客服对话框
 */
public class ServiceCenterDialog extends BaseDialog implements View.OnClickListener {

	public ServiceCenterDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}

	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Only the close button dismisses the dialog; the chat and copy actions leave it open.
	 */
	public void onClick(View v) {
		int nId = v.getId();
		if (nId == R.id.BtnCloseContactUs) {
			dismiss();			
		} 
		else if (nId == R.id.BtnAddQQ) {
			String qq = OEMServerList.getInstance().getMapInfo("qq");
			// The "qq" entry must be non-null, non-empty and pass Tools.isNumeric before it goes
			// into the chat URI; any other value leads to the format toast.
			if (qq != null && !qq.isEmpty() && Tools.isNumeric(qq)) {
				try {   
		            Activity activity = MainApplication.getInstance().getCurrentActivity();
		            if (activity != null) {
		            	String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + OEMServerList.getInstance().getMapInfo("qq");
		            	// startActivity throws when no installed app handles the URI scheme, and
		            	// the catch block turns that into the not-installed toast.
		            	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		            }
		        } catch (Exception e) {  
		        	e.printStackTrace();
		            Activity activity = MainApplication.getInstance().getCurrentActivity();
		            if (activity != null) {
		            	if (activity instanceof MainActivity) {
		            		((MainActivity)activity).showToast("您还未安装QQ哦");
		            	}
		            }  
		        }
			}
			else {
				Activity activity = MainApplication.getInstance().getCurrentActivity();
	            if (activity != null) {
	            	if (activity instanceof MainActivity) {
	            		((MainActivity)activity).showToast("QQ格式不对");
	            	}
	            }  
			}
		}
		else if (nId == R.id.BtnCopyWebsite) {
			// 复制网站地址到粘贴板
			String url = OEMServerList.getInstance().getMapInfo("mainurl");
			// An empty or missing address is not copied. The clipboard keeps its previous content
			// and the user gets a toast instead.
			if (url != null && !url.isEmpty()) {
				PlatformSDK.setPasteboardText(MainApplication.getInstance().getCurrentActivity(), url);
			}
			else {
				Activity activity = MainApplication.getInstance().getCurrentActivity();
				if (activity != null) {
	            	if (activity instanceof MainActivity) {
	            		((MainActivity)activity).showToast("网站地址为空");
	            	}
	            }
			}
		}
		else if (nId == R.id.BtnCopyWx) {
			// 复制微信到粘贴板
			String wx = OEMServerList.getInstance().getMapInfo("wx");
			// Follows the same rule as the website entry: an empty "wx" value is not copied and
			// the user is told there is none.
			if (wx != null && !wx.isEmpty()) {
				PlatformSDK.setPasteboardText(MainApplication.getInstance().getCurrentActivity(), wx);
			}
			else {
				Activity activity = MainApplication.getInstance().getCurrentActivity();
				if (activity != null) {
	            	if (activity instanceof MainActivity) {
	            		((MainActivity)activity).showToast("没有微信公众号");
	            	}
	            }
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.st_dialog_service_center, null);
		setContentView(view);
		
		TextView tv = findViewById(R.id.TextQQ);
		// Values are read only once here, so later changes to the map are not shown in an already
		// created dialog.
		tv.setText(OEMServerList.getInstance().getMapInfo("qq"));
		tv = findViewById(R.id.TextWechat);
		tv.setText(OEMServerList.getInstance().getMapInfo("wx"));
		tv = findViewById(R.id.TextWebsite);
		tv.setText(OEMServerList.getInstance().getMapInfo("mainurl"));
		
		Button btn = findViewById(R.id.BtnCloseContactUs);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.BtnAddQQ);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.BtnCopyWebsite);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.BtnCopyWx);
		btn.setOnClickListener(this);
	}

	public void setDialogWindowAttr() {
	}
}
