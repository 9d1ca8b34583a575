package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.R;

/**
 * 通用格子适配器
 * One name per grid cell, for the pages of the style 5 and 6 pager. The cell images, the text
 * colours, the text size and the cell height all come from the constructor; sizes are in pixels
 * of the 1280x720 design and are scaled like UIUtil.setVisibleSize.
 */
public class CommonGridViewAdapter extends TitleListAdapter {
    private int normalImageId;
    private int selectImageId;
    private int normalTextColor;
    private int selectTextColor;
    private int textSize;
    private int itemHeight;

    /**
     * @param normalImageId   background of a cell
     * @param selectImageId   background of the selected cell
     * @param normalTextColor text colour of a cell, "#RRGGBB"
     * @param selectTextColor text colour of the selected cell, "#RRGGBB"
     * @param textSize        text size in design pixels
     * @param itemHeight      cell height in design pixels
     */
    public CommonGridViewAdapter(Context context, int normalImageId, int selectImageId,
                                 String normalTextColor, String selectTextColor, int textSize, int itemHeight) {
        super(context, R.layout.st_item_common_grid);
        this.normalImageId = normalImageId;
        this.selectImageId = selectImageId;
        this.normalTextColor = Color.parseColor(normalTextColor);
        this.selectTextColor = Color.parseColor(selectTextColor);
        this.textSize = textSize;
        this.itemHeight = itemHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        if (convertView == null) {
            UIUtil.setVisibleHeight(row, itemHeight);
            UIUtil.setTextSize((TextView) row.findViewById(R.id.TvItemTitle), textSize);
        }
        return row;
    }

    /**
     * 选中项换图和字色
     */
    @Override
    protected void showSelected(View row, TextView tvTitle, boolean selected) {
        tvTitle.setBackgroundResource(selected ? selectImageId : normalImageId);
        tvTitle.setTextColor(selected ? selectTextColor : normalTextColor);
    }
}
