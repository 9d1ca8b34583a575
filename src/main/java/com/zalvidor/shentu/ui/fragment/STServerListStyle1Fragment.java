/*
 * Drives a three-column server picker: recent logins on the left, server groups in the center, and
 * the servers of the chosen group on the right, each with its own list adapter. A tap in any
 * column writes the choice into the static fields of GlobalStatus (server ID, name, resource type,
 * group app ID) and changes the selection in the other columns. It then has DataManager and
 * DownloadManager react to the new server. onStart runs initView before updateUI, because updateUI
 * fills the adapters that initView creates. The start button reads the server ID back from
 * GlobalStatus and stops while it is 0 or the protocol box is unticked.
 */
package com.zalvidor.shentu.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.manager.DataManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerGroup;
import com.zalvidor.shentu.ui.adapter.LoginListAdapter;
import com.zalvidor.shentu.ui.adapter.ServerGroupListAdapter;
import com.zalvidor.shentu.ui.adapter.ServerListAdapter;
import com.zalvidor.shentu.ui.dialog.ServiceCenterDialog;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the three adapters, two cached views and the center-column tap counter between callbacks.
 * The adapters and views stay null until initView finds their views, so most methods check them
 * before use.
 */
public class STServerListStyle1Fragment extends STBaseFragment {

    private LoginListAdapter loginListAdapter;
    private ServerGroupListAdapter serverGroupListAdapter;
    private ServerListAdapter serverListAdapter;
    /**
     * Index of the center group whose servers the right column shows. refreshServerList and
     * selectServer both read it, so it must be set before they run.
     */
    private int selectServerGroupIndex = 0;
    /**
     * clickCount and lastClickTime count quick repeated taps on group 0. Both go back to 0 on a
     * slow tap, on a tap on another group, or once the toggle fires.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    private TextView textTipSelectAgent;
    private Button btnStartGame;

    /**
     * Sets the view's width to a share of the real screen width, e.g. 1920 px × 0.28 = 537.6,
     * truncated to 537. The view's layout params must be RelativeLayout params, or the cast
     * throws.
     */
    private void setVisibleSize(View view, double widthPercent, String orientation) {
        if (view != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
            // A width of 0 leaves the layout's own width in place instead of collapsing the view
            // to zero.
            if (ScreenUtil.sRealPixelWidth != 0) {
                params.width = (int) (ScreenUtil.sRealPixelWidth * widthPercent);
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Puts the right column back to its empty state: the tip text shows, the start button hides
     * and the server adapter is emptied.
     */
    public void clearServerListView() {
        if (textTipSelectAgent != null)
            textTipSelectAgent.setVisibility(View.VISIBLE);
        if (btnStartGame != null)
            btnStartGame.setVisibility(View.INVISIBLE);

        if (serverListAdapter != null) {
            serverListAdapter.clear();
            serverListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The guards run in order: first the protocol checkbox, if present, must be ticked, and then a
     * server must be chosen.
     */
    public void clickStartGameBtn() {
        CheckBox checkBox = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
        if (checkBox != null && !checkBox.isChecked()) {
            activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
            return;
        }

        // sServerID is 0 whenever no valid server was picked, e.g. after selectServer got an index
        // past the end of the list.
        if (GlobalStatus.sServerID == 0) {
            if (activity != null)
                activity.showToast("请先选择一个游戏版本");

            return;
        }

        // A server ID that the current OEM list does not hold goes through getAfterMergeServerID
        // instead of starting the download directly.
        Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        if (server == null) {
            getAfterMergeServerID();
        }
        else {
            startDownloadResource();
        }
    }

    @Override
    public void initView() {
        {
            btnStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
            if (btnStartGame != null) {
                btnStartGame.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickStartGameBtn();
                    }
                });
            }
        }

        textTipSelectAgent = activity.findViewById(UIUtil.getViewId(getContext(), "TvTipSelectAgent"));

        RelativeLayout layoutLeft = activity.findViewById(UIUtil.getViewId(getContext(), "RLInnerLeft"));
        // The left and right columns take 28% and 36% of the screen width. The center column keeps
        // its layout width.
        setVisibleSize(layoutLeft, 0.28, "left");

        RelativeLayout layoutCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLInnerCenter"));

        RelativeLayout layoutRight = activity.findViewById(UIUtil.getViewId(getContext(), "RlInnerRight"));
        setVisibleSize(layoutRight, 0.36, "right");

        {
            ListView listLogin = activity.findViewById(UIUtil.getViewId(getContext(), "LvLeft"));
            if (listLogin != null) {
                loginListAdapter = new LoginListAdapter(getContext());
                listLogin.setAdapter(loginListAdapter);
                loginListAdapter.clear();
                listLogin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectRecentLoginServer(position);
                    }
                });
            }
        }

