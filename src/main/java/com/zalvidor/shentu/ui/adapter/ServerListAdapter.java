package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 服务器列表适配器: the servers of style 1 and of the multi-channel server list.
 */
public class ServerListAdapter extends TitleListAdapter {
    public ServerListAdapter(Context context) {
        super(context, R.layout.st_item_server_list);
    }
}
