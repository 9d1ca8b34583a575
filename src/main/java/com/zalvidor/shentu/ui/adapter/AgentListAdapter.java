/*
 * Rows come from addItem in call order and go into the inherited items list; getView binds one row
 * at a time. Every visual property is set on each bind because row views are recycled.
 * changeFavoriteStatus only flips the stored flag, so a row shows its new button only the next
 * time getView binds it.
 */
package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvidor.shentu.R;

/**
 * 游戏列表适配器
 * One game per row: name, start time, description, the new and hot marks, and a favourite button
 * that reports its row to the listener set with setOnItemBtnClickListener.
 */
public class AgentListAdapter extends SelectListAdapter<AgentListAdapter.Item> {
    /**
     * TEXT_COLOR is for unselected names and the plain favourite button, SELECT_TEXT_COLOR for the
     * selected name, and FAVORITE_TEXT_COLOR for text on a favourite's button.
     */
    private static final int TEXT_COLOR = Color.parseColor("#E6E5E3");
    private static final int SELECT_TEXT_COLOR = Color.parseColor("#FECB3C");
    private static final int FAVORITE_TEXT_COLOR = Color.parseColor("#2A1A0A");

    /**
     * 收藏按钮点击回调
     */
    public interface onItemBtnListener {
        void onBtnClick(int position);
    }

    /**
     * Each field is set once by addItem, except isFavorite, which changeFavoriteStatus toggles.
     */
    static class Item {
        String name;
        String startTime;
        String desc;
        boolean isFavorite;
        boolean isNew;
        boolean isHot;
    }

    /**
     * Stays null until setOnItemBtnClickListener is called; until then, favourite clicks are
     * ignored.
     */
    private onItemBtnListener itemBtnListener = null;

    /**
     * One listener serves every row's button; the row is read from the button's tag, which
     * getView sets, so recycled rows report their current position.
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemBtnListener != null) {
                // The tag is the Integer position that getView stored on this button.
                itemBtnListener.onBtnClick((Integer) v.getTag());
            }
        }
    };

    public AgentListAdapter(Context context) {
        super(context);
    }

    public void setOnItemBtnClickListener(onItemBtnListener listener) {
        itemBtnListener = listener;
    }

    public void addItem(String name, String startTime, String desc, boolean isFavorite, boolean isNew, boolean isHot) {
        Item item = new Item();
        item.name = name;
        item.startTime = startTime;
        item.desc = desc;
        item.isFavorite = isFavorite;
        item.isNew = isNew;
        item.isHot = isHot;
        items.add(item);
    }

    /**
     * 切换收藏状态 of the row at position; a position without a row is ignored.
     */
    public void changeFavoriteStatus(int position) {
        // Out-of-range positions such as -1 or items.size() are silently ignored.
        if (position >= 0 && position < items.size()) {
            Item item = items.get(position);
            item.isFavorite = !item.isFavorite;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no recycled view; attachToRoot is false because the list
            // adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.st_item_agent_list, parent, false);
        }

        Item item = items.get(position);

        TextView tvName = convertView.findViewById(R.id.TvAgentName);
        tvName.setText(item.name);
        ((TextView) convertView.findViewById(R.id.TvAgentStartTime)).setText(item.startTime);
        ((TextView) convertView.findViewById(R.id.TvAgentDesc)).setText(item.desc);

        // GONE rather than INVISIBLE, so hidden marks take no room in the row.
        convertView.findViewById(R.id.TvAgentNew).setVisibility(item.isNew ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.TvAgentHot).setVisibility(item.isHot ? View.VISIBLE : View.GONE);

        // 收藏按钮: gold "已收藏" for a favourite, grey "收藏" otherwise
        Button btnFavorite = convertView.findViewById(R.id.BtnAgentFavorite);
        // The tag is reset on every bind: a recycled button may still hold the position of the row
        // it showed before.
        btnFavorite.setTag(position);
        btnFavorite.setOnClickListener(favoriteClickListener);
        if (item.isFavorite) {
            btnFavorite.setText("已收藏");
            btnFavorite.setBackgroundResource(R.drawable.st_item_fav_on);
            btnFavorite.setTextColor(FAVORITE_TEXT_COLOR);
        } else {
            btnFavorite.setText("收藏");
            btnFavorite.setBackgroundResource(R.drawable.st_item_fav_off);
            btnFavorite.setTextColor(TEXT_COLOR);
        }

        // 选中项换底图和字色
        if (position == selectItem) {
            convertView.setBackgroundResource(R.drawable.st_item_bg_selected);
            tvName.setTextColor(SELECT_TEXT_COLOR);
        } else {
            convertView.setBackgroundResource(R.drawable.st_item_bg_normal);
            tvName.setTextColor(TEXT_COLOR);
        }

        return convertView;
    }
}