        {
            ListView listServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "LvCenter"));
            if (listServerGroup != null) {
                serverGroupListAdapter = new ServerGroupListAdapter(getContext());
                listServerGroup.setAdapter(serverGroupListAdapter);
                listServerGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            // Four quick taps on the first group toggle the test servers
                            long cur_click_time = System.currentTimeMillis();
                            // A tap counts when it comes within 1000 ms of the last counted tap,
                            // or when it is the first one (lastClickTime is 0). Taps at 0, 400,
                            // 800 and 1200 ms give counts 1 to 4. A 1500 ms gap resets both fields
                            // instead, so the tap after it counts as 1. Every tap still selects
                            // group 0.
                            if (cur_click_time - lastClickTime < 1000 || lastClickTime == 0) {
                                ++clickCount;
                                lastClickTime = cur_click_time;
                                selectServerGroup(position);
                            }
                            else {
                                lastClickTime = 0;
                                clickCount = 0;
                                selectServerGroup(position);
                            }

                            // On the fourth counted tap the test-server flag flips. The group list
                            // is then rebuilt from OEMServerList and group 0 selected again, so
                            // the right column follows the rebuilt list.
                            if (clickCount == 4) {
                                lastClickTime = 0;
                                clickCount = 0;
                                boolean enableTest = OEMServerList.getInstance().getShowTestServer();
                                OEMServerList.getInstance().setShowTestServer(!enableTest);
                                refreshServerGroupList();
                                selectServerGroup(0);
                            }
                        } else {
                            // A tap on any other group breaks the tap sequence.
                            lastClickTime = 0;
                            clickCount = 0;
                            selectServerGroup(position);
                        }
                    }
                });
            }
        }

        {
            ListView listServer = activity.findViewById(UIUtil.getViewId(getContext(), "LvRight"));
            if (listServer != null) {
                serverListAdapter = new ServerListAdapter(getContext());
                listServer.setAdapter(serverListAdapter);
                listServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectServer(position);
                    }
                });
            }
        }

        {
            TextView textProtocol = activity.findViewById(UIUtil.getViewId(getContext(), "TvUserProtocol"));
            if (textProtocol != null) {

                UIUtil.setTextSize(textProtocol, 24);
                // The label is two colored HTML spans. Tapping it opens the full protocol dialog.
                textProtocol.setText(Html.fromHtml("<font color='#e6e5e3'>我已经详细阅读并同意</font><font color='#fecb3c'>游戏用户服务协议</font>"));

                textProtocol.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserProtocolDialog dlg = new UserProtocolDialog(getContext());
                        dlg.setDialogWindowAttr();
                        dlg.show();
                    }
                });
            }

            CheckBox checkBox = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
            if (checkBox != null) {
                UIUtil.setVisibleSize(checkBox, 28, 29);
                // The box starts ticked on each initView, so clickStartGameBtn only blocks after
                // the user unticks it.
                checkBox.setChecked(true);
            }

            // With no protocol text configured, both the label and the box are hidden. The box
            // stays ticked, so the start check still passes.
            if (Config.getInstance().getUserProtocol().isEmpty() &&
                    textProtocol != null &&
                    checkBox != null) {
                textProtocol.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.INVISIBLE);
            }
        }

        {
            Button btnContact = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
            if (btnContact != null) {
                UIUtil.setButtonTextSize(btnContact, 24);
                btnContact.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServiceCenterDialog dlg = new ServiceCenterDialog(getContext());
                        dlg.setDialogWindowAttr();
                        dlg.show();
                    }
                });

                // INVISIBLE hides the button but keeps its space in the layout.
                if (!Config.getInstance().showContactUsBtn()) {
                    btnContact.setVisibility(View.INVISIBLE);
                }
            }
        }

        setCopyRight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout by name without attaching it to container. The views are found later
        // through activity, not through this returned view.
        return inflater.inflate(UIUtil.getLayoutId(getContext(), "st_fragment_single_server_list"), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        initView();
        updateUI();
    }

    /**
     * Rebuilds the left column with one row for each entry's ServerName value. If the list or the
     * adapter is missing, it returns early and the old rows stay.
     */
    public void refreshRecentLoginList() {
        ArrayList<Map<String, String>> arrayList = RecentLoginServerList.getInstance().getArrayList();
        if (arrayList == null || loginListAdapter == null)
            return;

        loginListAdapter.clear();
        loginListAdapter.notifyDataSetChanged();
        for (int i = 0; i < arrayList.size(); ++i) {
            String serverName = arrayList.get(i).get("ServerName");
            loginListAdapter.addTitle(serverName);
        }
        loginListAdapter.notifyDataSetChanged();
        {
            // IvLoginListScrollBar
            ImageView imageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvLoginListScrollBar"));
            // The scroll bar image is hidden for an empty list. Otherwise it is sized from the row
            // count at 39 per row.
            if (arrayList == null || arrayList.size() <= 0) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                int itemHeight = 39; //24+15
                showScrollBarImage(imageView, itemHeight, arrayList.size());
            }
        }
    }

    /**
     * Refills the center column with the names of the groups and marks row 0 as selected. Null
     * groups are skipped and leave no row.
     */
    public void refreshServerGroupList() {
        if (serverGroupListAdapter == null)
            return;

        serverGroupListAdapter.clear();

        ArrayList<ServerGroup> groups = OEMServerList.getInstance().getServerGroups();
        for (int i = 0; i < groups.size(); ++i) {
            ServerGroup group = groups.get(i);
            if (group == null)
                continue;

            serverGroupListAdapter.addTitle(group.getName());
        }

        serverGroupListAdapter.setSelectItem(0);
        serverGroupListAdapter.notifyDataSetChanged();

        {
            // IvServerGroupListScrollBar
            ImageView imageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerGroupListScrollBar"));
            if (groups == null || groups.size() <= 0) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                int itemHeight = 39; //24+15
                showScrollBarImage(imageView, itemHeight, groups.size());
            }
        }
    }

    /**
     * Shows the servers of group selectServerGroupIndex and selects the first one, which writes
     * its ID into GlobalStatus.
     */
    public void refreshServerList() {
        if (serverListAdapter == null)
            return;

        serverListAdapter.clear();
        serverListAdapter.notifyDataSetChanged();

        List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
        // A null list leaves the column empty and hides its scroll bar.
        if (servers == null) {
            {
                // IvServerListScrollBar
                ImageView imageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
                imageView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        for (int i = 0; i < servers.size(); ++i) {
            serverListAdapter.addTitle(servers.get(i).getName());
        }

        serverListAdapter.notifyDataSetChanged();

        {
            // selectServer(0) makes this group's first entry the global server.
            if (servers.size() > 0)
                selectServer(0);

            // IvServerListScrollBar
            ImageView imageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
            if (servers == null || servers.size() <= 0) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                int itemHeight = 39; //24+15
                showScrollBarImage(imageView, itemHeight, servers.size());
            }
        }
    }

    /**
     * Applies a recent-login entry: it reads ServerID, ServerName and Res from the entry's map. It
     * then sets the selection of the other two columns to -1.
     */
    public void selectRecentLoginServer(int index) {
        ArrayList<Map<String, String>> arrayList = RecentLoginServerList.getInstance().getArrayList();
        if (arrayList == null)
            return;

        // The ID and resource type are cleared first, so an index past the end of the list leaves
        // no server chosen.
        GlobalStatus.sServerID = 0;
        GlobalStatus.sResourceType = "";
        if (index >= arrayList.size())
            return;

        // A missing or non-numeric ServerID makes parseInt throw. The fallback then sets ID 1 and
        // an empty name rather than 0, so the start button gets past its zero check.
        try {
            String sServerID = arrayList.get(index).get("ServerID");
            GlobalStatus.sServerID = Integer.parseInt(sServerID);
            GlobalStatus.sServerName = arrayList.get(index).get("ServerName");
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            GlobalStatus.sServerID = 1;
            GlobalStatus.sServerName = "";
        }
        // Res is read after the try, so it is set even when the ID fell back to 1.
        GlobalStatus.sResourceType = arrayList.get(index).get("Res");

        // These calls run after GlobalStatus holds the new server, in the same order as in
        // selectServer.
        DataManager.getInstance().initResourcePath();
        DownloadManager.getInstance().changeServerID();

        if (loginListAdapter != null) {
            loginListAdapter.setSelectItem(index);
            loginListAdapter.notifyDataSetChanged();
        }

        if (serverListAdapter != null) {
            serverListAdapter.setSelectItem(-1);
            serverListAdapter.notifyDataSetChanged();
        }

        if (serverGroupListAdapter != null) {
            serverGroupListAdapter.setSelectItem(-1);
            serverGroupListAdapter.notifyDataSetChanged();
        }

        btnStartGame.setVisibility(View.VISIBLE);
    }

    /**
     * Picks a server by its index in the current group. The ID and name are cleared first, so an
     * out-of-range index leaves sServerID at 0 and the start button refuses. In that case the old
     * resource type stays in place.
     */
    public void selectServer(int index) {
        if (textTipSelectAgent != null)
            textTipSelectAgent.setVisibility(View.INVISIBLE);
        if (btnStartGame != null)
            btnStartGame.setVisibility(View.VISIBLE);

        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";

        List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
        if (servers != null && servers.size() > index) {
            Server server = servers.get(index);
            if (server == null) {
                return;
            }

            GlobalStatus.sServerID = server.getAreaId();
            GlobalStatus.sServerName = server.getName();
            GlobalStatus.sResourceType = server.getResType();
        }


        // A group index of -1 becomes 0 before the center row is marked.
        if (selectServerGroupIndex == -1)
            selectServerGroupIndex = 0;
        if (serverGroupListAdapter != null) {
            serverGroupListAdapter.setSelectItem(selectServerGroupIndex);
            serverGroupListAdapter.notifyDataSetInvalidated();
        }

        DataManager.getInstance().initResourcePath();
        DownloadManager.getInstance().changeServerID();

        if (serverListAdapter != null) {
            serverListAdapter.setSelectItem(index);
            serverListAdapter.notifyDataSetChanged();
        }

        // Choosing a server sets the recent-login selection to -1.
        if (loginListAdapter != null) {
            loginListAdapter.setSelectItem(-1);
            loginListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the center column to group serverGroupIndex. It clears the right column and the
     * server and game IDs, stores the group's app ID, then refills the list and selects server 0.
     */
    public void selectServerGroup(int serverGroupIndex) {
        if (serverGroupListAdapter == null)
            return;

        // Returns only when the index is above the row count. The groups.size() check below skips
        // the app ID for an index equal to it.
        if (serverGroupListAdapter.getCount() < serverGroupIndex)
            return;

        if (textTipSelectAgent != null)
            textTipSelectAgent.setVisibility(View.INVISIBLE);

        if (btnStartGame != null)
            btnStartGame.setVisibility(View.VISIBLE);

        serverGroupListAdapter.setSelectItem(serverGroupIndex);
        serverGroupListAdapter.notifyDataSetInvalidated();

        clearServerListView();
        GlobalStatus.sServerID = 0;
        GlobalStatus.sGameID = "";

        selectServerGroupIndex = serverGroupIndex;

        ArrayList<ServerGroup> groups = OEMServerList.getInstance().getServerGroups();
        if (groups != null && groups.size() > serverGroupIndex) {
            ServerGroup group = groups.get(serverGroupIndex);
            if (group != null)
                GlobalStatus.sGroupAppID = group.getAppID();
        }

        // refreshServerList already calls selectServer(0) when the list has entries, and this call
        // repeats it. For an empty list it leaves sServerID at 0 with the start button shown.
        refreshServerList();
        selectServer(0);
    }

    @Override
    public void updateUI() {
        TextView versionCode = activity.findViewById(UIUtil.getViewId(getContext(), "TvVersionCode"));
        if (versionCode != null) {
            versionCode.setText("App v" + AppInfo.getInstance().getVersionName());
        }

        TextView soVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if (soVersion != null) {
            soVersion.setText("Nav v" + SoInfo.getInstance().getName());
        }

        GlobalStatus.sServerID = 0;
        clearServerListView();
        if (serverGroupListAdapter != null)
            serverGroupListAdapter.clear();
        // refreshServerList here uses the current selectServerGroupIndex, which is 0 on the first
        // start.
        refreshServerGroupList();
        refreshServerList();

        refreshRecentLoginList();
        if (loginListAdapter != null) {
            loginListAdapter.setSelectItem(-1);
            loginListAdapter.notifyDataSetChanged();
        }

        // A recent server takes priority over the first group.
        if (RecentLoginServerList.getInstance().hasRecentServer()) {
            selectRecentLoginServer(0);
        } else {
            selectServerGroup(0);
        }

        // The protocol dialog opens by itself only when protocol text is configured and the stored
        // acceptance flag is false. getContext() must be an Activity for the cast.
        if (!Config.getInstance().getUserProtocol().isEmpty() &&
                !SharedPreference.getInstance().getAccptUserProtocol((Activity) getContext())) {
            UserProtocolDialog dlg = new UserProtocolDialog(getContext());
            dlg.setDialogWindowAttr();
            dlg.show();
        }
    }
}
