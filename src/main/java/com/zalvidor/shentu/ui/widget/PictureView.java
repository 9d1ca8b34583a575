/*
 * Draws one raw image resource, chosen by id, stretched over the display's full pixel width and
 * height. onDraw decodes the image as RGB_565 into mBitmap and paints it. deleteBitmap recycles
 * that bitmap and drops the Activity, and after that onDraw returns before decoding anything.
 */
package com.zalvidor.shentu.ui.widget;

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

public class PictureView extends View
{
    private Activity mContext = null;
    private Bitmap mBitmap = null;
    /**
     * Resource id handed to openRawResource on every draw.
     */
    private int mPicture;

    public PictureView(Activity context, int picture_id)
    {
        super(context);

        mContext = context;
        mPicture = picture_id;
    }

    public void deleteBitmap()
    {
        // Recycles only a live bitmap, but clears mContext in every case, which stops each later
        // draw at the resource check.
        if (mBitmap != null && mBitmap.isRecycled() == false)
        {
            mBitmap.recycle();
            mBitmap = null;
        }

        mContext = null;

        System.gc();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics == null)
        {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes two bytes per pixel and has no alpha channel, so any transparency in the
        // image is lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // 获取资源图片,创建bitmap
        if (mContext == null || mContext.getResources() == null)
        {
            return;
        }
        // Every draw decodes the resource again and replaces mBitmap; the stream is closed after.
        try (InputStream is = mContext.getResources().openRawResource(mPicture))
        {
            mBitmap = BitmapFactory.decodeStream(is, null, options);
        }
        catch (IOException e)
        {
            Tools.printExceptionInfo(e);
        }

        // Destination
        RectF destRect = new RectF(0, 0, displayMetrics.widthPixels,
                displayMetrics.heightPixels);

        // A null decode result, such as from data BitmapFactory cannot read, ends the draw with
        // nothing painted.
        if (mBitmap == null || destRect == null)
        {
            return;
        }
        // A null source rect means the whole bitmap; it is scaled to fill destRect without keeping
        // its aspect ratio.
        canvas.drawBitmap(mBitmap, null, destRect, null);
    }
}
