/*
 * Shows one title per row in the st_item_server_group_list2 layout; TitleListAdapter does all the
 * rest.
 */
package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 服务器组列表适配器 (样式2)
 */
public class ServerGroupList2Adapter extends TitleListAdapter {
    public ServerGroupList2Adapter(Context context) {
        super(context, R.layout.st_item_server_group_list2);
    }
}
