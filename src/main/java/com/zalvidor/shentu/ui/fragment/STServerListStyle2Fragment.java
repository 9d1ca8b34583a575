/*
 * Runs a server-selection screen with a list of server groups, a bottom grid of that group's
 * servers and a top grid of up to three recently used servers. It also manages a notice panel, a
 * user-protocol checkbox and a start button. onStart calls initView to look up views and attach
 * adapters, then updateUI, which fills labels, sets the grid columns and calls initInfo to rebuild
 * the three lists and pick a default selection. Every selection writes the chosen server's ID,
 * name, resource type and group app ID into static GlobalStatus fields, then resets the resource
 * path and download directories. The server panel stays hidden until any configured protocol is
 * accepted and the current notice's MD5 matches the one saved when the notice was last closed.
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
import com.zalvidor.shentu.ui.adapter.ServerGroupList2Adapter;
import com.zalvidor.shentu.ui.adapter.ServerList2Adapter;
import com.zalvidor.shentu.ui.dialog.ServiceCenterDialog;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Host-activity views are looked up by name, so each of them may be null if the layout lacks it.
 */
public class STServerListStyle2Fragment extends STBaseFragment {
	private Button btnStartGame;
	private RelativeLayout layoutSelectServer;
    private RelativeLayout layoutNotice;
	
	private ServerGroupList2Adapter serverGroupListAdapter;
	private ServerList2Adapter serverListAdapter;
	private ServerList2Adapter loginListAdapter;
	// The recent-login list index shown in each cell of the top grid
	private ArrayList<Integer> recentLoginIndexes = new ArrayList<Integer>();
	/**
	 * Position in OEMServerList's group list; refreshServerList and selectServer read it, and
	 * selectServerGroup sets it.
	 */
	private int selectServerGroupIndex;
	
	/**
	 * Defaults to 3 unless the style config overrides it; the same value also sets the row count
	 * used for the server list scroll bar.
	 */
	private int columns = 3;

	/**
	 * Reruns the notice check from the end of updateUI, so the server panel appears directly when
	 * there is no notice or the notice was already dismissed, and otherwise the notice is shown
	 * first.
	 */
	@Override
	public void closeUserProtocol() {
		if (layoutSelectServer != null) {
			if (OEMServerList.getInstance().getMapInfo("notice").isEmpty()) {
        	    layoutSelectServer.setVisibility(View.VISIBLE);
			} else {
        	    String strNotice = OEMServerList.getInstance().getMapInfo("notice");
        	    String currentNoticeMD5 = MD5Util.getStrMD5(strNotice);
        	    String noticeMD5 = SharedPreference.getInstance().getNoticeMD5((Activity)getContext());
        	    // A null MD5 counts as an unseen notice, so the notice panel is shown.
        	    if (currentNoticeMD5 != null && currentNoticeMD5.equals(noticeMD5)) {
            	    layoutSelectServer.setVisibility(View.VISIBLE);
        	    } else {
            	    layoutSelectServer.setVisibility(View.INVISIBLE);
            	    showNotice();
        	    }
			}
		}
	}

	// 显示公告页面
	public void showNotice()
	{
		if (layoutNotice != null)
		{
			layoutNotice.setVisibility(View.VISIBLE);
		}
	}

	// 隐藏公告页面
	public void hideNotice()
	{
		if (layoutNotice != null)
		{
			layoutNotice.setVisibility(View.INVISIBLE);
		}
	}

	// 显示服务器列表页面
	public void showServerList() {
		if (layoutSelectServer != null) {
			layoutSelectServer.setVisibility(View.VISIBLE);
		}
	}

	// 描述：刷新最近登录服务器列表
	public void refreshRecentLoginList() {
		// Does nothing until initView has found the GvTop grid and created this adapter.
		if (loginListAdapter != null) {
			ArrayList<Map<String, String>> list = RecentLoginServerList.getInstance().getArrayList();
			if (list != null) {
				loginListAdapter.clear();
				recentLoginIndexes.clear();

				for (int i=0; i<list.size(); i++) {
					// A missing or non-numeric ServerID makes parseInt throw, which aborts the
					// refresh.
					int nServerId = Integer.parseInt(list.get(i).get("ServerID"));
					Server server = OEMServerList.getInstance().getServerById(nServerId);
					// Entries whose server no longer exists are skipped before the cap is applied.
					if (server == null) continue;

					// 最多显示前3个
					if (i >= 3) continue;

					// Records which list entry this grid cell stands for, so a click on the cell
					// can be mapped back to it.
					recentLoginIndexes.add(i);
					loginListAdapter.addTitle(list.get(i).get("ServerName"), server.getIsNew(), server.getStatus(), server.getIsRecommand());
				}

				loginListAdapter.notifyDataSetChanged();
			}
		}
	}   
 
