package com.zalvidor.shentu.ui.adapter;

import android.content.Context;

import com.zalvidor.shentu.R;

/**
 * 登录列表适配器: the recent login servers of style 1, and the opening groups of the game list.
 */
public class LoginListAdapter extends TitleListAdapter {
    public LoginListAdapter(Context context) {
        super(context, R.layout.st_item_server_list);
    }
}
