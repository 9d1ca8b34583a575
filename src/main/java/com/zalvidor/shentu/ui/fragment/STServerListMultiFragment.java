/*
 * Shows a two-pane server picker: groups on the left, the servers of the chosen group on the
 * right, and a start button that leads into the resource download step. Every start calls
 * initView, which rebuilds both adapters and wires the handlers, and then updateUI, which fills
 * the group list. Picking a group stores its index in selectGroupIndex and refills the server
 * list. Picking a server writes its area id and resource type into GlobalStatus, and
 * clickStartGameBtn later requires that id to be nonzero. Five quick taps on the first group
 * toggle whether test servers are shown.
 */
package com.zalvidor.shentu.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.manager.DataManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerGroup;
import com.zalvidor.shentu.ui.adapter.ServerGroupListAdapter;
import com.zalvidor.shentu.ui.adapter.ServerListAdapter;
import com.zalvidor.shentu.ui.dialog.ServiceCenterDialog;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class STServerListMultiFragment extends STBaseFragment {
    /**
     * Created again in every initView call and left null if the left ListView is missing;
     * refreshServerGroupList does nothing while it is null.
     */
    private ServerGroupListAdapter serverGroupListAdapter = null;
    /**
     * Rebuilt in each initView call and holds the names of the selected group's servers;
     * selectServer returns early while it is null.
     */
    private ServerListAdapter serverListAdapter = null;

    /**
     * Index into OEMServerList's groups that both the server list and selectServer read from; it
     * is reset to 0 whenever the group list is refilled.
     */
    private int selectGroupIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.st_fragment_multi_server_list, container, false);
    }

    @Override
    public void onStart() {
        // initView must come first, because updateUI fills the adapters it creates and skips the
        // work while they are null.
        super.onStart();

        initView();
        updateUI();
    }

    /**
     * Sets the view's width to a fraction of the real screen width, e.g. 1920 px × 0.4 = 768 and ×
     * 0.6 = 1152, truncated by the int cast. A zero width keeps the layout's own value, and the
     * cast needs the view to sit in a RelativeLayout.
     */
    private void setVisibleSize(View view, double scale, String direction) {
        if (view != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (ScreenUtil.sRealPixelWidth != 0) {
                layoutParams.width = (int) (ScreenUtil.sRealPixelWidth * scale);
                view.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void initView() {
        Button btnBack = activity.findViewById(R.id.BtnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the tap counter here stops taps on other controls from counting
                    // toward the five-tap toggle.
                    touchCount = 0;
                    touchTime = 0;
                    // Test servers are hidden again whenever the user leaves this screen.
                    OEMServerList.getInstance().setShowTestServer(false);

                    EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.AGNET_LIST));
                }
            });
        }

        Button btnStartGame = activity.findViewById(R.id.BtnStartGame);
        if (btnStartGame != null) {
            btnStartGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touchCount = 0;
                    touchTime = 0;

                    clickStartGameBtn();
                }
            });
        }

        RelativeLayout innerLeftRelative = activity.findViewById(R.id.InnerLeftRelative);
        setVisibleSize(innerLeftRelative, 0.4, "left");
        RelativeLayout innerCenterRelative = activity.findViewById(R.id.InnerCenterRelative);
        setVisibleSize(innerCenterRelative, 0.6, "right");

        ListView serverGroupListView = activity.findViewById(R.id.ListViewLeft);
        if (serverGroupListView != null) {
            serverGroupListAdapter = new ServerGroupListAdapter(activity);
            serverGroupListView.setAdapter(serverGroupListAdapter);
            serverGroupListAdapter.clear();
            serverGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Only the first row counts taps, and each tap must come within 1000 ms of the
                    // previous one; touchTime 0 marks a fresh run. Taps at 0, 300, 600, 900 and
                    // 1200 ms reach a count of 5, flip the test-server flag and rebuild the
                    // groups. A slower tap clears the counter without selecting a group.
                    if (position == 0) {
                        long currentTouchTime = System.currentTimeMillis();
                        if (((currentTouchTime - touchTime) < 1000) || (touchTime == 0)) {
                            touchCount++;
                            touchTime = currentTouchTime;
                            selectGroup(position);
                        } else {
                            touchCount = 0;
                            touchTime = 0;
                        }

                        // 隐藏模式
                        if (touchCount == 5) {
                            touchCount = 0;
                            touchTime = 0;
                            boolean showTestServer = OEMServerList.getInstance().getShowTestServer();
                            OEMServerList.getInstance().setShowTestServer(!showTestServer);
                            // The group list is rebuilt because the set of groups may change with
                            // the flag, and the rebuild resets the selection to the first group.
                            refreshServerGroupList();
                        }
                    } else {
                        touchCount = 0;
                        touchTime = 0;
                        selectGroup(position);
                    }
                }
            });
        }

        ListView serverListView = activity.findViewById(R.id.ListViewCenter);
        if (serverListView != null) {
            serverListAdapter = new ServerListAdapter(activity);
            serverListView.setAdapter(serverListAdapter);
            serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    selectServer(position);

                    touchCount = 0;
                    touchTime = 0;
                }
            });
        }

        TextView labelUserProtocol = activity.findViewById(R.id.LabelUserProtocol3);
        if (labelUserProtocol != null) {
            // The two font spans give the consent label two colours; Html.fromHtml turns the
            // markup into styled text.
            String htmlText = "<font color='#e6e5e3'>我已经详细阅读并同意</font><font color='#fecb3c'>游戏用户服务协议</font>";
            Spanned spanned = Html.fromHtml(htmlText);
            labelUserProtocol.setText(spanned);
            labelUserProtocol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProtocolDialog userProtocolDialog = new UserProtocolDialog(getContext());
                    userProtocolDialog.setDialogWindowAttr();
                    userProtocolDialog.show();
                }
            });
        }

        CheckBox checkBoxUserProtocol = activity.findViewById(R.id.CheckBoxUserProtocol3);
        if (checkBoxUserProtocol != null) {
            // Consent starts ticked, so clickStartGameBtn only blocks the start when the user
            // unticks it.
            checkBoxUserProtocol.setChecked(true);
        }

        Button btnContact = activity.findViewById(R.id.BtnContact);
        if (btnContact != null) {
            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceCenterDialog serviceCenterDialog = new ServiceCenterDialog(getContext());
                    serviceCenterDialog.setDialogWindowAttr();
                    serviceCenterDialog.show();
                }
            });
        }
    }

    public void clickStartGameBtn() {
        // A missing checkbox skips the consent check entirely; only an unticked one blocks with a
        // toast.
        CheckBox checkBoxUserProtocol = activity.findViewById(R.id.CheckBoxUserProtocol3);
        if (checkBoxUserProtocol != null) {
            if (!checkBoxUserProtocol.isChecked()) {
                activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
                return;
            }
        }

        // The enter-game flag is set before the server check, so it stays true even when the
        // method returns for want of a server or game id.
        GlobalStatus.sEnterGame = true;

        // 选择游戏
        if ((GlobalStatus.sServerID == 0) || (GlobalStatus.sGameID.isEmpty())) {
           if (activity != null) {
               activity.showToast("请先选择一个游戏版本");
           }

           return;
        }

        // The download step is set before the dialog opens, so the manager starts at the
        // update-info stage. The dialog first shows zero progress.
        DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.UPDATEINFO);

        if (activity != null) {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.NO));
            activity.showDownloadResourceDialog();
            activity.updateDownloadResourceDialog("正在下载版本文件", "进度:", 0, "更新阶段: 更新官方资料", "进度:", 0);
        }
    }

    public void refreshServerGroupList() {
        if (activity == null) {
            return;
        }
        if (serverGroupListAdapter == null) {
            return;
        }

        // Rebuilding runs on the UI thread because the adapters back live ListViews. runOnUiThread
        // runs the code at once when called from that thread, and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverGroupListAdapter.clear();

                ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
                for (int i = 0; i < serverGroups.size(); i++) {
                    ServerGroup serverGroup = serverGroups.get(i);
                    // Null groups add no title, so the adapter holds only the named groups.
                    if (serverGroup != null) {
                        serverGroupListAdapter.addTitle(serverGroup.getName());
                    }
                }

                serverGroupListAdapter.setSelectItem(0);
                serverGroupListAdapter.notifyDataSetChanged();

                // 选择第一个组
                selectGroupIndex = 0;
                // refreshServerList also selects the group's first server, so GlobalStatus always
                // follows the group shown after a refresh.
                refreshServerList();

                // 如果没有同意过协议，则强制弹出
                Activity currentActivity = (Activity) getContext();
                boolean isAccpt =  SharedPreference.getInstance().getAccptUserProtocol(currentActivity);
                if (!isAccpt) {
                    UserProtocolDialog userProtocolDialog = new UserProtocolDialog(getContext());
                    userProtocolDialog.setDialogWindowAttr();
                    userProtocolDialog.show();
                }
            }
        });
    }

    public void refreshServerList() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverListAdapter != null) {
                    // The list is cleared and redrawn before the new group is read, so a null
                    // group list leaves it empty and only writes a log line.
                    serverListAdapter.clear();
                    serverListAdapter.notifyDataSetChanged();

                    List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectGroupIndex);
                    if (servers != null) {
                        for (int i = 0; i < servers.size(); i++) {
                            Server server = servers.get(i);
                            if (server != null) {
                                serverListAdapter.addTitle(server.getName());
                            }
                        }
                        serverListAdapter.notifyDataSetChanged();

                        // The first server is selected by default, which writes its id to
                        // GlobalStatus; an empty group selects nothing and keeps the previous id.
                        if (servers.size() > 0) {
                            selectServer(0);
                        }
                    } else {
                        Tools.log("servers = null");
                    }
                }
            }
        });
    }

    public void selectGroup(int selectIndex) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is stored inside the runnable, before refreshServerList reads it, so
                // the server list always matches the highlighted group.
                selectGroupIndex = selectIndex;
                refreshServerList();

                if (serverGroupListAdapter != null) {
                    serverGroupListAdapter.setSelectItem(selectIndex);
                    serverGroupListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void selectServer(int selectIndex) {
        if ((activity == null) || (serverListAdapter == null)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is read again by selectGroupIndex rather than taken from the adapter,
                // and an index at or past its size is ignored.
                List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectGroupIndex);
                if ((servers == null) || (servers.size() <= selectIndex)) {
                    return;
                }

                Server server = servers.get(selectIndex);
                if (server != null) {
                    GlobalStatus.sServerID = server.getAreaId();
                    GlobalStatus.sResourceType = server.getResType();

                    // Android的资源路径与当前登录的区服有关
                    DataManager.getInstance().initResourcePath();
                    DownloadManager.getInstance().changeServerID();

                    serverListAdapter.setSelectItem(selectIndex);
                    serverListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void updateUI() {
        // Redraws the whole screen from OEMServerList, which resets the group and server choices
        // to the first entries.
        refreshServerGroupList();
    }
}
