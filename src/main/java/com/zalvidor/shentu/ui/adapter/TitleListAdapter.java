/*
 * Keeps row titles in the inherited items list and draws each into a row inflated from the layout
 * a subclass passes in. getView fills the row's TvItemTitle, then showSelected sets its background
 * and text colour by comparing the position with the inherited selectItem.
 */
package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvidor.shentu.R;

/**
 * 标题列表适配器: one title per row (a TextView TvItemTitle in the row layout), the selected row
 * drawn differently. The named list adapters differ only in their row layout.
 */
public abstract class TitleListAdapter extends SelectListAdapter<String> {
    private static final int TEXT_COLOR = Color.parseColor("#E6E5E3");
    private static final int SELECT_TEXT_COLOR = Color.parseColor("#FECB3C");

    /**
     * Every row uses this layout, which must hold a TextView with id TvItemTitle.
     */
    private int itemLayoutId;

    protected TitleListAdapter(Context context, int itemLayoutId) {
        super(context);
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Rows are appended in call order, and duplicates are kept.
     */
    public void addTitle(String title) {
        items.add(title);
    }

    /**
     * 选中项换底图和字色
     */
    protected void showSelected(View row, TextView tvTitle, boolean selected) {
        row.setBackgroundResource(selected ? R.drawable.st_item_bg_selected : R.drawable.st_item_bg_normal);
        tvTitle.setTextColor(selected ? SELECT_TEXT_COLOR : TEXT_COLOR);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old colours, so showSelected sets both looks every time.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.TvItemTitle);
        tvTitle.setText(items.get(position));
        // While selectItem is -1, no position matches, so every row is drawn normal.
        showSelected(convertView, tvTitle, position == selectItem);
        return convertView;
    }
}
