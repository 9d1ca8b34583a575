/*
 * Base class for the server and agent list fragments: onAttach stores the host MainActivity, which
 * every helper reaches through the activity field, and updateUI, initView and closeUserProtocol
 * are empty hooks for subclasses. getAfterMergeServerID makes an HTTP request whose callback
 * either switches to the merged server ID and calls startDownloadResource, or calls
 * getMergedServerIDFailure on a state other than "1", a parse error or a request failure. Both
 * follow-ups do their work inside runOnUiThread, so the callback's thread does not matter.
 */
package com.zalvidor.shentu.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.manager.DataManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.util.OkHttpUtil;
import com.zalvidor.shentu.util.Tools;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONTokener;

public class STBaseFragment extends Fragment {
    protected MainActivity activity;
    protected int touchCount;
    protected long touchTime;

    public void setCopyRight() {
        TextView textView = activity.findViewById(UIUtil.getViewId(getContext(),"TvCopyRight"));
        if (textView != null) {
            textView.setText(Config.getInstance().getCopyRight());
        }
    }

    public void updateUI() {
    }

    public void initView() {

    }

    public void closeUserProtocol() {

    }

    /**
     * Hides the arrow when the list has at least as many rows as fit in the image's measured
     * height; e.g. 500 px measured with 120 px rows gives ceil(4.17) = 5, so 5 children hide it
     * and 4 show it. Before layout the measured height is 0, which makes the threshold 0 and hides
     * it.
     */
    protected void showScrollBarImage(ImageView imageView, int itemHeightDp, int childCount) {
        int itemHeight = ScreenUtil.dp2px(getContext(),itemHeightDp);
        int heightCount = (int) Math.ceil((double) (imageView.getMeasuredHeight()) / (double) (itemHeight));
        if (childCount >= heightCount) { //不需要显示下箭头
            imageView.setVisibility(View.INVISIBLE);
        }
        else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity or this cast throws.
        activity = (MainActivity) context;
    }

    /**
     * Marks the game as entered, moves the download manager to the update-info step, posts an
     * EventBus request to switch to the NO layout, and opens the download dialog with both
     * progress values at 0.
     */
    protected void startDownloadResource() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    GlobalStatus.sEnterGame = true;

                    DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.UPDATEINFO);

                    if (activity != null) {
                        EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.NO));

                        activity.showDownloadResourceDialog();
                        activity.updateDownloadResourceDialog("正在下载版本文件", "进度:", 0, "更新阶段: 更新官方资料", "进度:", 0);
                    }
                }
            });
        }
    }

    /**
     * Drops the stored recent server before telling the user the server was merged elsewhere.
     */
    protected void getMergedServerIDFailure() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    DataManager.getInstance().deleteRecentServer();

                    if (activity != null) {
                        activity.showAlertDialog(Constants.AlertDialogType.NULL, "该区已经被合并至其他区, 请在右侧服务器列表重新选区");
                    }
                }
            });
        }
    }

    protected void getAfterMergeServerID() {
        // The query carries the current server ID; only a reply whose state is "1" is read for a
        // merged server ID.
        String url = "http://api.gameserver.example/gameserverapi.do?mod=gameserverapi&act=getmergetoserverid&GameServerID=" + GlobalStatus.sServerID;

        OkHttpUtil.getInstance().get(url, new OkHttpUtil.OnOkHttpListener() {
            public void onProcess(long currentSize, long totalSize) {

            }

            public void onSuccess(long totalSize, String body) {
                try {
                    JSONTokener jsonTokener = new JSONTokener(body);
                    JSONObject response = (JSONObject) jsonTokener.nextValue();

                    String state = response.getString("state");
                    if (state.equals("1")) {
                        String mergeToServerID = response.getString("mergetoserverid");
                        if (mergeToServerID != null) {
                            // A non-numeric ID throws NumberFormatException here, which the catch
                            // below sends to the failure path, as it does a missing key.
                            GlobalStatus.sServerID = Integer.parseInt(mergeToServerID);

                            // The global server ID is updated before the download manager is told
                            // of the change.
                            DownloadManager.getInstance().changeServerID();

                            startDownloadResource();
                        }
                    }
                    else {
                        Tools.log("get merged server id failure");

                        getMergedServerIDFailure();
                    }
                } catch (Exception e) {
                    Tools.printExceptionInfo(e);

                    getMergedServerIDFailure();
                }
            }

            public void onFailed(String filePath, String errorInfo) {
                getMergedServerIDFailure();
            }
        });
    }
}
