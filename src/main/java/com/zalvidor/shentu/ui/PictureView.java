/*
 * Full-screen View that draws one raw image resource stretched to the display's width and height.
 * The image is decoded again on every onDraw and kept in mBitmap. deleteBitmap recycles that
 * bitmap and drops the Activity, after which onDraw returns before decoding anything.
 */
package com.zalvidor.shentu.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalvidor.shentu.util.Tools;

import java.io.IOException;
import java.io.InputStream;

public class PictureView extends View {
	private Activity mContext = null;
	/**
	 * Raw resource id that onDraw opens with openRawResource on each draw.
	 */
	private int mPicture;
	private Bitmap mBitmap = null;
	
	public PictureView(Activity context, final int pictureId) {
		super(context);
		
		mContext = context;
		mPicture = pictureId;
	}
	
	/**
	 * The recycled check lets repeated calls skip an already released bitmap; the Activity
	 * reference is cleared either way.
	 */
	public void deleteBitmap(){
		if(mBitmap != null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		mContext = null;
		System.gc();
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		if(dm == null){
			return;
		}
		
		// RGB_565 takes two bytes per pixel, so a 1920x1080 image needs about 4.1 MB instead of
		// about 8.3 MB with ARGB_8888.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;// 设置图片的颜色质量(内存优化)
		opts.inPurgeable = true;// 设定让解码器以一个'可回收的'Bitmap副本来处理图片，这个副本有可能在图片像素被回收之后而改变
		opts.inInputShareable = true;// 和inPurgeable参数一起设定才会有效果
		if(mContext == null || mContext.getResources() == null){
			return;
		}
		// The stream is closed by try-with-resources. If decoding fails, mBitmap becomes null and
		// nothing is drawn; an IOException is only logged.
		try (InputStream is = mContext.getResources().openRawResource(mPicture)) {
			mBitmap = BitmapFactory.decodeStream(is, null, opts);
		} catch (IOException e) {
			Tools.printExceptionInfo(e);
		}
		// The destination is the whole display, not the view's own bounds, so the image is scaled
		// to the screen size whatever size the view is laid out at.
		RectF rectF = new RectF(0, 0, dm.widthPixels, dm.heightPixels);
		if(mBitmap != null && rectF != null)
			canvas.drawBitmap(mBitmap, null, rectF, null);
	}
}
