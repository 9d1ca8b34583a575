package com.zalvidor.shentu.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.dialog.DownloadDialog;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The server pickers of groupstyle 1, 2, 3, 5 and 6, on the stand-in's OEM list (three groups,
 * five servers, two test servers) with the style set in the served copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PickerTest {
    private static final String NO_AGREEMENT = "请勾选同意下方的服务协议, 才可进入游戏哦";
    private static final String NO_SERVER = "请先选择一个游戏版本";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;
    /** Config fields set right after MainActivity.onCreate has parsed config.xml. */
    private final Map<String, Object> config = new HashMap<>();
    /** Edits of the served OEM list: each pattern and its replacement. */
    private final Map<String, String> oemEdits = new HashMap<>();
    private Application.ActivityLifecycleCallbacks callbacks;

    @After
    public void tearDown() throws Exception {
        if (callbacks != null) {
            ((Application) AppRun.context()).unregisterActivityLifecycleCallbacks(callbacks);
        }
        if (app != null) {
            app.close();
        }
    }

    /** Serves the OEM list with this groupstyle (and extra config nodes), launches the app and waits for the picker. */
    private Activity open(String style, String extraConfig, boolean acceptAgreement) throws Exception {
        app = new AppRun(tmp.getRoot());
        File oem = new File(app.data, "shentu/OemServerList.xml");
        String text = AppRun.read(oem, "GB2312").replace("<groupstyle>1</groupstyle>",
                "<groupstyle>" + style + "</groupstyle>" + extraConfig);
        for (Map.Entry<String, String> e : oemEdits.entrySet()) {
            text = text.replaceAll(e.getKey(), e.getValue());
        }
        AppRun.write(oem, text, "GB2312");
        // The picker shows while the activity is still being set up, so AppRun.onCreated is too late.
        callbacks = new Application.ActivityLifecycleCallbacks() {
            public void onActivityPostCreated(Activity a, Bundle b) {
                if (a instanceof MainActivity) {
                    for (Map.Entry<String, Object> e : config.entrySet()) {
                        try {
                            Field f = com.zalvidor.shentu.db.Config.class.getDeclaredField(e.getKey());
                            f.setAccessible(true);
                            f.set(com.zalvidor.shentu.db.Config.getInstance(), e.getValue());
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        };
        ((Application) AppRun.context()).registerActivityLifecycleCallbacks(callbacks);
        app.serve().launch();
        assertTrue(app.until(app::pickerWaits));
        if (acceptAgreement) {
            AppRun.showing(UserProtocolDialog.class).findViewById(R.id.BtnAcceptUserProtocol).performClick();
            app.run(0);
        }
        return app.current();
    }

    /** Shows the picker again, as MainActivity does for each ChangeFragmentEvent. */
    private void reopen(Constants.LayoutType type) throws Exception {
        EventBus.getDefault().post(new ChangeFragmentEvent(type));
        app.run(0);
    }

    private View view(int id) {
        return app.current().findViewById(id);
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        app.run(0);
    }

    private void tapItem(AdapterView<?> list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.run(0);
    }

    private void tapItem(int id, int position) throws Exception {
        tapItem((AdapterView<?>) view(id), position);
    }

    private static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.TvItemTitle)).getText().toString());
        }
        return rows;
    }

    private List<String> rows(int id) {
        return rows((AdapterView<?>) view(id));
    }

    /** The grid of the style 5/6 pager's first page. */
    private GridView pagerGrid() {
        return (GridView) view(R.id.VpServerGroupList).findViewById(R.id.GvServerGroup);
    }

    /** Quick touches anywhere on the screen. */
    private void touch(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            app.current().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        app.run(0);
    }

    private void writeRecent(String... idNames) throws Exception {
        StringBuilder xml = new StringBuilder("<root>");
        for (int i = 0; i < idNames.length; i += 2) {
            xml.append("<item ServerID=\"").append(idNames[i]).append("\" ServerName=\"").append(idNames[i + 1])
                    .append("\" Res=\"resource2\"/>");
        }
        AppRun.write(AppRun.files("user/RecentLoginServerList.xml"), xml + "</root>", "UTF-8");
    }

    /** Start game refuses with this toast and the picker stays. */
    private void startRefused(String toast) throws Exception {
        ShadowToast.reset();
        click(R.id.BtnStartGame);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(app.pickerWaits());
    }

    /** Start game closes the picker and runs the resource update for this server. */
    private void startUpdates(int serverId) throws Exception {
        click(R.id.BtnStartGame);
        assertTrue(app.until(() -> AppRun.showing(DownloadDialog.class) != null && app.fragment() == null));
        assertTrue(GlobalStatus.sEnterGame);
        assertEquals(serverId, GlobalStatus.sServerID);
    }

    // ---- style 1: recent logins, groups and servers side by side

    /** A player picks a group and a server; start game runs the update for that server. */
    @Test
    public void style1PicksGroupAndServerAndStarts() throws Exception {
        open("1", "", true);
        assertEquals(Arrays.asList("电信一区", "网通二区", "双线三区"), rows(R.id.LvCenter));
        assertEquals(Arrays.asList("青龙", "白虎"), rows(R.id.LvRight));
        assertEquals(101, GlobalStatus.sServerID);
        assertEquals(View.VISIBLE, view(R.id.BtnContact).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.CbUserProtocol).getVisibility());

        tapItem(R.id.LvCenter, 1);
        assertEquals(Arrays.asList("朱雀", "玄武"), rows(R.id.LvRight));
        tapItem(R.id.LvRight, 1);
        assertEquals(202, GlobalStatus.sServerID);
        startUpdates(202);
    }

    /**
     * The box unticked refuses a start; four quick taps on the first group show the test servers,
     * whose third group is empty, so start asks for a server; four more hide them again.
     */
    @Test
    public void style1RefusesWithoutAgreementOrServerAndTogglesTestServers() throws Exception {
        open("1", "", true);
        ((CheckBox) view(R.id.CbUserProtocol)).setChecked(false);
        startRefused(NO_AGREEMENT);
        ((CheckBox) view(R.id.CbUserProtocol)).setChecked(true);

        for (int i = 0; i < 4; i++) {
            tapItem(R.id.LvCenter, 0);
        }
        assertTrue(OEMServerList.getInstance().getShowTestServer());
        assertEquals(Arrays.asList("测试一服"), rows(R.id.LvRight));
        tapItem(R.id.LvCenter, 2);
        assertEquals(0, GlobalStatus.sServerID);
        startRefused(NO_SERVER);

        for (int i = 0; i < 4; i++) {
            tapItem(R.id.LvCenter, 0);
        }
        assertFalse(OEMServerList.getInstance().getShowTestServer());
        assertEquals(Arrays.asList("青龙", "白虎"), rows(R.id.LvRight));
    }

    /** With recent logins the newest is chosen first; another can be picked from the list. */
    @Test
    public void style1ChoosesNewestRecentLogin() throws Exception {
        writeRecent("201", "朱雀", "101", "青龙");
        open("1", "", true);
        assertEquals(Arrays.asList("朱雀", "青龙"), rows(R.id.LvLeft));
        assertEquals(201, GlobalStatus.sServerID);
        assertEquals("朱雀", GlobalStatus.sServerName);

        tapItem(R.id.LvLeft, 1);
        assertEquals(101, GlobalStatus.sServerID);
        startUpdates(101);
    }

    // ---- style 2: notice first, then groups, a server grid and the recent logins grid

    /**
     * The notice shows until closed, and stays closed for the same text (its MD5 is kept); a
     * changed notice shows again. The grids take groupstyledata's column count.
     */
    @Test
    public void style2NoticeIsRememberedThenPicksServerAndStarts() throws Exception {
        open("2", "<groupstyledata>{\"2\":{\"server_list_column\":\"2\"}}</groupstyledata>", true);
        assertEquals(View.VISIBLE, view(R.id.LayoutNotice).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.RLSelectServer).getVisibility());
        assertEquals("欢迎来到游戏，祝您游戏愉快！", ((TextView) view(R.id.TextNotice)).getText().toString());

        click(R.id.BtnCloseNotice);
        assertEquals(View.INVISIBLE, view(R.id.LayoutNotice).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.RLSelectServer).getVisibility());
        reopen(Constants.LayoutType.SINGLE_SELECT_SERVER2);
        assertEquals(View.VISIBLE, view(R.id.RLSelectServer).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.LayoutNotice).getVisibility());

        OEMServerList.getInstance().getMap().put("notice", "新公告");
        reopen(Constants.LayoutType.SINGLE_SELECT_SERVER2);
        assertEquals(View.VISIBLE, view(R.id.LayoutNotice).getVisibility());
        click(R.id.BtnNotice);
        click(R.id.BtnCloseNotice);

        assertEquals(2, ((GridView) view(R.id.GvBottom)).getNumColumns());
        assertEquals(Arrays.asList("电信一区", "网通二区", "双线三区"), rows(R.id.LvServerGroup));
        tapItem(R.id.LvServerGroup, 2);
        assertEquals(Arrays.asList("麒麟"), rows(R.id.GvBottom));
        assertEquals(301, GlobalStatus.sServerID);
        startUpdates(301);
    }

    /**
     * Recent logins (at most three, only servers in the list) come first, and a tap picks the one
     * its cell shows; five quick touches show
     * the test servers. Without an agreement text and with the contact button off, both are hidden.
     */
    @Test
    public void style2RecentLoginsTestServersAndHiddenRows() throws Exception {
        writeRecent("102", "白虎", "999", "旧服", "201", "朱雀", "202", "玄武");
        config.put("userProtocol", "");
        config.put("showContactUsBtn", false);
        open("2", "", false);
        assertEquals(View.INVISIBLE, view(R.id.BtnContactUs).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.CbUserProtocol).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.TvUserProtocol).getVisibility());
        click(R.id.BtnCloseNotice);

        assertEquals(Arrays.asList("白虎", "朱雀"), rows(R.id.GvTop));
        assertEquals(102, GlobalStatus.sServerID);
        tapItem(R.id.GvTop, 1);
        assertEquals(201, GlobalStatus.sServerID);

        touch(5);
        assertTrue(OEMServerList.getInstance().getShowTestServer());
        assertEquals(Arrays.asList("测试一服"), rows(R.id.GvBottom));
        assertEquals(901, GlobalStatus.sServerID);
        startUpdates(901);
    }

    // ---- style 3: groups, a two-column server grid, edition notes with "new" marks

    /**
     * Every edition note has a "new" mark until it is read; a read note keeps its mark off when
     * the picker shows again (its MD5 is kept). The recent-login button lists the recent servers
     * still in the list, and a tap picks the one its cell shows.
     */
    @Test
    public void style3EditionMarksAreRememberedAndRecentLoginsListed() throws Exception {
        writeRecent("202", "玄武", "999", "旧服", "102", "白虎");
        open("3", "", true);
        int[] tips = {R.id.imageTip0, R.id.imageTip1, R.id.imageTip2, R.id.imageTip3};
        assertEquals(Arrays.asList("玄武", "白虎"), rows(R.id.GvServer));
        assertEquals(202, GlobalStatus.sServerID);
        assertEquals(View.VISIBLE, view(R.id.Btn4).getVisibility());

        tapItem(R.id.LvLeftBottom, 0);
        assertEquals(Arrays.asList("青龙", "白虎"), rows(R.id.GvServer));
        for (int tip : tips) {
            assertEquals(View.VISIBLE, view(tip).getVisibility());
        }
        click(R.id.Btn1);
        assertEquals("更新记录", ((TextView) view(R.id.textContent)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.RLC).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.imageTip1).getVisibility());

        reopen(Constants.LayoutType.SINGLE_SELECT_SERVER3);
        tapItem(R.id.LvLeftBottom, 0);
        assertEquals(View.INVISIBLE, view(R.id.imageTip1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageTip0).getVisibility());
        OEMServerList.getInstance().getServerGroup(0).setEditionMd5(1, "changed");
        tapItem(R.id.LvLeftBottom, 0);
        assertEquals(View.VISIBLE, view(R.id.imageTip1).getVisibility());

        tapItem(R.id.GvServer, 1);
        assertEquals(102, GlobalStatus.sServerID);
        click(R.id.BtnRecentLogin);
        assertEquals(Arrays.asList("玄武", "白虎"), rows(R.id.GvServer));
        assertEquals(202, GlobalStatus.sServerID);
        tapItem(R.id.GvServer, 1);
        assertEquals(102, GlobalStatus.sServerID);
        startUpdates(102);
    }

    /** Without an agreement text and with the contact button off, both are hidden; the box unticked refuses. */
    @Test
    public void style3HidesContactAndAgreementAsConfigured() throws Exception {
        config.put("userProtocol", "");
        config.put("showContactUsBtn", false);
        open("3", "", false);
        assertEquals(null, AppRun.showing(UserProtocolDialog.class));
        assertEquals(View.INVISIBLE, view(R.id.Btn4).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.CbUserProtocol).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.TvUserProtocol).getVisibility());
    }

    /** An OEM list without groups: an edition note shows no text. */
    @Test
    public void style3EditionNoteWithoutAGroupShowsNoText() throws Exception {
        oemEdits.put("(?s)<groups>.*</groups>", "<groups></groups>");
        open("3", "", true);
        click(R.id.Btn1);
        assertEquals(View.VISIBLE, view(R.id.RLC).getVisibility());
        assertEquals("", ((TextView) view(R.id.textContent)).getText().toString());
    }

    // ---- styles 5 and 6: one paged grid for groups, servers and recent logins

    /**
     * Groups, then the chosen group's servers; after a second page of servers, a tap back on the
     * groups picks from their first page; edition and contact pages; start runs the update.
     */
    private void pagedPickerPicksServerAndStarts(String style) throws Exception {
        StringBuilder servers = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            servers.append("<server realareaid=\"31").append(i).append("\" ip=\"3\" groupid=\"3\" clientverno=\"0\" res=\"resource2\" flag=\"\">三区")
                    .append(i).append("</server>");
        }
        oemEdits.put("</serverlistv2>", servers + "</serverlistv2>");
        // Style 6 reads its column count from style 5's entry, as the first commit has it.
        open(style, "<groupstyledata>{\"5\":{\"server_list_column\":\"2\"}}</groupstyledata>", true);
        assertEquals(2, pagerGrid().getNumColumns());
        assertEquals(Arrays.asList("电信一区", "网通二区", "双线三区"), rows(pagerGrid()));
        assertEquals(View.INVISIBLE, view(R.id.BtnStartGame).getVisibility());

        tapItem(pagerGrid(), 2);
        ((ViewPager) view(R.id.VpServerGroupList)).setCurrentItem(1);
        app.run(0);
        click(R.id.BtnBack);

        // The top bar holds the edition and contact buttons side by side.
        View bar = view(R.id.RLMainTopRl);
        View contact = view(R.id.BtnContact);
        assertTrue(contact.getWidth() > 0 && contact.getRight() <= bar.getWidth());

        tapItem(pagerGrid(), 1);
        assertEquals(Arrays.asList("朱雀", "玄武"), rows(pagerGrid()));
        assertEquals("网通二区", ((TextView) view(R.id.TvServerGroup)).getText().toString());
        startRefused(NO_SERVER);
        tapItem(pagerGrid(), 0);
        assertEquals(201, GlobalStatus.sServerID);

        click(R.id.Btn3);
        assertEquals(View.VISIBLE, view(R.id.RLEditionInfo).getVisibility());
        assertEquals("更新记录", ((TextView) view(R.id.TvContent)).getText().toString());
        click(R.id.BtnContact);
        assertEquals(View.VISIBLE, view(R.id.RLContact).getVisibility());
        assertEquals("10001", ((TextView) view(R.id.QQContent)).getText().toString());
        click(R.id.BtnCloseEdition);
        assertEquals(View.INVISIBLE, view(R.id.RLEditionInfo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.BtnStartGame).getVisibility());

        ((CheckBox) view(R.id.CbUserProtocol)).setChecked(false);
        startRefused(NO_AGREEMENT);
        ((CheckBox) view(R.id.CbUserProtocol)).setChecked(true);
        startUpdates(201);
    }

    @Test
    public void style5PicksServerAndStarts() throws Exception {
        pagedPickerPicksServerAndStarts("5");
    }

    @Test
    public void style6PicksServerAndStarts() throws Exception {
        pagedPickerPicksServerAndStarts("6");
    }

    /**
     * The recent-login page lists the recent servers the list (or its test list) still holds, and
     * a tap picks the one its cell shows; five quick touches on the server page show the test
     * servers. No agreement text hides the row.
     */
    private void pagedRecentLoginsAndTestServers(String style) throws Exception {
        writeRecent("901", "测试一服", "999", "旧服", "102", "白虎");
        config.put("userProtocol", "");
        open(style, "", false);
        assertEquals(View.INVISIBLE, view(R.id.CbUserProtocol).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.TvUserProtocol).getVisibility());

        click(R.id.BtnLoginList);
        assertEquals(Arrays.asList("测试一服", "白虎"), rows(pagerGrid()));
        tapItem(pagerGrid(), 1);
        assertEquals(102, GlobalStatus.sServerID);

        click(R.id.BtnServerGroup);
        tapItem(pagerGrid(), 0);
        touch(5);
        assertTrue(OEMServerList.getInstance().getShowTestServer());
        assertEquals(Arrays.asList("测试一服"), rows(pagerGrid()));
        tapItem(pagerGrid(), 0);
        startUpdates(901);
    }

    @Test
    public void style5RecentLoginsAndTestServers() throws Exception {
        pagedRecentLoginsAndTestServers("5");
    }

    @Test
    public void style6RecentLoginsAndTestServers() throws Exception {
        pagedRecentLoginsAndTestServers("6");
    }
}
