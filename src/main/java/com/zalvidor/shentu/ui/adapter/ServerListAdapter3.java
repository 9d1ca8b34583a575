package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 服务器列表适配器 (样式3): the servers of the chosen group, and the recent logins.
 */
public class ServerListAdapter3 extends MarkedServerAdapter {
    public ServerListAdapter3(Context context) {
        super(context, R.layout.st_item_server_list3);
    }
}
