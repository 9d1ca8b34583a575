/*
 * Drives a launcher screen where the player picks a server group, then a server or a recently used
 * one, and starts the game, keeping the choice in GlobalStatus. Four page states share one paged
 * grid. showPage records the previous page, toggles the grid, the content panel, the five edition
 * tabs and the start controls, and restyles the side buttons. The refresh methods turn list data
 * into titles, and initViewPager rebuilds one GridView page per pageSize titles, whose taps map
 * back to list indices for selectServerGroup, selectServer or selectRecentLoginServer. onStart
 * runs initView, which scales the layout from a 1280 by 720 reference and wires listeners, then
 * updateUI, which sets the column count before the first list is built. clickStartGameBtn checks
 * the agreement box and the chosen server before handing off to startDownloadResource.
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
import com.zalvidor.shentu.ui.adapter.CommonGridViewAdapter;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.ui.widget.STPager;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STServerListStyle5Fragment extends STBaseFragment {

    /**
     * Page states stored in curPage and lastPage; showPage, changeServerGroupAndLoginBtnStatus,
     * updateTips and the grid click handler all switch on them. SERVER_GROUP_CONTENT_PAGE shows
     * the edition or contact panel instead of the grid, and grid taps are ignored while it is
     * current.
     */
    private final int SERVER_GROUP_LIST_PAGE = 0;
    private final int SERVER_LIST_PAGE = 1;
    private final int LOGIN_SERVER_LIST_PAGE = 2;
    private final int SERVER_GROUP_CONTENT_PAGE = 3;

    /**
     * Panel title images indexed by edition tab number minus one, so entry 0 belongs to Btn1 and
     * entry 4 to Btn5; the two arrays below use the same indexing for the pressed and normal tab
     * backgrounds.
     */
    private final String EDITION_IMAGES[] = {
            "st_image_144",
            "st_image_145",
            "st_image_146",
            "st_image_147",
            "st_image_148",
    };

    private final String EDITION_BTN_SELECT_IMAGES[] = {
            "st_image_132",
            "st_image_134",
            "st_image_136",
            "st_image_138",
            "st_image_140",
    };

    private final String EDITION_BTN_IMAGES[] = {
            "st_image_131",
            "st_image_133",
            "st_image_135",
            "st_image_137",
            "st_image_139",
    };

    /**
     * Right-hand prompts passed to updateTips: the first while the group list is shown, the second
     * on the server and recent-login lists until a server is picked.
     */
    private final String TOP_TIP_RIGHT_SELECT_EDITION = "请先选择要玩的版本";
    private final String TOP_TIP_RIGHT_SELECT_SERVER = "请先选择要进入的区服";

    /**
     * Index into OEMServerList's server groups of the last group tapped; refreshServerList and
     * selectServer both read the server list through it, so it must be set before either runs.
     */
    private int selectServerGroupIndex = 0;
    //版本说明显示内容
    private String serverGroupContent = "";

    /**
     * curPage is the page now shown and lastPage the one before it, both changed only by showPage.
     * They start at different non-page values, so the first showPage call copies -1 into lastPage;
     * BtnCloseEdition uses lastPage to return from the content panel.
     */
    private int curPage = -1;
    private int lastPage = -2;
    /**
     * Grid columns, 3 by default or the value read in updateGridViewColumn; it picks the grid
     * geometry in initGvView and the cell images in initViewPager.
     */
    private int gvColumns = 3;
    /**
     * Number of pager pages built by initViewPager, which also sizes the indicator row.
     */
    private int totalPage = 0;
    /**
     * Titles per pager page: 12 fills 4 rows of 3 columns, and updateGridViewColumn lowers it to 8
     * so that 2 columns also give 4 rows.
     */
    private int pageSize = 12;
    /**
     * Pager page the user is on, set by the page-change listener and reset to 0 by each refresh;
     * the click handler multiplies it by pageSize to recover the list index.
     */
    private int curViewPage = 0;

    private CommonGridViewAdapter loginListAdapter;
    // The recent-login list index shown in each cell of the recent-login pages
    private ArrayList<Integer> recentLoginIndexes = new ArrayList<Integer>();
    private CommonGridViewAdapter serverGroupListAdapter;
    private CommonGridViewAdapter serverListAdapter;

    /**
     * Found in initView; initViewPager rebuilds its contents on each list refresh.
     */
    private ViewPager viewPager;
    private List<String> pageData = new ArrayList<>();
    /**
     * One inflated page view per pager page, in order; pagerAdapter is constructed over this same
     * list, so initViewPager clears and refills it rather than replacing it.
     */
    private List<View> viewViewList = new ArrayList<>();
    /**
     * Grid adapter of each pager page at the same position as its view, used by
     * updateGvAdapterStatus to clear selections on the other pages.
     */
    private List<CommonGridViewAdapter> gvAdapterList = new ArrayList<>();
    private STPager pagerAdapter = new STPager(viewViewList);
    /**
     * Page indicator dots, one per page; updateIndicators gives the one at curViewPage the
     * selected image.
     */
    private List<ImageView> ivIndicators = new ArrayList<>();

    /**
     * Group chosen in selectServerGroup, or null when the tapped index had no group; supplies the
     * notice and edition texts for the tabs and the group name for the tips.
     */
    private ServerGroup selectedServerGroup;
    /**
     * Backgrounds of the two animated images, fetched again and started each time
     * setStartGameVisible(true) runs.
     */
    private AnimationDrawable startGameAnim;
    private AnimationDrawable dragonEyeAnim;


    /**
     * Marks edition tab index (1 to 5) as pressed with its selected image, gives every other tab
     * its normal image, sets the matching panel title and renders serverGroupContent as HTML into
     * TvContent. Example: index 3 gives Btn3 st_image_136 and the title st_image_146. The index
     * must be 1 to 5 or the array reads throw; the click handlers only pass 1 to 5.
     */
    private void changeEditionBtnStatus(int index) {
        for (int i = 1; i <= 5; ++i) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));

            if (btn != null) {
                if (index == i) {
                    btn.setPressed(true);
                    btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_BTN_SELECT_IMAGES[index-1]));
                } else {
                    btn.setPressed(false);
                    btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_BTN_IMAGES[i-1]));
                }
            }
        }

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvEditionTitle"));
        if (iv != null) {
            iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_IMAGES[index-1]));
        }

        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvContent"));
        if (tv != null) {
            // A null content clears the text instead of reaching Html.fromHtml.
            if (serverGroupContent == null) {
                tv.setText("");
            } else {
                tv.setText(Html.fromHtml(serverGroupContent));
            }
        }
    }

    /**
     * Restyles the group, server, recent-login and back buttons for curPage, so it must run after
     * curPage is set, which is why showPage calls it last. On the group and server list pages
     * exactly one of BtnServerGroup and BtnServer is visible and drawn pressed, so the visible one
     * acts as the page's tab. The content page only disables the three list buttons, so they keep
     * their look but do not fire clicks.
     */
    private void changeServerGroupAndLoginBtnStatus() {
        Button btnServerGroup = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServerGroup"));
        Button btnServer = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServer"));
        Button btnLogin = activity.findViewById(UIUtil.getViewId(getContext(), "BtnLoginList"));
        Button btnBack = activity.findViewById(UIUtil.getViewId(getContext(), "BtnBack"));

        switch (curPage) {
            case SERVER_GROUP_LIST_PAGE:
                if (btnServerGroup != null) {
                    btnServerGroup.setEnabled(true);
                    btnServerGroup.setVisibility(View.VISIBLE);
                    btnServerGroup.setPressed(true);
                    btnServerGroup.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_122"));
                }

                if (btnServer != null) {
                    btnServer.setEnabled(true);
                    btnServer.setVisibility(View.INVISIBLE);
                    btnServer.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_125"));
                }

                if (btnLogin != null) {
                    btnLogin.setEnabled(true);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnLogin.setPressed(false);
                    btnLogin.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_123"));
                }

                btnBack.setVisibility(View.INVISIBLE);
                break;
            case SERVER_LIST_PAGE:
                if (btnServerGroup != null) {
                    btnServerGroup.setEnabled(true);
                    btnServerGroup.setVisibility(View.INVISIBLE);
                    btnServerGroup.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_121"));
                }

                if (btnServer != null) {
                    btnServer.setEnabled(true);
                    btnServer.setVisibility(View.VISIBLE);
                    btnServer.setPressed(true);
                    btnServer.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_126"));
                }

                if (btnLogin != null) {
                    btnLogin.setEnabled(true);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnLogin.setPressed(false);
                    btnLogin.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_123"));
                }

                btnBack.setVisibility(View.VISIBLE);
                break;
            // The recent-login page restyles only whichever of the group or server button is
            // already visible, so the tab row keeps the tab that was showing before and just
            // un-presses it.
            case LOGIN_SERVER_LIST_PAGE:
                if(btnServerGroup != null && btnServerGroup.getVisibility() == View.VISIBLE){
                    btnServerGroup.setEnabled(true);
                    btnServerGroup.setVisibility(View.VISIBLE);
                    btnServerGroup.setPressed(false);
                    btnServerGroup.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_121"));
                }
                if(btnServer != null && btnServer.getVisibility() == View.VISIBLE){
                    btnServer.setEnabled(true);
                    btnServer.setVisibility(View.VISIBLE);
                    btnServer.setPressed(false);
                    btnServer.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_125"));
                }
                if (btnLogin != null) {
                    btnLogin.setEnabled(true);
                    btnLogin.setVisibility(View.VISIBLE);
                    btnLogin.setPressed(true);
                    btnLogin.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_124"));
                }
                break;
            case SERVER_GROUP_CONTENT_PAGE:
                if (btnServerGroup != null) {
                    btnServerGroup.setEnabled(false);
                }

                if (btnServer != null) {
                    btnServer.setEnabled(false);
                }

                if (btnLogin != null) {
                    btnLogin.setEnabled(false);
                }

                btnBack.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Fits the bottom strip to a 1280 by 105 reference size and places the version block with
     * height-scaled margins; text sizes are set only on the views that exist.
     */
    private void initBottomView(){
        UIUtil.setVisibleSize((RelativeLayout) activity.findViewById(UIUtil.getViewId(getContext(), "RLMainBottom")),
                1280, 105);

        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLVersion"));
        RelativeLayout.LayoutParams params  = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.leftMargin = (scaleSize(6));
        params.bottomMargin = (scaleSize(26));
        tmpRl.setLayoutParams(params);

        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
        if (tv != null) {
            UIUtil.setTextSize(tv, 20);
        }

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if (tv != null) {
            UIUtil.setTextSize(tv, 20);
        }
    }

    /**
     * Wires every button click; initView calls it on each onStart, replacing the earlier
     * listeners. Each handler calls showPage before updateTips, because updateTips picks the title
     * image from curPage.
     */
    private void initButtonEvents() {
        Button tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        if (tmpBtn != null) {
            tmpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStartGameBtn();
                }
            });
        }

        tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServerGroup"));
        if (tmpBtn != null) {
            tmpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(SERVER_GROUP_LIST_PAGE);
                    setStartGameVisible(false);
                    updateTips("", TOP_TIP_RIGHT_SELECT_EDITION);
                    refreshServerGroupList();
                }
            });
        }

        tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnLoginList"));
        if (tmpBtn != null) {
            tmpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering the recent-login list from another page drops the server chosen
                    // elsewhere, so a start press before a recent server is tapped stops at the
                    // sServerID check in clickStartGameBtn; tapping the tab again while on the
                    // page keeps the current choice.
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

        tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServer"));
        if (tmpBtn != null) {
            tmpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local hides the field of the same name and holds the page before the
                    // switch; the server list is rebuilt only when arriving from another page, so
                    // tapping the tab again keeps the grid and its selected cell.
                    int lastPage = curPage;
                    showPage(SERVER_LIST_PAGE);
                    updateTips("", TOP_TIP_RIGHT_SELECT_SERVER);
                    setStartGameVisible(true);
                    if (lastPage != SERVER_LIST_PAGE) {
                        refreshServerList();
                    }
                }
            });
        }

        // The five edition tabs: tab 1 shows the selected group's notice and tabs 2 to 5 show
        // edition texts 0 to 3 of that group; without a selected group the panel text is empty.
        // Example: tapping Btn4 loads getEditionContent(2).
        for (int i = 1; i <= 5; ++i) {
            tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));

            if (tmpBtn != null) {
                final int index = i;
                tmpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selectedServerGroup != null){
                            if(index == 1){
                                serverGroupContent = selectedServerGroup.getNotice();
                            }else{
                                serverGroupContent = selectedServerGroup.getEditionContent(index - 2);
                            }
                        }else{
                            serverGroupContent = "";
                        }

                        changeEditionBtnStatus(index);
                        // showPage is skipped when the panel is already open, because it would
                        // copy the content page into lastPage and BtnCloseEdition could no longer
                        // return to the list page that opened the panel.
                        if(curPage != SERVER_GROUP_CONTENT_PAGE){
                            showPage(SERVER_GROUP_CONTENT_PAGE);
                        }
                        setBottomVisible(false);
                        // Switches the panel from the contact view back to the edition text, in
                        // case the contact button opened it.
                        updateServicesCenter(false);
                        setStartGameVisible(false);
                    }
                });
            }
        }

        // Back returns from the server list to the group list and rebuilds it, since the grid
        // currently holds servers.
        tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnBack"));
        if (tmpBtn != null) {
            tmpBtn.setOnClickListener(new View.OnClickListener() {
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

        tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnCloseEdition"));
        if (tmpBtn != null) {
            tmpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the page that opened the panel, restores the bottom strip,
                    // un-presses every edition tab and leaves the panel in edition-text mode for
                    // the next time it opens.
                    showPage(lastPage);
                    setBottomVisible(true);
                    resetEditionBtns();
                    updateServicesCenter(false);
                }
            });
        }

        tmpBtn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
        if(tmpBtn != null){
            tmpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the contact view in the panel and un-presses the edition tabs, since
                    // no edition text is shown now.
                    updateServicesCenter(true);

                    if(curPage != SERVER_GROUP_CONTENT_PAGE){
                        showPage(SERVER_GROUP_CONTENT_PAGE);
                    }

                    // lastPage now holds the page left behind, or the earlier one if the panel was
                    // already open. The edition tabs stay visible only when that page was the
                    // server list or the panel itself; from the group or recent-login list the
                    // contact view opens without tabs, overriding the visible tabs that showPage
                    // set for the content page.
                    if(lastPage == SERVER_LIST_PAGE || lastPage == SERVER_GROUP_CONTENT_PAGE){
                        updateEditionBtnsVisible(true);
                    }else{
                        updateEditionBtnsVisible(false);
                    }

                    setBottomVisible(false);
                }
            });
        }
    }

    /**
     * Sizes the two center containers and the title image from reference sizes, then lays out the
     * grid area through initGvView for the default column count.
     */
    private void initCenterView(){
        UIUtil.setVisibleSize((RelativeLayout) activity.findViewById(UIUtil.getViewId(getContext(), "RLMainCenter")),
                1188, 530);
        UIUtil.setVisibleSize((RelativeLayout) activity.findViewById(UIUtil.getViewId(getContext(), "RLMainCenter1")),
                1188, 509);

        TextView tmpTv = activity.findViewById(UIUtil.getViewId(getContext(), "TvServerGroup"));
        UIUtil.setTextSize(tmpTv, 22);

        tmpTv = activity.findViewById(UIUtil.getViewId(getContext(), "TvServer"));
        UIUtil.setTextSize(tmpTv, 22);

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvTitle"));
        UIUtil.setVisibleSize(iv, 135, 31);

        initGvView();
    }

    /**
     * Positions the edition panel's top, center and bottom blocks with margins scaled by screen
     * height, and sizes the title image and close button.
     */
    private void initEditionContentView(){
        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionTop"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.leftMargin = scaleSize(332);
        params.topMargin = scaleSize(128);
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionBottom"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.topMargin = scaleSize(615);
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionCenter"));
        UIUtil.setVisibleHeight(tmpRl, 380);
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.topMargin = (scaleSize(208));
        params.leftMargin = (scaleSize(110));
        params.rightMargin = (scaleSize(110));
        tmpRl.setLayoutParams(params);

        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvContent"));
        UIUtil.setTextSize(tv, 22);

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvEditionTitle"));
        UIUtil.setVisibleSize(iv, 170, 42);

        Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnCloseEdition"));
        UIUtil.setVisibleSize(btn, 233, 86);
    }

    /**
     * Places the grid header, grid area and indicator row for gvColumns: 3 columns use a 908-wide
     * area with left margins 88, 66 and 66, and 2 columns use a 784-wide area with margins 151,
     * 131 and 131, all in reference units. updateGridViewColumn calls it again once the column
     * count is known.
     */
    private void initGvView(){
        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLCenterTop"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        if (gvColumns == 3) {
            params.leftMargin = (scaleSize(88));
        } else {
            params.leftMargin = (scaleSize(151));
        }
        params.topMargin = (scaleSize(24));
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLCenterBottom"));
        float w = 908;
        if (gvColumns == 2) {
            w = 784;
        }
        UIUtil.setVisibleSize(tmpRl, w, 410);
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        if (gvColumns == 3) {
            params.leftMargin = (scaleSize(66));
        } else {
            params.leftMargin = (scaleSize(131));
        }
        params.topMargin = (scaleSize(17));
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLIndicators"));
        UIUtil.setVisibleWidth(tmpRl, w);
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        if (gvColumns == 3) {
            params.leftMargin = (scaleSize(66));
        } else {
            params.leftMargin = (scaleSize(131));
        }
        tmpRl.setLayoutParams(params);
    }

    /**
     * Rebuilds the indicator row with one unselected dot per page, so it must run after totalPage
     * is set; updateIndicators then marks the current one. With zero pages the row is left empty.
     */
    private void initIndicators() {
        ivIndicators.clear();

        LinearLayout llIndicators = activity.findViewById(UIUtil.getViewId(getContext(), "RLInnerIndicators"));
        llIndicators.removeAllViews();

        for (int i = 0; i < totalPage; ++i) {
            ImageView view = new ImageView(getContext());
            view.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_162"));
            llIndicators.addView(view);
            ivIndicators.add(view);
        }
    }

    /**
     * Shows the user-protocol text in two colours, with a tap that opens the protocol dialog, and
     * ticks the agreement box by default. When the configured protocol is empty, both the box and
     * the text are hidden but the box stays ticked, so clickStartGameBtn still lets the player
     * through.
     */
    private void initProtocols(){
        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(),"TvUserProtocol"));
        if(tv != null){
            UIUtil.setTextSize(tv, 24);
            tv.setText(Html.fromHtml("<font color='#F5E3B5'>我已详细阅读并同意</font><font color='#1BDC2B'>游戏用户服务协议</font>"));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProtocolDialog dlg = new UserProtocolDialog(getContext());
                    dlg.setDialogWindowAttr();
                    dlg.show();
                }
            });
        }

        CheckBox cbProtocol = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
        if(cbProtocol != null){
            UIUtil.setVisibleSize(cbProtocol, 28, 29);
            cbProtocol.setChecked(true);
        }


        if (Config.getInstance().getUserProtocol().isEmpty()) {
            if(tv != null && cbProtocol != null){
                cbProtocol.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.INVISIBLE);
            }
        }

        setCopyRight();
    }

    /**
     * Sizes the right column to a 360 by 720 reference and places its blocks; only the dragon-eye
     * block's right margin scales by screen width, while the rest scale by height.
     */
    private void initRightView(){
        UIUtil.setVisibleSize((RelativeLayout) activity.findViewById(UIUtil.getViewId(getContext(), "RLMainRight")),
                360, 720);

        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLRightTop"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.rightMargin = (scaleSize(30));
        params.topMargin = (scaleSize(118));
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLDragonEye"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.bottomMargin = (scaleSize(252));
        params.rightMargin = (scaleWidthSize(152));
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLRightCenter"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.rightMargin = (scaleSize(30));
        params.topMargin = (scaleSize(10));
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLRightBottom"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.bottomMargin = (scaleSize(60));
        params.rightMargin = (scaleSize(40));
        tmpRl.setLayoutParams(params);

        Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServerGroup"));
        UIUtil.setVisibleSize(btn, 271, 86);

        btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnServer"));
        UIUtil.setVisibleSize(btn, 271, 86);

        btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnLoginList"));
        UIUtil.setVisibleSize(btn, 271, 86);

        btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        UIUtil.setVisibleSize(btn, 206, 190);

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvDragonEyeAnim"));
        UIUtil.setVisibleSize(iv, 110, 149);

        iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvAnimStartGame"));
        UIUtil.setVisibleSize(iv, 206, 190);
    }

    /**
     * Lays out the three contact rows and the phone line with height-scaled margins and text
     * sizes; updateServiceInfo fills in the row values.
     */
    private void initServiceInfoView(){
        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLContact"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.topMargin = (scaleSize(276));
        params.bottomMargin = (scaleSize(148));
        tmpRl.setLayoutParams(params);

        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "QQContent"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.leftMargin = scaleSize(230);
        params.topMargin = scaleSize(10);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "QQDesc"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.leftMargin = scaleSize(70);
        params.topMargin = scaleSize(10);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLContactUs2"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.topMargin = (scaleSize(6));
        tmpRl.setLayoutParams(params);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "WXContent"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.leftMargin = scaleSize(230);
        params.topMargin = scaleSize(10);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "WXDesc"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.leftMargin = scaleSize(30);
        params.topMargin = scaleSize(10);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "WebContent"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.leftMargin = scaleSize(230);
        params.topMargin = scaleSize(10);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "WebDesc"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.leftMargin = scaleSize(70);
        params.topMargin = scaleSize(10);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLContactUs3"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.topMargin = (scaleSize(6));
        tmpRl.setLayoutParams(params);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvContactPhone"));
        UIUtil.setTextSize(tv, 24);

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvContactDesc"));
        params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        params.topMargin = scaleSize(20);
        tv.setLayoutParams(params);
        UIUtil.setTextSize(tv, 22);
    }

    /**
     * Sizes the top strip and its buttons; the five edition tabs and the contact button share a
     * 103 by 95 reference size.
     */
    private void initTopView(){
        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainTop"));
        UIUtil.setVisibleSize(tmpRl, 1280, 105);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.rightMargin = (scaleSize(180));
        tmpRl.setLayoutParams(params);

        tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainTopRl"));
        params = (RelativeLayout.LayoutParams) tmpRl.getLayoutParams();
        params.leftMargin = (scaleSize(29));
        params.topMargin = (scaleSize(16));
        tmpRl.setLayoutParams(params);

        for (int i = 1; i <= 5; ++i) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            UIUtil.setVisibleSize(btn, 103, 95);
        }

        Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
        UIUtil.setVisibleSize(btn, 103, 95);

        btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnBack"));
        UIUtil.setVisibleSize(btn, 124, 86);
    }

    /**
     * Turns a list of titles into pager pages, each inflated from st_pager with its own grid
     * adapter holding up to pageSize titles and a click listener that maps taps back to list
     * indices. Example: 25 titles with pageSize 12 give ceil(25 / 12.0) = 3 pages holding 12, 12
     * and 1 titles; an empty list gives 0 pages and an empty pager.
     */
    private void  initViewPager(List<String> data) {
        // Detaches the adapter before clearing the lists it was built over; it is set again once
        // all pages exist.
        viewPager.removeAllViews();

        viewViewList.clear();
        viewPager.setAdapter(null);
        gvAdapterList.clear();

        if (data.size() > 0) {
            //计算页数
            totalPage = (int) Math.ceil(data.size() * 1.0 / pageSize);
        } else {
            totalPage = 0;
        }

        for (int i = 0; i < totalPage; ++i) {
            View view = LayoutInflater.from(getContext()).inflate(UIUtil.getLayoutId(getContext(), "st_pager"), null);
            GridView gvServerGroup = view.findViewById(UIUtil.getViewId(getContext(), "GvServerGroup"));
            // 3-column cells use one pair of normal and selected images, and 2-column cells use
            // another.
            int normalImageId = UIUtil.getDrawableId(getContext(), "st_image_117");
            int selectImageId = UIUtil.getDrawableId(getContext(), "st_image_118");
            if(gvColumns == 2){
                normalImageId = UIUtil.getDrawableId(getContext(), "st_image_119");
                selectImageId = UIUtil.getDrawableId(getContext(), "st_image_120");
            }
            final CommonGridViewAdapter gvAdapter = new CommonGridViewAdapter(getContext(), normalImageId, selectImageId, "#FFB432", "#FEE984", 24, 103);
            gvServerGroup.setAdapter(gvAdapter);
            gvAdapter.clear();

            gvServerGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored while the content panel is open.
                    if (curPage != SERVER_GROUP_CONTENT_PAGE) {
                        gvAdapter.notifyDataSetChanged();
                        gvAdapter.setSelectItem(position);

                        // Converts the tapped cell back to a position in the full list. Example:
                        // with pageSize 12, position 3 on the second page (curViewPage 1) gives 1
                        // * 12 + 3 = 15. On the recent-login page that position is in the filtered
                        // list, so recentLoginIndexes maps it to the entry's index in the stored
                        // recent list.
                        int index = curViewPage * pageSize + position;
                        if (curPage == SERVER_GROUP_LIST_PAGE) {
                            selectServerGroup(index);
                        } else if (curPage == SERVER_LIST_PAGE) {
                            selectServer(index);
                        } else if (curPage == LOGIN_SERVER_LIST_PAGE) {
                            selectRecentLoginServer(recentLoginIndexes.get(index));
                        }

                        // Clears the selection on every other page, so only the tapped cell stays
                        // highlighted across the pager. For a group tap, selectServerGroup and
                        // refreshServerList have already rebuilt the pager with servers by this
                        // point.
                        updateGvAdapterStatus();
                    }
                }
            });
            gvServerGroup.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gvServerGroup.setNumColumns(gvColumns);

            // Copies titles from pageSize * i up to (i + 1) * pageSize - 1, stopping at the end of
            // the list, so only the last page can be short.
            for (int j = pageSize * i; j < ((i+1) * pageSize); ++j) {
                if (j < data.size()) {
                    gvAdapter.addTitle(data.get(j));
                }
            }
            gvAdapterList.add(gvAdapter);
            gvAdapter.notifyDataSetChanged();
            viewViewList.add(view);
        }

        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        initIndicators();
        updateIndicators();
    }

    private void resetEditionBtns(){
        for (int i = 1; i <= 5; ++i) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if (btn != null) {
                btn.setPressed(false);
                btn.setBackgroundResource(UIUtil.getDrawableId(getContext(), EDITION_BTN_IMAGES[i-1]));
            }
        }

    }

    /**
     * Scales a length from the 720-pixel-high reference to the real screen height. Example: 26 on
     * a 1080-pixel-high screen gives 1080 * 26 / 720 = 39; the cast drops any fraction.
     */
    private int scaleSize(int size) {
        return (int)(ScreenUtil.sRealPixelHeight * size / 720.0f);
    }

    /**
     * Same scaling against the 1280-pixel-wide reference; 152 on a 1920-pixel-wide screen gives
     * 228.
     */
    private int scaleWidthSize(int size){
        return (int)(ScreenUtil.sRealPixelWidth * size / 1280.0f);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the bottom strip keeps its space in the layout while
     * hidden.
     */
    private void setBottomVisible(boolean visible){
        RelativeLayout tmpRl = activity.findViewById(UIUtil.getViewId(getContext(), "RLMainBottom"));
        if(tmpRl != null){
            if(visible){
                tmpRl.setVisibility(View.VISIBLE);
            }else{
                tmpRl.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows or hides the start button and both animations together. Each show sets the animation
     * drawable again and starts it as a loop if it is not already running; hiding only changes
     * visibility.
     */
    private void setStartGameVisible(boolean visible){
        Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        if(btn !=  null){
            if(visible){
                btn.setVisibility(View.VISIBLE);
            }else{
                btn.setVisibility(View.INVISIBLE);
            }
        }

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvAnimStartGame"));
        if(iv != null){
            if(visible){
                iv.setVisibility(View.VISIBLE);
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_animation_start_game"));
                startGameAnim = (AnimationDrawable)iv.getBackground();
                if (startGameAnim != null) {
                    if (!startGameAnim.isRunning()) {
                        startGameAnim.setOneShot(false);
                        startGameAnim.start();
                    }
                }
            }else{
                iv.setVisibility(View.INVISIBLE);
            }
        }

        iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvDragonEyeAnim"));
        if(iv != null){
            if(visible){
                iv.setVisibility(View.VISIBLE);
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_animation_dragon_eye"));
                dragonEyeAnim = (AnimationDrawable)iv.getBackground();
                if (dragonEyeAnim != null) {
                    if (!dragonEyeAnim.isRunning()) {
                        dragonEyeAnim.setOneShot(false);
                        dragonEyeAnim.start();
                    }
                }
            }else{
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switches page state: the previous curPage goes into lastPage, then the grid or edition
     * panel, the edition tabs and the start controls are shown for the new page, and the side
     * buttons are restyled last because that step reads curPage. Calling it for the page already
     * shown makes lastPage equal that page.
     */
    private void showPage(int page) {
        if(curPage != lastPage){
            lastPage = curPage;
        }

        curPage = page;
        RelativeLayout centerBottom = activity.findViewById(UIUtil.getViewId(getContext(), "RLCenterBottom"));
        RelativeLayout rlEditionInfo = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionInfo"));

        if (page == SERVER_GROUP_LIST_PAGE) {
            centerBottom.setVisibility(View.VISIBLE);
            rlEditionInfo.setVisibility(View.INVISIBLE);
            updateEditionBtnsVisible(false);
            setStartGameVisible(false);
        } else if (page == SERVER_LIST_PAGE) {
            centerBottom.setVisibility(View.VISIBLE);
            rlEditionInfo.setVisibility(View.INVISIBLE);
            updateEditionBtnsVisible(true);
            setStartGameVisible(true);
        } else if (page == LOGIN_SERVER_LIST_PAGE) {
            centerBottom.setVisibility(View.VISIBLE);
            rlEditionInfo.setVisibility(View.INVISIBLE);
            updateEditionBtnsVisible(false);
            setStartGameVisible(true);
        } else if (page == SERVER_GROUP_CONTENT_PAGE) {
            centerBottom.setVisibility(View.INVISIBLE);
            rlEditionInfo.setVisibility(View.VISIBLE);
            updateEditionBtnsVisible(true);
            setStartGameVisible(false);
        }

        changeServerGroupAndLoginBtnStatus();
    }

    /**
     * Shows or hides all five edition tabs without changing their pressed state or images.
     */
    private void updateEditionBtnsVisible(boolean visible){
        for(int i = 1; i <= 5; ++i){
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if(btn != null){
                if(visible){
                    btn.setVisibility(View.VISIBLE);
                }else{
                    btn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reads the grid column count for group style "5" from OEMServerList; a missing value or a
     * parse failure keeps the current count. Only the value 2 changes the layout: pageSize drops
     * to 8 and initGvView reapplies the 2-column geometry. It must run before the first list
     * refresh so that pages are cut at the new size.
     */
    private void updateGridViewColumn() {
        try{
            String column = OEMServerList.getInstance().getGroupStyleData("5", "server_list_column");
            if(column != null){
                gvColumns = Integer.parseInt(column);
            }
        }catch (Exception ex){
            Tools.printExceptionInfo(ex);
        }

        if(gvColumns == 2){
            pageSize = 8;

            initGvView();
        }
    }

    /**
     * Clears the selected cell on every pager page other than curViewPage and redraws it; the
     * current page keeps the selection set by the click handler.
     */
    private void updateGvAdapterStatus() {
        for (int i = 0; i < gvAdapterList.size(); ++i) {
            if (curViewPage != i) {
                gvAdapterList.get(i).setSelectItem(-1);
                gvAdapterList.get(i).notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the dot at curViewPage the selected image and all others the normal one; runs after
     * each rebuild and on every page change.
     */
    private void updateIndicators() {
        for (int i = 0 ; i < ivIndicators.size(); ++i) {
            ImageView iv = ivIndicators.get(i);
            if (i == curViewPage) {
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_161"));
            } else {
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_162"));
            }
        }
    }

    /**
     * Fills the three contact values from OEMServerList's info map under the keys qq, wx and
     * mainurl.
     */
    private void updateServiceInfo(){
        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "QQContent"));
        if(tv !=  null){
            tv.setText(OEMServerList.getInstance().getMapInfo("qq"));
        }

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "WXContent"));
        if(tv !=  null){
            tv.setText(OEMServerList.getInstance().getMapInfo("wx"));
        }

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "WebContent"));
        if(tv !=  null){
            tv.setText(OEMServerList.getInstance().getMapInfo("mainurl"));
        }
    }

    /**
     * Switches the edition panel between the contact view (true) and the edition text (false).
     * Opening contact also sets its title and pressed button image and un-presses the edition
     * tabs; closing restores only the contact button image and leaves the title to the next
     * changeEditionBtnStatus call.
     */
    private void updateServicesCenter(boolean service){
        RelativeLayout editionCenter = activity.findViewById(UIUtil.getViewId(getContext(), "RLEditionCenter"));
        RelativeLayout contact = activity.findViewById(UIUtil.getViewId(getContext(), "RLContact"));
        if(service){
            contact.setVisibility(View.VISIBLE);
            editionCenter.setVisibility(View.INVISIBLE);
            ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvEditionTitle"));
            if(iv != null){
                iv.setBackgroundResource(UIUtil.getDrawableId(getContext(),"st_image_149"));
            }

            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
            if(btn != null){
                btn.setBackgroundResource(UIUtil.getDrawableId(getContext(),"st_image_153"));
            }

            resetEditionBtns();
        }else{
            contact.setVisibility(View.INVISIBLE);
            editionCenter.setVisibility(View.VISIBLE);

            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnContact"));
            if(btn != null){
                btn.setBackgroundResource(UIUtil.getDrawableId(getContext(),"st_image_152"));
            }
        }
    }

    /**
     * Sets the left and right tip texts and, for the three list pages, the matching title image;
     * on the content page the title is left unchanged. Because it reads curPage, callers run
     * showPage first.
     */
    private void updateTips(String groupTip, String serverTip) {
        TextView tmpTv = activity.findViewById(UIUtil.getViewId(getContext(), "TvServerGroup"));
        if (tmpTv != null) {
            tmpTv.setText(groupTip);
        }

        tmpTv = activity.findViewById(UIUtil.getViewId(getContext(), "TvServer"));
        if (tmpTv != null) {
            tmpTv.setText(serverTip);
        }

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvTitle"));
        if (iv != null) {
            switch (curPage){
                case SERVER_GROUP_LIST_PAGE: iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_141")); break;
                case SERVER_LIST_PAGE: iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_142")); break;
                case LOGIN_SERVER_LIST_PAGE: iv.setBackgroundResource(UIUtil.getDrawableId(getContext(), "st_image_143")); break;
            }
        }
    }

    /**
     * Shows the app version name and the SoInfo name, each with its prefix.
     */
    private void updateVersions() {
        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
        if(tv != null) {
            tv.setText("App v" + AppInfo.getInstance().getVersionName());
        }

        tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if(tv != null) {
            tv.setText("Nav v" + SoInfo.getInstance().getName());
        }
    }

    /**
     * Gates the start: the agreement box must be ticked when present, a server must be chosen
     * (sServerID 0 means none), and that ID must exist in OEMServerList. The first two failed
     * checks show a toast and return; an unknown ID goes to getAfterMergeServerID instead of
     * starting, and otherwise startDownloadResource runs.
     */
    public void clickStartGameBtn() {
        CheckBox cbProtocol = activity.findViewById(UIUtil.getViewId(getContext(), "CbUserProtocol"));
        if (cbProtocol != null) {
            if (!cbProtocol.isChecked()) {
                activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
                return;
            }
        }

        if (GlobalStatus.sServerID == 0) {
            activity.showToast("请先选择一个游戏版本");
            return;
        }

        if (OEMServerList.getInstance().getServerById(GlobalStatus.sServerID) == null) {
            getAfterMergeServerID();
            return;
        }

        startDownloadResource();
    }

    /**
     * Lays out every area and wires listeners before looking up the pager; it runs on each
     * onStart. The page-change listener keeps curViewPage and the indicator dots in step with
     * swipes.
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

        viewPager = activity.findViewById(UIUtil.getViewId(getContext(), "VpServerGroupList"));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                curViewPage = position;
                updateIndicators();
                Tools.log("current page = " + curViewPage);
            }
        });
    }

    /**
     * Inflates the layout and registers a touch listener with MainActivity that counts quick
     * touches: each touch within 1500 ms of the previous one, or the first after a reset, adds
     * one, and a longer gap restarts the count at 1. Example: touches at 0, 0.9, 1.7, 2.5 and 3.2
     * s reach 5, while a 2 s pause before the last touch would restart the count. At 5 the counter
     * resets, and on the server list page only, the test-server flag flips and the list is
     * rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(UIUtil.getLayoutId(getContext(), "st_fragment_single_server_list5"),
                container, false);

        if (getActivity() != null) {
            ((MainActivity)getActivity()).registerSTTouchListener(new STTouchListener() {
                @Override
                public void onTouchEvent(MotionEvent event) {
                    long now = System.currentTimeMillis();
                    if (now - touchTime < 1500 || touchTime == 0) {
                        ++touchCount;
                        touchTime = now;
                    } else {
                        touchCount = 1;
                        touchTime = now;
                    }
                    if (touchCount >= 5) {
                        touchCount = 0;
                        touchTime = 0;
                        if(curPage == SERVER_GROUP_LIST_PAGE || curPage == LOGIN_SERVER_LIST_PAGE){

                        }else if(curPage == SERVER_LIST_PAGE){
                            boolean isShowTestServer = OEMServerList.getInstance().getShowTestServer();
                            OEMServerList.getInstance().setShowTestServer(!isShowTestServer);
                            refreshServerList();
                        }else if(curPage == SERVER_GROUP_CONTENT_PAGE){

                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Rebuilds layout and listeners, then reloads the lists, each time the fragment starts, so
     * returning to the screen always lands on the group list.
     */
    @Override
    public void onStart() {
        super.onStart();

        initView();
        updateUI();
    }

    /**
     * Builds the recent-login titles, keeping only entries whose ServerID OEMServerList finds
     * under either test-server setting, and records each kept entry's position in the stored list.
     * Example: entries A, B and C where B is not found give titles A and C with indexes 0 and 2,
     * so tapping the second cell selects entry 2.
     */
    public void refreshRecentLoginServerList() {
        List<String> list = new ArrayList<>();
        ArrayList<Map<String, String>> recentServerList = RecentLoginServerList.getInstance().getArrayList();
        recentLoginIndexes.clear();

        if(recentServerList != null){
            for (int i = 0; i < recentServerList.size(); i++) {
                int serverID = Integer.parseInt(recentServerList.get(i).get("ServerID"));
                if (OEMServerList.getInstance().getServerById(serverID) != null) {
                    recentLoginIndexes.add(i);
                    list.add(recentServerList.get(i).get("ServerName"));
                }else{
                    //临时切换测试服显示状态再查找一次, 查完后恢复
                    boolean isShowTestServer = OEMServerList.getInstance().getShowTestServer();
                    OEMServerList.getInstance().setShowTestServer(!isShowTestServer);
                    if (OEMServerList.getInstance().getServerById(serverID) != null) {
                        recentLoginIndexes.add(i);
                        list.add(recentServerList.get(i).get("ServerName"));
                    }
                    OEMServerList.getInstance().setShowTestServer(isShowTestServer);
                }
            }
        }

        curViewPage = 0;
        initViewPager(list);
    }

    /**
     * Lists the names of all non-null server groups and rebuilds the pager from them.
     */
    public void refreshServerGroupList() {
        List<String> list = new ArrayList<>();
        ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
        if (serverGroups != null) {
            for (int i = 0; i < serverGroups.size(); i++) {
                ServerGroup item = serverGroups.get(i);

                if (item != null) {
                    list.add(item.getName());
                }
            }
        }
        // The rebuilt pager starts at page 0, so the tap index math must too.
        curViewPage = 0;
        initViewPager(list);
    }

    /**
     * Lists the non-null servers of the group at selectServerGroupIndex and rebuilds the pager
     * from page 0.
     */
    public void refreshServerList() {
        Tools.log("refreshServerList = " + selectServerGroupIndex);

        List<String> list = new ArrayList<>();
        List<Server> serverList = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
        if (serverList != null) {
            for (int i = 0; i < serverList.size(); i++) {
                Server item = serverList.get(i);
                if (item != null) {
                    list.add(item.getName());
                }
            }
        }
        curViewPage = 0;
        initViewPager(list);
    }

    /**
     * Selects entry position of the stored recent list, an index into the full stored list rather
     * than a grid cell. sServerID and sResourceType are cleared first, so a position past the end
     * leaves sServerID at 0 and clickStartGameBtn refuses to start. A ServerID that fails to parse
     * is logged and replaced by 1 with an empty name.
     */
    public void selectRecentLoginServer(int position) {
        ArrayList<Map<String, String>> recentServerList = RecentLoginServerList.getInstance().getArrayList();
        if (recentServerList != null) {
            GlobalStatus.sServerID = 0;
            GlobalStatus.sResourceType = "";
            if (position < recentServerList.size()) {
                try {
                    GlobalStatus.sServerID = Integer.parseInt(recentServerList.get(position).get("ServerID"));
                    GlobalStatus.sServerName = recentServerList.get(position).get("ServerName");
                } catch (Exception e) {
                    Tools.printExceptionInfo(e);
                    GlobalStatus.sServerID = 1;
                    GlobalStatus.sServerName = "";
                }

                GlobalStatus.sResourceType = recentServerList.get(position).get("Res");

                DataManager.getInstance().initResourcePath();
                DownloadManager.getInstance().changeServerID();

                if(loginListAdapter != null){
                    loginListAdapter.setSelectItem(position);
                    loginListAdapter.notifyDataSetChanged();
                }

                // An empty name, including the parse-failure case, keeps the prompt instead of
                // showing a blank tip.
                if(GlobalStatus.sServerName.isEmpty()){
                    updateTips("", TOP_TIP_RIGHT_SELECT_SERVER);
                }else{
                    updateTips("", GlobalStatus.sServerName);
                }
            }
        }
    }

    /**
     * Selects the server at index in the current group's list and copies its area ID, name and
     * resource type into GlobalStatus. ID and name are cleared first, so an out-of-range index
     * leaves no server chosen but still refreshes DataManager and DownloadManager; a null entry
     * returns before those calls.
     */
    public void selectServer(int index) {
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";

        List<Server> serverList = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
        if (serverList != null) {
            if (serverList.size() > index) {
                Server item = serverList.get(index);
                if (item == null) {
                    return;
                }
                GlobalStatus.sServerID = item.getAreaId();
                GlobalStatus.sServerName = item.getName();
                GlobalStatus.sResourceType = item.getResType();
            }
        }

        DataManager.getInstance().initResourcePath();
        DownloadManager.getInstance().changeServerID();

        if(serverListAdapter != null){
            serverListAdapter.setSelectItem(index);
            serverListAdapter.notifyDataSetChanged();
        }

        // The tip changes only when a group is known and a server name was set.
        if(selectedServerGroup != null && !GlobalStatus.sServerName.isEmpty()){
            updateTips(selectedServerGroup.getName(), GlobalStatus.sServerName);
        }
    }

    /**
     * Chooses a server group by index: clears the chosen server and game ID, stores the index,
     * keeps the group and its app ID when it exists, then moves to the server list and rebuilds
     * it. A negative index does nothing. An index past the end still moves to the server list,
     * with no group selected and no group tip.
     */
    public void selectServerGroup(int index){
        if (index >= 0) {
            GlobalStatus.sServerID = 0;
            GlobalStatus.sGameID = "";

            selectServerGroupIndex = index;

            selectedServerGroup = null;
            ArrayList<ServerGroup> serverGroupList = OEMServerList.getInstance().getServerGroups();
            if(serverGroupList != null){
                if(serverGroupList.size() > selectServerGroupIndex){
                    ServerGroup item = serverGroupList.get(selectServerGroupIndex);
                    if(item != null){
                        selectedServerGroup = item;

                        //记录当前分组appID
                        GlobalStatus.sGroupAppID = item.getAppID();
                    }
                }
            }

            // updateTips follows showPage so that the title image matches the server list page.
            showPage(SERVER_LIST_PAGE);
            setStartGameVisible(true);
            if(selectedServerGroup != null){
                updateTips(selectedServerGroup.getName(), "请选择要进入的区");
            }

            refreshServerList();
        }
    }

    /**
     * Resets the screen to the group list. showPage comes first so that later steps see that page,
     * and updateGridViewColumn must come before refreshServerGroupList because it can change
     * pageSize and the grid geometry. When a protocol text is configured and SharedPreference has
     * no acceptance recorded, the protocol dialog opens over the list.
     */
    @Override
    public void updateUI() {
        showPage(SERVER_GROUP_LIST_PAGE);

        updateVersions();

        updateServiceInfo();

        updateGridViewColumn();

        refreshServerGroupList();

        if(!Config.getInstance().getUserProtocol().isEmpty()){
            if (!SharedPreference.getInstance().getAccptUserProtocol((Activity) getContext())) {
                UserProtocolDialog dlg = new UserProtocolDialog(getContext());
                dlg.setDialogWindowAttr();
                dlg.show();
            }
        }
        setStartGameVisible(false);
        updateTips("", TOP_TIP_RIGHT_SELECT_EDITION);
    }

}
