package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 服务器列表适配器 (样式2): the servers of the chosen group, and the recent logins.
 */
public class ServerList2Adapter extends MarkedServerAdapter {
    public ServerList2Adapter(Context context) {
        super(context, R.layout.st_item_server_list2);
    }
}
