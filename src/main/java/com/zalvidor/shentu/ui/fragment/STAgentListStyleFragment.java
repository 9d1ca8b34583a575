/*
 * Shows a three-panel picker for choosing an agent: a center list of seven group titles, a right
 * list with the agents of the chosen group, and a left expandable list holding recent logins
 * (group 0) and favorites (group 1). Clicks in any panel end in one of the two selectAgent
 * methods, which store the chosen agent's OEM URL, ID and group in shared singletons and move the
 * download manager to the OEM server list step. The current group lives in agentGroupIndex, which
 * the center list sets and which the right-list selection, the favorite button and
 * refreshAgentList all read. On each start initView must run before init, since init only fills
 * adapters that initView created, and updateUI then fills the lists.
 */
package com.zalvidor.shentu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.FavoriteAgentList;
import com.zalvidor.shentu.db.RecentLoginAgentList;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.manager.DataManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.model.Agent;
import com.zalvidor.shentu.ui.adapter.AgentListAdapter;
import com.zalvidor.shentu.ui.adapter.LoginListAdapter;
import com.zalvidor.shentu.ui.adapter.RecentLoginListAdapter;

import java.util.ArrayList;
import java.util.List;

public class STAgentListStyleFragment extends STBaseFragment {
    /**
     * These four adapters are replaced by new ones each time initView runs, so they only hold the
     * titles and rows added after that start.
     */
    private AgentListAdapter agentListAdapter;
    private ExpandableListView expandableListView;
    private RecentLoginListAdapter recentListAdapter;
    private LoginListAdapter agentGroupAdapter;
    /**
     * Kept on the instance across starts, so only the first updateUI resets the group to 0.
     */
    private boolean alreadyUpdateUI = false;
    /**
     * Position in the center list, used directly as the group index into AgentList and as the
     * group passed to favorite updates; starts at 0.
     */
    private int agentGroupIndex = 0;

    /**
     * Handles a left-panel click: group 0 reads the recent-login list, group 1 the favorites list,
     * and any other group leaves agent null so nothing changes. childPosition must be a valid
     * index into that list. The group index stored in AgentList is the center panel's current
     * group, not the left group the agent came from.
     */
    private void selectAgent(final int groupPosition, final int childPosition) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Agent agent = null;
                    if (groupPosition == 0) { //最近登陆
                        agent = RecentLoginAgentList.getInstance().getArrayList().get(childPosition);
                    }
                    else if (groupPosition == 1) { //我的收藏
                        agent = FavoriteAgentList.getInstance().getArrayList().get(childPosition);
                    }

                    if (agent != null) {
                        AppInfo.getInstance().setOemUrl(agent.getOemUrl());

                        GlobalStatus.sGameID = agent.getID();
                        AgentList.getInstance().curGroupIndex = agentGroupIndex;

                        DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);

                        // Only the left adapter's highlight moves; the right list keeps its own
                        // selection.
                        recentListAdapter.setSelectItem(groupPosition, childPosition);
                        recentListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Handles a center-panel click. Because this runnable already runs on the UI thread, the
     * runOnUiThread inside refreshAgentList runs its action at once, so the right list is refilled
     * for the new group before it is scrolled back to its first row.
     */
    private void selectAgentGroup(final int groupIndex) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    agentGroupAdapter.setSelectItem(groupIndex);
                    agentGroupAdapter.notifyDataSetChanged();

                    agentGroupIndex = groupIndex;

                    refreshAgentList();

                    ListView lv = activity.findViewById(R.id.ListViewRight);
                    lv.setSelection(0); //位置归零

