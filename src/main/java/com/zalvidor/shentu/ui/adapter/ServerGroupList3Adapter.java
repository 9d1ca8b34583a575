/*
 * Shows one title per row in the st_item_server_group_list3 layout; TitleListAdapter does all the
 * rest.
 */
package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 服务器组列表适配器 (样式3)
 */
public class ServerGroupList3Adapter extends TitleListAdapter {
    public ServerGroupList3Adapter(Context context) {
        super(context, R.layout.st_item_server_group_list3);
    }
}
