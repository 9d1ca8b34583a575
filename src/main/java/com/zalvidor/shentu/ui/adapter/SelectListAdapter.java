package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选中的列表适配器: the rows of a list or grid, one of which may be drawn selected.
 */
public abstract class SelectListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items = new ArrayList<>();
    // 选中项, -1 means none
    protected int selectItem = -1;

    protected SelectListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Removes every row, and with them the selection.
     */
    public void clear() {
        items.clear();
        selectItem = -1;
    }

    /**
     * The row at position is drawn selected; -1, or any position without a row, selects none.
     */
    public void setSelectItem(int position) {
        selectItem = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
