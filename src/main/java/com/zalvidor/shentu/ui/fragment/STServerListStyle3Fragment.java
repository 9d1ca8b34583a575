/*
 * Drives a server-selection screen with four parts: a list of server groups, a grid of servers for
 * the chosen group or for recent logins, four note buttons that show per-group edition text, and a
 * start button that needs the protocol checkbox to be ticked. Every selection is written into
 * static GlobalStatus fields, and the start path reads them back. onStart runs initView and then
 * updateUI. That order matters because the refresh methods do nothing until initView has created
 * the adapters. selectServerGroupIndex, isShowRecent and recentLoginIndexes together decide how a
 * grid position is turned into a server.
 */
package com.zalvidor.shentu.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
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
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.adapter.ServerGroupList3Adapter;
import com.zalvidor.shentu.ui.adapter.ServerListAdapter3;
import com.zalvidor.shentu.ui.dialog.ServiceCenterDialog;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.ui.widget.MarqueeTextView;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STServerListStyle3Fragment extends STBaseFragment {
    /**
     * Index into OEMServerList's groups. It is -1 while the recent-login view is shown;
     * saveTipsMD5 and showEditionContent refuse a negative value, and selectServer turns -1 back
     * into 0 in group mode.
     */
    private int selectServerGroupIndex = 0;
    /**
     * Decides how a grid position is read. When true, the grid click handler and selectServer
     * treat positions as recent-login list indexes; when false, they are positions within the
     * selected group's server list.
     */
    private boolean isShowRecent = false;
    // The recent-login list index shown in each grid cell of the recent-login view
    private ArrayList<Integer> recentLoginIndexes = new ArrayList<Integer>();

    /**
     * Kept as a field because refreshServerGroupList, selectServerGroup and updateUI all swap its
     * background to show whether the recent view is active.
     */
    private Button btnRecentLogin;
    private ServerListAdapter3 serverListAdapter;
    private ServerGroupList3Adapter serverGroupListAdapter;

    /**
     * Resets the note buttons Btn0 to Btn3 to their unselected background. The loop stops at 4, so
     * Btn4 (contact us) is never touched. showEditionContent calls this before it highlights one
     * button.
     */
    private void clearEditionBtn() {
        for (int i = 0; i < 4; i++) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if (btn != null) {
                UIUtil.setBtnBackground(getContext(), btn, UIUtil.getDrawableId(getContext(), "st_image_094"));
            }
        }
    }

    /**
     * Both sizes are scaled from the real pixel width, so heightPercent is a fraction of the
     * screen width. For example, a width of 1920 with 0.18 and 0.82 gives 345 by 1574. When the
     * width is still 0, the layout keeps its inflated size. The cast needs a RelativeLayout
     * parent.
     */
    private void setViewPercent(View view, double widthPercent, double heightPercent) {
        if( view != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (ScreenUtil.sRealPixelWidth != 0) {
                int realWidth = (int) (ScreenUtil.sRealPixelWidth * widthPercent);
                int realHeight = (int) (ScreenUtil.sRealPixelWidth * heightPercent);
                params.width = realWidth;
                params.height = realHeight;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Marquee scrolling is enabled before the text is set. Null or empty text clears the view; any
     * other text is parsed as HTML.
     */
    private void showNotice(String noticeText) {
        MarqueeTextView tvNotice = activity.findViewById(UIUtil.getViewId(getContext(), "TvNotice"));

        if (tvNotice != null) {
            tvNotice.setMarqueeEnable(true);
            if (noticeText == null || noticeText.isEmpty()) {
                tvNotice.setText("");
            } else {
                tvNotice.setText(Html.fromHtml(noticeText));
            }
        }
    }

    /**
     * Checks run in this order: the protocol checkbox (only if present), then a nonzero sServerID,
     * then a lookup in OEMServerList. If the id is not found, getAfterMergeServerID runs instead
     * of startDownloadResource.
     */
    public void clickStartGameBtn() {
        CheckBox cbProtocol = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));

        if (cbProtocol != null) {
            if (!cbProtocol.isChecked()) {
                activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
                return;
            }
        }

        // A zero id means no server is chosen. selectServer, selectServerGroup and the
        // recent-login button all reset it to 0 before choosing.
        if (GlobalStatus.sServerID == 0) {
            activity.showToast("请先选择一个游戏版本");
        } else {
            Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);

            if(server == null) {
                getAfterMergeServerID();
            } else {
                startDownloadResource();
            }
        }
    }

    /**
     * Looks up every view by name through UIUtil.getViewId and skips any that is not found.
     * Because onStart calls this each time, the adapters and listeners are rebuilt on every start.
     */
    @Override
    public void initView() {
        RelativeLayout layoutMain = activity.findViewById(UIUtil.getViewId(getContext(), "RLMain"));
        com.zalvidor.shentu.util.UIUtil.setRelativeLayoutBackgroud(getContext(), layoutMain, UIUtil.getDrawableId(getContext(), "st_image_099"));

        // The two side panels are each 18% of the screen width wide, and their height is 82% of
        // that same width.
        setViewPercent(activity.findViewById(UIUtil.getViewId(getContext(), "RL")), 0.18, 0.82);
        setViewPercent(activity.findViewById(UIUtil.getViewId(getContext(), "RR")), 0.18, 0.82);

        RelativeLayout contentLayout = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));

        // Title Image
        ImageView titleImageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvTitleBg"));
        UIUtil.setImageViewBackground(getContext(), titleImageView, UIUtil.getDrawableId(getContext(), "st_image_085"));

        ListView listGroups = activity.findViewById(UIUtil.getViewId(getContext(), "LvLeftBottom"));
        if(listGroups != null) {
            serverGroupListAdapter = new ServerGroupList3Adapter(getContext());
            listGroups.setAdapter(serverGroupListAdapter);

            listGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    selectServerGroup(position);
                }
            });
        }

        GridView gridServers = activity.findViewById(UIUtil.getViewId(getContext(), "GvServer"));
        if (gridServers != null) {
            serverListAdapter = new ServerListAdapter3(getContext());

            gridServers.setAdapter(serverListAdapter);
            // Cleared right after it is attached, so the grid stays empty until updateUI or a
            // group selection fills it.
            serverListAdapter.clear();

            gridServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Recent rows whose server is no longer known are skipped, so grid cells and
                    // list indexes can differ. For example, with three recent entries where entry
                    // 1 is missing, recentLoginIndexes is [0, 2], and tapping cell 1 selects list
                    // index 2.
                    selectServer(isShowRecent ? recentLoginIndexes.get(position) : position);
                }
            });
            // The transparent selector hides the default press highlight; the selected cell is
            // marked through the adapter's setSelectItem instead.
            gridServers.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        // start game btn
        Button btnStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        if (btnStartGame != null) {
            btnStartGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStartGameBtn();
                }
            });
        }

        // Each title lines up by index with Btn0 to Btn3. The same index picks the group's edition
        // content, its MD5 and the tip image imageTip0 to imageTip3.
        String strTips[] = {"开合区计划", "版本更新记录", "玩家封号规则", "版本与攻略"};
        for (int i=0; i<strTips.length; ++i) {
            // Copied into finals so that each anonymous listener keeps the title and index of its
            // own loop pass.
            final String title = strTips[i];
            final int index = i;

            final Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditionContent(title, index);
                    }
                });
            }
        }

        // Runs after the listeners are wired so that all four note buttons start unselected.
        clearEditionBtn();

        // contact us
        final Button btnContactUs = activity.findViewById(UIUtil.getViewId(getContext(),"Btn4"));
        if (btnContactUs != null) {
            btnContactUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceCenterDialog serviceDialog = new ServiceCenterDialog(getContext());
                    serviceDialog.setDialogWindowAttr();
                    serviceDialog.show();
                }
            });
            // INVISIBLE keeps the button's space in the layout. The click listener stays attached
            // either way.
            if( !Config.getInstance().showContactUsBtn()){
                btnContactUs.setVisibility(Button.INVISIBLE);
            }
        }

        this.btnRecentLogin = activity.findViewById(UIUtil.getViewId(getContext(), "BtnRecentLogin"));
        if (this.btnRecentLogin != null) {
            // Enters recent mode the same way updateUI does. It clears the server and game ids,
            // deselects every group (-1), marks this button, and shows the RC panel while hiding
            // RLC.
            this.btnRecentLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clear select edition content btn
                    clearEditionBtn();
                    GlobalStatus.sServerID = 0;
                    GlobalStatus.sGameID = "";

                    selectServerGroupIndex = -1;
                    if (serverGroupListAdapter != null) {
                        serverGroupListAdapter.setSelectItem(-1);
                        serverGroupListAdapter.notifyDataSetChanged();
                    }
                    UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_102"));

                    RelativeLayout layout = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
                    if(layout != null) {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                        RelativeLayout contentLayout = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
                        contentLayout.setVisibility(RelativeLayout.INVISIBLE);
                    }
                    // Must be set before the refresh, because refreshRecentLoginServerList calls
                    // selectServer(0), and selectServer branches on this flag.
                    isShowRecent = true;
                    refreshRecentLoginServerList();
                }
            });
        }

        TextView tvProtocol = activity.findViewById(UIUtil.getViewId(getContext(),"TvUserProtocol"));
        if (tvProtocol != null) {
            UIUtil.setTextSize(tvProtocol, 24);
            tvProtocol.setText(Html.fromHtml("<font color='#e6e5e3'>我已经详细阅读并同意</font><font color='#fecb3c'>游戏用户服务协议</font>"));

            tvProtocol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProtocolDialog proDialog = new UserProtocolDialog(getContext());
                    proDialog.setDialogWindowAttr();
                    proDialog.show();
                }
            });
        }

        CheckBox cbProtocol = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
        if (cbProtocol != null) {
            UIUtil.setVisibleSize(cbProtocol, 28.0, 29.0);
            // Ticked again on every initView. When the protocol is empty the box is only made
            // invisible, so it stays ticked and clickStartGameBtn does not block.
            cbProtocol.setChecked(true);
        }

        String userProtocol = Config.getInstance().getUserProtocol();
        // With no protocol text from Config, both the checkbox and its label are hidden, but only
        // when both views exist.
        if(userProtocol.isEmpty()) {
            if (tvProtocol != null && cbProtocol != null) {
                cbProtocol.setVisibility(CheckBox.INVISIBLE);
                tvProtocol.setVisibility(TextView.INVISIBLE);
            }
        }

        // setCopyRight comes from STBaseFragment.
        setCopyRight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(UIUtil.getLayoutId(getContext(), "st_fragment_single_server_list3"), container, false);

        // Registers the touch counter on MainActivity; touchTime and touchCount are inherited
        // fields. The cast needs the host to be a MainActivity.
        if( getActivity() != null) {
            ((MainActivity) getActivity()).registerSTTouchListener(new STTouchListener() {
                @Override
                public void onTouchEvent(MotionEvent event) {
                    long currentTime = System.currentTimeMillis(); //得到当前时间

                    // touchTime == 0 marks the first touch. A gap of 1500 ms or more starts the
                    // count again at 1, timed from this touch. Only five touches, each under 1.5 s
                    // after the one before, reach the toggle.
                    if( (currentTime - touchTime >= 1500 && touchTime != 0) ){
                        touchCount = 1;
                        touchTime = currentTime;
                    }else{
                        touchCount++;
                        touchTime = currentTime;
                    }

                    // five quick touches toggle the test servers
                    if(touchCount>= 5) {
                        // Both are reset so that the next toggle needs five new quick touches.
                        touchCount = 0;
                        touchTime  = 0;
                        boolean enable = OEMServerList.getInstance().getShowTestServer();
                        OEMServerList.getInstance().setShowTestServer(!enable);
                        // Rebuilds the group list with the new test-server setting and selects
                        // group 0. selectServerGroup also sets isShowRecent to false, which leaves
                        // the recent view.
                        refreshServerGroupList();
                        selectServerGroup(0);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        // initView must come before updateUI: every refresh method checks that its adapter is
        // non-null and does nothing otherwise.
        super.onStart();

        initView();
        updateUI();
    }

    /**
     * Rebuilds the grid from the stored recent-login list. Only entries whose ServerID is still
     * found in OEMServerList are kept, and their grid positions are recorded in
     * recentLoginIndexes. Titles use the stored ServerName, while the new, status and recommend
     * flags come from the current server.
     */
    public void refreshRecentLoginServerList() {
        if(serverListAdapter != null){
            serverListAdapter.clear();
            recentLoginIndexes.clear();
            ArrayList<Map<String,String>> recentLoginList = RecentLoginServerList.getInstance().getArrayList();

            if( recentLoginList != null ) {
                for(int i=0; i<recentLoginList.size(); ++i) {
                    // A missing or non-numeric ServerID makes Integer.parseInt throw
                    // NumberFormatException.
                    int serverID = Integer.parseInt(recentLoginList.get(i).get("ServerID")) ;
                    Server server = OEMServerList.getInstance().getServerById(serverID);
                    if( server != null) {
                        recentLoginIndexes.add(i);
                        serverListAdapter.addTitle(recentLoginList.get(i).get("ServerName"), server.getIsNew(), server.getStatus(), server.getIsRecommand());
                    }
                }
                serverListAdapter.notifyDataSetChanged();

                // select the first server
                if(recentLoginList.size()>0) {
                    // Selects list index 0 whether or not that entry is shown in the grid. After
                    // that, the notice shows a fixed text.
                    selectServer(0);
                    showNotice("最近登录");
                }

                ImageView scrollbarImageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
                if( recentLoginList.size()<=0) {
                    scrollbarImageView.setVisibility(ImageView.INVISIBLE);
                }else {
                    // The row count is half the full list size rounded up, so 5 entries give 3
                    // rows.
                    super.showScrollBarImage(scrollbarImageView, 40, (int)Math.ceil(recentLoginList.size()/2.0));
                }
            }
        }
    }

    /**
     * Fills the group list with the name of each non-null group. It also highlights item 0 and
     * resets the recent button's background; updateUI may override both right after when recent
     * servers exist.
     */
    public void refreshServerGroupList() {
        if( serverGroupListAdapter != null){
            serverGroupListAdapter.clear();
            ArrayList<ServerGroup> groups = OEMServerList.getInstance().getServerGroups();

            for( int i=0; i<groups.size(); ++i) {
                ServerGroup group = groups.get(i);
                if(group != null) {
                    serverGroupListAdapter.addTitle(group.getName());
                }
            }

            serverGroupListAdapter.setSelectItem(0);
            serverGroupListAdapter.notifyDataSetChanged();
            UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_101"));

            ImageView scrollbarImageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerGroupListScrollBar"));
            if(groups.size()>0) {
                // The scrollbar gets one row per group, so the count includes null entries that
                // were skipped as titles.
                super.showScrollBarImage(scrollbarImageView, 40, groups.size());
            }else{
                scrollbarImageView.setVisibility(ImageView.INVISIBLE);
            }
        }
    }

    /**
     * Fills the grid with the servers of selectServerGroupIndex and selects the first one. A null
     * list is only logged, and the grid stays cleared.
     */
    public void refreshServerList() {
        if (this.serverListAdapter != null) {
            this.serverListAdapter.clear();
            List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);

            if( servers != null ) {
                for(int i=0; i<servers.size(); ++i) {
                    Server server = servers.get(i);
                    if( server != null) {
                        this.serverListAdapter.addTitle(server.getName(), server.getIsNew(), server.getStatus(), server.getIsRecommand());
                    }
                }
                this.serverListAdapter.notifyDataSetChanged();

                // select the first server
                if(servers.size()>0) {
                    selectServer(0);
                }

                ImageView scrollbarImageView = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
                if( servers.size()<=0) {
                    scrollbarImageView.setVisibility(ImageView.INVISIBLE);
                }else {
                    // Uses the same sizing as the recent list: 7 servers give ceil(3.5) = 4 rows.
                    super.showScrollBarImage(scrollbarImageView, 40, (int)Math.ceil(servers.size()/2.0));
                }
            } else{
                Tools.log("servers = null");
            }
        }
    }

    /**
     * Records the note's current MD5 as read under the key groupId-position, so group 12 with
     * position 3 is stored as "12-3". showOrHideTips compares against this value to decide whether
     * to show the tip.
     */
    public void saveTipsMD5(int position) {
        if(selectServerGroupIndex < 0) {
            return;
        }

        ServerGroup serverGroup = OEMServerList.getInstance().getServerGroup(selectServerGroupIndex);
        if( serverGroup == null ) {
            return;
        }

        String md5Value = serverGroup.getEditionMd5(position);
        String key = String.valueOf(serverGroup.getId()) + "-" + String.valueOf(position);
        SharedPreference.getInstance().setEditionMD5((Activity) getContext(), key, md5Value);
    }

    /**
     * Clears the id and name first, so a failed lookup leaves sServerID at 0 and the start button
     * asks for a selection. The early returns (null recent list, null server) also skip the
     * manager calls and the highlight below.
     */
    public void selectServer(int pos) {
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";

        if (isShowRecent) {
            ArrayList<Map<String,String>> recentLoginList = RecentLoginServerList.getInstance().getArrayList();
            if( recentLoginList == null ) {
                return;
            }

            if(pos < recentLoginList.size()) {
                // In recent mode the id and name come from the stored map. The resource type and
                // group app id are updated only when the server is still listed.
                GlobalStatus.sServerID = Integer.parseInt(recentLoginList.get(pos).get("ServerID"));
                GlobalStatus.sServerName = recentLoginList.get(pos).get("ServerName");

                Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
                if( server != null) {
                    GlobalStatus.sResourceType = server.getResType();
                    ServerGroup serverGroup = OEMServerList.getInstance().getServerGroupById(server.getGroupId());
                    if( serverGroup != null) {
                        GlobalStatus.sGroupAppID = serverGroup.getAppID();
                    }
                }
            }
        } else {
            List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
            if( servers != null ){
                if( servers.size() > pos ) {
                    Server server = servers.get(pos);
                    if( server==null ) {
                        return ;
                    }
                    // In group mode the id comes from the server's area id, not from a stored
                    // value.
                    GlobalStatus.sServerID = server.getAreaId();
                    GlobalStatus.sServerName = server.getName();
                    GlobalStatus.sResourceType = server.getResType();
                }
            }

            // Leaving recent mode with -1 falls back to group 0, so the group list shows a
            // highlighted item.
            if(selectServerGroupIndex == -1){
                selectServerGroupIndex = 0;
            }

            if( serverGroupListAdapter != null) {
                serverGroupListAdapter.setSelectItem(selectServerGroupIndex);
                serverGroupListAdapter.notifyDataSetInvalidated();
            }
        }

        // These run after GlobalStatus holds the new server id, or 0 when nothing was found.
        DataManager.getInstance().initResourcePath();
        DownloadManager.getInstance().changeServerID();

        // In recent mode pos is a list index: the cell that shows it, or none, is highlighted.
        if (serverListAdapter != null) {
            serverListAdapter.setSelectItem(isShowRecent ? recentLoginIndexes.indexOf(pos) : pos);
            serverListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the server panel, validates the position, stores the group and its app id, switches to
     * group mode, fills the grid, and then refreshes the note buttons, tip images and notice.
     */
    public void selectServerGroup(int position) {
        RelativeLayout layout = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
        if(layout != null) {
            layout.setVisibility(RelativeLayout.VISIBLE);
            RelativeLayout contentLayout = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
            contentLayout.setVisibility(RelativeLayout.INVISIBLE);
        }

        // A negative position, or one with no group, is rejected before any state changes. The
        // server-list panel (RC) was already made visible above.
        if(position < 0 || (serverGroupListAdapter!= null && serverGroupListAdapter.getCount() <= position)) {
            return ;
        }

        serverGroupListAdapter.setSelectItem(position);
        serverGroupListAdapter.notifyDataSetInvalidated();

        GlobalStatus.sServerID = 0;
        GlobalStatus.sGameID = "";
        // Written before refreshServerList, which reads this index to pick the group's server
        // list.
        selectServerGroupIndex = position;

        ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
        if(serverGroups != null && serverGroups.size() > position) {
            ServerGroup serverGroup  = serverGroups.get(position);
            if(serverGroup != null) {
                GlobalStatus.sGroupAppID = serverGroup.getAppID();
            }
        }

        // Cleared before refreshServerList, because the selectServer calls it triggers must take
        // the group branch.
        isShowRecent= false;
        refreshServerList();
        // refreshServerList already selects server 0 when the list is non-empty. This call still
        // runs for an empty group, so the ids stay cleared and the highlight is refreshed.
        selectServer(0);

        UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_101"));

        // clear select edition content btn
        clearEditionBtn();
        showOrHideTips();

        if(this.selectServerGroupIndex >= 0) {
            ServerGroup serverGroup = OEMServerList.getInstance().getServerGroup(this.selectServerGroupIndex);
            if (serverGroup != null) {
                showNotice(serverGroup.getName());
            }
        } else {
            showNotice("");
        }
    }

    /**
     * Swaps the panels (RC hidden, RLC shown), then fills the title and the HTML content. Next it
     * highlights the tapped button, marks the note as read through saveTipsMD5, and finally
     * refreshes the tips so this note's image hides.
     */
    public void showEditionContent(String title, int index) {
        if(this.selectServerGroupIndex < 0 ) {
            activity.showToast("请先选择版本");
            return ;
        }

        RelativeLayout layout = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
        if( layout != null ) {
            layout.setVisibility(RelativeLayout.INVISIBLE);
            RelativeLayout layoutContent = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
            layoutContent.setVisibility(RelativeLayout.VISIBLE);
        }

        // Without a group at this index the note shows no text.
        ServerGroup serverGroup = OEMServerList.getInstance().getServerGroup(this.selectServerGroupIndex);
        String content = serverGroup != null ? serverGroup.getEditionContent(index) : "";
        TextView textContent = activity.findViewById(UIUtil.getViewId(getContext(), "textContent"));

        if (textContent != null) {
            textContent.setText(Html.fromHtml(content));
        }

        TextView textTitle = activity.findViewById(UIUtil.getViewId(getContext(), "textTitle"));
        if(textTitle != null) {
            textTitle.setText(title);
        }

        clearEditionBtn();

        // The index is the same 0 to 3 slot as the title array, so it always highlights the button
        // that was tapped.
        Button selectBtn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + String.valueOf(index)));
        if(selectBtn != null) {
            UIUtil.setBtnBackground(getContext(), selectBtn, UIUtil.getDrawableId(getContext(), "st_image_095"));
        }

        saveTipsMD5(index);
        showOrHideTips();
    }

    /**
     * A slot's tip image is visible only when three things hold: the group has content there, the
     * slot has a non-empty MD5, and that MD5 differs from the one saved under groupId-slot. For
     * example, if "12-0" holds the current MD5 the tip stays hidden, and it reappears once the
     * group gives slot 0 a new MD5. In recent mode (-1) all four are hidden; with no group,
     * visibility is left unchanged.
     */
    public void showOrHideTips() {
        if(selectServerGroupIndex == -1) {
            for (int i=0; i<4; ++i) {
                ImageView imageViewTip = activity.findViewById(UIUtil.getViewId(getContext(), "imageTip" + String.valueOf(i)));
                if (imageViewTip != null) {
                    imageViewTip.setVisibility(View.INVISIBLE);
                }
            }

            return;
        }

        ServerGroup serverGroup = OEMServerList.getInstance().getServerGroup(selectServerGroupIndex);
        if(serverGroup == null) {
            return;
        }

        int groupID = serverGroup.getId();

        for (int i=0; i<4; ++i) {
            ImageView imageViewTip = activity.findViewById(UIUtil.getViewId(getContext(), "imageTip" + String.valueOf(i)));
            if (imageViewTip != null) {
                if(serverGroup.getEditionContent(i).isEmpty() ) {
                    imageViewTip.setVisibility(View.INVISIBLE);
                    continue;
                }

                String key = String.valueOf(groupID) + "-" + String.valueOf(i);
                String lastEditionMD5 = SharedPreference.getInstance().getEditionMd5((Activity) getContext(), key);
                String editionMD5 = serverGroup.getEditionMd5(i);

                if(editionMD5 == null || editionMD5.isEmpty()) {
                    imageViewTip.setVisibility(View.INVISIBLE);
                    continue;
                }

                if(lastEditionMD5.equals(editionMD5)) {
                    imageViewTip.setVisibility(View.INVISIBLE);
                }else{
                    imageViewTip.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Rebuilds the group list and then chooses the starting view: the recent list when
     * RecentLoginServerList has entries, otherwise group 0. It then refreshes the tips and version
     * labels, and may open the protocol dialog.
     */
    @Override
    public void updateUI() {
        refreshServerGroupList();
        if( RecentLoginServerList.getInstance().hasRecentServer() ) {
            // Uses the same recent-mode entry as the recent-login button, except that sServerID is
            // cleared later by selectServer, not here.
            selectServerGroupIndex = -1;
            if( serverGroupListAdapter != null) {
                serverGroupListAdapter.setSelectItem(-1);
                serverGroupListAdapter.notifyDataSetChanged();
            }

            UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_102"));

            RelativeLayout layout = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
            if(layout != null) {
                layout.setVisibility(RelativeLayout.VISIBLE);
                RelativeLayout contentLayout = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
                contentLayout.setVisibility(RelativeLayout.INVISIBLE);
            }

            isShowRecent = true;
            refreshRecentLoginServerList();
        }else {
            // Fills the grid using whatever selectServerGroupIndex currently holds;
            // selectServerGroup(0) then rebuilds it for group 0.
            refreshServerList();
            selectServerGroup(0);
        }

        // show tips
        showOrHideTips();

        TextView textViewAppVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
        if (textViewAppVersion != null) {
            textViewAppVersion.setText("App v" + AppInfo.getInstance().getVersionName());
        }

        TextView textViewSoVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if (textViewSoVersion != null) {
            textViewSoVersion.setText("Nav v" + SoInfo.getInstance().getName());
        }

        // The dialog opens only when Config supplies a protocol and SharedPreference has no
        // acceptance stored. It therefore reappears on every updateUI until the protocol is
        // accepted.
        if(!Config.getInstance().getUserProtocol().isEmpty()){
            if(!SharedPreference.getInstance().getAccptUserProtocol((Activity) getContext())) {
                //弹出用户协议
                UserProtocolDialog proDialog = new UserProtocolDialog(getContext());
                proDialog.setDialogWindowAttr();
                proDialog.show();
            }
        }
    }
}