                    agentListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Sets a panel's width to a share of the real screen width, e.g. 1920 px at weight 0.20 gives
     * 384; the int cast drops any fraction. While the width is still 0 the layout is left
     * unchanged. The view's layout params must be RelativeLayout.LayoutParams or the cast throws.
     */
    private void setVisibleSize(View view, double weight, String type) {
        if (view != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

            if (ScreenUtil.sRealPixelWidth != 0) {
                lp.width = (int) (ScreenUtil.sRealPixelWidth * weight);
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * The seven center titles are added in order, and each title's position becomes the
     * agentGroupIndex used to read AgentList. The two left headers go in as group 0 then group 1,
     * matching the branches in the two-argument selectAgent. Each adapter is filled only if
     * initView created it.
     */
    public void init() { //2
        if (activity != null) {
            if (agentGroupAdapter != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        agentGroupAdapter.addTitle("火爆开区");
                        agentGroupAdapter.addTitle("即将开区");
                        agentGroupAdapter.addTitle("刚刚开区");
                        agentGroupAdapter.addTitle("今日即将开区");
                        agentGroupAdapter.addTitle("今日已开区");
                        agentGroupAdapter.addTitle("未来开区");
                        agentGroupAdapter.addTitle("历史开区");
                        agentGroupAdapter.notifyDataSetChanged();
                    }
                });
            }

            if (recentListAdapter != null) { //添加组标题
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        recentListAdapter.addGroupItem("最近登录");
                        recentListAdapter.addGroupItem("我的收藏");
                        recentListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Builds the three panels and wires their clicks; it reads views from activity directly, so
     * the fragment must already be attached.
     */
    public void initView() { //1
        setVisibleSize((RelativeLayout) activity.findViewById(R.id.InnerLeftRelative), 0.20, "left");
        setVisibleSize((RelativeLayout) activity.findViewById(R.id.InnerCenterRelative), 0.15, "center");
        setVisibleSize((RelativeLayout) activity.findViewById(R.id.InnerRightRelative), 0.60, "right");

        //右边区块(开放的区)
        ListView rightListView = activity.findViewById(R.id.ListViewRight);
        if (rightListView != null) {
            agentListAdapter = new AgentListAdapter(activity);
            rightListView.setAdapter(agentListAdapter);
            // A row click in the right list picks that row from the current group's agent list.
            rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectAgent(position);
                }
            });
        }

        if (agentListAdapter != null) {
            // Favorite button: the shared favorites data is updated first, then the row's favorite
            // state in the adapter is changed, then the left favorites group is rebuilt from the
            // updated data and all left groups are expanded.
            agentListAdapter.setOnItemBtnClickListener(new AgentListAdapter.onItemBtnListener() {
                public void onBtnClick(int position) {
                    //更新我的收藏列表内部数据
                    DataManager.getInstance().updateFavoriteAgentList(agentGroupIndex, position);

                    agentListAdapter.changeFavoriteStatus(position);
                    agentListAdapter.notifyDataSetChanged();

                    //刷新我的收藏列表
                    refreshFavoriteList();
                    notifyRecentListDataChanged();
                }
            });
        }

        //左边区块(最近登录, 我的收藏)
        expandableListView = activity.findViewById(R.id.ExpandableListViewServer);
        if (expandableListView != null) {
            recentListAdapter = new RecentLoginListAdapter(activity);
            expandableListView.setAdapter(recentListAdapter);
            // Returning true tells ExpandableListView the click was handled.
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    selectAgent(groupPosition, childPosition);
                    return true;
                }
            });
        }

        //中间区块(开区分组)
        ListView centerListView = activity.findViewById(R.id.ListViewCenter);
        if (centerListView != null) {
            agentGroupAdapter = new LoginListAdapter(activity);
            centerListView.setAdapter(agentGroupAdapter);
            centerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectAgentGroup(position);
                }
            });
        }
    }

    /**
     * Expands every left group so both sections stay open after their children change, then
     * redraws.
     */
    public void notifyRecentListDataChanged() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    int groupCount = recentListAdapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        expandableListView.expandGroup(i);
                    }

                    //通知更新
                    recentListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.st_fragment_agent_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // initView replaces all adapters, so init must follow it to add titles to the new ones
        // before updateUI fills the rows.
        initView();
        init(); //添加分组标题和左边区组(最近登录, 我的收藏)

        // updateUI() selects group 0 only once; a later start refills the new adapters with the
        // chosen group, so returning to this fragment keeps it.
        updateUI();
    }

    /**
     * Resets both the highlight and agentGroupIndex to the first group before refilling, so the
     * right list then shows group 0.
     */
    public void refreshAgentGroupList() { //默认选中第1个
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    agentGroupAdapter.setSelectItem(0);
                    agentGroupAdapter.notifyDataSetChanged();

                    agentGroupIndex = 0;

                    refreshAgentList();
                }
            });
        }
    }

    /**
     * Refills every list for the current group: left group 0 gets the recent-login names, left
     * group 1 the favorite names, then the right list is cleared and rebuilt from AgentList. An
     * agent counts as a favorite when its ID equals, by equals, the ID of any favorites entry;
     * e.g. an agent whose ID matches the second favorite stops the scan there with isFavorite
     * true. If the group list is null the right list stays empty after the clear.
     */
    public void refreshAgentList() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    List<String> tempList = new ArrayList<>();

                    ArrayList<Agent> recentList = RecentLoginAgentList.getInstance().getArrayList();
                    for (int i = 0; i < recentList.size(); i++) {
                        tempList.add(recentList.get(i).getName());
                    }

                    recentListAdapter.addChildItem(0, tempList);
                    recentListAdapter.notifyDataSetChanged();

                    //刷新我的收藏列表
                    refreshFavoriteList();

                    //展开项并刷新UI
                    notifyRecentListDataChanged();

                    agentListAdapter.clear();
                    agentListAdapter.notifyDataSetChanged();

                    String agentName;
                    String agentDesc;
                    boolean isFavorite, isNew, isHot;
                    ArrayList<Agent> agentList = AgentList.getInstance().getArrayList(agentGroupIndex);
                    if (agentList != null) {
                        for (int i = 0; i < agentList.size(); i++) {
                            agentName = agentList.get(i).getName();
                            agentDesc = agentList.get(i).getDesc();

                            //获取是否已经被收藏到收藏列表
                            isFavorite = false;
                            for (int j = 0; j < FavoriteAgentList.getInstance().getArrayList().size(); j++) {
                                if (FavoriteAgentList.getInstance().getArrayList().get(j).getID().equals(agentList.get(i).getID())) {
                                    isFavorite = true;
                                    break;
                                }
                            }

                            isNew = agentList.get(i).getIsNew();
                            isHot = agentList.get(i).getIsHot();
                            agentListAdapter.addItem(agentName, agentList.get(i).getStartTime(), agentDesc, isFavorite, isNew, isHot);
                        }
                        agentListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void refreshFavoriteList() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    List<String> tempList = new ArrayList<>();

                    ArrayList<Agent> favoriteList = FavoriteAgentList.getInstance().getArrayList();
                    Agent agent;
                    for (int i = 0; i < favoriteList.size(); i++) {
                        agent = favoriteList.get(i);

                        tempList.add(agent.getName());
                    }

                    recentListAdapter.addChildItem(1, tempList);
                    recentListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Handles a right-panel click with the same effects as the left-panel handler, but reads the
     * agent from the current group's list; selectIndex must be a valid index into it, and a null
     * group list leaves everything unchanged.
     */
    public void selectAgent(final int selectIndex) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Agent agent;
                    ArrayList<Agent> agentList = AgentList.getInstance().getArrayList(agentGroupIndex);
                    if (agentList != null) {
                        agent = agentList.get(selectIndex);
                        if (agent != null) {
                            AppInfo.getInstance().setOemUrl(agent.getOemUrl());

                            GlobalStatus.sGameID = agent.getID();
                            AgentList.getInstance().curGroupIndex = agentGroupIndex;

                            DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);

                            // Only the right adapter's highlight moves.
                            agentListAdapter.setSelectItem(selectIndex);
                            agentListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void updateUI() { //3
        // Only the first call fills the version labels and selects group 0. Later calls select
        // the chosen group again, which refills the lists.
        if (!alreadyUpdateUI) {
            TextView textView = activity.findViewById(R.id.LabelAppVersion);
            textView.setText("App v" + AppInfo.getInstance().getVersionName());

            textView = activity.findViewById(R.id.LabelSoVersion);
            textView.setText("Nav v" + SoInfo.getInstance().getName());

            refreshAgentGroupList();
        } else {
            selectAgentGroup(agentGroupIndex);
        }

        alreadyUpdateUI = true;
    }
}
