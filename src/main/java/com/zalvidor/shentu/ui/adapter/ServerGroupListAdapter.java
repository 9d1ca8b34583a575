package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 服务器组列表适配器: the groups of style 1 and of the multi-channel server list.
 */
public class ServerGroupListAdapter extends TitleListAdapter {
    public ServerGroupListAdapter(Context context) {
        super(context, R.layout.st_item_server_list);
    }
}
