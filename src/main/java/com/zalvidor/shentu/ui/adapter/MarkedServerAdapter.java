package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvidor.shentu.R;

/**
 * 服务器格子适配器: one server per grid cell, with its new, hot, recommended and stopped marks.
 * The named grid adapters differ only in their cell layout.
 */
public abstract class MarkedServerAdapter extends SelectListAdapter<MarkedServerAdapter.Item> {
    // 服务器状态, as OEMServerList.parseXML sets it from the flag attribute
    private static final int STATUS_HOT = 1;
    private static final int STATUS_STOP = 2;

    private static final int TEXT_COLOR = Color.parseColor("#E6E5E3");
    private static final int SELECT_TEXT_COLOR = Color.parseColor("#FECB3C");
    private static final int STOP_TEXT_COLOR = Color.parseColor("#8A8A8A");

    static class Item {
        String title;
        boolean isNew;
        int status;
        boolean isRecommand;
    }

    private int itemLayoutId;

    protected MarkedServerAdapter(Context context, int itemLayoutId) {
        super(context);
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * status: 1 hot, 2 stopped, anything else neither.
     */
    public void addTitle(String title, boolean isNew, int status, boolean isRecommand) {
        Item item = new Item();
        item.title = title;
        item.isNew = isNew;
        item.status = status;
        item.isRecommand = isRecommand;
        items.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
        }

        Item item = items.get(position);

        TextView tvTitle = convertView.findViewById(R.id.TvItemTitle);
        tvTitle.setText(item.title);

        // 角标: new, recommended, hot, stopped
        convertView.findViewById(R.id.TvItemNew).setVisibility(item.isNew ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.TvItemRecommend).setVisibility(item.isRecommand ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.TvItemHot).setVisibility(item.status == STATUS_HOT ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.TvItemStop).setVisibility(item.status == STATUS_STOP ? View.VISIBLE : View.GONE);

        // 选中项换底图和字色; a stopped server's name is greyed while not selected
        if (position == selectItem) {
            convertView.setBackgroundResource(R.drawable.st_item_bg_selected);
            tvTitle.setTextColor(SELECT_TEXT_COLOR);
        } else {
            convertView.setBackgroundResource(R.drawable.st_item_bg_normal);
            tvTitle.setTextColor(item.status == STATUS_STOP ? STOP_TEXT_COLOR : TEXT_COLOR);
        }

        return convertView;
    }
}
