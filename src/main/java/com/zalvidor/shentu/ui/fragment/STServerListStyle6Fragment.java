/*
 * Drives a server-selection screen with four modes held in curPage: a paged grid of server groups,
 * the servers of the chosen group, recently used servers, and a full-screen panel that shows a
 * group's edition text or contact details. Button listeners call showPage to switch mode; showPage
 * records the previous mode in lastPage and restyles the tab buttons. A refresh method then turns
 * a list of names into grid pages through initViewPager. A tap on a grid cell maps back to a list
 * index and writes the choice into GlobalStatus, which clickStartGameBtn reads before it starts a
 * download. onStart runs initView, which scales and wires the layout, and then updateUI, which
 * loads data and shows the group grid.
 */
package com.zalvidor.shentu.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.R;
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
import com.zalvidor.shentu.ui.UIViewAutoSize;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.adapter.CommonGridViewAdapter;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.ui.widget.STPager;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STServerListStyle6Fragment extends STBaseFragment {
    /**
     * Mode values stored in curPage and lastPage. showPage, the tab-button styling, updateTips and
     * the grid click handler all switch on these four values.
     */
    private final int SERVER_GROUP_LIST_PAGE = 0;
    private final int SERVER_LIST_PAGE = 1;
    private final int LOGIN_SERVER_LIST_PAGE = 2;
    private final int SERVER_GROUP_CONTENT_PAGE = 3;

    /**
     * Title images for the edition panel, indexed by edition button number minus one, so Btn1
     * through Btn5 map to entries 0 through 4.
     */
    private final String EDITION_IMAGES[] = {
            "st_image_200",
            "st_image_201",
            "st_image_202",
            "st_image_203",
            "st_image_204",
    };
    // 按下状态的版本按钮图片
    private final String EDITION_BTN_SELECT_IMAGES[] = {
            "st_image_101",
            "st_image_105",
            "st_image_109",
            "st_image_113",
            "st_image_117"
    };
    // 未按下状态的版本按钮图片
    private final String EDITION_BTN_IMAGES[] = {
            "st_image_100",
            "st_image_104",
            "st_image_108",
            "st_image_112",
            "st_image_116"
    };

    /**
     * Right-hand prompt shown while the group grid is active; the next constant is the prompt
     * shown while a server grid is active.
     */
    private final String TOP_TIP_RIGHT_SELECT_EDITION = "请先选择要玩的版本";
    private final String TOP_TIP_RIGHT_SELECT_SERVER = "请先选择要进入的区服";

    /**
     * selectedServerGroup stays null until selectServerGroup finds a group at the tapped index.
     * selectServerGroupIndex keeps that index even when the lookup fails, and it is the value that
     * refreshServerList and selectServer query. serverGroupContent holds the HTML for the edition
     * panel and is set by the edition buttons.
     */
    private ServerGroup selectedServerGroup = null; // 选中的服务器组
    private int selectServerGroupIndex = 0;
    private String serverGroupContent = "";

    private CommonGridViewAdapter serverGroupListAdapter;
    private CommonGridViewAdapter serverListAdapter;
    private CommonGridViewAdapter loginListAdapter;
    // The recent-login list index shown in each cell of the recent-login pages
    private ArrayList<Integer> recentLoginIndexes = new ArrayList<Integer>();

    /**
     * These start as two different values outside the mode range, so the first showPage, called
     * from updateUI, stores -1 in lastPage and 0 in curPage.
     */
    private int curPage = -1;
    private int lastPage = -2;

    /**
     * Column count read by initGvView for margins and width and by initViewPager for each grid.
     * updateGridViewColumn may replace it with the configured value.
     */
    private int gvColumns = 3;

    /**
     * Paging state. totalPage is recomputed for each data set. pageSize is the number of cells per
     * pager page: 12 by default, lowered to 8 when two columns are configured. curViewPage is the
     * visible page; the pager listener updates it and each refresh method resets it to 0.
     */
    private int totalPage = 0;
    private int pageSize = 12;
    private int curViewPage = 0;
    private List<String> pageData = new ArrayList<>();

    /**
     * viewViewList is shared with pagerAdapter. initViewPager therefore refills this list in place
     * and re-attaches the same adapter instead of building a new one.
     */
    private ViewPager viewPager;
    private List<View> viewViewList = new ArrayList<>();
    private STPager pagerAdapter  = new STPager(viewViewList);

    /**
     * Holds one adapter per pager page, in page order, so entry i matches pager page i in
     * updateGvAdapterStatus. ivIndicators likewise holds one dot image per page.
     */
    private List<CommonGridViewAdapter> gvAdapterList = new ArrayList<>();
    private List<ImageView> ivIndicators = new ArrayList<>();

    /**
     * Frame animations taken from the start-game and eye image backgrounds each time
     * setStartGameVisible shows them.
     */
    private AnimationDrawable startGameAnim = null;
    private AnimationDrawable dragonEyeAnim = null;

    public STServerListStyle6Fragment() {
    }

    /**
     * Marks edition button number index as pressed with its selected art, and every other button
     * found as unpressed with normal art. It then sets the panel title image and the panel text.
     * index must be 1 to 5, since it indexes the image arrays at index minus one. The text is
     * parsed as HTML; null content shows an empty string.
     */
    private void changeEditionBtnStatus(int index) {
        for(int i=1; i<=5; i++) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if(btn != null) {
                if(index == i) {
                    btn.setPressed(true);
                    btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_BTN_SELECT_IMAGES[index - 1]));
                } else {
                    btn.setPressed(false);
                    btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_BTN_IMAGES[i - 1]));
                }
            }
        }

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvEditionTitle"));
        if(iv != null) {
            iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_IMAGES[index-1]));
        }

        TextView content = activity.findViewById(UIUtil.getViewId(getContext(), "TvContent"));
        if(content != null) {
            if(serverGroupContent == null) {
                content.setText("");
            } else {
                content.setText(android.text.Html.fromHtml(serverGroupContent));
            }
        }
    }

    /**
     * Restyles the group, server and recent-login tab buttons and the back button for curPage, so
     * it must run after curPage is set, as showPage does. On the group grid the server tab and
     * back button are hidden. On the server grid the group tab is hidden and back is shown.
     */
    private void changeServerGroupAndLoginBtnStatus() {
        Button btnServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServerGroup"));
        Button btnServer = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServer"));
        Button btnLogin = activity.findViewById(UIUtil.getViewId(getContext(), "BtnLoginList"));
        Button btnBack = activity.findViewById(UIUtil.getViewId(getContext(), "BtnBack"));

        switch (curPage) {
            case SERVER_GROUP_LIST_PAGE: {
                if(btnServerGroup != null) {
                    btnServerGroup.setEnabled(true);
                    btnServerGroup.setVisibility(View.VISIBLE);
                    btnServerGroup.setPressed(true);
                    btnServerGroup.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_128"));
                }

                if(btnServer != null) {
                    btnServer.setEnabled(true);
                    btnServer.setVisibility(View.INVISIBLE);
                    btnServer.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_136"));
                }
                if(btnLogin != null) {
                    btnLogin.setEnabled(true);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnLogin.setPressed(false);
                    btnLogin.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_132"));
                }
                btnBack.setVisibility(View.INVISIBLE);
            }
            break;
            case SERVER_LIST_PAGE: {
                if(btnServerGroup != null) {
                    btnServerGroup.setEnabled(true);
                    btnServerGroup.setVisibility(View.INVISIBLE);
                    btnServerGroup.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_128"));
                }

                if(btnServer != null) {
                    btnServer.setEnabled(true);
                    btnServer.setVisibility(View.VISIBLE);
                    btnServer.setPressed(true);
                    btnServer.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_137"));
                }

                if(btnLogin != null) {
                    btnLogin.setEnabled(true);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnLogin.setPressed(false);
                    btnLogin.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_132"));
                }
                btnBack.setVisibility(View.VISIBLE);
            }
            break;
            // The group and server tabs are restyled only if already visible, so the recent-login
            // mode keeps showing whichever of them the user came from. The back button keeps its
            // previous visibility in this mode.
            case LOGIN_SERVER_LIST_PAGE: {
                if(btnServerGroup != null && btnServerGroup.getVisibility() == View.VISIBLE) {
                    btnServerGroup.setEnabled(true);
                    btnServerGroup.setVisibility(View.VISIBLE);
                    btnServerGroup.setPressed(false);
                    btnServerGroup.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_128"));
                }
                if(btnServer != null && btnServer.getVisibility() == View.VISIBLE) {
                    btnServer.setEnabled(true);
                    btnServer.setVisibility(View.VISIBLE);
                    btnServer.setPressed(true);
                    btnServer.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_136"));
                }
                if(btnLogin != null) {
                    btnLogin.setEnabled(true);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnLogin.setPressed(true);
                    btnLogin.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_133"));
                }
            }
            break;
            // The edition panel disables all three tabs so they cannot change mode underneath the
            // panel. Only the back button's visibility changes here.
            case SERVER_GROUP_CONTENT_PAGE: {
                if(btnServerGroup != null) {
                    btnServerGroup.setEnabled(false);
                }
                if(btnServer != null) {
                    btnServer.setEnabled(false);
                }
                if(btnLogin != null) {
                    btnLogin.setEnabled(false);
                }
                btnBack.setVisibility(View.INVISIBLE);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sizes the bottom strip and the version labels. Margins come from scaleSize, which scales
     * values designed for a 720-pixel-high screen to the real screen height.
     */
    private void initBottomView() {
        RelativeLayout mainRLBottom = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainBottom"));
        UIUtil.setVisibleSize(mainRLBottom, 1280, 105);

        RelativeLayout rlVersion = activity.findViewById(UIUtil.getViewId(getContext(), "RLVersion"));
        RelativeLayout.LayoutParams rlVersionParams = (RelativeLayout.LayoutParams)rlVersion.getLayoutParams();
        rlVersionParams.leftMargin = scaleSize(6);
        rlVersionParams.bottomMargin = scaleSize(26);
        rlVersion.setLayoutParams(rlVersionParams);

        TextView tvAppVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
        if(tvAppVersion != null) {
            UIUtil.setTextSize(tvAppVersion, 20);
        }
        TextView tvSoVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if(tvSoVersion != null) {
            UIUtil.setTextSize(tvSoVersion, 20);
        }
    }

    /**
     * Attaches the click listeners and skips any button that is not found. Each handler sets the
     * mode with showPage first, because updateTips picks the title image from curPage and the tab
     * styling reads it too.
     */
    private void initButtonEvents() {
        Button btnStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        if(btnStartGame != null) {
            btnStartGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStartGameBtn();
                }
            });
        }

        // The group tab returns to the group grid, hides start game and reloads the groups, which
        // also resets the pager to page 0.
        Button btnServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServerGroup"));
        if (btnServerGroup != null) {
            btnServerGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(SERVER_GROUP_LIST_PAGE);
                    setStartGameVisible(false);
                    updateTips("", TOP_TIP_RIGHT_SELECT_EDITION);
                    refreshServerGroupList();
                }
            });
        }

        Button btnLogin = activity.findViewById(UIUtil.getViewId(getContext(), "BtnLoginList"));
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The global selection is cleared only when arriving from another mode. A
                    // server picked on the server grid therefore cannot be started from the recent
                    // list without a new pick, while re-tapping this tab in its own mode keeps the
                    // current pick.
                    if (curPage != LOGIN_SERVER_LIST_PAGE) {
                        GlobalStatus.sServerID = 0;
                        GlobalStatus.sServerName = "";
                        GlobalStatus.sResourceType = "";
                    }
                    showPage(LOGIN_SERVER_LIST_PAGE);
                    updateTips("", TOP_TIP_RIGHT_SELECT_SERVER);
                    setStartGameVisible(true);
                    refreshRecentLoginServerList();
                }
            });
        }

        Button btnServer = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServer"));
        if (btnServer != null) {
            btnServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // curPage is read before showPage changes it. The server list is rebuilt only
                    // when coming from another mode, so re-tapping the tab keeps the current page
                    // and highlight.
                    int iLastPage = curPage;
                    showPage(SERVER_LIST_PAGE);
                    updateTips("", TOP_TIP_RIGHT_SELECT_SERVER);
                    setStartGameVisible(true);
                    if(iLastPage != SERVER_LIST_PAGE) {
                        refreshServerList();
                    }
                }
            });
        }

        // Wires the edition buttons Btn1 to Btn5. index is copied to a final local so each
        // listener keeps its own button number.
        for(int i=1; i<=5; i++) {
            final int index = i;
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if(btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Button 1 shows the group notice, and buttons 2 to 5 show edition content
                        // 0 to 3. With no selected group the panel is empty.
                        if(selectedServerGroup != null) {
                            if(index == 1) {
                                serverGroupContent = selectedServerGroup.getNotice();
                            } else {
                                serverGroupContent = selectedServerGroup.getEditionContent((index - 2));
                            }
                        } else {
                            serverGroupContent = "";
                        }
                        changeEditionBtnStatus(index);
                        // showPage is skipped when the panel is already open, so lastPage still
                        // holds the mode before the panel, which the close button returns to.
                        // Example: server grid, then Btn2, then Btn3 leaves lastPage at the server
                        // grid rather than the panel.
                        if(curPage != SERVER_GROUP_CONTENT_PAGE) {
                            showPage(SERVER_GROUP_CONTENT_PAGE);
                        }
                        setBottomVisible(false);
                        updateServicesCenter(false);
                        setStartGameVisible(false);
                    }
                });
            }
        }

        // Back returns to the group grid, reloads the groups and shows the bottom strip again,
        // which the edition and contact buttons hide.
        Button btnBack = activity.findViewById(UIUtil.getViewId(getContext(), "BtnBack"));
        if(btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(SERVER_GROUP_LIST_PAGE);
                    refreshServerGroupList();
                    updateTips("", TOP_TIP_RIGHT_SELECT_EDITION);
                    setBottomVisible(true);
                    setStartGameVisible(false);
                }
            });
        }

        // Close returns to lastPage, the mode shown before the panel opened; this relies on the
        // guard in the edition button listener. It also unpresses the edition buttons and restores
        // the edition text view.
        Button btnClose = activity.findViewById(UIUtil.getViewId(getContext(), "BtnCloseEdition"));
        if(btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(lastPage);
                    setBottomVisible(true);
                    resetEditionBtns();
                    updateServicesCenter(false);
                }
            });
        }

        Button btnContact = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
        if(btnContact != null) {
            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contact view is shown before the mode switch. showPage also makes the
                    // edition buttons visible, and the branch below overrides that. It reads
                    // lastPage after showPage may have updated it, and keeps the edition buttons
                    // visible only when the panel was opened from the server grid or from the
                    // panel itself.
                    updateServicesCenter(true);

                    if(curPage != SERVER_GROUP_CONTENT_PAGE) {
                        showPage(SERVER_GROUP_CONTENT_PAGE);
                    }

                    if (lastPage == SERVER_LIST_PAGE || lastPage == SERVER_GROUP_CONTENT_PAGE) {
                        updateEditionBtnsVisible(true);
                    } else {
                        updateEditionBtnsVisible(false);
                    }

                    setBottomVisible(false);
                }
            });
        }
    }

    /**
     * Sizes the central panel, its two labels and the title image, then lays out the grid area for
     * the current gvColumns.
     */
    private void initCenterView() {
        RelativeLayout mainRLCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainCenter"));
        UIUtil.setVisibleSize(mainRLCenter, 1188, 530);

        RelativeLayout mainRLCenter1 = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainCenter1"));
        UIUtil.setVisibleSize(mainRLCenter1, 1188, 509);

        TextView tvServerGroup = activity.findViewById(R.id.TvServerGroup);
        UIUtil.setTextSize(tvServerGroup, 22);
        TextView tvServer = activity.findViewById(R.id.TvServer);
        UIUtil.setTextSize(tvServer, 22);

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvTitle"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_206"), iv);

        initGvView();
    }

    /**
     * Positions the top, body and bottom parts of the edition panel using scaled margins. It sizes
     * the title image and the close button from the dimensions of their images.
     */
    private void initEditionContentView() {
        RelativeLayout rlEditionTop = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionTop"));
        RelativeLayout.LayoutParams rlEditionTopLayoutParams = (RelativeLayout.LayoutParams)rlEditionTop.getLayoutParams();
        rlEditionTopLayoutParams.leftMargin = scaleSize(332);
        rlEditionTopLayoutParams.topMargin = scaleSize(128);
        rlEditionTop.setLayoutParams(rlEditionTopLayoutParams);

        RelativeLayout rlEditionBottom = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionBottom"));
        RelativeLayout.LayoutParams rlEditionBottomLayoutParams = (RelativeLayout.LayoutParams)rlEditionBottom.getLayoutParams();
        rlEditionBottomLayoutParams.topMargin = scaleSize(615);
        rlEditionBottom.setLayoutParams(rlEditionBottomLayoutParams);

        RelativeLayout rlEditionCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionCenter"));
        UIUtil.setVisibleHeight(rlEditionCenter, 380);
        RelativeLayout.LayoutParams rlEditionCenterLayoutParams = (RelativeLayout.LayoutParams)rlEditionCenter.getLayoutParams();
        rlEditionCenterLayoutParams.topMargin = scaleSize(208);
        rlEditionCenterLayoutParams.leftMargin = scaleSize(310);
        rlEditionCenterLayoutParams.rightMargin = scaleSize(110);
        rlEditionCenter.setLayoutParams(rlEditionCenterLayoutParams);

        TextView content = activity.findViewById(R.id.TvContent);
        UIUtil.setTextSize(content, 22);

        ImageView ivEditionTitle = activity.findViewById(UIUtil.getViewId(getContext(), "IvEditionTitle"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_200"), ivEditionTitle);

        Button btnClose = activity.findViewById(UIUtil.getViewId(getContext(), "BtnCloseEdition"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_124"), btnClose);
    }

    /**
     * Positions the grid area, its title row and the page-dot row. Three columns use left margins
     * of 88 and 66; any other count uses 151 and 131. The width is 784 for two columns and 908
     * otherwise. This runs once from initCenterView and again from updateGridViewColumn when two
     * columns are configured.
     */
    private void initGvView() {
        RelativeLayout rlCenterTop = activity.findViewById(UIUtil.getViewId(getContext(), "RLCenterTop"));
        RelativeLayout.LayoutParams rlCenterTopParams = (RelativeLayout.LayoutParams)rlCenterTop.getLayoutParams();
        if(gvColumns == 3) {
            rlCenterTopParams.leftMargin = scaleSize(88);
        } else {
            rlCenterTopParams.leftMargin = scaleSize(151);
        }
        rlCenterTopParams.topMargin = scaleSize(24);
        rlCenterTop.setLayoutParams(rlCenterTopParams);

        RelativeLayout rlCenterBottom = activity.findViewById(UIUtil.getViewId(getContext(), "RLCenterBottom"));
        float width = gvColumns == 2 ? 784.0f : 908.0f;
        UIUtil.setVisibleSize(rlCenterBottom, width, 410);
        RelativeLayout.LayoutParams rlCenterBottomParams = (RelativeLayout.LayoutParams)rlCenterBottom.getLayoutParams();
        if(gvColumns == 3) {
            rlCenterBottomParams.leftMargin = scaleSize(66);
        } else {
            rlCenterBottomParams.leftMargin = scaleSize(131);
        }
        rlCenterBottomParams.topMargin = scaleSize(17);
        rlCenterBottom.setLayoutParams(rlCenterBottomParams);

        RelativeLayout rlIndicatorsInner = activity.findViewById(UIUtil.getViewId(getContext(), "RLIndicators"));
        UIUtil.setVisibleWidth(rlIndicatorsInner, width);
        RelativeLayout.LayoutParams rlIndicatorsParams = (RelativeLayout.LayoutParams)rlIndicatorsInner.getLayoutParams();
        if(gvColumns == 3) {
            rlIndicatorsParams.leftMargin = scaleSize(66);
        } else {
            rlIndicatorsParams.leftMargin = scaleSize(131);
        }
        rlIndicatorsInner.setLayoutParams(rlIndicatorsParams);
    }

    /**
     * Rebuilds one indicator image per page in the inner layout and discards the old ones. With
     * totalPage at 0, no indicators are shown. updateIndicators then sets which image each dot
     * shows.
     */
    private void initIndicators() {
        ivIndicators.clear();
        LinearLayout llIndicatorsInner = activity.findViewById(R.id.RLInnerIndicators);
        llIndicatorsInner.removeAllViews();
        for(int i=0; i<totalPage; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_209"));
            llIndicatorsInner.addView(iv);
            ivIndicators.add(iv);
        }
    }

    /**
     * Styles the agreement text and check box; tapping the text opens the agreement dialog. The
     * box starts checked, so clickStartGameBtn passes the agreement test unless the user unticks
     * it.
     */
    private void initProtocols() {
        TextView tvProtocol = activity.findViewById(R.id.TvUserProtocol);
        if(tvProtocol != null) {
            UIUtil.setTextSize(tvProtocol, 24);
            tvProtocol .setText(Html.fromHtml("<font color='#F5E3B5'>我已详细阅读并同意</font><font color='#1BDC2B'>游戏用户服务协议</font>"));

            tvProtocol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProtocolDialog dialog = new UserProtocolDialog(getContext());
                    dialog.setDialogWindowAttr();
                    dialog.show();
                }
            });
        }

        CheckBox checkBox = activity.findViewById(R.id.CbUserProtocol);
        if(checkBox != null) {
            UIUtil.setVisibleSize(checkBox, 28, 29);
            checkBox.setChecked(true);
        }

        // With no agreement text configured, both controls are hidden, but only when both were
        // found. The hidden box stays checked.
        if(Config.getInstance().getUserProtocol().isEmpty()) {
            if(tvProtocol != null && checkBox != null) {
                checkBox.setVisibility(View.INVISIBLE);
                tvProtocol.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sizes the right column and positions its parts. The eye animation's right margin uses
     * scaleWidthSize, the only width-based value here. The tab buttons and start button take their
     * size from their images.
     */
    private void initRightView() {
        RelativeLayout mainRLRight = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainRight"));
        UIUtil.setVisibleSize(mainRLRight, 360, 720);

        RelativeLayout rlRightTop = activity.findViewById(UIUtil.getViewId(getContext(), "RLRightTop"));
        RelativeLayout.LayoutParams rlRightTopParams = (RelativeLayout.LayoutParams)rlRightTop.getLayoutParams();
        rlRightTopParams.rightMargin = scaleSize(30);
        rlRightTopParams.topMargin = scaleSize(118);
        rlRightTop.setLayoutParams(rlRightTopParams);

        RelativeLayout rlDragonEye = activity.findViewById(UIUtil.getViewId(getContext(), "RLDragonEye"));
        RelativeLayout.LayoutParams rlDragonEyeParams = (RelativeLayout.LayoutParams)rlDragonEye.getLayoutParams();
        rlDragonEyeParams.bottomMargin = scaleSize(252);
        rlDragonEyeParams.rightMargin = scaleWidthSize(152);
        rlDragonEye.setLayoutParams(rlDragonEyeParams);

        RelativeLayout rlRightCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLRightCenter"));
        RelativeLayout.LayoutParams rlRightCenterParams = (RelativeLayout.LayoutParams)rlRightCenter.getLayoutParams();
        rlRightCenterParams.rightMargin = scaleSize(30);
        rlRightCenterParams.topMargin = scaleSize(10);
        rlRightCenter.setLayoutParams(rlRightCenterParams);

        RelativeLayout rlRightBottom = activity.findViewById(UIUtil.getViewId(getContext(), "RLRightBottom"));
        RelativeLayout.LayoutParams rlRightBottomParams = (RelativeLayout.LayoutParams)rlRightBottom.getLayoutParams();
        rlRightBottomParams.bottomMargin = scaleSize(60);
        rlRightBottomParams.rightMargin = scaleSize(40);
        rlRightBottom.setLayoutParams(rlRightBottomParams);

        Button btnServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServerGroup"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_128"), btnServerGroup);

        Button btnServer = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServer"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_128"), btnServer);

        Button btnLoginList = activity.findViewById(UIUtil.getViewId(getContext(), "BtnLoginList"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_128"), btnLoginList);

        Button btnStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_145"), btnStartGame);
    }

    /**
     * Lays out the contact panel. The three rows share the same background image and size, and
     * each row's text views get fixed scaled margins and text sizes.
     */
    private void initServiceInfoView() {
        RelativeLayout rlContact = activity.findViewById(UIUtil.getViewId(getContext(), "RLContact"));
        RelativeLayout.LayoutParams rlContactParams = (RelativeLayout.LayoutParams)rlContact.getLayoutParams();
        rlContactParams.topMargin = scaleSize(226);
        rlContactParams.bottomMargin = scaleSize(148);
        rlContact.setLayoutParams(rlContactParams);

        RelativeLayout rlContactUs1 = activity.findViewById(UIUtil.getViewId(getContext(), "RLContactUs1"));
        rlContactUs1.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_211"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_211"), rlContactUs1);

        RelativeLayout rlContactUs2 = activity.findViewById(UIUtil.getViewId(getContext(), "RLContactUs2"));
        rlContactUs2.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_211"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_211"), rlContactUs2);

        RelativeLayout rlContactUs3 = activity.findViewById(UIUtil.getViewId(getContext(), "RLContactUs3"));
        rlContactUs3.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_211"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_211"), rlContactUs3);

        TextView tvQQContent = activity.findViewById(UIUtil.getViewId(getContext(), "QQContent"));
        RelativeLayout.LayoutParams tvQQContentParams = (RelativeLayout.LayoutParams)tvQQContent.getLayoutParams();
        tvQQContentParams.leftMargin = scaleSize(250);
        tvQQContentParams.topMargin = scaleSize(10);
        tvQQContent.setLayoutParams(tvQQContentParams);
        UIUtil.setTextSize(tvQQContent, 22);

        TextView tvQQDesc = activity.findViewById(UIUtil.getViewId(getContext(), "QQDesc"));
        RelativeLayout.LayoutParams tvQQDescParams = (RelativeLayout.LayoutParams)tvQQDesc.getLayoutParams();
        tvQQDescParams.leftMargin = scaleSize(90);
        tvQQDescParams.topMargin = scaleSize(10);
        tvQQDesc.setLayoutParams(tvQQDescParams);
        UIUtil.setTextSize(tvQQDesc, 22);

        TextView tvWXContent = activity.findViewById(UIUtil.getViewId(getContext(), "WXContent"));
        RelativeLayout.LayoutParams tvWXContentParams = (RelativeLayout.LayoutParams)tvWXContent.getLayoutParams();
        tvWXContentParams.leftMargin = scaleSize(250);
        tvWXContentParams.topMargin = scaleSize(10);
        tvWXContent.setLayoutParams(tvWXContentParams);
        UIUtil.setTextSize(tvWXContent, 22);

        TextView tvWXDesc = activity.findViewById(UIUtil.getViewId(getContext(), "WXDesc"));
        RelativeLayout.LayoutParams tvWXDescParams = (RelativeLayout.LayoutParams)tvWXDesc.getLayoutParams();
        tvWXDescParams.leftMargin = scaleSize(50);
        tvWXDescParams.topMargin = scaleSize(10);
        tvWXDesc.setLayoutParams(tvWXDescParams);
        UIUtil.setTextSize(tvWXDesc, 22);

        TextView tvWebContent = activity.findViewById(UIUtil.getViewId(getContext(), "WebContent"));
        RelativeLayout.LayoutParams tvWebContentParams = (RelativeLayout.LayoutParams)tvWebContent.getLayoutParams();
        tvWebContentParams.leftMargin = scaleSize(250);
        tvWebContentParams.topMargin = scaleSize(10);
        tvWebContent.setLayoutParams(tvWebContentParams);
        UIUtil.setTextSize(tvWebContent, 22);

        TextView tvWebDesc = activity.findViewById(UIUtil.getViewId(getContext(), "WebDesc"));
        RelativeLayout.LayoutParams tvWebDescParams = (RelativeLayout.LayoutParams)tvWebDesc.getLayoutParams();
        tvWebDescParams.leftMargin = scaleSize(90);
        tvWebDescParams.topMargin = scaleSize(10);
        tvWebDesc.setLayoutParams(tvWebDescParams);
        UIUtil.setTextSize(tvWebDesc, 22);

        TextView tvContactPhone = activity.findViewById(UIUtil.getViewId(getContext(), "TvContactPhone"));
        UIUtil.setTextSize(tvContactPhone, 24);

        TextView tvContactDesc = activity.findViewById(UIUtil.getViewId(getContext(), "TvContactDesc"));
        RelativeLayout.LayoutParams tvContactDescParams = (RelativeLayout.LayoutParams)tvContactDesc.getLayoutParams();
        tvContactDescParams.topMargin = scaleSize(20);
        tvContactDesc.setLayoutParams(tvContactDescParams);
        UIUtil.setTextSize(tvContactDesc, 22);
    }

    /**
     * Sizes the top bar, sizes the edition and contact buttons from one shared image, and sizes
     * the back button from its own image.
     */
    private void initTopView() {
        RelativeLayout mainRLTop = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainTop"));
        UIUtil.setVisibleSize(mainRLTop, 1280, 105);
        RelativeLayout.LayoutParams mainRLTopParams = (RelativeLayout.LayoutParams)mainRLTop.getLayoutParams();
        mainRLTopParams.rightMargin = scaleSize(20);
        mainRLTop.setLayoutParams(mainRLTopParams);

        RelativeLayout mainRLTopRL = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainTopRl"));
        RelativeLayout.LayoutParams mainRLTopRLParams = (RelativeLayout.LayoutParams)mainRLTopRL.getLayoutParams();
        mainRLTopRLParams.leftMargin = scaleSize(29);
        mainRLTopRLParams.topMargin = scaleSize(16);
        mainRLTopRL.setLayoutParams(mainRLTopRLParams);

        for(int i=1; i<=5; i++) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_100"), btn);
        }

        Button btnContact = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_100"), btnContact);

        Button btnBack = activity.findViewById(UIUtil.getViewId(getContext(), "BtnBack"));
        UIViewAutoSize.autoSize(getContext(), UIUtil.getDrawableId(getContext(), "st_image_140"), btnBack);
    }

    /**
     * Splits data into pages of pageSize names, one grid per page, then rebuilds the page
     * indicators. curViewPage is left unchanged here; callers that want the first page set it to 0
     * before calling.
     */
    private void initViewPager(List<String> data) {
        // Old pages are removed and the adapter is detached before the shared view list is
        // refilled. The adapter is attached again at the end so the pager picks up the new page
        // count.
        viewPager.removeAllViews();
        viewViewList.clear();
        viewPager.setAdapter(null);

        gvAdapterList.clear();

        // The page count is the item count divided by pageSize, rounded up: 25 names with pageSize
        // 12 give 3 pages. No names give 0 pages and an empty pager.
        if(data.size() > 0) {
            totalPage = (int)Math.ceil(data.size() * 1.0 / pageSize);
        } else {
            totalPage = 0;
        }

        for(int i = 0; i < totalPage; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.st_pager, null);
            final GridView gvServerGroup = view.findViewById(UIUtil.getViewId(getContext(), "GvServerGroup"));
            int normalImageId = UIUtil.getDrawableId(getContext(), "st_image_148");
            int selectImageId = UIUtil.getDrawableId(getContext(), "st_image_149");
            int textSize = 24;
            int itemHeight = 103;

            if(gvColumns == 2) {
                normalImageId = UIUtil.getDrawableId(getContext(), "st_image_148");
                selectImageId = UIUtil.getDrawableId(getContext(), "st_image_149");
            }
            // Each page gets its own adapter and click listener, so the selection highlight is
            // tracked per page.
            final CommonGridViewAdapter gvAdapter = new CommonGridViewAdapter(getContext(), normalImageId, selectImageId,
                    "#F3FFE1", "#F3FFE1", textSize, itemHeight);
            gvServerGroup.setAdapter(gvAdapter);
            gvAdapter.clear();
            gvServerGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored while the edition panel is open.
                    if(curPage != SERVER_GROUP_CONTENT_PAGE) {
                        gvAdapter.notifyDataSetChanged();
                        gvAdapter.setSelectItem(position);

                        // Converts the tapped cell to an index in the full list: page 1, position
                        // 3 with pageSize 12 gives 15. On the recent-login grid the index goes
                        // through recentLoginIndexes, because servers that could not be found were
                        // left out of the grid.
                        int index = curViewPage * pageSize + position;
                        if (curPage == SERVER_GROUP_LIST_PAGE) {
                            selectServerGroup(index);
                        } else if (curPage == SERVER_LIST_PAGE) {
                            selectServer(index);
                        } else if (curPage == LOGIN_SERVER_LIST_PAGE) {
                            selectRecentLoginServer(recentLoginIndexes.get(index));
                        }
                        // Clears the highlight on every other page, so only one cell is
                        // highlighted across all pages.
                        updateGvAdapterStatus();
                    }
                }
            });
            gvServerGroup.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // The column count is applied to every grid, so a two-column style also shapes the
            // server and recent-login grids.
            gvServerGroup.setNumColumns(gvColumns);
            // Page i takes items pageSize*i up to pageSize*(i+1)-1 and stops at the end of the
            // data. With 25 names and pageSize 12, page 2 holds only item 24.
            for(int j = pageSize * i; j < pageSize * (i + 1); j++) {
                if(j < data.size()) {
                    gvAdapter.addTitle(data.get(j));
                }
            }
            gvAdapterList.add(gvAdapter);
            gvAdapter.notifyDataSetChanged();

            viewViewList.add(view);
        }
        // Re-attaching the shared adapter after viewViewList has been refilled is what makes the
        // new pages appear.
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // The dots are rebuilt for the new totalPage and then given their images from curViewPage.
        initIndicators();
        updateIndicators();
    }

    /**
     * Returns all five edition buttons to unpressed normal art. Used when the panel closes and
     * when the contact view opens.
     */
    private void resetEditionBtns() {
        for(int i=1; i<=5; i++) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if(btn != null) {
                btn.setPressed(false);
                btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_BTN_IMAGES[i - 1]));
            }
        }
    }

    /**
     * Scales a length designed for a 720-pixel-high screen to the real height, truncating the
     * result: at 1080 pixels high, 26 becomes 39.
     */
    private int scaleSize(int size) {
        return (int) (ScreenUtil.sRealPixelHeight * size / 720.0f);
    }

    /**
     * Same scaling against a 1280-pixel design width: at 1920 pixels wide, 152 becomes 228.
     */
    private int scaleWidthSize(int size) {
        return (int) (ScreenUtil.sRealPixelWidth * size / 1280.0f);
    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden strip still takes up its space in the layout.
     */
    private void setBottomVisible(boolean visible) {
        RelativeLayout mainRLBottom = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainBottom"));
        if(mainRLBottom != null) {
            if(visible) {
                mainRLBottom.setVisibility(View.VISIBLE);
            } else {
                mainRLBottom.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows or hides the start button together with its two looping frame animations. Showing
     * reassigns each background and starts the animation only if it is not already running. Hiding
     * changes visibility only.
     */
    private void setStartGameVisible(boolean visible) {
        Button btnStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        if(btnStartGame != null) {
            if(visible) {
                btnStartGame.setVisibility(View.VISIBLE);
            } else {
                btnStartGame.setVisibility(View.INVISIBLE);
            }
        }

        ImageView ivStartGame = activity.findViewById(UIUtil.getViewId(getContext(), "IvAnimStartGame"));
        if(ivStartGame != null) {
            if(visible) {
                ivStartGame.setVisibility(View.VISIBLE);
                ivStartGame.setBackgroundResource(R.drawable.st_animation_start_game);
                startGameAnim = (AnimationDrawable) ivStartGame.getBackground();
                if (startGameAnim != null && !startGameAnim.isRunning()) {
                    startGameAnim.setOneShot(false);
                    startGameAnim.start();
                }
            } else {
                ivStartGame.setVisibility(View.INVISIBLE);
            }
        }

        ImageView ivDragonEye = activity.findViewById(UIUtil.getViewId(getContext(), "IvDragonEyeAnim"));
        if(ivDragonEye != null) {
            if(visible) {
                ivDragonEye.setVisibility(View.VISIBLE);
                ivDragonEye.setBackgroundResource(R.drawable.st_animation_dragon_eye);
                dragonEyeAnim = (AnimationDrawable) ivDragonEye.getBackground();
                if (dragonEyeAnim != null && !dragonEyeAnim.isRunning()) {
                    dragonEyeAnim.setOneShot(false);
                    dragonEyeAnim.start();
                }
            } else {
                ivDragonEye.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Switches mode. The old curPage becomes lastPage unless the two already match. The panels,
     * edition buttons and start button are then set for the new mode, and the tabs are restyled.
     * Example: going from the server grid (1) to the panel (3) leaves lastPage 1 and curPage 3;
     * closing then calls showPage(1), giving lastPage 3 and curPage 1.
     */
    private void showPage(int nPage){
        if(curPage != lastPage) {
            lastPage = curPage;
        }
        curPage = nPage;

        RelativeLayout mainRLCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainCenter"));
        RelativeLayout mainRLEditionInfo = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionInfo"));
        RelativeLayout mainRLRight = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainRight"));

        // A value outside 0 to 3 changes no panel but still updates the stored modes and the tab
        // styling.
        if (nPage == SERVER_GROUP_LIST_PAGE){
            mainRLCenter.setVisibility(View.VISIBLE);
            mainRLRight.setVisibility(View.VISIBLE);
            mainRLEditionInfo.setVisibility(View.INVISIBLE);
            updateEditionBtnsVisible(false);
            setStartGameVisible(false);
        } else if(nPage == SERVER_LIST_PAGE) {
            mainRLCenter.setVisibility(View.VISIBLE);
            mainRLRight.setVisibility(View.VISIBLE);
            mainRLEditionInfo.setVisibility(View.INVISIBLE);
            updateEditionBtnsVisible(true);
            setStartGameVisible(true);
        } else if (nPage == LOGIN_SERVER_LIST_PAGE){
            mainRLCenter.setVisibility(View.VISIBLE);
            mainRLRight.setVisibility(View.VISIBLE);
            mainRLEditionInfo.setVisibility(View.INVISIBLE);
            updateEditionBtnsVisible(false);
            setStartGameVisible(true);
        } else if (nPage == SERVER_GROUP_CONTENT_PAGE) {
            mainRLCenter.setVisibility(View.INVISIBLE);
            mainRLRight.setVisibility(View.INVISIBLE);
            mainRLEditionInfo.setVisibility(View.VISIBLE);
            updateEditionBtnsVisible(true);
            setStartGameVisible(false);
        }

        changeServerGroupAndLoginBtnStatus();
    }

    /**
     * Shows or hides all five edition buttons together and skips any that are missing.
     */
    private void updateEditionBtnsVisible(boolean visible) {
        for(int i=1; i<=5; i++) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if(btn != null) {
                if(visible) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reads the column count from the style data under group "5". A missing value keeps the
     * current count, and a parse failure is logged and also keeps it. Only a count of 2 changes
     * pageSize, to 8, and lays out the grid area again. This must run before a refresh so paging
     * uses the new size, which updateUI ensures.
     */
    private void updateGridViewColumn() {
        try{
            String column = OEMServerList.getInstance().getGroupStyleData("5", "server_list_column");
            if(column != null) {
                gvColumns = Integer.parseInt(column);
            }
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }

        if(gvColumns == 2) {
            pageSize = 8;
            initGvView();
        }
    }

    /**
     * Clears the highlight on every page adapter except the one for curViewPage; the click handler
     * has already set the highlight on the tapped page.
     */
    private void updateGvAdapterStatus() {
        for(int i=0; i<gvAdapterList.size(); i++) {
            if(curViewPage != i) {
                gvAdapterList.get(i).setSelectItem(-1);
                gvAdapterList.get(i).notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the dot for curViewPage one image and every other dot another.
     */
    private void updateIndicators() {
        for(int i=0; i<ivIndicators.size(); i++) {
            ImageView iv = ivIndicators.get(i);
            if(i == curViewPage) {
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_209"));
            } else {
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_210"));
            }
        }
    }

    /**
     * Fills the contact rows from the server list's map, using the keys qq, wx and mainurl.
     */
    private void updateServiceInfo() {
        TextView tvQQ = activity.findViewById(UIUtil.getViewId(getContext(), "QQContent"));
        if(tvQQ != null) {
            tvQQ.setText(OEMServerList.getInstance().getMapInfo("qq"));
        }
        TextView tvWX = activity.findViewById(UIUtil.getViewId(getContext(), "WXContent"));
        if(tvWX != null) {
            tvWX.setText(OEMServerList.getInstance().getMapInfo("wx"));
        }
        TextView tvMainUrl = activity.findViewById(UIUtil.getViewId(getContext(), "WebContent"));
        if(tvMainUrl != null) {
            tvMainUrl.setText(OEMServerList.getInstance().getMapInfo("mainurl"));
        }
    }

    /**
     * true shows the contact view in place of the edition text, swaps the panel title and the
     * contact button art, and unpresses the edition buttons. false restores the edition text and
     * the contact button's normal art.
     */
    private void updateServicesCenter(boolean service) {
        RelativeLayout rlEditionCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionCenter"));
        RelativeLayout rlContact = activity.findViewById(UIUtil.getViewId(getContext(), "RLContact"));
        if(service) {
            rlContact.setVisibility(View.VISIBLE);
            rlEditionCenter.setVisibility(View.INVISIBLE);

            ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvEditionTitle"));
            if(iv != null) {
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_205"));
            }

            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
            if(btn != null) {
                btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_121"));
            }

            resetEditionBtns();

        } else {
            rlContact.setVisibility(View.INVISIBLE);
            rlEditionCenter.setVisibility(View.VISIBLE);

            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
            if(btn != null) {
                btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_120"));
            }
        }
    }

    /**
     * Sets the left and right labels, then the title image for curPage. On the edition panel the
     * title image is left as it is, so callers must set curPage first.
     */
    private void updateTips(String groupTip, String serverTip) {
        TextView tvServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "TvServerGroup"));
        if(tvServerGroup != null) {
            tvServerGroup.setText(groupTip);
        }
        TextView tvServer = activity.findViewById(UIUtil.getViewId(getContext(), "TvServer"));
        if(tvServer != null) {
            tvServer.setText(serverTip);
        }

        ImageView ivTitle = activity.findViewById(UIUtil.getViewId(getContext(), "IvTitle"));
        if(ivTitle != null) {
            switch (curPage) {
                case SERVER_GROUP_LIST_PAGE:
                    ivTitle.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_206"));
                    break;
                case SERVER_LIST_PAGE:
                    ivTitle.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_207"));
                    break;
                case LOGIN_SERVER_LIST_PAGE:
                    ivTitle.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_208"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The labels show the app version name and the native library name, each behind a fixed
     * prefix.
     */
    private void updateVersions() {
        TextView tvAppVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
        if(tvAppVersion != null) {
            tvAppVersion.setText("App v" + AppInfo.getInstance().getVersionName());
        }
        TextView tvSoVersion = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if(tvSoVersion != null) {
            tvSoVersion.setText("Nav v" + SoInfo.getInstance().getName());
        }
    }

    /**
     * Start flow. The agreement box, if present, must be ticked. Then a server must be chosen,
     * meaning sServerID is not 0. A chosen ID that is not found in the current server list goes to
     * getAfterMergeServerID; otherwise startDownloadResource begins the resource download for it.
     */
    public void clickStartGameBtn() {
        CheckBox checkBox = activity.findViewById(R.id.CbUserProtocol);
        if(checkBox != null  && !checkBox.isChecked()) {
            activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
        } else {
            if (GlobalStatus.sServerID == 0) {
                activity.showToast("请先选择一个游戏版本");
            } else {
                if (OEMServerList.getInstance().getServerById(GlobalStatus.sServerID) == null)
                    getAfterMergeServerID();
                else
                    startDownloadResource();
            }
        }
    }

    /**
     * Lays out every area, wires the buttons and the agreement, then hooks the pager so that
     * swiping updates curViewPage and the dots. It must run before updateUI, which uses viewPager.
     */
    @Override
    public void initView() {
        initTopView();
        initCenterView();
        initRightView();
        initEditionContentView();
        initBottomView();
        initServiceInfoView();
        initButtonEvents();
        initProtocols();

        // init viewpager
        viewPager = activity.findViewById(R.id.VpServerGroupList);
        // A swipe changes only curViewPage and the dots. Cell highlights on other pages are left
        // for updateGvAdapterStatus to clear at the next tap.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                curViewPage = position;
                updateIndicators();
                Tools.log("current page = " + position);
            }
        });
    }

    /**
     * Inflates the layout and registers a touch listener for a hidden tap gesture on the hosting
     * activity, which is cast to MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.st_fragment_single_server_list5, container, false);
        Tools.log("create groupstyle 6");

        if(getActivity() != null) {
            ((MainActivity)getActivity()).registerSTTouchListener(new STTouchListener() {
                @Override
                public void onTouchEvent(MotionEvent event) {
                    long curTime = System.currentTimeMillis();
                    // Taps within 1500 ms of the previous one add to the count. A tap after a
                    // longer gap restarts the count at 1, timed from that tap.
                    if(curTime - touchTime < 1500 || touchTime == 0) {
                        touchCount++;
                        touchTime = curTime;
                    } else {
                        touchCount = 1;
                        touchTime = curTime;
                    }

                    // On the fifth counted tap the counter resets. Only the server grid reacts, by
                    // flipping test-server visibility and rebuilding the list. Example: taps at 0,
                    // 1.0, 2.2, 3.0 and 4.4 seconds are each under 1.5 seconds apart, so the count
                    // reaches 5 and the list toggles.
                    if(touchCount >= 5) {
                        touchCount = 0;
                        touchTime = 0;

                        if(curPage == SERVER_GROUP_LIST_PAGE) {
                        } else if(curPage == SERVER_LIST_PAGE) {
                            // 切换是否显示测试服
                            boolean isShowTestServer = OEMServerList.getInstance().getShowTestServer();
                            OEMServerList.getInstance().setShowTestServer(!isShowTestServer);
                            refreshServerList();
                        } else if(curPage == LOGIN_SERVER_LIST_PAGE) {

                        } else if(curPage == SERVER_GROUP_CONTENT_PAGE) {

                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * Full setup and data loading run on every start, so returning to the fragment rebuilds the
     * listeners and resets the screen to the group grid.
     */
    @Override
    public void onStart() {
        super.onStart();

        initView();
        updateUI();
    }

    /**
     * Builds the recent-login grid from stored entries whose ServerID resolves to a server.
     * recentLoginIndexes records each shown entry's position in the stored list: with three
     * entries and the second unresolved, the grid shows entries 0 and 2 and the indexes are [0,
     * 2].
     */
    public void refreshRecentLoginServerList() {
        List<String> data = new ArrayList<>();

        ArrayList<Map<String, String>> recentServerList = RecentLoginServerList.getInstance().getArrayList();
        recentLoginIndexes.clear();
        if (recentServerList != null) {
            for (int i = 0; i < recentServerList.size(); i++) {
                int serverID = Integer.parseInt(recentServerList.get(i).get("ServerID"));
                Server tempServer = OEMServerList.getInstance().getServerById(serverID);
                // 找不到的服务器不显示在近期服务器里
                if (tempServer != null) {
                    recentLoginIndexes.add(i);
                    data.add(recentServerList.get(i).get("ServerName"));
                } else {
                    // 切换测试服显示后再查找一次
                    boolean isShowTestServer = OEMServerList.getInstance().getShowTestServer();
                    OEMServerList.getInstance().setShowTestServer(!isShowTestServer);
                    tempServer = OEMServerList.getInstance().getServerById(serverID);
                    if (tempServer != null) {
                        recentLoginIndexes.add(i);
                        data.add(recentServerList.get(i).get("ServerName"));
                    }
                    // 恢复下是否显示测试服
                    OEMServerList.getInstance().setShowTestServer(isShowTestServer);
                }
            }
        }

        // A rebuilt grid always starts on its first page.
        curViewPage = 0;
        initViewPager(data);
    }

    /**
     * Lists the names of all non-null groups, in order, and rebuilds the grid from the first page.
     */
    public void refreshServerGroupList() {
        List<String> names = new ArrayList<>();
        ArrayList<ServerGroup> list = OEMServerList.getInstance().getServerGroups();
        if (list != null){
            for (int i = 0, j = list.size(); i < j; i++){
                final ServerGroup tempServerGroup = list.get(i);
                if(tempServerGroup != null) {
                    names.add(tempServerGroup.getName());
                }
            }
        }
        curViewPage = 0;
        initViewPager(names);
    }

    /**
     * Lists the servers of the group at selectServerGroupIndex. It is also called after the hidden
     * gesture flips test-server visibility, so the list follows the current flag.
     */
    public void refreshServerList() {
        Tools.log("refreshServerList = " + selectServerGroupIndex);
        List<String> names = new ArrayList<>();
        List<Server> list = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
        if (list != null){
            for (int i = 0, j = list.size(); i < j; i++){
                final Server tempServer = list.get(i);
                if(tempServer != null) {
                    names.add(tempServer.getName());
                }
            }
        }
        curViewPage = 0;
        initViewPager(names);
    }

    /**
     * Stores the stored entry at index as the global choice. The ID and resource type are cleared
     * first, so an out-of-range index leaves no server chosen and returns without refreshing
     * anything. After a valid pick, resource paths and the download target are refreshed. The
     * right label then shows the server name, or the prompt if the name is empty.
     */
    public void selectRecentLoginServer(int index) {
        ArrayList<Map<String, String>> recentServerList = RecentLoginServerList.getInstance().getArrayList();
        if (recentServerList != null) {
            GlobalStatus.sServerID = 0;
            GlobalStatus.sResourceType = "";
            if (index < recentServerList.size()) {
                try {
                    GlobalStatus.sServerID = Integer.parseInt(recentServerList.get(index).get("ServerID"));
                    GlobalStatus.sServerName = recentServerList.get(index).get("ServerName");
                } catch (Exception e) {
                    Tools.printExceptionInfo(e);
                    GlobalStatus.sServerID = 1;
                    GlobalStatus.sServerName = "";
                }
                GlobalStatus.sResourceType = recentServerList.get(index).get("Res");

                DataManager.getInstance().initResourcePath();
                DownloadManager.getInstance().changeServerID();

                if (loginListAdapter != null) {
                    loginListAdapter.setSelectItem(index);
                    loginListAdapter.notifyDataSetChanged();
                }

                if(GlobalStatus.sServerName.isEmpty()) {
                    updateTips("", TOP_TIP_RIGHT_SELECT_SERVER);
                } else {
                    updateTips("", GlobalStatus.sServerName);
                }
            }
        }
    }

    /**
     * Clears the global choice, then takes the server at index in the selected group's list. An
     * out-of-range index still refreshes the resource paths with ID 0, while a null entry returns
     * before that. The labels show the group and server names only when both are known.
     */
    public void selectServer(int index) {
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";
        List<Server> serverList = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
        if (serverList != null && serverList.size() > index) {
            Server server = serverList.get(index);
            if (server == null) {
                return;
            }
            GlobalStatus.sServerID = server.getAreaId();
            GlobalStatus.sServerName = server.getName();
            GlobalStatus.sResourceType = server.getResType();
        }
        DataManager.getInstance().initResourcePath();
        DownloadManager.getInstance().changeServerID();

        if (serverListAdapter != null) {
            serverListAdapter.setSelectItem(index);
            serverListAdapter.notifyDataSetChanged();
        }
        if(selectedServerGroup != null && !GlobalStatus.sServerName.isEmpty()) {
            updateTips(selectedServerGroup.getName(), GlobalStatus.sServerName);
        }
    }

    /**
     * Negative indexes are ignored. Otherwise it clears the server and game IDs, records the index
     * and looks up the group. If the group is found, its app ID is stored globally. It then
     * switches to the server grid and loads its servers. If no group exists at the index,
     * selectedServerGroup stays null and the labels keep their earlier text.
     */
    public void selectServerGroup(int index) {
        if (index >= 0) {
            GlobalStatus.sServerID = 0;
            GlobalStatus.sGameID = "";
            selectServerGroupIndex = index;
            selectedServerGroup = null;
            ArrayList<ServerGroup> list = OEMServerList.getInstance().getServerGroups();
            if (list != null && list.size() > selectServerGroupIndex) {
                ServerGroup group = list.get(selectServerGroupIndex);
                if (group != null) {
                    selectedServerGroup = group;
                    GlobalStatus.sGroupAppID = group.getAppID();
                }
            }

            // showPage runs before refreshServerList, so the title and tab styling already match
            // the server grid when its pages are built.
            showPage(SERVER_LIST_PAGE);
            setStartGameVisible(true);
            if(selectedServerGroup != null) {
                updateTips(selectedServerGroup.getName(), "请选择要进入的区");
            }

            refreshServerList();
        }
    }

    /**
     * Resets the screen to the group grid and fills in the version and contact text. It applies
     * the configured column count before loading the groups so that paging uses it. It shows the
     * agreement dialog when agreement text exists and has not yet been accepted. Finally it hides
     * start game and sets the group prompt.
     */
    @Override
    public void updateUI() {
        showPage(SERVER_GROUP_LIST_PAGE); // 只是初始化, 不需要点击button.
        updateVersions();
        updateServiceInfo();
        updateGridViewColumn();
        refreshServerGroupList();

        // getContext is cast to Activity to read the stored acceptance flag. The dialog is skipped
        // entirely when no agreement text is configured.
        if(!Config.getInstance().getUserProtocol().isEmpty() &&
                !SharedPreference.getInstance().getAccptUserProtocol((Activity)getContext())) {
            UserProtocolDialog dialog = new UserProtocolDialog(getContext());
            dialog.setDialogWindowAttr();
            dialog.show();
        }

        setStartGameVisible(false);
        updateTips("", TOP_TIP_RIGHT_SELECT_EDITION);
    }

}
