package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalvidor.shentu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近登录 / 我的收藏 列表适配器
 * Groups with a title each (recent logins, favourites) and the game names under them. One child
 * in one group at a time is drawn selected.
 */
public class RecentLoginListAdapter extends BaseExpandableListAdapter {
    private static final int TEXT_COLOR = Color.parseColor("#E6E5E3");
    private static final int SELECT_TEXT_COLOR = Color.parseColor("#FECB3C");

    private Context context;
    private List<String> groups = new ArrayList<>();
    private List<List<String>> children = new ArrayList<>();
    // 选中项, -1 means none
    private int selectGroup = -1;
    private int selectChild = -1;

    public RecentLoginListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Adds a group, with no children yet, after the existing ones.
     */
    public void addGroupItem(String title) {
        groups.add(title);
        children.add(new ArrayList<String>());
    }

    /**
     * Replaces the children of group groupPosition with a copy of list. A group that was never
     * added is ignored.
     */
    public void addChildItem(int groupPosition, List<String> list) {
        if (groupPosition < 0 || groupPosition >= children.size()) {
            return;
        }
        children.set(groupPosition, new ArrayList<>(list));
    }

    /**
     * The child childPosition of group groupPosition is drawn selected; -1 selects none.
     */
    public void setSelectItem(int groupPosition, int childPosition) {
        selectGroup = groupPosition;
        selectChild = childPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.st_item_recent_group, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.TvItemTitle);
        tvTitle.setText(groups.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.st_item_recent_child, parent, false);
        }

        TextView tvTitle = convertView.findViewById(R.id.TvItemTitle);
        tvTitle.setText(children.get(groupPosition).get(childPosition));

        // 选中项换底图和字色
        if (groupPosition == selectGroup && childPosition == selectChild) {
            convertView.setBackgroundResource(R.drawable.st_item_bg_selected);
            tvTitle.setTextColor(SELECT_TEXT_COLOR);
        } else {
            convertView.setBackgroundResource(R.drawable.st_item_bg_normal);
            tvTitle.setTextColor(TEXT_COLOR);
        }

        return convertView;
    }

    /**
     * Children must be selectable, or the list never reports child clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
