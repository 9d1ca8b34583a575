package com.zalvidor.shentu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 对话框基类: keeps the context and the theme given, and lets each dialog set up its window.
 */
public abstract class BaseDialog extends Dialog {
	protected Context mContext;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/**
	 * 获取图片资源, for Window.setBackgroundDrawable.
	 */
	protected Drawable getBitMap(int resId) {
		return mContext.getResources().getDrawable(resId, mContext.getTheme());
	}

	/**
	 * 设置对话框窗口属性, called before show().
	 */
	public abstract void setDialogWindowAttr();
}