	@Override
	public void onStart() {
		super.onStart();
		
		// initView must run first, because updateUI and the list refreshes use the adapters and
		// layouts it assigns.
		initView();
		updateUI();
	}

	@Override
	public void updateUI() {
		// 显示App版本号
		TextView tvAppVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
		if (tvAppVersion != null) {
			tvAppVersion.setText("App v" + AppInfo.getInstance().getVersionName());
		}
		
		// 显示So版本号
		TextView tvSoVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
		if (tvSoVersion != null) {
			tvSoVersion.setText("Nav v" + SoInfo.getInstance().getName());
		}
		
		// 设置公告内容
		TextView tvNotice = activity.findViewById(UIUtil.getViewId(getContext(), "TextNotice"));
		if (tvNotice != null) {
			String strNotice = OEMServerList.getInstance().getMapInfo("notice");
			tvNotice.setText(strNotice);
		}

		// 设置每行显示数目
		setGridViewColomn();

		// 刷新服务器组、服务器及最近登录列表
		initInfo();

		// 显示服务器列表页面
		showServerList();

		if (layoutSelectServer != null) {
			// The panel starts hidden and is only revealed by the protocol and notice checks
			// below.
			layoutSelectServer.setVisibility(View.INVISIBLE);

        	// 判断是否接受用户协议
			if (!Config.getInstance().getUserProtocol().isEmpty()) {
        	    if (!SharedPreference.getInstance().getAccptUserProtocol((Activity)getContext())) {
					UserProtocolDialog protocolDialog = new UserProtocolDialog(getContext());
					protocolDialog.setDialogWindowAttr();
					protocolDialog.show();
					// Returning here leaves the panel invisible; closeUserProtocol performs the
					// notice check later.
					return;
        	    }
			}
        	
        	if (OEMServerList.getInstance().getMapInfo("notice").isEmpty()) {
        	    layoutSelectServer.setVisibility(View.VISIBLE);
        	} else {
        	    String strNotice = OEMServerList.getInstance().getMapInfo("notice");
        	    String currentNoticeMD5 = MD5Util.getStrMD5(strNotice);
        	    String noticeMD5 = SharedPreference.getInstance().getNoticeMD5((Activity)getContext());
        	    if (currentNoticeMD5 != null && currentNoticeMD5.equals(noticeMD5)) {
            	    layoutSelectServer.setVisibility(View.VISIBLE);
        	    } else {
            	    layoutSelectServer.setVisibility(View.INVISIBLE);
            	    showNotice();
        	    }
        	}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Requires the host to be MainActivity, because of the cast used to register the touch
		// listener.
		View rootView = inflater.inflate(UIUtil.getLayoutId(getContext(), "st_fragment_single_server_list2"), container, false);
        
		// 设置触摸监听器, 连续点击5次切换测试服的显示
		if (this.getActivity() != null) {
			((MainActivity)this.getActivity()).registerSTTouchListener(new STTouchListener() {
				@Override
				public void onTouchEvent(MotionEvent event) {
					long currentTime = System.currentTimeMillis();
					// 如果时间间隔太大，则重新开始计算
					if (currentTime-touchTime < 1500 || touchTime == 0) {
						touchCount++;
						touchTime = currentTime;
					} else {
						touchCount = 1;
						touchTime = currentTime;
					}
					
					if (touchCount >= 5) {
						// Resetting both fields means the next toggle needs five new quick
						// touches.
						touchCount = 0;
						touchTime = 0;
						boolean bShowTestServer = OEMServerList.getInstance().getShowTestServer();
						OEMServerList.getInstance().setShowTestServer(!bShowTestServer);
						
						// 重新设置服务器组相关列表
						refreshServerGroupList();
						
						// 选中第一个服务器组
						selectServerGroup(0);
					}
				}
			});
		}
		
		return rootView;
	}
	
    @Override
	public void initView() {
    	// Views are looked up in the activity rather than in the inflated rootView, by resource
    	// name through UIUtil.getViewId.
    	layoutSelectServer = activity.findViewById(UIUtil.getViewId(getContext(), "RLSelectServer"));
    	layoutNotice = activity.findViewById(UIUtil.getViewId(getContext(), "LayoutNotice"));
    	
    	Button btnNotice = activity.findViewById(UIUtil.getViewId(getContext(), "BtnNotice"));
    	if (btnNotice != null) {
			btnNotice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNotice();
				}
			});
    	}

    	// 初始化关闭按钮
    	Button btnCloseNotice = activity.findViewById(UIUtil.getViewId(getContext(), "BtnCloseNotice"));
    	if (btnCloseNotice != null) {
			btnCloseNotice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideNotice();

					// Saving the MD5 of the notice keeps it from opening automatically again until
					// its text changes and the hash differs.
					if (!OEMServerList.getInstance().getMapInfo("notice").isEmpty()) {
						String strNotice = OEMServerList.getInstance().getMapInfo("notice");
						String currentNoticeMD5 = MD5Util.getStrMD5(strNotice);
						SharedPreference.getInstance().setNoticeMD5((Activity)getContext(), currentNoticeMD5);
					}

					layoutSelectServer.setVisibility(View.VISIBLE);
				}
			});
    	}
    	
    	// 初始化客服按钮
		Button btnContactUs = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContactUs"));
		if (btnContactUs != null) {
			btnContactUs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServiceCenterDialog serviceDialog = new ServiceCenterDialog(getContext());
					serviceDialog.setDialogWindowAttr();
					serviceDialog.show();
				}
			});
			
			// INVISIBLE hides the button but keeps its layout space.
			if (!Config.getInstance().showContactUsBtn()) {
				btnContactUs.setVisibility(View.INVISIBLE);
			}
		}
    	
    	// 初始化开始游戏按钮
		btnStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
		if (btnStartGame != null) {
			btnStartGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickStartGameBtn();
				}
			});
		}
		
		ListView lvServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "LvServerGroup"));
		if (lvServerGroup != null) {
			serverGroupListAdapter = new ServerGroupList2Adapter(activity);
			lvServerGroup.setAdapter(serverGroupListAdapter);
			serverGroupListAdapter.clear();
			lvServerGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					selectServerGroup(pos);
				}
            });
		}

        GridView gvGridView = activity.findViewById(UIUtil.getViewId(getContext(), "GvBottom"));
        if (gvGridView != null)
        { 
            serverListAdapter = new ServerList2Adapter(activity);
            gvGridView.setAdapter(serverListAdapter);
            serverListAdapter.clear();
            gvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					selectServer(pos);
				}
            });
            
            // A transparent selector means the only highlight is the one the adapter draws from
            // setSelectItem.
            gvGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
        
    	gvGridView = activity.findViewById(UIUtil.getViewId(getContext(), "GvTop"));
        if (gvGridView != null)
        { 
            loginListAdapter = new ServerList2Adapter(activity);
            gvGridView.setAdapter(loginListAdapter);
            loginListAdapter.clear();
            gvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Maps a grid cell to its recent-login list index, because skipped entries can
					// make the two differ.
					selectRecentLoginServer(recentLoginIndexes.get(pos));
				}
            });
            
            gvGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView textView = activity.findViewById(UIUtil.getViewId(getContext(), "TvUserProtocol"));
        if (textView != null) {
            UIUtil.setTextSize(textView, 24);
            // Html.fromHtml renders the two font colors, with the protocol title highlighted.
            String htmlText = "<font color='#e6e5e3'>我已经详细阅读并同意</font><font color='#fecb3c'>游戏用户服务协议</font>";
            textView.setText(Html.fromHtml(htmlText));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProtocolDialog protocolDialog = new UserProtocolDialog(getContext());
                    protocolDialog.setDialogWindowAttr();
                    protocolDialog.show();
                }
            });
        }

        CheckBox checkBox = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
        if (checkBox != null) {
            UIUtil.setVisibleSize(checkBox, 28, 29);
            // The checkbox is reset to checked each time initView runs, for example on every
            // onStart.
            checkBox.setChecked(true);
        }
		
        // 没有用户协议时隐藏协议勾选项
        if (Config.getInstance().getUserProtocol().isEmpty()) {
        	if (textView != null && checkBox != null) {
            	checkBox.setVisibility(View.INVISIBLE);
            	textView.setVisibility(View.INVISIBLE);
        	}
        }
        
        setCopyRight();
    }

	/**
	 * Reads the column count from style group "2". A parse failure is logged and columns keeps its
	 * previous value. Both grids get the same count.
	 */
	private void setGridViewColomn() {
		try {
	        String column = OEMServerList.getInstance().getGroupStyleData("2", "server_list_column");
			if (column != null) {
				columns = Integer.parseInt(column);
			}
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}
		
		GridView gvBottom = activity.findViewById(UIUtil.getViewId(getContext(), "GvBottom"));
		gvBottom.setNumColumns(columns);
		GridView gvTop = activity.findViewById(UIUtil.getViewId(getContext(), "GvTop"));
		gvTop.setNumColumns(columns);   
	}

	/**
	 * Checks run in this order: the protocol checkbox, then that a server is selected, then that
	 * the selected server still exists. A missing server goes through getAfterMergeServerID;
	 * otherwise resources start downloading.
	 */
	public void clickStartGameBtn() {
		CheckBox checkBox = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
        if (checkBox != null && !checkBox.isChecked()) {
        	activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
        } else {
        	if (GlobalStatus.sServerID == 0) {
        		if (activity != null) {
        			activity.showToast("请先选择一个游戏版本");	
        		}
        	} else {
        		// 当前服务器找不到时(可能已被合服), 获取合服后的服务器ID
        		Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        		if (server == null) {        			
        			getAfterMergeServerID();
        		} else {
            		startDownloadResource();
        		}
        	}
        }
	}
	
	/**
	 * Clears the selected server ID, rebuilds the group, server and recent lists, and clears the
	 * recent highlight. It then selects the newest recent server if there is one, or else the
	 * first group.
	 */
	public void initInfo() {
		GlobalStatus.sServerID = 0;

		// 刷新服务器组列表
		refreshServerGroupList();

		// 刷新服务器列表
		refreshServerList();

		// 刷新最近登录列表
		refreshRecentLoginList();
		
		if (loginListAdapter != null) {
			loginListAdapter.setSelectItem(-1);
			loginListAdapter.notifyDataSetChanged();
		}

		if (RecentLoginServerList.getInstance().hasRecentServer()) {
			// Position 0 is the first entry of the recent-login list; it is highlighted only if
			// the top grid shows it.
			selectRecentLoginServer(0);
		} else {
			selectServerGroup(0);
		}
	}

	/**
	 * pos is an index into RecentLoginServerList, not a grid cell. A pos past the end leaves
	 * sServerID at 0 and sResourceType empty, and changes nothing else.
	 */
	public void selectRecentLoginServer(int pos)
	{
		ArrayList<Map<String, String>> list = RecentLoginServerList.getInstance().getArrayList();				
		if (list != null) {
			
			// Cleared first so that a failed lookup cannot leave the previous selection's ID or
			// resource type behind.
			GlobalStatus.sServerID = 0;
			GlobalStatus.sResourceType = "";

			if (pos < list.size()) {
				GlobalStatus.sServerID = Integer.parseInt(list.get(pos).get("ServerID"));
				GlobalStatus.sServerName = list.get(pos).get("ServerName");

				Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
				// If the server no longer exists, sResourceType stays empty and sGroupAppID keeps
				// its old value, but the ID and name are still taken from the entry.
				if (server != null) {
					GlobalStatus.sResourceType = server.getResType();
					int nGroupId = server.getGroupId();
					ServerGroup serverGroup = OEMServerList.getInstance().getServerGroupById(nGroupId);
					if (serverGroup != null) {
						GlobalStatus.sGroupAppID = serverGroup.getAppID();
					}
				}
				
				// 设置资源文件路径。资源文件的路径与服务器ID有关。
				DataManager.getInstance().initResourcePath();

				// 重新设置下载相关目录
				DownloadManager.getInstance().changeServerID();
				
				// 设置选中项
				// The cell that shows this entry is highlighted, or none when the grid leaves it out.
				if (loginListAdapter != null) {
					// indexOf returns -1 when no cell shows this entry (for example an entry at
					// index 3 or later), so no cell is highlighted.
					loginListAdapter.setSelectItem(recentLoginIndexes.indexOf(pos));
					loginListAdapter.notifyDataSetChanged();
				}
				
				if (serverListAdapter != null) {
					// Clearing the group grid's highlight keeps only one selection visible across
					// the two grids.
					serverListAdapter.setSelectItem(-1);
					serverListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * pos indexes the current group's server list. If pos is out of range, sServerID stays 0, yet
	 * pos is still highlighted and the paths are reset. A null server returns early with sServerID
	 * 0.
	 */
	public void selectServer(int pos) {
		GlobalStatus.sServerID = 0;

		List<Server> serverList = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
		if (serverList != null) {
			if (serverList.size() > pos) {
				Server server = serverList.get(pos);
				if (server == null) {
					return;
	            }
				
				// The selected ID comes from the server's area ID, the same value that
				// getServerById later resolves.
				GlobalStatus.sServerID = server.getAreaId();
				GlobalStatus.sServerName = server.getName();
				GlobalStatus.sResourceType = server.getResType();
			}
		}

		// A -1 group index is normalized to 0 before the group list is highlighted.
		if (selectServerGroupIndex == -1) selectServerGroupIndex = 0;
		if (serverGroupListAdapter != null) {
			serverGroupListAdapter.setSelectItem(selectServerGroupIndex);

			// 更新界面
			serverGroupListAdapter.notifyDataSetInvalidated();
		}

		// 设置资源文件路径。资源文件的路径与服务器ID有关。
		DataManager.getInstance().initResourcePath();

		// 重新设置下载相关目录
		DownloadManager.getInstance().changeServerID();

		// 设置选中项
		if (serverListAdapter != null) {
			serverListAdapter.setSelectItem(pos);
			serverListAdapter.notifyDataSetChanged();
		}

		if (loginListAdapter != null) {
			loginListAdapter.setSelectItem(-1);
			loginListAdapter.notifyDataSetChanged();
		}
	}

	public void selectServerGroup(int pos) {
		// Positions the adapter does not hold are ignored and leave the current selection
		// unchanged.
		if (serverGroupListAdapter != null && serverGroupListAdapter.getCount() > pos) {
			serverGroupListAdapter.setSelectItem(pos);

			// 更新界面
			serverGroupListAdapter.notifyDataSetInvalidated();
			serverListAdapter.clear();
			serverListAdapter.notifyDataSetChanged();

			GlobalStatus.sServerID = 0;
			GlobalStatus.sGameID = "";
		    // Must be set before refreshServerList, which loads the servers for this index.
		    selectServerGroupIndex = pos;

	        ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
	        if (serverGroups != null && serverGroups.size() > pos) {
	            ServerGroup serverGroup = serverGroups.get(pos);
				if (serverGroup != null) {
					GlobalStatus.sGroupAppID = serverGroup.getAppID();
	            }
	        }
			
			refreshServerList();
			
			// 默认选择第一个
			selectServer(0);
		}
	}

	// 描述：刷新服务器组列表
	public void refreshServerGroupList() {
		// Null groups are not added to the adapter, but the scroll bar size counts every entry
		// that getServerGroups returns.
		if (serverGroupListAdapter != null) {
			serverGroupListAdapter.clear();

			ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
			for (int i = 0; i < serverGroups.size(); i++) {
				ServerGroup serverGroup = serverGroups.get(i);
				if (serverGroup == null) continue;
				
				serverGroupListAdapter.addTitle(serverGroup.getName());
			}

			serverGroupListAdapter.setSelectItem(0);
			serverGroupListAdapter.notifyDataSetChanged();

			ImageView ivScrollBar = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerGroupListScrollBar"));
			if (serverGroups.size() > 0) {
				// The scroll bar is sized by the base class from the number of groups.
				super.showScrollBarImage(ivScrollBar, 34, serverGroups.size());
			} else {
				ivScrollBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	// 描述：刷新服务器列表
	public void refreshServerList() {
		if (serverListAdapter != null) {
			serverListAdapter.clear();

			List<Server> list = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
			if (list != null) {
				for (int i=0; i<list.size(); i++) {
					Server server = list.get(i);
					if (server == null) {
						 continue;
					}
					
					serverListAdapter.addTitle(server.getName(), server.getIsNew(), server.getStatus(), server.getIsRecommand());
				}

				serverListAdapter.notifyDataSetChanged();
				if (list.size() > 0) {
					// Selecting the first server here means a list refresh always leaves a
					// concrete selection when the group has servers.
					selectServer(0);
				}
				
				ImageView ivScrollBar = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
				if (list.size() <= 0) {
					ivScrollBar.setVisibility(View.INVISIBLE);
				} else {
					// Rows are servers divided by columns, rounded up; for example, 7 servers in 3
					// columns give 3 rows.
					super.showScrollBarImage(ivScrollBar, 34, (int)Math.ceil((double)list.size()/columns));
				}
			}
		}
	}
}
